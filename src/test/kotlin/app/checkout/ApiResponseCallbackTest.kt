/*
 * Feeds hand-built OkHttp responses straight into ApiResponseCallback and checks what reaches the
 * LiveData and the view model's errorMsg. A 2xx reply passes its body through. An error reply
 * yields null, and only a JSON body with a message sets errorMsg.
 */
package app.checkout

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ApiResponseCallbackTest {

    private val viewModel = CheckoutViewModel(RuntimeEnvironment.getApplication())

    private fun reply(code: Int, body: String): String? {
        // The LiveData starts non-null, so a null result shows the callback wrote null rather than
        // leaving the value alone.
        val liveData = MutableLiveData<String?>("unset")
        val request = Request.Builder().url("http://127.0.0.1/checkout").build()
        val response = Response.Builder().request(request).protocol(Protocol.HTTP_1_1).code(code).message("")
            .body(body.toResponseBody()).build()
        ApiResponseCallback(liveData, viewModel).onResponse(OkHttpClient().newCall(request), response)
        // The value arrives through the main looper, so the looper is idled before the value is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        return liveData.value
    }

    @Test
    fun successPassesBodyAndErrorPassesNullWithServerMessage() {
        assertEquals("{\"data\":1}", reply(200, "{\"data\":1}"))
        assertNull(viewModel.errorMsg)
        assertNull(reply(502, "Bad gateway"))
        assertNull(viewModel.errorMsg)
        assertNull(reply(400, "{\"message\":\"Invalid OTP\"}"))
        assertEquals("Invalid OTP", viewModel.errorMsg)
    }
}
