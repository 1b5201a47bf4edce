package com.aldato.app

import android.app.Application

import com.aldato.app.data.RuleRepository

/** Inicializa el repositorio al arrancar el proceso. */
class SonidoApp : Application() {
    /**
     * Called only for its side effect at process start; the returned value is discarded.
     */
    override fun onCreate() {
        super.onCreate()
        RuleRepository.get(this)
    }
}
