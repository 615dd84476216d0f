/*
 * Builds a field with one keyboard button per constant of T, each titled and valued by the
 * constant's name.
 */
package be.velsavia.tehanu.view.model

import be.velsavia.tehanu.view.UserInput
import be.velsavia.tehanu.view.ui.keyboard

/**
 * Creates a field which expects an enum as input.
 */
inline fun <reified T : Enum<T>> UserInput.enumeration(
        description: String,
        validationMessage: String
) = field(description) {
    keyboard {
        enumValues<T>().forEach { value ->
            button(value.name, value.name)
        }
    }
    // Text must equal a constant name exactly, case included, or it is rejected with
    // validationMessage.
    validator { selectedValue ->
        if (enumValues<T>().none { it.name == selectedValue }) {
            throw IllegalArgumentException(validationMessage)
        }
    }
}
