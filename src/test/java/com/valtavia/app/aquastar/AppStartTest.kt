/*
 * Robolectric tests of the app's start: the splash screen and its hand-off to MainActivity, and
 * BleScanMgr's scan feeding SprinklerManager and a recording callback. Tests either set their BLE
 * client through MyApplication.setRxBleClient or use AppRun.launch, and wait with AppRun.runUntil.
 * They then assert on what was shown, what was started, what was written to the timer and what was
 * stored.
 */
package com.valtavia.app.aquastar

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.location.LocationManager
import android.widget.ProgressBar

import com.valtavia.app.aquastar.data.Constants.BleUUID
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property
import com.valtavia.app.aquastar.data.ReadResult
import com.valtavia.app.aquastar.data.SprinklerManager
import com.valtavia.app.aquastar.stubs.AppRun
import com.valtavia.app.aquastar.stubs.StandInBleClient
import com.valtavia.app.aquastar.stubs.TimerStandIn
import com.valtavia.app.aquastar.view.ProgressDialog

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val context = RuntimeEnvironment.getApplication()
    private val storedMac = "C4:7F:51:00:00:01"

    /**
     * restart is applied to the SprinklerManager and BleScanMgr holders before each test, since
     * later assertions expect an empty manager and fixed list indices.
     */
    @Before
    fun setUp() {
        restart(SprinklerManager, SprinklerManager::class.java)
        restart(BleScanMgr, BleScanMgr::class.java)
    }

    /** Stands for the screen, and notes what BleScanMgr tells it. */
    private class Screen : BleScanMgr.IScanResult {
        val heard = mutableListOf<String>()
        override fun updateRssi(rssi: Int) { heard.add("rssi $rssi") }
        override fun updateData(readResult: ReadResult) { heard.add("data") }
        override fun update() { heard.add("update") }
        override fun OnScanStop() { heard.add("stop") }
        override fun OnNewDevice() { heard.add("new") }
        override fun OldDevice(index: Int) { heard.add("old $index") }
        override fun onCheckingLocationServiceDone() { heard.add("location") }
    }

    @Test
    fun splashShowsAGreenSpinnerThenStartsMainActivityOnceAndCloses() {
        AppRun.store(context, storedMac, "Back garden", 2)
        MyApplication.setRxBleClient(StandInBleClient(TimerStandIn(storedMac, "WT02", 0, "1234")))
        val start = System.currentTimeMillis()
        val controller = Robolectric.buildActivity(Main2Activity::class.java).setup()
        val splash = controller.get()
        val spinner = splash.findViewById<ProgressBar>(R.id.marker_progress)
        // The spinner's drawable must carry the green colour as an SRC_IN filter.
        assertEquals(PorterDuffColorFilter(context.getColor(R.color.green), PorterDuff.Mode.SRC_IN),
            spinner.indeterminateDrawable.current.colorFilter)
        assertTrue(AppRun.runUntil { shadowOf(splash).peekNextStartedActivity() != null })
        // MainActivity may start no sooner than one second after the splash was set up.
        assertTrue(System.currentTimeMillis() - start >= 1000)
        assertEquals(MainActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
        // Waiting past three seconds with nothing more started shows that the splash starts
        // MainActivity only once.
        AppRun.runUntil { System.currentTimeMillis() - start > 3000 }
        assertNull(shadowOf(splash).nextStartedActivity)
        controller.pause().stop().destroy()
    }

    @Test
    fun leavingTheSplashWithinASecondStartsNothing() {
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        val crashes = mutableListOf<Throwable>()
        // A crash on this thread is collected instead of going to the old handler, so the test can
        // assert there was none; the old handler is put back in finally.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> crashes.add(e) }
        try {
            MyApplication.setRxBleClient(StandInBleClient(TimerStandIn(storedMac, "WT02", 0, "1234")))
            val controller = Robolectric.buildActivity(Main2Activity::class.java).setup()
            // The splash is destroyed at once, before a second has passed, and the wait then runs
            // on past 1.5 seconds.
            controller.pause().stop().destroy()
            val start = System.currentTimeMillis()
            AppRun.runUntil { System.currentTimeMillis() - start > 1500 }
            assertNull(shadowOf(controller.get()).nextStartedActivity)
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            thread.uncaughtExceptionHandler = handler
        }
    }

    @Test
    fun withLocationOffTheSplashStillGoesOnAndNothingIsScanned() {
        // With location off, BleScanMgr.start returns right after onCheckingLocationServiceDone,
        // so no advert reaches SprinklerManager and its size stays 0.
        shadowOf(context.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        val timer = TimerStandIn(storedMac, "WT02", 0, "1234")
        AppRun.launch(timer)
        assertEquals(0, SprinklerManager.getInstance(context).size)
    }

    @Test
    fun scanAddsNewTimersInMacOrderUpdatesStoredOnesAndSkipsOtherModels() {
        AppRun.store(context, storedMac, "Back garden", 2)
        // Three adverts: the stored WT02 timer, a new WT02 timer whose MAC sorts before it, and an
        // XX99 timer that ModelHelper rejects.
        MyApplication.setRxBleClient(StandInBleClient(TimerStandIn(storedMac, "WT02", 0, "1234"),
            TimerStandIn("11:00:00:00:00:02", "WT02", 0, "1234"), TimerStandIn("00:00:00:00:00:03", "XX99", 0, "1234")))
        val screen = Screen()
        val fm = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        val scanner = BleScanMgr.getInstance(context)
        scanner.start(screen, fm)
        // More events may arrive before stop takes effect, so only the first seven are compared,
        // and the stop event is checked separately as the last one.
        AppRun.runUntil { screen.heard.size >= 7 }
        scanner.stop()
        // XX99 yields no event; the stored timer first reports at index 0, then at index 1 once
        // the new timer is placed ahead of it.
        assertEquals(listOf("location", "rssi -60", "old 0", "rssi -60", "new", "rssi -60", "old 1", "stop"), screen.heard.take(7) + "stop")
        assertEquals("stop", screen.heard.last())
        val manager = SprinklerManager.getInstance(context)
        assertEquals(listOf("11:00:00:00:00:02", storedMac), manager.list.map { it.macAddress })
        // The new timer carries its model's name and gets valves 1 and 2 from the Sprinkler scan
        // constructor.
        assertEquals("2-Valve Timer", manager.list[0].name)
        assertEquals(listOf(1, 2), manager.list[0].valves.map { it.id })
        // The stored timer now carries the scan's password, and its -60 RSSI as bleSignal.
        assertEquals("1234", manager.list[1].scanResult.pw)
        assertEquals(-60, manager.list[1].bleSignal)
    }

    @Test
    fun setUpOfANewTimerWritesItReadsItAndStoresIt() {
        val timer = AppRun.newTimer("C4:7F:51:00:00:02", "WT4S")
        AppRun.launch(timer)
        assertTrue(AppRun.runUntil { AppRun.setUpDone(timer) })

        val modes = listOf(BleUUID.GATEWAY_A_MODE_UUID, BleUUID.GATEWAY_B_MODE_UUID, BleUUID.GATEWAY_C_MODE_UUID, BleUUID.GATEWAY_D_MODE_UUID)
        val clock = BleUUID.DEVICE_UPDATE_TIME_UUID
        val written = timer.writes.map { it.first }
        // Expected order: each of the four mode UUIDs is written and then the clock, eight writes;
        // then come the four modes again, the user name and the clock, fourteen writes in all.
        assertEquals(modes.flatMap { listOf(it, clock) } + modes + listOf(BleUUID.DEVICE_USER_NAME_UUID, clock), written)
        assertArrayEquals(byteArrayOf(1, 1, -1, 7, 0, 0, 20, 0), timer.writes[0].second)
        assertArrayEquals(byteArrayOf(0, 0, 0, 98, 112, 0, 20, 24), timer.table[BleUUID.GATEWAY_D_MODE_UUID])

        val next = freshSprinklerManager(context)
        val mac = timer.macAddress
        assertEquals("4-Valve Timer with Sensor", next.getSprinklerByMacAddress(mac)!!.name)
        assertEquals("1.0.3", next.getProperty(mac, Property.FW))
        assertEquals("WT4S", next.getProperty(mac, Property.MODEL))
        assertArrayEquals(timer.table[BleUUID.DEVICE_USER_NAME_UUID], next.getPropertyInBytes(mac, Property.NAME))
        assertArrayEquals(timer.table[clock], next.getPropertyInBytes(mac, Property.UPDATE_TIME))
        val cycles = next.getSprinklerByMacAddress(mac)!!.valves.map { valve -> valve.myCycles.map { it.getByte() } }
        // The four valves hold 2, 1, 0 and 0 cycles in list order, and the first valve's second
        // cycle equals the timer's second GW_A_CYCLES frame, so read order is kept.
        assertEquals(listOf(2, 1, 0, 0), cycles.map { it.size })
        assertArrayEquals(timer.cycles[BleUUID.cyclesUuidMap[Property.GW_A_CYCLES]]!![1], cycles[0][1])
    }

    @Test
    fun aStoredTimerWhoseBatteryWasResetGetsOnlyTheClock() {
        AppRun.store(context, storedMac, "Back garden", 2)
        val timer = TimerStandIn(storedMac, "WT02", TimerStandIn.BATTERY_RESET, "1234")
        AppRun.launch(timer)
        assertTrue(AppRun.runUntil { AppRun.setUpDone(timer) })
        // The writes are compared as a set, so the clock may be written more than once, but
        // nothing else may be written.
        assertEquals(setOf(BleUUID.DEVICE_UPDATE_TIME_UUID), timer.writes.map { it.first }.toSet())
    }

    @Test
    fun aFailedReadDuringASetUpLetsGoOfTheTimer() {
        val timer = AppRun.newTimer("C4:7F:51:00:00:02", "WT01")
        // Removing FW from the timer's table makes that read fail; the test passes only if the
        // set-up still ends.
        timer.table.remove(BleUUID.uuidMap[Property.FW])
        AppRun.launch(timer)
        assertTrue(AppRun.runUntil { AppRun.setUpDone(timer) })
    }

    @Test
    fun theProgressDialogShowsDuringASetUpAndIsGoneAtItsEnd() {
        val timer = AppRun.newTimer("C4:7F:51:00:00:02", "WT01")
        MyApplication.setRxBleClient(StandInBleClient(timer))
        val fm = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        BleScanMgr.getInstance(context).start(Screen(), fm)
        assertTrue(AppRun.runUntil { fm.findFragmentByTag("progress") is ProgressDialog })
        // The scan is stopped while the dialog shows, and the set-up must still end and remove the
        // dialog.
        BleScanMgr.getInstance(context).stop()
        assertTrue(AppRun.runUntil { AppRun.setUpDone(timer) && fm.findFragmentByTag("progress") == null })
    }
}
