/*
 * Wires the key stores, an integrity provider and an HTTP activation client into a single
 * DeviceActivationRecheck.run call for one device.
 */
package com.soldedor.optitor.cosigner

import com.soldedor.optitor.cosigner.attestation.StubIntegrityAssertionProvider
import com.soldedor.optitor.cosigner.enroll.DeviceActivationClient
import com.soldedor.optitor.cosigner.enroll.DeviceActivationRecheck
import com.soldedor.optitor.cosigner.securelement.AndroidApproverKeyStore
import com.soldedor.optitor.cosigner.securelement.AndroidWrappingKeyStore

internal suspend fun activationRecheck(
    deviceId: String,
    approverKeyStore: AndroidApproverKeyStore,
    wrappingKeyStore: AndroidWrappingKeyStore,
    baseUrl: String,
) {
    // A fresh client and integrity provider are built on every call, so nothing is kept between
    // rechecks.
    DeviceActivationRecheck.run(
        deviceId = deviceId,
        approverKeys = approverKeyStore,
        wrappingKeys = wrappingKeyStore,
        integrity = StubIntegrityAssertionProvider(),
        client = DeviceActivationClient(baseUrl = baseUrl),
    )
}
