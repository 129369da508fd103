/*
 * Runs the sign-up screen, which validates the form locally and talks to two server endpoints. The
 * OTP button posts the typed phone number as form data to request a code. The register button runs
 * local checks and then posts all fields, including the typed code, as a typed request. A
 * successful reply stores the returned id, records the login, clears the inputs and runs the
 * success navigation. All calls share the inherited `queue` and the host activity's progress
 * indicator, so the host must be a `BaseActivity` with a support action bar.
 */
package `in`.torrefen.gogarages.ui.auth

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.mukesh.OtpView

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils

class RegisterFragment : AuthBaseFragment() {

    companion object {
        fun newInstance(): RegisterFragment {
            return RegisterFragment()
        }
    }

    internal var fragCount = 0

    /**
     * Inflates without attaching to `container`, because the fragment manager adds the returned
     * view itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_register, container, false)
    }

    /**
     * Each cast to `BaseActivity` throws if the host is another activity type, and
     * `supportActionBar!!` throws if it has no action bar. The default action bar is hidden before
     * this layout's toolbar is passed to `initToolbar`, and title display is switched off after
     * that call.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)
        // The login link leaves this screen through the activity's back handling instead of
        // opening a new screen.
        this.requireView().findViewById<TextView>(R.id.tvLogin).setOnClickListener {
            (activity as BaseActivity).onBackPressed()
        }
        this.requireView().findViewById<FrameLayout>(R.id.flButtonRegister).setOnClickListener {
            checkValidation()
        }
        this.requireView().findViewById<AppCompatButton>(R.id.btnSendOTP).setOnClickListener {
            sendOTP()
        }

    }

    /**
     * Shows the progress indicator before queuing, and both listeners hide it. The success body
     * `s` is not read, so a sent code gives no visible confirmation.
     */
    private fun sendOTP(){

        val mobile = this.requireView().findViewById<EditText>(R.id.registerPhone).text.toString()

        // Only an empty field is rejected, so blanks or a short number still go to the server.
        if (TextUtils.isEmpty(mobile)){
            Toast.makeText(context,"Please enter mobile number",Toast.LENGTH_LONG).show()
            return
        }
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL +"app/App_send_reg_otp.php"
        val params = HashMap<String, String>()
        params["mobile"] = mobile

        // POST request that sends the mobile number as form parameters
        val stringRequest: StringRequest =
            object : StringRequest(Method.POST, url, Response.Listener { s ->
                (activity as BaseActivity).hideProgress()

            },
                Response.ErrorListener {
                    (activity as BaseActivity).hideProgress()
                    // `networkResponse` is null when no HTTP reply arrived, such as a timeout. In
                    // that case, and for any status other than 422, the error is silent apart from
                    // hiding progress.
                    if (it.networkResponse != null) {
                        if (it.networkResponse.statusCode == 422) {
                            Toast.makeText(context, "Error while sending SMS, Please try later", Toast.LENGTH_SHORT).show()
                        }
                    }
                }) {
                // Overriding `getParams` makes Volley send the map as a form-encoded POST body.
                override fun getParams(): MutableMap<String, String> {
                    return params
                }

            }
        queue.add(stringRequest)

    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message shows. For
     * example, an empty email with mismatched passwords shows only "Email Required". The agreement
     * checkbox is checked last.
     */
    private fun checkValidation() {

        val name = this.requireView().findViewById<EditText>(R.id.registerName).text.toString()
        val email = this.requireView().findViewById<EditText>(R.id.registerEmail).text.toString()
        val password = this.requireView().findViewById<EditText>(R.id.registerPassword).text.toString()
        val reEnterPassword = this.requireView().findViewById<EditText>(R.id.reEnterRegisterPassword).text.toString()
        val phone = this.requireView().findViewById<EditText>(R.id.registerPhone).text.toString()
        val otpView = this.requireView().findViewById<OtpView>(R.id.otp_view)
        val otp = otpView.text.toString()


        if (TextUtils.isEmpty(name)) {
            Toast.makeText(context, "Name Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(phone)) {
            Toast.makeText(context, "Phone Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(password)) {
            Toast.makeText(context, "Password Required", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(reEnterPassword)) {
            Toast.makeText(context, "Re-enter Password Required", Toast.LENGTH_SHORT).show()
        } else if (password != reEnterPassword) {
            Toast.makeText(context, "Both password doesn't match.", Toast.LENGTH_SHORT).show()
        } else if (TextUtils.isEmpty(otp)) {
            Toast.makeText(context, "Verification Code Required", Toast.LENGTH_SHORT).show()

        } else {

            val cbTerms = this.requireView().findViewById<AppCompatCheckBox>(R.id.cbUserAgreement)
            if (!cbTerms.isChecked) {

                Toast.makeText(context, "You must agree our User Agreement", Toast.LENGTH_SHORT).show()
            } else {
                register()
            }


        }

    }

    /**
     * Re-reads every field from the view instead of reusing the values checked in
     * `checkValidation`. It does no validation of its own, so any other caller must check the
     * fields first.
     */
    fun register(){


        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL+"app/App_create_new_customer.php"
        val params = HashMap<String, String>()
        val email = this.requireView().findViewById<EditText>(R.id.registerEmail).text.toString()
        val password = this.requireView().findViewById<EditText>(R.id.registerPassword).text.toString()
        params["name"] = this.requireView().findViewById<EditText>(R.id.registerName).text.toString()
        params["email"] = email
        params["password"] = password
        params["phone"] = this.requireView().findViewById<EditText>(R.id.registerPhone).text.toString()
        val otpView = this.requireView().findViewById<OtpView>(R.id.otp_view)
        // The typed code is sent under the key `otppas`.
        params["otppas"] = otpView.text.toString()

        // `GsonRequest` is built with `Register::class.java`, and the response listener reads
        // `sucess`, `message` and `id` from its result.
        val registerResponseGsonRequest: GsonRequest<Register> = GsonRequest(
            Request.Method.POST,
            url,
            Register::class.java,
            params,
            Response.Listener { response ->
                (activity as BaseActivity).hideProgress()
                if (response != null) {
                    // The server flag is compared as a string; a value other than "1" or "0" shows
                    // no message, but the progress indicator is still hidden above.
                    if (response.sucess == "1"){
                        // The returned id is stored as its `toString()` text, so the stored value
                        // depends on the type of `id`.
                        PreferenceUtils.setRegisterId(requireContext(), response.id.toString())
                        // Email and password come from the values read at the start of `register`,
                        // not from the fields cleared below.
                        AppUtils.setLogin(requireActivity(), true, email, password)
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        this.requireView().findViewById<EditText>(R.id.registerName).setText("")
                        this.requireView().findViewById<EditText>(R.id.registerEmail).setText("")
                        this.requireView().findViewById<EditText>(R.id.registerPassword).setText("")
                        this.requireView().findViewById<EditText>(R.id.reEnterRegisterPassword).setText("")
                        this.requireView().findViewById<EditText>(R.id.registerPhone).setText("")
                        // Runs after the fields are cleared, so returning to this screen shows an
                        // empty form.
                        onLoginSuccess()
                    }else if (response.sucess== "0"){
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                    }
                }
            }, Response.ErrorListener {
                (activity as BaseActivity).hideProgress()
                // A 422 status is reported as an existing account. Other failures only hide the
                // progress indicator.
                if (it.networkResponse != null) {
                    if (it.networkResponse.statusCode == 422) {
                        Toast.makeText(context, "Already Registered", Toast.LENGTH_SHORT).show()
                    }
                }
            })
        queue.add(registerResponseGsonRequest)
    }

    /**
     * If the inherited `backOnSuccess` flag is set, two fragments are popped and the flag is
     * reset, so a later success does not pop twice. Otherwise a single back press runs, which does
     * nothing if the fragment is already detached.
     */
    override fun onLoginSuccess() {
        super.onLoginSuccess()
        if (backOnSuccess) {
            mFragmentNavigation.popFragments(2)
            backOnSuccess = false
        } else activity?.onBackPressed()
    }
}
