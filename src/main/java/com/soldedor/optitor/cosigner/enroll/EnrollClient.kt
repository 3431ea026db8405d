package com.soldedor.optitor.cosigner.enroll

/**
 * Enrollment client surface.
 *
 * The `requestActivation` result is left untyped (`Any?`).
 */
public interface EnrollClient {
    public suspend fun enroll(request: EnrollRequest): DeviceView

    public suspend fun listDevices(): List<DeviceView>

    /**
     * The result may be null; check its runtime type before use.
     */
    public suspend fun requestActivation(deviceId: String): Any?
}
