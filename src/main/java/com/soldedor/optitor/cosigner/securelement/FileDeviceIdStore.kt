/*
 * Keeps one device id as a plain text file. Whitespace is trimmed both when saving and when
 * loading. A missing or blank file loads as null, and clear deletes the file.
 */
package com.soldedor.optitor.cosigner.securelement

import java.io.File
import java.io.IOException

/**
 * File-backed [DeviceIdStore]: the trimmed id is kept as plain text in [fileName] under
 * [filesDir].
 */
class FileDeviceIdStore(
    private val filesDir: File,
    private val fileName: String = DEFAULT_FILE,
) : DeviceIdStore {
    @Throws(IOException::class)
    override fun save(deviceId: String) {
        File(filesDir, fileName).writeText(deviceId.trim())
    }

    override fun load(): String? {
        val f = File(filesDir, fileName)
        if (!f.exists()) return null
        // For example, file contents "  ab\n" load as "ab", and "   " loads as null.
        return f.readText().trim().takeIf(String::isNotEmpty)
    }

    override fun clear() {
        File(filesDir, fileName).delete()
    }

    companion object {
        const val DEFAULT_FILE = "device_id"
    }
}
