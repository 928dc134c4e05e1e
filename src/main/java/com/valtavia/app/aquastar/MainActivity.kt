package com.valtavia.app.aquastar

import androidx.fragment.app.FragmentActivity

/**
 * The screen the splash opens.
 */
class MainActivity : FragmentActivity() {

    interface MyCallback {
        fun DoTask()
    }

    /**
     * Hands out the valve indices 0 to count-1 in turn, then -1.
     */
    class ValvesNeedToRead(private val count: Int) {
        private var next = 0

        fun nextIndex(): Int {
            return if (next < count) next++ else -1
        }
    }
}
