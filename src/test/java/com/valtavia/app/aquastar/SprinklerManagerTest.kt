/*
 * Checks that SprinklerManager keeps timers, valves, properties and cycles both in memory and in
 * the AquaStarDBHelper database, so that a manager built again after a restart sees the same data.
 * Each test starts from setUp, which writes a database row for one timer and then feeds the
 * manager the advert of a second TimerStandIn. The manager therefore holds one loaded sprinkler
 * and one discovered sprinkler. Tests change them through the update and set methods, then read
 * them back from the same manager, from a fresh one built by freshSprinklerManager, or straight
 * from the database tables.
 */
package com.valtavia.app.aquastar

import com.valtavia.app.aquastar.data.Constants.BleUUID.Property
import com.valtavia.app.aquastar.data.SprinklerManager
import com.valtavia.app.aquastar.data.SprinklerManager.SprinklerProperty
import com.valtavia.app.aquastar.data.SprinklerManager.ValveProperty
import com.valtavia.app.aquastar.db.AquaStarDBHelper
import com.valtavia.app.aquastar.stubs.AppRun
import com.valtavia.app.aquastar.stubs.TimerStandIn

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SprinklerManagerTest {
    /**
     * Robolectric's application, which both the database and the manager singleton are given.
     */
    private val context = RuntimeEnvironment.getApplication()
    private val stored = "C4:7F:51:00:00:01"
    private val found = "C4:7F:51:00:00:02"
    private lateinit var manager: SprinklerManager

    @Before
    fun setUp() {
        // This row is written before the manager is built, so the new instance loads it together
        // with its two valves.
        AppRun.store(context, stored, "Back garden", 2)
        manager = freshSprinklerManager(context)
        // onReceivedDevice takes a fragment manager, so a MainActivity is set up only to supply
        // one.
        val fm = Robolectric.buildActivity(MainActivity::class.java).setup().get().supportFragmentManager
        // The return value for this advert is pinned at -1, and the tests below rely on the found
        // timer then being in manager.list after the stored one.
        assertEquals(-1, manager.onReceivedDevice(advertOf(TimerStandIn(found, "WT02", 0, "1234")), fm))
    }

    /**
     * Builds an eight-byte cycle frame with the cycle index as its second byte and the hour as its
     * fourth, the other bytes fixed; for example cycle(1, 6) gives 1, 1, 0x82, 6, 0, 0, 20, 0.
     */
    private fun cycle(index: Int, hour: Int) = byteArrayOf(1, index.toByte(), 0x82.toByte(), hour.toByte(), 0, 0, 20, 0)

    @Test
    fun storesSprinklersAndValvesForTheNextStart() {
        assertEquals(listOf(stored, found), manager.list.map { it.macAddress })
        assertEquals(listOf("1", "2"), manager.getSprinklerByMacAddress(stored)!!.valves.map { it.name })

        manager.updateSprinkler(found, SprinklerProperty.Name, "Front lawn")
        manager.updateSprinkler(stored, SprinklerProperty.Pic, "pump")
        manager.updateSprinkler(stored, SprinklerProperty.Pw, "4321")
        manager.setSprinklerProperty(found, Property.FW, "1.0.3".toByteArray())
        manager.setSprinklerProperty(found, Property.UPDATE_TIME, byteArrayOf(0, 1, 2, 3))
        manager.setSprinklerProperty(found, Property.GW_B_CYCLES, cycle(1, 6))
        // Stores the found timer's toJson() as its Data after FW, update time and a valve B cycle
        // were set, so the fresh manager below can be checked for them.
        manager.updateSprinkler(found, SprinklerProperty.Data, manager.getSprinklerByMacAddress(found)!!.toJson())
        // Valve ids start at 1 while positions start at 0, so valve id 1 is read back at position
        // 0.
        manager.updateValves(1, stored, ValveProperty.Name, "Roses")
        manager.updateValves(2, found, ValveProperty.Pic, "tap")
        assertEquals("Roses", manager.getValveByValvePosition(stored, 0)!!.name)
        assertTrue(manager.isSprinklerInDb(found))
        // Pins the flags as they stand after these updates: true for the discovered timer, false
        // for the one loaded from its stored row.
        assertFalse(manager.isSprinklerInDb(stored))

        // A new instance, as after a restart, so every check below reads only what reached the
        // database.
        val next = freshSprinklerManager(context)
        assertEquals(2, next.size)
        val garden = next.getSprinklerByMacAddress(stored)!!
        assertEquals("pump", garden.pic)
        assertEquals("4321", garden.pwInString)
        // Only valve 1 was renamed; valve 2 keeps the name "2" that the stored row gave it.
        assertEquals(listOf(1 to "Roses", 2 to "2"), garden.valves.map { it.id to it.name })
        val lawn = next.getSprinklerByMacAddress(found)!!
        assertEquals("Front lawn", lawn.name)
        assertEquals("1.0.3", next.getProperty(found, Property.FW))
        assertTrue(next.isSprinklerInDb(found))
        assertEquals("tap", lawn.valves[1].pic)
        // The GW_B_CYCLES frame lands on the second valve and is its only cycle.
        assertArrayEquals(cycle(1, 6), lawn.valves[1].myCycles.single().getByte())

        // Deleting returns 1 for the one sprinkler row, and the query below checks that its valve
        // rows were removed with it.
        assertEquals(1, next.deleteSprinklerByMacAddress(stored))
        val valveRows = AquaStarDBHelper(context).readableDatabase.query("valve", null, "mac_address = ?", arrayOf(stored), null, null, null)
        assertEquals(0, valveRows.count)
        valveRows.close()
        assertEquals(listOf(found), freshSprinklerManager(context).list.map { it.macAddress })
    }

    @Test
    fun updateValvesInsertsAValveWithNoRow() {
        // The found timer came from an advert and has no valve rows, so this update has to insert
        // a row with the given id and name rather than change one.
        manager.updateValves(2, found, ValveProperty.Name, "Roses")
        val cursor = AquaStarDBHelper(context).readableDatabase.query("valve", arrayOf("valve_id", "name"),
            "mac_address = ?", arrayOf(found), null, null, null)
        assertTrue(cursor.moveToFirst())
        assertEquals(2, cursor.getInt(0))
        assertEquals("Roses", cursor.getString(1))
        assertEquals(1, cursor.count)
        cursor.close()
    }

    @Test
    fun keepsLiveStatus() {
        // These live values are checked in memory only, with no restart.
        manager.setSprinklerRssi(found, -71)
        manager.setSprinklerBatt(found, 80)
        manager.setSprinklerSensor(found, byteArrayOf(1))
        manager.setSprinklerManualInfo(found, byteArrayOf(2, 3))
        manager.setSprinklerRainDelayInfo(found, byteArrayOf(4))
        val sprinkler = manager.getSprinklerByMacAddress(found)!!
        assertEquals(-71, sprinkler.bleSignal)
        // The battery level set as a number reads back as text.
        assertEquals("80", manager.getProperty(found, Property.BATTERY))
        assertArrayEquals(byteArrayOf(1), sprinkler.sensor)
        assertArrayEquals(byteArrayOf(2, 3), manager.getSprinklerManualInfo(found))
        assertArrayEquals(byteArrayOf(4), manager.getSprinklerRainDelayInfo(found))
        // An unknown MAC address gives null rather than throwing.
        assertNull(manager.getSprinklerManualInfo("00:00:00:00:00:00"))
    }

    @Test
    fun decodesEachPropertyAndReadsItBack() {
        val text = listOf(Property.FW, Property.HW, Property.MODEL, Property.MANUFACTURE, Property.NAME, Property.PW)
        for (property in text) {
            // Text properties go in as bytes and come back as the same string; putting the
            // property in the value makes each one distinct.
            assertEquals(0, manager.setSprinklerProperty(found, property, "v-$property".toByteArray()))
            assertEquals("v-$property", manager.getProperty(found, property))
        }
        val bytes = listOf(Property.UPDATE_TIME, Property.ON_OFF, Property.MANUAL, Property.RAINY, Property.ENERGY,
            Property.HUMIDITY, Property.GW_A_MODE, Property.GW_B_MODE, Property.GW_C_MODE, Property.GW_D_MODE)
        for ((i, property) in bytes.withIndex()) {
            // Byte properties come back unchanged; the loop index as first byte makes each value
            // distinct.
            assertEquals(0, manager.setSprinklerProperty(found, property, byteArrayOf(i.toByte(), 9)))
            assertArrayEquals(byteArrayOf(i.toByte(), 9), manager.getPropertyInBytes(found, property))
        }
        assertEquals(0, manager.setSprinklerProperty(found, Property.SENSOR, byteArrayOf(1)))
        assertEquals(0, manager.setSprinklerProperty(found, Property.BATTERY, byteArrayOf(50)))
        // Writing BATTERY here returns 0, yet the text still reads "0", unlike the value set
        // through setSprinklerBatt in keepsLiveStatus.
        assertEquals("0", manager.getProperty(found, Property.BATTERY))
        // The PW bytes are the advert's "1234", not the "v-PW" text that the first loop set and
        // read back.
        assertArrayEquals("1234".toByteArray(), manager.getPropertyInBytes(found, Property.PW))
        // A MAC address the manager doesn't know returns -1.
        assertEquals(-1, manager.setSprinklerProperty("00:00:00:00:00:00", Property.FW, byteArrayOf(1)))
    }

    @Test
    fun addsValidCyclesUpToTheTwelfth() {
        // Eleven frames for valve A each return 0.
        for (index in 1..11) assertEquals(0, manager.setSprinklerProperty(found, Property.GW_A_CYCLES, cycle(index, index)))
        // The twelfth returns -1, yet the count below shows it was still added, giving 12.
        assertEquals(-1, manager.setSprinklerProperty(found, Property.GW_A_CYCLES, cycle(12, 12)))
        // ByteArray(8) is the all-zero frame a timer sends after its last cycle; it returns -1 and
        // adds nothing to valve B.
        assertEquals(-1, manager.setSprinklerProperty(found, Property.GW_B_CYCLES, ByteArray(8)))
        val valves = manager.getSprinklerByMacAddress(found)!!.valves
        assertEquals(12, valves[0].myCycles.size)
        assertEquals(0, valves[1].myCycles.size)
    }
}
