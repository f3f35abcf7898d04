/*
 * Runs a payment checkout screen as a fragment. After device and build checks it attaches itself,
 * loads its keys, then chains view-model calls: certificate, merchant authentication, merchant
 * details and an optional signature check. Only then does the personal-details form appear, and
 * saving it unlocks the payment headers the merchant configuration lists. Each channel gathers its
 * input and then moves through channel services, service selection, an optional forex rate,
 * charges and an invoice before its own payment step. State is shared through CheckoutViewModel,
 * chiefly channel, expandedLayoutId, merchantConfig, servicesJson, serviceJson, invoiceJson and
 * isPolling, so each step depends on what earlier steps stored there.
 */
package app.checkout

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.text.method.LinkMovementMethod
import android.util.Patterns
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabsIntent
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.CircularProgressIndicator
import io.prirelin.CheckoutResultListener
import io.prirelin.R
import io.prirelin.models.CheckoutResult
import io.prirelin.models.Order
import io.prirelin.views.CardEditText
import io.prirelin.views.ExpirationDateEditText
import app.checkout.model.CardDetails
import app.checkout.model.Country
import app.checkout.model.Institution
import app.checkout.model.MobileMoneyDetails
import app.checkout.model.PersonalDetails
import app.checkout.model.PweDetails
import app.checkout.util.CardType
import app.security.EmulatorDetector
import app.security.RootDetector
import org.json.JSONArray
import org.json.JSONObject
import java.net.URL
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

/**
 * Handles its own clicks through onClick, dispatching on view id. Buttons get this listener in
 * onCreateView, while payment headers and details_header get it only when bound or loaded, so a
 * hidden, unbound header never reaches the dispatcher.
 */
class CheckoutFragment : Fragment(), View.OnClickListener {

    /**
     * Main-thread handler shared by the logo download, the mobile money poll scheduler and the
     * delayed success finish. Because all of them post here, onDestroy can drop every pending one
     * with a single removeCallbacksAndMessages(null).
     */
    private val mainHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Assigned only once an OTP has been sent, and again on each successful resend. It may still
     * be uninitialized when the fragment is destroyed, which is why onDestroy checks isInitialized
     * first.
     */
    private lateinit var countDownTimer: CountDownTimer
    /**
     * Bundle key under which showCheckout stores the Order and onAttach reads it back; both sides
     * must use the same key.
     */
    private val orderKey = "ORDER"

    /**
     * Progress overlay shown around each network step and hidden when its result arrives or when
     * checkout ends.
     */
    lateinit var progressLayout: RelativeLayout
    private lateinit var paymentOptionsContainer: LinearLayout
    private lateinit var editFirstName: EditText
    private lateinit var editLastName: EditText
    private lateinit var editEmail: EditText
    private lateinit var editPhone: EditText
    private lateinit var editAddressLine1: EditText
    private lateinit var editAddressLine2: EditText
    private lateinit var editZipCode: EditText
    private lateinit var personalCountrySpinner: Spinner
    private lateinit var editIdPassportNo: EditText
    private lateinit var checkAccept: CheckBox
    private lateinit var personalDetailsLayout: LinearLayout
    /**
     * Hosts the HTML returned by authenticatePayment for card payments; pollPaymentStatus stops
     * and hides it.
     */
    private lateinit var webView: WebView
    lateinit var tvResend: TextView
    lateinit var btnResend: MaterialButton
    lateinit var btnPayWithEquity: MaterialButton
    /**
     * Set in onAttach, before any view callback, so every later step can read and write the shared
     * checkout state through it.
     */
    lateinit var viewModel: CheckoutViewModel

    /**
     * Registered as a property initializer, so registration happens while the fragment is being
     * created, as the Activity Result API requires. The callback ignores the activity result and
     * always asks capturePayPalPayment to check the order, so a closed tab is judged only by that
     * status query.
     */
    private val paypalLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
    ) {
        capturePayPalPayment()
    }

    /**
     * Whether this field is initialized also tells whether the mobile money country spinner has
     * been built; setupMobileMoneyCountry does nothing once it is set.
     */
    private lateinit var mobileMoneyCountrySpinner: Spinner
    private lateinit var telcoSpinner: Spinner

    /**
     * Reads the Order that showCheckout put into the arguments. The cast to the non-null Order
     * throws if the fragment is attached without that argument.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        viewModel = ViewModelProvider(this).get(CheckoutViewModel::class.java)

        val order = arguments?.getSerializable(orderKey) as Order
        viewModel.order = order
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val mainView = inflater.inflate(R.layout.checkout_fragment, null)
        // Views read later from callbacks that have no view reference are cached in fields here.
        // Views used only once are looked up on demand with requireView instead.
        progressLayout = mainView.findViewById(R.id.progress_layout)
        paymentOptionsContainer = mainView.findViewById(R.id.payment_options_container)
        editFirstName = mainView.findViewById(R.id.edit_first_name)
        editLastName = mainView.findViewById(R.id.edit_last_name)
        editEmail = mainView.findViewById(R.id.edit_email)
        editPhone = mainView.findViewById(R.id.edit_phone)
        editAddressLine1 = mainView.findViewById(R.id.edit_address_line1)
        editAddressLine2 = mainView.findViewById(R.id.edit_address_line2)
        editZipCode = mainView.findViewById(R.id.edit_zip_code)
        personalCountrySpinner = mainView.findViewById(R.id.personal_country_spinner)
        editIdPassportNo = mainView.findViewById(R.id.edit_id_passport_no)
        checkAccept = mainView.findViewById(R.id.check_accept)
        personalDetailsLayout = mainView.findViewById(R.id.personal_details_layout)
        webView = mainView.findViewById(R.id.web_view)
        tvResend = mainView.findViewById(R.id.tv_pwe_resend)
        btnResend = mainView.findViewById(R.id.btn_pwe_resend)
        btnPayWithEquity = mainView.findViewById(R.id.btn_pay_with_equity)

        // Only these buttons and views get the fragment as click listener at this point; payment
        // headers and details_header get it later, when bound.
        val btnPersonalDetails: Button = mainView.findViewById(R.id.btn_save_details)
        btnPersonalDetails.setOnClickListener(this)
        val btnCardPay: Button = mainView.findViewById(R.id.btn_card_pay)
        btnCardPay.setOnClickListener(this)
        val btnMobilePay: Button = mainView.findViewById(R.id.btn_mobile_pay)
        btnMobilePay.setOnClickListener(this)
        val tvInfo: TextView = mainView.findViewById(R.id.tv_info)
        tvInfo.setOnClickListener(this)
        val ivPaypal: ImageView = mainView.findViewById(R.id.iv_paypal)
        ivPaypal.setOnClickListener(this)

        return mainView
    }

    override fun onViewCreated(
            view: View,
            savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Payment headers start dimmed and disabled, and are enabled only after personal details
        // are saved.
        enablePaymentOptions(false)
        // Both keys must be loaded before the checks below read them. An empty value stops
        // start-up with an exception rather than with a failed checkout result.
        viewModel.loadApiKey()
        viewModel.loadConsumerSecret()
        if (TextUtils.isEmpty(viewModel.apiKey)) throw RuntimeException(
                "API key cannot be null. Please set your Jenga Checkout API key in the AndroidManifest.xml")

        if (TextUtils.isEmpty(viewModel.consumerSecret))
            throw RuntimeException(
                    "Consumer Secret cannot be null. Please set your Jenga Checkout Consumer Secret in the AndroidManifest.xml")

        // The span covers characters from index 13 up to, but not including, 27 of the resource
        // string, so any edit to that string must keep these offsets in step.
        val acceptText = SpannableString(getString(R.string.accept_privacy_policy))
        acceptText.setSpan(
                PrivacyPolicySpan(this), 13, 27, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        checkAccept.text = acceptText
        // LinkMovementMethod lets spans in the checkbox text receive touches.
        checkAccept.movementMethod = LinkMovementMethod.getInstance()

        // Starts the asynchronous start-up chain; no payment option becomes usable until it
        // completes.
        observeStartUp()
    }

    /**
     * Entry point for callers. It throws before any fragment transaction on a rooted device, an
     * emulator, or any build whose Build.TYPE is not "user", such as "userdebug" or "eng". Calling
     * it again while the fragment is added does nothing. The arguments are set after
     * commitAllowingStateLoss; this works because the commit is carried out later on the main
     * thread, before onAttach reads them.
     */
    fun showCheckout(context: Context, order: Order, fm: FragmentManager) {
        if (RootDetector.isRooted()) {
            throw RuntimeException(context.getString(R.string.device_root_msg))
        }

        if (EmulatorDetector.isEmulator(context)) {
            throw RuntimeException(context.getString(R.string.emulator_msg))
        }

        if(Build.TYPE != "user") {
            throw RuntimeException(context.getString(R.string.unreliable_build_msg))
        }

        if (isAdded) return
        fm.beginTransaction()
            .add(android.R.id.content, this)
            .addToBackStack(null)
            .commitAllowingStateLoss()
        val arguments = Bundle()
        arguments.putSerializable(orderKey, order)
        setArguments(arguments)
    }

    override fun onClick(v: View?) {
        // While isPolling is true, every click routed through this listener is dropped, so the
        // payment can't be changed mid-poll. It is set when an STK push or an offline confirmation
        // starts, and cleared when polling times out or an offline check finds no payment.
        if (viewModel.isPolling) return
        when (v?.id) {
            R.id.btn_save_details -> {
                // Fields are checked top to bottom, and the first failure marks that field and
                // stops, so at most one error appears per tap.
                if (editFirstName.text.trim().isEmpty()) {
                    editFirstName.error = getString(R.string.required)
                    return
                }

                if (editLastName.text.trim().isEmpty()) {
                    editLastName.error = getString(R.string.required)
                    return
                }

                // Uses the platform EMAIL_ADDRESS pattern. A blank field gets the required
                // message, and anything else that fails the pattern gets the invalid one.
                if (!Patterns.EMAIL_ADDRESS.matcher(editEmail.text).matches()) {
                    editEmail.error = getString(if (editEmail.text.isBlank()) R.string.required else R.string.invalid)
                    return
                }

                // For example, "abcdefg" fails as letters only and "12345" fails as too short.
                // "0700 111 222", which is 12 characters after trimming, passes, and so does
                // "12ab345", since only text made entirely of letters is rejected.
                val phone = editPhone.text.toString()
                // letters only are rejected, otherwise 7 to 13 characters are accepted
                val isValidPhone = !Pattern.matches("[a-zA-Z]+", phone) && phone.trim().length in 7..13
                if (!isValidPhone) {
                    editPhone.error = getString(if (editPhone.text.isBlank()) R.string.required else R.string.invalid)
                    return
                }

                if (editAddressLine1.text.trim().isEmpty()) {
                    editAddressLine1.error = getString(R.string.required)
                    return
                }

                if (editZipCode.text.trim().isEmpty()) {
                    editZipCode.error = getString(R.string.required)
                    return
                }

                // Position 0 of the country spinner is a placeholder entry, so it counts as no
                // choice.
                if (personalCountrySpinner.selectedItemPosition == 0) {
                    Toast.makeText(context, R.string.select_country, Toast.LENGTH_SHORT)
                            .show()
                    return
                }

                if (!checkAccept.isChecked) {
                    Toast.makeText(context, R.string.accept_tnc, Toast.LENGTH_SHORT)
                            .show()
                    return
                }

                // Stores the trimmed values with the country's code, alpha2Code and name;
                // setupMobileMoneyCountry later preselects its spinner by matching this name.
                val country = personalCountrySpinner.selectedItem as Country
                viewModel.personalDetails = PersonalDetails(
                        editFirstName.text.toString().trim(),
                        editLastName.text.toString().trim(),
                        editEmail.text.toString().trim(),
                        editPhone.text.toString().trim(),
                        editAddressLine1.text.toString().trim(),
                        editAddressLine2.text.toString().trim(),
                        editZipCode.text.toString().trim(),
                        country.code,
                        country.alpha2Code,
                        country.name,
                        editIdPassportNo.text.toString().trim())

                // Passing 0 collapses the personal details section without opening another. The
                // tick icon then marks the details as saved before the payment headers are
                // unlocked.
                switchPaymentDetail(0)
                view?.findViewById<ImageView>(R.id.iv_personal_details)?.show()
                enablePaymentOptions(true)
            }

            // Personal details can be reopened only while collapsed. Doing so hides the tick and
            // locks the payment headers again until the details are saved once more.
            R.id.details_header -> {
                if (personalDetailsLayout.visibility == View.GONE) {
                    view?.findViewById<ImageView>(R.id.iv_personal_details)?.hide()
                    enablePaymentOptions(false)
                    switchPaymentDetail(R.id.personal_details_layout)
                }
            }

            R.id.card_header -> switchPaymentDetail(R.id.card_detail_layout)

            // The channel is set here so that later steps which branch on it, such as
            // fetchTransactionDetails and routePaymentMethod, take the mobile money path.
            R.id.mobile_money_header -> {
                viewModel.channel = "MOBILE"
                setupMobileMoneyCountry(true)
                switchPaymentDetail(R.id.mobile_money_detail_layout)
            }

            // Every click on this header rebuilds the ID type adapter and replaces the pay
            // button's click listener.
            R.id.pwe_header -> {
                switchPaymentDetail(R.id.pwe_detail_layout)
                setupPweIdTypes()
            }

            // switchPaymentDetail returns false when this section is already open, so repeated
            // header clicks don't fetch services again.
            R.id.paypal_header -> {
                if (!switchPaymentDetail(R.id.paypal_detail_layout)) return
                viewModel.channel = "PAYPAL"
                fetchTransactionDetails(null, "PAYPAL")
            }

            R.id.pesalink_header -> switchPaymentDetail(R.id.pesalink_detail_layout)

            R.id.btn_card_pay -> {
                val editCardHolderName = requireView().findViewById<EditText>(
                        R.id.edit_card_holder_name)
                val editCardNo = requireView().findViewById<CardEditText>(R.id.edit_card_no)
                val editCardExpiry = requireView().findViewById<ExpirationDateEditText>(
                        R.id.edit_card_expiry)
                val editCardCvv = requireView().findViewById<EditText>(R.id.edit_card_cvv)
                // paymentMode is set from the card number before any check, so it holds the
                // detected type even when validation stops early.
                viewModel.paymentMode = editCardNo.getCardType()
                if (editCardHolderName.text.trim().isEmpty()) {
                    editCardHolderName.error = getString(R.string.required)
                    return
                }

                if (viewModel.paymentMode == CardType.EMPTY || viewModel.paymentMode == CardType.UNKNOWN) {
                    editCardNo.error = getString(R.string.invalid)
                    return
                }

                val cardExpiryMonth = editCardExpiry.month
                if (cardExpiryMonth.isEmpty()) {
                    editCardExpiry.error = getString(R.string.invalid)
                    return
                }

                val cardExpiryYear = editCardExpiry.year
                if (cardExpiryYear.isEmpty()) {
                    editCardExpiry.error = getString(R.string.invalid)
                    return
                }

                if (editCardCvv.text.trim().isEmpty()) {
                    editCardCvv.error = getString(R.string.required)
                    return
                }

                // The pay button is disabled before the network chain starts, so a second tap
                // can't start another run.
                v?.isEnabled = false

                val cardNo = editCardNo.text.toString().trim()
                val cardCvv = editCardCvv.text.toString().trim()

                // keeps the leading and trailing digits and replaces the middle ones with "x"
                val maskedCardNo =
                    if (cardNo.length <= 7) {
                        cardNo
                    } else {
                        // For a 16-digit number such as 1234567890123456, this keeps 6 leading and
                        // 4 trailing digits, giving 123456xxxxxx3456. A 10-digit number keeps 4
                        // and 2, so 1234567890 becomes 1234xxxx90. Seven characters or fewer are
                        // kept whole, and only digit characters in the middle are replaced.
                        val leadingCount = if (cardNo.length <= 12) 4 else 6
                        val trailingCount = if (cardNo.length > 12) 4 else 2
                        val leadingDigits = cardNo.substring(0, leadingCount)
                        val trailingDigits = cardNo.substring(cardNo.length - trailingCount, cardNo.length)
                        val maskedDigits = cardNo.substring(leadingCount, cardNo.length - trailingCount).replace("\\d".toRegex(), "x")
                        leadingDigits + maskedDigits + trailingDigits
                    }

                val cardHolder = editCardHolderName.text.toString().trim()
                viewModel.cardDetails = CardDetails(cardNo, cardCvv, cardExpiryYear,
                        cardExpiryMonth, maskedCardNo, cardHolder)
                viewModel.channel = "CARD"
                // VISA and MASTERCARD map to the service codes looked up by selectService. Any
                // other type maps to an empty code. Because optString returns an empty string for
                // a missing key, that code matches only a service whose code is missing or empty;
                // otherwise the checkout fails.
                val serviceCode = when (viewModel.paymentMode) {
                    CardType.VISA -> {
                        "VISA"
                    }
                    CardType.MASTERCARD -> {
                        "MASTERCARD"
                    }
                    else -> ""
                }

                fetchTransactionDetails(null, serviceCode)
            }

            R.id.btn_mobile_pay -> {
                val countrySpinner = requireView().findViewById<Spinner>(
                        R.id.mobile_money_country_spinner)
                val telcoSpinner = requireView().findViewById<Spinner>(R.id.telco_spinner)
                // The phone field is looked up inside the mobile money layout because the personal
                // details form uses the same id, and a lookup on the whole view could return that
                // field instead.
                val editPhoneNo = requireView().findViewById<LinearLayout>(
                        R.id.mobile_money_detail_layout).findViewById<EditText>(R.id.edit_phone)

                // Both spinners hold a placeholder at position 0, so a position below 1 means
                // nothing was chosen.
                if (countrySpinner.selectedItemPosition < 1) {
                    Toast.makeText(context, R.string.select_country, Toast.LENGTH_SHORT)
                            .show()
                    return
                }

                if (telcoSpinner.selectedItemPosition < 1) {
                    Toast.makeText(context, R.string.select_telco, Toast.LENGTH_SHORT)
                            .show()
                    return
                }

                if (editPhoneNo.text.trim().isEmpty()) {
                    editPhoneNo.error = getString(R.string.required)
                    return
                }

                v?.isEnabled = false
                // setupTelcoSpinner put the same placeholder first in telcos, so spinner positions
                // equal list indices and the chosen position indexes the list directly.
                val telcoCode = viewModel.telcos!![telcoSpinner.selectedItemPosition].code
                val rawMsisdn = editPhoneNo.text.toString().trim()
                // The area code is read by position from channelCountries, the list backing
                // mobileMoneyCountrySpinner.
                val areaCode = viewModel.channelCountries[mobileMoneyCountrySpinner.selectedItemPosition].areaCode

                // With an area code of 44: 0700111 becomes 44700111 because the leading zero is
                // replaced, 700111 becomes 44700111, and 44700111 is kept as it is.
                val msisdn = if (!rawMsisdn.startsWith(areaCode)) {
                    if (rawMsisdn.startsWith("0")) rawMsisdn.replaceFirst("0", areaCode)
                    else "$areaCode$rawMsisdn"
                } else rawMsisdn
                val selectedCountry = countrySpinner.selectedItem as Country
                viewModel.mobileMoneyDetails = MobileMoneyDetails(selectedCountry.code, telcoCode,
                        msisdn)
                // Services were already fetched into servicesJson when the telco list was filled,
                // so the chosen telco code goes straight to selectService, without another
                // fetchTransactionDetails.
                selectService(telcoCode)
            }

            // Reads merchantConfig, which observeMerchantDetails sets during start-up. The
            // address, phone and email come from data.profile.
            R.id.tv_info -> {
                val builder = AlertDialog.Builder(requireContext())
                val dialogView = LayoutInflater.from(context).inflate(
                        R.layout.info_dialog, null)
                val tvServiceType = dialogView.findViewById<TextView>(R.id.tv_service_type)
                val tvOrderRef = dialogView.findViewById<TextView>(R.id.tv_order_ref)
                val tvOrderDate = dialogView.findViewById<TextView>(R.id.tv_order_date)
                val tvAddress = dialogView.findViewById<TextView>(R.id.tv_address)
                val tvPhone = dialogView.findViewById<TextView>(R.id.tv_phone)
                val tvEmail = dialogView.findViewById<TextView>(R.id.tv_email)

                tvServiceType.text = "Service Type: "
                tvOrderRef.text = "Order Reference: ${viewModel.order?.orderReference}"
                tvOrderDate.text = "Order Date: "
                val profile = viewModel.merchantConfig!!.optJSONObject("data").optJSONObject("profile")
                val address = profile.optJSONObject("address")
                tvAddress.text = "${address.optString("city")}, ${address.optString("country")}"
                tvPhone.text = profile.optString("phoneNumber")
                tvEmail.text = profile.optString("email")
                builder.setView(dialogView)

                val alertDialog = builder.create()
                // With a fully transparent window background, only the dialog layout's own
                // background shows.
                alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                alertDialog.show()
            }

            // PAYPAL works in two taps: the paypal header fetches services and creates the
            // invoice, and this tap then creates the order and opens it in a browser tab.
            R.id.iv_paypal -> startPaypalCheckout()

            else -> {}
        }
    }

    /**
     * Cancelling the resend timer stops its ticks once the fragment is gone, and removing the
     * handler's pending posts stops the mobile money polls, which need the fragment's view.
     */
    override fun onDestroy() {
        super.onDestroy()
        if (this::countDownTimer.isInitialized) countDownTimer.cancel()
        mainHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Each step observes the next LiveData only after the previous one reports true, so
     * certificate loading, merchant authentication and merchant details always run in that order.
     * Any false result finishes checkout as failed.
     */
    private fun observeStartUp() {
        viewModel.loadCertificate().observe(viewLifecycleOwner, {
            if (!it) finishCheckout(false)
            else {
                viewModel.authenticateMerchant().observe(viewLifecycleOwner, {
                    if(it) observeMerchantDetails()
                    else finishCheckout(false)
                })
            }
        })
    }

    /**
     * The merchant config is stored before anything reads it. When supportSecureMode is true, the
     * country list waits for verifySignature; otherwise it loads at once. Any parse or missing-key
     * error, including those thrown inside renderPaymentChannels, ends checkout as failed.
     */
    private fun observeMerchantDetails() {
        viewModel.merchantDetails.observe(viewLifecycleOwner, {
            try {
                viewModel.merchantConfig = JSONObject(it)
                renderPaymentChannels()
                if(viewModel.merchantConfig!!.getJSONObject("data").getBoolean("supportSecureMode")) {
                    observeSecureMode()
                } else loadPersonalCountries()
            } catch (e: Exception) {
                e.printStackTrace()
                finishCheckout(false)
            }
        })
    }

    /**
     * The logo is fetched on a single background thread and set on the main thread through
     * mainHandler. If the download or decoding fails, bitmap stays null and the image is cleared,
     * but the scroll view is still shown. Calling shutdown right after execute lets the queued
     * download finish, then ends the thread.
     */
    private fun renderPaymentChannels() {
        val scrollView = requireView().findViewById<ScrollView>(R.id.scroll_view)
        val ivLogo = requireView().findViewById<ImageView>(R.id.iv_logo)
        val tvCompany = requireView().findViewById<TextView>(R.id.tv_equity_title)
        tvCompany.text = viewModel.merchantConfig!!.optJSONObject("data").optString("companyName")
        var bitmap: Bitmap? = null
        val worker = Executors.newSingleThreadExecutor()
        worker.execute {
            try {
                val logoUrl: String =
                    viewModel.merchantConfig!!
                        .optJSONObject("data")
                        .optString("merchantLogo")
                bitmap = URL(logoUrl).openStream().use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            mainHandler.post {
                ivLogo.setImageBitmap(bitmap)
                scrollView.show()
            }
        }
        worker.shutdown()

        val channels = viewModel.merchantConfig!!
            .optJSONObject("data")
            .optJSONObject("serviceConfiguration")
            .optJSONArray("channels")

        // With no channels nothing can be paid, so checkout ends. A missing channels array throws
        // instead, and observeMerchantDetails turns that into the same result.
        if (channels.length() == 0) {
            finishCheckout(false)
            return
        }

        // Only the four known codes bind a header; any other code is skipped. Headers for channels
        // that are not listed stay hidden and never get a click listener.
        for (index in 0 until channels.length()) {
            when (channels.optJSONObject(index).optString("code")) {
                "CARD" -> bindPaymentOption(
                    R.id.card_header,
                    R.drawable.card_icon,
                    R.string.card
                )
                "MOBILE" -> bindPaymentOption(
                    R.id.mobile_money_header,
                    R.drawable.mobile_money_icon,
                    R.string.mobile_money
                )
                "PWE" -> bindPaymentOption(
                    R.id.pwe_header,
                    R.drawable.equity_logo,
                    R.string.pwe
                )
                "PAYPAL" -> bindPaymentOption(
                    R.id.paypal_header,
                    R.drawable.paypal_icon,
                    R.string.paypal
                )
            }
        }
    }

    /**
     * The click listener is attached here, so only channels listed by the merchant reach onClick.
     */
    private fun bindPaymentOption(headerId: Int, iconRes: Int, titleRes: Int) {
        val header = requireView().findViewById<ViewGroup>(headerId)
        header.findViewById<ImageView>(R.id.iv_payment_option).setImageResource(iconRes)
        header.findViewById<TextView>(R.id.tv_payment_option).setText(titleRes)
        header.show()
        header.setOnClickListener(this)
    }

    /**
     * Any non-null result counts as verified and goes on to the country list; null ends checkout
     * as failed.
     */
    private fun observeSecureMode() {
        viewModel.verifySignature().observe(viewLifecycleOwner, {
            if(it != null) {
                loadPersonalCountries()
            } else {
                finishCheckout(false)
            }
        })
    }

    /**
     * Runs only while allCountries holds exactly one entry, so a call after the list has grown
     * does nothing. The details header listener and expandedLayoutId are set only once the adapter
     * is in place.
     */
    private fun loadPersonalCountries() {
        if (viewModel.allCountries.size == 1) {
            progressLayout.show()
            viewModel.getCountries(null).observe(viewLifecycleOwner, {
                progressLayout.hide()
                val countryAdapter = ItemSpinnerAdapter(requireContext(),
                        R.layout.spinner_item, viewModel.allCountries)
                countryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                personalCountrySpinner.adapter = countryAdapter

                progressLayout.hide()
                view?.findViewById<View>(R.id.personal_details_layout)?.show()
                view?.findViewById<RelativeLayout>(R.id.details_header)?.setOnClickListener(this)
                // Recording the open section lets the later switchPaymentDetail(0) on save
                // collapse it.
                viewModel.expandedLayoutId = R.id.personal_details_layout
            })
        }
    }

    /**
     * Works in two passes. A first call with isDefault true, while channelCountries has one entry,
     * fetches the MOBILE countries and calls itself with false, which builds the spinner. A call
     * with false, or with a longer list, builds the spinner at once. After the spinner field is
     * set, every call returns immediately.
     */
    private fun setupMobileMoneyCountry(isDefault: Boolean) {
        if (!this::mobileMoneyCountrySpinner.isInitialized) {
            if (viewModel.channelCountries.size == 1 && isDefault) {
                progressLayout.show()
                viewModel.getCountries("MOBILE").observe(viewLifecycleOwner, {
                    progressLayout.hide()
                    setupMobileMoneyCountry(false)
                })
            } else {
                mobileMoneyCountrySpinner = requireView().findViewById(
                        R.id.mobile_money_country_spinner)

                val countryAdapter = ItemSpinnerAdapter(requireContext(),
                        R.layout.spinner_item, viewModel.channelCountries)
                countryAdapter.setDropDownViewResource(
                        android.R.layout.simple_spinner_dropdown_item)
                mobileMoneyCountrySpinner.adapter = countryAdapter
                mobileMoneyCountrySpinner.onItemSelectedListener = DropdownSelectionListener(this)

                // Preselects the country whose name equals the one saved with personal details;
                // with no match, the spinner keeps its default first entry.
                val countryPosition = viewModel.channelCountries.map { it.name }.indexOfFirst {
                    it == viewModel.personalDetails?.country
                }
                if (countryPosition != -1) mobileMoneyCountrySpinner.setSelection(countryPosition)
            }
        }
    }

    /**
     * Builds the ID type spinner from a string array resource and binds the pay button to validate
     * the PWE fields. If they pass, it stores PweDetails and starts the shared service lookup with
     * "PWE".
     */
    private fun setupPweIdTypes() {
        val pweDetailsLayout =
            requireView().findViewById<LinearLayout>(R.id.pwe_detail_layout)
        val idTypeSpinner = pweDetailsLayout.findViewById<Spinner>(R.id.id_type_spinner)
        val idTypes = requireContext()
            .resources.getStringArray(R.array.id_type_array)
        val idTypeAdapter = ItemSpinnerAdapter(
            requireContext(),
            R.layout.spinner_item,
            idTypes.toList()
        )
        idTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        idTypeSpinner.adapter = idTypeAdapter
        btnPayWithEquity.setOnClickListener {
            val editAccountNo = pweDetailsLayout.findViewById<EditText>(R.id.edit_account)
            val editIdNo = pweDetailsLayout.findViewById<EditText>(R.id.edit_id_number)
            val editBirthYear = pweDetailsLayout.findViewById<EditText>(R.id.edit_birth_year)

            if (editAccountNo.text.trim().isEmpty()) {
                editAccountNo.error = getString(R.string.required)
                return@setOnClickListener
            }
            if (idTypeSpinner.selectedItemPosition < 1) {
                Toast.makeText(context, R.string.select_id_type, Toast.LENGTH_SHORT)
                    .show()
                return@setOnClickListener
            }
            if (editIdNo.text.trim().isEmpty()) {
                editIdNo.error = getString(R.string.required)
                return@setOnClickListener
            }
            if (editBirthYear.text.trim().isEmpty()) {
                editBirthYear.error = getString(R.string.required)
                return@setOnClickListener
            }
            // The length check uses the untrimmed text, so "199" fails while "1990" passes.
            if (editBirthYear.text.length < 4) {
                editBirthYear.error = getString(R.string.invalid)
                return@setOnClickListener
            }

            // Spinner position 1 sends "PassportNo" and every later position sends "NationalID";
            // position 0 was already rejected above.
            viewModel.pweDetails = PweDetails(
                editAccountNo.text.toString().trim(), if (
                    idTypeSpinner
                        .selectedItemPosition == 1
                ) "PassportNo" else "NationalID", editIdNo.text.toString().trim(),
                editBirthYear.text.toString().trim()
            )
            viewModel.channel = "PWE"
            fetchTransactionDetails(null, "PWE")
        }
    }

    /**
     * Locked headers drop to 0.2 alpha on their icon, title, arrow and divider and stop taking
     * clicks; unlocking restores full alpha and enables them.
     */
    private fun enablePaymentOptions(enable: Boolean) {
        val alpha = if (enable) 1f else 0.2f
        for (childIndex in 0 until paymentOptionsContainer.childCount - 1) {
            // only every second child is a payment option header
            if (childIndex % 2 == 0) {
                val paymentOptionHeader = paymentOptionsContainer.getChildAt(childIndex)
                paymentOptionHeader.findViewById<ImageView>(
                        R.id.iv_payment_option).alpha = alpha
                paymentOptionHeader.findViewById<TextView>(R.id.tv_payment_option).alpha = alpha
                paymentOptionHeader.findViewById<ImageView>(R.id.iv_down_arrow).alpha = alpha
                paymentOptionHeader.findViewById<View>(R.id.iv_divider).alpha = alpha
                paymentOptionHeader.isEnabled = enable
            }
        }
    }

    /**
     * Works as an accordion. expandedLayoutId holds the open section id, with 0 meaning none.
     * Asking for the open section returns false and changes nothing. Otherwise it hides the open
     * section, shows the requested one (none for 0), fills its amount info with the merchant
     * currency and order amount, records it and returns true.
     */
    private fun switchPaymentDetail(layoutToShow: Int): Boolean {
        if (layoutToShow == viewModel.expandedLayoutId) return false
        val view = requireView()
        if (viewModel.expandedLayoutId != 0) view.findViewById<View>(viewModel.expandedLayoutId).hide()

        if (layoutToShow != 0) {
            val showView = view.findViewById<View>(layoutToShow)
            showView.show()

            showView.findViewById<View>(R.id.amount_info_layout)?.let {
                val data = viewModel.merchantConfig!!.optJSONObject("data")
                val currency = data.optJSONObject("orderInfo").optString("currency")
                val tvTotal = it.findViewById<TextView>(R.id.tv_subtotal)
                tvTotal.text = "$currency ${viewModel.order?.amount}"
            }
        }

        viewModel.expandedLayoutId = layoutToShow
        return true
    }

    /**
     * Public entry that reruns the service lookup with a given country and service code, reusing
     * the channel already stored in the view model.
     */
    fun retryPayment(countryCode: String?, serviceCode: String?) = fetchTransactionDetails(countryCode, serviceCode)

    /**
     * Stores the parsed services for selectService. For MOBILE, the chain pauses at the telco list
     * until btn_mobile_pay picks a service; every other channel selects serviceCode at once. A
     * response that fails to parse ends checkout as failed.
     */
    private fun fetchTransactionDetails(countryCode: String?, serviceCode: String?) {
        progressLayout.show()
        viewModel.getChannelServices(countryCode).observe(viewLifecycleOwner, {
            try {
                val servicesJson = JSONObject(it)
                viewModel.servicesJson = servicesJson

                when(viewModel.channel) {
                    "MOBILE" -> {
                        progressLayout.hide()
                        val services = servicesJson.optJSONObject("data").optJSONArray("services")
                        setupTelcoSpinner(services)
                    }

                    else -> selectService(serviceCode)
                }
            } catch(e: Exception) {
                finishCheckout(false)
            }
        })
    }

    /**
     * Takes the first service whose code equals selectedCode. If none matches, it throws, and the
     * catch below ends checkout as failed.
     */
    private fun selectService(selectedCode: String?) {
        try {
            val services: JSONArray = viewModel.servicesJson.optJSONObject("data").optJSONArray("services")

            var selectedJson: JSONObject? = null
            for (index in 0 until services.length()) {
                val service = services.getJSONObject(index)
                if (service.optString("code") == selectedCode) {
                    selectedJson = service
                    break
                }
            }

            if (selectedJson == null) throw NullPointerException("Service JSON cannot be Null")
            viewModel.serviceJson = selectedJson

            val tranCurrency: String? = viewModel.serviceJson.optString("currency")
            val merchantCurrency: String =
                viewModel.merchantConfig!!
                .getJSONObject("data")
                .getJSONObject("orderInfo")
                .getString("currency")

            // A JSON null currency reads back from optString as the text "null", so it is treated
            // like no currency. With no currency or the same currency, charges are fetched at rate
            // 1.0. Otherwise a forex rate is fetched first: a merchant currency of USD with a
            // service currency of EUR calls fetchForexRate("USD", "EUR").
            if (tranCurrency == null || tranCurrency == "null" || tranCurrency == merchantCurrency) {
                fetchCharges(null, merchantCurrency)
            } else fetchForexRate(merchantCurrency, tranCurrency)
        } catch(e: Exception) {
            finishCheckout(false)
        }
    }

    private fun setupTelcoSpinner(services: JSONArray) {
        telcoSpinner = requireView().findViewById(R.id.telco_spinner)
        // Index 0 is a placeholder, which keeps spinner positions equal to telcos indices.
        // btn_mobile_pay rejects position 0 and reads telcos by spinner position. Only
        // MPESA_KE and EQUITEL_KE services are listed.
        val institutionList = ArrayList<Institution>()
        institutionList.add(Institution("telco", "Telco Provider"))
        for (index in 0 until services.length()) {
            val serviceJson: JSONObject = services.optJSONObject(index)

            val serviceCode: String = serviceJson.optString("code")
            if (serviceCode == "MPESA_KE" || serviceCode == "EQUITEL_KE") {
                val serviceName: String = serviceJson.optString("name")
                institutionList.add(Institution(serviceCode, serviceName))
            }
        }
        // Stored so btn_mobile_pay can read the chosen telco's code by spinner position.
        viewModel.telcos = institutionList

        val telcoAdapter = ItemSpinnerAdapter(requireContext(),
                R.layout.spinner_item, institutionList)
        telcoAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        telcoSpinner.adapter = telcoAdapter
    }

    /**
     * The whole forex response goes to fetchCharges, which passes it to chargeBilling and reads
     * data.rate from it; amounts are then shown in the service currency.
     */
    private fun fetchForexRate(fromCurrency: String, finalCurrency: String) {
        viewModel.calculateForexRate(fromCurrency, finalCurrency).observe(viewLifecycleOwner, {
            try {
                val forexRateJson = JSONObject(it)
                fetchCharges(forexRateJson, finalCurrency)
            } catch (e: Exception) {
                finishCheckout(false)
            }
        })
    }

    /**
     * The fee and total are written into the amount info layout of the section open at this
     * moment. If that section has none, the !! throws and checkout fails. Without a forex response
     * the rate passed on is "1.0".
     */
    private fun fetchCharges(forexRateJson: JSONObject?, finalCurrency: String) {
        viewModel.chargeBilling(forexRateJson).observe(viewLifecycleOwner, {
            try {
                viewModel.chargeDetails = JSONObject(it)
                val amountInfoLayout = view?.findViewById<View>(viewModel.expandedLayoutId)
                    ?.findViewById<View>(R.id.amount_info_layout)
                val tvFees = amountInfoLayout?.findViewById<TextView>(R.id.tv_other_fees)
                tvFees!!.text = "$finalCurrency ${viewModel.chargeDetails!!.optString("charge")}"

                val tvCharge = amountInfoLayout?.findViewById<TextView>(R.id.tv_total)
                tvCharge!!.text = "$finalCurrency ${viewModel.chargeDetails!!.optString("actualAmount")}"
                val rate =
                    if (forexRateJson != null) forexRateJson.optJSONObject("data").optString("rate")
                    else "1.0"
                createInvoice(rate, finalCurrency)
            } catch (e: Exception) {
                e.printStackTrace()
                finishCheckout(false)
            }
        })
    }

    /**
     * The response is handed unparsed to routePaymentMethod, which parses it and catches any
     * failure.
     */
    private fun createInvoice(rate: String, finalCurrency: String) {
        viewModel.createInvoice(finalCurrency, rate).observe(viewLifecycleOwner, {
            routePaymentMethod(it)
        })
    }

    /**
     * Parses and stores the invoice before branching, because finishCheckout and
     * buildOfflineInstructions read invoiceJson later. An empty invoice list fails checkout. For
     * MOBILE, mno_mode picks the path: "STK" shows the offline instructions, "BOTH" or "PUSH"
     * starts the push prompt, and any other value does nothing further. PAYPAL only hides progress
     * and waits for the logo tap.
     */
    private fun routePaymentMethod(responseStr: String) {
        try {
            viewModel.invoiceJson = JSONObject(responseStr)
            progressLayout.hide()
            val invoiceList = viewModel.invoiceJson.optJSONObject("data").optJSONArray("invoice")
            if (invoiceList.length() == 0) {
                finishCheckout(false)
                return
            }

            when(viewModel.channel) {
                "CARD" -> showConfirmPaymentDialog()
                "PWE" -> observePweOtpStatus()
                "PAYPAL" -> progressLayout.hide()
                "MOBILE" -> {
                    val mnoMode = viewModel.serviceJson.optJSONObject("serviceOtherDetails")
                        .optString("mno_mode")
                    when (mnoMode) {
                        "STK" -> showOfflineInstructions()
                        "BOTH", "PUSH" -> showMobileMoneyPrompt()
                        else -> {}
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            finishCheckout(false)
        }
    }

    /**
     * Shows the first invoice's face value, charge and amount due, each prefixed by its currency.
     * The confirm button dismisses the dialog and starts card authentication.
     */
    private fun showConfirmPaymentDialog() {
        val builder = AlertDialog.Builder(requireContext())
        val dialogView = layoutInflater.inflate(R.layout.confirm_payment_dialog, null)
        val tvPayee = dialogView.findViewById<TextView>(R.id.tv_pay_value)
        val tvPaymentMethod = dialogView.findViewById<TextView>(R.id.tv_payment_method_value)
        val tvAmount = dialogView.findViewById<TextView>(R.id.tv_amount_value)
        val tvFees = dialogView.findViewById<TextView>(R.id.tv_fees_value)
        val tvTotal = dialogView.findViewById<TextView>(R.id.tv_amount_to_pay_value)
        val tvClose = dialogView.findViewById<TextView>(R.id.btn_confirm)

        tvPayee.text = "NA"
        tvPaymentMethod.text = viewModel.channel

        val invoiceJson: JSONObject =
            viewModel.invoiceJson.optJSONObject("data").optJSONArray("invoice").getJSONObject(0)
        val currency: String = invoiceJson.optString("currency")
        tvAmount.text = "$currency ${invoiceJson.optString("faceValue")}"
        tvFees.text = "$currency ${invoiceJson.optString("chargeValue")}"
        tvTotal.text = "$currency ${invoiceJson.optString("amountDue")}"

        builder.setView(dialogView)

        val alertDialog = builder.create()
        tvClose.setOnClickListener {
            alertDialog.dismiss()
            observePaymentPage()
        }
        alertDialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        alertDialog.show()
    }

    /**
     * The pair's first value says authentication is already complete, which goes straight to
     * payByCard. Otherwise its HTML is loaded into the web view with JavaScript enabled and no
     * base URL, with CallbackWebViewClient and ProgressWebChromeClient given the fragment. No HTML
     * and no completion fails checkout.
     */
    private fun observePaymentPage() {
        progressLayout.show()

        viewModel.authenticatePayment().observe(viewLifecycleOwner, { pair ->
            val isComplete = pair.first
            val htmlString = pair.second

            if (isComplete) observeCardPayment()

            else if (htmlString != null) {
                progressLayout.hide()
                webView.show()
                webView.requestFocus()
                webView.settings.javaScriptEnabled = true
                webView.settings.setGeolocationEnabled(true)
                webView.settings.loadWithOverviewMode = true
                webView.settings.useWideViewPort = true
                webView.webViewClient = CallbackWebViewClient(this)
                webView.webChromeClient = ProgressWebChromeClient(this)
                webView.loadDataWithBaseURL(null, htmlString, "text/html", "UTF-8", null)
            }

            else finishCheckout(false)
        })
    }

    private fun observeCardPayment() {
        viewModel.payByCard().observe(viewLifecycleOwner, { finishCheckout(it) })
    }

    /**
     * Public, so code outside this class can end the web step. It stops and hides the web view,
     * removes its chrome client, then asks pollCallback for the card result with a 5000 ms
     * interval and a start of 0, and finishes checkout with that result.
     */
    fun pollPaymentStatus() {
        webView.stopLoading()
        webView.webChromeClient = null
        webView.hide()
        progressLayout.show()
        viewModel.pollCallback(TimeUnit.SECONDS.toMillis(5), 0)
            .observe(viewLifecycleOwner, { finishCheckout(it) })
    }

    /**
     * Swaps step1 for step2 with the phone number and progress indicator, and sets isPolling so
     * onClick drops clicks. A successful push starts polling with a 5 second first delay; a failed
     * push ends checkout.
     */
    private fun showMobileMoneyPrompt() {
        val mobileMoneyLayout = requireView().findViewById<LinearLayout>(
            R.id.mobile_money_detail_layout)
        val promptLayout = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step1)
        val pollingLayout = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step2)
        val tvMsisdn = pollingLayout.findViewById<TextView>(R.id.tv_phone)
        val progressPayment = pollingLayout.findViewById<CircularProgressIndicator>(R.id.progress)
        promptLayout.hide()
        pollingLayout.show()
        tvMsisdn.text = viewModel.mobileMoneyDetails?.phoneNo
        progressPayment.show()
        viewModel.isPolling = true
        viewModel.initiateStkPush().observe(viewLifecycleOwner, { status ->
            if (status) pollMobileMoneyPayment(TimeUnit.SECONDS.toMillis(5), 0, false)
            else finishCheckout(false)
        })
    }

    /**
     * Swaps step1 for step5, which shows paying instructions built from the invoice. Its confirm
     * button runs one immediate status query.
     */
    private fun showOfflineInstructions() {
        val mobileMoneyLayout = requireView().findViewById<LinearLayout>(
                R.id.mobile_money_detail_layout)
        val layoutStep1 = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step1)
        val layoutStep5 = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step5)
        val tvStep5Instructions = layoutStep5.findViewById<TextView>(R.id.tv_step5_instructions)
        val btnStep5Confirm = layoutStep5.findViewById<MaterialButton>(R.id.btn_confirm_payment_5)
        layoutStep1.hide()
        layoutStep5.show()
        tvStep5Instructions.text = buildOfflineInstructions()
        btnStep5Confirm.setOnClickListener {
            onMobilePaymentClicked()
        }
    }

    /**
     * A zero interval and zero elapsed time with isOffline true make a single query, posted
     * without delay.
     */
    private fun onMobilePaymentClicked() {
        progressLayout.show()
        viewModel.isPolling = true
        pollMobileMoneyPayment(0, 0, true)
    }

    /**
     * Schedules queries while elapsed is under two minutes. Elapsed is the sum of the delays
     * before earlier queries, not wall time. Starting from (5000, 0), queries run at elapsed 0,
     * 5000, 15000 and so on up to 115000, which is 13 queries. The next call has elapsed 125000,
     * so this branch clears isPolling and shows step3_4 with retry and offline buttons.
     */
    private fun pollMobileMoneyPayment(interval: Long, elapsed: Long, isOffline: Boolean) {
        if (elapsed < TimeUnit.MINUTES.toMillis(2)) {
            mainHandler.postDelayed({
                observeMobilePollStatus(isOffline, elapsed, interval)
            }, interval)
        } else {
            viewModel.isPolling = false
            val mobileMoneyLayout = requireView().findViewById<LinearLayout>(
                R.id.mobile_money_detail_layout)
            val layoutStep2 = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step2)
            val layoutStep3_4 = mobileMoneyLayout.findViewById<ConstraintLayout>(R.id.step3_4)
            val layoutStep5 = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step5)
            val btnRetry = layoutStep3_4.findViewById<MaterialButton>(R.id.btn_retry)
            val btnOfflineMethod = layoutStep3_4.findViewById<MaterialButton>(R.id.btn_offline_method)
            layoutStep2.hide()
            layoutStep5.hide()
            layoutStep3_4.show()
            btnRetry.show()
            btnOfflineMethod.show()
            // Retry hides the status step, shows step2 again and restarts polling from zero
            // without sending a new push.
            btnRetry.setOnClickListener {
                layoutStep3_4.hide()
                layoutStep2.show()
                pollMobileMoneyPayment(TimeUnit.SECONDS.toMillis(5), 0, false)
            }

            // Switches to the offline instructions and rebinds the step5 confirm button to
            // onRetryMobilePayment, replacing any earlier listener.
            btnOfflineMethod.setOnClickListener {
                layoutStep3_4.hide()
                layoutStep5.show()
                layoutStep5.findViewById<TextView>(R.id.tv_step5_instructions)
                    .text = buildOfflineInstructions()
                layoutStep5.findViewById<MaterialButton>(R.id.btn_confirm_payment_5)
                    .setOnClickListener {
                        onRetryMobilePayment()
                    }
            }
        }
    }

    /**
     * Reads the first invoice. For MPESA_KE, the resource is formatted with the service's paybill,
     * the invoice number and the amount due, in that order; any other service passes only the
     * amount due. The two resources therefore take different argument lists.
     */
    private fun buildOfflineInstructions(): String {
        val invoiceDetail = viewModel.invoiceJson
            .optJSONObject("data")
            .optJSONArray("invoice")
            .getJSONObject(0)
        val amount = invoiceDetail.optString("amountDue")
        return if (viewModel.serviceJson.optString("code") == "MPESA_KE") {
            val businessNo =
                viewModel.serviceJson.optJSONObject("serviceOtherDetails").optString("paybill")
            val accountNo = invoiceDetail.optString("invoiceNo")
            getString(R.string.mpesa_offline_instructions,
                    businessNo, accountNo, amount)
        } else {
            val amountDue = invoiceDetail.optString("amountDue")
            getString(R.string.equitel_offline_instructions, amountDue)
        }
    }

    /**
     * Runs the same single immediate query as onMobilePaymentClicked, here from the timeout
     * screen's offline path.
     */
    private fun onRetryMobilePayment() {
        progressLayout.show()
        pollMobileMoneyPayment(0, 0, true)
    }

    /**
     * A status of false means not yet paid; an online poll then waits 10 seconds and adds the
     * interval just waited to elapsed. On true, tranRef and tranDate are stored for
     * finishCheckout, and step3_4 shows the success icon and message. Checkout finishes as
     * successful 2000 ms later through mainHandler, which onDestroy clears. A missing status key
     * or bad JSON fails checkout.
     */
    private fun observeMobilePollStatus(isOffline: Boolean, elapsed: Long, interval: Long) {
        viewModel.queryTransaction().observe(viewLifecycleOwner, {
            try {
                val transResp = JSONObject(it)
                val status: Boolean = transResp.getBoolean("status")
                if (!status) {
                    val nextPollMs: Long = TimeUnit.SECONDS.toMillis(10)
                    // An offline confirmation is a single query with no delay. An unpaid answer
                    // ends it here with a toast and clears isPolling so the screen takes clicks
                    // again; no further poll is scheduled.
                    if (isOffline) {
                        viewModel.isPolling = false
                        progressLayout.hide()
                        Toast.makeText(context, R.string.payment_not_received_yet,
                                Toast.LENGTH_SHORT).show()
                        return@observe
                    }
                    pollMobileMoneyPayment(nextPollMs, elapsed + interval, false)
                } else {
                    val transaction = transResp.optJSONObject("data")
                            .optJSONObject("invoice").optJSONObject("transaction")
                    viewModel.transactionReference = transaction.optString("tranRef")
                    viewModel.transactionDate = transaction.optString("tranDate")
                    val mobileMoneyLayout = requireView().findViewById<LinearLayout>(
                        R.id.mobile_money_detail_layout
                    )
                    val pollingLayout = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step2)
                    val layoutStepStatus = mobileMoneyLayout.findViewById<ConstraintLayout>(
                        R.id.step3_4
                    )
                    val statusIcon = layoutStepStatus.findViewById<ImageView>(R.id.iv_success_fail)
                    val statusMsg = layoutStepStatus.findViewById<TextView>(R.id.tv_money_success_fail_msg)
                    pollingLayout.hide()
                    val step5Layout = mobileMoneyLayout.findViewById<LinearLayout>(R.id.step5)
                    step5Layout.hide()
                    layoutStepStatus.show()
                    statusIcon.setImageResource(R.drawable.confirm_icon)
                    statusMsg.setText(R.string.mobile_money_success_msg)
                    mainHandler.postDelayed({
                        finishCheckout(true)
                    }, 2000)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                finishCheckout(false)
            }
        })
    }

    /**
     * A null result fails checkout. Otherwise payPalOrderId fills the token of the checkout
     * address, opened in a Custom Tab. The tab is pinned to a named browser package only when that
     * package is installed; otherwise the system picks the browser. Returning from the tab
     * triggers capturePayPalPayment through paypalLauncher.
     */
    private fun startPaypalCheckout() {
        progressLayout.show()
        viewModel.createPayPalOrder().observe(viewLifecycleOwner, {
            progressLayout.hide()
            if (it == null) {
                finishCheckout(false)
                return@observe
            }
            val customTabsIntent = CustomTabsIntent.Builder().build()
            val redirectUri: Uri = Uri.parse(
                    "https://www.sandbox.paypal.com/checkoutnow?token=${viewModel.payPalOrderId}"
            )
            customTabsIntent.intent.data = redirectUri

            val context = requireContext()
            val isChromeInstalled = try {
                context.packageManager.getPackageInfo("com.android.chrome", 0)
                true
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            if (isChromeInstalled)
                customTabsIntent.intent.setPackage("com.android.chrome")

            paypalLauncher.launch(customTabsIntent.intent)
        })
    }

    /**
     * Capture runs only when the status query returns true; false ends checkout as failed without
     * a capture call.
     */
    private fun capturePayPalPayment() {
        progressLayout.show()
        viewModel.queryPayPalOrderStatus().observe(viewLifecycleOwner, {
            if (it) {
                viewModel.capturePayPalOrder().observe(viewLifecycleOwner, { success ->
                    progressLayout.hide()
                    finishCheckout(success)
                })
            } else {
                progressLayout.hide()
                finishCheckout(it)
            }
        })
    }

    /**
     * A failed send ends checkout. On success, step1 is swapped for six OTP fields, the resend
     * timer starts, and resend and verify are bound. btnPayWithEquity's listener is replaced here,
     * so its next click verifies the OTP instead of sending the details again.
     */
    private fun onOtpSentStatus(success: Boolean) {
        progressLayout.hide()
        if(!success) {
            finishCheckout(false)
            return
        }

        btnPayWithEquity.hide()
        val pweLayout = requireView().findViewById<View>(R.id.pwe_detail_layout)
        val layoutStep1 = pweLayout.findViewById<LinearLayout>(R.id.step1)
        val layoutStep2 = pweLayout.findViewById<LinearLayout>(R.id.step2)
        layoutStep1.hide()
        layoutStep2.show()
        val editOtp1 = pweLayout.findViewById<EditText>(R.id.edit_otp1)
        val editOtp2 = pweLayout.findViewById<EditText>(R.id.edit_otp2)
        val editOtp3 = pweLayout.findViewById<EditText>(R.id.edit_otp3)
        val editOtp4 = pweLayout.findViewById<EditText>(R.id.edit_otp4)
        val editOtp5 = pweLayout.findViewById<EditText>(R.id.edit_otp5)
        val editOtp6 = pweLayout.findViewById<EditText>(R.id.edit_otp6)
        val otpFields = arrayOf(editOtp1, editOtp2, editOtp3,
                editOtp4, editOtp5, editOtp6)

        // Each watcher gets the field that follows, the field before it and the whole array. The
        // first field's previous field is itself and the last field's next field is itself, so the
        // chain never points outside the six.
        editOtp1.addTextChangedListener(OtpTextWatcher(this, editOtp2,
                editOtp1, otpFields))
        editOtp2.addTextChangedListener(OtpTextWatcher(this, editOtp3,
                editOtp1, otpFields))
        editOtp3.addTextChangedListener(OtpTextWatcher(this, editOtp4,
                editOtp2, otpFields))
        editOtp4.addTextChangedListener(OtpTextWatcher(this, editOtp5,
                editOtp3, otpFields))
        editOtp5.addTextChangedListener(OtpTextWatcher(this, editOtp6,
                editOtp4, otpFields))
        editOtp6.addTextChangedListener(OtpTextWatcher(this, editOtp6,
                editOtp5, otpFields))
        // Kept in the countDownTimer field so onDestroy can cancel it.
        countDownTimer = ResendCountDownTimer(this)
        countDownTimer.start()
        btnResend.setOnClickListener {
            onOtpResendClicked()
        }
        btnPayWithEquity.setOnClickListener {
            onPweVerifyClicked(otpFields)
        }
    }

    /**
     * After a successful resend, the countdown text restarts from "00:60", the resend button is
     * hidden and a fresh timer starts.
     */
    private fun onOtpResent(success: Boolean) {
        if(success) {
            progressLayout.hide()
            tvResend.text = getString(R.string.resend_code_in, "00:60")
            tvResend.show()
            btnResend.hide()
            countDownTimer = ResendCountDownTimer(this)
            countDownTimer.start()
        }
    }

    private fun onOtpVerifyResult(success: Boolean) {
        progressLayout.hide()
        finishCheckout(success)
    }

    private fun onOtpResendClicked() {
        observeOtpResendTimer()
    }

    /**
     * Joins the six fields in order, so typing 1 to 6, one per field, gives "123456". An empty
     * field adds nothing and makes the code shorter.
     */
    private fun onPweVerifyClicked(otpFields: Array<EditText>) {
        val otpValue = otpFields.joinToString("") {
            it.text.toString()
        }
        verifyOtp(otpValue)
    }

    /**
     * Sends the stored PWE details; onOtpSentStatus then either moves to OTP entry or fails
     * checkout.
     */
    private fun observePweOtpStatus() {
        progressLayout.show()
        viewModel.initiatePwe().observe(viewLifecycleOwner, {
            onOtpSentStatus(it)
        })
    }

    private fun observeOtpResendTimer() {
        progressLayout.show()
        viewModel.regenerateOtp().observe(viewLifecycleOwner, {
            onOtpResent(it)
        })
    }

    /**
     * The answer ends checkout either way, through onOtpVerifyResult.
     */
    private fun verifyOtp(otp: String) {
        progressLayout.show()
        viewModel.makePwePayment(otp).observe(viewLifecycleOwner, {
            onOtpVerifyResult(it)
        })
    }

    /**
     * Builds the CheckoutResult from whatever the flow has reached. Amount and currency come from
     * the first invoice when it has amountDue, and from the Order otherwise. serviceCode comes
     * from the first merchant entry when an invoice exists, and stays null otherwise. In this
     * class, tranRef and tranDate are set only by the mobile money poll.
     */
    private fun finishCheckout(success: Boolean) {
        progressLayout.hide()
        var amount: String? = null
        var currency: String? = null
        var serviceCode: String? = null
        if (viewModel.isInvoiceJsonInitialized()) {
            val invoiceJson: JSONObject =
                    viewModel.invoiceJson.optJSONObject("data")
                        .optJSONArray("invoice").optJSONObject(0)
            if (invoiceJson.has("amountDue")) {
                amount = invoiceJson.getString("amountDue")
                currency = invoiceJson.getString("currency")
            }

            serviceCode = viewModel.invoiceJson
                    .optJSONObject("data").optJSONArray("merchants")
                    .optJSONObject(0).optString("serviceCode")
        }
        val orderRef = viewModel.order?.orderReference
        val tranRef = viewModel.transactionReference
        val tranDate = viewModel.transactionDate
        if (amount == null) {
            amount = viewModel.order?.amount
        }
        if (currency == null) {
            currency = viewModel.order?.currency
        }

        // A failure uses the view model's errorMsg when one is set, and the generic failure text
        // otherwise.
        val checkoutMessage =
                if (success) getString(R.string.checkout_success_msg)
                else viewModel.errorMsg ?: getString(R.string.checkout_fail_msg)
        val result = CheckoutResult(
                success,
                orderRef,
                tranRef,
                tranDate,
                amount,
                currency,
                serviceCode,
                checkoutMessage)
        // The activity is told only if it implements CheckoutResultListener. The fragment is
        // removed either way, with state loss allowed so removal also goes through after the
        // activity has saved its state.
        if (activity is CheckoutResultListener) (activity as CheckoutResultListener).onResult(result)

        activity?.supportFragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
    }

    companion object {
        @JvmField
        var instanceCount = 0
    }
}
