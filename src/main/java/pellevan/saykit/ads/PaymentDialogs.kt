/*
 * Shows payment dialogs and turns the user's answer into a suspending result.
 */
package pellevan.saykit.ads

import android.app.Activity
import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** The payment dialogs, shown on [activity] from the main thread; each suspends until it is answered. */
class PaymentDialogs(private val activity: Activity) {

    /** Positive only when the positive button is clicked; a dismissal is Negative. */
    suspend fun showDialog(title: Int, message: Int, positive: Int, negative: Int? = null): DialogResult =
        suspendCancellableCoroutine { answer ->
            Handler(Looper.getMainLooper()).post {
                // Built inside a post to the main looper, since dialogs must be made there, and
                // under Robolectric that looper has to be idled first. A positive click resumes
                // before the dismissal that follows, which then finds the continuation inactive,
                // so it never resumes twice.
                AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(positive) { _, _ -> answer.resume(DialogResult.Positive) }
                    .apply { if (negative != null) setNegativeButton(negative, null) }
                    .setOnDismissListener { if (answer.isActive) answer.resume(DialogResult.Negative) }
                    .show()
            }
        }

    suspend fun showMessage(title: Int, message: Int, action: Int) = showDialog(title, message, action)
}
