/*
 * Turns remote key presses into keyboard and focus actions wherever a (KeyEvent) -> Boolean
 * handler is accepted. Returning true consumes the event, and false passes it on to other
 * handlers.
 */
package com.norvetro.ui

import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.SoftwareKeyboardController

/** Пульт: OK показывает клавиатуру, стрелки перемещают фокус. */
internal class KeyEventHandler(
    private val keyboard: SoftwareKeyboardController?,
    private val focusManager: FocusManager,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down acts, so one press triggers a single action instead of firing again on
        // release. Other event types are never consumed.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.DirectionCenter, Key.Enter -> {
                // With a null controller nothing is shown, yet the key is still reported as
                // consumed.
                keyboard?.show()  // фокус внутри поля — показать клавиатуру
                true
            }
            Key.DirectionUp -> {
                focusManager.moveFocus(FocusDirection.Up); true
            }
            Key.DirectionDown -> {
                focusManager.moveFocus(FocusDirection.Down); true
            }
            Key.DirectionLeft -> {
                focusManager.moveFocus(FocusDirection.Left); true
            }
            Key.DirectionRight -> {
                focusManager.moveFocus(FocusDirection.Right); true
            }
            else -> false
        }
    }
}
