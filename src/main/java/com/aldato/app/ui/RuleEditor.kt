/*
 * Compose UI for listing and editing sound-triggered rules. RuleCard shows one rule as a tappable
 * summary with an enable switch, and it reports taps and toggles to the caller without changing
 * anything itself. RuleEditorDialog edits a local draft copy of a rule through radio rows, clap
 * tiles and text fields. It checks that draft against existing rules for clap-count and phrase
 * collisions, and it enables Save only when there is no collision and the draft is complete. Save
 * and voiceprint recording both pass a trimmed copy of the draft to callbacks, so storing the rule
 * is left to the caller.
 */
package com.aldato.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.FlashlightOn
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.NotificationsActive
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material.icons.rounded.Vibration
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.aldato.app.R
import com.aldato.app.data.ActionType
import com.aldato.app.data.PhraseMatcher
import com.aldato.app.data.Rule
import com.aldato.app.data.ScreenCondition
import com.aldato.app.data.TriggerType

/**
 * The card is drawn at half opacity while the rule is disabled. Tapping the card calls onClick,
 * while the switch calls onToggle separately with the new checked state.
 */
@Composable
fun RuleCard(rule: Rule, onToggle: (Boolean) -> Unit, onClick: () -> Unit) {
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(
                alpha = if (rule.enabled) 1f else 0.5f,
            ),
        ),
    ) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            TriggerBadge(rule)
            Spacer(Modifier.width(16.dp))
            // The weight(1f) makes the text column take all leftover width, which keeps the switch
            // pinned to the right edge however long the phrase or phone number is.
            Column(modifier = Modifier.weight(1f)) {
                // Only VOICE rules show their phrase here, in quotes, as the heading line.
                // VOICEPRINT and CLAPS rules skip it, so the action summary becomes the heading.
                if (rule.trigger == TriggerType.VOICE) {
                    Text("“${rule.phrase}”", style = MaterialTheme.typography.titleSmall)
                    Spacer(Modifier.height(2.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(iconFor(rule.action), contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    // The action line uses the heading style unless a quoted phrase above already
                    // serves as the heading, in which case it drops to body text.
                    Text(
                        actionSummary(rule),
                        style = if (rule.trigger == TriggerType.VOICE) MaterialTheme.typography.bodyMedium
                        else MaterialTheme.typography.titleSmall,
                    )
                }
                // The condition label always shows as a third, muted line, whatever the trigger.
                Text(
                    stringResource(rule.condition.labelRes),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The switch is controlled by rule.enabled, so it only flips once the caller passes
            // back an updated rule.
            Switch(checked = rule.enabled, onCheckedChange = onToggle)
        }
    }
}

/**
 * Builds the action label and adds " · " plus the phone number, but only when the action needs a
 * number and the stored number is neither null nor blank. A CALL_PHONE rule with a null number
 * therefore shows just its label.
 */
@Composable
private fun actionSummary(rule: Rule): String = buildString {
    append(stringResource(rule.action.labelRes))
    if (rule.action.needsPhoneNumber && !rule.phoneNumber.isNullOrBlank()) {
        append(" · ").append(rule.phoneNumber)
    }
}

/**
 * Draws a 44dp primary-colored circle that shows the clap count as a digit for clap rules, or an
 * icon for spoken triggers.
 */
@Composable
private fun TriggerBadge(rule: Rule) {
    Box(
        modifier = Modifier.size(44.dp).clip(CircleShape).background(MaterialTheme.colorScheme.primary),
        contentAlignment = Alignment.Center,
    ) {
        // This `when` covers every TriggerType, so any new trigger type needs a branch here before
        // the code compiles.
        when (rule.trigger) {
            TriggerType.CLAPS -> Text(
                rule.claps.toString(),
                color = MaterialTheme.colorScheme.onPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge,
            )
            // Spoken triggers show an icon instead of the clap count.
            TriggerType.VOICE -> Icon(Icons.Rounded.RecordVoiceOver, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(22.dp))
            // Voiceprint rules use the microphone icon, which sets them apart from phrase rules at
            // a glance.
            TriggerType.VOICEPRINT -> Icon(Icons.Rounded.Mic, contentDescription = null, tint = MaterialTheme.colorScheme.onPrimary, modifier = Modifier.size(22.dp))
        }
    }
}

/**
 * Edits a copy of rule and calls onSave, onDelete or onRecordVoiceprint. existingRules is used
 * both to decide whether the rule is new and to detect collisions with other rules.
 */
@Composable
fun RuleEditorDialog(
    rule: Rule,
    existingRules: List<Rule>,
    onDismiss: () -> Unit,
    onSave: (Rule) -> Unit,
    onDelete: () -> Unit,
    onRecordVoiceprint: (Rule) -> Unit,
) {
    // The draft is rebuilt from rule whenever rule.id or rule.hasVoiceprint changes. For example,
    // when the caller passes back a rule whose voiceprint flag has changed after recording, the
    // draft resets to that incoming rule and drops any edits it does not carry.
    var draft by remember(rule.id, rule.hasVoiceprint) { mutableStateOf(rule) }
    // A rule whose id is absent from existingRules counts as new. That choice sets the dialog
    // title and hides the delete button.
    val isNew = existingRules.none { it.id == rule.id }

    // A clap conflict is another clap rule with the same count whose condition overlaps the
    // draft's condition. The draft's own stored copy is skipped by id. For example, an existing
    // 3-clap ALWAYS rule blocks any 3-clap draft, but does not block a 2-clap one.
    val duplicate = draft.trigger == TriggerType.CLAPS &&
        existingRules.any { other ->
            other.id != draft.id && other.trigger == TriggerType.CLAPS &&
                other.claps == draft.claps && overlaps(other.condition, draft.condition)
        }
    // Two rules may not share the same spoken trigger either.
    val duplicateVoice = draft.trigger != TriggerType.CLAPS && draft.phrase.isNotBlank() &&
        existingRules.any { other ->
            other.id != draft.id && other.trigger == draft.trigger &&
                PhraseMatcher.normalize(other.phrase) == PhraseMatcher.normalize(draft.phrase)
        }
    // Phrase collisions are checked only against rules of the same trigger type, so a VOICE rule
    // and a VOICEPRINT rule may share a phrase. Phrases are compared after
    // PhraseMatcher.normalize, and conditions are ignored. A blank phrase never counts as a
    // collision and is left for isComplete to reject.
    val conflict = duplicate || duplicateVoice

    // Save passes the trimmed draft and stays disabled while there is any collision or the draft
    // is incomplete. Cancel and tapping outside both call onDismiss, which discards the draft.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { onSave(draft.trimmed()) },
                enabled = !conflict && draft.isComplete,
            ) { Text(stringResource(R.string.save)) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(R.string.cancel)) } },
        title = { Text(stringResource(if (isNew) R.string.rule_new else R.string.rule_edit)) },
        text = {
            Column(
                modifier = Modifier.heightIn(max = 460.dp).verticalScroll(rememberScrollState()),
            ) {
                // The dialog body is capped at 460dp and scrolls, so the full list of trigger,
                // action and condition options fits on short screens.
                Text(stringResource(R.string.rule_trigger), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                // Switching trigger only changes draft.trigger. Claps and phrase keep their
                // values, so switching back restores what was entered before.
                TriggerType.entries.forEach { type ->
                    OptionRow(
                        selected = draft.trigger == type,
                        title = stringResource(type.labelRes),
                        subtitle = stringResource(type.descriptionRes),
                        icon = null,
                        onClick = { draft = draft.copy(trigger = type) },
                    )
                }

                Spacer(Modifier.height(16.dp))
                when (draft.trigger) {
                    TriggerType.CLAPS -> {
                        Text(stringResource(R.string.rule_claps), style = MaterialTheme.typography.titleSmall)
                        Spacer(Modifier.height(8.dp))
                        // Only counts 2 to 5 can be picked here. A stored count outside that range
                        // shows no tile as selected until one is tapped.
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            (Rule.MIN_CLAPS..Rule.MAX_CLAPS).forEach { n ->
                                ClapOption(n, selected = draft.claps == n, onClick = { draft = draft.copy(claps = n) })
                            }
                        }
                    }
                    TriggerType.VOICE -> {
                        // The phrase is stored exactly as typed. Trimming happens only when the
                        // draft is saved or sent for recording.
                        OutlinedTextField(
                            value = draft.phrase,
                            onValueChange = { draft = draft.copy(phrase = it) },
                            label = { Text(stringResource(R.string.rule_phrase)) },
                            placeholder = { Text(stringResource(R.string.rule_phrase_hint)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(stringResource(R.string.rule_phrase_help), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    TriggerType.VOICEPRINT -> {
                        // Voiceprint rules reuse the phrase field as the command's name, and that
                        // name is what the duplicate check compares.
                        OutlinedTextField(
                            value = draft.phrase,
                            onValueChange = { draft = draft.copy(phrase = it) },
                            label = { Text(stringResource(R.string.rule_name)) },
                            placeholder = { Text(stringResource(R.string.rule_name_hint)) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth(),
                        )
                        Spacer(Modifier.height(4.dp))
                        Text(stringResource(R.string.rule_name_help), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                        Spacer(Modifier.height(8.dp))
                        // The checkmark reflects draft.hasVoiceprint, which only changes when the
                        // caller supplies a new rule, because of the remember keys.
                        if (draft.hasVoiceprint) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(18.dp))
                                Spacer(Modifier.width(8.dp))
                                Text(stringResource(R.string.rule_voiceprint_ready), style = MaterialTheme.typography.bodyMedium)
                            }
                        }
                        // Recording needs a non-blank name and passes a trimmed copy of the draft
                        // to the caller. The button label switches to re-record once a voiceprint
                        // exists.
                        TextButton(onClick = { onRecordVoiceprint(draft.trimmed()) }, enabled = draft.phrase.isNotBlank()) {
                            Icon(Icons.Rounded.Mic, contentDescription = null, modifier = Modifier.size(18.dp))
                            Spacer(Modifier.width(8.dp))
                            Text(stringResource(if (draft.hasVoiceprint) R.string.rule_rerecord else R.string.rule_record_command))
                        }
                    }
                }

                Spacer(Modifier.height(20.dp))
                Text(stringResource(R.string.rule_action), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                // Each action row also shows the same icon that RuleCard uses for that action.
                ActionType.entries.forEach { type ->
                    OptionRow(
                        selected = draft.action == type,
                        title = stringResource(type.labelRes),
                        subtitle = stringResource(type.descriptionRes),
                        icon = iconFor(type),
                        onClick = { draft = draft.copy(action = type) },
                    )
                }
                // The phone field appears only for actions that need a number. A number typed
                // earlier stays in the draft even after switching to an action that does not use
                // it.
                if (draft.action.needsPhoneNumber) {
                    Spacer(Modifier.height(12.dp))
                    // A null number is shown as an empty field. Clearing the field stores an empty
                    // string, which trimmed later turns back into null.
                    OutlinedTextField(
                        value = draft.phoneNumber ?: "",
                        onValueChange = { draft = draft.copy(phoneNumber = it) },
                        label = { Text(stringResource(R.string.rule_phone)) },
                        placeholder = { Text(stringResource(R.string.rule_phone_hint)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }

                Spacer(Modifier.height(20.dp))
                Text(stringResource(R.string.rule_condition), style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(4.dp))
                // Condition rows have no subtitle or icon. The selected condition feeds the
                // overlaps check used for clap conflicts.
                ScreenCondition.entries.forEach { condition ->
                    OptionRow(
                        selected = draft.condition == condition,
                        title = stringResource(condition.labelRes),
                        subtitle = null,
                        icon = null,
                        onClick = { draft = draft.copy(condition = condition) },
                    )
                }

                // Only one error shows at a time, in this order: clap conflict, then phrase
                // conflict, then incomplete draft. This matches the conditions that disable Save.
                val message = when {
                    duplicate -> stringResource(R.string.rule_conflict)
                    duplicateVoice -> stringResource(R.string.rule_conflict_phrase)
                    !draft.isComplete -> stringResource(R.string.rule_incomplete)
                    else -> null
                }
                if (message != null) {
                    Spacer(Modifier.height(12.dp))
                    Text(message, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
                }

                // Delete is offered only for rules already in existingRules. onDelete takes no
                // argument, so the caller must track which rule the dialog is editing.
                if (!isNew) {
                    Spacer(Modifier.height(8.dp))
                    TextButton(onClick = onDelete) {
                        Text(stringResource(R.string.rule_delete), color = MaterialTheme.colorScheme.error)
                    }
                }
            }
        },
    )
}

/**
 * Trims the phrase and phone number, and turns a blank number into null. For example, " 123 "
 * becomes "123" and "   " becomes null.
 */
private fun Rule.trimmed(): Rule = copy(phrase = phrase.trim(), phoneNumber = phoneNumber?.trim()?.ifBlank { null })

/**
 * Draws a 48dp rounded tile holding the count. Its colors swap to primary and onPrimary when
 * selected. It is a plain clickable, not a radio-style selectable.
 */
@Composable
private fun ClapOption(count: Int, selected: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                if (selected) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.surfaceVariant,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            count.toString(),
            color = if (selected) MaterialTheme.colorScheme.onPrimary else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}

/**
 * Shows a radio button, an optional icon, a title and an optional subtitle in one row. Both the
 * whole row and the radio button call the same onClick.
 */
@Composable
private fun OptionRow(selected: Boolean, title: String, subtitle: String?, icon: ImageVector?, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().selectable(selected = selected, onClick = onClick).padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selected, onClick = onClick)
        if (icon != null) {
            Icon(icon, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            if (subtitle != null) {
                Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * ALWAYS overlaps every condition, and any other condition overlaps only itself. For example,
 * ALWAYS paired with anything gives true, while two different non-ALWAYS conditions give false.
 */
private fun overlaps(a: ScreenCondition, b: ScreenCondition): Boolean =
    a == ScreenCondition.ALWAYS || b == ScreenCondition.ALWAYS || a == b

/**
 * Maps each action to its icon. The `when` covers every ActionType, so a new action needs an icon
 * here before the code compiles.
 */
private fun iconFor(action: ActionType): ImageVector = when (action) {
    ActionType.WAKE_SCREEN -> Icons.Rounded.PhoneAndroid
    ActionType.TOGGLE_FLASHLIGHT -> Icons.Rounded.FlashlightOn
    ActionType.CALL_PHONE -> Icons.Rounded.Call
    ActionType.FIND_PHONE -> Icons.Rounded.NotificationsActive
    ActionType.VIBRATE -> Icons.Rounded.Vibration
    ActionType.MEDIA_PLAY_PAUSE -> Icons.Rounded.PlayArrow
    ActionType.MEDIA_NEXT -> Icons.Rounded.SkipNext
    ActionType.MEDIA_PREVIOUS -> Icons.Rounded.SkipPrevious
}
