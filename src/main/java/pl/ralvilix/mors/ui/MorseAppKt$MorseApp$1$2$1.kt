package pl.ralvilix.mors.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import pl.ralvilix.mors.R
import pl.ralvilix.mors.device.TorchDiagnostics
import pl.ralvilix.mors.domain.TransmissionState
import pl.ralvilix.mors.domain.TransmitError
import pl.ralvilix.mors.domain.TransmitStatus

/**
 * Reads the state once and shows nothing unless status is FAILED.
 */
suspend fun showTransmitFailure(tx: State<TransmissionState>, snackbar: SnackbarHostState, context: Context) {
    val txState = tx.value
    if (txState.status == TransmitStatus.FAILED) {
        // Any error other than TORCH_FAILED gets the generic internal message.
        val res = if (txState.error == TransmitError.TORCH_FAILED) {
            R.string.error_torch_failed
        } else {
            R.string.error_internal
        }
        // Appends the last torch diagnostic on its own line in brackets, or nothing if there is
        // none.
        val reason = TorchDiagnostics.last?.let { "\n[$it]" }.orEmpty()
        snackbar.showSnackbar(context.getString(res) + reason)
    }
}
