package com.valtavia.app.aquastar.data

/**
 * What a read from a timer gives to a screen through BleScanMgr.IScanResult.updateData.
 */
class ReadResult
