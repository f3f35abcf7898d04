/*
 * Builds ExampleActivity under Robolectric while CheckoutApiStandIn answers, then prints the
 * status text as it stands once setup returns. The use block closes the API after the print, even
 * when building the activity throws.
 */
package io.prirelin.example

import io.prirelin.stub.CheckoutApiStandIn
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs the example under Robolectric, the stand-in serving the checkout API, and prints what the
 * host activity shows: `mvn -B -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleRun {
    @Test
    fun run() {
        CheckoutApiStandIn(ExampleActivity.API_KEY, ExampleActivity.CONSUMER_SECRET).use { api ->
            api.start()
            val activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
            println("ExampleActivity shows: " + activity.status.text)
        }
    }
}
