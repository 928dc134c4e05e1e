/*
 * Acts as a waiting screen. It shows a progress spinner tinted green and, on the first report of a
 * new device, a known device or a finished location-service check, schedules a one-second timer.
 * When the timer fires it opens MainActivity and finishes the host activity. The flag and the
 * saved subscription let only one such timer be scheduled, and onDestroy cancels a pending one.
 * The other scan callbacks are ignored.
 */
package com.valtavia.app.aquastar

import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar

import com.valtavia.app.aquastar.data.ReadResult

import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class Main2ActivityFragment : MyBaseFragment(), BleScanMgr.IScanResult {

    private val TAG = Main2ActivityFragment::class.java.simpleName
    /**
     * Set on the first call and never reset, so later callbacks such as OldDevice after
     * OnNewDevice do nothing.
     */
    private var isEnterProgram = false
    private var enterProgramSubscription: Subscription? = null

    override fun updateRssi(rssi: Int) {
    }

    override fun updateData(readResult: ReadResult) {
    }

    override fun update() {
    }

    override fun OnScanStop() {
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_main2, container, false)
        val progressBar = view.findViewById<ProgressBar>(R.id.marker_progress)
        // SRC_IN tints only the spinner's drawn pixels with the green color resource.
        progressBar.indeterminateDrawable.setColorFilter(resources.getColor(R.color.green, null), PorterDuff.Mode.SRC_IN)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    // A timer still pending when the screen goes away must not start MainActivity.
    override fun onDestroy() {
        enterProgramSubscription?.unsubscribe()
        super.onDestroy()
    }

    override fun OnNewDevice() {
        enterProgram()
    }

    override fun OldDevice(index: Int) {
        enterProgram()
    }

    override fun onCheckingLocationServiceDone() {
        enterProgram()
    }

    // Opens MainActivity once, after a one-second delay, and closes this activity.
    private fun enterProgram() {
        if (!isEnterProgram) {
            isEnterProgram = true
            // The timer emits once after one second, and observeOn moves the callback to the main
            // thread before the activity is started.
            enterProgramSubscription = Observable.timer(1, TimeUnit.SECONDS)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe {
                        val i = Intent(context, MainActivity::class.java)
                        startActivity(i)
                        // If the fragment is already detached, activity is null and finish is
                        // skipped.
                        activity?.finish()
                    }
        }
    }
}
