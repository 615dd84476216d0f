/*
 * Collects a form's fields, preconditions, help text and feedback for one update, then lets the
 * caller step through the fields one at a time. form() only stores a builder lambda, and
 * renderForm() runs it against this instance, which is where field() and fieldGroup() add to the
 * field list. The field iterator is created on first use, so all fields must be added before
 * hasMoreFields() or nextField() is called. submitIfRequired() runs the stored onSubmit callback
 * once no field reports itself active.
 */
package be.velsavia.tehanu.view

import be.velsavia.tehanu.BotServiceProvider
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.model.Action
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.messages.MessageBuilder
import be.velsavia.tehanu.store.Memory
import be.velsavia.tehanu.support.ObjectMapperFactory
import be.velsavia.tehanu.view.ui.Field
import org.slf4j.LoggerFactory

class UserInput(
  val context: UpdateContext,
  val messages: MessageSource = context.messages,
  val memory: Memory = context.client.serviceProvider.getService(Memory::class),
  val serviceProvider: BotServiceProvider = context.client.serviceProvider
) {
  private val logger = LoggerFactory.getLogger(UserInput::class.java)
  internal val preconditions = mutableListOf<Precondition>()
  private val fields = mutableListOf<Field>()
  private var form: (UserInput) -> Unit = {}
  private var onSubmit: (UpdateContext) -> Unit = {}
  private var helpMessage: MessageBuilder? = null
  private var isAlert = false
  private var feedbackMessage: String? = null
  /**
   * Created once and reused, so the walk is one-way and cannot restart; adding a field after it
   * exists makes a later nextField() throw from the list iterator.
   */
  private val fieldsIterator: Iterator<Field> by lazy { fields.iterator() }
  private var currentField: Field? = null

  fun withHelpMessage(message: MessageBuilder?): UserInput {
    this.helpMessage = message
    return this
  }

  fun getHelpMessage() = helpMessage

  fun hasMoreFields(): Boolean = this.fieldsIterator.hasNext()

  /**
   * Throws NoSuchElementException when no fields remain, so check hasMoreFields() first; the field
   * returned also becomes the current one.
   */
  fun nextField(): Field {
    this.currentField = this.fieldsIterator.next()
    return this.currentField!!
  }

  fun getCurrentField(): Field? {
    return this.currentField
  }

  fun renderForm(): UserInput {
    this.logger.debug("rendering user input")

    this.form.invoke(this)

    return this
  }

  /**
   * With no fields at all, isActive() is false, so the callback runs at once.
   */
  fun submitIfRequired(context: UpdateContext) {
    if (!this.isActive()) {
      this.onSubmit.invoke(context)
    }
  }

  /**
   * A null action never matches; otherwise one accepting field is enough.
   */
  internal fun applies(action: Action?): Boolean {
    return if (action != null) {
      this.fields.any { field -> field.applies(action) }
    } else {
      false
    }
  }

  fun onSubmit(callback: UpdateContext.() -> Unit) {
    this.onSubmit = callback
  }

  fun fieldGroup(callback: (Field) -> Unit): Field {
    val field = Field.group()
    callback.invoke(field)
    this.fields.add(field)

    return field
  }

  fun field(
    helpMessage: String,
    vararg args: String,
    callback: (Field.() -> Unit)? = null
  ): Field {
    val field = Field.new(helpMessage, args.toList())
    callback?.invoke(field)
    this.fields.add(field)

    return field
  }

  fun form(callback: (UserInput) -> Unit) {
    this.form = callback
  }

  fun transitionTo(handlerName: String) = Transition(context, handlerName)

  /**
   * Records nothing itself; preconditions come only from precondition() calls made inside the
   * callback.
   */
  fun preconditions(callback: () -> Unit): UserInput {
    callback.invoke()
    return this
  }

  /**
   * Each call adds one Precondition, built from whatever evaluator and resolver the builder holds
   * after the callback returns.
   */
  fun precondition(callback: (PreconditionBuilder) -> Unit): UserInput {
    val builder = PreconditionBuilder()
    callback.invoke(builder)
    this.preconditions.add(Precondition.new(builder.evaluator, builder.resolver))

    return this
  }

  fun isActive(): Boolean = this.fields.any { field -> field.isActive() }

  fun keepAlive(): Boolean = this.fields.any { field -> field.keepAlive() }
  fun isAlert(): Boolean = this.isAlert
  fun getFeedbackMessage(): String? = this.feedbackMessage

  /**
   * alert() and notify() share one message slot, so the last call wins and sets the flag.
   */
  fun alert(message: String): UserInput {
    this.feedbackMessage = message
    this.isAlert = true

    return this
  }

  fun notify(message: String): UserInput {
    this.feedbackMessage = message
    this.isAlert = false

    return this
  }

  /**
   * Being reified, T is known at run time and can be handed to the mapper as a class.
   */
  inline fun <reified T> parseValue(value: String): T {
    // Written as a JSON string, quotes and backslashes escaped, so the raw value is read as one.
    val json = ObjectMapperFactory.snakeCaseMapper.writeValueAsString(value)
    return ObjectMapperFactory.snakeCaseMapper.readValue(json, T::class.java)
  }
}
