package com.aldato.app

import com.aldato.app.data.RuleRepository

/** Olvida la instancia unica para que la siguiente lea las preferencias de la app de esta prueba. */
fun resetRuleRepository() {
    RuleRepository::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
}
