/*
 * Pairs a list of selected ads with the SelectionReason recorded for them.
 */
package pellevan.saykit.ads

data class AdSelectionResult(val ads: List<Any?>, val reason: SelectionReason)
