/*
 * Ends a Compose effect by writing the saved brightness back to the window. A null window makes
 * dispose do nothing.
 */
package pl.ralvilix.mors.ui

import android.view.Window
import androidx.compose.runtime.DisposableEffectResult

/** Restores [Window] brightness to [previous] when the effect leaves. */
internal class ScreenBrightnessRestore(
    private val window: Window?,
    private val previous: Float,
) : DisposableEffectResult {
    override fun dispose() {
        window?.let {
            val params = it.attributes
            params.screenBrightness = previous
            // Reassigning the attributes applies the change, because editing the params object
            // alone leaves the window as it was.
            it.attributes = params
        }
    }
}
