package ru.ixromex.client.scanner

/**
 * Decides whether scanning may proceed, given the saved scanner model, whether the user has
 * confirmed it, and the model detected from a connected scanner (if any).
 *
 * Decision table:
 *   saved + confirmed  -> Proceed
 *   none + detected    -> Apply(detected)   a detected scanner is taken as is
 *   none + nothing     -> AskToChoose       nothing to detect, so let the user pick
 *   saved != detected  -> AskToReplace      warn about the mismatch
 *   otherwise          -> Proceed
 */
sealed interface DeviceTypeGate {
    data object Proceed : DeviceTypeGate
    data class Apply(val type: ScannerDeviceType) : DeviceTypeGate
    data class AskToReplace(val current: ScannerDeviceType, val detected: ScannerDeviceType) : DeviceTypeGate
    data object AskToChoose : DeviceTypeGate

    companion object {
        fun decide(
            saved: ScannerDeviceType?,
            confirmed: Boolean,
            detected: ScannerDeviceType?,
        ): DeviceTypeGate {
            // Once confirmed, a saved model wins even if a different scanner is detected.
            if (saved != null && confirmed) return Proceed
            // Without a saved model, the confirmed flag is ignored.
            if (saved == null) return detected?.let { Apply(it) } ?: AskToChoose
            // Reached only for an unconfirmed saved model; no detection, or a matching one,
            // proceeds.
            if (detected != null && detected != saved) return AskToReplace(saved, detected)
            return Proceed
        }
    }
}
