// Starts the stand-ins of Telegram's Bot API and of Slack on localhost, with ports from the
// environment.
package be.velsavia.standin

fun main() {
    fun setting(name: String, default: String) = System.getenv(name) ?: default
    val telegram = TelegramStandIn(setting("TELEGRAM_STANDIN_PORT", "8820").toInt()).start()
    val slack = SlackStandIn(
        setting("SLACK_STANDIN_PORT", "8810").toInt(), setting("SLACK_RTM_PORT", "8811").toInt(),
        setting("SLACK_INTERACTION_URL", "http://localhost:8812/slack/actions"),
        setting("SLACK_SIGNING_SECRET", "example-signing-secret")
    ).startAll()
    println("Telegram Bot API stand-in on http://localhost:${telegram.port}/")
    println("Slack stand-in on http://localhost:${slack.port}/api/")
}
