package com.galverex.mobile

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.journeyapps.barcodescanner.DefaultDecoderFactory

/**
 * Scans a display's QR code with the camera and returns its text as the [EXTRA_PAYLOAD] extra with
 * RESULT_OK. Back, or a refused camera permission, returns RESULT_CANCELED without the extra.
 */
class QrScanActivity : ComponentActivity() {
    private lateinit var scanner: DecoratedBarcodeView

    // Without the permission there is nothing to scan with, so a refusal ends the screen.
    private val cameraPermission = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) scanner.resume() else finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        scanner = DecoratedBarcodeView(this)
        scanner.decoderFactory = DefaultDecoderFactory(listOf(BarcodeFormat.QR_CODE))
        scanner.setStatusText("Point the camera at the QR code on the display's setup screen.")
        setContentView(scanner)
        // The first code read ends the scan.
        scanner.decodeSingle { result -> deliver(result.text) }
        if (!cameraAllowed()) cameraPermission.launch(Manifest.permission.CAMERA)
    }

    override fun onResume() {
        super.onResume()
        if (cameraAllowed()) scanner.resume()
    }

    override fun onPause() {
        super.onPause()
        scanner.pause()
    }

    private fun cameraAllowed(): Boolean =
        ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    /** Hands the code's text back to the caller as it was read; the caller checks it. */
    internal fun deliver(payload: String?) {
        setResult(RESULT_OK, Intent().putExtra(EXTRA_PAYLOAD, payload))
        finish()
    }

    companion object {
        const val EXTRA_PAYLOAD = "qr_payload"
    }
}
