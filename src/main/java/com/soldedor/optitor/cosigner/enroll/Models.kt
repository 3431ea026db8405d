/*
 * Shared JSON settings for enroll payloads: skips defaults and nulls, ignores unknown keys.
 */
package com.soldedor.optitor.cosigner.enroll

import kotlinx.serialization.json.Json

internal val enrollJson = Json {
    encodeDefaults = false
    ignoreUnknownKeys = true
    explicitNulls = false
}
