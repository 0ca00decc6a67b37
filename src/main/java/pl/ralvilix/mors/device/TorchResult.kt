/*
 * The result of acquire: an opened torch, or the problem that stopped it.
 */
package pl.ralvilix.mors.device

sealed interface TorchResult {
    class Ready(val torch: TorchOutput) : TorchResult

    class Unavailable(val problem: TorchProblem) : TorchResult
}
