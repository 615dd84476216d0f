package be.velsavia.tehanu.acl.view

/**
 * User information. Holds the user id or the user name depending on the input.
 */
data class UserInfo(val id: Long?, val userName: String?) {
    /**
     * Prefers the user name, then the id; "<Unknown>" only when both are null.
     */
    override fun toString() = userName ?: id?.toString() ?: "<Unknown>"
}
