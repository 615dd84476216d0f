package be.velsavia.tehanu.view.model

import be.velsavia.tehanu.view.UserInput
import be.velsavia.tehanu.view.ui.Field

import org.joda.time.format.DateTimeFormat

/**
 * Creates a new field which expects a date time as an input.
 *
 * @param description The help message to be sent before receiving the input.
 * @param format The desired format to support, by default is `dd/MM/YYYY`.
 */
fun UserInput.dateTime(
        description: String,
        format: String = "dd/MM/YYYY"
): Field {
    return field(description) {
        // One formatter per field, shared by the value builder and the validator so both accept
        // the same pattern.
        val formatter = DateTimeFormat.forPattern(format)

        // Only the last raw value is parsed; earlier answers are ignored.
        resolveValue { rawValues ->
            formatter.parseDateTime(rawValues.last().toString())
        }
        // The parse runs only to reject bad input, and the error is rethrown with a message naming
        // the expected format.
        validator { value ->
            try {
                formatter.parseDateTime(value.toString())
            } catch (cause: IllegalArgumentException) {
                throw IllegalArgumentException(
                        "El formato no es válido, el campo tiene que tener el " +
                                "siguiente formato: $format"
                )
            }
        }
    }
}
