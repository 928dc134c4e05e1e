package com.valtavia.app.aquastar.stubs

import android.util.SparseArray

import com.valtavia.app.aquastar.data.Constants
import com.polidea.rxandroidble.RxBleClient
import com.polidea.rxandroidble.RxBleConnection
import com.polidea.rxandroidble.RxBleDevice
import com.polidea.rxandroidble.RxBleScanResult
import com.polidea.rxandroidble.internal.scan.ScanRecordImplCompat
import com.polidea.rxandroidble.scan.ScanCallbackType
import com.polidea.rxandroidble.scan.ScanFilter
import com.polidea.rxandroidble.scan.ScanResult
import com.polidea.rxandroidble.scan.ScanSettings

import java.lang.reflect.Proxy
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

import rx.Observable

/**
 * Stand-in for one Bluetooth LE irrigation timer, a device we do not have: its advert and its own
 * table of characteristic values. A write stores the bytes; a read gives what is stored. A valve's
 * cycles characteristic answers successive reads with that valve's frames in order, then an
 * all-zero frame, and starts again from the first on the next read. Its advert stops saying
 * "battery reset" once the clock is written, and "new" once the user's name is.
 */
class TimerStandIn(val macAddress: String, private val model: String, @Volatile var status: Int, private val pw: String) {
    @Volatile var connected = false
    val table = ConcurrentHashMap<UUID, ByteArray>()
    val cycles = ConcurrentHashMap<UUID, List<ByteArray>>()
    val writes = CopyOnWriteArrayList<Pair<UUID, ByteArray>>()
    private val nextFrame = ConcurrentHashMap<UUID, Int>()

    fun advert(): ByteArray = model.toByteArray(Charsets.US_ASCII) + status.toByte() + pw.toByteArray(Charsets.US_ASCII)

    fun read(uuid: UUID): ByteArray {
        val frames = cycles[uuid] ?: return table[uuid] ?: throw IllegalArgumentException("no characteristic $uuid")
        val i = nextFrame[uuid] ?: 0
        nextFrame[uuid] = if (i < frames.size) i + 1 else 0
        return if (i < frames.size) frames[i] else ByteArray(8)
    }

    fun write(uuid: UUID, value: ByteArray): ByteArray {
        table[uuid] = value
        if (uuid == Constants.BleUUID.DEVICE_UPDATE_TIME_UUID) status = status and BATTERY_RESET.inv()
        if (uuid == Constants.BleUUID.DEVICE_USER_NAME_UUID) status = status and NEW.inv()
        writes.add(uuid to value)
        return value
    }

    companion object {
        const val NEW = 0x01
        const val BATTERY_RESET = 0x02
    }
}

/**
 * Stand-in for the app's RxBleClient over TimerStandIn timers, with the real RxAndroidBle types.
 * The scan emits the timers' adverts in turn, one each 100 ms, until unsubscribed. Every
 * emission comes later, on another thread, as a real connection's does. Members the app does not
 * call do no work.
 */
class StandInBleClient(private vararg val timers: TimerStandIn) : RxBleClient() {

    override fun scanBleDevices(scanSettings: ScanSettings, vararg scanFilters: ScanFilter): Observable<ScanResult> =
        Observable.interval(100, TimeUnit.MILLISECONDS).map { i -> scanResult(timers[(i % timers.size).toInt()]) }

    override fun getBleDevice(macAddress: String): RxBleDevice = device(timers.first { it.macAddress == macAddress })

    override fun scanBleDevices(vararg filterServiceUUIDs: UUID): Observable<RxBleScanResult> = Observable.never()
    override fun getBondedDevices(): Set<RxBleDevice> = emptySet()
    override fun observeStateChanges(): Observable<State> = Observable.never()
    override fun getState() = State.READY

    private fun scanResult(timer: TimerStandIn): ScanResult {
        val data = SparseArray<ByteArray>().apply { put(Constants.COMPANY_ID, timer.advert()) }
        val record = ScanRecordImplCompat(null, data, null, 0, 0, null, timer.advert())
        return ScanResult(device(timer), -60, System.nanoTime(), ScanCallbackType.CALLBACK_TYPE_ALL_MATCHES, record)
    }

    private fun device(timer: TimerStandIn): RxBleDevice = proxy { name, _ ->
        when (name) {
            "getMacAddress" -> timer.macAddress
            "establishConnection" -> Observable.just(connection(timer)).delay(10, TimeUnit.MILLISECONDS)
                .concatWith(Observable.never())
                .doOnSubscribe { timer.connected = true }
                .doOnUnsubscribe { timer.connected = false }
            else -> throw UnsupportedOperationException(name)
        }
    }

    private fun connection(timer: TimerStandIn): RxBleConnection = proxy { name, args ->
        when (name) {
            "readCharacteristic" -> later { timer.read(args[0] as UUID) }
            "writeCharacteristic" -> later { timer.write(args[0] as UUID, args[1] as ByteArray) }
            else -> throw UnsupportedOperationException(name)
        }
    }

    private fun later(work: () -> ByteArray): Observable<ByteArray> = Observable.fromCallable(work).delay(10, TimeUnit.MILLISECONDS)

    private inline fun <reified T> proxy(crossinline answer: (String, Array<Any?>) -> Any): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, args ->
            answer(method.name, args ?: arrayOf())
        } as T
}
