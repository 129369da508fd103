/*
 * Lets the signed-in customer change their password by validating three input fields and then
 * posting the current and new passwords to the server. A tap on the change button runs
 * `passwordValidation`, which calls `changePassword` only when every check passes.
 * `changePassword` shows the activity's progress indicator, adds a Volley request to `queue`, and
 * both response listeners hide the indicator again. A successful reply is shown to the user as a
 * toast of its `message`.
 */
package `in`.torrefen.gogarages.ui.myaccount

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.widget.Toolbar

import com.android.volley.Request
import com.android.volley.Response

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.ui.auth.LoginResponse
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue

import java.util.HashMap

class ChangePasswordFragment : BaseFragment() {
    private val queue by screenQueue()

    companion object {
        // Stores the given int in the arguments bundle under `ARGS_INSTANCE`.
        fun newInstance(instance: Int): ChangePasswordFragment {
            val b = Bundle()
            b.putInt(ARGS_INSTANCE, instance)

            val changePasswordFragment = ChangePasswordFragment()
            changePasswordFragment.arguments = b
            return changePasswordFragment

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View?  {
        return inflater.inflate(R.layout.fragment_change_password, container, false)
    }

    /**
     * The activity must be a `BaseActivity`, because the casts below throw otherwise; the `!!`
     * calls also need the activity to have a support action bar.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        (activity as BaseActivity).supportActionBar!!.hide()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)
        val btn = requireView().findViewById<FrameLayout>(R.id.flChangePassword)
        btn.setOnClickListener{passwordValidation()}
    }

    /**
     * Checks run in a fixed order and only the first failure is shown; e.g. an empty current
     * password together with mismatched new passwords yields only "Enter current Password".
     * `TextUtils.isEmpty` tests only for zero length, so a field holding spaces passes.
     */
    fun passwordValidation() {
        val current_password = requireView().findViewById<EditText>(R.id.etChangeCurrentPassword)
            .text.toString()
        val New_password =
            requireView().findViewById<EditText>(R.id.etNewPassword).text.toString()
        val Confirm_password =
            requireView().findViewById<EditText>(R.id.etConfirmPassword).text.toString()


        if (TextUtils.isEmpty(current_password)) {
            Toast.makeText(context, "Enter current Password", Toast.LENGTH_SHORT).show();
        } else if (TextUtils.isEmpty(New_password)) {
            Toast.makeText(context, "Enter new Password", Toast.LENGTH_SHORT).show();

        } else if (TextUtils.isEmpty(Confirm_password)) {
            Toast.makeText(context, "Enter confirm Password", Toast.LENGTH_SHORT).show();

        } else if (New_password != Confirm_password) {
            Toast.makeText(context, "Both password doesn't match.", Toast.LENGTH_SHORT).show()
        } else {
            changePassword()
        }
    }

    /**
     * Re-reads the fields instead of taking them as arguments, and the confirm value is not sent.
     * `context!!` throws if the fragment is detached when this runs.
     */
    fun changePassword() {
        (activity as BaseActivity).showProgress()
        val URL = AppUtils.API_URL + "app/App_customer_change_password.php"
        val params: MutableMap<String, String> = HashMap()
        params["Userid"] = PreferenceUtils.getRegisterId(context!!)
        params["current_password"] =
            requireView().findViewById<EditText>(R.id.etChangeCurrentPassword).text.toString()
        params["new_password"] = requireView().findViewById<EditText>(R.id.etNewPassword).text.toString()

        // The success listener toasts the server's message whenever the parsed response is
        // non-null, then hides progress.
        val req: GsonRequest<LoginResponse> = GsonRequest(Request.Method.POST, URL,
            LoginResponse::class.java, params, Response.Listener { response ->
                response?.let {
                    if (response != null) {
                        Toast.makeText(context, response!!.message, Toast.LENGTH_SHORT).show();
                    }
                }


                (activity as BaseActivity).hideProgress()
            },
            Response.ErrorListener { error ->
                (activity as BaseActivity).hideProgress()
                // Only an HTTP 422 reply produces a toast; other status codes, and errors with no
                // network response, just hide the progress indicator.
                if (error.networkResponse != null) {
                    if (error.networkResponse.statusCode == 422) {
                        Toast.makeText(context, "Unexpected", Toast.LENGTH_SHORT).show();
                    }
                }


            })
        queue.add(req)
    }
}
