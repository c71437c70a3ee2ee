package com.example.mppsv3

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.text.InputType
import android.util.Log
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase

import kotlin.math.max
import kotlin.math.roundToInt

class MainActivity : AppCompatActivity(), SurfaceHolder.Callback {

    private lateinit var database: DatabaseReference
    private lateinit var textView: TextView
    private lateinit var surfaceView: SurfaceView
    private lateinit var surfaceHolder: SurfaceHolder
    private lateinit var cameraManager: CameraManager
    private lateinit var cameraDevice: CameraDevice
    private lateinit var captureSession: CameraCaptureSession
    private lateinit var captureRequestBuilder: CaptureRequest.Builder
    private lateinit var stopButton: Button
    private var cameraSurfaceTexture: SurfaceTexture? = null


    private var lastRedValue = 0.0
    private var detectingPeak = false

    private var beats = 0
    private var startTime = 0L
    private var bpmFinal = 0  // Almacenará el BPM final

    private var lastPeakTime: Long = 0

    private lateinit var imageReader: ImageReader
    private var processing = false
    private lateinit var backgroundThread: HandlerThread
    private lateinit var backgroundHandler: Handler






    companion object {
        private const val REQUEST_CAMERA_PERMISSION = 200
    }

    private val redValueWindow = ArrayList<Double>()
    private val windowSize = 10

    /**
     * This runs on backgroundHandler. acquireLatestImage skips stale frames and may return null.
     * Every acquired image must be closed, because the reader holds at most 2 and stops delivering
     * once both are held.
     */
    private val imageAvailableListener = ImageReader.OnImageAvailableListener { reader ->
        val image = reader.acquireLatestImage()
        if (image != null) {
            processImage(image)
            image.close()
        }
    }

    private var measurementRunnable: Runnable? = null
    private val measurementDuration: Long = 60000  // 1 minuto
    private val handler = Handler(Looper.getMainLooper())

    private lateinit var classCodeButton: Button

    private var userCode: String? = null  // El código de la clase se almacenará aquí
    private lateinit var profileButton: Button  // Botón para registrar o actualizar los datos del usuario
    private var userId: String? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        textView = findViewById(R.id.textView)
        surfaceView = findViewById(R.id.surfaceView)
        surfaceHolder = surfaceView.holder
        surfaceHolder.addCallback(this)

        stopButton = findViewById(R.id.stopButton)
        profileButton = findViewById(R.id.profileButton)
        classCodeButton = findViewById(R.id.classCodeButton)

        stopButton.isEnabled = true
        // Configurar Firebase
        database = FirebaseDatabase.getInstance().reference.child("heartRates")

        profileButton.setOnClickListener {
            // Aquí puedes abrir el diálogo para registrar o editar datos de usuario
            promptForUserData()
        }

        classCodeButton.setOnClickListener {
            promptForCode()  // Mantiene la funcionalidad original para ingresar el código
        }

        checkFirstTimeUser()

        // Configurar el clic del botón
        stopButton.setOnClickListener {
            // The button is disabled so a second tap cannot stop and save twice. startMeasurement
            // enables it again.
            stopButton.isEnabled = false  // Desactivar el botón para evitar múltiples activaciones
            stopMeasurementAndSave()      // Llamar a la función que cierra la cámara y guarda datos
        }
    }

    private fun checkFirstTimeUser() {
        val sharedPreferences = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
        val isFirstTime = sharedPreferences.getBoolean("isFirstTime", true)

        if (isFirstTime) {
            // Si es la primera vez, solicitar los datos del usuario
            promptForUserData()
        } else {
            // Si no es la primera vez, recuperar los datos ya almacenados
            userId = sharedPreferences.getString("userId", null)
        }
    }

    private fun promptForUserData() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Datos del Usuario")

        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL

        // Campo para la edad
        val inputAge = EditText(this)
        inputAge.hint = "Edad"
        inputAge.inputType = InputType.TYPE_CLASS_NUMBER
        layout.addView(inputAge)

        // Campo para el género
        val inputGender = EditText(this)
        inputGender.hint = "Género (M/F/SC)"
        layout.addView(inputGender)

        // Campo para el peso
        val inputWeight = EditText(this)
        inputWeight.hint = "Peso"
        inputWeight.inputType = InputType.TYPE_CLASS_NUMBER
        layout.addView(inputWeight)

        builder.setView(layout)

        builder.setPositiveButton("Aceptar") { dialog, _ ->
            val age = inputAge.text.toString().toIntOrNull()
            val gender = inputGender.text.toString().trim()
            val weight = inputWeight.text.toString().toIntOrNull()

            // Gender must be exactly M, F or SC after trimming, and case matters.
            if (age != null && weight != null && (gender == "M" || gender == "F" || gender == "SC")) {
                // Generar un ID único para el usuario
                userId = database.push().key  // Generar un nuevo ID de Firebase

                val user = mapOf(
                    "age" to age,
                    "gender" to gender,
                    "weight" to weight,
                    "userId" to userId  // Guardar el ID único
                )

                userId?.let {
                    database.child("users").child(it).setValue(user)  // Guardar los datos en Firebase bajo "users"
                }

                // Indicar que los datos ya fueron ingresados y darles unas variebals par no perderlos
                val sharedPreferences = getSharedPreferences("UserPreferences", Context.MODE_PRIVATE)
                val editor = sharedPreferences.edit()
                // Clearing isFirstTime stops checkFirstTimeUser from asking again on later
                // launches. apply writes in the background.
                editor.putBoolean("isFirstTime", false)
                editor.putString("userId", userId)
                editor.putInt("age", age)
                editor.putString("gender", gender)
                editor.putInt("weight", weight)
                editor.apply()

                dialog.dismiss()
            } else {
                Toast.makeText(this, "Por favor, ingresa los datos correctamente.", Toast.LENGTH_SHORT).show()
                // The positive button has already dismissed this dialog, so a fresh one is shown
                // for another try.
                promptForUserData() // Volver a solicitar si hay error
            }
        }

        builder.setCancelable(false)  // Evitar que el usuario cierre el cuadro de diálogo sin ingresar los datos
        builder.show()
    }

    private fun promptForCode() {  //solicitar el codigo al usuario
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Ingrese el Código de la Clase")

        val input = EditText(this)
        input.hint = "Código"
        

        builder.setView(input)


        builder.setPositiveButton("Aceptar") { dialog, _ ->
            val code = input.text.toString().trim()
            // An empty code, or one that can't be a database path segment, reopens the dialog. A
            // valid one starts the measurement, so each measurement begins with a code entry.
            if (code.isNotEmpty() && code.none { it in ".#\$[]/" }) { //validación si no lo ingresa
                userCode = code
                dialog.dismiss()
                // Continuar con la medición
                startMeasurement()
            } else {
                val error = if (code.isEmpty()) "estar vacío." else "contener . # \$ [ ] /"
                Toast.makeText(this, "El código no puede $error", Toast.LENGTH_SHORT).show()
                promptForCode()  // Volver a pedir el código si está vacío o no es válido
            }
        }

        builder.setNegativeButton("Cancelar") { dialog, _ ->
            dialog.cancel()
            Toast.makeText(this, "Medición cancelada.", Toast.LENGTH_SHORT).show()
        }

        builder.setCancelable(false)  // No permitir cerrar el diálogo fuera del botón
        builder.show()
    }



    // Verificación de permiso de cámara
    private fun checkCameraPermission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQUEST_CAMERA_PERMISSION)
        } else {
            // The thread is started before openCamera because openCamera passes backgroundHandler.
            startBackgroundThread()   // Crear el grupo
            openCamera() //abrir la camara si se otorgan permisos
        }
    }

     //resultado dessolicitud de permisos
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // grantResults is empty when the request is interrupted, so it is checked before
            // indexing.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permiso concedido, iniciar el grupo y abrir la cámara
                startBackgroundThread()   // Asegúrate de que el grupo se inicie primero
                openCamera()              // Luego abrir la cámara
            } else {
                Toast.makeText(this, "Permiso de cámara denegado", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun openCamera() {
        cameraManager = getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // This always uses the first listed camera id, and the order of that list is up to the
        // device.
        val cameraId = cameraManager.cameraIdList[0]

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            try {
                Log.d("MainActivity", "Intentando abrir la cámara.")
                // backgroundHandler is lateinit, so startBackgroundThread must have run before
                // this call.
                cameraManager.openCamera(cameraId, object : CameraDevice.StateCallback() {
                    override fun onOpened(camera: CameraDevice) {
                        Log.d("MainActivity", "Cámara abierta con éxito.")
                        cameraDevice = camera
                        createCameraPreviewSession()
                    }

                    override fun onDisconnected(camera: CameraDevice) {
                        camera.close()
                    }

                    override fun onError(camera: CameraDevice, error: Int) {
                        Log.e("MainActivity", "Error al abrir la cámara: $error")
                        camera.close()
                    }
                }, backgroundHandler)
            } catch (e: CameraAccessException) {
                e.printStackTrace()
            }
        } else {
            Log.e("MainActivity", "Permiso de cámara no concedido.")  // Verifica si el permiso está concedido
        }
    }


    private fun createCameraPreviewSession() {
        val width = 640
        val height = 480

        try {
            // Configurar el ImageReader con el grupo de fondo, liberando el de la medición anterior
            if (::imageReader.isInitialized) imageReader.close()
            imageReader = ImageReader.newInstance(width, height, ImageFormat.YUV_420_888, 2)
            imageReader.setOnImageAvailableListener(imageAvailableListener, backgroundHandler)

            // SurfaceTexture para capturar frames sin mostrar la vista previa
            cameraSurfaceTexture = SurfaceTexture(0)
            cameraSurfaceTexture?.setDefaultBufferSize(width, height)

            val surface = Surface(cameraSurfaceTexture)
            val imageReaderSurface = imageReader.surface

            // Crear el Capture Request con los surfaces configurados
            val surfaces = listOf(surface, imageReaderSurface)
            captureRequestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                surfaces.forEach { addTarget(it) }  // Añadir ambas superficies explícitamente
                set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)  // Activar linterna
            }

            // Crear el CaptureSession para manejar captura con ambas superficies
            val outputConfigurations = surfaces.map { OutputConfiguration(it) }
            // From API 28 the session callbacks run on the main executor. On older versions they
            // run on backgroundHandler, so the thread that runs startCapture depends on the
            // version.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                val sessionConfig = SessionConfiguration(
                    SessionConfiguration.SESSION_REGULAR,
                    outputConfigurations,
                    mainExecutor,
                    object : CameraCaptureSession.StateCallback() {
                        override fun onConfigured(session: CameraCaptureSession) {
                            captureSession = session
                            startCapture()
                        }

                        override fun onConfigureFailed(session: CameraCaptureSession) {
                            Log.e("MainActivity", "Failed to configure the camera.")
                        }
                    }
                )
                cameraDevice.createCaptureSession(sessionConfig)
            } else {
                @Suppress("DEPRECATION")
                cameraDevice.createCaptureSession(surfaces, object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        captureSession = session
                        startCapture()
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {
                        Log.e("MainActivity", "Failed to configure the camera.")
                    }
                }, backgroundHandler)
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        }
    }


    private fun startCapture() {
        val captureRequest = captureRequestBuilder.build()
        captureSession.setRepeatingRequest(captureRequest, object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureStarted(session: CameraCaptureSession, request: CaptureRequest, timestamp: Long, frameNumber: Long) {
                super.onCaptureStarted(session, request, timestamp, frameNumber)
            }
        }, backgroundHandler)
    }


    private fun processImage(image: Image) {
        processing = true

        val redValue = extractRedValue(image)

        // This is a sliding window of at most windowSize values, and the oldest value is dropped
        // first.
        redValueWindow.add(redValue)
        if (redValueWindow.size > windowSize) {
            redValueWindow.removeAt(0)
        }

        val avgRedValue = redValueWindow.average()
        Log.d("MainActivity", "redValue: $redValue, avgRedValue: $avgRedValue")

        // The threshold scales with the 10-frame average but never goes below 0.0008. For an
        // average of 200 it is 0.2, and below an average of 0.8 the floor applies.
        val dynamicThreshold = max(0.0008, avgRedValue * 0.001) // Umbral dinámico
        val currentTime = System.currentTimeMillis()

        // Detección de picos (latidos)
        if (redValue > lastRedValue && !detectingPeak && (redValue - lastRedValue) > dynamicThreshold) {
            // 300 ms is the shortest gap between counted beats, so the count tops out at 60000 /
            // 300 = 200 per minute.
            if (currentTime - lastPeakTime > 300L) {  // 300 ms entre picos (equivalente a 200 BPM)
                beats++
                Log.d("MainActivity", "Latido detectado, beats: $beats en tiempo: $currentTime")
                lastPeakTime = currentTime
                detectingPeak = true
            }
        } else if (redValue < lastRedValue) {
            // Only a falling frame closes the peak. A flat frame leaves detectingPeak as it is, so
            // a plateau is counted once.
            detectingPeak = false
        }

        lastRedValue = redValue

        val minBeatsToCalculate = 5
        val minTimeToCalculate = 10_000L  // 10 segundos mínimo antes de calcular BPM


        // BPM is only reported after 5 beats and 10 s since startTime. calculateBPM has its own
        // floor of 3 beats, which this gate already exceeds.
        if (beats >= minBeatsToCalculate && currentTime - startTime >= minTimeToCalculate) {
            val timeElapsedMillis = currentTime - startTime

            if (timeElapsedMillis > 0) {  // Asegúrate de evitar la división por cero
                bpmFinal = calculateBPM(timeElapsedMillis)  // Usar nueva función de BPM
                Log.d("MainActivity", "BPM calculado: $bpmFinal después de $beats latidos y tiempo: ${timeElapsedMillis / 1000} segundos")


                // processImage runs on the camera background thread, so the view is only touched
                // through runOnUiThread. A result of 0 leaves the previous text in place.
                runOnUiThread {
                    if (bpmFinal > 0) {
                        textView.text = getString(R.string.bpm_text, bpmFinal)
                    }
                }

                // Reiniciar cuenta de latidos después del cálculo, solo si ha pasado el tiempo suficiente
                if (currentTime - startTime >= measurementDuration) {
                    startTime = currentTime
                    beats = 0
                }
            }
        } else {
            Log.d("MainActivity", "Latidos insuficientes para calcular el BPM: $beats")
        }

        processing = false
    }


    private fun extractRedValue(image: Image): Double {
        val yPlane = image.planes[0]
        val uPlane = image.planes[1]  // Cb (Azul diferencial)
        val vPlane = image.planes[2]  // Cr (Rojo diferencial)

        val yBuffer = yPlane.buffer
        val uBuffer = uPlane.buffer
        val vBuffer = vPlane.buffer

        val ySize = yBuffer.remaining()
        val uSize = uBuffer.remaining()
        val vSize = vBuffer.remaining()

        val yBytes = ByteArray(ySize)
        val uBytes = ByteArray(uSize)
        val vBytes = ByteArray(vSize)

        // Copia los datos de los planos a los arrays
        yBuffer.get(yBytes)
        uBuffer.get(uBytes)
        vBuffer.get(vBytes)

        var totalRed = 0.0
        var totalPixels = 0

        val yRowStride = yPlane.rowStride
        val vRowStride = vPlane.rowStride
        val vPixelStride = vPlane.pixelStride


        // Only every 10th luma byte is read, so a 307,200-byte plane (640 x 480 with no row
        // padding) gives 30,720 samples. Each sample takes the Cr of its 2x2 block, found through
        // the planes' row and pixel strides. When that index is past the end, Cr falls back to
        // 128, which makes r equal to y.
        for (i in yBytes.indices step 10) {
            val y = yBytes[i].toInt() and 0xFF  // Convertir el byte a un valor entre 0-255
            val crIndex = (i / yRowStride / 2) * vRowStride + (i % yRowStride / 2) * vPixelStride
            val cr = if (crIndex < vBytes.size) vBytes[crIndex].toInt() and 0xFF else 128  // Si cr está disponible

            // Componente roja a partir de Y y Cr
            val r = (y + 1.402 * (cr - 128)).coerceIn(0.0, 255.0)

            totalRed += r  // Sumar solo el valor rojo
            totalPixels++
        }

        return if (totalPixels > 0) {
            totalRed / totalPixels  // Retornar el valor rojo promedio
        } else {
            0.0  // En caso de error, retorna 0
        }
    }


   private fun calculateBPM(timeElapsedMillis: Long): Int {
        return if (beats >= 3 && timeElapsedMillis > 0) {  // Asegura una medición mínima
            // Beats are scaled to one minute, so 15 beats over 12,000 ms gives 15 * 5 = 75.
            val calculatedBPM = beats * (60000.0 / timeElapsedMillis)
            calculatedBPM.roundToInt()
        } else {
            0  // En caso de mediciones incompletas
        }
    }

    private fun startMeasurement() {
        stopButton.isEnabled = true
        // Cada medición empieza su propia cuenta y su propio reloj
        startTime = System.currentTimeMillis()
        beats = 0
        bpmFinal = 0

        // Configurar el Runnable para finalizar automáticamente después de 1 minuto
        measurementRunnable?.let { handler.removeCallbacks(it) }  // El de una medición anterior no debe cortar esta
        measurementRunnable = Runnable {
            stopMeasurementAndSave()  // Detener la medición y guardar datos automáticamente
        }
        // The same 60 s measurementDuration both ends the measurement here and resets the beat
        // count in processImage.
        handler.postDelayed(measurementRunnable!!, measurementDuration)

        checkCameraPermission()  // Verificar permisos y comenzar la cámara
    }
    private fun stopMeasurementAndSave() {
        // 1. Cancelar cualquier Runnable pendiente
        measurementRunnable?.let {
            handler.removeCallbacks(it)  // Detener cualquier tarea pendiente
        }

        // 2. Detener la sesión de captura si está activa
        try {
            if (::captureSession.isInitialized) {
                captureSession.stopRepeating()  // Detener la captura repetida
                captureSession.abortCaptures()  // Abortar capturas activas
            }
        } catch (e: CameraAccessException) {
            e.printStackTrace()
        } catch (e: IllegalStateException) {
            Log.e("MainActivity", "Sesión ya cerrada: ${e.message}")  // La cerró onPause o una parada anterior
        }

        // 3. Cerrar la cámara y liberar recursos
        closeCameraAndSession()

        // 4. Mostrar el valor de BPM final
        runOnUiThread {
            textView.text = getString(R.string.final_bpm_text, bpmFinal)
        }

        // 5. Guardar el BPM final en Firebase
        saveHeartRateToFirebase(bpmFinal)

        // 6. Detener el grupo de captura
        stopBackgroundThread()
    }

    private fun closeCameraAndSession() {
        // 1. detener y cerrar la sesión si existe
        try {
            // isInitialized only covers a session that was never created. Calls on a session that
            // is already closed raise IllegalStateException, which is logged.
            if (::captureSession.isInitialized) {
                try {
                    captureSession.stopRepeating()  // Detener la captura
                    captureSession.close()  // Cerrar la sesión
                } catch (e: CameraAccessException) {
                    Log.e("MainActivity", "Error cerrando la sesión de captura: ${e.message}")
                } catch (e: IllegalStateException) {
                    Log.e("MainActivity", "Sesión ya cerrada: ${e.message}")
                }
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error inesperado al cerrar la sesión: ${e.message}")
        }

        try {
            if (::cameraDevice.isInitialized) {
                cameraDevice.close()
            }
        } catch (e: Exception) {
            Log.e("MainActivity", "Error cerrando la cámara: ${e.message}")
        }

        // The field is cleared after release so a later call does not release the same texture
        // again.
        cameraSurfaceTexture?.release()
        cameraSurfaceTexture = null
    }



    private fun saveHeartRateToFirebase(bpm: Int) {
        val sharedPreferences = getSharedPreferences("UserPreferences", MODE_PRIVATE)
        // If the profile dialog was never completed, defaults of 0 and "" are stored.
        val age = sharedPreferences.getInt("age", 0)
        val userId = sharedPreferences.getString("userId", "") ?: ""
        val gender = sharedPreferences.getString("gender", "") ?: ""
        val weight = sharedPreferences.getInt("weight", 0)

        val heartRateData = mapOf(
            "userId" to userId,
            "code" to userCode,  // Usar el código que fue ingresado al principio
            "bpm" to bpm,
            "totalBeats" to beats,
            "timestamp" to System.currentTimeMillis(),
            "age" to age,
            "gender" to gender,
            "weight" to weight
        )

        // Records go to heartRates/<code>/<push key>, so the code becomes a path segment, and
        // Firebase rejects segments containing '.', '#', '$', '[' or ']', so promptForCode refuses
        // those and '/'. Without a code nothing is written.
        userCode?.let {
            database.child(it).push().setValue(heartRateData).addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    Toast.makeText(this, "Datos guardados correctamente", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "Error al guardar los datos en Firebase", Toast.LENGTH_SHORT).show()
                }
            }
        } ?: run {
            Toast.makeText(this, "Código no disponible. No se pudo guardar el dato.", Toast.LENGTH_SHORT).show()
        }
    }

    private fun startBackgroundThread() {
        // Each call makes a new thread and replaces backgroundThread and backgroundHandler, after
        // ending the one it replaces.
        if (::backgroundThread.isInitialized) backgroundThread.quitSafely()
        backgroundThread = HandlerThread("CameraBackground")
        backgroundThread.start()
        backgroundHandler = Handler(backgroundThread.looper)
    }

    private fun stopBackgroundThread() {
        backgroundThread.quitSafely()
        try {
            backgroundThread.join()
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    //interface
    override fun surfaceCreated(holder: SurfaceHolder) {
        // No hacer nada aquí, ya que startBackgroundThread se gestiona en onResume

    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        closeCameraAndSession()  // Liberar recursos de la cámara
    }

    //ciclo de vida
    override fun onResume() {
        super.onResume()
       // onPause stops this thread, so a new one is created on every resume.
       startBackgroundThread()   // Asegura que el grupo esté disponible cada vez que se reanuda
    }

    override fun onPause() {
        try {
            closeCameraAndSession()  // Asegura que recursos se liberen adecuadamente al pausar
        } catch (e: Exception) {
            Log.e("MainActivity", "Error en onPause: ${e.message}")
        }

        stopBackgroundThread()
        super.onPause()
    }
}
