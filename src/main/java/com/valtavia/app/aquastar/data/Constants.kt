package com.valtavia.app.aquastar.data

import java.util.UUID

object Constants {
    /**
     * The company id under which a timer's advert carries its manufacturer-specific data.
     */
    const val COMPANY_ID = 0xFFFF

    /**
     * The timer's GATT characteristics, one per property, all on one custom base.
     */
    object BleUUID {
        enum class Property {
            FW, HW, MODEL, MANUFACTURE, NAME, PW, BATTERY, UPDATE_TIME, ON_OFF, MANUAL, RAINY,
            ENERGY, HUMIDITY, GW_A_MODE, GW_B_MODE, GW_C_MODE, GW_D_MODE, SENSOR,
            GW_A_CYCLES, GW_B_CYCLES, GW_C_CYCLES, GW_D_CYCLES
        }

        private fun uuid(id: Int): UUID = UUID.fromString(String.format("5a1e%04x-3c7b-4e2a-9d61-0b8f2c4a7e10", id))

        val DEVICE_USER_NAME_UUID = uuid(0x0005)
        val DEVICE_UPDATE_TIME_UUID = uuid(0x0008)
        val GATEWAY_A_MODE_UUID = uuid(0x0011)
        val GATEWAY_B_MODE_UUID = uuid(0x0012)
        val GATEWAY_C_MODE_UUID = uuid(0x0013)
        val GATEWAY_D_MODE_UUID = uuid(0x0014)

        /**
         * The properties readAll reads, in read order; cycles are read apart.
         */
        val uuidMap: Map<Property, UUID> = linkedMapOf(
            Property.FW to uuid(0x0001),
            Property.HW to uuid(0x0002),
            Property.MODEL to uuid(0x0003),
            Property.MANUFACTURE to uuid(0x0004),
            Property.NAME to DEVICE_USER_NAME_UUID,
            Property.PW to uuid(0x0006),
            Property.BATTERY to uuid(0x0007),
            Property.UPDATE_TIME to DEVICE_UPDATE_TIME_UUID,
            Property.ON_OFF to uuid(0x0009),
            Property.MANUAL to uuid(0x000a),
            Property.RAINY to uuid(0x000b),
            Property.ENERGY to uuid(0x000c),
            Property.HUMIDITY to uuid(0x000d),
            Property.GW_A_MODE to GATEWAY_A_MODE_UUID,
            Property.GW_B_MODE to GATEWAY_B_MODE_UUID,
            Property.GW_C_MODE to GATEWAY_C_MODE_UUID,
            Property.GW_D_MODE to GATEWAY_D_MODE_UUID,
            Property.SENSOR to uuid(0x0015)
        )

        /**
         * Valve index to the property of that valve's cycles. Each valve's cycles characteristic
         * gives one cycle a read, so readCycleLoop reads it again and again.
         */
        val cyclesPropertyMap: Map<Int, Property> = mapOf(
            0 to Property.GW_A_CYCLES,
            1 to Property.GW_B_CYCLES,
            2 to Property.GW_C_CYCLES,
            3 to Property.GW_D_CYCLES
        )

        val cyclesUuidMap: Map<Property, UUID> = mapOf(
            Property.GW_A_CYCLES to uuid(0x0021),
            Property.GW_B_CYCLES to uuid(0x0022),
            Property.GW_C_CYCLES to uuid(0x0023),
            Property.GW_D_CYCLES to uuid(0x0024)
        )

        val propToUUID: Map<Property, UUID> = uuidMap + cyclesUuidMap
    }
}
