package ru.ixromex.client.printing

/**
 * Outcome of one transfer to a printer. Uncertain means part of the job may have gone out.
 */
sealed interface PrintTransfer {
    data object Delivered : PrintTransfer
    data class Failed(val message: String) : PrintTransfer
    data class Uncertain(val message: String) : PrintTransfer
}
