package com.valtavia.app.aquastar.view

import android.app.Dialog
import android.os.Bundle
import android.widget.ProgressBar

import androidx.fragment.app.DialogFragment

/**
 * A spinner under a title, shown while the app talks to a timer.
 */
class ProgressDialog : DialogFragment() {

    fun setTitle(resId: Int): ProgressDialog {
        arguments = Bundle().apply { putInt("title", resId) }
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireContext())
        dialog.setTitle(requireArguments().getInt("title"))
        dialog.setContentView(ProgressBar(requireContext()))
        return dialog
    }

    /**
     * Does nothing once the activity that showed it has gone.
     */
    override fun dismiss() {
        if (fragmentManager?.isDestroyed == false) {
            dismissAllowingStateLoss()
        }
    }

    companion object {
        fun newInstance() = ProgressDialog()
    }
}
