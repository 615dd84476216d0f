package be.velsavia.tehanu.example

import be.velsavia.standin.SlackStandIn
import be.velsavia.standin.TelegramStandIn
import be.velsavia.standin.mapper
import com.fasterxml.jackson.databind.JsonNode
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

class ExampleBotTest {
    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed at once so the caller
     * can bind that port.
     */
    private fun freePort() = ServerSocket(0).use { it.localPort }
    private val http = HttpClient.newHttpClient()

    private fun call(url: String, body: String = "{}"): JsonNode = mapper.readTree(http.send(
        HttpRequest.newBuilder(URI(url)).POST(HttpRequest.BodyPublishers.ofString(body)).build(),
        HttpResponse.BodyHandlers.ofString()
    ).body())

    private fun await(read: () -> JsonNode): JsonNode {
        // Up to 100 reads, 100 ms apart, give the bot about 10 seconds; an empty array or object
        // counts as nothing sent yet.
        repeat(100) { read().takeIf { it.size() > 0 }?.let { return it }; Thread.sleep(100) }
        throw AssertionError("nothing sent")
    }

    @Test
    fun `the example bot answers on Telegram and on Slack`(@TempDir dir: File) {
        val interactionPort = freePort()
        val telegram = TelegramStandIn(freePort()).start()
        val slack = SlackStandIn(freePort(), freePort(), "http://localhost:$interactionPort/slack/actions", "example-signing-secret").startAll()
        startExampleBot(mapOf(
            "TELEGRAM_API_URL" to "http://localhost:${telegram.port}/",
            "SLACK_API_URL" to "http://localhost:${slack.port}/api/",
            "SLACK_INTERACTION_PORT" to "$interactionPort",
            "MEMORY_FILE" to File(dir, "memory.json").path
        ))

        call("http://localhost:${telegram.port}/_push",
            """{"message":{"from":{"id":7,"first_name":"Ann","username":"ann"},"chat":{"id":7,"type":"private"},"text":"/me"}}""")
        call("http://localhost:${slack.port}/api/_push",
            """{"type":"message","channel":"C1","user":"U1","user_name":"bob","text":"/me"}""")

        assertEquals("7/ann ; First name: Ann ; Last name: null",
            await { call("http://localhost:${telegram.port}/_sent")["messages"] }[0]["text"].asText())
        // Only the text after the first slash is compared, and the Slack user is named bob because
        // the push gave that as user_name.
        assertEquals("bob ; First name: bob ; Last name: null",
            await { call("http://localhost:${slack.port}/api/_messages") }[0]["text"].asText().substringAfter("/"))
        telegram.stop()
        slack.stop()
    }
}
