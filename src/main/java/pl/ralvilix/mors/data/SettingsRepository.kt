/*
 * Persists user preferences in a Preferences DataStore and republishes them as a stream of
 * AppSettings. Reads go through settings, which turns every key into one AppSettings field,
 * substituting a default when the key is absent and clamping both numeric values into their
 * allowed ranges. Every setter writes a single key through the shared edit helper, so write
 * failures are handled in one place. Enum choices are saved by constant name and parsed back with
 * enumOrDefault.
 */
package pl.ralvilix.mors.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.io.IOException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import pl.ralvilix.mors.device.TorchBackend
import pl.ralvilix.mors.domain.MorseTiming

/**
 * Declared once at top level so every repository instance reuses the same DataStore, because
 * DataStore does not allow two active instances on the same file.
 */
private val Context.settingsDataStore: DataStore<Preferences> by preferencesDataStore(name = "mors_settings")

/**
 * Preferencje użytkownika (DataStore).
 *
 * Błąd odczytu [IOException] w [settings] daje puste preferencje → wartości
 * domyślne; inne błędy strumienia są rzucane dalej.
 * Błędy zapisu ([IOException]) są pomijane.
 */
class SettingsRepository(context: Context) {

    // Taking applicationContext keeps the store from holding on to an Activity passed in as the
    // context.
    private val store = context.applicationContext.settingsDataStore

    // The arguments are positional, so their order must follow the AppSettings constructor. For
    // example, a stored wpm above MorseTiming.MAX_WPM is emitted as MAX_WPM, and a missing
    // out_torch key is emitted as true.
    val settings: Flow<AppSettings> = store.data
        .catch { e ->
            if (e is IOException) emit(emptyPreferences()) else throw e
        }
        .map { p ->
            AppSettings(
                (p[WPM] ?: MorseTiming.DEFAULT_WPM).coerceIn(MorseTiming.MIN_WPM, MorseTiming.MAX_WPM),
                p[REPEAT] ?: false,
                (p[REPEAT_PAUSE] ?: AppSettings.DEFAULT_REPEAT_PAUSE_S)
                    .coerceIn(AppSettings.MIN_REPEAT_PAUSE_S, AppSettings.MAX_REPEAT_PAUSE_S),
                p[OUT_TORCH] ?: true,
                p[OUT_SOUND] ?: false,
                p[OUT_SCREEN] ?: false,
                enumOrDefault(p[BACKEND], TorchBackend.AUTO),
                p[WARN_EVERY_TIME] ?: true,
                p[WARNING_ACCEPTED] ?: false,
                p[CAMERA_ASKED] ?: false,
                enumOrDefault(p[THEME], ThemeMode.SYSTEM),
            )
        }

    // The value is also clamped on write, so the stored value already lies in the range the reader
    // enforces.
    suspend fun setWpm(v: Int) = edit { it[WPM] = v.coerceIn(MorseTiming.MIN_WPM, MorseTiming.MAX_WPM) }

    suspend fun setRepeat(v: Boolean) = edit { it[REPEAT] = v }

    suspend fun setRepeatPause(seconds: Int) =
        edit { it[REPEAT_PAUSE] = seconds.coerceIn(AppSettings.MIN_REPEAT_PAUSE_S, AppSettings.MAX_REPEAT_PAUSE_S) }

    /** Przełączanie kanałów. [SignalOutput] mapuje wprost na klucze preferencji. */
    suspend fun setOutput(output: SignalOutput, enabled: Boolean) = edit {
        when (output) {
            SignalOutput.TORCH -> it[OUT_TORCH] = enabled
            SignalOutput.SOUND -> it[OUT_SOUND] = enabled
            SignalOutput.SCREEN -> it[OUT_SCREEN] = enabled
        }
    }

    // The backend is saved by constant name. If a constant is renamed, the old stored name no
    // longer matches and reads fall back to AUTO.
    suspend fun setTorchBackend(v: TorchBackend) = edit { it[BACKEND] = v.name }

    suspend fun setWarnEveryTime(v: Boolean) = edit { it[WARN_EVERY_TIME] = v }

    suspend fun setWarningAccepted(v: Boolean) = edit { it[WARNING_ACCEPTED] = v }

    suspend fun setCameraPermissionAsked(v: Boolean) = edit { it[CAMERA_ASKED] = v }

    suspend fun setThemeMode(v: ThemeMode) = edit { it[THEME] = v.name }

    /** Wspólny zapis wszystkich ustawień; IOException jest pomijany. */
    private suspend fun edit(block: (MutablePreferences) -> Unit) {
        // A failed write leaves the previous value in place, so settings keeps emitting it and the
        // caller is not told about the failure.
        try {
            store.edit { block(it) }
        } catch (e: IOException) {
        }
    }

    /**
     * Odczyt enuma po NAZWIE: brak klucza albo nieznana nazwa → domyślna,
     * zamiast wyrzucającego `valueOf`.
     */
    private inline fun <reified E : Enum<E>> enumOrDefault(name: String?, default: E): E =
        enumValues<E>().firstOrNull { it.name == name } ?: default

    // These key strings identify each saved setting. Changing one leaves the old entry unread, and
    // the field reverts to its default.
    private companion object {
        val WPM = intPreferencesKey("wpm")
        val REPEAT = booleanPreferencesKey("repeat")
        val REPEAT_PAUSE = intPreferencesKey("repeat_pause_s")
        val OUT_TORCH = booleanPreferencesKey("out_torch")
        val OUT_SOUND = booleanPreferencesKey("out_sound")
        val OUT_SCREEN = booleanPreferencesKey("out_screen")
        val BACKEND = stringPreferencesKey("torch_backend")
        val WARN_EVERY_TIME = booleanPreferencesKey("warn_every_time")
        val WARNING_ACCEPTED = booleanPreferencesKey("warning_accepted")
        val CAMERA_ASKED = booleanPreferencesKey("camera_permission_asked")
        val THEME = stringPreferencesKey("theme_mode")
    }
}
