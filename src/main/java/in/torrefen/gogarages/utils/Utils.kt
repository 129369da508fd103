/*
 * Converts dp to pixels and renders HTML into a TextView whose links can be sent to a lambda from
 * the caller. setTextViewHTML parses the markup and collects its URLSpans. When a handler is
 * given, makeLinkClickable swaps each one for a ClickableSpan that passes the view and URL to that
 * handler.
 */
package `in`.torrefen.gogarages.utils

import android.content.res.Resources
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.URLSpan
import android.view.View
import android.widget.TextView

import androidx.core.text.HtmlCompat

class Utils {

    companion object {
        fun dpToPx(dp: Int): Float {
            // Uses the system display density rather than an Activity's, so with density 2.0 a
            // value of 8 dp gives 16.0 px.
            val density = Resources.getSystem().displayMetrics.density
            return dp * density
        }

        /**
         * Make link click-able in the {@link URLSpan}
         *
         * @param strBuilder - The {@link SpannableStringBuilder} Note:{@link SpannableStringBuilder} is instance of {@link Spannable}
         * @param span       - The {@link URLSpan} to replace with a clickable span.
         * @param onClickLink - The lambda method to call when link is clicked
         */
        fun makeLinkClickable(
            strBuilder: SpannableStringBuilder,
            span: URLSpan,
            onClickLink: (view: View, url: String) -> Unit,
        ) {
            // Range and flags are read before removal, because a removed span no longer has a
            // position; the replacement keeps the same range and flags.
            val start: Int = strBuilder.getSpanStart(span)
            val end: Int = strBuilder.getSpanEnd(span)
            val flags: Int = strBuilder.getSpanFlags(span)
            strBuilder.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    onClickLink(view, span.url)
                }
            }, start, end, flags)
            // Dropping the URLSpan leaves only the new span on that text, so a tap calls
            // onClickLink instead of also opening the link the URLSpan's default way.
            strBuilder.removeSpan(span)
        }

        /**
         * Set the HTML text with its links and set the link movement method
         *
         * @param text - The {@link TextView}
         * @param html       - The {@link String} that may contain HTML
         * @param onClickLink - The lambda method to call when link is clicked
         */
        fun setTextViewHTML(
            text: TextView,
            html: String,
            onClickLink: ((view: View, url: String) -> Unit)? = null
        ) {
            val sequence: CharSequence = HtmlCompat.fromHtml(html, HtmlCompat.FROM_HTML_MODE_COMPACT)
            val strBuilder = SpannableStringBuilder(sequence)
            val urls = strBuilder.getSpans(0, sequence.length, URLSpan::class.java)
            // Without a handler the URLSpans stay, so taps fall back to their default behavior of
            // opening the URL.
            if (onClickLink != null) {
                for (span in urls) {
                    makeLinkClickable(strBuilder, span, onClickLink)
                }
            }
            text.text = strBuilder
            // Needed in both cases, because without a movement method the TextView does not pass
            // taps to clickable spans.
            text.movementMethod = LinkMovementMethod.getInstance()
        }

    }
}
