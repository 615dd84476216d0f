/*
 * Builds and starts one Tehanu bot that serves the UserManager commands on a Telegram client and a
 * Slack client, and returns it. Every token, URL, port and file path is read from the settings map
 * through a local lookup that falls back to a default when the key is absent. The Tehanu instance
 * is built before the clients, since both clients take its serviceProvider and UserManager takes
 * its AccessControl service.
 */
package be.velsavia.tehanu.example

import be.velsavia.tehanu.Tehanu
import be.velsavia.tehanu.acl.AccessControl
import be.velsavia.tehanu.acl.model.Role
import be.velsavia.tehanu.clients.slack.InboundMessageFactory
import be.velsavia.tehanu.clients.slack.SlackClient
import be.velsavia.tehanu.clients.telegram.MessageFactory
import be.velsavia.tehanu.clients.telegram.TelegramClient
import be.velsavia.tehanu.command.UserManager
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.store.Memory
import java.io.File

/**
 * An example bot on Telegram and Slack with the user-management commands. Its settings come from
 * [settings]; the defaults point at the stand-ins on localhost.
 */
fun startExampleBot(settings: Map<String, String>): Tehanu {
    fun setting(name: String, default: String) = settings[name] ?: default
    // ADMIN_IDS is split on commas, so "7,9" gives the admins "7" and "9"; with no setting the
    // only admin is "7".
    val securityConfig = SecurityConfig(
        admins = setting("ADMIN_IDS", "7").split(","),
        roles = listOf(
            Role(UserManager.ROLE_ADMIN, "Administrator", listOf(UserManager.MANAGE_USERS), admin = true),
            Role("MANAGER", "User manager", listOf(UserManager.MANAGE_USERS)),
            Role("EDITOR", "Editor", listOf("EDIT")),
            Role("VIEWER", "Viewer", listOf("VIEW"))
        )
    )
    val tehanu = Tehanu(securityConfig, Memory(File(setting("MEMORY_FILE", "tehanu-memory.json"))))
    val telegram = TelegramClient(
        setting("TELEGRAM_TOKEN", "123:example"), "telegram", tehanu.serviceProvider, MessageFactory(),
        setting("TELEGRAM_API_URL", "http://localhost:8820/")
    )
    // SLACK_INTERACTION_PORT goes through toInt, so a value that is not a number throws
    // NumberFormatException before anything is started.
    val slack = SlackClient(
        "slack", tehanu.serviceProvider, setting("SLACK_TOKEN", "xoxb-example"),
        setting("SLACK_SIGNING_SECRET", "example-signing-secret"),
        setting("SLACK_INTERACTION_PORT", "8812").toInt(), setting("SLACK_INTERACTION_PATH", "/slack/actions"),
        InboundMessageFactory(), setting("SLACK_API_URL", "http://localhost:8810/api/")
    )
    tehanu.start(listOf(telegram, slack), listOf(UserManager(tehanu.getService(AccessControl::class))))
    return tehanu
}

fun main() {
    startExampleBot(System.getenv())
}
