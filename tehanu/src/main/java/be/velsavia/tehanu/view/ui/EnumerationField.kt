package be.velsavia.tehanu.view.ui

import be.velsavia.tehanu.view.UserInput

/** Field that offers one button per constant of [T] and only accepts one of their names. */
inline fun <reified T : Enum<T>> UserInput.enumeration(
    description: String,
    validationMessage: String? = null,
    noinline callback: Field.() -> Unit = { }
) = field(description, callback = {
    keyboard {
        // Label and data are both the constant name, so the selected value is that name.
        enumValues<T>().forEach { button(it.name, it.name) }
    }
    validator { selectedValue: Any ->
        if (!enumValues<T>().any { it.name == selectedValue }) {
            // Any other value, such as typed text, is rejected with this message.
            throw IllegalArgumentException(
                validationMessage ?: messages["view-fields-enumeration-validation"]
            )
        }
    }
    callback(this)
})
