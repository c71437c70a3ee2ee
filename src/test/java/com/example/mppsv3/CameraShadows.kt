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

/** A frame of the ImageReader: 640x480 YUV planes of one luma and one Cr. */
@Implements(className = "android.media.ImageReader\$SurfaceImage")
class ShadowFrameImage : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    protected fun getPlanes(): Array<Image.Plane> =
        arrayOf(Plane(luma, 640, 640 * 480), Plane(128, 320, 320 * 240), Plane(cr, 320, 320 * 240))

    private class Plane(value: Int, private val rowStride: Int, size: Int) : Image.Plane() {
        private val bytes = ByteArray(size) { value.toByte() }
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(bytes)
    }

    companion object {
        var luma = 0
        var cr = 128
    }
}

/** The capture session: abortCaptures does nothing, and the session and its repeating request are kept. */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", minSdk = 28)
class ShadowCaptureSession : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var realSession: CameraCaptureSession

    @Implementation
    protected fun abortCaptures() {}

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
