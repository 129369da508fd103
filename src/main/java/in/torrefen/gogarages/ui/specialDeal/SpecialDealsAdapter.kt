/*
 * Shows special deals in a RecyclerView, optionally framed by a caller-supplied header view at
 * position 0 and a footer view after the last deal. getItemCount, getItemViewType and
 * onBindViewHolder all work from the same header and footer checks, so a deal's list index is its
 * adapter position minus one whenever a header is set. Deal rows show text in the language
 * LocaleManager reports, open a detail dialog on tap and open the phone dialer from a call button.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.activities.BaseActivity
import `in`.torrefen.gogarages.utils.LocaleManager

import android.content.Intent
import android.net.Uri

import java.util.ArrayList

class SpecialDealsAdapter(
    private val context: Context,
    private val specialDeal: ArrayList<SpecialDealsResponse>,
    private val listener: (SpecialDealsResponse) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_PRODUCT = 0
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_FOOTER = 2
    }

    /**
     * Header and footer are used as given: they are never inflated or bound here, only wrapped in
     * a HeaderFooterViewHolder.
     */
    var header: View? = null
    var footer: View? = null

    /**
     * Hides the footer without clearing it; changing this changes getItemCount, so the
     * RecyclerView must be told the set has changed.
     */
    var showFooter = true

    private fun hasHeader(): Boolean {
        return header != null
    }

    fun hasFooter(): Boolean {
        return footer != null && showFooter
    }

    fun headerPosition(): Int {
        return 0
    }

    /**
     * The footer sits right after the deals, e.g. 5 deals with a header gives position 6, without
     * a header position 5; NO_POSITION is returned when no footer is shown.
     */
    fun footerPosition(): Int {
        if (!hasFooter()) {
            return RecyclerView.NO_POSITION
        }

        var footerPosition = specialDeal.size
        if (hasHeader()) {
            footerPosition++
        }

        return footerPosition
    }

    /**
     * Counts the deals plus one slot each for a shown header and footer, e.g. 5 deals with both
     * gives 7.
     */
    override fun getItemCount(): Int {
        var itemCount = specialDeal.size
        if (hasHeader()) {
            itemCount++
        }

        if (hasFooter()) {
            itemCount++
        }

        return itemCount
    }

    /**
     * The header is checked first, so with an empty deal list and both views, position 0 is the
     * header and position 1 the footer.
     */
    override fun getItemViewType(position: Int): Int {
        if (hasHeader() && headerPosition() == position) {
            return VIEW_TYPE_HEADER
        }

        if (hasFooter() && footerPosition() == position) {
            return VIEW_TYPE_FOOTER
        }

        return VIEW_TYPE_PRODUCT
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Throws if the header was cleared after the view type was reported.
        if (viewType == VIEW_TYPE_HEADER) {
            header ?: throw NullPointerException()
            return HeaderFooterViewHolder(header!!)
        }

        if (viewType == VIEW_TYPE_FOOTER) {
            footer ?: throw NullPointerException()
            return HeaderFooterViewHolder(footer!!)
        }

        val itemView = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_special_deals, parent, false)
        return ViewHolder(
            itemView
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasHeader() && headerPosition() == position) {
            return
        }

        if (hasFooter() && footerPosition() == position) {
            return
        }

        // Header and footer positions returned above, so only deal positions reach this cast, and
        // they were reported as VIEW_TYPE_PRODUCT.
        val viewHolder = holder as ViewHolder
        // Items are shifted by one only when a header occupies position 0
        val itemPosition = if (hasHeader()) position - 1 else position
        viewHolder.bind(specialDeal[itemPosition], listener)
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            item: SpecialDealsResponse,
            listener: (SpecialDealsResponse) -> Unit
        ) {
            // The dialog always gets the English title, description and shop name whatever the
            // locale, and the cast throws unless the row's context is a BaseActivity.
            itemView.setOnClickListener {
                SpecialDealsDialog.newInstance(
                    item.shopThumbimage, item.promoDescriptionEnglish,
                    item.promoTitleEnglish, item.shopnameEnglish
                ).show(
                    (itemView.context as BaseActivity).supportFragmentManager,
                    "SpecialDealsDialog"
                )
            }
            Glide.with(itemView.context).load(item.shopThumbimage)
                .into(itemView.findViewById<ImageView>(R.id.ivSpecialDeals))


            // Only "en" selects the English fields; every other language shows the Arabic ones.
            if (LocaleManager.getLanguage(itemView.context) == "en") {
                itemView.findViewById<TextView>(R.id.tv_special_deals_title).text =
                    item.promoTitleEnglish
                itemView.findViewById<TextView>(R.id.tv_special_deals_text).text =
                    item.promoShortdesciptionEnglish
                itemView.findViewById<TextView>(R.id.salePrice).text =
                    item.promonameEnglish
                // The sale-price row is hidden when the promo name is null or empty, so no empty
                // badge shows.
                itemView.findViewById<RelativeLayout>(R.id.rlSalePrice).visibility =
                    if (item.promonameEnglish.isNullOrEmpty())
                        View.GONE
                    else
                        View.VISIBLE

            } else {

                itemView.findViewById<TextView>(R.id.tv_special_deals_title).text =
                    item.promoTitleArabic
                itemView.findViewById<TextView>(R.id.tv_special_deals_text).text =
                    item.promoShortdesciptionArabic
                itemView.findViewById<TextView>(R.id.salePrice).text =
                    item.promonameArabic
                itemView.findViewById<RelativeLayout>(R.id.rlSalePrice).visibility =
                    if (item.promonameArabic.isNullOrEmpty())
                        View.GONE
                    else
                        View.VISIBLE
            }

            // Built in English in both branches, from the date values as stored.
            itemView.findViewById<TextView>(R.id.tv_special_deals_subtitle).text =
                "valid from ${item.dateValidFrom} to ${item.dateValidTo}"

            itemView.findViewById<FrameLayout>(R.id.flCall).setOnClickListener {
                val phoneNumber = item.phone
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", phoneNumber, null))
                itemView.context.startActivity(intent)
            }

        }
    }

    /**
     * Holds the header or footer view with no binding logic; its content is set by whoever
     * supplied the view.
     */
    class HeaderFooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

}
