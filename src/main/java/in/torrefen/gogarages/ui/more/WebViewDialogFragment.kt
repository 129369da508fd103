/*
 * Shows a web page in a full-screen dialog whose toolbar back arrow dismisses it. Callers build it
 * with newInstance from a full URL, or with newPageInstance, which builds a pages-mobile.php URL
 * for the current language. The URL travels in the arguments bundle, and bindUI loads it once the
 * activity is created.
 */
package `in`.torrefen.gogarages.ui.more

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.utils.AppUtils
import `in`.torrefen.gogarages.utils.LocaleManager

class WebViewDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set here, before the dialog is created, to take effect; it drops the
        // title bar and applies the full-screen dialog theme.
        setStyle(STYLE_NO_TITLE, R.style.Theme_AppTheme_Dialog_FullScreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.more_webview_fragment, container, false)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationIcon(R.drawable.ic_arrow_back)
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener{
            dismiss()
        }
        // The layout is shared with WebViewFragment, so its ivLogin image is hidden here.
        requireView().findViewById<ImageView>(R.id.ivLogin).visibility = View.GONE
        bindUI()
    }

    private fun bindUI() {
        val url = arguments?.getString(ARG_URL)
        // A missing or whitespace-only URL hides the web view and skips loading.
        if (url == null || url.isBlank()) {
            requireView().findViewById<WebView>(R.id.vWeb).visibility = View.GONE
            return
        }
        requireView().findViewById<WebView>(R.id.vWeb).loadUrl(url)
    }

    companion object {

        const val ARG_URL = "ARG_URL"
        const val ARG_TITLE = "ARG_TITLE"

        fun newInstance(url: String): WebViewDialogFragment {
            val frag = WebViewDialogFragment()
            val args = Bundle()
            args.putString(ARG_URL, url)
            frag.arguments = args
            return frag
        }

        fun newPageInstance(context: Context,id: String, page: String): WebViewDialogFragment {
            var arabic = ""
            // In Arabic an "arabic/" path segment is inserted. With id "5" and page "terms" the
            // URL becomes API_URL + "arabic/pages-mobile.php?id=5&page=terms"; any other language
            // gives the same URL without that segment.
            if (context?.let { LocaleManager.getLanguage(it) } == "ar"){
                arabic = "arabic/"
            }

            val url = AppUtils.API_URL + arabic + "pages-mobile.php?id=" + id + "&page=" + page
            return newInstance(url)
        }

    }

}
