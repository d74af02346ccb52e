/*
 * Listens for decoded-barcode broadcasts from the selected ScannerDeviceType and passes each
 * non-empty barcode string to onBarcode. Nothing arrives until register is called. onReceive runs
 * decode, which picks the device type by intent action and then reads either the raw byte array
 * (UROVO) or the first present string extra. Calling register again replaces the previous filter.
 */
package ru.ixromex.client.scanner

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

class WarehouseScannerReceiver(
    private val onBarcode: (String) -> Unit
) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val value = decode(intent) ?: return
        onBarcode(value)
    }

    fun register(context: Context, deviceType: ScannerDeviceType?) {
        // Dropping any earlier registration first keeps at most one registration per instance; a
        // null type simply leaves the receiver unregistered.
        unregister(context)
        val type = deviceType ?: return
        val filter = IntentFilter().apply {
            type.broadcastActions.forEach { action -> addAction(action) }
        }
        // From Android 13 a dynamically registered receiver must state its export flag; exported
        // allows broadcasts sent by another app to reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(this, filter)
        }
    }

    fun unregister(context: Context) {
        // unregisterReceiver throws when this instance is not registered; runCatching swallows
        // that, so unregister can be called at any time.
        runCatching { context.unregisterReceiver(this) }
    }

    companion object {
        const val ACTION_UROVO = "android.intent.ACTION_DECODE_DATA"
        const val ACTION_MEFERI = "android.intent.action.MEF_ACTION"
        const val ACTION_MOVFAST = "com.xcheng.scanner.action.BARCODE_DECODING_BROADCAST"
        const val ACTION_MOVFAST_LEGACY = "com.xcheng.scanner.action.BARCODE_DATA_DECODING_BROADCAST"

        const val EXTRA_MOVFAST_DATA = "EXTRA_BARCODE_DECODING_DATA"
        const val EXTRA_MOVFAST_SYMBOL = "EXTRA_BARCODE_DECODING_SYMBOL"

        fun decodeText(action: String?, extras: Map<String, String?>): String? {
            // Example: a MOVFAST action whose data extra is null and whose symbol extra is "123"
            // yields "123". An unknown or null action, or UROVO, yields null.
            val type = ScannerDeviceType.entries.firstOrNull { candidate ->
                action != null && action in candidate.broadcastActions
            } ?: return null
            if (type.stringExtras.isEmpty()) return null
            val value = type.stringExtras.firstNotNullOfOrNull { key -> extras[key] }
            return value?.takeIf { it.isNotEmpty() }
        }

        fun decodeUrovo(bytes: ByteArray, declaredLength: Int): String {
            // The declared length is clamped: 12 with a 10-byte array reads 10 bytes, and a
            // negative value reads none. ISO-8859-1 maps each byte to one character.
            val length = declaredLength.coerceIn(0, bytes.size)
            return String(bytes, 0, length, Charsets.ISO_8859_1)
        }

        fun decode(intent: Intent): String? {
            val action = intent.action
            val type = ScannerDeviceType.entries.firstOrNull { candidate ->
                action != null && action in candidate.broadcastActions
            } ?: return null
            val value = when (type) {
                ScannerDeviceType.UROVO -> {
                    val bytes = intent.getByteArrayExtra("barcode") ?: return null
                    // Without a length extra, the whole array is used.
                    val length = intent.getIntExtra("length", bytes.size)
                    decodeUrovo(bytes, length)
                }
                else -> {
                    val extras = type.stringExtras.associateWith { key -> intent.getStringExtra(key) }
                    decodeText(action, extras)
                }
            }
            // An empty UROVO string becomes null here, so onReceive does not call onBarcode.
            return value?.takeIf { it.isNotEmpty() }
        }
    }
}
