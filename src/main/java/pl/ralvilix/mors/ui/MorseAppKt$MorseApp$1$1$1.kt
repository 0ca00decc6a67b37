package pl.ralvilix.mors.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState

/**
 * Suspends for as long as messages emits, showing them one at a time.
 */
suspend fun collectMessages(vm: MorseViewModel, snackbar: SnackbarHostState, context: Context) {
    vm.messages.collect(SnackbarMessageCollector(snackbar, context))
}
