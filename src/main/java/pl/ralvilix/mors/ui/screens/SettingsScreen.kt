/*
 * Shows the settings tab, or an About page in its place, chosen by a saved flag; system back
 * returns from About to the list. The list reads the view model's settings, camera permission,
 * transmission and preparing flows, and sends each change back through a view-model setter using
 * shared radio and switch rows. It also requests the camera permission, opens the app's system
 * settings page and starts a test signal through the normal transmit request. The About page reads
 * the installed package's version data once and opens mail and the privacy policy in other apps,
 * falling back to a view-model message when no app can take the intent.
 */
package pl.ralvilix.mors.ui.screens

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import kotlin.math.roundToInt
import pl.ralvilix.mors.R
import pl.ralvilix.mors.data.AppSettings
import pl.ralvilix.mors.data.SignalOutput
import pl.ralvilix.mors.data.ThemeMode
import pl.ralvilix.mors.device.TorchBackend
import pl.ralvilix.mors.ui.MorseViewModel
import pl.ralvilix.mors.ui.components.ScreenTitle

/** Short text sent by the test signal: a single dot. */
private const val TEST_SIGNAL_TEXT = "E"

/** Polityka prywatności na stronie autora (otwierana w przeglądarce). */
private const val PRIVACY_POLICY_URL = "https://ralvilix.pl/mors/privacy"

/**
 * The when is an expression over the enum, so a new ThemeMode will not compile until it has a
 * title.
 */
@StringRes
private fun ThemeMode.titleRes(): Int = when (this) {
    ThemeMode.SYSTEM -> R.string.theme_system
    ThemeMode.LIGHT -> R.string.theme_light
    ThemeMode.DARK -> R.string.theme_dark
}

/** Title and summary of a backend; the when fails to compile for a new backend without strings. */
private fun TorchBackend.texts(): Pair<Int, Int> = when (this) {
    TorchBackend.AUTO -> R.string.backend_auto to R.string.backend_auto_summary
    TorchBackend.CAMERAX -> R.string.backend_camerax to R.string.backend_camerax_summary
    TorchBackend.SYSTEM -> R.string.backend_system to R.string.backend_system_summary
}

/** Settings tab; the About page opens in its place and system back returns from it. */
@Composable
fun SettingsScreen(vm: MorseViewModel, modifier: Modifier = Modifier) {
    // Saved across recreation, so rotating the device keeps the About page open.
    var aboutOpen by rememberSaveable { mutableStateOf(false) }
    if (aboutOpen) {
        // Composed only while About is open, so back is intercepted only then and otherwise falls
        // through to the default handling.
        BackHandler { aboutOpen = false }
        AboutPage(vm, onBack = { aboutOpen = false }, modifier = modifier)
    } else {
        SettingsList(vm, onOpenAbout = { aboutOpen = true }, modifier = modifier)
    }
}

@Composable
private fun SettingsList(vm: MorseViewModel, onOpenAbout: () -> Unit, modifier: Modifier = Modifier) {
    // Every row below shows a value from s and writes through a setter, so a row changes only when
    // the stored settings emit again.
    val s by vm.settings.collectAsStateWithLifecycle()
    val cameraGranted by vm.cameraGranted.collectAsStateWithLifecycle()
    val tx by vm.transmission.collectAsStateWithLifecycle()
    val preparing by vm.preparing.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The answer itself is not needed: the permission is read back from the system.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        vm.refreshCameraPermission()
    }

    // The whole list scrolls as one column; the About row sits at its end.
    Column(modifier = modifier.verticalScroll(rememberScrollState())) {
        ScreenTitle(stringResource(R.string.nav_settings), Modifier.padding(horizontal = 16.dp, vertical = 8.dp))

        SectionHeader(R.string.section_appearance)
        // One radio row per ThemeMode entry, in declaration order, without a summary line.
        ThemeMode.entries.forEach { mode ->
            ChoiceRow(mode.titleRes(), null, selected = s.themeMode == mode) { vm.setThemeMode(mode) }
        }

        SectionHeader(R.string.section_outputs)
        // The three outputs are separate switches; each passes its SignalOutput and the new
        // checked value to setOutput.
        SwitchRow(R.string.output_torch, R.string.output_torch_summary, s.outputTorch) { vm.setOutput(SignalOutput.TORCH, it) }
        SwitchRow(R.string.output_sound, R.string.output_sound_summary, s.outputSound) { vm.setOutput(SignalOutput.SOUND, it) }
        SwitchRow(R.string.output_screen, R.string.output_screen_summary, s.outputScreen) { vm.setOutput(SignalOutput.SCREEN, it) }

        SectionHeader(R.string.section_transmission)
        SwitchRow(R.string.setting_repeat, R.string.setting_repeat_summary, s.repeat, vm::setRepeat)
        // The slider moves locally and the value is stored once, when the drag ends; a new stored
        // value resets it.
        var pause by remember(s.repeatPauseSeconds) { mutableFloatStateOf(s.repeatPauseSeconds.toFloat()) }
        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            // The label follows the local slider value, rounded, so it updates during a drag
            // before anything is stored.
            Text(stringResource(R.string.setting_repeat_pause, pause.roundToInt()), style = MaterialTheme.typography.bodyLarge)
            // For example, ends of 1 and 10 would give 8 steps and ten stops, one per whole
            // second. onValueChangeFinished stores the rounded value, so a drag that ends between
            // stops still saves a whole number.
            Slider(
                value = pause,
                onValueChange = { pause = it },
                onValueChangeFinished = { vm.setRepeatPause(pause.roundToInt()) },
                valueRange = AppSettings.MIN_REPEAT_PAUSE_S.toFloat()..AppSettings.MAX_REPEAT_PAUSE_S.toFloat(),
                // Whole seconds only: the steps lie between the two ends.
                steps = AppSettings.MAX_REPEAT_PAUSE_S - AppSettings.MIN_REPEAT_PAUSE_S - 1,
            )
        }

        SectionHeader(R.string.section_safety)
        SwitchRow(R.string.setting_warn_every_time, R.string.setting_warn_every_time_summary, s.warnEveryTime, vm::setWarnEveryTime)

        SectionHeader(R.string.section_torch)
        // Backends are listed in enum order; texts returns the title and summary pair destructured
        // here.
        TorchBackend.entries.forEach { backend ->
            val (title, summary) = backend.texts()
            ChoiceRow(title, summary, selected = s.torchBackend == backend) { vm.setTorchBackend(backend) }
        }
        Column(
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shows cameraGranted, which the launcher's callback refreshes after each request.
            Text(
                stringResource(if (cameraGranted) R.string.camera_permission_granted else R.string.camera_permission_missing),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                stringResource(if (vm.hasFlashHardware) R.string.torch_hw_available else R.string.torch_hw_missing),
                style = MaterialTheme.typography.bodyLarge,
            )
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The grant button appears only while the permission is missing; the system
                // settings button is always offered.
                if (!cameraGranted) {
                    OutlinedButton(onClick = { permission.launch(Manifest.permission.CAMERA) }) {
                        Text(stringResource(R.string.action_grant_permission))
                    }
                }
                // After a permanent denial the system request no longer shows, so the app's
                // system settings are the way left.
                OutlinedButton(onClick = {
                    val uri = Uri.fromParts("package", context.packageName, null)
                    openOrSay(context, vm, Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri))
                }) {
                    Text(stringResource(R.string.action_open_app_settings))
                }
            }
            // Goes through the same start flow as any transmission (warning, permission).
            OutlinedButton(
                onClick = { vm.requestTransmit(TEST_SIGNAL_TEXT) },
                enabled = !tx.isActive && !preparing,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(stringResource(R.string.action_test_signal))
            }
        }

        // The whole row opens About; the arrow icon has no description because the headline
        // already names the target.
        ListItem(
            modifier = Modifier.fillMaxWidth().clickable(onClick = onOpenAbout),
            colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
            headlineContent = { Text(stringResource(R.string.section_about), style = MaterialTheme.typography.titleMedium) },
            trailingContent = { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) },
        )
    }
}

@Composable
private fun SectionHeader(@StringRes title: Int) {
    // Marked as a heading so screen readers can move from section to section.
    Text(
        stringResource(title),
        modifier = Modifier
            .padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp)
            .semantics { heading() },
        style = MaterialTheme.typography.titleSmall,
        color = MaterialTheme.colorScheme.primary,
    )
}

/** A radio row; the whole row is the target and the button only shows the state. */
@Composable
private fun ChoiceRow(@StringRes title: Int, @StringRes summary: Int?, selected: Boolean, onSelect: () -> Unit) {
    // supportingContent is null when summary is, which drops the second line from the row.
    ListItem(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, role = Role.RadioButton, onClick = onSelect),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        headlineContent = { Text(stringResource(title)) },
        supportingContent = summary?.let { { Text(stringResource(it)) } },
        leadingContent = { RadioButton(selected = selected, onClick = null) },
    )
}

/** A switch row; the whole row toggles. */
@Composable
private fun SwitchRow(@StringRes title: Int, @StringRes summary: Int, checked: Boolean, onChange: (Boolean) -> Unit) {
    // toggleable passes the negated value, so tapping a checked row calls onChange with false; the
    // Switch has no handler of its own and only mirrors checked.
    ListItem(
        modifier = Modifier.fillMaxWidth().toggleable(value = checked, role = Role.Switch, onValueChange = onChange),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        headlineContent = { Text(stringResource(title)) },
        supportingContent = { Text(stringResource(summary)) },
        trailingContent = { Switch(checked = checked, onCheckedChange = null) },
    )
}

/** Wersja zainstalowanego pakietu, jak ją widzi system. */
private fun readBuildInfo(context: Context): BuildInfo {
    // Flags 0 asks only for the basic package data of this app.
    val info = context.packageManager.getPackageInfo(context.packageName, 0)
    // A null versionName becomes an empty string, and PackageInfoCompat gives the long version
    // code on every API level. debuggable tests the FLAG_DEBUGGABLE bit: infix and binds tighter
    // than !=, and a missing applicationInfo counts as 0, so it reads as not debuggable.
    return BuildInfo(
        versionName = info.versionName.orEmpty(),
        versionCode = PackageInfoCompat.getLongVersionCode(info),
        debuggable = (info.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0,
    )
}

/** Starts [intent]; with no app to handle it the user gets about_no_app instead. */
private fun openOrSay(context: Context, vm: MorseViewModel, intent: Intent) {
    // Only the no-handler case becomes a message; any other exception thrown by startActivity
    // propagates to the click that called this.
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        vm.say(R.string.about_no_app)
    }
}

@Composable
private fun AboutPage(vm: MorseViewModel, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // remember without keys reads the package data once each time the About page enters
    // composition.
    val build = remember { readBuildInfo(context) }
    // Comes from a string resource and is used both as the row title and inside the mailto URI.
    val email = stringResource(R.string.about_contact_email)

    Column(modifier = modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp)) {
        // The list rows below bring their own side padding.
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.action_back))
                }
                ScreenTitle(stringResource(R.string.about_title), Modifier.padding(vertical = 8.dp))
            }
            Text(stringResource(R.string.about_tagline), style = MaterialTheme.typography.titleMedium)
            Text(stringResource(R.string.about_version, build.versionName), style = MaterialTheme.typography.bodyLarge)
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainerHigh),
            ) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    AboutValue(R.string.about_label_version, build.versionName)
                    AboutValue(R.string.about_label_build, build.versionCode.toString())
                    AboutValue(
                        R.string.about_label_type,
                        stringResource(if (build.debuggable) R.string.about_build_debug else R.string.about_build_release),
                    )
                    AboutValue(R.string.about_label_author, stringResource(R.string.about_author))
                }
            }
            Text(stringResource(R.string.about_offline), style = MaterialTheme.typography.bodyMedium)
            Text(
                stringResource(R.string.about_not_emergency),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.error,
            )
            Text(
                stringResource(R.string.about_contact_header),
                modifier = Modifier.semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // ACTION_SENDTO with a mailto URI lets only mail apps handle the intent, with the address
        // filled in.
        OpenRow(email) { openOrSay(context, vm, Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$email"))) }
        OpenRow(stringResource(R.string.about_privacy_policy)) {
            // ACTION_VIEW on the policy address opens it in whichever app handles web links,
            // usually a browser.
            openOrSay(context, vm, Intent(Intent.ACTION_VIEW, Uri.parse(PRIVACY_POLICY_URL)))
        }
    }
}

/** One line of the version table: label on the left, value on the right. */
@Composable
private fun AboutValue(@StringRes label: Int, value: String) {
    // SpaceBetween pins the label to the start and the value to the end of the card row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(
            stringResource(label),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Text(value, style = MaterialTheme.typography.bodyMedium)
    }
}

/** A row that opens something in another app. */
@Composable
private fun OpenRow(title: String, onOpen: () -> Unit) {
    // The row's click opens the target; the trailing icon carries its own description for screen
    // readers.
    ListItem(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onOpen),
        colors = ListItemDefaults.colors(containerColor = MaterialTheme.colorScheme.background),
        headlineContent = { Text(title) },
        supportingContent = { Text(stringResource(R.string.about_open_summary)) },
        trailingContent = { Icon(Icons.AutoMirrored.Filled.OpenInNew, contentDescription = stringResource(R.string.about_open)) },
    )
}
