package com.valtavia.app.aquastar.data

import android.content.ContentValues
import android.content.Context
import android.provider.BaseColumns
import android.util.Log

import androidx.fragment.app.FragmentManager

import com.valtavia.app.aquastar.MainActivity
import com.valtavia.app.aquastar.MainActivity.MyCallback
import com.valtavia.app.aquastar.MyApplication
import com.valtavia.app.aquastar.R
import com.valtavia.app.aquastar.controller.DataStoreManager
import com.valtavia.app.aquastar.data.Constants.BleUUID.Property
import com.valtavia.app.aquastar.data.SprinklerContent.Sprinkler
import com.valtavia.app.aquastar.data.ValveContent.ValveItem
import com.valtavia.app.aquastar.db.AquaStarDBHelper
import com.valtavia.app.aquastar.utils.DateUtils
import com.valtavia.app.aquastar.utils.ModelHelper
import com.valtavia.app.aquastar.view.ProgressDialog
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.scan.ScanResult

import java.util.Collections
import java.util.Comparator
import java.util.UUID
import java.util.concurrent.TimeUnit

import rx.Observable
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

class SprinklerManager private constructor(private val context: Context) {
    private val TAG = "SprinklerManager"

    /**
     * Kept ordered by mac address. initFromDb reads rows "mac_address ASC", and onReceivedDevice
     * re-sorts after each add. For plain ASCII macs both orders agree with SORTING_COMPARATOR.
     */
    private val mSprinklers = mutableListOf<Sprinkler>() // Sprinkler集合 - 存放著目前的所有定時器

    /**
     * false means not yet read in the current readAll pass.
     */
    private var mCurUuidStats: MutableMap<Property, Boolean> = linkedMapOf()

    /**
     * Non-null only while cycles of one sprinkler are being read.
     */
    private var valvesNeedToRead: MainActivity.ValvesNeedToRead? = null

    private var mRxBleConnection: RxBleConnection? = null

    private val SORTING_COMPARATOR =
        Comparator<Sprinkler> { lhs, rhs -> lhs.macAddress.compareTo(rhs.macAddress) }

    /**
     * One BLE session at a time. The init functions (initTimerClock, initNewTimer and
     * initNewTimerAndReadAll) return early while this is still subscribed.
     */
    private var connectionSubscription: Subscription? = null

    private var progressDialog : ProgressDialog? = null

    // Store sprinklers into db
    // table: sprinkler,  fields: name, pic, password, mac_address, data

    enum class  SprinklerProperty {
        Name,
        Pic,
        Pw,
        ValveCount,
        Data
    }

    enum class ValveProperty {
        Name,
        Pic
    }
    //  mDbHelper: DbHelper for sparinkler column
    private val mDbHelper: AquaStarDBHelper =
        AquaStarDBHelper(context)

    // Initialization: Read sprinklers' info from db
    init {
        initFromDb()
    }

    val size get() = mSprinklers.size

    val list get() = mSprinklers

    /**
     * Removes at most the first matching in-memory entry. Returns the number of sprinkler rows
     * deleted, which can be 0 when the sprinkler was never stored. Its valve rows go too.
     */
    fun deleteSprinklerByMacAddress(macAddress: String) : Int {
        for (sprinkler: Sprinkler in mSprinklers) {
            if (sprinkler.macAddress == macAddress) {
                mSprinklers.remove(sprinkler)
                break
            }
        }
        return delete(macAddress)
    }

    private fun delete(macAddress: String): Int {
        val db = mDbHelper.readableDatabase
        db.delete("valve", "mac_address = ?", arrayOf(macAddress))
        return db.delete(
            "sprinkler",
            "mac_address = ?", arrayOf(macAddress)
        )
    }


    /**
     * Returns the number of rows changed, which is 0 when no row has this mac.
     */
    private fun update(macAddress: String, key: String, value: String): Int {
        val db = mDbHelper.readableDatabase
        val values = ContentValues()
        values.put(key, value)
        return db.update(
            "sprinkler", values,
            "mac_address = ?", arrayOf(macAddress)
        )
    }


    // Update sprinkler pic/name/pw/data
    fun updateSprinkler(sprinkler_mac_address: String, key: SprinklerProperty, value: String) {
        Log.d(TAG, "updateSprinkler:" + sprinkler_mac_address)
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == sprinkler_mac_address) {

                var key_str: String

                if (key == SprinklerProperty.Pic) {
                    sprinkler.pic = value
                    key_str = "pic"
                } else if (key == SprinklerProperty.Name) {
                    sprinkler.name = value
                    key_str = "name"
                } else if (key == SprinklerProperty.Pw) {
                    sprinkler.setPw(value)
                    key_str = "password"
                } else if (key == SprinklerProperty.Data) {
                    key_str = "data"
                } else {
                    Log.e(TAG, "unknown key!!")
                    break
                }

                val i = update(sprinkler_mac_address, key_str, value)
                // update 0筆代表db內找不到此mac_address的定時器, 須將其insert進db
                if (i == 0) {
                    Log.d(TAG, "insert ${sprinkler}")
                    insertSprinkler(sprinkler)
                    for (v in sprinkler.valves) {
                        insertValve(v)
                    }
                }
                break
            }
        }
    }

    private fun insertSprinkler(sprinkler: Sprinkler): Long {
        Log.d(TAG, "insertSprinkler a sparinkler " + sprinkler.macAddress)

        val db = mDbHelper.writableDatabase

        val values = ContentValues()

        values.put("name", sprinkler.name)
        values.put("pic", sprinkler.pic)
        values.put("password", sprinkler.pwInString.toString())
        values.put("mac_address", sprinkler.macAddress)
        // The data column holds the sprinkler's JSON from toJson.
        values.put("data", sprinkler.toJson())
        val newRowId = db.insert("sprinkler", null, values)
        Log.d(TAG, "insertSprinkler a sparinkler $newRowId")
        return newRowId
    }

    fun getSprinklerByMacAddress(macAddress: String): Sprinkler? {
        for (sp in mSprinklers) {
            if (sp.macAddress == macAddress) {
                return sp
            }
        }
        return null // 找不到
    }

    /**
     * Valves come back ordered by valve_id, so positions in sprinkler.valves follow the gateways
     * A to D.
     */
    private fun getValvesByMacAddress(macAddress:String): List<ValveItem> {
        val db = mDbHelper.readableDatabase

        val projection = arrayOf(
            "name",
            "pic",
            "valve_id",
            "mac_address"
        )

        val selection = "mac_address=?"

        // How you want the results sorted in the resulting Cursor
        val sortOrder = "valve_id ASC"

        val cursor = db.query(
            "valve",  // The table to query
            projection,             // The array of columns to return (pass null to get all)
            selection,              // The columns for the WHERE clause
            arrayOf(macAddress),          // The values for the WHERE clause
            null,                   // don't group the rows
            null,                   // don't filter by row groups
            sortOrder               // The sort order
        )

        val valves = mutableListOf<ValveItem>()

        while (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val pic =cursor.getString(cursor.getColumnIndexOrThrow("pic"))
            val valveId =  cursor.getInt(cursor.getColumnIndexOrThrow("valve_id"))
            val valveItem = ValveItem(valveId, name, pic, macAddress)
            valves.add(valveItem)
        }
        cursor.close()
        Log.d(TAG,"getValvesByMacAddress macAddress:"+macAddress+", valve size="+valves.size)
        return valves
    }

    // Read sparinkler list from sqlite db
    private fun initFromDb() {

        val db = mDbHelper.readableDatabase

        val projection = arrayOf(
            BaseColumns._ID,
            "name",
            "password",
            "pic",
            "mac_address",
            "data"
        )


        val selection = null;

        val cursor = db.query(
            "sprinkler",   // The table to query
            projection,             // The array of columns to return (pass null to get all)
            selection,              // The columns for the WHERE clause
            null,          // The values for the WHERE clause
            null,                   // don't group the rows
            null,                   // don't filter by row groups
            "mac_address ASC"               // The sort order
        )

        while (cursor.moveToNext()) {
            val name = cursor.getString(cursor.getColumnIndexOrThrow("name"))
            val pw = cursor.getString(cursor.getColumnIndexOrThrow("password"))
            val pic = cursor.getString(cursor.getColumnIndexOrThrow("pic"))
            val mac = cursor.getString(cursor.getColumnIndexOrThrow("mac_address"))
            val data = cursor.getString(cursor.getColumnIndexOrThrow("data"))
            Log.d(TAG, "mac:$mac, name:$name")
            Log.d(TAG, "pic:$pic")
            Log.d(TAG, "data:$data")

            val valves = getValvesByMacAddress(mac)

            val sprinkler = Sprinkler(name, pic, mac, data, pw, valves)
            mSprinklers.add(sprinkler)
            Log.d(TAG, "mSprinklers size:" + mSprinklers.size)
        }
        cursor.close()
    }

    // 取得指定定時器中指定位置的閥門
    fun getValveByValvePosition(mac: String, position: Int): ValveItem? {
        for (sprinkler in mSprinklers) {
            if (sprinkler.macAddress == mac) {
                return sprinkler.valves.get(position)
            }
        }
        return null // Sprinkler is not found
    }

    /**
     * Answers from the in-memory list only. It is true only when the sprinkler is listed and
     * updateTimeInByte is not null; no table is queried.
     */
    fun isSprinklerInDb(macAddress: String): Boolean {
        for (sprinkler in mSprinklers) {
            if(sprinkler.macAddress == macAddress) {
                return (sprinkler.updateTimeInByte!=null)
            }
        }
        return false
    }
    /**
     * Counts onNext emissions of the concat write chains in initNewTimer and
     * initNewTimerAndReadAll. Each chain resets it to 0 first.
     */
    private var initDataCount = 0

    /**
     * Any dialog already shown is dismissed first, so only one is visible. The title passed in
     * replaces R.string.progress.
     */
    private fun showProgressDialog(stringResId: Int, fm:FragmentManager) {
        if(progressDialog != null) progressDialog?.dismiss()
        progressDialog = ProgressDialog.newInstance().setTitle(R.string.progress)
        progressDialog?.setTitle(stringResId)
        progressDialog?.show(fm, "progress")
    }

    private fun dismissProgressDialog(){
        Log.d(TAG, "dismissProgressDialog")
        progressDialog?.dismiss()
    }
    /**
     * Writes only the current time. It does nothing while another session's subscription is live.
     * The first emission ends the session, since unsubscribing releases the connection.
     */
    private fun initTimerClock(macAddress: String, fm: FragmentManager) {
        if (connectionSubscription != null && !connectionSubscription!!.isUnsubscribed)
            return

        showProgressDialog(R.string.progress, fm)

        val curTime = DateUtils.getCurTimeInBytes()

        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
            .establishConnection(false) // <-- autoConnect flag
            .flatMap { rxBleConnection -> rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime) }

            .subscribe({
                connectionSubscription!!.unsubscribe()
                dismissProgressDialog()
            },
                { throwable ->
                    // Handle an error here.
                    Log.e(TAG, "initTimerClock error:" + throwable.localizedMessage)
                    connectionSubscription!!.unsubscribe()
                    dismissProgressDialog()
                })
    }

    /**
     * Before each time write, the same payload is written to all four gateway mode
     * characteristics. Afterwards initNewTimerAndReadAll starts on a fresh connection.
     */
    private fun initNewTimer(macAddress: String, fm: FragmentManager) {
        if (connectionSubscription != null && !connectionSubscription!!.isUnsubscribed)
            return

        showProgressDialog(R.string.progress, fm)

        val gwModeStop = byteArrayOf(
            1.toByte(),
            1.toByte(),
            255.toByte(),
            7.toByte(),
            0.toByte(),
            0.toByte(),
            20.toByte(),
            0.toByte()
        )
        val curTime = DateUtils.getCurTimeInBytes()
        initDataCount = 0
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
            .establishConnection(false) // <-- autoConnect flag
            .flatMap { rxBleConnection ->
                Observable.concat(
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_A_MODE_UUID, gwModeStop),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime),

                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_B_MODE_UUID, gwModeStop),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime),

                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_C_MODE_UUID, gwModeStop),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime),

                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_D_MODE_UUID, gwModeStop),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime)
                )
            }
            // On the main thread, as adverts are: none can start initNewTimer again between the
            // unsubscribe below and initNewTimerAndReadAll taking the connection.
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // concat runs the eight writes one after another and each emits once, so onNext
                // fires eight times. The first seven raise initDataCount from 0 to 7, and the
                // eighth sees 7. Unsubscribing here is required, because initNewTimerAndReadAll
                // returns at once while the subscription is still live.
                if(initDataCount == 7){
                    connectionSubscription!!.unsubscribe()
                    initNewTimerAndReadAll(macAddress)
                }
                else initDataCount++
            },
                { throwable ->
                    Log.e(TAG, "initNewTimer error:" + throwable.localizedMessage)
                    dismissProgressDialog()
                })
    }

    /**
     * Writes a payload to each gateway mode, then the stored user name and the time. After that it
     * stores the time locally and reads every property and cycle.
     */
    private fun initNewTimerAndReadAll(macAddress: String) {
        if (connectionSubscription != null && !connectionSubscription!!.isUnsubscribed)
            return

        val unassignedData = byteArrayOf(0.toByte(), 0.toByte(), 0.toByte(), 98.toByte(), 112.toByte(), 0.toByte(), 20.toByte(), 24.toByte())
        val curTime = DateUtils.getCurTimeInBytes()
        initDataCount = 0
        connectionSubscription = MyApplication.getRxBleClient(context).getBleDevice(macAddress)
            .establishConnection(false) // <-- autoConnect flag
            .doOnNext{rxBleConnection -> mRxBleConnection = rxBleConnection }
            .flatMap { rxBleConnection ->
                Observable.concat(
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_A_MODE_UUID, unassignedData),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_B_MODE_UUID, unassignedData),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_C_MODE_UUID, unassignedData),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.GATEWAY_D_MODE_UUID, unassignedData),

                    rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_USER_NAME_UUID, DataStoreManager.instance(context).getUserNameInBytes()),
                    rxBleConnection.writeCharacteristic(Constants.BleUUID.DEVICE_UPDATE_TIME_UUID, curTime)
                )
            }
            .subscribe({
                // Six writes give six emissions, and the sixth sees 5. The connection is
                // deliberately kept open: readAll reuses it through mRxBleConnection, and it is
                // unsubscribed after every read is done, or when a read fails.
                if(initDataCount == 5){
                    setSprinklerProperty(macAddress, Constants.BleUUID.Property.UPDATE_TIME, curTime)
                    readAll(macAddress)

                }
                else initDataCount++
            },
                { throwable ->
                    // Handle an error here.
                    Log.e(TAG, "initNewTimerAndReadAll error:" + throwable.localizedMessage)
                    dismissProgressDialog()
                })
    }

    /**
     * Marks every property in uuidMap as unread. The map is a linked map, so readLoop visits them
     * in uuidMap's iteration order.
     */
    private fun readAll(macAddress: String) {
        mCurUuidStats.clear()
        for (p in Constants.BleUUID.uuidMap) {
            mCurUuidStats[p.key] = false // unchecked
        }

        readLoop(mRxBleConnection, macAddress, Constants.BleUUID.uuidMap, null)
    }

    /**
     * Returns the sprinkler's index in mSprinklers when it is already known, or -1 after adding a
     * new one. A new device gets the full init through initNewTimer. Otherwise, only after a
     * battery reset, just the clock is written through initTimerClock.
     */
    fun onReceivedDevice(scanResult: ScanResult, fm:FragmentManager): Int {
        val device:RxBleDevice = scanResult.bleDevice
        val macAddress = device.macAddress
        val myScanResult = MyScanResult(context, scanResult)
        // 0. If this sprinkler is in the list, then keep scanResult and return index value
        for (i in 0 until mSprinklers.size) {
            if (mSprinklers[i].macAddress == macAddress) {
                mSprinklers[i].scanResult = myScanResult
                if(myScanResult.isNewDevice) {
                    initNewTimer(macAddress, fm)
                }
                else{
                    if(myScanResult.isBatteryReset) {
                        initTimerClock(macAddress, fm)
                    }
                }
                // keep the default password
                if(myScanResult.pw == "0000"){
                    updateSprinkler(macAddress, SprinklerProperty.Pw, "0000")
                }
                return i
            }
        }
        // 1. If this sprinkler is NOT in the list, create Sparinkler and return -1
        val name = ModelHelper.getInstance(context).getModelName(myScanResult.model)
        mSprinklers.add(Sprinkler(name, context.getString(R.string.valve_), myScanResult))

        // Keeps the list ordered by mac address. Indices returned earlier may shift after this
        // insert.
        Collections.sort(mSprinklers, SORTING_COMPARATOR)

        if(myScanResult.isNewDevice) {
            initNewTimer(macAddress, fm)
        }
        else{
            if(myScanResult.isBatteryReset) {
                initTimerClock(macAddress, fm)
            }
        }
        return -1
    }

    /**
     * Updates the matching in-memory valve, then its row keyed by valve_id and mac. If no row
     * matches, the in-memory valve is inserted. That valve must exist in memory then, or the !!
     * throws.
     */
    fun updateValves(id: Int, macAddress: String, key: ValveProperty, value:String){
        var itemToBeInsert:ValveContent.ValveItem? = null
        for (sprinkler in mSprinklers) {
            if(sprinkler.macAddress == macAddress) {
                for (valveItem in sprinkler.valves) {
                    if(id == valveItem.id) {
                        if(key == ValveProperty.Name) valveItem.name = value
                        else if(key == ValveProperty.Pic) valveItem.pic = value
                        itemToBeInsert = valveItem
                    }

                }
            }
        }

        var key_str:String
        val db = mDbHelper.readableDatabase
        if(key == ValveProperty.Name) key_str = "name"
        else if(key == ValveProperty.Pic) key_str = "pic"
        else  return

        val values = ContentValues()
        values.put(key_str, value)
        val i = db.update("valve", values,
                "valve_id = $id AND mac_address = ?", arrayOf(macAddress))
        if(i > 0) return
        Log.d(TAG, "db.update return: i="+i)
        // No row was updated: the valve is not in the db yet, so insert it
        insertValve(itemToBeInsert!!)
    }

    private fun insertValve(valveItem: ValveItem) {
        val db = mDbHelper.readableDatabase
        // Create a new map of values, where column names are the keys
        val values = ContentValues()
        values.put("valve_id", valveItem.id)
        values.put("name", valveItem.name)
        values.put("pic", valveItem.pic)
        values.put("mac_address", valveItem.sprinklerMacAddress)
        db.insert("valve", null, values)
        Log.d(TAG, "db.insert valve: " + valveItem.name)
    }


    fun setSprinklerRssi(macAddress: String, rssi: Int) {
        val sprinkler = getSprinklerByMacAddress(macAddress)!!
        sprinkler.bleSignal = rssi
    }

    fun setSprinklerBatt(macAddress: String, batt: Int) {
        val sprinkler = getSprinklerByMacAddress(macAddress)!!
        sprinkler.btLife = batt
    }

    fun setSprinklerSensor(macAddress: String, value: ByteArray) {
        val sprinkler = getSprinklerByMacAddress(macAddress)!!
        sprinkler.setSensor(value)
    }

    fun setSprinklerManualInfo(macAddress: String, value: ByteArray) {
        val sprinkler = getSprinklerByMacAddress(macAddress)!!
        sprinkler.setManualInfo(value)
    }

    fun setSprinklerRainDelayInfo(macAddress: String, value: ByteArray) {
        val sprinkler = getSprinklerByMacAddress(macAddress)!!
        sprinkler.rainDelayInfo = value
    }

    fun getSprinklerManualInfo(macAddress: String) : ByteArray? {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        return sprinkler?.manualEC06
    }

    fun getSprinklerRainDelayInfo(macAddress: String) : ByteArray? {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        return sprinkler?.rainDelayInfo
    }

    /**
     * Returns 0 to keep reading and -1 to stop, either when the cycle is invalid or after the
     * cycle whose index is 12. Only valid cycles are stored. valveIndex must be within
     * sprinkler.valves.
     */
    private fun addCycle(sprinkler: Sprinkler, valveIndex: Int, bytes: ByteArray): Int{
        val myCycle = MyCycle(bytes)
        if(myCycle.isValid) {
            Log.d(TAG,"cycle is valid")

            sprinkler.valves[valveIndex].myCycles.add(myCycle)
            if (myCycle.index == 12) { // 最後一個calendar對象
                Log.d(TAG,"last cycle return -1")
                return -1
            }
            return 0
        }
        else Log.d(TAG,"cycle is not valid")

        return -1
    }

    fun setSprinklerProperty(macAddress: String, property: Property, value: ByteArray): Int {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        if(sprinkler == null) {
            Log.e(TAG, "can not find macAddress=$macAddress")
            return -1
        }
        if (property == Property.GW_A_CYCLES) {
            return addCycle(sprinkler, 0, value)
        } else if (property == Property.GW_B_CYCLES) {
            return addCycle(sprinkler, 1, value)
        } else if (property == Property.GW_C_CYCLES) {
            return addCycle(sprinkler, 2, value)
        } else if (property == Property.GW_D_CYCLES) {
            return addCycle(sprinkler, 3, value)
        }
        else if (Property.FW == property) sprinkler.setFw(value)
        else if (Property.HW == property) sprinkler.setHw(value)
        else if (Property.MODEL == property) sprinkler.setModel(value)
        else if (Property.MANUFACTURE == property) sprinkler.setManufacture(value)
        else if (Property.NAME == property) sprinkler.setBleName(value)
        else if (Property.PW == property) sprinkler.setBlePw(value)
        else if (Property.BATTERY == property) return 0 // Battery不需要更新
        else if (Property.UPDATE_TIME == property) sprinkler.setBleUpdateTime(value)
        else if (Property.ON_OFF == property) sprinkler.setBleGwOnOff(value)
        else if (Property.MANUAL == property) sprinkler.setBleManual(value)
        else if (Property.RAINY == property) sprinkler.setBleRainy(value)
        else if (Property.ENERGY == property) sprinkler.setBleEnergy(value)
        else if (Property.HUMIDITY == property) sprinkler.setBleMoisture(value)
        else if (Property.GW_A_MODE == property) sprinkler.setGw(0, value)
        else if (Property.GW_B_MODE == property) sprinkler.setGw(1, value)
        else if (Property.GW_C_MODE == property) sprinkler.setGw(2, value)
        else if (Property.GW_D_MODE == property) sprinkler.setGw(3, value)
        else if (Property.SENSOR == property) sprinkler.setS1(value)
        return 0
    }

    // Byte array types in property
    fun getPropertyInBytes(macAddress: String, property: Property): ByteArray {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        if (Property.NAME == property) return sprinkler!!.bleName

        else if (Property.PW == property) return sprinkler!!.getPwInByte()
        else if (Property.MANUAL == property) return sprinkler!!.gatewayManual
        else if (Property.UPDATE_TIME == property) return sprinkler!!.updateTimeInByte
        else if (Property.ON_OFF == property) return sprinkler!!.onOff
        else if (Property.RAINY == property) return sprinkler!!.rainySetting
        else if (Property.ENERGY == property) return sprinkler!!.energy
        else if (Property.HUMIDITY == property) return sprinkler!!.humidity
        else if (Property.GW_A_MODE == property) return sprinkler!!.getGw(0)!!
        else if (Property.GW_B_MODE == property) return sprinkler!!.getGw(1)!!
        else if (Property.GW_C_MODE == property) return sprinkler!!.getGw(2)!!
        else if (Property.GW_D_MODE == property) return sprinkler!!.getGw(3)!!
        return ByteArray(1)
    }

    // String types in property
    fun getProperty(macAddress: String, property: Property): String {
        val sprinkler = getSprinklerByMacAddress(macAddress)
        if (Property.FW == property) return sprinkler!!.getFw()
        else if (Property.HW == property) return sprinkler!!.getHw()
        else if (Property.MODEL == property) return sprinkler!!.getModel()
        else if (Property.MANUFACTURE == property) return sprinkler!!.getManufacture()
        else if (Property.NAME == property) return sprinkler!!.getBleName()
        else if (Property.PW == property) return sprinkler!!.getBlePw()
        else if (Property.BATTERY == property) return sprinkler!!.getBleBattValue()
        else if (Property.MANUAL == property) return ""
        return ""
    }

    /**
     * Each call reads only the first property still marked false, then returns. The success
     * handler marks it true and calls readLoop again, so reads go strictly one at a time in
     * mCurUuidStats order. On error the chain stops with that flag still false. Cycles are read
     * only once every flag is true.
     */
    private fun readLoop(rxBleConnection: RxBleConnection?, macAddress: String, data2Read: Map<Property, UUID>, myCallback: MyCallback?) {
        for (p in mCurUuidStats) {
            val property: Property = p.key
            if (p.value == false) { // not read yet
                // Every key in mCurUuidStats must be a key of data2Read or the !! throws. readAll
                // builds both from Constants.BleUUID.uuidMap.
                rxBleConnection?.readCharacteristic(data2Read[property]!!)
                    ?.subscribeOn(Schedulers.newThread())
                    ?.delay(100, TimeUnit.MILLISECONDS)
                    ?.doOnNext{ bytes ->  setSprinklerProperty(macAddress, property, bytes) }
                    ?.observeOn(AndroidSchedulers.mainThread())
                    ?.subscribe(
                        { bytes ->
                            mCurUuidStats[property] = true
                            // call itself
                            readLoop(rxBleConnection, macAddress, data2Read, myCallback)
                        },
                        { throwable ->
                            // Handle an error here.
                            Log.e(TAG, "readLoop readCharacteristic, onError: read $property,${throwable.localizedMessage}")
                            connectionSubscription!!.unsubscribe()
                            dismissProgressDialog()
                        })
                return
            }
        }

        readAllCycles(rxBleConnection, macAddress, myCallback)
    }

    /*
        Check any cycles that needed to be read
        -1 means no need, 0-3 are gw that we need to read
        note: when all cycles are read, the sprinkler data is written to the db
         */

    private fun readAllCycles(rxBleConnection: RxBleConnection?, macAddress: String, myCallback: MyCallback?) {
        // get num of valves
        val sprinkler = getSprinklerByMacAddress(macAddress)!!
        // Falls back to one valve when there is no scanResult or it has no valvesCounts.
        var valvesCount = sprinkler.scanResult?.valvesCounts?:1

        if(valvesNeedToRead == null)
            valvesNeedToRead = MainActivity.ValvesNeedToRead(valvesCount)

        // nextIndex yields the next valve index still to read, or -1 when none is left. The
        // valve's cycles are cleared first so that a repeated pass does not append duplicates.
        val index = valvesNeedToRead!!.nextIndex()
        if(index != -1){
            getSprinklerByMacAddress(macAddress)!!.valves[index].myCycles.clear()
            triggerRead(rxBleConnection!!, macAddress, index, myCallback)
        }
        else{
            // Reset so that the next pass builds a fresh ValvesNeedToRead.
            valvesNeedToRead = null
            Log.d(TAG, "讀取動作都結束了....")

            // Persists the whole sprinkler as JSON. If the row is missing, updateSprinkler inserts
            // the sprinkler and its valves instead.
            updateSprinkler(macAddress, SprinklerProperty.Data, getSprinklerByMacAddress(macAddress)!!.toJson())

            myCallback?.DoTask()
            // This ends the connection opened in initNewTimerAndReadAll.
            connectionSubscription!!.unsubscribe()
            dismissProgressDialog()
        }
    }


    /*
        Trigger read all cycles of one gateway(of valve, one gateway could have 12 calendars)
         */
    private fun triggerRead(rxBleConnection: RxBleConnection, macAddress: String, valveIndex: Int, myCallback: MyCallback?) {
        Log.d(TAG, "trigger read cycles of timer:"+valveIndex)
        // The GW_x_CYCLES property for this valve index. Its return code is only logged;
        // readCycleLoop always follows.
        val property = Constants.BleUUID.cyclesPropertyMap[valveIndex]!! // Property.GW_A_CYCLES, Property.GW_B_CYCLES ....
        val uuid: UUID =Constants.BleUUID.propToUUID[property]!!

        rxBleConnection.readCharacteristic(uuid)
            .subscribeOn(Schedulers.newThread())
            .delay(100, TimeUnit.MILLISECONDS)
            .map{ bytes ->  setSprinklerProperty(macAddress, property, bytes)  }
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { ret ->
                    // return code ret: -1 no more valid cycle, 0 goes on
                    Log.d(
                        TAG,
                        "readCharacteristic property:" + property + ", return code: " + ret + "," + Thread.currentThread()
                    )

                    readCycleLoop(rxBleConnection, macAddress, valveIndex, myCallback)

                },
                { throwable ->
                    // Handle an error here.
                    Log.e(
                        TAG,
                        "readCharacteristic, onError, property:" + property.toString() + "," + throwable.localizedMessage
                    )
                    valvesNeedToRead = null
                    connectionSubscription!!.unsubscribe()
                    dismissProgressDialog()
                })
    }

    /*
        Read the cycles of one gateway one by one until no more valid cycle is returned
         */
    private fun readCycleLoop(
        rxBleConnection: RxBleConnection, macAddress: String, index: Int,
    myCallback:
        MyCallback?) {

        // Reads this uuid again and again while setSprinklerProperty returns 0. Any other result,
        // including -1 for an unknown mac, moves on to the next valve.
        val property = Constants.BleUUID.cyclesPropertyMap[index]!! // Property.GW_A_CYCLES, Property.GW_B_CYCLES ....
        val uuid = Constants.BleUUID.cyclesUuidMap[property]

        rxBleConnection.readCharacteristic(uuid!!)
            .subscribeOn(Schedulers.newThread())
            .delay(100, TimeUnit.MILLISECONDS)
            .map{ bytes ->  setSprinklerProperty(macAddress, property, bytes)}
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { ret ->
                    // addCyle return: 0區間內 -1結束了
                    if(ret != null && ret == 0) readCycleLoop(rxBleConnection, macAddress, index, myCallback)
                    else{
                        readAllCycles(rxBleConnection, macAddress, myCallback) // 讀下一個閥門
                    }
                    },
                { throwable ->
                    // Handle an error here.
                    Log.e(TAG, "readCharacteristic, onError, index:" + index + ", uuid:" + uuid.toString() + "," + throwable.localizedMessage)
                    valvesNeedToRead = null
                    connectionSubscription!!.unsubscribe()
                    dismissProgressDialog()
                })
    }

    /**
     * Single shared instance. The Context given on first use builds it, and that first build reads
     * the db.
     */
    companion object :
        SingletonHolder<SprinklerManager, Context>(::SprinklerManager)


}
