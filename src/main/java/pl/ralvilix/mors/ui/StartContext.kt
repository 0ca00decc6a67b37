package pl.ralvilix.mors.ui

import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.device.TorchBackend

/**
 * One pending start request: the text being started plus the per-flow choices
 * the start flow accumulates. [warned] and [permissionHandled] mark flow steps
 * that are already resolved.
 */
internal data class StartContext(
    val text: String,
    val warned: Boolean = false,
    val permissionHandled: Boolean = false,
    val backendOverride: TorchBackend? = null,
    val outputsOverride: Set<SignalOutput>? = null,
)
