/*
 * A signal sink that names its backend and must open successfully, returning null, before use.
 */
package pl.ralvilix.mors.device

import pl.ralvilix.mors.domain.SignalSink

interface TorchOutput : SignalSink {
    val backend: TorchBackend
    suspend fun open(): TorchProblem?
}
