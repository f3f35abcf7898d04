/*
 * Builds every request of the checkout flow and turns each reply into LiveData that callers
 * observe. call sends a GET or a JSON POST with the Api-Key header, plus the bearer token once
 * authenticateMerchant has stored it. Its typed overload parses the reply and maps it, and several
 * mappers also write shared state such as accessToken, transaction references or payPalOrderId.
 * Transformations.map runs its function only while the result is observed, so those writes happen
 * only if the caller observes. Payment calls read order, serviceJson, invoiceJson and detail
 * objects set earlier, so certificate, token, signature, charges and invoice must come first.
 */
package app.checkout

import android.app.Application
import android.content.pm.PackageManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Transformations
import app.checkout.model.CardDetails
import app.checkout.model.Country
import app.checkout.model.Institution
import app.checkout.model.MobileMoneyDetails
import app.checkout.model.PersonalDetails
import app.checkout.model.PweDetails
import app.checkout.util.CardType
import app.checkout.util.RsaSigner
import io.prirelin.models.Order
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import java.util.concurrent.TimeUnit

/**
 * Holds the checkout state and talks to the checkout API. The API key, consumer secret and the
 * optional base URL come from the host application's manifest meta-data. Every call goes through
 * ApiResponseCallback, so a failed call gives null (or false) and a non-2xx reply's message
 * becomes errorMsg.
 */
class CheckoutViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must be set before orderJson and most calls, which read it without a check.
     */
    lateinit var order: Order
    var apiKey: String? = null
    var consumerSecret: String? = null
    var merchantConfig: JSONObject? = null
    lateinit var servicesJson: JSONObject
    /**
     * chargeBilling and createInvoice send this service's code, so it must be set before either is
     * called.
     */
    lateinit var serviceJson: JSONObject
    /**
     * Holds the createInvoice reply. invoiceNo reads its first invoice, so every payment call
     * needs it set; isInvoiceJsonInitialized lets callers check first.
     */
    lateinit var invoiceJson: JSONObject
    var chargeDetails: JSONObject? = null
    var personalDetails: PersonalDetails? = null
    var cardDetails: CardDetails? = null
    var mobileMoneyDetails: MobileMoneyDetails? = null
    var pweDetails: PweDetails? = null
    var paymentMode: CardType? = null
    var channel: String? = null
    var telcos: List<Institution>? = null

    // Position 0 of each country spinner is this placeholder.
    val allCountries = arrayListOf(Country("", "", "Country", ""))
    val channelCountries = arrayListOf(Country("", "", "Country", ""))
    var expandedLayoutId = 0
    var isPolling = false
    var transactionReference: String? = null
    var transactionDate: String? = null
    var payPalOrderId: String? = null
    /**
     * Written by ApiResponseCallback through setErrorMessage when an error reply carries a
     * message; nothing here clears it.
     */
    var errorMsg: String? = null
        private set

    private var accessToken: String? = null
    private val client = OkHttpClient()
    /**
     * Null when the manifest has no meta-data. Then apiKey and consumerSecret load as null and the
     * default base URL applies.
     */
    private val metaData = application.packageManager
        .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA).metaData
    /**
     * Paths are appended directly, so an overriding URL must end with a slash.
     */
    private val baseUrl = metaData?.getString("io.prirelin.BaseUrl")
        ?: "https://api-dev.payments.example/checkout/api/v2/"

    fun isInvoiceJsonInitialized() = this::invoiceJson.isInitialized

    fun setErrorMessage(msg: String) {
        errorMsg = msg
    }

    fun loadApiKey() {
        apiKey = metaData?.getString("io.prirelin.ApiKey")
    }

    fun loadConsumerSecret() {
        consumerSecret = metaData?.getString("io.prirelin.ConsumerSecret")
    }

    /**
     * GET when body is null, else POST of the JSON body; the reply's body, or null on a failure.
     */
    private fun call(path: String, body: JSONObject? = null): MutableLiveData<String?> {
        val liveData = MutableLiveData<String?>()
        val request = Request.Builder().url(baseUrl + path).header("Api-Key", apiKey ?: "")
        // Before authenticateMerchant's reply has been observed, requests carry only the API key.
        accessToken?.let { request.header("Authorization", "Bearer $it") }
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        // enqueue runs the request off the main thread; ApiResponseCallback fills liveData later
        // with the body or null.
        client.newCall(request.build()).enqueue(ApiResponseCallback(liveData, this))
        return liveData
    }

    /**
     * A failed call maps as null, so every mapper must handle null; a body is parsed as a JSON
     * object first.
     */
    private fun <T> call(path: String, body: JSONObject?, map: (JSONObject?) -> T): LiveData<T> =
        Transformations.map(call(path, body)) { map(it?.let { json -> JSONObject(json) }) }

    /**
     * Keeps the transaction a payment reply carries and tells whether it was paid.
     */
    private fun keepTransaction(json: JSONObject?): Boolean {
        // Without a data object nothing is kept and the result is false. With one, both references
        // are stored even when status is false.
        val transaction = json?.optJSONObject("data") ?: return false
        transactionReference = transaction.optString("tranRef")
        transactionDate = transaction.optString("tranDate")
        return json.optBoolean("status")
    }

    private fun orderJson() = JSONObject()
        .put("merchantCode", order.merchantCode)
        .put("orderReference", order.orderReference)
        .put("amount", order.amount)
        .put("currency", order.currency)
        .put("productType", order.productType)
        .put("productDescription", order.productDescription)
        .put("extraInformation", order.extraInformation)
        .put("countryCode", order.countryCode)
        .put("callbackUrl", order.callbackUrl)

    /**
     * Throws if the reply lacks data or an invoice array; the first invoice is the one that gets
     * paid.
     */
    private fun invoiceNo() = invoiceJson.optJSONObject("data")!!.optJSONArray("invoice")!!
        .getJSONObject(0).optString("invoiceNo")

    private fun cardJson(): JSONObject {
        // Throws unless cardDetails was set first.
        val card = cardDetails!!
        return JSONObject()
            .put("invoiceNo", invoiceNo())
            .put("cardNumber", card.encryptedNumber)
            .put("cvv", card.encryptedSecurity)
            .put("expiryMonth", card.expiryMonth)
            .put("expiryYear", card.expiryYear)
            .put("maskedNumber", card.maskedNumber)
            .put("holderName", card.holderName)
    }

    fun loadCertificate(): LiveData<Boolean> = call("certificate", null) {
        val publicKey = it?.optJSONObject("data")?.optString("publicKey")
        // An empty or missing key leaves RsaSigner's key unchanged and gives false.
        if (!publicKey.isNullOrEmpty()) RsaSigner.publicKey = publicKey
        !publicKey.isNullOrEmpty()
    }

    fun authenticateMerchant(): LiveData<Boolean> = call(
        "token",
        JSONObject().put("merchantCode", order.merchantCode).put("consumerSecret", consumerSecret)
    ) {
        // Runs only while the result is observed, and every later call then carries the token.
        accessToken = it?.optString("accessToken")
        !accessToken.isNullOrEmpty()
    }

    val merchantDetails: LiveData<String?>
        get() = call("merchants/details", orderJson())

    /**
     * An order edited after signing is refused here, as the bad-signature test expects.
     */
    fun verifySignature(): LiveData<String?> =
        call("signature/verify", orderJson().put("signature", order.signature))

    /**
     * A null channel fills allCountries, any other fills channelCountries.
     */
    fun getCountries(channel: String?): LiveData<Boolean> =
        call(if (channel == null) "countries" else "countries?channel=$channel", null) {
            // The chosen list is appended to and never cleared, so a repeated fetch adds the
            // countries again after the placeholder.
            val countries = if (channel == null) allCountries else channelCountries
            val data = it?.optJSONArray("data")
            for (index in 0 until (data?.length() ?: 0)) {
                val country = data!!.getJSONObject(index)
                countries.add(Country(country.optString("code"), country.optString("alpha2Code"),
                    country.optString("name"), country.optString("areaCode")))
            }
            // True for any parsed reply, even one without a data array.
            it != null
        }

    /**
     * The current channel's services in countryCode, or in the personal details' country when
     * it is null.
     */
    fun getChannelServices(countryCode: String?): LiveData<String?> =
        call("services?channel=$channel&countryCode=${countryCode ?: personalDetails?.countryCode}")

    fun calculateForexRate(from: String, to: String): LiveData<String?> = call("forex?from=$from&to=$to")

    /**
     * Without a forex reply carrying a rate, the rate sent is 1.0.
     */
    fun chargeBilling(forexJson: JSONObject?): LiveData<String?> = call(
        "charges", JSONObject()
            .put("serviceCode", serviceJson.optString("code"))
            .put("amount", order.amount)
            .put("rate", forexJson?.optJSONObject("data")?.optString("rate") ?: "1.0")
    )

    fun createInvoice(currency: String, rate: String): LiveData<String> {
        // Null without personal details. JSONObject.put with a null value drops the key, so the
        // body then has no customer.
        val customer = personalDetails?.let {
            JSONObject().put("firstName", it.firstName).put("lastName", it.lastName)
                .put("email", it.email).put("phoneNo", it.phoneNo).put("countryCode", it.countryCode)
        }
        // The given currency replaces the order's own currency in the order fields.
        val body = orderJson().put("currency", currency).put("rate", rate).put("channel", channel)
            .put("serviceCode", serviceJson.optString("code")).put("customer", customer)
        // An empty reply fails to parse, which ends checkout as failed.
        return Transformations.map(call("invoices", body)) { it ?: "" }
    }

    /**
     * First: authentication completed at once; second: the 3-D Secure page to show otherwise.
     */
    fun authenticatePayment(): LiveData<Pair<Boolean, String?>> =
        call("payments/card/authenticate", cardJson()) {
            val data = it?.optJSONObject("data")
            // An empty html string counts as no page, and a failed call gives (false, null).
            Pair(data?.optBoolean("complete") == true, data?.optString("html")?.ifEmpty { null })
        }

    /**
     * Stores the transaction references; the result is true only when the reply's status is true.
     */
    fun payByCard(): LiveData<Boolean> = call("payments/card", cardJson(), ::keepTransaction)

    /**
     * Asks every interval ms whether the order is paid, until it is or two minutes have passed.
     */
    fun pollCallback(interval: Long, elapsed: Long): LiveData<Boolean> {
        val paid = MediatorLiveData<Boolean>()
        // Every request, the first included, waits one interval before it is sent.
        MainLooperHandlerFactory().postDelayed({
            val status = call("callback/details/${order.orderReference}", null, ::keepTransaction)
            // paid forwards a reply only while it has an active observer, so an observer that
            // stops ends the chain. Removing the source at once keeps only this request's first
            // reply.
            paid.addSource(status) { isPaid ->
                paid.removeSource(status)
                // With interval 5000 from 0, requests go out at 5 s, 10 s and so on. The 24th,
                // sent at 120 s with elapsed 115000, reaches 120000 and is final whether paid or
                // not.
                if (isPaid || elapsed + interval >= TimeUnit.MINUTES.toMillis(2)) paid.value = isPaid
                else paid.addSource(pollCallback(interval, elapsed + interval)) { paid.value = it }
            }
        }, interval)
        return paid
    }

    fun initiateStkPush(): LiveData<Boolean> {
        val details = mobileMoneyDetails!!
        val body = JSONObject().put("invoiceNo", invoiceNo()).put("serviceCode", details.telco)
            .put("countryCode", details.countryCode).put("phoneNo", details.phoneNo)
        // True for any reply, which only means the push request was accepted; payment is confirmed
        // by later calls.
        return call("payments/mobile/push", body) { it != null }
    }

    fun queryTransaction(): LiveData<String?> = call("invoices/${invoiceNo()}/transaction")

    fun createPayPalOrder(): LiveData<String?> =
        call("paypal/orders", JSONObject().put("invoiceNo", invoiceNo())) {
            payPalOrderId = it?.optJSONObject("data")?.optString("id")
            // Kept for queryPayPalOrderStatus and capturePayPalOrder, which put it in their paths.
            payPalOrderId
        }

    fun queryPayPalOrderStatus(): LiveData<Boolean> =
        call("paypal/orders/$payPalOrderId", null) { it?.optJSONObject("data")?.optString("status") == "APPROVED" }

    fun capturePayPalOrder(): LiveData<Boolean> =
        call("paypal/orders/$payPalOrderId/capture", JSONObject(), ::keepTransaction)

    fun initiatePwe(): LiveData<Boolean> {
        val details = pweDetails!!
        val body = JSONObject().put("invoiceNo", invoiceNo()).put("accountNo", details.accountNo)
            .put("idType", details.idType).put("idNo", details.idNo).put("yearOfBirth", details.yearOfBirth)
        // True for any reply; the OTP itself is checked by makePwePayment.
        return call("payments/pwe", body) { it != null }
    }

    fun regenerateOtp(): LiveData<Boolean> =
        call("payments/pwe/otp", JSONObject().put("invoiceNo", invoiceNo())) { it != null }

    fun makePwePayment(otp: String): LiveData<Boolean> =
        call("payments/pwe/confirm", JSONObject().put("invoiceNo", invoiceNo()).put("otp", otp), ::keepTransaction)
}
