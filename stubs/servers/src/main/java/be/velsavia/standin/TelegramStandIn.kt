// Stand-in of Telegram's Bot API on localhost (Telegram itself cannot be reached here): the methods
// the bot library calls, long polling of getUpdates, and control calls (paths starting with "_") to
// push updates, click inline buttons and read what the bot sent, edited and answered. A pushed
// file's "content" is kept and served under the Bot API's file URL instead of reaching the bot.
package be.velsavia.standin

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

class TelegramStandIn(port: Int) : JsonServer(port) {
    private val updates = mutableListOf<ObjectNode>()
    private val chats = mutableMapOf<Long, JsonNode>()
    private val messages = mutableListOf<ObjectNode>()
    private val callbackAnswers = mutableListOf<ObjectNode>()
    private val inlineAnswers = mutableListOf<ObjectNode>()
    private var lastUpdateId = 0L
    private var lastMessageId = 0L
    private var lastQueryId = 0L
    private val lock = this as java.lang.Object
    private val files = mutableMapOf<String, ByteArray>()

    init {
        server.createContext("/file/") { exchange ->
            val content = synchronized(this) { files[exchange.requestURI.path.substringAfterLast("/")] }
            exchange.sendResponseHeaders(if (content == null) 404 else 200, content?.size?.toLong() ?: -1)
            exchange.responseBody.use { if (content != null) it.write(content) }
        }
    }

    override fun route(name: String, params: ObjectNode): JsonNode = when (name) {
        "getUpdates" -> ok(mapper.valueToTree(pending(params.path("offset").asLong(), params.path("timeout").asLong())))
        "sendMessage", "sendLocation", "sendVoice", "sendPhoto", "sendAudio", "sendVideo", "sendDocument", "sendAnimation" ->
            ok(send(params))
        "editMessageText", "editMessageReplyMarkup" -> ok(edit(params))
        "answerCallbackQuery" -> ok(mapper.valueToTree(callbackAnswers.add(params)))
        "answerInlineQuery" -> ok(mapper.valueToTree(inlineAnswers.add(params)))
        "getFile" -> ok(json("file_id" to params["file_id"], "file_path" to "files/${params["file_id"].asText()}"))
        "_push" -> push(params)
        "_click" -> click(params)
        "_sent" -> json("messages" to messages, "callback_answers" to callbackAnswers, "inline_answers" to inlineAnswers)
        else -> json("ok" to false, "description" to "Not Found: method $name")
    }

    private fun ok(result: JsonNode) = json("ok" to true, "result" to result)

    /** The updates from [offset] on, waiting up to [timeout] seconds for one. */
    private fun pending(offset: Long, timeout: Long): List<ObjectNode> {
        updates.removeIf { it["update_id"].asLong() < offset }
        val end = System.currentTimeMillis() + timeout * 1000
        while (updates.isEmpty() && System.currentTimeMillis() < end) lock.wait(end - System.currentTimeMillis())
        return updates.toList()
    }

    private fun chat(id: Long): JsonNode = chats[id] ?: json("id" to id, "type" to if (id > 0) "private" else "group")

    private fun send(params: ObjectNode): ObjectNode {
        // Any chat_id is accepted, and a chat that was never pushed gets a made-up chat based on
        // the id's sign, whereas Telegram answers a chat the bot cannot reach with an error.
        val message = json("message_id" to ++lastMessageId, "from" to BOT, "date" to now(), "chat" to chat(params["chat_id"].asLong()))
        listOf("text", "caption", "reply_markup", "reply_to_message_id").forEach { key -> params[key]?.let { message.set<JsonNode>(key, it) } }
        MEDIA.filter { params.has(it) }.forEach { kind ->
            val file = json("file_id" to params[kind])
            // Sent files carry only file_id here, whereas Telegram's file objects also carry
            // file_unique_id, and photo sizes also carry width and height.
            message.set<JsonNode>(kind, if (kind == "photo") mapper.createArrayNode().add(file) else file)
        }
        if (params.has("latitude")) message.set<JsonNode>("location", json("latitude" to params["latitude"], "longitude" to params["longitude"]))
        messages.add(message)
        return message
    }

    private fun edit(params: ObjectNode): ObjectNode {
        // The message is matched only by chat_id with message_id; inline_message_id, which
        // Telegram also accepts for edits, is not read here.
        val message = messages.first {
            it["message_id"].asLong() == params["message_id"].asLong() && it["chat"]["id"].asLong() == params["chat_id"].asLong()
        }
        params["text"]?.let { message.set<JsonNode>("text", it) }
        params["reply_markup"]?.let { message.set<JsonNode>("reply_markup", it) }
        return message.put("edit_date", now())
    }

    /**
     * Adds an update as Telegram would send it; a message gets its id and date when it lacks them.
     */
    private fun push(update: ObjectNode): JsonNode {
        update.put("update_id", ++lastUpdateId)
        (update["message"] as? ObjectNode)?.let { message ->
            if (!message.has("message_id")) message.put("message_id", ++lastMessageId)
            if (!message.has("date")) message.put("date", now())
            chats[message["chat"]["id"].asLong()] = message["chat"]
            message.findParents("content").filter { it.has("file_id") }.forEach {
                files[it["file_id"].asText()] = (it as ObjectNode).remove("content").asText().toByteArray()
            }
        }
        (update["inline_query"] as? ObjectNode)?.let { if (!it.has("id")) it.put("id", "${++lastQueryId}") }
        updates.add(update)
        lock.notifyAll()
        return ok(update)
    }

    /**
     * The user "from" clicks the inline button titled "button" on the newest message that has it.
     */
    private fun click(params: ObjectNode): JsonNode {
        val title = params["button"].asText()
        val (message, button) = messages.reversed().firstNotNullOf { message ->
            message["reply_markup"]?.get("inline_keyboard")?.flatten()?.firstOrNull { it["text"].asText().endsWith(title) }
                ?.let { message to it }
        }
        return push(json("callback_query" to json(
            "id" to "${++lastQueryId}", "from" to params["from"], "message" to message, "data" to button["callback_data"]
        )))
    }

    private fun now() = System.currentTimeMillis() / 1000

    companion object {
        val MEDIA = listOf("voice", "photo", "audio", "video", "document", "animation")
        val BOT = json("id" to 1, "is_bot" to true, "first_name" to "Bot", "username" to "tehanu_bot")
    }
}
