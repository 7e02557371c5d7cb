/*
 * Wraps the onOpenReview callback as a no-argument function object that forwards each call.
 */
package cn.valnemex.app.ui

internal class OpenReviewAction(
    private val onOpenReview: () -> Unit,
) : () -> Unit {
    override fun invoke() = onOpenReview()
}
