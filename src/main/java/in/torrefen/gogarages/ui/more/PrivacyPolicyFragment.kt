package `in`.torrefen.gogarages.ui.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import com.android.volley.Request
import com.android.volley.Response
import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.sync.GsonRequest
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.EELViewUtils
import `in`.torrefen.gogarages.utils.LocaleManager
import `in`.torrefen.gogarages.utils.screenQueue

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [PrivacyPolicyFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class PrivacyPolicyFragment : Fragment() {

    private val queue by screenQueue()

    internal lateinit var mEELViewUtils : EELViewUtils

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_privacy_policy, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Switches between the loading view and the content view using these two containers.
        mEELViewUtils = EELViewUtils(requireView().findViewById<FrameLayout>(R.id.flPrivacyPolicy), requireView().findViewById<LinearLayout>(R.id.llPrivacyPolicy))

        (activity as BaseActivity).supportActionBar!!.show()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        // The empty-state button retries by running the same request again.
        mEELViewUtils.setEmptyButtonText{privacyPolicy()}

        privacyPolicy()
    }

    fun privacyPolicy() {
        mEELViewUtils.showLoadingView()
        val url: String = AppUtils.API_URL + "app/App_get_privacy_policy.php"
        val request = GsonRequest(Request.Method.GET, url, Array<AboutUsResponse>::class.java, null,
                Response.Listener { response: Array<out AboutUsResponse>? ->

                    if (response != null && response.isNotEmpty()) {
                        // Any language other than "en" gets the Arabic fields.
                        if (LocaleManager.getLanguage(requireContext()) == "en") {
                            // Only element 0 is read; any later entries are ignored.
                            requireView().findViewById<TextView>(R.id.tvPrivacyPolicyTitle).setText(response.get(0).titleEnglish)
                            requireView().findViewById<TextView>(R.id.tvPrivacyPolicyDescription).setText(response.get(0).descriptionEnglish)
                        } else {
                            requireView().findViewById<TextView>(R.id.tvPrivacyPolicyTitle).setText(response.get(0).titleArabic)
                            requireView().findViewById<TextView>(R.id.tvPrivacyPolicyDescription).setText(response.get(0).descriptionArabic)
                        }
                    }
                    // A null or empty response still ends on the content view, leaving the text
                    // fields as they were laid out.
                    mEELViewUtils.showContentView()
                },
                Response.ErrorListener {
                    // Failures also show the content view rather than the empty view.
                    mEELViewUtils.showContentView()
                })
        queue.add(request)
    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment PrivacyPolicyFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                PrivacyPolicyFragment().apply {
                    // Both strings are stored under the file-private keys above.
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
