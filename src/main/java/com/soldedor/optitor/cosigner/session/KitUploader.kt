package com.soldedor.optitor.cosigner.session

import android.util.Log

import com.soldedor.optitor.cosigner.recovery.RecoveryKit

/** Stages the built, encrypted Kit. Suspending, so an implementation
 *  may do network I/O. */
fun interface KitUploader {
    /**
     * SeamNotWired returns normally, so a completed upload call does not by itself mean the Kit
     * left the device.
     */
    suspend fun upload(kit: RecoveryKit.BuiltKit)

    companion object {
        /** Uploads nothing; only logs that the Kit was built but not
         *  uploaded. */
        val SeamNotWired: KitUploader = KitUploader { kit ->
            Log.w(
                "KitUploader",
                "§8 kit built (object=${kit.objectKey}, sha256=${kit.sha256Hex}) but NOT " +
                    "uploaded: no device-facing share_backups endpoint exists. " +
                    "Build a POST before wiring upload.",
            )
        }
    }
}
