/*
 * Ties BleScanMgr's scan to the fragment's resumed state, for subclasses that implement its
 * IScanResult callback.
 */
package com.valtavia.app.aquastar

import androidx.fragment.app.Fragment

/**
 * A fragment that is a BleScanMgr.IScanResult scans while it is resumed.
 */
open class MyBaseFragment : Fragment() {

    override fun onResume() {
        super.onResume()
        if (this is BleScanMgr.IScanResult) {
            // The application context is passed because BleScanMgr keeps the context it is built
            // with.
            BleScanMgr.getInstance(requireContext().applicationContext).start(this, parentFragmentManager)
        }
    }

    override fun onPause() {
        if (this is BleScanMgr.IScanResult) {
            BleScanMgr.getInstance(requireContext().applicationContext).stop()
        }
        super.onPause()
    }
}
