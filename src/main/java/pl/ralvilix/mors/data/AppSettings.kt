package pl.ralvilix.mors.data

import pl.ralvilix.mors.device.TorchBackend
import pl.ralvilix.mors.domain.MorseTiming

/** Pełny stan ustawień appki. */
data class AppSettings(
    /** WPM, domyślnie 12. */
    val wpm: Int = MorseTiming.DEFAULT_WPM,
    /** Powtarzanie wysyłanej wiadomości. */
    val repeat: Boolean = false,
    /** Pauza między wysłaniami w sekundach, 1..10, domyślnie 3. */
    val repeatPauseSeconds: Int = DEFAULT_REPEAT_PAUSE_S,
    /** Wyjście na latarkę. */
    val outputTorch: Boolean = true,
    /** Wyjście dźwiękowe. */
    val outputSound: Boolean = false,
    /** Wyjście na ekran. */
    val outputScreen: Boolean = false,
    /** Preferowany backend latarki. */
    val torchBackend: TorchBackend = TorchBackend.AUTO,
    /** Ostrzeżenie o nadawaniu: true = za każdym razem, false = wystarczy raz. */
    val warnEveryTime: Boolean = true,
    /** Czy użytkownik zaakceptował tekst ostrzeżenia. */
    val warningAccepted: Boolean = false,
    /** Czy zapytano o uprawnienie CAMERA. */
    val cameraPermissionAsked: Boolean = false,
    /** Tryb motywu. */
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
) {
    /** Aktywne kanały wyjścia; gdy żaden nie jest włączony — latarka. */
    val outputs: Set<SignalOutput>
        get() = buildSet {
            // For example, all three flags false still yields {TORCH}, even though outputTorch
            // reads false. Sound alone yields {SOUND}. The getter rebuilds the set on every read.
            if (outputTorch) add(SignalOutput.TORCH)
            if (outputSound) add(SignalOutput.SOUND)
            if (outputScreen) add(SignalOutput.SCREEN)
        }.ifEmpty { setOf(SignalOutput.TORCH) }

    /**
     * The data class itself never clamps repeatPauseSeconds. The 1..10 range holds only where
     * callers apply these bounds.
     */
    companion object {
        const val DEFAULT_REPEAT_PAUSE_S = 3
        const val MIN_REPEAT_PAUSE_S = 1
        const val MAX_REPEAT_PAUSE_S = 10
    }
}
