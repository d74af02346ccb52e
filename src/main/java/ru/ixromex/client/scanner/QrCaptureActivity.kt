package ru.ixromex.client.scanner

import com.journeyapps.barcodescanner.CaptureActivity

/** zxing-android-embedded capture screen used for the in-app QR scanner. */
class QrCaptureActivity : CaptureActivity()
