/*
 * Holds compile-time constant URLs for the privacy and support pages.
 */
package com.soldedor.optitor.cosigner.design

/** Public documentation URLs. */
object OptitorLinks {
    const val PRIVACY = "https://app-vendor.example/privacy"
    const val SUPPORT = "https://app-vendor.example/support"
}
