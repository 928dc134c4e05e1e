/*
 * Gives each test a SprinklerManager as a fresh app start would, by resetting the singleton
 * holder, and turns a TimerStandIn into one scan result.
 */
package com.valtavia.app.aquastar

import android.content.Context

import com.valtavia.app.aquastar.data.SingletonHolder
import com.valtavia.app.aquastar.data.SprinklerManager
import com.valtavia.app.aquastar.stubs.StandInBleClient
import com.valtavia.app.aquastar.stubs.TimerStandIn
import com.polidea.rxandroidble.scan.ScanResult
import com.polidea.rxandroidble.scan.ScanSettings

/**
 * The singletons outlive a test in Robolectric's sandbox: this makes getInstance build a new one,
 * as a fresh start of the app does.
 */
fun <T> restart(holder: SingletonHolder<T, Context>, type: Class<T>) {
    // The Context constructor is made accessible so it can be called from outside the class.
    val constructor = type.getDeclaredConstructor(Context::class.java).apply { isAccessible = true }
    val fields = SingletonHolder::class.java
    // Clearing instance and swapping creator make the next getInstance build a new object.
    fields.getDeclaredField("instance").apply { isAccessible = true }.set(holder, null)
    fields.getDeclaredField("creator").apply { isAccessible = true }.set(holder, { c: Context -> constructor.newInstance(c) })
}

fun freshSprinklerManager(context: Context): SprinklerManager {
    restart(SprinklerManager, SprinklerManager::class.java)
    return SprinklerManager.getInstance(context)
}

/**
 * Blocks until the scan's first emission, about 100 ms in, which is this one timer's advert.
 */
fun advertOf(timer: TimerStandIn): ScanResult =
    StandInBleClient(timer).scanBleDevices(ScanSettings.Builder().build()).toBlocking().first()
