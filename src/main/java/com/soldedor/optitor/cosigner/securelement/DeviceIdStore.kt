package com.soldedor.optitor.cosigner.securelement

import java.io.IOException

/**
 * Durable `device-id` persistence.
 */
interface DeviceIdStore {
    /** Clears the stored identity. */
    fun clear()

    /**
     * Null means no identity is stored.
     */
    fun load(): String?

    @Throws(IOException::class)
    fun save(deviceId: String)

    /** A store that keeps nothing: [load] always returns null. */
    object NoOp : DeviceIdStore {
        // Nothing is written, so save and clear never fail and load always stays null.
        override fun clear() = Unit
        override fun load(): String? = null
        override fun save(deviceId: String) = Unit
    }
}
