/*
 * Playback settings: speed in WPM, looping, and the pause between passes.
 */
package pl.ralvilix.mors.domain

data class TransmitConfig(
    val wpm: Int,
    val repeat: Boolean,
    val repeatPauseMs: Long,
)
