/*
 * Loads the signed-in customer's name, email and phone into editable fields and posts the edited
 * values back to the server. onViewCreated sets up the toolbar, starts the profile fetch and wires
 * the save frame to the save call. Each call shows the activity's progress indicator and sends a
 * form POST through this screen's request queue. It then hides the indicator in both the success
 * and the error listener. Both requests identify the customer by the register id read from
 * PreferenceUtils.
 */
package `in`.torrefen.gogarages.ui.myaccount

import android.os.Bundle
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
import `in`.torrefen.gogarages.ui.auth.LoginResponse
import `in`.torrefen.gogarages.ui.fragment.BaseFragment
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.PreferenceUtils
import `in`.torrefen.gogarages.utils.screenQueue

import java.util.HashMap

class MyPersonalInfoFragment : Fragment() {

    /**
     * Request queue supplied by the screenQueue delegate. The fetch and save requests are both
     * added to it.
     */
    private val queue by screenQueue()


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_my_personal_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val baseActivity = activity as BaseActivity
        baseActivity.getSupportActionBar()!!.hide()
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        baseActivity.initToolbar(toolbar, true)

        baseActivity.getSupportActionBar()!!.setDisplayShowTitleEnabled(false)
        // The fetch starts before the save listener is attached. A save tapped before the fetch
        // returns sends whatever the fields hold at that moment.
        customerProfile()
        requireView().findViewById<FrameLayout>(R.id.flProfileSave)
            .setOnClickListener { customerSaveProfile() }

    }


    fun customerProfile() {
        var baseActivity = activity as BaseActivity
        baseActivity.showProgress();
        // The script path is appended straight to AppUtils.API_URL, with no separator added
        // between them.
        val url: String = AppUtils.API_URL + "app/App_Customer_profile.php"
        val params: MutableMap<String, String> = HashMap()
        // Userid is the only form field sent, and the reply is parsed as an array of
        // ProfileResponse.
        params["Userid"] = PreferenceUtils.getRegisterId(context!!)

        val profileRequest = GsonRequest(
            Request.Method.POST, url,
            Array<ProfileResponse>::class.java, params,
            Response.Listener { response ->
                if (response != null) {
                    // Only the first profile in the array fills the three fields, and any later
                    // entries are ignored.
                    requireView().findViewById<EditText>(R.id.profileName)
                        .setText(response[0].getName())
                    requireView().findViewById<EditText>(R.id.profileEmail).setText(response[0].getEmail())
                    requireView().findViewById<EditText>(R.id.profilePhone).setText(response[0].getPhone())

                }
                // The indicator is hidden whether or not a response object arrived. A null reply
                // leaves the fields with their layout contents.
                val baseActivity = activity as BaseActivity
                baseActivity.hideProgress()

            },

            Response.ErrorListener { _ ->
                val baseActivity = activity as BaseActivity
                // A failed fetch only hides the indicator: the fields stay as inflated and no
                // message is shown.
                baseActivity.hideProgress()
            })
        queue.add(profileRequest)
    }









    // Save Profile


    fun customerSaveProfile() {
        var baseActivity = activity as BaseActivity
        baseActivity.showProgress();
        val url: String = AppUtils.API_URL + "app/App_customer_save_profile.php"
        val params: MutableMap<String, String> = HashMap()
        params["Userid"] = PreferenceUtils.getRegisterId(context!!)
        // Field text is sent exactly as typed, with no trimming or checks, so an empty field posts
        // an empty string.
        params["name"] = requireView().findViewById<EditText>(R.id.profileName).text.toString()
        params["email"] = requireView().findViewById<EditText>(R.id.profileEmail).text.toString()
        params["phone"] = requireView().findViewById<EditText>(R.id.profilePhone).text.toString()
        val saveProfileRequest = GsonRequest(
            Request.Method.POST, url,
            LoginResponse::class.java, params,
            Response.Listener { response ->
                if (response != null) {
                    Toast.makeText(context, response.getMessage(), Toast.LENGTH_SHORT).show()
                }
                var baseActivity = activity as BaseActivity
                baseActivity.hideProgress()

            },

            Response.ErrorListener { error ->
                var baseActivity = activity as BaseActivity
                // A failed save only hides the indicator, and no toast is shown.
                baseActivity.hideProgress();

            })
        queue.add(saveProfileRequest)

    }




    companion object {

        /**
         * Uses BaseFragment.ARGS_INSTANCE as the key even though this class extends Fragment
         * directly, so the arguments match the other account screens. The account menu passes
         * fragCount + 1.
         */
        fun newInstance(instance: Int): MyPersonalInfoFragment {
            val bundle = Bundle()
            bundle.putInt(BaseFragment.ARGS_INSTANCE, instance)
            val fragment = MyPersonalInfoFragment()
            fragment.arguments = bundle
            return fragment
        }
    }

}
