/*
 * Runs a 60-second countdown that ticks every second and shows the remaining time as mm:ss in the
 * resend label. When the countdown ends, the label is replaced by the resend button.
 */
package app.checkout

import android.os.CountDownTimer
import io.prirelin.R
import java.util.concurrent.TimeUnit

class ResendCountDownTimer(private val fragment: CheckoutFragment) : CountDownTimer(60000, 1000) {

    override fun onTick(millisUntilFinished: Long) {

        // For example, 45,500 ms left gives 0 minutes and 45 seconds, shown as "00:45".
        val minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) - TimeUnit.MILLISECONDS.toHours(millisUntilFinished)
        val formattedTime = String.format("%02d:%02d",
            minutes,
            TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - TimeUnit.MINUTES.toSeconds(
                minutes
            )
        )
        fragment.tvResend.text = fragment.getString(R.string.resend_code_in, formattedTime)
    }

    override fun onFinish() {
        ViewUtils.hide(fragment.tvResend)
        ViewUtils.show(fragment.btnResend)
    }
}
