/*
 * Sends a contact message (name, optional email, phone, message) to the contact endpoint as a
 * Volley form POST, after checking the inputs on the submit tap. onViewCreated wires the submit
 * button to validate. storeContactUs runs only when validate passes: it reads the four fields,
 * shows the host's progress indicator and enqueues the request. The success or error listener
 * hides the indicator and reports in a toast, clearing the form only on a non-empty reply message.
 * The class extends Fragment directly but still needs a BaseActivity host, since each toolbar and
 * progress call casts to it.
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
import androidx.fragment.app.Fragment

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.StringRequest

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.Util
import `in`.torrefen.gogarages.utils.screenQueue

import org.json.JSONException
import org.json.JSONObject

/**
 * Argument keys written by newInstance.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ContactUsFragment : Fragment() {
    /**
     * Queue the contact request is added to, supplied by the screenQueue property delegate.
     */
    private val queue by screenQueue()
    internal lateinit var mEELViewUtils: EELViewUtils

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The view is not attached here because the fragment manager adds it to container.
        val rootView = inflater.inflate(R.layout.fragment_contact_us, container, false)
        return rootView
    }

    /**
     * Each cast throws unless the host is a BaseActivity, and each !! throws if it has no support
     * action bar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as BaseActivity).supportActionBar!!.show()
        (activity as BaseActivity).initToolbar(
            requireView().findViewById<Toolbar>(R.id.toolbar), true
        )
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // Nothing is sent and no progress is shown unless every check in validate passes.
        requireView().findViewById<FrameLayout>(R.id.flSubmit).setOnClickListener {
            if (validate()) {
                storeContactUs()
            }
        }
    }

    /**
     * The checks run in order (name, email, phone, message), and it stops at the first failure
     * with one toast. An empty name and an empty message report only the name.
     */
    private fun validate(): Boolean {
        if (requireView().findViewById<EditText>(R.id.etName).text.isNullOrEmpty()) {
            Util.showToast(requireContext(), getString(R.string.contact_us_full_name_validation_required))
            return false
        }

        if (!requireView().findViewById<EditText>(R.id.etEmail).text.isNullOrEmpty() &&
            !PatternsCompat.EMAIL_ADDRESS.matcher(
                requireView().findViewById<EditText>(R.id.etEmail).text
            ).matches()
        ) {
            Util.showToast(requireContext(), getString(R.string.contact_us_email_validation_invalid))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.etPhone).text.isNullOrEmpty()) {
            Util.showToast(requireContext(), getString(R.string.contact_us_phone_validation_required))
            return false
        }

        if (requireView().findViewById<EditText>(R.id.etMessage).text.isNullOrEmpty()) {
            Util.showToast(requireContext(), getString(R.string.contact_us_message_validation_required))
            return false
        }

        return true
    }

    /**
     * The two listeners below are the only places that hide the progress shown here.
     */
    private fun storeContactUs() {

        (activity as BaseActivity).showProgress()
        // The path is joined to API_URL with no separator, so the base must supply any trailing
        // slash.
        val url = AppUtils.API_URL + "app/App_contact.php"

        // The keys are the endpoint's form field names, and getParams hands this same map to
        // Volley.
        val params = HashMap<String, String>()

        params["message"] = requireView().findViewById<EditText>(R.id.etMessage).text.toString()
        params["name"] = requireView().findViewById<EditText>(R.id.etName).text.toString()
        params["email"] = requireView().findViewById<EditText>(R.id.etEmail).text.toString()
        params["mobile"] = requireView().findViewById<EditText>(R.id.etPhone).text.toString()

        Log.e("params", "params $params")

        val request: StringRequest = object : StringRequest(
            Method.POST,
            url,
            Response.Listener { response ->
                Log.d("storeContactUs", "sResponse = $response")
                (activity as BaseActivity).hideProgress()
                // An empty body keeps the typed values. A body that is not a JSON object is told
                // as a server error, as below; otherwise the fields are cleared only when its
                // "message" is non-empty.
                if (!TextUtils.isEmpty(response)) {
                    // A missing "message" key gives an empty string from optString, so the fields
                    // are kept. A body that parses as an array or plain text throws here.
                    val message = try { JSONObject(response).optString("message") } catch (e: JSONException) {
                        Toast.makeText(context, "Some error occurred, Please try again later", Toast.LENGTH_SHORT).show()
                        return@Listener
                    }
                    if (!TextUtils.isEmpty(message)) {
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        requireView().findViewById<EditText>(R.id.etName).setText(null)
                        requireView().findViewById<EditText>(R.id.etEmail).setText(null)
                        requireView().findViewById<EditText>(R.id.etPhone).setText(null)
                        requireView().findViewById<EditText>(R.id.etMessage).setText(null)
                    }
                }
            },
            Response.ErrorListener { error: VolleyError ->
                error.printStackTrace()
                (activity as BaseActivity).hideProgress()
                // networkResponse is non-null only when the server replied with an error status.
                // Timeouts and lost connections arrive with no response.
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
            // Volley reads this map when building the POST body and form-encodes each pair.
            override fun getParams(): Map<String, String> {
                return params
            }
        }
        // The first attempt waits 120000 ms. The single retry grows the timeout by itself × 1.0,
        // to 240000 ms, so a request can run for six minutes before the error listener fires.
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
            ContactUsFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
