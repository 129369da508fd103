/*
 * Shows a payment page in a WebView and takes over once the page navigates to one of three result
 * URLs under AppUtils.API_URL. onCreate reads the start URL and a flow type from the arguments,
 * and onViewCreated loads that URL. When the page reaches a result URL, MyWebViewClient hides the
 * web view and hands the URL to callPaymentResult. That method fetches the URL with a Volley GET,
 * reads the JSON body and shows a success or failure dialog whose Ok button pops fragments
 * according to the type. Throughout, the hosting BaseActivity's progress indicator is shown and
 * hidden; showInitialPageLoading limits page-load progress to the first page only.
 */
package `in`.torrefen.gogarages.ui.fragment

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.screenQueue

import org.json.JSONException
import org.json.JSONObject

/**
 * Keys under which newInstance stores the arguments and onCreate reads them back; both sides must
 * use the same keys.
 */
private const val ARG_URL = "ARG_URL"
private const val ARG_TYPE = "ARG_TYPE"

/**
 * A simple [Fragment] subclass.
 * Use the [PaymentFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PaymentFragment : BaseFragment() {
    private var url: String? = null
    var type: String? = null
    /**
     * Stays true until the first page finishes, so later navigations inside the web view do not
     * show or hide the progress indicator.
     */
    private var showInitialPageLoading = true
    private val queue by screenQueue()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments, url and type keep their null defaults.
        arguments?.let {
            url = it.getString(ARG_URL)
            type = it.getString(ARG_TYPE)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_web_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val webView = requireView().findViewById<WebView>(R.id.webView)
        webView.webViewClient = MyWebViewClient()
        requireView().findViewById<WebView>(R.id.webView).settings.javaScriptEnabled = true
        requireView().findViewById<WebView>(R.id.webView).settings.domStorageEnabled = true
        requireView().findViewById<WebView>(R.id.webView).overScrollMode = View.OVER_SCROLL_NEVER
        Log.d("WebViewFragment", "url = " + url)
        Log.d("WebViewFragment", "type = " + type)
        (activity as BaseActivity).showProgress()
        requireView().findViewById<WebView>(R.id.webView).loadUrl(url)
    }

    private fun callPaymentResult(url: String) {
        (activity as BaseActivity).showProgress()
        val stringRequest: StringRequest = object : StringRequest(Request.Method.GET, url, { sResponse ->
            Log.d("WebViewFragment", "sResponse = $sResponse")
            (activity as BaseActivity).hideProgress()
            // An empty body only hides the progress, so no dialog appears and the web view stays
            // hidden.
            if (!TextUtils.isEmpty(sResponse)) {
                // A body that is not a JSON object is read as one without the key.
                val response = try { JSONObject(sResponse) } catch (e: JSONException) { JSONObject() }
                // Success needs the key "sucess" with value "1"; getString also turns a number
                // into a string, so {"sucess":"1"} and {"sucess":1} succeed, while {"sucess":"0"}
                // or {} show the failure dialog.
                if (response.has("sucess") && TextUtils.equals(
                        response.getString("sucess"),
                        "1"
                    )
                ) {
                    AlertDialog.Builder(context!!)
                        .setTitle("Payment Success!")
                        .setMessage("Received payment and your order has been confirmed")
                        .setPositiveButton("Ok") { dialogInterface, i ->
                            dialogInterface.dismiss()
                            // QuickSplash and TruckService pop two fragments and any other type
                            // pops one; the failure dialog applies the same rule.
                            if (type == TYPE_QUICK_SPLASH || type == TYPE_TRUCK_SERVICE) {
                                mFragmentNavigation.popFragments(2)
                            } else {
                                mFragmentNavigation.popFragments(1)
                            }
                        }
                        .show()
                } else {
                    AlertDialog.Builder(context!!)
                        .setTitle("Payment Failed!")
                        .setMessage("Please try again.")
                        .setPositiveButton("Ok") { dialogInterface, i ->
                            dialogInterface.dismiss()
                            if (type == TYPE_QUICK_SPLASH || type == TYPE_TRUCK_SERVICE) {
                                mFragmentNavigation.popFragments(2)
                            } else {
                                mFragmentNavigation.popFragments(1)
                            }
                        }
                        .show()
                }
            }
        }, { error ->
            error.printStackTrace()
            (activity as BaseActivity).hideProgress()
            // The result could not be read: the payment page shows again, with a message.
            requireView().findViewById<WebView>(R.id.webView).visibility = View.VISIBLE
            // Only a response with status 422 gets the specific toast; other statuses, and
            // failures with no response at all, get the generic network error message.
            if (error.networkResponse != null && error.networkResponse.statusCode == 422) {
                Toast.makeText(
                    context,
                    "Error while sending SMS, Please try later",
                    Toast.LENGTH_SHORT
                ).show()
            } else {
                Toast.makeText(context, R.string.network_error_msg, Toast.LENGTH_SHORT).show()
            }
        }) {}
        // Each attempt may wait 120000 ms, and with a backoff multiplier of 1.0 the timeout does
        // not grow between retries.
        stringRequest.retryPolicy =
            DefaultRetryPolicy(120000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1.0f)
        queue.add(stringRequest)
    }

    /**
     * Inner class, so it reads and writes the fragment's showInitialPageLoading and calls
     * callPaymentResult directly.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            if (showInitialPageLoading) (activity as BaseActivity).showProgress()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            if (showInitialPageLoading) (activity as BaseActivity).hideProgress()
            showInitialPageLoading = false
        }

        /**
         * This overload receives the request object and the one below receives a plain URL string;
         * both go through handleUri, so returning true keeps the web view from loading a result
         * URL itself.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            return handleUri(request?.url)
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            return handleUri(Uri.parse(url))
        }

        // Result pages of the payment flow are handled by the app instead of the web view.
        private fun handleUri(uri: Uri?): Boolean {
            Log.i("WebViewFragment", "Uri = $uri")
            var handled = false
            // True only when the URL starts with API_URL plus the result path; a null uri gives
            // false.
            val isPaymentSuccessUrl =
                uri?.toString()?.startsWith(AppUtils.API_URL + "app/result.php") ?: false
            val isPaymentSuccessForTruckServiceUrl =
                uri?.toString()?.startsWith(AppUtils.API_URL + "app/truckresult.php") ?: false
            val isPaymentSuccessForAnyService = isPaymentSuccessUrl || isPaymentSuccessForTruckServiceUrl
            val isPaymentSuccessForMakeAnOrder =
            uri?.toString()?.startsWith(AppUtils.API_URL + "app/makeanorderresult.php") ?: false
            // Any of the three result URLs takes this branch, and the type is only read later in
            // the dialogs.
            if (isPaymentSuccessForMakeAnOrder || isPaymentSuccessForAnyService) {
                val webView = requireView().findViewById<WebView>(R.id.webView)
                // The result page is hidden and never loaded by the web view; the error path of
                // callPaymentResult makes the view visible again.
                webView.visibility = View.GONE
                callPaymentResult(uri.toString())
                handled = true
            }
            return handled
        }
    }

    companion object {
        /**
         * Compared with type in the dialog callbacks to choose how many fragments to pop.
         */
        const val TYPE_QUICK_SPLASH = "QuickSplash"
        const val TYPE_TRUCK_SERVICE = "TruckService"
        const val TYPE_MAKE_AN_ORDER = "MakeAnOrder"

        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         * @return A new instance of fragment PaymentFragment.
         */
        @JvmStatic
        fun newInstance(type: String, url: String): PaymentFragment {
            // Passes the values through the arguments Bundle, which onCreate reads back.
            val fragment = PaymentFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)
            args.putString(ARG_TYPE, type)
            fragment.arguments = args
            return fragment
        }
    }
}
