// STAND-IN: the checkout API server can't be had here, so this small working replacement answers
// every path that CheckoutViewModel calls, through okhttp's mockwebserver on 127.0.0.1. It is
// compiled with the tests and the example only; it is not part of the library. It works from what
// it receives: it checks the API key and consumer secret it was given and the order's signature,
// serves an RSA key and decrypts the card number with it (Luhn check), computes forex, fees,
// invoices and their state, and issues and checks one-time codes. What a customer, PayPal or a
// bank does outside the app is one of the methods at the end, called only by a test or a try.
package io.prirelin.stub

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject
import java.io.Closeable
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.security.KeyPairGenerator
import java.security.SecureRandom
import java.time.LocalDateTime
import java.util.Base64
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class CheckoutApiStandIn(private val apiKey: String, private val consumerSecret: String) : Dispatcher(), Closeable {

    private class Service(val channel: String, val country: String?, val code: String, val name: String,
                          val currency: String, val fee: String, val mnoMode: String? = null, val paybill: String? = null)

    private class Invoice(val number: String, val orderReference: String, val amountDue: BigDecimal, val areaCode: String?) {
        var cardAuthorised = false
        var pushedTo: String? = null
        var otp: String? = null
        var tranRef: String? = null
        var tranDate: String? = null
    }

    private val server = MockWebServer().also { it.dispatcher = this }
    private val logo = javaClass.getResource("merchant_logo.png")!!.readBytes()
    private val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private val random = SecureRandom()
    private val tokens = mutableSetOf<String>()
    private val invoices = linkedMapOf<String, Invoice>()
    private val payPalOrders = mutableMapOf<String, Pair<Invoice, String>>()

    // name, code, alpha-2 code, area code, whether mobile money serves it
    private val countries = listOf(
        listOf("Kenya", "KE", "KE", "254", true), listOf("Uganda", "UG", "UG", "256", false),
        listOf("United States", "US", "US", "1", false))
    private val services = listOf(
        Service("CARD", null, "VISA", "Visa", "KES", "0.03"),
        Service("CARD", null, "MASTERCARD", "Mastercard", "KES", "0.03"),
        Service("MOBILE", "KE", "MPESA_KE", "M-PESA", "KES", "0.01", "PUSH", "247247"),
        Service("MOBILE", "KE", "EQUITEL_KE", "SIM toolkit", "KES", "0.01", "STK"),
        Service("PWE", null, "PWE", "Bank account", "KES", "0"),
        Service("PAYPAL", null, "PAYPAL", "PayPal", "USD", "0.04"))
    private val unitsPerDollar = mapOf("USD" to "1", "KES" to "129.50", "UGX" to "3700")

    fun start(port: Int = PORT) = server.start(InetAddress.getByName("127.0.0.1"), port)

    override fun close() = server.shutdown()

    @Synchronized
    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.pathSegments.drop(3)
        val body = request.body.readUtf8().ifEmpty { "{}" }.let { JSONObject(it) }
        val route = request.method + " " + path.joinToString("/")
        if (route == "GET certificate") {
            return reply(data(JSONObject().put("publicKey", Base64.getEncoder().encodeToString(keys.public.encoded))))
        }
        if (route == "GET logo") return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(logo))
        if (route == "POST token") {
            if (request.getHeader("Api-Key") != apiKey || body.optString("merchantCode") != MERCHANT_CODE ||
                body.optString("consumerSecret") != consumerSecret) return error(401, "Invalid API key or consumer secret")
            val token = UUID.randomUUID().toString()
            tokens.add(token)
            return reply(JSONObject().put("accessToken", token))
        }
        if (request.getHeader("Authorization")?.removePrefix("Bearer ") !in tokens) return error(401, "Not authorised")
        val invoice = invoices[body.optString("invoiceNo")]
        return when {
            route == "POST merchants/details" -> merchant(body, url.resolve("../logo").toString())
            route == "POST signature/verify" -> if (body.optString("signature") == sign(body)) reply(JSONObject())
                else error(400, "Invalid signature")
            route == "GET countries" -> reply(data(JSONArray(countries
                .filter { url.queryParameter("channel") != "MOBILE" || it[4] == true }
                .map { JSONObject().put("name", it[0]).put("code", it[1]).put("alpha2Code", it[2]).put("areaCode", it[3]) })))
            route == "GET services" -> reply(data(JSONObject().put("services", JSONArray(services
                .filter { it.channel == url.queryParameter("channel") && (it.country == null || it.country == url.queryParameter("countryCode")) }
                .map { service ->
                    JSONObject().put("code", service.code).put("name", service.name).put("currency", service.currency)
                        .put("serviceOtherDetails", JSONObject().put("mno_mode", service.mnoMode).put("paybill", service.paybill))
                }))))
            route == "GET forex" -> reply(data(JSONObject().put("rate", rate(url.queryParameter("from"), url.queryParameter("to")).toPlainString())))
            route == "POST charges" -> charge(body)?.let { (_, fee, due) ->
                reply(JSONObject().put("charge", fee.toPlainString()).put("actualAmount", due.toPlainString()))
            } ?: error(400, "Unknown service")
            route == "POST invoices" -> createInvoice(body)
            invoice == null && (route.startsWith("POST payments") || route == "POST paypal/orders") ->
                error(404, "Unknown invoice")
            route == "POST payments/card/authenticate" -> authenticateCard(invoice!!, body)
            route == "POST payments/card" -> if (invoice!!.cardAuthorised) paid(invoice)
                else error(400, "Card payment not authenticated")
            route == "POST payments/mobile/push" -> {
                val phone = body.optString("phoneNo")
                if (!phone.matches(Regex("${invoice!!.areaCode}[0-9]{9}"))) error(400, "Invalid phone number")
                else {
                    invoice.pushedTo = phone
                    reply(JSONObject().put("status", true))
                }
            }
            route == "POST payments/pwe" || route == "POST payments/pwe/otp" -> {
                invoice!!.otp = String.format("%06d", random.nextInt(1000000))
                reply(JSONObject().put("status", true))
            }
            route == "POST payments/pwe/confirm" -> if (invoice!!.otp != null && body.optString("otp") == invoice.otp) paid(invoice)
                else error(400, "Invalid OTP")
            route == "POST paypal/orders" -> {
                val id = UUID.randomUUID().toString()
                payPalOrders[id] = Pair(invoice!!, "CREATED")
                reply(data(JSONObject().put("id", id).put("status", "CREATED")))
            }
            path.size > 2 && path[0] == "paypal" -> payPalOrders[path[2]]?.let { (order, status) ->
                if (request.method == "GET") reply(data(JSONObject().put("id", path[2]).put("status", status)))
                else if (status != "APPROVED") error(422, "Order not approved")
                else {
                    payPalOrders[path[2]] = Pair(order, "COMPLETED")
                    paid(order)
                }
            } ?: error(404, "Unknown order")
            route.startsWith("GET callback/details/") -> {
                val paid = invoices.values.lastOrNull { it.orderReference == path[2] }?.takeIf { it.tranRef != null }
                if (paid == null) reply(JSONObject().put("status", false)) else reply(transaction(paid))
            }
            route.startsWith("GET invoices/") -> invoices[path[1]]?.let {
                if (it.tranRef == null) reply(JSONObject().put("status", false))
                else reply(JSONObject().put("status", true).put("data", JSONObject().put("invoice",
                    JSONObject().put("transaction", transaction(it).getJSONObject("data")))))
            } ?: error(404, "Unknown invoice")
            else -> error(404, "No such path: $route")
        }
    }

    private fun merchant(order: JSONObject, logoUrl: String): MockResponse {
        if (order.optString("merchantCode") != MERCHANT_CODE) return error(404, "Unknown merchant")
        val profile = JSONObject().put("phoneNumber", "+254700000100").put("email", "shop@merchant.example")
            .put("address", JSONObject().put("city", "Nairobi").put("country", "Kenya"))
        val channels = JSONArray(listOf("CARD", "MOBILE", "PWE", "PAYPAL").map { JSONObject().put("code", it) })
        return reply(data(JSONObject().put("companyName", "Sample Shop").put("merchantLogo", logoUrl)
            .put("supportSecureMode", true).put("profile", profile)
            .put("serviceConfiguration", JSONObject().put("channels", channels))
            .put("orderInfo", JSONObject().put("currency", order.optString("currency")))))
    }

    private fun rate(from: String?, to: String?): BigDecimal =
        BigDecimal(unitsPerDollar.getValue(to!!)).divide(BigDecimal(unitsPerDollar.getValue(from!!)), 6, RoundingMode.HALF_UP)

    /** The converted amount, the fee and the amount due, or null for an unknown service. */
    private fun charge(request: JSONObject): Triple<BigDecimal, BigDecimal, BigDecimal>? {
        val service = services.firstOrNull { it.code == request.optString("serviceCode") } ?: return null
        val amount = BigDecimal(request.optString("amount")).multiply(BigDecimal(request.optString("rate")))
            .setScale(2, RoundingMode.HALF_UP)
        val fee = amount.multiply(BigDecimal(service.fee)).setScale(2, RoundingMode.HALF_UP)
        return Triple(amount, fee, amount.add(fee))
    }

    private fun createInvoice(request: JSONObject): MockResponse {
        val (amount, fee, due) = charge(request) ?: return error(400, "Unknown service")
        val country = services.first { it.code == request.optString("serviceCode") }.country
        val number = "INV" + (100001 + invoices.size)
        invoices[number] = Invoice(number, request.optString("orderReference"), due,
            countries.firstOrNull { it[1] == country }?.get(3) as String?)
        val invoice = JSONObject().put("invoiceNo", number).put("currency", request.optString("currency"))
            .put("faceValue", amount.toPlainString()).put("chargeValue", fee.toPlainString()).put("amountDue", due.toPlainString())
        return reply(data(JSONObject().put("invoice", JSONArray().put(invoice))
            .put("merchants", JSONArray().put(JSONObject().put("serviceCode", request.optString("serviceCode"))))))
    }

    /** Low-value payments (under 1000 due) are exempt from 3-D Secure; others get the bank's page. */
    private fun authenticateCard(invoice: Invoice, card: JSONObject): MockResponse {
        val number = try {
            Cipher.getInstance("RSA/ECB/PKCS1Padding").run {
                init(Cipher.DECRYPT_MODE, keys.private)
                String(doFinal(Base64.getDecoder().decode(card.optString("cardNumber"))))
            }
        } catch (e: Exception) {
            return error(400, "Card number cannot be read")
        }
        val luhn = number.reversed().mapIndexed { index, digit ->
            (digit - '0') * (index % 2 + 1)
        }.sumOf { it / 10 + it % 10 }
        if (!number.matches(Regex("[0-9]{12,19}")) || luhn % 10 != 0) return error(400, "Invalid card number")
        invoice.cardAuthorised = invoice.amountDue < BigDecimal("1000")
        val page = "<html><body><form method=\"post\" action=\"$CALLBACK_BASE${invoice.orderReference}\">" +
            "Confirm the payment of ${invoice.amountDue} with your bank <input type=\"submit\" value=\"Confirm\"/></form></body></html>"
        return reply(data(JSONObject().put("complete", invoice.cardAuthorised).put("html", if (invoice.cardAuthorised) null else page)))
    }

    private fun paid(invoice: Invoice): MockResponse {
        if (invoice.tranRef == null) {
            invoice.tranRef = "TX" + (random.nextInt(90000000) + 10000000)
            invoice.tranDate = LocalDateTime.now().withNano(0).toString()
        }
        return reply(transaction(invoice))
    }

    private fun transaction(invoice: Invoice) = JSONObject().put("status", true)
        .put("data", JSONObject().put("tranRef", invoice.tranRef).put("tranDate", invoice.tranDate))

    private fun sign(order: JSONObject) = signature(consumerSecret, order.optString("merchantCode"),
        order.optString("orderReference"), order.optString("amount"), order.optString("currency"))

    private fun data(value: Any) = JSONObject().put("data", value)

    private fun reply(json: JSONObject) = MockResponse().setHeader("Content-Type", "application/json").setBody(json.toString())

    private fun error(code: Int, message: String) = reply(JSONObject().put("message", message)).setResponseCode(code)

    // What happens outside the app: only a test or a try calls these.

    /** The customer approves the STK push on the phone it was sent to; false while none has come. */
    @Synchronized
    fun approvePush(phoneNo: String) = invoices.values.filter { it.pushedTo == phoneNo }.onEach { paid(it) }.isNotEmpty()

    /** The customer pays an invoice through the paybill, the invoice number being the account. */
    @Synchronized
    fun payBill(account: String, amount: String) =
        invoices[account]?.takeIf { BigDecimal(amount) >= it.amountDue }?.let { paid(it) } != null

    /** The customer completes the bank's 3-D Secure page for the order. */
    @Synchronized
    fun completeSecure(orderReference: String) = invoices.values.last { it.orderReference == orderReference }.let { paid(it) }

    /** The customer approves the order on PayPal's page. */
    @Synchronized
    fun approvePayPalOrder(id: String) {
        payPalOrders[id] = Pair(payPalOrders.getValue(id).first, "APPROVED")
    }

    /** The one-time code as the customer receives it. */
    @Synchronized
    fun otp(invoiceNo: String) = invoices.getValue(invoiceNo).otp

    companion object {
        const val PORT = 18089
        const val MERCHANT_CODE = "MRC0001"
        const val CALLBACK_BASE = "https://api-dev.payments.example/checkout/api/v2/callback/details/"

        /** The order signature that secure mode checks: HMAC-SHA256 with the consumer secret. */
        fun signature(secret: String, merchantCode: String, orderReference: String, amount: String, currency: String): String {
            val mac = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret.toByteArray(), "HmacSHA256")) }
            return Base64.getEncoder().encodeToString(mac.doFinal((merchantCode + orderReference + amount + currency).toByteArray()))
        }
    }
}
