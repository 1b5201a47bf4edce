package com.aldato.app.ui

/** Which permissions and system settings the app currently has. */
data class PermissionState(
    val microphone: Boolean = false,
    val notifications: Boolean = false,
    val batteryUnrestricted: Boolean = false,
    val overlay: Boolean = false,
    val call: Boolean = false,
) {
    /** The engine can start once the microphone is granted. */
    val canStart: Boolean
        get() = microphone
}
