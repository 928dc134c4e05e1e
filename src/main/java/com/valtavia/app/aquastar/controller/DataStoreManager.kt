package com.valtavia.app.aquastar.controller

import android.content.Context
import android.os.Build

/**
 * What the app keeps in its SharedPreferences.
 */
class DataStoreManager private constructor(context: Context) {
    private val preferences = context.getSharedPreferences("aquastar", Context.MODE_PRIVATE)

    /**
     * The user's name, written to a timer at its set-up; the phone's model until one is stored.
     */
    fun getUserNameInBytes(): ByteArray {
        return preferences.getString("user_name", Build.MODEL)!!.toByteArray()
    }

    companion object {
        fun instance(context: Context) = DataStoreManager(context)
    }
}
