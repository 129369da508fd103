/*
 * Lets the user ask for a password reset by email. onViewCreated swaps the host activity's action
 * bar for the fragment's own toolbar and wires the submit button to validate. validate only checks
 * that the email box is non-empty, then forgotPassword posts that email through a GsonRequest
 * parsed as LoginResponse. A progress indicator is shown before the request and hidden in both the
 * success and error listeners, so it is cleared whichever way the call ends.
 */
package `in`.torrefen.gogarages.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.screenQueue

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class ForgotPasswordFragment : Fragment() {

    /**
     * Every request from this screen is added to this queue, which the screenQueue delegate
     * supplies.
     */
    private val queue by screenQueue()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_forgot_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handle Toolbar
        (activity as BaseActivity).supportActionBar!!.hide()
        // The casts assume the host is a BaseActivity, and the !! throws if it has no support
        // action bar; the toolbar is found only after the activity's own bar is hidden.
        val toolbar = requireView().findViewById(R.id.toolbar) as Toolbar
        (activity as BaseActivity).initToolbar(toolbar, true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        requireView().findViewById<FrameLayout>(R.id.flButtonForgotSubmit)
                .setOnClickListener {
                    validate()
                }
    }

    /**
     * TextUtils.isEmpty only rejects a zero-length string, so an address of spaces passes straight
     * through to the request.
     */
    fun validate() {
        val forgotemail = requireView().findViewById(R.id.etForgotEmail) as EditText
        val forgotEmail = forgotemail.text.toString()

        if (TextUtils.isEmpty(forgotEmail)) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()
        } else {
            forgotPassword()
        }
    }

    fun forgotPassword() {
        (activity as BaseActivity).showProgress()

        val url = AppUtils.API_URL + "app/App_forgot_Password.php"


        val params = HashMap<String, String>()

        // The field is read again here rather than handed over by validate, so the request sends
        // whatever the box holds when this runs.
        val forgotemail = requireView().findViewById(R.id.etForgotEmail) as EditText
        val forgotEmail = forgotemail.text.toString()

        params["email"] = forgotEmail

        // Only sucess and message are read from the parsed LoginResponse on this screen.
        val request = GsonRequest(
                Request.Method.POST,
                url,
                LoginResponse::class.java,
                params,
                Response.Listener { response ->
                    if (response != null) {
                        // Both known codes toast the server's message; any other value, say "2",
                        // shows nothing but still reaches hideProgress.
                        if (response.sucess == "1") {
                            Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        } else if (response.sucess == "0") {
                            Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                    (activity as BaseActivity).hideProgress()
                },
                Response.ErrorListener {
                    (activity as BaseActivity).hideProgress()

                })

        // The request runs asynchronously; this method returns at once and the listeners finish
        // the work later.
        queue.add(request)
    }

    companion object {
        @JvmStatic
        fun newInstance() =
                ForgotPasswordFragment().apply {
                    // The arguments bundle is left empty.
                    arguments = Bundle()
                }
    }
}
