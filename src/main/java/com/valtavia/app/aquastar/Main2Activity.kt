/*
 * Hosts the splash fragment over the whole content area.
 */
package com.valtavia.app.aquastar

import android.os.Bundle

import androidx.fragment.app.FragmentActivity

/**
 * The splash screen, the app's launcher: it shows Main2ActivityFragment.
 */
class Main2Activity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On re-creation the fragment manager restores the fragment itself, so the fragment is
        // added only on a fresh start.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(android.R.id.content, Main2ActivityFragment())
                .commit()
        }
    }
}
