/*
 * Lists truck store services in a RecyclerView, optionally preceded by one header view supplied
 * from outside, and records which services the user has ticked. Positions map onto products with a
 * shift of one when a header is present. Tapping a row toggles its checkbox and adds or removes
 * that service in checked. The detail button hands the service to listener instead. Every bind
 * rereads checked, so ticks stay correct when views are recycled.
 */
package `in`.torrefen.gogarages.ui.quickSplash

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.recyclerview.widget.RecyclerView

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.truckService.TruckStoreService
import `in`.torrefen.gogarages.utils.LocaleManager

import java.util.ArrayList

class TruckStoreServiceAdapter(
    private val context: Context, private val products: ArrayList<TruckStoreService>,
    private val listener: (TruckStoreService) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Count, view type and bind all read this on each call, so setting or clearing it changes how
     * positions map at once.
     */
    var header: View? = null

    companion object {
        const val VIEW_TYPE_PRODUCT = 0
        const val VIEW_TYPE_HEADER = 1
    }

    /**
     * Public so callers can read the selection. Membership checks and removal rely on
     * TruckStoreService equality.
     */
    val checked = arrayListOf<TruckStoreService>()

    private fun hasHeader(): Boolean {
        return header != null
    }

    /**
     * With 3 products and a header the count is 4: position 0 is the header and positions 1 to 3
     * show products 0 to 2.
     */
    override fun getItemCount(): Int {
        if (hasHeader()) {
            return products.size + 1
        }
        return products.size
    }
    override fun getItemViewType(position: Int): Int {
        return if (hasHeader() && position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (hasHeader() && viewType == VIEW_TYPE_HEADER) {
            return HeaderViewHolder(header!!)
        }
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_quick_splash_store_vehicles, parent, false)
        return ViewHolder(view)
    }

    /**
     * Positions 1 to 3 with a header become product indices 0 to 2 below. Header rows get nothing
     * bound, since their view arrives ready-made.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasHeader() && position == 0) {
            return
        }
        if (position < 0) {
            return
        }
        val viewHolder = holder as ViewHolder
        viewHolder.bind(products[if (hasHeader()) position - 1 else position], listener)
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(
            item: TruckStoreService,
            listener: (TruckStoreService) -> Unit
        ) {
            with(itemView) {
                findViewById<TextView>(R.id.tvName).text =
                    LocaleManager.getText(context, item.name, item.nameArabic)
                findViewById<TextView>(R.id.tvPrice).text = "${item.price}KD"
                findViewById<AppCompatButton>(R.id.btnDetail)
                    .setOnClickListener {
                        listener(item)
                    }
                // Restores the tick from checked, because a recycled view still shows the previous
                // row's state.
                findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked = checked.contains(item)
                // The click listener is replaced on every bind, so it always acts on the item now
                // shown. The checkbox state is flipped first and then mirrored into checked.
                setOnClickListener {
                    findViewById<AppCompatCheckBox>(R.id.cbActive)
                        .isChecked = !findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked
                    if (findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked) {
                        // The contains guard stops one service from being listed twice.
                        if (!checked.contains(item)) checked.add(item)
                    } else {
                        checked.remove(item)
                    }
                }
            }
        }


    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
