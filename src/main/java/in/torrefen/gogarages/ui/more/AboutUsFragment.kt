/*
 * Shows the about-us page. Once the view exists, it fetches an AboutUsResponse array through a
 * screen-bound request queue. It then fills the title and description in English or Arabic,
 * depending on the saved locale. An EELViewUtils instance switches between a loading view and the
 * content, and its empty-state button reruns the same fetch. The toolbar is passed to the hosting
 * BaseActivity.
 */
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

/**
 * These argument keys are written by newInstance, and nothing here reads them back.
 */
private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

class AboutUsFragment : Fragment() {

    private val queue by screenQueue()

    /**
     * This is assigned in onViewCreated before aboutUs first runs. Calling aboutUs any earlier
     * would throw, because the property is lateinit.
     */
    internal lateinit var mEELViewUtils: EELViewUtils

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_about_us, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mEELViewUtils = EELViewUtils(requireView().findViewById<FrameLayout>(R.id.flAboutUs),
                requireView().findViewById<LinearLayout>(R.id.llAboutUs))
        mEELViewUtils.setEmptyButtonText(View.OnClickListener { aboutUs() })
        aboutUs()
        // The host must be a BaseActivity with a support action bar. Otherwise the cast or the !!
        // throws.
        val baseActivity = activity as BaseActivity
        val actionBar = baseActivity.supportActionBar
        actionBar!!.show()
        val toolbar = requireView().findViewById<Toolbar>(R.id.toolbar)
        baseActivity.initToolbar(toolbar, true)
        baseActivity.supportActionBar!!.setDisplayShowTitleEnabled(false)
    }

    fun aboutUs() {
        mEELViewUtils.showLoadingView()
        val url: String = AppUtils.API_URL + "app/App_get_Aboutus.php"
        // Gson reads the body as a JSON array, and only the first element is used. A null or empty
        // array leaves the text views as inflated.
        val gsonRequest: GsonRequest<Array<AboutUsResponse>> = GsonRequest(Request.Method.GET, url,
                Array<AboutUsResponse>::class.java, null,
                Response.Listener<Array<AboutUsResponse>> { response ->
                    if (response != null && response.isNotEmpty()) {
                        // Any language other than "en" shows the Arabic fields.
                        if (LocaleManager.getLanguage(context!!) == "en") {
                            requireView().findViewById<TextView>(R.id.tvAboutUsTitle).text = response[0].titleEnglish
                            requireView().findViewById<TextView>(R.id.tvAboutUsDescription).text = response[0].descriptionEnglish
                        } else {
                            requireView().findViewById<TextView>(R.id.tvAboutUsTitle).text = response[0].titleArabic
                            requireView().findViewById<TextView>(R.id.tvAboutUsDescription).text = response[0].descriptionArabic
                        }
                    }

                    // Content is shown on success, on an empty reply and, through the error
                    // listener, on failure, so loading does not stay visible after a response.
                    mEELViewUtils.showContentView()
                }, Response.ErrorListener { error -> mEELViewUtils.showContentView() })
        queue.add(gsonRequest)
    }

    companion object {
        @JvmStatic
        fun newInstance(param1: String, param2: String) = AboutUsFragment().apply {
            arguments = Bundle().apply {
                putString(ARG_PARAM1, param1)
                putString(ARG_PARAM2, param2)
            }
        }
    }

}
