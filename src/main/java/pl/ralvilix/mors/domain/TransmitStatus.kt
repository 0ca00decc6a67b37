/*
 * Lifecycle of a transmission; RUNNING and PAUSED count as active.
 */
package pl.ralvilix.mors.domain

enum class TransmitStatus { IDLE, RUNNING, PAUSED, COMPLETED, FAILED }
