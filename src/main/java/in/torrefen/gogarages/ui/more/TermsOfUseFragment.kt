/*
 * Shows terms of use fetched from the server, with EELViewUtils switching the screen among
 * loading, content and empty views. onViewCreated builds that helper from the layout's frame and
 * linear containers, sets up the host activity's toolbar, starts the request and wires the
 * empty-state button to repeat it. termsOfUse shows the loading view and queues a GET whose reply
 * is parsed into an array. It fills the title and description from the first entry in the current
 * language, then returns to the content view.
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

private const val ARG_PARAM1 = "param1"
private const val ARG_PARAM2 = "param2"

/**
 * A simple [Fragment] subclass.
 * Use the [TermsOfUseFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class TermsOfUseFragment : Fragment() {

    private val queue by screenQueue()

    /**
     * Set only in onViewCreated; reading it earlier throws UninitializedPropertyAccessException,
     * so termsOfUse cannot run before the view has been created.
     */
    internal lateinit var mEELViewUtils: EELViewUtils

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_terms_of_use, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both containers come from the inflated layout, so this must follow onCreateView. The
        // host must be a BaseActivity with a support action bar, or the cast or the !! below
        // throws.
        mEELViewUtils = EELViewUtils(
                requireView().findViewById<FrameLayout>(R.id.flTermsOfUse),
                requireView().findViewById<LinearLayout>(R.id.llTermsOfUse)
        )

        (activity as BaseActivity).supportActionBar!!.show()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)

        termsOfUse()

        // The empty-state button reruns the same request, so each retry shows the loading view
        // again.
        mEELViewUtils.setEmptyButtonText (View.OnClickListener {
            termsOfUse()
        })


    }

    fun termsOfUse() {
        mEELViewUtils.showLoadingView()

        val url = AppUtils.API_URL + "app/App_get_terms_of_use.php"

        val request = GsonRequest<Array<AboutUsResponse>>(
                Request.Method.GET,
                url,
                Array<AboutUsResponse>::class.java,
                null,
                Response.Listener {
                    // Only the first array entry is used; a null or empty reply leaves both text
                    // views unchanged but still reaches showContentView below.
                    if (it != null && it.isNotEmpty()) {
                        // Any language other than "en", such as "ar", selects the Arabic title and
                        // description.
                        if (LocaleManager.getLanguage(context!!) == "en") {
                            requireView().findViewById<TextView>(R.id.tvTermsOfUseTitle).setText(it[0].titleEnglish)
                            requireView().findViewById<TextView>(R.id.tvTermsOfUseDescription).setText(it[0].descriptionEnglish)
                        } else {
                            requireView().findViewById<TextView>(R.id.tvTermsOfUseTitle).setText(it[0].titleArabic)
                            requireView().findViewById<TextView>(R.id.tvTermsOfUseDescription).setText(it[0].descriptionArabic)
                        }
                    }

                    mEELViewUtils.showContentView()
                },
                Response.ErrorListener {
                    // A failed request also switches to the content view, leaving the text views
                    // with whatever they already held.
                    mEELViewUtils.showContentView()
                })
        // The listeners above run only after this queued request completes.
        queue.add(request)
    }


    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment TermsOfUseFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
                TermsOfUseFragment().apply {
                    arguments = Bundle().apply {
                        putString(ARG_PARAM1, param1)
                        putString(ARG_PARAM2, param2)
                    }
                }
    }
}
