/*
 * Holds a string constant shared across the util package.
 */
package pellevan.shared.util

const val emptyString = ""
