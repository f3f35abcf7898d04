/*
 * Adapts an OkHttp callback into a LiveData result. Transport failures and non-2xx replies post
 * null, and successful replies post the raw body text.
 */
package app.checkout

import android.util.Log
import androidx.lifecycle.MutableLiveData
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class ApiResponseCallback(private val liveData: MutableLiveData<String?>, private val viewModel: CheckoutViewModel): Callback {
    override fun onFailure(call: Call, e: IOException) {
        call.cancel()
        liveData.postValue(null)
    }

    override fun onResponse(call: Call, response: Response) {
        // The body is read once here and reused for logging, error parsing and posting. It is null
        // when the response has no body.
        val responseBody = response.body?.string()
        Log.i("API Response", response.request.url.toString() + " : " + responseBody)

        if (!response.isSuccessful) {
            try {
                val resJson = JSONObject(responseBody)
                viewModel.setErrorMessage(resJson.getString("message"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        liveData.postValue(if (response.isSuccessful) responseBody else null)
    }
}
