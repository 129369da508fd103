/*
 * Lists truck service shops, with an optional header view at position 0. Each shop row shows a
 * banner, a logo, a localized name, an open or closed status and a nested list of its services,
 * built by TruckStoreServiceAdapter. Only one row is expanded at a time: taps change
 * checkedPosition, and its setter redraws the old and new rows so their checkbox and detail panel
 * follow. Taps on single services go to listener, while the proceed button hands the shop and the
 * services checked in its nested adapter to onProceed.
 */
package `in`.torrefen.gogarages.ui.truckService

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.quickSplash.TruckStoreServiceAdapter
import `in`.torrefen.gogarages.utils.LocaleManager

class TruckServiceAdapter(
    private val context: Context,
    private val products: ArrayList<TruckServiceResponse>,
    internal val onProceed: (TruckServiceResponse, ArrayList<TruckStoreService>) -> Unit,
    private val listener: (TruckStoreService) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val VIEW_TYPE_PRODUCT = 0
        const val VIEW_TYPE_HEADER = 1
    }

    /**
     * A non-null view turns position 0 into the header type, and product rows then bind from
     * position - 1.
     */
    var header: View? = null
    /**
     * -1 means no row is expanded; going from 2 to 5 redraws rows 2 and 5, while going from -1 to
     * 3 redraws only row 3.
     */
    var checkedPosition = -1
        set(value) {
            // The old value is kept before overwriting so the row being collapsed is redrawn as
            // well as the new one.
            val old = field
            field = value
            notifyChanged(old)
            notifyChanged(field)
        }
    private val hasHeader
        get() = header != null

    override fun getItemCount(): Int {
        // One extra row for the header at position 0
        return products.size + 1
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasHeader && position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (hasHeader && viewType == VIEW_TYPE_HEADER) {
            HeaderViewHolder(header!!)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_quick_splash_stores, parent, false)
            ViewHolder(view)
        }

    }

    /**
     * The header has nothing to bind; product rows shift by one, so position 1 shows products[0].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasHeader && position == 0) {
            return
        } else {
            (holder as ViewHolder).bind(products[position - 1], listener)
        }
    }

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view)
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(
            item: TruckServiceResponse,
            listener: (TruckStoreService) -> Unit
        ) {
            Glide.with(itemView.context).load(item.bannerImage)
                .into(itemView.findViewById(R.id.ivBanner))
            Glide.with(itemView.context).load(item.logo).into(itemView.findViewById(R.id.ivImage))
            itemView.findViewById<TextView>(R.id.tvName).text = LocaleManager.getText(
                itemView.context,
                item.shopnameEnglish,
                item.shopnameArabic
            )
            // Only the exact string "Opened" counts as open; null or any other value shows the
            // closed text in red.
            if (item.storeOpened == "Opened") {
                itemView.findViewById<TextView>(R.id.tvStatus)
                    .setText(R.string.opened)
                itemView.findViewById<TextView>(R.id.tvStatus)
                    .setTextColor(ContextCompat.getColor(itemView.context, R.color.green))
            } else {
                itemView.findViewById<TextView>(R.id.tvStatus)
                    .setText(R.string.closed)
                itemView.findViewById<TextView>(R.id.tvStatus)
                    .setTextColor(ContextCompat.getColor(itemView.context, R.color.red))
            }
            // A fresh nested adapter is built on every bind, and a null services list becomes an
            // empty one; the proceed button reads the checked list of the adapter from the latest
            // bind.
            val storeServiceAdapter = TruckStoreServiceAdapter(
                itemView.context,
                item.services ?: arrayListOf(),
            ) {
                listener(it)
            }

            itemView.findViewById<RecyclerView>(R.id.rvList).isNestedScrollingEnabled = true;
            itemView.findViewById<RecyclerView>(R.id.rvList).adapter = storeServiceAdapter
            storeServiceAdapter.notifyDataSetChanged()

            // adapterPosition includes the header offset, the same numbering that checkedPosition
            // is set with.
            val isActive = checkedPosition == adapterPosition
            itemView.findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked = isActive
            if (isActive) {
                itemView.findViewById<LinearLayout>(R.id.llDetail).visibility = View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.llDetail).visibility = View.GONE
            }
            // The checked services are read when the button is clicked, not when the row is bound.
            itemView.findViewById<AppCompatButton>(R.id.btnProceed)
                .setOnClickListener { onProceed(item, storeServiceAdapter.checked) }

            // Tapping the expanded row collapses it to -1, and tapping another row moves the
            // expansion there.
            itemView.setOnClickListener {
                checkedPosition =
                    if (checkedPosition == adapterPosition) -1
                    else adapterPosition
            }
        }

        /**
         * The divider is added once per holder, because adding it in bind would stack another
         * decoration each time a view is recycled.
         */
        init {
            itemView.findViewById<RecyclerView>(R.id.rvList).isNestedScrollingEnabled = true;
            itemView.findViewById<RecyclerView>(R.id.rvList).addItemDecoration(
                DividerItemDecoration(
                    context,
                    DividerItemDecoration.VERTICAL
                )
            );
        }
    }

    /**
     * Skips -1 so that "nothing selected" never triggers a row refresh.
     */
    private fun notifyChanged(position: Int) {
        if (position != -1) {
            notifyItemChanged(position)
        }
    }

}
