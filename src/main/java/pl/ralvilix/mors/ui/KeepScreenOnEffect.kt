package pl.ralvilix.mors.ui

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

/** Clears [View.keepScreenOn] when its key leaves / changes. */
internal class KeepScreenOnEffect(private val view: View) : DisposableEffectResult {
    /**
     * Always sets false, whatever the flag held before the effect started.
     */
    override fun dispose() {
        view.keepScreenOn = false
    }
}
