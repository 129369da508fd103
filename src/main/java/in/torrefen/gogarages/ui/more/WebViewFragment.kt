/*
 * Shows a web page as a regular fragment inside the host activity, using the host's toolbar
 * instead of a dismissable dialog. It mirrors WebViewDialogFragment: the URL from newInstance or
 * the language-aware newPageInstance is kept in the arguments bundle. bindUI loads it after
 * onActivityCreated has shown the action bar and set up the toolbar.
 */
package `in`.torrefen.gogarages.ui.more

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.LocaleManager

class WebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.more_webview_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        // The host must be a BaseActivity with a support action bar; otherwise the cast or the !!
        // throws.
        super.onActivityCreated(savedInstanceState)
        (activity as BaseActivity).supportActionBar!!.show()
        (activity as BaseActivity).initToolbar(requireView().findViewById<Toolbar>(R.id.toolbar), true)
        (activity as BaseActivity).supportActionBar!!.setDisplayShowTitleEnabled(false)
        bindUI()
    }

    private fun bindUI() {
        val url = arguments?.getString(ARG_URL)
        // With no usable URL the web view is hidden and nothing is loaded.
        if (url == null || url.isBlank()) {
            requireView().findViewById<WebView>(R.id.vWeb).visibility = View.GONE
            return
        }
        requireView().findViewById<WebView>(R.id.vWeb).loadUrl(url)
    }

    companion object {

        const val ARG_URL = "ARG_URL"
        const val ARG_TITLE = "ARG_TITLE"

        fun newInstance(url: String): WebViewFragment {
            val frag = WebViewFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)
            frag.arguments = args
            return frag
        }

        fun newPageInstance(context: Context,id: String, page: String): WebViewFragment {
            var arabic = ""
            // Only "ar" adds the "arabic/" prefix to the page path; every other language uses the
            // default path.
            if (context?.let { LocaleManager.getLanguage(it) } == "ar"){
                arabic = "arabic/"
            }

            val url = AppUtils.API_URL + arabic + "pages-mobile.php?id=" + id + "&page=" + page
            return newInstance(url)
        }

    }

}
