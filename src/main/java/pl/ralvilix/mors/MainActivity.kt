package pl.ralvilix.mors

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import pl.ralvilix.mors.ui.MorseApp
import pl.ralvilix.mors.ui.MorseViewModel

class MainActivity : ComponentActivity() {

    /**
     * Scoped by viewModels(), so the same instance survives rotation. This is why onStop can skip
     * onAppStopped while configurations change without losing state.
     */
    private val viewModel: MorseViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge: treść pod system bars.
        enableEdgeToEdge()
        setContent {
            MorseApp(viewModel = viewModel)
        }
    }

    override fun onStart() {
        super.onStart()
        // Sprawdź uprawnienia kamery (mogły się zmienić w systemie).
        viewModel.refreshCameraPermission()
    }

    override fun onStop() {
        // Przy zmianie konfiguracji (obrót) nie przerywamy.
        if (!isChangingConfigurations) {
            viewModel.onAppStopped()
        }
        super.onStop()
    }
}
