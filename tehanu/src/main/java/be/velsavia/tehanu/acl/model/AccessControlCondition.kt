/*
 * Tells HandlerSecurity whether every requirement must be met or just one.
 */
package be.velsavia.tehanu.acl.model

enum class AccessControlCondition {
    ALL,
    ANY
}
