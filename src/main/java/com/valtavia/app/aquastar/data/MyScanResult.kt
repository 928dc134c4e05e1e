package com.valtavia.app.aquastar.data

import android.content.Context

import com.valtavia.app.aquastar.utils.ModelHelper
import com.polidea.rxandroidble.scan.ScanResult

/**
 * A timer's advert. Its manufacturer-specific data under Constants.COMPANY_ID holds the model
 * code (ASCII, as in model_filter), one status byte (bit 0: new, never set up; bit 1: the battery
 * was reset and the clock lost), then the 4-digit password as ASCII digits. An advert without
 * that data gives an empty model, which no filter accepts.
 */
class MyScanResult(private val context: Context, scanResult: ScanResult) {
    val macAddress: String = scanResult.bleDevice.macAddress

    private val data = scanResult.scanRecord.getManufacturerSpecificData(Constants.COMPANY_ID) ?: ByteArray(0)
    private val modelLength = data.size - 5

    val model = if (modelLength > 0) String(data, 0, modelLength, Charsets.US_ASCII) else ""

    private val status = if (modelLength > 0) data[modelLength].toInt() else 0

    val isNewDevice = status and 0x01 != 0

    val isBatteryReset = status and 0x02 != 0

    val pw = if (modelLength > 0) String(data, modelLength + 1, 4, Charsets.US_ASCII) else ""

    val valvesCounts get() = ModelHelper.getInstance(context).getNumberOfValve(model)
}
