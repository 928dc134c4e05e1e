/*
 * Keeps the process-wide RxBleClient that BleScanMgr scans with; both accessors lock on the
 * companion, so concurrent callers share one instance.
 */
package com.valtavia.app.aquastar

import android.app.Application
import android.content.Context

import com.polidea.rxandroidble.RxBleClient

class MyApplication : Application() {

    companion object {
        private var rxBleClient: RxBleClient? = null

        /**
         * The app's one RxBleClient, created on first use unless one was set before.
         */
        @Synchronized
        fun getRxBleClient(context: Context): RxBleClient {
            if (rxBleClient == null) {
                rxBleClient = RxBleClient.create(context.applicationContext)
            }
            return rxBleClient!!
        }

        /**
         * Replaces any client, even one already made, so later getRxBleClient calls return this
         * one; the tests set theirs before the first scan.
         */
        @Synchronized
        fun setRxBleClient(client: RxBleClient) {
            rxBleClient = client
        }
    }
}
