/*
 * Reasons a torch could not be opened, used by open and acquire.
 */
package pl.ralvilix.mors.device

enum class TorchProblem {
    NO_FLASH,
    PERMISSION_DENIED,
    IN_USE,
    ERROR,
}
