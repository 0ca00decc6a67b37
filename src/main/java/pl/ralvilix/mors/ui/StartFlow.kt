package pl.ralvilix.mors.ui

import pl.ralvilix.mors.device.TorchProblem

/** The steps of the start flow. Every step carries the StartContext the
 *  flow was started with.
 */
internal sealed interface StartFlow {
    val context: StartContext

    data class CameraRationale(override val context: StartContext) : StartFlow
    data class RequestCameraPermission(override val context: StartContext) : StartFlow
    /**
     * The only step carrying data beyond the context, namely the TorchProblem it reports.
     */
    data class TorchUnavailable(val problem: TorchProblem, override val context: StartContext) : StartFlow
    data class Warning(override val context: StartContext) : StartFlow
}
