package be.velsavia.tehanu.acl

import be.velsavia.tehanu.acl.model.Role
import be.velsavia.tehanu.acl.model.UserRole
import be.velsavia.tehanu.clients.model.Chat
import be.velsavia.tehanu.clients.model.ChatType
import be.velsavia.tehanu.clients.model.User
import be.velsavia.tehanu.config.SecurityConfig
import be.velsavia.tehanu.store.Memory
import org.slf4j.LoggerFactory
import java.util.UUID

/**
 * Keeps track of chats, users, chat members and users roles,
 * persisting them in memory slots.
 */
class AccessControl(
  private val securityConfig: SecurityConfig,
  memory: Memory
) {
  private val logger = LoggerFactory.getLogger(AccessControl::class.java)
  private val chatsSlot = memory.slot<List<Chat>>(CHATS_SLOT, emptyList())
  private val chatsMembersSlot = memory.slot<Map<UUID, List<Long>>>(CHATS_MEMBERS_SLOT, emptyMap())
  private val usersSlot = memory.slot<List<User>>(USERS_SLOT, emptyList())
  private val userRolesSlot = memory.slot<Map<Long, Set<UserRole>>>(USERS_ROLES_SLOT, emptyMap())

  private var chats by chatsSlot
  private var chatsMembers by chatsMembersSlot
  private var users by usersSlot
  private var userRoles by userRolesSlot

  fun findUserRole(chat: Chat, user: User): UserRole? =
    this.userRoles[user.id]?.find { it.chatId == chat.id }

  /**
   * Unknown role names, where findRole returns null, never count as admin.
   */
  fun getAdminsIds(chat: Chat): List<Long> =
    this
      .userRoles
      .filterValues {
        it.any { userRole ->
          userRole.chatId == chat.id && userRole.rolesNames.any { roleName ->
            securityConfig.findRole(roleName)?.admin == true
          }
        }
      }
      .keys
      .toList()

  /**
   * Set or replace roles for the given user in the given chat.
   *
   * @param chat target chat.
   * @param user target user.
   * @param rolesNames roles names to set.
   */
  fun assign(chat: Chat, user: User, rolesNames: Set<String>) {
    logger.debug("Setting roles for user ${userInfo(chat, user)}: $rolesNames")
    val newUserRole = UserRole.new(chat.id, rolesNames)
    val existingRoles = this.userRoles[user.id]
      ?.filter { it.chatId != chat.id }
      ?.toSet()
      ?: emptySet()

    // Keeps this user's roles in other chats and replaces any entry for this chat, so each chat
    // holds at most one UserRole per user. Assigning a new map goes through the slot delegate's
    // setter.
    this.userRoles = this.userRoles + (user.id to existingRoles + newUserRole)
  }

  /**
   * Set or replace roles for the given user in its private chat.
   *
   * @param clientName target client name.
   * @param user target user.
   * @param rolesNames roles names to set.
   */
  fun assign(clientName: String, user: User, rolesNames: Set<String>) {
    // A private chat is matched by its clientId equal to the user id. If none exists, one is
    // created and stored first.
    val chat = this.chats.find { it.clientId == user.id } ?: addUserChat(clientName, user)

    assign(chat, user, rolesNames)
  }

  /**
   * Remove all roles for the target user in the given chat.
   *
   * @param chat target chat.
   * @param user target user.
   */
  fun drop(chat: Chat, user: User) {
    logger.debug("Removing roles from user ${userInfo(chat, user)}")
    val filteredRoles = this.userRoles[user.id]
      ?.filter { it.chatId != chat.id }
      ?.toSet()
      ?: emptySet()

    // The user's key stays in the map even when the filtered set is empty.
    this.userRoles = this.userRoles + (user.id to filteredRoles)
  }

  /**
   * Remove all roles for the target user on its private chat.
   *
   * @param clientName target client name.
   * @param user target user.
   */
  fun drop(clientName: String, user: User) {
    // Even dropping roles creates and stores the private chat when it is missing.
    val chat = this.chats .find { it.clientId == user.id } ?: addUserChat(clientName, user)

    drop(chat, user)
  }

  /**
   * Chats are deduplicated by clientId, not by their UUID.
   */
  fun addChatIfRequired(chat: Chat): Chat =
    this.findChat(chat.clientId) ?: addChat(chat)

  fun addUserIfRequired(chat: Chat, user: User): User {
    // An already stored user with the same id is kept and returned; the passed user's fields are
    // not saved.
    val finalUser = this.findUserById(user.id) ?: addUser(user)

    return addUserToChat(chat, finalUser)
  }

  fun addUserIfRequired(user: User): User = this.findUserById(user.id) ?: addUser(user)

  fun findChat(chatId: Long): Chat? = this.chats.find { it.clientId == chatId }

  fun findChatById(id: UUID): Chat? = this.chats.find { it.id == id }

  fun findUserByName(userName: String): User? = this.users.find { it.userName == userName }

  fun findUserById(id: Long): User? = this.users.find { it.id == id }

  fun listUsers(chatId: UUID): List<User> {
    val usersIds = this.chatsMembers[chatId] ?: emptyList()

    // Throws if a member id has no stored user. addUserIfRequired stores the user before adding it
    // as a member.
    return usersIds.map { this.findUserById(it)!! }
  }

  fun listChats(): List<Chat> = this.chats.toList()

  fun listRoles(): List<Role> = securityConfig.roles

  private fun addChat(newChat: Chat): Chat {
    logger.debug("Adding new chat $newChat")
    this.chats = this.chats + newChat

    return newChat
  }

  private fun addUser(newUser: User): User {
    logger.debug("Adding new user $newUser")
    this.users = this.users + newUser

    return newUser
  }

  private fun addUserChat(clientName: String, user: User): Chat {
    val newChat = Chat.new(
      clientName,
      user.id,
      ChatType.PRIVATE,
      user.userName,
      "Chat with ${user.firstName} ${user.lastName}"
    )

    logger.debug("Adding new user chat $newChat")
    this.chats = this.chats + newChat

    return newChat
  }

  private fun addUserToChat(chat: Chat, user: User): User {
    val members = this.chatsMembers.getOrDefault(chat.id, emptyList())

    if (!members.contains(user.id)) {
      // Skips users who are already members, so member lists have no duplicate ids.
      this.chatsMembers = this.chatsMembers + (chat.id to (members + user.id))
    }

    return user
  }

  private fun userInfo(chat: Chat, user: User) = "$user on chat $chat"

  companion object {
    const val USERS_SLOT  = "users"
    private const val CHATS_SLOT = "chats"
    private const val CHATS_MEMBERS_SLOT = "chats_members"
    private const val USERS_ROLES_SLOT = "users_roles"
  }
}
