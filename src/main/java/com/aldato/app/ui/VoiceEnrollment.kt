/*
 * Shows a dialog that guides recording a set of voice takes for a rule. It is driven only by the
 * passed-in state and three callbacks. VoiceEnrollmentDialog derives busy and saved flags from the
 * phase and uses them to choose buttons and to block dismissal. TakeDots draws one circle per
 * expected take, and EnrollmentLevelBar turns a decibel level into a bar width. Apart from the
 * bar's animation, nothing here holds state, so every change has to come from the caller updating
 * the state after a callback fires.
 */
package com.aldato.app.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.aldato.app.R

/** Diálogo guiado para grabar las muestras de voz de una regla. */
@Composable
fun VoiceEnrollmentDialog(
    state: EnrollmentState,
    onRecord: () -> Unit,
    onRepeat: () -> Unit,
    onFinish: () -> Unit,
) {
    // Busy covers both RECORDING and PROCESSING. While busy, the record button is disabled, the
    // cancel button is hidden and outside dismissal is ignored, so a take in progress cannot be
    // left from the dialog.
    val busy = state.phase == EnrollmentPhase.RECORDING || state.phase == EnrollmentPhase.PROCESSING
    val saved = state.phase == EnrollmentPhase.SAVED

    AlertDialog(
        onDismissRequest = { if (!busy) onFinish() },
        confirmButton = {
            if (saved) {
                // Once saved, the confirm slot finishes instead of recording. onFinish is also
                // used by cancel and by outside dismissal, so the caller gets no signal of which
                // one fired.
                Button(onClick = onFinish) { Text(stringResource(R.string.enroll_done)) }
            } else {
                Button(onClick = onRecord, enabled = !busy) {
                    Icon(Icons.Rounded.Mic, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(8.dp))
                    // The label gets takesDone + 1 and total as format arguments. For example,
                    // with 2 takes done out of 3 it receives 3 and 3, naming the take about to be
                    // recorded.
                    Text(stringResource(R.string.enroll_record_take, state.takesDone + 1, state.total))
                }
            }
        },
        dismissButton = {
            if (saved) {
                // After saving, the dismiss slot offers a repeat. While busy, no dismiss button is
                // shown at all.
                TextButton(onClick = onRepeat) { Text(stringResource(R.string.enroll_repeat)) }
            } else if (!busy) {
                TextButton(onClick = onFinish) { Text(stringResource(R.string.cancel)) }
            }
        },
        title = { Text(stringResource(R.string.enroll_title)) },
        text = {
            Column {
                // The intro text is formatted with the rule's phrase and the total number of
                // takes.
                Text(
                    stringResource(R.string.enroll_intro, state.rule.phrase, state.total),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Spacer(Modifier.height(16.dp))
                // The dots stay visible in every phase, so progress remains on screen during
                // processing and after saving.
                TakeDots(state.takesDone, state.total)
                // The listening label and level bar appear only during RECORDING and animate in
                // and out. The processing row below uses a plain if, so it appears and disappears
                // without animation.
                AnimatedVisibility(visible = state.phase == EnrollmentPhase.RECORDING) {
                    Column {
                        Spacer(Modifier.height(16.dp))
                        Text(
                            stringResource(R.string.enroll_listening),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Spacer(Modifier.height(8.dp))
                        EnrollmentLevelBar(state.levelDb, state.hearing)
                    }
                }
                if (state.phase == EnrollmentPhase.PROCESSING) {
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(
                            stringResource(R.string.enroll_processing),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
                if (saved) {
                    Spacer(Modifier.height(16.dp))
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Rounded.Check, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                        Text(stringResource(R.string.enroll_saved), style = MaterialTheme.typography.bodyMedium)
                    }
                    // The unreliable warning is nested under the saved branch, so it never shows
                    // before the takes are saved, whatever the flag's value.
                    if (state.unreliable) {
                        Spacer(Modifier.height(8.dp))
                        Text(
                            stringResource(R.string.enroll_unreliable),
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // A non-null messageRes is shown in any phase, in the error colour, below all
                // other content.
                state.messageRes?.let { messageRes ->
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(messageRes),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        },
    )
}

@Composable
private fun TakeDots(done: Int, total: Int) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
        // One dot is drawn per expected take, and a total of zero or less draws none. The first
        // done dots are filled and checked. A done value at or above total fills every dot.
        repeat(total) { index ->
            val filled = index < done
            Box(
                modifier = Modifier.size(20.dp)
                    .clip(CircleShape)
                    .background(
                        if (filled) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant
                    ),
                contentAlignment = Alignment.Center,
            ) {
                if (filled) {
                    Icon(
                        Icons.Rounded.Check, null,
                        modifier = Modifier.size(14.dp),
                        tint = MaterialTheme.colorScheme.onPrimary,
                    )
                }
            }
        }
    }
}

/** Barra de nivel de voz durante la grabación, normalizada de -60 a 0 dB. */
@Composable
private fun EnrollmentLevelBar(levelDb: Float, hearing: Boolean) {
    // The level is mapped linearly from -60..0 dB to 0..1: -60 gives 0, -30 gives 0.5 and 0 gives
    // 1. Values outside that range are clamped, and the 80 ms tween smooths jumps between updates.
    val fraction by animateFloatAsState(
        targetValue = ((levelDb + 60f) / 60f).coerceIn(0f, 1f),
        animationSpec = tween(80),
        label = "nivelGrabacion",
    )
    // The hearing flag changes only the colour, not the width.
    val barColor = if (hearing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outline
    Box(
        modifier = Modifier.fillMaxWidth().height(10.dp)
            .clip(RoundedCornerShape(5.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant),
    ) {
        // The inner box fills the fraction of the track's width and is clipped to the same 5 dp
        // radius, so the filled part keeps rounded ends at any level.
        Box(
            modifier = Modifier.fillMaxWidth(fraction)
                .height(10.dp)
                .clip(RoundedCornerShape(5.dp))
                .background(barColor),
        )
    }
}
