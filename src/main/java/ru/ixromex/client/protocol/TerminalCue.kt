/*
 * Three terminal cue kinds: beep, error and success.
 */
package ru.ixromex.client.protocol

enum class TerminalCue { BEEP, ERROR, SUCCESS }
