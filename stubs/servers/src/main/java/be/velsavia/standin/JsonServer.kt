// Part of the stand-ins of the chat services' servers: a small JSON-over-HTTP server on localhost
// (the JDK's HttpServer) that both stand-ins are built on.
package be.velsavia.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.Executors

val mapper = jacksonObjectMapper()

fun json(vararg fields: Pair<String, Any?>): ObjectNode = mapper.valueToTree(mapOf(*fields))

/**
 * Answers each path with the JSON its route gives for the request's params: query string, form or
 * JSON body, all read as one object.
 */
abstract class JsonServer(port: Int) {
    protected val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    private val http = HttpClient.newHttpClient()
    val port: Int get() = server.address.port

    /** Routes by the last part of the path, such as "chat.postMessage" or "sendMessage". */
    abstract fun route(name: String, params: ObjectNode): JsonNode

    fun start(): JsonServer {
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { exchange ->
            val body = exchange.requestBody.bufferedReader().readText()
            val params = if (body.trimStart().startsWith("{")) mapper.readTree(body) as ObjectNode
            else form(listOfNotNull(exchange.requestURI.rawQuery, body).joinToString("&"))
            val answer = synchronized(this) {
                try {
                    route(exchange.requestURI.path.substringAfterLast("/"), params)
                } catch (cause: Exception) {
                    json("ok" to false, "error" to cause.message)
                }
            }
            val bytes = mapper.writeValueAsBytes(answer)
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    open fun stop() = server.stop(0)

    /** Posts a form to the bot, without waiting: the bot may call back while it handles it. */
    protected fun postForm(url: String, form: String, vararg headers: Pair<String, String>) {
        http.sendAsync(
            HttpRequest.newBuilder(URI(url)).header("Content-Type", "application/x-www-form-urlencoded")
                .apply { headers.forEach { (name, value) -> header(name, value) } }
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(),
            HttpResponse.BodyHandlers.discarding()
        )
    }

    private fun form(text: String): ObjectNode = mapper.createObjectNode().apply {
        text.split("&").filter { it.isNotEmpty() }.forEach {
            put(URLDecoder.decode(it.substringBefore("="), Charsets.UTF_8), URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8))
        }
    }
}
