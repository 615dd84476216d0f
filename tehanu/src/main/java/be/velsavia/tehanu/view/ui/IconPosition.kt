/*
 * Four sides where an icon can be placed.
 */
package be.velsavia.tehanu.view.ui

enum class IconPosition {
    TOP,
    RIGHT,
    BOTTOM,
    LEFT
}
