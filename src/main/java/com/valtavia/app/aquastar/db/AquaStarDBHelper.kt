package com.valtavia.app.aquastar.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

/**
 * The app's database: sprinkler rows hold a timer with its data as JSON, valve rows its valves.
 */
class AquaStarDBHelper(context: Context) : SQLiteOpenHelper(context, "aquastar.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE sprinkler (${BaseColumns._ID} INTEGER PRIMARY KEY, name TEXT, pic TEXT, password TEXT, mac_address TEXT, data TEXT)")
        db.execSQL("CREATE TABLE valve (valve_id INTEGER, name TEXT, pic TEXT, mac_address TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
