// Test-side stand-ins for the camera device, where Robolectric's camera shadows fall short: it
// makes no frames and its images have no planes, and abortCaptures fails inside the framework.
package com.example.mppsv3

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.os.Handler
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowImageReader
import java.nio.ByteBuffer

/**
 * A frame of the ImageReader: 640x480 YUV planes of one luma and one Cr, laid out as most phones
 * give them, with Cb and Cr interleaved (pixel stride 2). Cb falls as much as Cr rises, as under
 * red light.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowFrameImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    protected fun getPlanes(): Array<Image.Plane> = arrayOf(
        Plane(ByteArray(640 * 480) { luma.toByte() }, 1),
        Plane(ByteArray(640 * 240 - 1) { (if (it % 2 == 0) 256 - cr else cr).toByte() }, 2),
        Plane(ByteArray(640 * 240 - 1) { (if (it % 2 == 0) cr else 256 - cr).toByte() }, 2)
    )

    private class Plane(private val bytes: ByteArray, private val pixelStride: Int) : Image.Plane() {
        override fun getRowStride() = 640
        override fun getPixelStride() = pixelStride
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        var luma = 0
        var cr = 128
    }
}

/**
 * The capture session: abortCaptures does nothing, stopRepeating fails once the session is closed,
 * and the session and its repeating request are kept.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", minSdk = 28)
class ShadowCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var realSession: CameraCaptureSession

    private var closed = false

    @Implementation
    protected fun abortCaptures() {}

    @Implementation
    protected fun stopRepeating() = check(!closed) { "Session has been closed" }

    @Implementation
    override fun close() {
        closed = true
        super.close()
    }

    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?
    ): Int {
        session = realSession
        repeatingRequest = request
        return super.setRepeatingRequest(request, listener, handler)
    }

    companion object {
        var session: CameraCaptureSession? = null
        var repeatingRequest: CaptureRequest? = null
    }
}
