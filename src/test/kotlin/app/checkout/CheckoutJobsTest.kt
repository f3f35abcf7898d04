/*
 * Drives whole checkout journeys through CheckoutFragment under Robolectric against
 * CheckoutApiStandIn, typing into views and clicking as a user would. Each test starts the API and
 * adds the fragment to ExampleActivity. It then alternates actions with waitFor, which lets
 * network threads run in real time while advancing the main looper's virtual clock. Outcomes are
 * read from the activity's CheckoutResult, the fragment's views and view model, dialogs, toasts
 * and the API's own records. Closing the API after each test frees it for the next.
 */
package app.checkout

import android.app.Activity
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import io.prirelin.R
import io.prirelin.WebViewActivity
import io.prirelin.example.ExampleActivity
import io.prirelin.models.Order
import io.prirelin.stub.CheckoutApiStandIn
import io.prirelin.views.CardEditText
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CheckoutJobsTest {

    /**
     * This is a var so a test can replace it, before startCheckout, with an API expecting other
     * credentials.
     */
    private var api = CheckoutApiStandIn(ExampleActivity.API_KEY, ExampleActivity.CONSUMER_SECRET)
    private lateinit var activity: ExampleActivity
    private lateinit var fragment: CheckoutFragment

    @After
    fun stopApi() = api.close()

    /** The host starts; the fragment is added behind the device checks, as showCheckout adds it. */
    private fun startCheckout(order: Order = ExampleActivity.order("500.00")) {
        api.start()
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        fragment = CheckoutFragment()
        // The order travels as a Serializable under the ORDER key.
        fragment.arguments = Bundle().apply { putSerializable("ORDER", order) }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment)
            .addToBackStack(null).commitAllowingStateLoss()
        // More than one entry means countries arrived after the placeholder; a result instead
        // means start-up failed.
        waitFor { activity.result != null || fragment.viewModel.allCountries.size > 1 }
    }

    private fun waitFor(stepMillis: Long = 100, condition: () -> Boolean) {
        // The deadline is ten seconds of real time, not looper time.
        val deadline = System.currentTimeMillis() + 10000
        // The body runs before the first check, so even a condition that is already true costs one
        // step.
        do {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            // The short sleep lets network threads and the API answer in real time.
            Thread.sleep(5)
            // Each step advances the main looper by stepMillis of virtual time, running due posts
            // and delayed polls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        } while (!condition())
    }

    private fun <T : View> view(id: Int, parent: Int = 0): T =
        fragment.requireView().let { if (parent == 0) it else it.findViewById(parent) }.findViewById(id)

    private fun type(id: Int, text: String, parent: Int = 0) = view<EditText>(id, parent).setText(text)

    private fun click(id: Int, parent: Int = 0) = view<View>(id, parent).performClick()

    private fun select(id: Int, position: Int) {
        view<Spinner>(id).setSelection(position)
        // Waits until the spinner reports the new position before the caller goes on.
        waitFor { view<Spinner>(id).selectedItemPosition == position }
    }

    private fun savePersonalDetails(phone: String = "0712345678") {
        type(R.id.edit_first_name, "Jane")
        type(R.id.edit_last_name, "Doe")
        type(R.id.edit_email, "jane@buyer.example")
        type(R.id.edit_phone, phone)
        type(R.id.edit_address_line1, "1 Market Street")
        type(R.id.edit_zip_code, "00100")
        // Position 0 is the placeholder, so 1 is the first real country.
        select(R.id.personal_country_spinner, 1)
        view<CheckBox>(R.id.check_accept).isChecked = true
        click(R.id.btn_save_details)
    }

    /** The invoice the fragment pays, as the API returned it. */
    private fun invoice() = fragment.viewModel.invoiceJson.getJSONObject("data").getJSONArray("invoice").getJSONObject(0)

    private fun confirmDialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog

    private fun succeeded() {
        // Success also requires the fragment to be gone from the host's fragment manager.
        waitFor { activity.result != null }
        assertTrue(activity.result!!.message, activity.result!!.success)
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun showCheckoutRefusesRootedDevice() {
        // The test-keys build tag makes showCheckout refuse with a RuntimeException, whose message
        // ExampleActivity shows.
        ShadowBuild.setTags("test-keys")
        activity = Robolectric.buildActivity(ExampleActivity::class.java).setup().get()
        assertEquals("Checkout cannot run on a rooted device", activity.status.text.toString())
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun startUpShowsMerchantChannelsAndCountries() {
        startCheckout()
        assertEquals("Sample Shop", view<TextView>(R.id.tv_equity_title).text.toString())
        for (header in listOf(R.id.card_header, R.id.mobile_money_header, R.id.pwe_header, R.id.paypal_header)) {
            assertEquals(View.VISIBLE, view<View>(header).visibility)
        }
        assertEquals(View.GONE, view<View>(R.id.pesalink_header).visibility)
        assertEquals("Kenya", view<Spinner>(R.id.personal_country_spinner).adapter.getItem(1).toString())
        // The logo loads asynchronously, so the test waits for a bitmap.
        waitFor { (view<ImageView>(R.id.iv_logo).drawable as? BitmapDrawable)?.bitmap != null }
    }

    @Test
    fun startUpFailsWithServerMessageOnRefusedCredentials() {
        // Replaced before startCheckout, so the API expects a different secret from the one the
        // app sends and refuses start-up.
        api = CheckoutApiStandIn(ExampleActivity.API_KEY, "another-secret")
        startCheckout()
        waitFor { activity.result != null }
        assertFalse(activity.result!!.success)
        assertEquals("Invalid API key or consumer secret", activity.result!!.message)
    }

    @Test
    fun startUpFailsOnBadSignature() {
        // The amount changes after signing, so the signature no longer matches the order.
        startCheckout(ExampleActivity.order("500.00").copy(amount = "1.00"))
        waitFor { activity.result != null }
        assertEquals("Invalid signature", activity.result!!.message)
    }

    @Test
    fun personalDetailsAreCheckedThenEnablePayments() {
        startCheckout()
        click(R.id.btn_save_details)
        assertEquals("Required", view<EditText>(R.id.edit_first_name).error)
        // Letters and a six-digit number are both refused as phone numbers.
        for (phone in listOf("abcdefgh", "123456")) {
            savePersonalDetails(phone)
            assertEquals("Invalid", view<EditText>(R.id.edit_phone).error)
        }
        assertFalse(view<View>(R.id.card_header).isEnabled)
        savePersonalDetails()
        assertTrue(view<View>(R.id.card_header).isEnabled)
        // Alpha 1 marks a usable payment option and 0.2 a disabled one.
        assertEquals(1f, view<View>(R.id.iv_payment_option, R.id.paypal_header).alpha)
        assertEquals(View.GONE, view<View>(R.id.personal_details_layout).visibility)
        // Reopening personal details disables the payment options again.
        click(R.id.details_header)
        assertFalse(view<View>(R.id.card_header).isEnabled)
        assertEquals(0.2f, view<View>(R.id.iv_payment_option, R.id.paypal_header).alpha)
    }

    @Test
    fun privacyPolicyLinkOpensWebView() {
        startCheckout()
        val text = view<CheckBox>(R.id.check_accept).text as Spanned
        // single fails unless the checkbox text holds exactly one link.
        val span = text.getSpans(0, text.length, ClickableSpan::class.java).single()
        assertEquals("Privacy Policy", text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString())
        span.onClick(view(R.id.check_accept))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals("Privacy Policy", intent.getStringExtra("title"))
        assertEquals("https://group.example/privacy-policy/", intent.getStringExtra("url"))
    }

    @Test
    fun infoDialogShowsOrderAndMerchant() {
        startCheckout()
        click(R.id.tv_info)
        val dialog = ShadowDialog.getLatestDialog()
        assertEquals("Order Reference: ${fragment.viewModel.order.orderReference}",
            dialog.findViewById<TextView>(R.id.tv_order_ref).text.toString())
        assertEquals("Nairobi, Kenya", dialog.findViewById<TextView>(R.id.tv_address).text.toString())
        assertEquals("shop@merchant.example", dialog.findViewById<TextView>(R.id.tv_email).text.toString())
    }

    private fun payByCard(order: Order) {
        startCheckout(order)
        savePersonalDetails()
        click(R.id.card_header)
        type(R.id.edit_card_holder_name, "Jane Doe")
        // Digits are inserted one at a time at the cursor, so the field handles each keystroke as
        // typing would.
        val cardNo = view<CardEditText>(R.id.edit_card_no)
        "4111111111111111".forEach { cardNo.text!!.insert(cardNo.selectionStart, it.toString()) }
        type(R.id.edit_card_expiry, "12/30")
        type(R.id.edit_card_cvv, "123")
        click(R.id.btn_card_pay)
        // The masked number keeps the first six and the last four digits.
        assertEquals("411111xxxxxx1111", fragment.viewModel.cardDetails!!.maskedNumber)
        // The card flow pauses on a confirmation dialog showing amount, fees and total.
        waitFor { ShadowDialog.getLatestDialog() != null }
    }

    @Test
    fun cardPaymentCompletesAtOnce() {
        payByCard(ExampleActivity.order("500.00"))
        val dialog = confirmDialog()
        assertEquals("KES 500.00", dialog.findViewById<TextView>(R.id.tv_amount_value)!!.text.toString())
        assertEquals("KES 15.00", dialog.findViewById<TextView>(R.id.tv_fees_value)!!.text.toString())
        // The total is amount plus fees: 500.00 + 15.00 = 515.00.
        assertEquals("KES 515.00", dialog.findViewById<TextView>(R.id.tv_amount_to_pay_value)!!.text.toString())
        dialog.findViewById<View>(R.id.btn_confirm)!!.performClick()
        succeeded()
        val result = activity.result!!
        assertEquals(fragment.viewModel.order.orderReference, result.orderReference)
        assertTrue(result.transactionReference!!.startsWith("TX"))
        assertEquals(listOf("515.00", "KES", "VISA", "Payment completed"),
            listOf(result.amount, result.currency, result.serviceCode, result.message))
    }

    @Test
    fun cardPaymentAfterThreeDSecureRedirect() {
        // This larger amount leads to the 3-D Secure page rather than immediate completion, as the
        // web view wait shows.
        val order = ExampleActivity.order("5000.00")
        payByCard(order)
        confirmDialog().findViewById<View>(R.id.btn_confirm)!!.performClick()
        waitFor { view<View>(R.id.web_view).visibility == View.VISIBLE }
        // The API records the authentication as done before the page navigation is simulated.
        api.completeSecure(order.orderReference)
        val webView = view<WebView>(R.id.web_view)
        // The fragment's WebViewClient is handed the callback URL as if the page had navigated
        // there.
        shadowOf(webView).webViewClient.onPageStarted(webView, CheckoutApiStandIn.CALLBACK_BASE + order.orderReference, null)
        succeeded()
    }

    private fun payByMobile(telco: Int, phone: String) {
        startCheckout()
        savePersonalDetails()
        click(R.id.mobile_money_header)
        // Robolectric's spinner reports the preselected country twice, so telcos are fetched twice
        waitFor { ShadowLog.getLogsForTag("API Response").count { "services?channel=MOBILE" in it.msg } == 2 }
        // telcos is set once a services reply has been handled, so the spinner then has options.
        waitFor { fragment.viewModel.telcos != null }
        select(R.id.telco_spinner, telco)
        type(R.id.edit_phone, phone, R.id.mobile_money_detail_layout)
        click(R.id.btn_mobile_pay)
    }

    @Test
    fun mobileMoneyPushIsPolledUntilPaid() {
        payByMobile(1, "0712345678")
        waitFor { view<View>(R.id.step2, R.id.mobile_money_detail_layout).visibility == View.VISIBLE }
        // The local number is shown in international form, with 254 in place of the leading 0.
        assertEquals("254712345678", view<TextView>(R.id.tv_phone, R.id.mobile_money_detail_layout).text.toString())
        assertTrue(fragment.viewModel.isPolling)
        // Retried until the API accepts the approval, which needs the push to have reached it.
        waitFor { api.approvePush("254712345678") }
        waitFor { view<View>(R.id.step3_4, R.id.mobile_money_detail_layout).visibility == View.VISIBLE }
        assertEquals("Payment received", view<TextView>(R.id.tv_money_success_fail_msg).text.toString())
        succeeded()
        assertEquals("MPESA_KE", activity.result!!.serviceCode)
    }

    @Test
    fun leavingDuringMobileMoneyPollingEndsThePolls() {
        payByMobile(1, "0712345678")
        waitFor { ShadowLog.getLogsForTag("API Response").any { "payments/mobile/push" in it.msg } }
        waitFor { true } // the push's reply reaches the fragment, which schedules the first poll
        activity.onBackPressed()
        // The back stack must stay empty through three virtual minutes, longer than the two-minute
        // polling limit.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3))
        assertTrue(activity.supportFragmentManager.fragments.isEmpty())
    }

    @Test
    fun mobileMoneyOfflineConfirmation() {
        // This telco leads to the offline step 5 rather than a push, and the number has no leading
        // 0.
        payByMobile(2, "712345678")
        waitFor { view<View>(R.id.step5, R.id.mobile_money_detail_layout).visibility == View.VISIBLE }
        val invoice = invoice()
        assertEquals("From your SIM toolkit menu, pay 505.00 to the merchant. Then tap Confirm.",
            view<TextView>(R.id.tv_step5_instructions).text.toString())
        click(R.id.btn_confirm_payment_5)
        // Confirming before the bill is paid only shows a toast and starts no polling.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Payment not received yet", ShadowToast.getTextOfLatestToast())
        assertFalse(fragment.viewModel.isPolling)
        // Once the invoice's amount due is paid, Confirm succeeds.
        assertTrue(api.payBill(invoice.getString("invoiceNo"), invoice.getString("amountDue")))
        click(R.id.btn_confirm_payment_5)
        succeeded()
        assertEquals("EQUITEL_KE", activity.result!!.serviceCode)
    }

    /** Fills in the bank account form and pays; returns the invoice once the code is sent. */
    private fun requestBankAccountCode(idType: Int): String {
        startCheckout()
        savePersonalDetails()
        click(R.id.pwe_header)
        type(R.id.edit_account, "1100194977404", R.id.pwe_detail_layout)
        // The spinner index picks the ID type: 1 gives PassportNo and 2 gives NationalID, as the
        // callers assert.
        select(R.id.id_type_spinner, idType)
        type(R.id.edit_id_number, "A1234567", R.id.pwe_detail_layout)
        type(R.id.edit_birth_year, "1990", R.id.pwe_detail_layout)
        click(R.id.btn_pay_with_equity)
        waitFor { view<View>(R.id.step2, R.id.pwe_detail_layout).visibility == View.VISIBLE }
        return invoice().getString("invoiceNo")
    }

    private fun payByBankAccount(otp: (String) -> String) {
        val invoiceNo = requestBankAccountCode(1)
        assertEquals("PassportNo", fragment.viewModel.pweDetails!!.idType)
        val fields = listOf(R.id.edit_otp1, R.id.edit_otp2, R.id.edit_otp3, R.id.edit_otp4, R.id.edit_otp5, R.id.edit_otp6)
        // The pay button stays hidden until all six digits are in.
        otp(invoiceNo).forEachIndexed { index, digit ->
            assertEquals(View.GONE, view<View>(R.id.btn_pay_with_equity).visibility)
            type(fields[index], digit.toString())
        }
        // Focus moves on with each digit and ends on the last field.
        assertTrue(view<View>(R.id.edit_otp6).hasFocus())
        click(R.id.btn_pay_with_equity)
        waitFor { activity.result != null }
    }

    @Test
    fun bankAccountPaymentWithIssuedOtp() {
        payByBankAccount { api.otp(it)!! }
        succeeded()
    }

    @Test
    fun bankAccountPaymentFailsWithWrongOtp() {
        // Each digit d becomes 9 - d, so 123456 would turn into 876543. No digit maps to itself,
        // so the code is always wrong.
        payByBankAccount { invoiceNo -> api.otp(invoiceNo)!!.map { '0' + ('9' - it) }.joinToString("") }
        assertFalse(activity.result!!.success)
        assertEquals("Invalid OTP", activity.result!!.message)
    }

    @Test
    fun bankAccountCodeCanBeResentAfterCountdown() {
        requestBankAccountCode(2)
        assertEquals("NationalID", fragment.viewModel.pweDetails!!.idType)
        // The resend button appears only once the countdown has run out.
        waitFor { view<View>(R.id.btn_pwe_resend).visibility == View.VISIBLE }
        click(R.id.btn_pwe_resend)
        waitFor { view<View>(R.id.btn_pwe_resend).visibility == View.GONE }
        // Resending restarts a countdown of at most one minute.
        assertTrue(view<TextView>(R.id.tv_pwe_resend).text.matches(Regex("Resend code in (01:00|00:[0-5][0-9])")))
    }

    @Test
    fun payPalOrderIsApprovedAndCaptured() {
        startCheckout()
        savePersonalDetails()
        click(R.id.paypal_header)
        waitFor { fragment.viewModel.isInvoiceJsonInitialized() }
        // The PayPal total is shown in USD although the order is in KES.
        assertEquals("USD 4.01", view<TextView>(R.id.tv_total, R.id.paypal_detail_layout).text.toString())
        click(R.id.iv_paypal)
        waitFor { shadowOf(activity).peekNextStartedActivityForResult() != null }
        val started = shadowOf(activity).nextStartedActivityForResult
        val orderId = fragment.viewModel.payPalOrderId!!
        // The launched approval URL carries the PayPal order id as its token.
        assertTrue(started.intent.data.toString().endsWith("token=$orderId"))
        api.approvePayPalOrder(orderId)
        // Delivers RESULT_OK from the approval screen to the activity, after which checkout must
        // succeed.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        succeeded()
        assertEquals(listOf("4.01", "USD", "PAYPAL"), listOf(activity.result!!.amount, activity.result!!.currency, activity.result!!.serviceCode))
    }

    @Test
    fun unpaidMobileMoneyPushOffersRetryAndPaybillAfterTwoMinutes() {
        payByMobile(1, "254712345678")
        // One-second steps let the two-minute polling limit pass well inside waitFor's ten-second
        // real deadline.
        waitFor(1000) { view<View>(R.id.btn_offline_method).visibility == View.VISIBLE }
        // When polling ends unpaid, retry and the offline method are both offered.
        assertFalse(fragment.viewModel.isPolling)
        assertEquals(View.VISIBLE, view<View>(R.id.btn_retry).visibility)
        click(R.id.btn_offline_method)
        val invoiceNo = invoice().getString("invoiceNo")
        assertEquals("Pay with M-PESA Pay Bill: business number 247247, account number $invoiceNo, amount 505.00. Then tap Confirm.",
            view<TextView>(R.id.tv_step5_instructions).text.toString())
        // Paying the bill offline lets Confirm finish the checkout.
        assertTrue(api.payBill(invoiceNo, "505.00"))
        click(R.id.btn_confirm_payment_5)
        succeeded()
    }
}
