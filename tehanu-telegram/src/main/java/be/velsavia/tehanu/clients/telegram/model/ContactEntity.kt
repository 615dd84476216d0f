/*
 * Holds a contact's phone number and first name; last name and vCard may be null.
 */
package be.velsavia.tehanu.clients.telegram.model

data class ContactEntity(
    val phoneNumber: String,
    val firstName: String,
    val lastName: String?,
    val vCard: String?
)
