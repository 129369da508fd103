/*
 * Collects a partner sign-up form (name, email, phone, company), checks it on the submit tap, and
 * posts it to the partner endpoint as form fields through Volley. The submit listener set up in
 * onViewCreated calls validate. Only when validate returns true does storePartner read the same
 * four fields, show the host activity's progress indicator and enqueue the request. Whichever
 * listener Volley calls hides that indicator first, then reports the outcome in a toast. The host
 * must be a BaseActivity, because each toolbar and progress step casts to it.
 */
package `in`.torrefen.gogarages.ui.more

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.util.PatternsCompat

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.Util
import `in`.torrefen.gogarages.utils.screenQueue

import org.json.JSONException
import org.json.JSONObject

/**
 * Argument keys written by newInstance.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class BecomeAPartnerFragment : BaseFragment() {

    /**
     * Queue the POST is added to, supplied by the screenQueue property delegate.
     */
    private val queue by screenQueue()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        return inflater.inflate(R.layout.fragment_become_a_partner, container, false)
    }

    /**
     * The !! calls throw if the host has no support action bar, and the casts throw if it is not a
     * BaseActivity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as BaseActivity).supportActionBar!!.show()
        (activity as BaseActivity).initToolbar(
            requireView().findViewById<Toolbar>(R.id.toolbar), true
        )
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Validation gates the network call, so a rejected form sends nothing and shows no
        // progress indicator.
        requireView().findViewById<FrameLayout>(R.id.flSubmit).setOnClickListener {
            if (validate()) {
                storePartner()
            }
        }
    }

    /**
     * Fields are checked in a fixed order (name, email, phone, company), and it returns false at
     * the first failure after showing that field's toast. An empty name with a malformed email
     * shows only the name message.
     */
    private fun validate(): Boolean {
        if (requireView().findViewById<EditText>(R.id.etName).text.isNullOrEmpty()) {
            Util.showToast(requireContext(), getString(R.string.become_a_partner_full_name_validation_required))
            return false
        }

        // The pattern check only runs on non-empty text, so an empty email gets the required
        // message rather than the invalid one.
        if (requireView().findViewById<EditText>(R.id.etEmail).text.isNullOrEmpty()) {
            Util.showToast(requireContext(), getString(R.string.become_a_partner_email_validation_required))
            return false
        } else if (!PatternsCompat.EMAIL_ADDRESS.matcher(requireView().findViewById<EditText>(R.id.etEmail).text).matches()) {
            Util.showToast(requireContext(), getString(R.string.become_a_partner_email_validation_invalid))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.etPhone).text.isNullOrEmpty()) {
            Util.showToast(requireContext(), getString(R.string.become_a_partner_phone_validation_required))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.etCompanyName).text.isNullOrEmpty()) {
            Util.showToast(requireContext(), getString(R.string.become_a_partner_company_name_validation_required))
            return false
        }

        return true
    }

    /**
     * The progress shown here is hidden only inside the two listeners below.
     */
    private fun storePartner() {

        (activity as BaseActivity).showProgress()
        // The path is appended with no separator, so any slash between base and path must already
        // end API_URL.
        val url = AppUtils.API_URL + "app/App_becomepartner.php"

        // The keys are the form field names the endpoint receives, and getParams returns this same
        // map unchanged.
        val params = HashMap<String, String>()

        params["company"] = requireView().findViewById<EditText>(R.id.etCompanyName).text.toString()
        params["name"] = requireView().findViewById<EditText>(R.id.etName).text.toString()
        params["email"] = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
        params["mobile"] = requireView().findViewById<EditText>(R.id.etPhone).text.toString()

        Log.e("params", "params $params")

        val request: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener { response ->
                Log.d("storePartner", "sResponse = $response")
                (activity as BaseActivity).hideProgress()
                // An empty body leaves the form as typed. A non-empty body that is not a JSON
                // object is told as a server error, as below. The form is cleared only when the
                // object has a non-empty "message", which is shown as is.
                if (!TextUtils.isEmpty(response)) {
                    // optString returns an empty string when the key is missing, so a reply
                    // without "message" clears nothing and shows nothing. A JSON array or
                    // plain-text body throws here instead.
                    val message = try { JSONObject(response).optString("message") } catch (e: JSONException) {
                        Toast.makeText(context, "Some error occurred, Please try again later", Toast.LENGTH_SHORT).show()
                        return@Listener
                    }
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        requireView().findViewById<EditText>(R.id.etName).setText(null)
                        requireView().findViewById<EditText>(R.id.etEmail).setText(null)
                        requireView().findViewById<EditText>(R.id.etPhone).setText(null)
                        requireView().findViewById<EditText>(R.id.etCompanyName).setText(null)
                    }
                }
            },
            Response.ErrorListener { error: VolleyError ->
                error.printStackTrace()
                (activity as BaseActivity).hideProgress()
                // A non-null networkResponse means the server replied with an error status. A null
                // one covers failures with no reply, such as a timeout or no connection.
                if (error.networkResponse != null) {
                    Toast.makeText(
                        context,
                        "Some error occurred, Please try again later",
                        Toast.LENGTH_SHORT
                    )
                        .show()
                } else {
                    Toast.makeText(
                        context,
                        "Connection Error, Please check your internet and try again",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }) {
            // Volley calls this to build the POST body and URL-encodes the pairs as form data.
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        // Each attempt waits 120000 ms, with one retry. On retry Volley adds timeout × multiplier,
        // so the second attempt waits 120000 + 120000 × 1.0 = 240000 ms. The progress indicator
        // can therefore stay up for six minutes in total.
        val socketTimeout = 120000
        request.retryPolicy = DefaultRetryPolicy(
            socketTimeout,
            1,
            1.0f
        )

        queue.add(request)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            BecomeAPartnerFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
