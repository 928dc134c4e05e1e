/*
 * Reads three string arrays from resources once, through the SingletonHolder companion, and
 * answers model queries from them. Each model_display and model_spec entry is split on "|" into a
 * key and a value, and model_filter is a plain list of accepted models.
 */
package com.valtavia.app.aquastar.utils

import android.content.Context

import com.valtavia.app.aquastar.R
import com.valtavia.app.aquastar.data.SingletonHolder

class ModelHelper private constructor(private val context: Context) {
    companion object : SingletonHolder<ModelHelper, Context>(::ModelHelper)

    private var filter: List<String>
    private val modelMap = HashMap<String, String>()
    private val specMap = HashMap<String, String>()

    init {
        filter = context.resources.getStringArray(R.array.model_filter).toList()
        context.resources.getStringArray(R.array.model_display).forEach {
            val list = it.split("|")
            // An entry without "|" throws here, and a duplicate key keeps its last value.
            modelMap[list[0]] = list[1]
        }
        context.resources.getStringArray(R.array.model_spec).forEach {
            val list = it.split("|")
            specMap[list[0]] = list[1]
        }
    }

    fun getModelName(model: String): String {
        // An unknown model throws NullPointerException.
        return modelMap[model]!!
    }

    fun getNumberOfValve(model: String): Int {
        // The first two spec characters give the valve count, so a spec "041" gives 4 valves and
        // hasSensor reads "1".
        return specMap[model]?.substring(0, 2)!!.toInt()
    }

    fun isValidDevice(model: String): Boolean {
        return filter.contains(model)
    }

    fun hasSensor(model: String): Boolean {
        return specMap[model]?.substring(2)!!.toInt() == 1
    }
}
