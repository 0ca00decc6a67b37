/*
 * Builds the app's root composable. It collects the view model's settings, transmission and
 * start-flow state, picks the tab from a saved route string, and draws the chosen screen inside a
 * Scaffold with a bottom navigation bar. Two LaunchedEffects feed one SnackbarHostState: one
 * collects the view model's messages for as long as the themed content stays composed, and the
 * other reruns on every transmission status change to report failures. Over whatever tab is shown,
 * StartFlowDialogs renders the dialog for the current start-flow step and fires the camera
 * permission request. While a transmission is active, the screen is held on, and when the screen
 * output is in use ScreenSignal fills the window with the signal and its controls.
 */
package pl.ralvilix.mors.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.view.WindowManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import pl.ralvilix.mors.R
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.device.TorchDiagnostics
import pl.ralvilix.mors.device.TorchProblem
import pl.ralvilix.mors.domain.TransmissionState
import pl.ralvilix.mors.domain.TransmitError
import pl.ralvilix.mors.domain.TransmitStatus
import pl.ralvilix.mors.ui.components.TransmitControls
import pl.ralvilix.mors.ui.screens.LearnScreen
import pl.ralvilix.mors.ui.screens.LibraryScreen
import pl.ralvilix.mors.ui.screens.SettingsScreen
import pl.ralvilix.mors.ui.screens.TransmitScreen
import pl.ralvilix.mors.ui.theme.MorseTheme
import pl.ralvilix.mors.ui.theme.SignalAmber

/** Root of the UI: theme, bottom navigation over [Destination], snackbars and the start flow. */
@Composable
fun MorseApp(viewModel: MorseViewModel) {
    // collectAsStateWithLifecycle only collects while the lifecycle is at least STARTED, so
    // settings stop updating in the background and resume with the latest value.
    val settings by viewModel.settings.collectAsStateWithLifecycle()
    // The State object itself is kept, not only its value, so showTransmitFailure can read the
    // value when its effect runs; tx below reads the same state by delegation.
    val txState = viewModel.transmission.collectAsStateWithLifecycle()
    val tx by txState
    val flow by viewModel.flow.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val snackbar = remember { SnackbarHostState() }
    // The route string goes through rememberSaveable, so the chosen tab survives recreation of the
    // activity; a first launch opens the transmit tab.
    var route by rememberSaveable { mutableStateOf(Destination.TRANSMIT.route) }
    // first throws NoSuchElementException if the saved route matches no Destination, so routes
    // must stay unique and stable whenever the enum changes.
    val destination = Destination.entries.first { it.route == route }

    MorseTheme(settings.themeMode) {
        // Keyed on Unit, so the collection starts once and is cancelled only when this content
        // leaves composition.
        LaunchedEffect(Unit) { collectMessages(viewModel, snackbar, context) }
        // Restarts whenever the status changes, and the function shows something only when the new
        // status is FAILED. A restart cancels the previous run, so a later status change also
        // cancels a failure snackbar still suspended in showSnackbar.
        LaunchedEffect(tx.status) { showTransmitFailure(txState, snackbar, context) }

        Scaffold(
            snackbarHost = { SnackbarHost(snackbar) },
            bottomBar = {
                NavigationBar {
                    // Every destination gets one item, in enum order; the icon has no description
                    // because the label text already names the tab.
                    Destination.entries.forEach { d ->
                        NavigationBarItem(
                            selected = d == destination,
                            onClick = { route = d.route },
                            icon = { Icon(d.icon, contentDescription = null) },
                            label = { Text(stringResource(d.label)) },
                        )
                    }
                }
            },
        ) { padding ->
            val modifier = Modifier.fillMaxSize().padding(padding)
            // The when is over an enum subject and must be exhaustive, so a new Destination will
            // not compile until it gets a screen here.
            when (destination) {
                Destination.TRANSMIT -> TransmitScreen(viewModel, modifier)
                // Loading a saved text both fills the editor and switches the route, so the user
                // lands on the transmit tab with the text in place.
                Destination.LIBRARY -> LibraryScreen(
                    vm = viewModel,
                    onLoadIntoEditor = { text ->
                        viewModel.updateInput(text)
                        route = Destination.TRANSMIT.route
                    },
                    modifier = modifier,
                )
                Destination.LEARN -> LearnScreen(modifier)
                Destination.SETTINGS -> SettingsScreen(viewModel, modifier)
            }
        }

        StartFlowDialogs(viewModel, flow)

        // The screen is kept on for as long as a transmission is active.
        val view = LocalView.current
        // Keyed on isActive, so every change reruns the effect and sets the flag to the new value.
        // KeepScreenOnEffect supplies the dispose step, which runs before each rerun and when this
        // content leaves composition.
        DisposableEffect(tx.isActive) {
            view.keepScreenOn = tx.isActive
            KeepScreenOnEffect(view)
        }

        // ScreenSignal is composed only while both conditions hold; when either turns false it
        // leaves composition and its DisposableEffect is disposed.
        if (tx.isActive && SignalOutput.SCREEN in viewModel.activeOutputs) {
            ScreenSignal(viewModel, tx)
        }
    }
}

/**
 * Suspends for as long as messages emits, showing them one at a time.
 */
suspend fun collectMessages(vm: MorseViewModel, snackbar: SnackbarHostState, context: Context) {
    // Each emitted value goes to a SnackbarMessageCollector bound to this host and context.
    // collect returns only if the flow completes; otherwise cancellation of the calling effect
    // ends it.
    vm.messages.collect(SnackbarMessageCollector(snackbar, context))
}

/**
 * Reads the state once and shows nothing unless status is FAILED.
 */
suspend fun showTransmitFailure(tx: State<TransmissionState>, snackbar: SnackbarHostState, context: Context) {
    // The value is read once, at entry; changes made while the snackbar is up are not looked at.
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
        // For a TORCH_FAILED failure with a recorded diagnostic, the text is the torch-failure
        // string, then a line break, then the diagnostic in square brackets. With no diagnostic,
        // only the string is shown. showSnackbar suspends until the snackbar is dismissed.
        snackbar.showSnackbar(context.getString(res) + reason)
    }
}

/** The dialogs of the start flow, and the system CAMERA request, over any tab. */
@Composable
private fun StartFlowDialogs(vm: MorseViewModel, flow: StartFlow?) {
    // The callback ignores the granted flag and only tells the view model that the request has
    // finished.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.onCameraPermissionResult()
    }
    // Keyed on flow, so the system request is launched once each time flow changes to a
    // RequestCameraPermission, not on every recomposition.
    LaunchedEffect(flow) {
        if (flow is StartFlow.RequestCameraPermission) permission.launch(Manifest.permission.CAMERA)
    }
    // The rationale dialog has three exits: back or a tap outside goes to DismissFlowAction, allow
    // goes to RationaleAllowAction, and the second button goes to RationaleUseSystemModeAction.
    // RequestCameraPermission draws nothing because the system shows its own request, and null
    // means no step is pending.
    when (flow) {
        is StartFlow.Warning -> WarningDialog(vm)
        is StartFlow.CameraRationale -> AlertDialog(
            onDismissRequest = DismissFlowAction(vm),
            title = { Text(stringResource(R.string.rationale_title)) },
            text = { Text(stringResource(R.string.rationale_body)) },
            confirmButton = {
                TextButton(onClick = RationaleAllowAction(vm)) { Text(stringResource(R.string.rationale_allow)) }
            },
            dismissButton = {
                TextButton(onClick = RationaleUseSystemModeAction(vm)) { Text(stringResource(R.string.rationale_system)) }
            },
        )
        is StartFlow.TorchUnavailable -> TorchProblemDialog(vm, flow.problem)
        is StartFlow.RequestCameraPermission, null -> Unit
    }
}

/**
 * The checkbox state belongs to the dialog and is saved across recreation. It reaches the view
 * model only through the accept button, so Cancel or a dismissal drops it.
 */
@Composable
private fun WarningDialog(vm: MorseViewModel) {
    var dontShowAgain by rememberSaveable { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = DismissFlowAction(vm),
        title = { Text(stringResource(R.string.warning_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.warning_body))
                Text(stringResource(R.string.warning_emergency), color = MaterialTheme.colorScheme.error)
                // The whole row toggles, so tapping the label text works as well as tapping the
                // box.
                Row(
                    modifier = Modifier.fillMaxWidth().clickable { dontShowAgain = !dontShowAgain },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = dontShowAgain, onCheckedChange = { dontShowAgain = it })
                    Text(stringResource(R.string.warning_dont_show))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = { vm.onWarningAccepted(dontShowAgain) }) { Text(stringResource(R.string.warning_accept)) }
        },
        dismissButton = {
            TextButton(onClick = DismissFlowAction(vm)) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/**
 * Offers retry as the confirm action and three output alternatives as inline buttons; each
 * alternative passes only screen, sound or both, with the torch left out.
 */
@Composable
private fun TorchProblemDialog(vm: MorseViewModel, problem: TorchProblem) {
    // The when is used as a value over the enum, so a new TorchProblem will not compile until it
    // has a message.
    val reason = when (problem) {
        TorchProblem.NO_FLASH -> R.string.problem_no_flash
        TorchProblem.PERMISSION_DENIED -> R.string.problem_permission
        TorchProblem.IN_USE -> R.string.problem_in_use
        TorchProblem.ERROR -> R.string.problem_error
    }
    AlertDialog(
        onDismissRequest = DismissFlowAction(vm),
        title = { Text(stringResource(R.string.problem_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(reason))
                Text(stringResource(R.string.problem_alternatives))
                TextButton(onClick = { vm.onTorchProblemUseOutputs(setOf(SignalOutput.SCREEN)) }) {
                    Text(stringResource(R.string.problem_use_screen))
                }
                TextButton(onClick = { vm.onTorchProblemUseOutputs(setOf(SignalOutput.SOUND)) }) {
                    Text(stringResource(R.string.problem_use_sound))
                }
                TextButton(onClick = { vm.onTorchProblemUseOutputs(setOf(SignalOutput.SCREEN, SignalOutput.SOUND)) }) {
                    Text(stringResource(R.string.problem_use_both))
                }
            }
        },
        confirmButton = {
            TextButton(onClick = vm::onTorchProblemRetry) { Text(stringResource(R.string.problem_retry)) }
        },
        dismissButton = {
            TextButton(onClick = DismissFlowAction(vm)) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}

/** The screen output: the whole window lit with the signal, at full brightness while it shows. */
@Composable
private fun ScreenSignal(vm: MorseViewModel, tx: TransmissionState) {
    // The cast yields null when the context is not an Activity. The effect then changes nothing
    // and hands back BRIGHTNESS_OVERRIDE_NONE as the earlier value.
    val window = (LocalContext.current as? Activity)?.window
    DisposableEffect(window) {
        // Read before the override, so ScreenBrightnessRestore receives the brightness as it was
        // before this effect ran.
        val previous = window?.attributes?.screenBrightness ?: WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
        window?.let {
            val params = it.attributes
            params.screenBrightness = WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL
            // attributes returns the layout parameters, and assigning them back to the window is
            // what makes the new brightness take effect.
            it.attributes = params
        }
        // Returned as the dispose step. Because the effect is keyed on window, it runs when
        // ScreenSignal leaves composition or the window changes.
        ScreenBrightnessRestore(window, previous)
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(if (tx.signalOn) SignalAmber else Color.Black)
            // Takes the touches, so nothing underneath is pressed by accident.
            .pointerInput(Unit) {},
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Start is disabled and a no-op here. Only pause, resume and stop act on the running
        // transmission, through PauseAction, ResumeAction and StopAction built from the view
        // model.
        TransmitControls(
            status = tx.status,
            preparing = false,
            canStart = false,
            onStart = {},
            onPause = PauseAction(vm),
            onResume = ResumeAction(vm),
            onStop = StopAction(vm),
            modifier = Modifier.safeDrawingPadding().padding(16.dp),
        )
    }
}
