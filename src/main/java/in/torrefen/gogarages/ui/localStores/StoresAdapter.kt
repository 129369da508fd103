/*
 * Shows local stores in a RecyclerView, optionally preceded by a caller-supplied header view. When
 * a header is set, every adapter position is shifted by one: position 0 shows the header and
 * position n shows products[n-1]. Each store row loads its image with Glide, fills in the rating,
 * localized name and sale text, and passes taps to the listener lambda.
 */
package `in`.torrefen.gogarages.ui.localStores

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.utils.LocaleManager

import java.util.ArrayList

class StoresAdapter(
    private val context: Context,
    private val products: ArrayList<LocalStoreResponse>,
    private val listener: (LocalStoreResponse) -> Unit
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_TYPE_PRODUCT = 0
        const val VIEW_TYPE_HEADER = 1
    }

    /**
     * When non-null, adds one extra row at position 0 that shows this exact View instance.
     */
    var header: View? = null
    private val hasHeader: Boolean
        get() = header != null

    override fun getItemCount(): Int {
        // For example, 5 products with a header gives 6 rows.
        return if (hasHeader) products.size + 1 else products.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasHeader && position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (hasHeader && viewType == VIEW_TYPE_HEADER) {
            return HeaderViewHolder(header!!)
        } else {
            val view =
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_local_store, parent, false)
            return ViewHolder(view)
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasHeader && position == 0) {
            // This is the header view; do nothing
            return
        } else {
            val viewHolder = holder as ViewHolder
            // Removes the header offset, so with a header, position 3 reads products[2].
            val product = products[if (hasHeader) position - 1 else position]
            viewHolder.bind(product, listener)
        }
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: LocalStoreResponse, listener: (LocalStoreResponse) -> Unit) {
            // Use Glide to load the image
            Glide.with(itemView.context).load(item.image).into(itemView.findViewById<ImageView>(R.id.ivLocalStoreImage))
            // A null rating throws here.
            itemView.findViewById<RatingBar>(R.id.ratingBarLocalStore).rating = item.rating!!.toFloat()
            itemView.findViewById<TextView>(R.id.tvName).text = LocaleManager.getText(itemView.context, item.nameEnglish, item.nameArabic)
            itemView.findViewById<TextView>(R.id.tvSale).text = item.sale
            // Hides the sale label when the sale text is null or empty, so rows without a sale
            // take no space for it.
            itemView.findViewById<TextView>(R.id.tvSale).visibility = if (TextUtils.isEmpty(item.sale)) View.GONE else View.VISIBLE
            itemView.setOnClickListener { listener(item) }
        }
    }


    /**
     * Binds nothing, because its content is whatever the header view already holds.
     */
    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    }
}
