/*
 * Lists stores in a RecyclerView with an optional header view at position 0, and embeds each
 * store's vehicles in a nested list driven by QuickSplashStoreVehiclesAdapter. checkedPosition is
 * shared state naming the single expanded row. Tapping a row toggles that value, and its setter
 * rebinds the affected rows so their detail sections show or hide. Tapping a vehicle forwards it
 * to listener, and the proceed button passes the store and the nested adapter's checked vehicles
 * to onProceed.
 */
package `in`.torrefen.gogarages.ui.quickSplash

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.utils.LocaleManager

class QuickSplashStoreAdapter(
    private val context: Context,
    private val products: ArrayList<SplashStoreResponse>,
    private val onProceed: (SplashStoreResponse, ArrayList<QuickSplashVehicle>) -> Unit,
    private val listener: (QuickSplashVehicle) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_PRODUCT = 0
    }

    /**
     * -1 means no row is expanded. Changing the value refreshes both the old and the new row, so
     * moving from 2 to 4 rebinds row 2 (collapsed) and row 4 (expanded). Values are adapter
     * positions, header included.
     */
    var checkedPosition = -1
        set(value) {
            val oldPos = field
            field = value
            if (oldPos != -1)
                notifyItemChanged(oldPos)
            if (field != -1)
                notifyItemChanged(field)
        }

    /**
     * Derived from header on every call; assigning header triggers no notify call, so the row
     * count and view types only change on the next refresh.
     */
    private val hasHeader: Boolean
        get() = header != null

    var header: View? = null

    /**
     * A header adds one row. With three products and a header there are four rows, and position
     * 0 is the header.
     */
    override fun getItemCount(): Int {
        if (hasHeader) {
            return products.size + 1
        }
        return products.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasHeader && position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (hasHeader && viewType == VIEW_TYPE_HEADER)
            // The same header View instance backs this holder, so only one header holder can be in
            // use.
            return HeaderViewHolder(header!!)
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_quick_splash_stores,
            parent, false
        )
        return ViewHolder(view)
    }

    /**
     * With a header, product rows are offset by one, so position 1 binds products[0].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasHeader && position == 0)
            return
        (holder as ViewHolder).bind(products[if (hasHeader) position - 1 else position], listener)

    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        init {
            // Added in init rather than in bind, so each holder gets one divider decoration no
            // matter how often it is rebound.
            itemView.findViewById<RecyclerView>(R.id.rvList)
                .addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        }

        fun bind(
            item: SplashStoreResponse,
            listener: (QuickSplashVehicle) -> Unit
        ) {


            Glide.with(itemView.context).load(item.bannerImage).into(itemView.findViewById<ImageView>(R.id.ivBanner))
            Glide.with(itemView.context).load(item.logo).into(itemView.findViewById<ImageView>(R.id.ivImage))

            itemView.findViewById<TextView>(R.id.tvName).text = LocaleManager.getText(
                itemView.context,
                item.shopnameEnglish, item.shopnameArabic
            )
            // The raw value is replaced by a string resource in both branches below. Anything
            // other than exactly "Opened", including null, is shown as closed in red.
            itemView.findViewById<TextView>(R.id.tvStatus).text = item.storeOpened
            if (TextUtils.equals(item.storeOpened, "Opened")) {
                itemView.findViewById<TextView>(R.id.tvStatus).setText(R.string.opened)
                itemView.findViewById<TextView>(R.id.tvStatus).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.green
                    )
                )
            } else {
                itemView.findViewById<TextView>(R.id.tvStatus).setText(R.string.closed)
                itemView.findViewById<TextView>(R.id.tvStatus).setTextColor(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.red
                    )
                )
            }

            // A fresh nested adapter is built on every bind, so vehicle selections held by an
            // earlier adapter for this row are not carried over. A null vehicle list shows an
            // empty list.
            val adapter = QuickSplashStoreVehiclesAdapter(
                itemView.context,
                item.vehicles ?: arrayListOf()
            ) {
                listener.invoke(it)
            }
            itemView.findViewById<RecyclerView>(R.id.rvList).isNestedScrollingEnabled = true
            itemView.findViewById<RecyclerView>(R.id.rvList).adapter = adapter
            adapter.notifyDataSetChanged()
            // adapterPosition includes the header offset, matching the positions the click handler
            // stores in checkedPosition.
            val active = checkedPosition == adapterPosition
            itemView.findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked = active

            if (active) {
                itemView.findViewById<LinearLayout>(R.id.llDetail).visibility = View.VISIBLE
            } else {
                itemView.findViewById<LinearLayout>(R.id.llDetail).visibility = View.GONE
            }

            itemView.findViewById<AppCompatButton>(R.id.btnProceed).setOnClickListener {
                // Reads the checked vehicles from the adapter created in this bind, which is the
                // one currently attached to rvList.
                onProceed.invoke(item, adapter.checked)
            }

            itemView.setOnClickListener {
                // Tapping the expanded row collapses it by setting -1; tapping any other row moves
                // the expansion there.
                checkedPosition = if (checkedPosition == adapterPosition) -1 else
                    adapterPosition
            }
        }

    }

}
