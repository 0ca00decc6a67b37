/*
 * Collects string-resource ids from a flow and shows each as snackbar text, resolved through the
 * given Context.
 */
package pl.ralvilix.mors.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

/** Renders a message string resource as a Snackbar. */
internal class SnackbarMessageCollector(
    private val snackbar: SnackbarHostState,
    private val context: Context,
) : FlowCollector<Int> {
    /**
     * showSnackbar suspends until the snackbar is dismissed, so emit returns only after that
     * message is gone.
     */
    override suspend fun emit(value: Int) {
        snackbar.showSnackbar(context.getString(value))
    }
}
