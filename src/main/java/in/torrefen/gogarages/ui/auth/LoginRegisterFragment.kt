/*
 * Drives a combined sign-in and sign-up screen where two radio buttons switch between a login
 * panel and a registration panel. Each panel's button runs an emptiness check, then posts the form
 * fields to the server as Volley GsonRequests on the screen's queue. A login response with sucess
 * "1" saves the login through AppUtils and pushes the account screen. A successful registration
 * clears the form and chains into the same login call with the entered credentials. The host
 * activity must be a BaseActivity, because every toolbar, action bar and progress call casts to
 * it.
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
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.ui.myaccount.MyAccountFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue

class LoginRegisterFragment : BaseFragment() {

    /**
     * All three requests (register, loginRegis, login) are added to this queue, which comes from
     * the screenQueue delegate.
     */
    private val queue by screenQueue()

    /**
     * The account screen receives this value plus one, so 0 here pushes
     * MyAccountFragment.newInstance(1).
     */
    internal var fragCount: Int = 0
    private var mParam1: String? = null
    private var mParam2: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_login_register, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (activity as BaseActivity).supportActionBar!!.hide()
        // The activity's own action bar is hidden first, then the layout's toolbar is installed in
        // its place. The !! throws if the activity has no support action bar at that moment.
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)

        (activity as BaseActivity).initToolbar(toolbar, true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // The two radio buttons keep each other exclusive by hand. Checking one sets the other to
        // false, which fires the other listener's else branch, shading its row and hiding its
        // panel.
        requireView().findViewById<RadioButton>(R.id.cbSignin).setOnCheckedChangeListener { compoundButton, b ->

            if (b) {
                requireView().findViewById<LinearLayout>(R.id.llCbSignin).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.light_grey))
                // Unchecking Join Now here re-enters its listener with false, so llJoinNow becomes
                // GONE and only flLogin stays visible.
                requireView().findViewById<RadioButton>(R.id.cbJoinNow).isChecked = false
                requireView().findViewById<FrameLayout>(R.id.flLogin).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.llCbSignin).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.light_grey_shade))
                requireView().findViewById<FrameLayout>(R.id.flLogin).visibility = View.GONE
            }
        }

        requireView().findViewById<RadioButton>(R.id.cbJoinNow).setOnCheckedChangeListener { compoundButton, b ->

            if (b) {
                requireView().findViewById<LinearLayout>(R.id.llCbJoinNow).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.light_grey))
                requireView().findViewById<RadioButton>(R.id.cbSignin).isChecked = false
                requireView().findViewById<LinearLayout>(R.id.llJoinNow).visibility = View.VISIBLE
            } else {
                requireView().findViewById<LinearLayout>(R.id.llCbJoinNow).setBackgroundColor(ContextCompat.getColor(requireContext(), R.color.light_grey_shade))
                requireView().findViewById<LinearLayout>(R.id.llJoinNow).visibility = View.GONE
            }
        }

        // Both buttons validate first; the network calls run only when every check passes.
        requireView().findViewById<FrameLayout>(R.id.flButtonLogin).setOnClickListener { checkLogin() }
        requireView().findViewById<FrameLayout>(R.id.flButtonRegister).setOnClickListener { checkValidation() }

        requireView().findViewById<TextView>(R.id.tvForgotPassword).setOnClickListener { mFragmentNavigation.pushFragment(ForgotPasswordFragment.newInstance()) }
    }


    /**
     * Only emptiness is tested, so whitespace-only input passes to login(), which re-reads the
     * same fields.
     */
    private fun checkLogin() {
        val email = requireView().findViewById<EditText>(R.id.loginEmail).text.toString()
        val pass = requireView().findViewById<EditText>(R.id.loginPassword).text.toString()
        if (TextUtils.isEmpty(email)) {
            Toast.makeText(context, "Email Required", Toast.LENGTH_SHORT).show()

        } else if (TextUtils.isEmpty(pass)) {
            Toast.makeText(context, "Password Required", Toast.LENGTH_SHORT).show()

        } else {

            login()
        }
    }

    // Check some Required Validation before calling api
    private fun checkValidation() {

        val name = requireView().findViewById<EditText>(R.id.registerName).text.toString()
        val email = requireView().findViewById<EditText>(R.id.registerEmail).text.toString()
        val password = requireView().findViewById<EditText>(R.id.registerPassword).text.toString()
        val reEnterPassword = requireView().findViewById<EditText>(R.id.reEnterRegisterPassword).text.toString()
        val phone = requireView().findViewById<EditText>(R.id.registerPhone).text.toString()


        // The checks run in a fixed order and only the first failure is toasted. With name and
        // email both empty, the user sees only "Name Required".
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

        } else {
            register()
        }
    }


    /**
     * The form fields are read again from the view rather than taken from checkValidation's
     * locals, and the progress indicator is shown before the request is queued.
     */
    fun register() {
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_create_new_customer.php"
        val paramObject = HashMap<String, String>()
        val email = requireView().findViewById<EditText>(R.id.registerEmail).text.toString()
        val pass = requireView().findViewById<EditText>(R.id.registerPassword).text.toString()
        paramObject["name"] = requireView().findViewById<EditText>(R.id.registerName).text.toString()
        paramObject["email"] = email
        paramObject["password"] = pass
        paramObject["phone"] = requireView().findViewById<EditText>(R.id.registerPhone).text.toString()
        // The response is parsed into Register, and paramObject supplies the name, email, password
        // and phone fields.
        val request = GsonRequest(Request.Method.POST, url, Register::class.java, paramObject,
                Response.Listener { response ->
                    if (response != null) {
                        // sucess is compared as a string. A value other than "1" or "0", or a null
                        // response, only hides the progress indicator.
                        if (response.sucess == "1") {
                            // email and pass are already copied into local strings, so clearing
                            // the EditTexts right after does not change what loginRegis sends.
                            loginRegis(email, pass)
                            requireView().findViewById<EditText>(R.id.registerName).setText("")
                            requireView().findViewById<EditText>(R.id.registerEmail).setText("")
                            requireView().findViewById<EditText>(R.id.registerPassword).setText("")
                            requireView().findViewById<EditText>(R.id.reEnterRegisterPassword).setText("")
                            requireView().findViewById<EditText>(R.id.registerPhone).setText("")
                        } else if (response.sucess == "0") {
                            Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()
                        }
                    }
                    (activity as BaseActivity).hideProgress()
                },
                Response.ErrorListener { error ->
                    (activity as BaseActivity).hideProgress()
                    // Only an HTTP 422 gets a message. Other failures, or an error with no network
                    // response, just hide the progress indicator silently.
                    if(error.networkResponse != null && error.networkResponse.statusCode == 422)
                    Toast.makeText(context,"Already Registered", Toast.LENGTH_SHORT).show()
                })
        queue.add(request)


    }

    /**
     * This repeats login() using the credentials passed in rather than the login fields. It
     * neither shows nor hides progress, since register's listener hides it after this call is
     * queued.
     */
    fun loginRegis(email: String, password: String) {
        val url = AppUtils.API_URL + "app/App_login.php"
        val paramObject = HashMap<String, String>()
        paramObject["email"] = email
        paramObject["password"] = password
        val request = GsonRequest(Request.Method.POST, url, LoginResponse::class.java, paramObject,
                Response.Listener { response ->
                    if (response != null) {
                        // The register id is stored for any non-null response, before sucess is
                        // checked, so a failed login also overwrites it.
                        PreferenceUtils.setRegisterId(requireContext(), response.userId.toString())
                        if (response.sucess == "1") {
                            AppUtils.setLogin(requireActivity(), true, email, password)
                            // Login state and credentials are saved before navigating, so the
                            // account screen sees the user as logged in.
                            mFragmentNavigation.pushFragment(MyAccountFragment.newInstance(fragCount + 1))
                        }
                        // The server's message is toasted whether or not the login succeeded.
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()

                    }

                },
                Response.ErrorListener { })
        queue.add(request)
    }

    /**
     * This is the sign-in path from checkLogin. Unlike loginRegis, it pairs showProgress with
     * hideProgress in both the success and the error listener.
     */
    fun login() {
        (activity as BaseActivity).showProgress()
        val url = AppUtils.API_URL + "app/App_login.php"

        val email = requireView().findViewById<EditText>(R.id.loginEmail).text.toString()
        val pass = requireView().findViewById<EditText>(R.id.loginPassword).text.toString()

        val paramObject = HashMap<String, String>()
        paramObject["email"] = email
        paramObject["password"] = pass
        val request = GsonRequest(Request.Method.POST, url, LoginResponse::class.java, paramObject,
                Response.Listener { response ->
                    if (response != null) {
                        // As in loginRegis, the id is written before the success check, on every
                        // non-null response.
                        PreferenceUtils.setRegisterId(requireContext(), response.userId.toString())
                        if (response.sucess == "1") {
                            AppUtils.setLogin(requireActivity(), true, email, pass)
                            mFragmentNavigation.pushFragment(MyAccountFragment.newInstance(fragCount + 1))
                        }
                        Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show()

                    }
                    (activity as BaseActivity).hideProgress()
                },
                Response.ErrorListener {
                    (activity as BaseActivity).hideProgress()
                })
        queue.add(request)


    }

    companion object {

        /**
         * The builder stores instance in the arguments bundle under ARGS_INSTANCE and returns a
         * LoginFragment carrying it.
         */
        fun newInstance(instance: Int): LoginFragment {
            val args = Bundle()
            args.putInt(ARGS_INSTANCE, instance)
            val fragment = LoginFragment()
            fragment.arguments = args
            return fragment
        }
    }


}
