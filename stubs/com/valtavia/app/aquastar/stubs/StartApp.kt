package com.valtavia.app.aquastar.stubs

import android.content.ContentValues
import android.content.Context
import android.os.Looper

import com.valtavia.app.aquastar.Main2Activity
import com.valtavia.app.aquastar.MainActivity
import com.valtavia.app.aquastar.MyApplication
import com.valtavia.app.aquastar.data.Constants.BleUUID
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property
import com.valtavia.app.aquastar.data.SprinklerManager
import com.valtavia.app.aquastar.db.AquaStarDBHelper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app under Robolectric, the host here, with StandInBleClient as its RxBleClient. It
 * advertises a stored timer whose battery was reset and a new one; the app runs until MainActivity
 * has started and both set-ups are done, and its log goes to standard output.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val context = RuntimeEnvironment.getApplication()
        val stored = TimerStandIn("C4:7F:51:00:00:01", "WT02", TimerStandIn.BATTERY_RESET, "1234")
        val found = AppRun.newTimer("C4:7F:51:00:00:02", "WT4S")
        AppRun.store(context, stored.macAddress, "Back garden", 2)
        AppRun.launch(stored, found)
        val manager = SprinklerManager.getInstance(context)
        AppRun.runUntil { AppRun.setUpDone(stored) && AppRun.setUpDone(found) }
        for (sprinkler in manager.list) {
            println("${sprinkler.macAddress} ${sprinkler.name}: fw ${sprinkler.getFw()}, name ${sprinkler.getBleName()}, " +
                    "cycles ${sprinkler.valves.map { it.myCycles.size }}")
        }
        for (timer in listOf(stored, found)) println("${timer.macAddress} was written ${timer.writes.size} times")
    }
}

/**
 * What the start command and the tests share: timers to advertise, a stored row, the launch and
 * the wait.
 */
object AppRun {
    /** A timer never set up, with a value in every characteristic that a set-up reads. */
    fun newTimer(mac: String, model: String): TimerStandIn {
        val timer = TimerStandIn(mac, model, TimerStandIn.NEW, "0000")
        val values = mapOf(Property.FW to "1.0.3", Property.HW to "2", Property.MODEL to model,
            Property.MANUFACTURE to "Garden Works", Property.NAME to "", Property.PW to "0000")
        for ((property, uuid) in BleUUID.uuidMap) {
            timer.table[uuid] = values[property]?.toByteArray() ?: byteArrayOf(0, 0, 0, 0)
        }
        // Valve A: 7:00 for 20 minutes on Mon, Wed, Fri; 18:30 for 200 minutes daily. Valve B: 6:15
        // for 5 minutes on Sundays.
        val a = listOf(byteArrayOf(1, 1, 0x95.toByte(), 7, 0, 0, 20, 0), byteArrayOf(1, 2, 0xFF.toByte(), 18, 30, 0, 200.toByte(), 0))
        val b = listOf(byteArrayOf(1, 1, 0x81.toByte(), 6, 15, 0, 5, 0))
        for ((property, uuid) in BleUUID.cyclesUuidMap) {
            timer.cycles[uuid] = when (property) { Property.GW_A_CYCLES -> a; Property.GW_B_CYCLES -> b; else -> listOf() }
        }
        return timer
    }

    /** A sprinkler row with its valves, as an earlier run of the app left it. */
    fun store(context: Context, mac: String, name: String, valveCount: Int) {
        val db = AquaStarDBHelper(context).writableDatabase
        db.insert("sprinkler", null, ContentValues().apply {
            put("name", name); put("pic", "valve_"); put("password", "1234"); put("mac_address", mac); put("data", "{\"cycles\":{}}")
        })
        for (id in 1..valveCount) {
            db.insert("valve", null, ContentValues().apply {
                put("valve_id", id); put("name", "$id"); put("pic", "valve_"); put("mac_address", mac)
            })
        }
        db.close()
    }

    /**
     * Starts the splash with the stand-in timers; once it starts MainActivity and finishes, the
     * splash is closed.
     */
    fun launch(vararg timers: TimerStandIn): ActivityController<Main2Activity> {
        MyApplication.setRxBleClient(StandInBleClient(*timers))
        val splash = Robolectric.buildActivity(Main2Activity::class.java).setup()
        runUntil { shadowOf(splash.get()).nextStartedActivity?.component?.className == MainActivity::class.java.name }
        Robolectric.buildActivity(MainActivity::class.java).setup()
        if (splash.get().isFinishing) splash.pause().stop().destroy()
        return splash
    }

    /** The timer's advert no longer asks for a set-up, and the app has let go of it. */
    fun setUpDone(timer: TimerStandIn) = timer.status == 0 && !timer.connected

    /** Runs the main thread until done() or 20 seconds have passed. */
    fun runUntil(done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }
}
