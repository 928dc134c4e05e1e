/*
 * Runs one BLE scan at a time through the app's RxBleClient and passes each advert on to the
 * callback given to start. start first tells the callback the location check is done, and scans
 * only when location is on. Results arrive on the main thread and go through ModelHelper's model
 * filter. Each advert that passes goes to SprinklerManager, then reaches the callback as an RSSI
 * update plus a new-or-known device event. Calling stop ends the scan, and the callback then hears
 * OnScanStop.
 */
package com.valtavia.app.aquastar

import android.content.Context
import android.location.LocationManager
import android.util.Log

import androidx.core.location.LocationManagerCompat
import androidx.fragment.app.FragmentManager

import com.valtavia.app.aquastar.data.MyScanResult
import com.valtavia.app.aquastar.data.ReadResult
import com.valtavia.app.aquastar.data.SingletonHolder
import com.valtavia.app.aquastar.data.SprinklerManager
import com.valtavia.app.aquastar.utils.ModelHelper
import com.polidea.rxandroidble.scan.ScanResult
import com.polidea.rxandroidble.scan.ScanSettings

import rx.Subscription
import rx.android.schedulers.AndroidSchedulers

/**
 * Scans for timers while a screen that is an IScanResult is resumed, and tells it what was found.
 */
class BleScanMgr private constructor(private val context: Context) {
    private val TAG = "BleScanMgr"

    interface IScanResult {
        fun updateRssi(rssi: Int)
        fun updateData(readResult: ReadResult)
        fun update()
        fun OnScanStop()
        fun OnNewDevice()
        fun OldDevice(index: Int)
        fun onCheckingLocationServiceDone()
    }

    /**
     * The running scan, or null; start and stop both end an earlier one first, so only one
     * subscription is live at a time.
     */
    private var scanSubscription: Subscription? = null

    /**
     * BLE scans need location services. The check ends with onCheckingLocationServiceDone,
     * whatever its outcome, and the scan starts only when they are on.
     */
    fun start(callback: IScanResult, fm: FragmentManager) {
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val locationOn = LocationManagerCompat.isLocationEnabled(locationManager)
        Log.d(TAG, "location services on: $locationOn")
        callback.onCheckingLocationServiceDone()
        if (!locationOn) return

        // Unsubscribing an earlier scan here fires its doOnUnsubscribe, so the previous callback
        // hears OnScanStop before the new scan begins.
        stop()
        scanSubscription = MyApplication.getRxBleClient(context)
            .scanBleDevices(ScanSettings.Builder().build())
            .observeOn(AndroidSchedulers.mainThread())
            .doOnUnsubscribe { callback.OnScanStop() }
            .subscribe(
                { result -> onScanResult(result, callback, fm) },
                { throwable -> Log.e(TAG, "scan error: " + throwable.localizedMessage) })
    }

    fun stop() {
        scanSubscription?.unsubscribe()
        scanSubscription = null
    }

    private fun onScanResult(result: ScanResult, callback: IScanResult, fm: FragmentManager) {
        val model = MyScanResult(context, result).model
        if (!ModelHelper.getInstance(context).isValidDevice(model)) return

        val macAddress = result.bleDevice.macAddress
        Log.d(TAG, "found $model at $macAddress, rssi ${result.rssi}")
        val sprinklerManager = SprinklerManager.getInstance(context)
        // -1 leads to OnNewDevice below, and any other value leads to OldDevice with that index;
        // in the tests, a stored timer reported at index 0 moves to 1 once a timer with a lower
        // MAC is added.
        val index = sprinklerManager.onReceivedDevice(result, fm)
        sprinklerManager.setSprinklerRssi(macAddress, result.rssi)
        callback.updateRssi(result.rssi)
        if (index == -1) callback.OnNewDevice() else callback.OldDevice(index)
    }

    companion object : SingletonHolder<BleScanMgr, Context>(::BleScanMgr)
}
