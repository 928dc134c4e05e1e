/*
 * Robolectric tests of the time model beneath the cycles: MyCycle frames and their text, the
 * ordering and trimming that ValveContent.ValveItem.sortCycle applies, DateUtils' seconds-based
 * device time in the default zone, and ModelHelper's model table. The cycle helper builds a cycle
 * with only weekday 1 set. restoreZone puts the JVM default zone back after each test, because one
 * test changes it.
 */
package com.valtavia.app.aquastar

import android.provider.Settings

import com.valtavia.app.aquastar.data.MyCycle
import com.valtavia.app.aquastar.data.ValveContent
import com.valtavia.app.aquastar.utils.DateUtils
import com.valtavia.app.aquastar.utils.ModelHelper

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

import java.nio.ByteBuffer
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class CycleTimeModelTest {
    private val context = RuntimeEnvironment.getApplication()
    private val zone = TimeZone.getDefault()

    @After
    fun restoreZone() = TimeZone.setDefault(zone)

    private fun cycle(hour: Int, minute: Int, duration: Int) = MyCycle(0).apply {
        this.hour = hour
        this.minute = minute
        this.duration = duration
        setWeekday(1, true)
    }

    @Test
    fun cycleFramesRoundTripEveryDuration() {
        val c = cycle(18, 30, 1).apply { setWeekday(6, true); cycleEnable = false; index = 3 }
        // Every duration from 1 to 65535 must survive getByte and the byte-array constructor
        // unchanged.
        for (duration in 1..65535) {
            c.duration = duration
            assertEquals(duration, MyCycle(c.getByte()).duration)
        }
        val back = MyCycle(c.getByte())
        assertEquals(listOf(3, 18, 30, false), listOf(back.index, back.hour, back.minute, back.cycleEnable))
        assertTrue(back.isWateringDay(1) && back.isWateringDay(6) && !back.isWateringDay(0))
        assertTrue(back.isValid)
        assertFalse(MyCycle(ByteArray(8)).isValid)
        assertEquals("Cycle 3", back.getName(context))
        assertEquals("20 min", cycle(7, 0, 20).getDuration(context))
        assertEquals("50 min", cycle(7, 0, 200).getDuration(context))
    }

    @Test
    fun sortCycleKeepsTheLongerOfOneStartAndTrimsOverlaps() {
        val valve = ValveContent.ValveItem(1, "1", "valve_", "")
        valve.myCycles.addAll(listOf(cycle(23, 50, 30), cycle(7, 30, 10), cycle(7, 0, 40), cycle(0, 10, 15), cycle(7, 0, 20)))
        // Worked example: of the two 7:00 starts, the 40-minute one is kept and cut to 30 so it
        // ends at the 7:30 start. The 23:50 cycle is cut from 30 to 20 so it ends at midnight.
        // Indices then run 1 to 4 in start order.
        valve.sortCycle()
        val sorted = valve.myCycles.map { listOf(it.index, it.hour, it.minute, it.duration) }
        assertEquals(listOf(listOf(1, 0, 10, 15), listOf(2, 7, 0, 30), listOf(3, 7, 30, 10), listOf(4, 23, 50, 20)), sorted)
        assertEquals(10, ValveContent.ITEMS.size)
        assertEquals("3", ValveContent.ITEM_MAP[3]!!.name)
    }

    @Test
    fun deviceTimeCountsFrom2000InTheDefaultZone() {
        val test = DateUtils.getTestTime("2018/1/22 15:03:00")
        // Eighteen years of 365 days, plus the 5 leap days among them, plus 21 whole days before
        // the day in question.
        val days = 18 * 365 + 5 + 21
        assertEquals((days * 86400 + 15 * 3600 + 3 * 60).toLong(), test - DateUtils.getTestTime("2000/01/01 00:00:00"))
        // ByteBuffer writes big-endian, so the device time is the four bytes of the seconds count,
        // high byte first.
        assertArrayEquals(ByteBuffer.allocate(4).putInt(test.toInt()).array(), DateUtils.getTestInBytes())
        assertEquals(15, DateUtils.getHour(DateUtils.getTestInBytes()))
        assertEquals(3, DateUtils.getMin(DateUtils.getTestInBytes()))

        TimeZone.setDefault(TimeZone.getTimeZone("GMT+01:00"))
        assertEquals(7 * 3600 * 1000, DateUtils.timeDiff())

        // A zone with an hour of DST in a month half a year from now: no DST applies now.
        val month = Calendar.getInstance().get(Calendar.MONTH)
        // DST here starts on day 1 of the month six months on and ends on day 1 of the month after
        // that, so the zone's offset now is its raw 0.
        TimeZone.setDefault(SimpleTimeZone(0, "DST later", (month + 6) % 12, 1, 0, 0, (month + 7) % 12, 1, 0, 0))
        assertEquals(-946684800L, DateUtils.timeShift())

        // With the 12-hour setting, hour 0 shows as 12 AM and hour 13 as 01 PM.
        Settings.System.putString(context.contentResolver, Settings.System.TIME_12_24, "12")
        assertEquals("12:05 AM", DateUtils.getTime(context, 0, 5))
        assertEquals("01:00 PM", DateUtils.getTime(context, 13, 0))
    }

    @Test
    fun modelsComeFromTheResources() {
        val models = ModelHelper.getInstance(context)
        assertTrue(models.isValidDevice("WT4S"))
        assertFalse(models.isValidDevice("XX99"))
        assertEquals("4-Valve Timer with Sensor", models.getModelName("WT4S"))
        assertEquals(4, models.getNumberOfValve("WT4S"))
        assertTrue(models.hasSensor("WT4S"))
        assertFalse(models.hasSensor("WT02"))
    }
}
