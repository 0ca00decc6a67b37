/*
 * Checks SettingsRepository's rules: wpm and the repeat pause held to their ranges both when
 * written and when read, unknown enum names read as defaults, and an output set that is never
 * empty. Raw values reach the DataStore through its private store field.
 */
package pl.ralvilix.mors.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import pl.ralvilix.mors.device.TorchBackend

@RunWith(RobolectricTestRunner::class)
class SettingsRulesTest {
    private val repo = SettingsRepository(ApplicationProvider.getApplicationContext())

    /** The repository's own DataStore, to write raw values past its setters. */
    @Suppress("UNCHECKED_CAST")
    private val store = SettingsRepository::class.java.getDeclaredField("store")
        .apply { isAccessible = true }.get(repo) as DataStore<Preferences>

    /**
     * These names must match the repository's own keys for the raw writes to land.
     */
    private val wpm = intPreferencesKey("wpm")
    private val pause = intPreferencesKey("repeat_pause_s")

    /** The DataStore lives as long as the process; the next test starts from defaults. */
    @After
    fun clear() = runBlocking<Unit> { store.edit { it.clear() } }

    @Test
    fun wpmAndPauseAreClampedOnWriteAndOnRead() = runBlocking {
        repo.setWpm(3)
        repo.setRepeatPause(11)
        val raw = store.data.first()
        // 3 is raised to 5 and 11 lowered to 10, the range bounds.
        assertEquals(5 to 10, raw[wpm] to raw[pause])
        store.edit { it[wpm] = 99; it[pause] = 0 }
        val read = repo.settings.first()
        // Raw 99 and 0 come back as 30 and 1, the same bounds applied on read.
        assertEquals(30 to 1, read.wpm to read.repeatPauseSeconds)
    }

    @Test
    fun unknownEnumNamesReadAsDefaults() = runBlocking {
        store.edit {
            it[stringPreferencesKey("torch_backend")] = "LASER"
            it[stringPreferencesKey("theme_mode")] = "dark"
        }
        val read = repo.settings.first()
        // Neither stored name matches an entry, so AUTO and SYSTEM are returned.
        assertEquals(TorchBackend.AUTO to ThemeMode.SYSTEM, read.torchBackend to read.themeMode)
    }

    @Test
    fun outputsFallBackToTorchOnlyWhenAllAreOff() {
        // With every output off, TORCH is put back; with sound on, sound is the only output.
        assertEquals(setOf(SignalOutput.TORCH), AppSettings(outputTorch = false).outputs)
        assertEquals(setOf(SignalOutput.SOUND), AppSettings(outputTorch = false, outputSound = true).outputs)
    }
}
