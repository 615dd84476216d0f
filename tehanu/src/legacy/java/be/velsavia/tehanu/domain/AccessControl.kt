/*
 * Tracks chats, users, chat membership and per-chat role assignments, and answers permission
 * questions against roles defined in BotConfig. All four collections are read and written through
 * delegates obtained from memory.slot with empty defaults, and every update builds a new list or
 * map and assigns it back instead of mutating in place. Incoming messages go through
 * addUserIfRequired, which registers an unknown sender and chat and records membership. assign and
 * drop rewrite a user's role entry for one chat, and checkPermissions resolves those role names
 * into permissions.
 */
package be.velsavia.tehanu.domain

import be.velsavia.tehanu.config.BotConfig
import be.velsavia.tehanu.domain.model.Chat
import be.velsavia.tehanu.domain.model.ChatType
import be.velsavia.tehanu.domain.model.Role
import be.velsavia.tehanu.domain.model.User
import be.velsavia.tehanu.domain.model.UserRole
import me.ivmg.telegram.entities.Message
import org.slf4j.LoggerFactory
import java.util.UUID

class AccessControl(private val config: BotConfig, memory: Memory) {
  private val logger = LoggerFactory.getLogger(AccessControl::class.java)
  /**
   * Chats are looked up by telegramId (Telegram's chat id) but keyed elsewhere by their own UUID
   * id, which chatsMembers and UserRole.chatId use.
   */
  private val chatsDelegate = memory.slot(CHATS_SLOT, emptyList<Chat>())
  private val chatsMembersDelegate =
      memory.slot(CHATS_MEMBERS_SLOT, emptyMap<UUID, List<Long>>())
  private val usersDelegate = memory.slot(USERS_SLOT, emptyList<User>())
  private val userRolesDelegate = memory.slot(USERS_ROLES_SLOT, emptyMap<Long, Set<UserRole>>())

  private var chats: List<Chat> by chatsDelegate
  private var chatsMembers: Map<UUID, List<Long>> by chatsMembersDelegate
  private var users: List<User> by usersDelegate
  private var userRoles: Map<Long, Set<UserRole>> by userRolesDelegate

  /**
   * A listener with no configured permissions is open to everyone, since both branches of the
   * vararg overload return true for an empty requirement.
   */
  fun checkPermissions(listenerName: String, chat: Chat, user: User): Boolean {
    val requiredPermissions = config
        .findPermissions(listenerName)
        .takeIf { it.isNotEmpty() }
        ?: emptyList()
    logger.info(
        "Checking permissions for user ${chat.userInfo(user)} to execute command $listenerName")
    return checkPermissions(chat, user, *requiredPermissions.toTypedArray())
  }

  /**
   * Global admins always pass, and a user with no role entry in this chat passes only when nothing
   * is required. Otherwise the permissions of all their role names are pooled and must cover every
   * required one. For example, role "mod" granting [ban, mute] passes for [ban] but fails for
   * [ban, kick]. Role names unknown to config add nothing.
   */
  fun checkPermissions(chat: Chat, user: User, vararg requiredPermissions: String): Boolean {
    val isGlobalAdmin = config.isAdmin(user.id)
    // Only the first entry for this chat is read; assign keeps at most one per chat.
    val userRoleInChat = userRoles[user.id]?.find { it.chatId == chat.id }
    return if (isGlobalAdmin || userRoleInChat == null) {
      if (isGlobalAdmin || requiredPermissions.isEmpty()) {
        true
      } else {
        false
      }
    } else {
      val userPermissions = userRoleInChat
          .rolesNames
          .map { config.findRole(it) }
          .flatMap { it?.permissions ?: emptyList() }

      logger.info("Required permissions: ${requiredPermissions.joinToString()}")
      logger.info("User ${chat.userInfo(user)} has permissions: ${userPermissions}")
      userPermissions.containsAll(requiredPermissions.toList())
    }
  }

  /**
   * An id is returned when one entry both belongs to this chat and holds a role flagged admin in
   * config. Global admins from config.isAdmin are not included unless they have such an entry.
   */
  fun getAdminsIds(chat: Chat): List<Long> =
      this.userRoles
          .filterValues { roles ->
            roles.any {
              val isAdmin = it.rolesNames.any { roleName ->
                config.findRole(roleName)?.admin ?: false
              }
              it.chatId == chat.id && isAdmin
            }
          }
          .keys
          .toList()

  /**
   * Replaces rather than merges: the user's existing entry for this chat is removed and the new
   * one added, while entries for other chats are kept.
   */
  fun assign(chat: Chat, user: User, rolesNames: Set<String>) {
    logger.info("Setting roles for user ${chat.userInfo(user)}: $rolesNames")

    val newUserRole = UserRole.new(chat.id, rolesNames)
    val otherRolesInThisUser = userRoles[user.id]
        ?.filter { it.chatId != chat.id }
        ?.toSet()
        ?: emptySet()
    val changeInRole =
        user.id to otherRolesInThisUser + newUserRole
    userRoles = userRoles + changeInRole
  }

  /**
   * The user's private chat is the one whose telegramId equals the user id, created by addUserChat
   * if absent.
   */
  fun assign(user: User, rolesNames: Set<String>) {
    val chat = this.chats.find { it.telegramId == user.id } ?: addUserChat(user)
    assign(chat, user, rolesNames)
  }

  /**
   * The user key stays in the map, possibly with an empty set.
   */
  fun drop(chat: Chat, user: User) {
    logger.info("Removing roles from user ${chat.userInfo(user)}")
    val otherRolesInThisUser = userRoles[user.id]
        ?.filter { it.chatId != chat.id }
        ?.toSet()
        ?: emptySet()
    val changeInRole = user.id to otherRolesInThisUser
    userRoles = userRoles + changeInRole
  }

  fun drop(user: User) {
    val chat = this.chats.find { it.telegramId == user.id } ?: addUserChat(user)
    drop(chat, user)
  }

  fun addChatIfRequired(message: Message): Chat {
    return findChat(message.chat.id) ?: addChat(message)
  }

  /**
   * A message with no sender matches no stored user and makes addUser throw. The user is added to
   * the chat's member list at most once.
   */
  fun addUserIfRequired(message: Message): User {
    val user = this.users.find { it.id == message.from?.id } ?: addUser(message)
    val chat = addChatIfRequired(message)
    val chatMembers = chatsMembers[chat.id] ?: emptyList()

    if (!chatMembers.contains(user.id)) {
      val entry = chat.id to (chatMembers + user.id)
      chatsMembers = chatsMembers + entry
    }

    return user
  }

  fun findChat(chatId: Long): Chat? = chats.find { it.telegramId == chatId }

  fun findChatById(id: UUID): Chat? = chats.find { it.id == id }

  fun findUserByName(userName: String): User? = this.users.find { it.userName == userName }

  fun findUserById(id: Long): User? = this.users.find { it.id == id }

  /**
   * Members are recorded only by addUserIfRequired after the user is stored. An id with no stored
   * user makes the non-null assertion throw.
   */
  fun listUsers(chatId: UUID): List<User> {
    val usersIds = this.chatsMembers[chatId] ?: emptyList()
    return usersIds.map { findUserById(it)!! }
  }

  fun listChats(): List<Chat> = this.chats.toList()

  fun listRoles(): List<Role> = config.roles

  private fun addChat(message: Message): Chat {
    val newChat = Chat.new(
        telegramId = message.chat.id,
        chatType = ChatType.from(message.chat.type),
        title = message.chat.title,
        description = message.chat.description)

    logger.info("Adding new chat $newChat")
    this.chats = this.chats + newChat
    return newChat
  }

  /**
   * The telegramId is set to the user id so that assign(user) and drop(user) find this chat again.
   */
  private fun addUserChat(user: User): Chat {
    val newChat = Chat.new(
        user.id,
        ChatType.PRIVATE,
        user.userName,
        "Chat with ${user.firstName} ${user.lastName}")
    logger.info("Adding new user chat $newChat")
    this.chats = this.chats + newChat
    return newChat
  }

  private fun addUser(message: Message): User {
    val from = message.from ?: throw RuntimeException("User id not found")
    val newUser = User(
        id = from.id,
        userName = from.username,
        firstName = from.firstName,
        lastName = from.lastName)
    logger.info("Adding new user $newUser")
    this.users = this.users + newUser
    return newUser
  }

  private fun Chat.userInfo(user: User): String {
    return "$user on chat $this"
  }

  companion object {
    /**
     * These strings name the Memory slots; changing one makes the class read a different,
     * initially empty slot.
     */
    const val USERS_SLOT = "users"
    private const val CHATS_SLOT = "chats"
    private const val CHATS_MEMBERS_SLOT = "chats_members"
    private const val USERS_ROLES_SLOT = "users_roles"
  }
}
