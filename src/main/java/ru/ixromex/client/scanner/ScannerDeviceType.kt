/*
 * Describes the supported hardware barcode scanners, with the broadcast actions and string extra
 * keys each one's decoder sends. A device type is found in one of two ways: fromStorage reads it
 * from a saved setting string, and detect guesses it from the manufacturer and model. Both return
 * null when nothing fits.
 */
package ru.ixromex.client.scanner

enum class ScannerDeviceType(
    val storageKey: String,
    val label: String,
    val broadcastAction: String,
    val stringExtra: String? = null,
    val alternateActions: List<String> = emptyList(),
    val alternateStringExtras: List<String> = emptyList()
) {
    UROVO(
        storageKey = "Urovo",
        label = "UROVO",
        broadcastAction = "android.intent.ACTION_DECODE_DATA"
    ),
    MEFERI(
        storageKey = "Meferi",
        label = "MEFERI",
        broadcastAction = "android.intent.action.MEF_ACTION",
        stringExtra = "data"
    ),
    MOVFAST(
        storageKey = "Movfast",
        label = "MOVFAST",
        broadcastAction = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST",
        stringExtra = "EXTRA_BARCODE_DECODING_DATA",
        alternateActions = listOf("com.xcheng.scanner.action.BARCODE_DATA_DECODING_BROADCAST"),
        alternateStringExtras = listOf("EXTRA_BARCODE_DECODING_SYMBOL")
    );

    /**
     * The primary action comes first, followed by the alternates; the receiver registers for every
     * action in this list.
     */
    val broadcastActions: List<String>
        get() = listOf(broadcastAction) + alternateActions

    /**
     * This list is empty for UROVO, which sets no string extra. Lookups try the keys in this
     * order, primary first.
     */
    val stringExtras: List<String>
        get() = listOfNotNull(stringExtra) + alternateStringExtras

    companion object {
        /**
         * Accepts the storage key, enum name or label, ignoring case and surrounding spaces, so "
         * meferi " gives MEFERI; a null or blank value gives null.
         */
        fun fromStorage(value: String?): ScannerDeviceType? {
            val key = value?.trim().orEmpty()
            if (key.isEmpty()) return null
            return entries.firstOrNull { type ->
                type.storageKey.equals(key, ignoreCase = true) ||
                    type.name.equals(key, ignoreCase = true) ||
                    type.label.equals(key, ignoreCase = true)
            }
        }

        fun detect(manufacturer: String?, model: String?): ScannerDeviceType? {
            val man = manufacturer?.trim().orEmpty()
            val mdl = model?.trim().orEmpty()
            // Brand names are searched in both fields before any model-only rule below is tried.
            val haystack = "${man.lowercase()} ${mdl.lowercase()}"
            if (haystack.contains("movfast")) return MOVFAST
            if (haystack.contains("meferi")) return MEFERI
            if (haystack.contains("urovo")) return UROVO
            val modelLower = mdl.lowercase()
            // Example: manufacturer "Mertech" and model "S40" give the haystack "mertech s40",
            // which holds no brand name, so this rule returns MOVFAST.
            if (modelLower == "s40" && man.lowercase().contains("mertech")) return MOVFAST
            // As a last resort only exact model names match, so "dt40" maps to UROVO while "dt40x"
            // gives null.
            return when (modelLower) {
                "dt30", "dt40" -> UROVO
                "me30k" -> MEFERI
                else -> null
            }
        }
    }
}
