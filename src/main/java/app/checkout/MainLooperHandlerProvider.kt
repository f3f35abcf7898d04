/*
 * Returns a fresh Handler that posts to the main looper each time it is invoked.
 */
package app.checkout

import android.os.Handler
import android.os.Looper

object MainLooperHandlerProvider : () -> Handler {
    override fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }
}
