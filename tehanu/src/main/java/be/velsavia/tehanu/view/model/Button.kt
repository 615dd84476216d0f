/*
 * Models a keyboard button with a random id, a title that can change, a fixed value and a
 * free-form key/value map. The button counts as active only while an onClick callback is set and
 * release has not been called. alert and notify pass straight to the owning UserInput.
 */
package be.velsavia.tehanu.view.model

import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.view.UserInput

import java.util.UUID

/**
 * It holds the configurations for a button inside a keyboard.
 */
class Button(
        val id: UUID,
        var title: String,
        private val userInput: UserInput,
        private val value: Any
) {

    private val data = mutableMapOf<String, Any>()
    private var onClick: ((User) -> Unit)? = null
    private var done = false

    fun <T> value(): T = value as T

    fun has(key: String) = data.containsKey(key)
    fun <T> get(key: String) = data[key] as T
    /**
     * The default is returned only when the key is absent, not when the stored value has another
     * type.
     */
    fun <T> get(key: String, defaultValue: T) = (data as Map<String, T>).getOrDefault(key, defaultValue)

    operator fun set(key: String, value: Any): Button {
        data[key] = value
        return this
    }

    fun changeTitle(newTitle: String): Button {
        title = newTitle
        return this
    }

    fun onClick(callback: (from: User) -> Unit) : Button {
        onClick = callback
        return this
    }

    fun release(): Button {
        done = true
        return this
    }

    fun click(from: User) {
        onClick?.invoke(from)
    }

    fun isActive() = onClick != null && !done

    fun alert(message: String) {
        userInput.alert(message)
    }

    fun notify(message: String) {
        userInput.notify(message)
    }

    companion object {
        fun new(userInput: UserInput, title: String, value: Any): Button {
            // Each call makes a fresh random UUID, and Field.hasButton and findButton match
            // against it.
            val uuid = UUID.randomUUID()
            return Button(
                id = uuid,
                title = title,
                userInput = userInput,
                value = value
            )
        }
    }

}
