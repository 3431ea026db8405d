// STAND-IN for Google's code scanner (the camera plus the Play services scanning UI):
// GmsBarcodeScanning.getClient(context).startScan() answers with the code the run holds up to the
// camera (Camera.hold("...")) as a real ML Kit Barcode, or is cancelled when nothing is held (the
// user backed out of the scanner). What is held stays held until the next hold() or the end of the
// test.
// Register: robolectric.properties `shadows=scanner.ShadowGmsBarcodeScanning`.
package scanner

import android.content.Context
import android.graphics.Point
import android.graphics.Rect
import com.google.android.gms.common.Feature
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.barcode.common.internal.BarcodeSource
import com.google.mlkit.vision.codescanner.GmsBarcodeScanner
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Resetter

/** What the camera sees. */
object Camera {
    @Volatile
    var held: String? = null
        private set

    /** Hold a code up to the camera; null takes it away. */
    fun hold(text: String?) {
        held = text
    }
}

@Implements(GmsBarcodeScanning::class, isInAndroidSdk = false)
class ShadowGmsBarcodeScanning {
    companion object {
        @JvmStatic
        @Implementation
        fun getClient(context: Context): GmsBarcodeScanner = CameraScanner

        @JvmStatic
        @Resetter
        fun reset() = Camera.hold(null)
    }

    private object CameraScanner : GmsBarcodeScanner {
        override fun startScan(): Task<Barcode> {
            val text = Camera.held ?: return Tasks.forCanceled()
            return Tasks.forResult(Barcode(QrText(text)))
        }

        // The stand-in needs no optional Play services module.
        override fun getOptionalFeatures(): Array<Feature> = emptyArray()
    }

    /** A QR code carrying plain text, as ML Kit decodes it. */
    private class QrText(private val text: String) : BarcodeSource {
        override fun getFormat(): Int = Barcode.FORMAT_QR_CODE
        override fun getValueType(): Int = Barcode.TYPE_TEXT
        override fun getRawValue(): String = text
        override fun getDisplayValue(): String = text
        override fun getRawBytes(): ByteArray = text.toByteArray(Charsets.UTF_8)
        override fun getBoundingBox(): Rect? = null
        override fun getCornerPoints(): Array<Point>? = null
        override fun getCalendarEvent(): Barcode.CalendarEvent? = null
        override fun getContactInfo(): Barcode.ContactInfo? = null
        override fun getDriverLicense(): Barcode.DriverLicense? = null
        override fun getEmail(): Barcode.Email? = null
        override fun getGeoPoint(): Barcode.GeoPoint? = null
        override fun getPhone(): Barcode.Phone? = null
        override fun getSms(): Barcode.Sms? = null
        override fun getUrl(): Barcode.UrlBookmark? = null
        override fun getWifi(): Barcode.WiFi? = null
    }
}
