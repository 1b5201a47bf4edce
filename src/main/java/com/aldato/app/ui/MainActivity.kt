/*
 * Hosts the Compose main screen and sends its callbacks to runtime permission requests, system
 * settings screens or the view model's service toggle. Each permission result and each resume
 * makes the view model re-read permission state. Resume and pause report UI visibility to
 * DetectionBus. When the engine is stopped and cannot start, a toggle asks for runtime permissions
 * first, and the grant callback then starts the service.
 */
package com.aldato.app.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import com.aldato.app.audio.DetectionBus
import com.aldato.app.ui.theme.ControlPorSonidoTheme

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Both launchers are registered as field initializers, so registration happens before the
     * activity reaches STARTED, as registerForActivityResult requires.
     */
    private val permissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        viewModel.refreshPermissions()
        // The service is started only when microphone access was granted and it is not already
        // running. A denied notification permission does not block it, and a missing key counts as
        // denied.
        if (results[Manifest.permission.RECORD_AUDIO] == true && !viewModel.engine.value.running) {
            viewModel.toggleService()
        }
    }
    private val callPermissionLauncher: ActivityResultLauncher<String> = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {
        // The granted flag is not read here; the refreshed view model state is what the screen
        // shows.
        viewModel.refreshPermissions()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            ControlPorSonidoTheme {
                // onRequestNotifications reuses the full request, so granting audio there also
                // starts the service.
                MainScreen(
                    viewModel = viewModel,
                    onToggleListening = ::onToggleListening,
                    onRequestPermissions = ::requestRuntimePermissions,
                    onRequestNotifications = ::requestRuntimePermissions,
                    onRequestBattery = ::openBatterySettings,
                    onRequestOverlay = ::openOverlaySettings,
                    onRequestCall = ::requestCallPermission
                )
            }
        }
    }

    override fun onResume() {
        super.onResume()
        viewModel.refreshPermissions()
        // The bus sees the UI as visible only between resume and pause; the flag is cleared before
        // super.onPause.
        DetectionBus.setUiVisible(true)
    }

    override fun onPause() {
        DetectionBus.setUiVisible(false)
        super.onPause()
    }

    private fun onToggleListening() {
        val permissions = viewModel.permissions.value
        // Permissions are checked only when starting. A running engine is always toggled off, even
        // if microphone access was revoked meanwhile.
        if (!viewModel.engine.value.running && !permissions.canStart) {
            requestRuntimePermissions()
        } else {
            viewModel.toggleService()
        }
    }

    private fun requestRuntimePermissions() {
        val permissions = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            // POST_NOTIFICATIONS is a runtime permission only from API 33, so older devices are
            // asked for RECORD_AUDIO alone.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }.toTypedArray()
        permissionLauncher.launch(permissions)
    }

    private fun requestCallPermission() {
        callPermissionLauncher.launch(Manifest.permission.CALL_PHONE)
    }

    private fun openBatterySettings() {
        // This action opens the general battery optimization list without a package URI, while the
        // fallback opens this app's own details page.
        val requestIntent = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            appUri()
        )
        startActivitySafely(requestIntent, fallback)
    }

    private fun openOverlaySettings() {
        val requestIntent = Intent(
            Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            appUri()
        )
        val fallback = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            appUri()
        )
        startActivitySafely(requestIntent, fallback)
    }

    /**
     * The "package" scheme URI targets this app in the overlay and app details screens.
     */
    private fun appUri(): Uri = Uri.fromParts("package", packageName, null)

    // Falls back to the second intent if the first cannot be started; failures of the fallback are ignored.
    private fun startActivitySafely(primary: Intent, fallback: Intent) {
        runCatching { startActivity(primary) }.getOrElse {
            runCatching { startActivity(fallback) }
        }
    }
}
