/*
 * Signs a user in either by email and password or by mobile number and a one-time code, with a
 * toggle switching which input group is shown. The email path runs checkLogin, then login; the SMS
 * path first runs sendOTP to have a code sent, then checkSMSLogin, then smsLogin. Both login
 * requests parse a LoginResponse. When sucess is "1", each stores userId through
 * PreferenceUtils.setRegisterId, records the login through AppUtils.setLogin and calls
 * onLoginSuccess. Any other value records a logged-out state with empty strings. The register and
 * forgot-password links push those screens onto mFragmentNavigation, and a successful login may
 * pop this one.
 */
package `in`.torrefen.gogarages.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ToggleButton
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.mukesh.OtpView
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils

class LoginFragment : AuthBaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Handle Toolbar
        (activity as BaseActivity).supportActionBar!!.hide()
        // This is the same toolbar swap as the forgot-password screen, and it relies on the same
        // BaseActivity cast and non-null action bar.
        val toolbar = requireView().findViewById(R.id.toolbar) as Toolbar
        (activity as BaseActivity).initToolbar(toolbar, true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        requireView().findViewById<TextView>(R.id.tvRegisterNow)
                .setOnClickListener {
                    mFragmentNavigation.pushFragment(RegisterFragment.newInstance())
                }

        requireView().findViewById<TextView>(R.id.tvForgotPassword)
                .setOnClickListener {
                    mFragmentNavigation.pushFragment(ForgotPasswordFragment.newInstance())
                }

        // Checked means SMS mode: the email group becomes GONE and the SMS group VISIBLE, and
        // unchecking reverses this. Before the first toggle, the layout's own visibility applies.
        requireView().findViewById<ToggleButton>(R.id.tbLoginViaSMS)
                .setOnCheckedChangeListener { _, isChecked ->
                    requireView().findViewById<LinearLayout>(R.id.llLoginViaEmail).visibility = if (isChecked) View.GONE else View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.llLoginViaSMS).visibility = if (isChecked) View.VISIBLE else View.GONE
                }

        requireView().findViewById<AppCompatButton>(R.id.btnSendOTP)
                .setOnClickListener {
                    sendOTP()
                }

        requireView().findViewById<FrameLayout>(R.id.flButtonLogin)
                .setOnClickListener {
                    checkLogin()
                }

        requireView().findViewById<FrameLayout>(R.id.flSMSLoginButton)
                .setOnClickListener {
                    checkSMSLogin()
                }

    }

    /**
     * The email is checked before the password, so when both are blank only "Email Required" is
     * shown.
     */
    private fun checkLogin() {

        val loginemail = requireView().findViewById(R.id.loginEmail) as EditText
        var email = loginemail.text.toString()

        val password = requireView().findViewById(R.id.loginPassword) as EditText
        var password1 = password.text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(password1)) {
            Toast.makeText(context, "Password Required", Toast.LENGTH_SHORT).show()
        } else {
            login()
        }
    }

    fun login() {

        (activity as BaseActivity).showProgress()

        val url = AppUtils.API_URL + "app/App_login.php"

        // The fields are read again rather than passed in from checkLogin.
        val loginemail = requireView().findViewById(R.id.loginEmail) as EditText
        var email = loginemail.text.toString()

        val password = requireView().findViewById(R.id.loginPassword) as EditText
        var password1 = password.text.toString()

        val params = HashMap<String, String>()

        params["email"] = email
        params["password"] = password1

        val request = GsonRequest(
                Request.Method.POST,
                url,
                LoginResponse::class.java,
                params,
                Response.Listener { response ->
                    (activity as BaseActivity).hideProgress()
                    // hideProgress runs before the null check, so the indicator clears even when
                    // no body is parsed. The server message is toasted whatever the outcome.
                    if (response != null) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        if (response.sucess == "1") {
                            // The string template turns a null userId into the text "null" rather
                            // than failing.
                            PreferenceUtils.setRegisterId(context!!, "${response.userId}")
                            AppUtils.setLogin(activity!!, true, email, password1)
                            onLoginSuccess()
                        } else {
                            // Every value other than "1", including "0" and a missing code, takes
                            // this branch.
                            AppUtils.setLogin(activity!!, false, "", "")
                        }
                    }

                },
                Response.ErrorListener {
                    (activity as BaseActivity).hideProgress()

                })
        queue.add(request)
    }

    /**
     * A plain StringRequest is used because the reply body is never read; success only hides the
     * progress indicator.
     */
    private fun sendOTP() {
        val mobileNumber = requireView().findViewById<EditText>(R.id.etMobile).text.toString()
        if (TextUtils.isEmpty(mobileNumber)) {
            Toast.makeText(context, "Please enter mobile number", Toast.LENGTH_LONG).show()
        } else {
            (activity as BaseActivity).showProgress()
            val url = AppUtils.API_URL + "app/App_send_login_otp.php"

            val params = HashMap<String, String>()

            params["mobile"] = mobileNumber

            val request = object: StringRequest(
                    Request.Method.POST,
                    url,
                    Response.Listener {
                        (activity as BaseActivity).hideProgress()
                    },
                    Response.ErrorListener {
                        (activity as BaseActivity).hideProgress()
                        // Volley leaves networkResponse null when no HTTP reply arrived, so those
                        // failures, like every status except 422, end silently.
                        if(it.networkResponse != null) {
                            when (it.networkResponse.statusCode) {
                                422 -> {
                                    Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }) {
                // StringRequest builds its form body from getParams, so returning the local map is
                // what puts "mobile" into the POST.
                override fun getParams(): MutableMap<String, String> {
                    return params
                }
            }
            queue.add(request)
        }
    }

    private fun checkSMSLogin() {
        val mobile = requireView().findViewById<EditText>(R.id.etMobile).text.toString()
        // The OtpView text goes through a string template, so its value is stringified before the
        // emptiness check.
        val otp = "${requireView().findViewById<OtpView>(R.id.otp_view).text}"
        if (TextUtils.isEmpty(mobile)) {
            Toast.makeText(context, "Mobile Number Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(otp)) {
            Toast.makeText(context, "OTP Required", Toast.LENGTH_SHORT).show()
        } else {
            smsLogin()
        }
    }

    fun smsLogin() {

        (activity as BaseActivity).showProgress()

        val url = AppUtils.API_URL + "app/App_otp_login.php"

        val mobile = requireView().findViewById<EditText>(R.id.etMobile).text.toString()
        val otp = "${requireView().findViewById<OtpView>(R.id.otp_view).text}"

        val params = HashMap<String, String>()

        // The code is sent under the key "otppas", alongside "mobile".
        params["otppas"] = otp
        params["mobile"] = mobile

        val request = GsonRequest(
                Request.Method.POST,
                url,
                LoginResponse::class.java,
                params,
                Response.Listener { response ->
                    (activity as BaseActivity).hideProgress()
                    if (response != null) {
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        if (response.sucess == "1") {
                            PreferenceUtils.setRegisterId(context!!, "${response.userId}")
                            // The mobile number and the code fill the two setLogin slots that the
                            // email path fills with email and password.
                            AppUtils.setLogin(activity!!, true, mobile, otp)
                            onLoginSuccess()
                        } else {
                            AppUtils.setLogin(activity!!, false, "", "")
                        }
                    }
                },
                Response.ErrorListener {
                    (activity as BaseActivity).hideProgress()
                })
        queue.add(request)

    }

    /**
     * When backOnSuccess is false, the fragment stays on screen after a successful login.
     */
    override fun onLoginSuccess() {
        if (backOnSuccess)
            mFragmentNavigation.popFragment()
    }

    companion object {
        /**
         * No arguments bundle is set; a bare instance is returned.
         */
        fun newInstance(): LoginFragment {
            return LoginFragment()
        }
    }
}
