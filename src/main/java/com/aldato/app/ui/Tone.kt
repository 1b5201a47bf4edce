package com.aldato.app.ui

/** Severity of a condition shown to the user. */
enum class Tone { ERROR, WARNING, NEUTRAL }
