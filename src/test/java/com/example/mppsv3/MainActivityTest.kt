/*
 * Drives MainActivity under Robolectric the way a user would: through the profile and class code
 * dialogs, the camera permission, a stream of synthetic camera frames and the Stop button, then
 * checks the text, toasts and the in-memory database. answer fills the latest dialog and presses a
 * button. measure builds on it to start a capture, and pulse and frame then feed frames by setting
 * ShadowFrameImage's statics and posting to the targets of ShadowCaptureSession's repeating
 * request. advance moves the main looper's clock, while settle drains the camera loopers and the
 * main looper. Each test answers the profile first, and must call measure before pulse or frame,
 * which need a repeating request.
 */
package com.example.mppsv3

import android.Manifest
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Looper
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.database.FirebaseDatabase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * The two shadows replace the framework's camera image and capture session, so frames carry planes
 * and the session and its request can be reached from the test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.example.mppsv3"], shadows = [ShadowFrameImage::class, ShadowCaptureSession::class])
class MainActivityTest {
    private lateinit var controller: ActivityController<MainActivity>
    private val activity get() = controller.get()
    /**
     * Frames sent since the last measure; pulse uses it to place the rises at the same phase in
     * every measurement.
     */
    private var frames = 0

    @Before
    fun setUp() {
        // The companion fields would otherwise keep the previous test's session and request, and
        // assertNull(repeatingRequest) could not tell whether a capture began.
        ShadowCaptureSession.session = null
        ShadowCaptureSession.repeatingRequest = null
        val cameraManager = RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)
        // Without a registered camera the app would have no device to open.
        shadowOf(cameraManager).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        advance(120_000)  // as on a phone, the clock is far from 0 when a measurement starts
    }

    @Test
    fun launchShowsTheBpmTextTheSurfaceAndWordedButtons() {
        assertNotNull(activity.findViewById<TextView>(R.id.textView))
        assertNotNull(activity.findViewById<SurfaceView>(R.id.surfaceView))
        assertEquals("Detener", button(R.id.stopButton).text.toString())
        assertEquals("Perfil", button(R.id.profileButton).text.toString())
        assertEquals("Código de clase", button(R.id.classCodeButton).text.toString())
        // On a first launch the profile dialog is open before anything is pressed.
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun firstLaunchStoresTheProfileAndALaterLaunchDoesNotAsk() {
        // The texts go into the dialog's fields in layout order: age, gender, weight.
        val dialog = answer("30", "F", "60")
        assertFalse(dialog.isShowing)

        val preferences = activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        assertFalse(preferences.getBoolean("isFirstTime", true))
        val userId = preferences.getString("userId", null)!!
        // Age and weight are expected as Ints, and the generated userId is stored with them.
        assertEquals(
            mapOf("age" to 30, "gender" to "F", "weight" to 60, "userId" to userId),
            stored("heartRates/users/$userId")
        )

        Robolectric.buildActivity(MainActivity::class.java).setup()
        // A second launch shares the preferences, opens no new dialog, and so the latest dialog is
        // still the answered one.
        assertSame(dialog, ShadowDialog.getLatestDialog())
    }

    @Test
    fun badProfileShowsAToastAndAsksAgain() {
        // A gender of "x" and an empty age are both rejected.
        for (input in listOf(arrayOf("30", "x", "60"), arrayOf("", "M", "60"))) {
            val dialog = answer(*input)
            assertEquals("Por favor, ingresa los datos correctamente.", ShadowToast.getTextOfLatestToast())
            // The rejected dialog is replaced by a fresh one rather than kept open.
            assertNotSame(dialog, ShadowDialog.getLatestDialog())
            assertTrue(ShadowDialog.getLatestDialog().isShowing)
        }
        assertTrue(activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getBoolean("isFirstTime", true))
    }

    @Test
    fun profileButtonAsksAgain() {
        val first = answer("30", "F", "60")
        button(R.id.profileButton).performClick()
        assertNotSame(first, ShadowDialog.getLatestDialog())
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun classCodeDialogRejectsAnEmptyCodeOrOneThatIsNoPathSegmentAndCanBeCancelled() {
        answer("30", "F", "60")
        button(R.id.classCodeButton).performClick()
        val empty = answer("")
        assertEquals("El código no puede estar vacío.", ShadowToast.getTextOfLatestToast())
        assertNotSame(empty, ShadowDialog.getLatestDialog())
        // These are the characters the Firebase Realtime Database forbids in keys; "/" would split
        // the code into several path segments.
        val dotted = answer("MAT.101")
        assertEquals("El código no puede contener . # \$ [ ] /", ShadowToast.getTextOfLatestToast())
        assertNotSame(dotted, ShadowDialog.getLatestDialog())

        // Pressing the negative button with no text cancels, and no capture is started.
        answer(button = DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Medición cancelada.", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowCaptureSession.repeatingRequest)
    }

    @Test
    fun aCodeAsksForTheCameraAndADenialShowsAToast() {
        answer("30", "F", "60")
        button(R.id.classCodeButton).performClick()
        answer("C1")
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())

        // The denial is delivered straight to the activity, as the system would after the prompt.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("Permiso de cámara denegado", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowCaptureSession.repeatingRequest)
    }

    @Test
    fun aSteadyPulseShowsItsBpmAfterFiveBeatsAndTenSeconds() {
        answer("30", "F", "60")
        measure("M1")
        // The repeating request turns the flash on as a torch for the whole capture.
        assertEquals(CaptureRequest.FLASH_MODE_TORCH, ShadowCaptureSession.repeatingRequest!!.get(CaptureRequest.FLASH_MODE))

        pulse(9_000)  // 12 beats, under 10 s
        assertEquals("", text())
        // 105 frames over 10.5 s, with 14 rises 800 ms apart, which is 75 per minute; the range
        // allows for how the app estimates.
        pulse(1_500)
        val bpm = Regex("BPM: (\\d+)").matchEntire(text())!!.groupValues[1].toInt()
        assertTrue("$bpm", bpm in 70..85)
    }

    @Test
    fun fourBeatsShowNoBpmEvenAfterTenSeconds() {
        answer("30", "F", "60")
        measure("F1")
        // Four values of 140, each after 100, arrive 3 s apart: four rises over 12 s.
        for (luma in listOf(140, 100, 140, 100, 140, 100, 140, 100)) {
            advance(1_500)
            frame(luma)
        }
        assertEquals("", text())
    }

    @Test
    fun stopButtonClosesTheCameraShowsTheFinalBpmAndSavesTheRecord() {
        answer("30", "F", "60")
        measure("S1")
        // 120 frames with rises at frames 0, 8 … 112 give 15 beats, which is the totalBeats
        // expected below.
        pulse(12_000)
        val shown = text().removePrefix("BPM: ").toInt()
        button(R.id.stopButton).performClick()
        // Closing the camera and writing the record finish only once the camera threads and the
        // main thread have run.
        settle()

        assertFalse(button(R.id.stopButton).isEnabled)
        assertCameraClosed()
        assertEquals("BPM final: $shown", text())
        assertEquals("Datos guardados correctamente", ShadowToast.getTextOfLatestToast())
        val record = records("S1").single()
        val userId = activity.getSharedPreferences("UserPreferences", Context.MODE_PRIVATE).getString("userId", null)
        // The timestamp is left out of the comparison because it depends on the clock, and only
        // its type is checked.
        assertEquals(
            mapOf("userId" to userId, "code" to "S1", "bpm" to shown, "totalBeats" to 15, "age" to 30, "gender" to "F", "weight" to 60),
            record - "timestamp"
        )
        assertTrue(record["timestamp"] is Long)
    }

    @Test
    fun aMeasurementStopsAndSavesByItselfAfterAMinute() {
        answer("30", "F", "60")
        measure("T1")
        pulse(12_000)
        controller.pause()  // the user leaves the app before the minute ends
        // 12 s of pulse plus 47 s is 59 s after the start, so nothing is saved yet; the next
        // second reaches 60 s.
        advance(47_000)
        assertTrue(records("T1").isEmpty())
        advance(1_000)
        settle()

        assertCameraClosed()
        assertTrue(text().startsWith("BPM final: "))
        assertEquals(1, records("T1").size)
    }

    @Test
    fun stopWithoutACodeSavesNothing() {
        answer("30", "F", "60")
        // The whole tree is compared as text to show that no record was added anywhere.
        val before = stored("heartRates").toString()
        button(R.id.stopButton).performClick()
        settle()
        // With no capture there are no beats, so the final BPM is 0.
        assertEquals("BPM final: 0", text())
        assertEquals("Código no disponible. No se pudo guardar el dato.", ShadowToast.getTextOfLatestToast())
        assertEquals(before, stored("heartRates").toString())
    }

    @Test
    fun aBeatIsARiseOver300msAfterTheLastAndAPlateauCountsOnce() {
        answer("30", "F", "60")
        measure("B1")
        // Counted: the rises at 100, 500 and 1100 ms. Not counted: the rise at 900 ms, on a
        // plateau that has not fallen since 500 ms, and the one at 1300 ms, 200 ms after a beat.
        for (luma in listOf(100, 90, 0, 0, 140, 140, 140, 140, 150, 100, 140, 100, 140, 100)) {
            advance(100)
            // A value of 0 sends no frame in that 100 ms.
            if (luma > 0) frame(luma)
        }
        button(R.id.stopButton).performClick()
        settle()
        assertEquals(3, records("B1").single()["totalBeats"])
    }

    @Test
    fun pauseReleasesTheCameraAndAMeasurementWorksAfterResume() {
        answer("30", "F", "60")
        measure("P1")
        // 30 frames, then a pause in the middle of the measurement.
        pulse(3_000)
        controller.pause()
        assertCameraClosed()
        controller.resume()
        settle()

        // measure resets frames, so P2's pulse begins with a rise, just as P1's did.
        measure("P2")
        pulse(12_000)
        // With no break in the frames, 15 rises 800 ms apart read exactly 75.
        assertEquals("BPM: 75", text())
        advance(45_000)  // the minute of P1 ends, but P2 goes on
        assertTrue(records("P2").isEmpty())
        button(R.id.stopButton).performClick()
        settle()
        // Only P2's 15 beats are saved; the 4 beats P1 counted before the pause are not added.
        assertEquals(15, records("P2").single()["totalBeats"])
    }

    private fun button(id: Int) = activity.findViewById<Button>(id)

    private fun text() = activity.findViewById<TextView>(R.id.textView).text.toString()

    /** Types the texts into the latest dialog's fields, in order, and presses the button. */
    private fun answer(vararg texts: String, button: Int = DialogInterface.BUTTON_POSITIVE): AlertDialog {
        // Only AlertDialogs are expected here, since getButton is needed.
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // zip stops at the shorter list, so extra fields stay as they were and answer(button = …)
        // with no texts types nothing.
        editTexts(dialog.window!!.decorView).zip(texts).forEach { (field, text) -> field.setText(text) }
        dialog.getButton(button).performClick()
        settle()
        return dialog
    }

    /**
     * The search is depth-first, so fields come back in layout order.
     */
    private fun editTexts(view: View): List<EditText> = when (view) {
        is EditText -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { editTexts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** A class code entered; the camera permission, when asked, granted. */
    private fun measure(code: String) {
        // Cleared here, so the assertNotNull below shows that this code started a new repeating
        // request.
        ShadowCaptureSession.repeatingRequest = null
        button(R.id.classCodeButton).performClick()
        answer(code)
        // The permission is asked for only until it has been granted once in the test; after that
        // the camera opens straight away.
        if (activity.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Granting in the shadow application lets checkSelfPermission pass after the result is
            // delivered.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
            val request = shadowOf(activity).lastRequestedPermission
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
            settle()
        }
        assertNotNull(ShadowCaptureSession.repeatingRequest)
        frames = 0
    }

    /** Frames every 100 ms of a pulse of 75 per minute: a rise of Cr every eighth frame. */
    private fun pulse(millis: Long) {
        // One frame per 100 ms, for example 12_000 ms gives 120 frames.
        repeat((millis / 100).toInt()) {
            advance(100)
            // A rise to 170 every eighth frame is one beat every 800 ms, and 60 000 / 800 = 75 per
            // minute.
            frame(100, if (frames++ % 8 == 0) 170 else 128)
        }
    }

    /** The camera writes one frame into each target of the repeating request. */
    private fun frame(luma: Int, cr: Int = 128) {
        // getPlanes reads these statics each time the image is made, so they must be set before
        // posting.
        ShadowFrameImage.luma = luma
        ShadowFrameImage.cr = cr
        for (surface in ShadowCaptureSession.repeatingRequest!!.targets) {
            // Posting a canvas to each target surface hands one frame to whatever reads that
            // surface.
            surface.unlockCanvasAndPost(surface.lockCanvas(null))
        }
        settle()
    }

    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** Runs what is waiting on the camera's threads and on the main thread. */
    private fun settle() {
        // Run twice, so work that a camera thread posts to the main thread, and the replies it
        // sends back, also run.
        repeat(2) {
            ShadowLooper.getAllLoopers()
                .filter { it != Looper.getMainLooper() && it.thread.isAlive }
                .forEach { shadowOf(it).idle() }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun assertCameraClosed() {
        assertThrows(IllegalStateException::class.java) {
            // The session kept by ShadowCaptureSession gives the device, and a closed CameraDevice
            // throws IllegalStateException when asked for a request.
            ShadowCaptureSession.session!!.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        }
    }

    /**
     * Reads the shared in-memory tree and returns null when nothing is stored at the path.
     */
    private fun stored(path: String) = FirebaseDatabase.getInstance().reference.child(path).getValue()

    @Suppress("UNCHECKED_CAST")
    private fun records(code: String) =
        ((stored("heartRates/$code") ?: emptyMap<String, Any?>()) as Map<String, Map<String, Any?>>).values.toList()
}
