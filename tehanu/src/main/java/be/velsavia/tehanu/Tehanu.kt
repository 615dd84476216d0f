/*
 * Builds one fixed set of shared services per instance and hands them out by type. On start, it
 * reads each handler object's member functions by reflection, turns every function marked with the
 * handler annotation into an UpdateHandler with its triggers and optional security, and registers
 * them on the one dispatcher the services share. The instance is set on BotAware objects before
 * any lifecycle hook runs.
 */
package be.velsavia.tehanu

import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.acl.HandlerSecurity
import be.velsavia.tehanu.annotations.Handler
import be.velsavia.tehanu.annotations.InlineQueryHandler
import be.velsavia.tehanu.annotations.Security
import be.velsavia.tehanu.annotations.Trigger
import be.velsavia.tehanu.clients.Client
import be.velsavia.tehanu.clients.UpdateContext
import be.velsavia.tehanu.clients.UpdateDispatcher
import be.velsavia.tehanu.clients.UpdateHandler
import be.velsavia.tehanu.clients.UserInputManager
import be.velsavia.tehanu.clients.model.TriggerGroup
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.i18n.Language
import be.velsavia.tehanu.i18n.MessageSource
import be.velsavia.tehanu.media.MediaManager
import be.velsavia.tehanu.messages.TextTrigger
import be.velsavia.tehanu.store.Memory
import be.velsavia.tehanu.support.TriggerSupport
import be.velsavia.tehanu.view.PreconditionResolver
import org.slf4j.LoggerFactory
import java.lang.reflect.InvocationTargetException
import kotlin.reflect.KClass
import kotlin.reflect.full.companionObjectInstance
import kotlin.reflect.full.findAnnotation
import kotlin.reflect.full.memberFunctions
import kotlin.reflect.jvm.javaMethod

/**
 * The framework's start. It creates the services and serves them to the clients, handlers and
 * components through [serviceProvider]; [start] reads the handlers and starts the clients.
 */
class Tehanu(
    securityConfig: SecurityConfig,
    memory: Memory = Memory(),
    private val language: Language = Language.ENGLISH
) {
    private val logger = LoggerFactory.getLogger(Tehanu::class.java)
    private val dispatcher = UpdateDispatcher()
    /**
     * AccessControl is built over the same memory and security config that are also listed, and
     * the same dispatcher backs the precondition resolver, so every lookup finds shared instances.
     */
    private val services: List<Any> = AccessControl(securityConfig, memory).let { accessControl ->
        listOf(
            memory, securityConfig, accessControl, MessageSource(), MediaManager(), dispatcher,
            UserInputManager(PreconditionResolver(dispatcher))
        )
    }

    val serviceProvider: BotServiceProvider = object : BotServiceProvider() {
        // Returns the first listed service that is an instance of the type, so list order decides
        // ties: asking for Any returns memory. An unregistered type throws.
        override fun <T : Any> getService(type: KClass<T>): T =
            services.filterIsInstance(type.java).firstOrNull()
                ?: throw IllegalArgumentException("service not found: ${type.qualifiedName}")
    }

    fun <T : Any> getService(type: KClass<T>): T = serviceProvider.getService(type)

    /**
     * Adds the handler functions of [handlers] to the dispatcher, gives this instance to every
     * [BotAware], then starts the clients between the [BotApplication] hooks.
     */
    fun start(clients: List<Client>, handlers: List<Any>, components: List<Any> = emptyList()) {
        val everything = clients + handlers + components
        // Handlers are registered before any client is started below, so a client's first update
        // can already find its handler.
        dispatcher.addHandlers(handlers.flatMap(::readHandlers))
        everything.filterIsInstance<BotAware>().forEach { it.tehanu = this }
        val applications = everything.filterIsInstance<BotApplication>()
        applications.forEach { it.initialize() }
        // Clients start one by one in list order; if a start throws, the later clients and the
        // ready and start hooks are skipped.
        clients.forEach {
            logger.info("starting client ${it.name}")
            it.start()
        }
        // ready runs on every application before any start runs.
        applications.forEach { it.ready() }
        applications.forEach { it.start() }
    }

    /**
     * Each `@Handler` function becomes a handler; with no `@Trigger`, a text message whose first
     * word is the handler's name starts it.
     */
    private fun readHandlers(handlerObject: Any): List<UpdateHandler> =
        handlerObject::class.memberFunctions.mapNotNull { function ->
            val handler = function.findAnnotation<Handler>() ?: return@mapNotNull null
            val method = requireNotNull(function.javaMethod)
            // Each Trigger annotation's type needs a companion that is a TriggerSupport, or the
            // cast throws, including when there is no companion.
            val triggers = method.getAnnotationsByType(Trigger::class.java).map {
                (it.type.companionObjectInstance as TriggerSupport).new(handler.name, it)
            }.ifEmpty {
                // The name is escaped so characters such as dots match literally; the optional
                // tail must begin with whitespace, and DOT_MATCHES_ALL lets it span lines.
                val firstWord = Regex.escape(handler.name) + "(\\s.*)?"
                listOf(TextTrigger.new(handler.name, regex = Regex(firstWord, RegexOption.DOT_MATCHES_ALL)))
            }
            // Without a Security annotation, security stays null and exec skips the permission
            // check.
            UpdateHandler(
                name = handler.name,
                messageSource = getService(MessageSource::class),
                triggers = TriggerGroup(handler.condition, triggers),
                language = language,
                security = function.findAnnotation<Security>()?.let(::readSecurity),
                inlineQuery = function.findAnnotation<InlineQueryHandler>() != null
            ) { context: UpdateContext ->
                try {
                    // Reflection wraps what the handler throws, so unwrapping lets callers see the
                    // handler's own exception type.
                    method.invoke(handlerObject, context)
                } catch (cause: InvocationTargetException) {
                    throw cause.targetException
                }
            }
        }

    /**
     * Role names are resolved while handlers are read, so an unknown role makes start fail with
     * IllegalArgumentException.
     */
    private fun readSecurity(security: Security): HandlerSecurity {
        val securityConfig = getService(SecurityConfig::class)
        return HandlerSecurity(
            accessControl = getService(AccessControl::class),
            securityConfig = securityConfig,
            messageSource = getService(MessageSource::class),
            requiredPermissions = security.requiredPermissions.toList(),
            requiredRoles = security.requiredRoles.map {
                securityConfig.findRole(it) ?: throw IllegalArgumentException("role not found: $it")
            },
            condition = security.condition
        )
    }
}
