package com.aldato.app.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import com.aldato.app.data.RuleRepository

/**
 * Vuelve a escuchar sonidos al arrancar el móvil (si la opción está activa) y
 * también al reinstalar/actualizar la app.
 */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        // Other broadcasts are ignored; only boot and this app's own update restart listening.
        if (action != Intent.ACTION_BOOT_COMPLETED && action != Intent.ACTION_MY_PACKAGE_REPLACED) return

        val repo = RuleRepository.get(context)
        // Both the startOnBoot setting and the stored service switch must be on; either off leaves
        // listening stopped.
        if (repo.config.value.startOnBoot && repo.serviceEnabled) {
            // Encapsulado para que un fallo al arrancar el servicio sólo se
            // registre y no tire el receiver.
            try {
                SoundControlService.start(context)
            } catch (e: Throwable) {
                Log.w(TAG, "No se pudo reanudar la escucha al arrancar", e)
            }
        }
    }

    private companion object {
        const val TAG = "BootReceiver"
    }
}
