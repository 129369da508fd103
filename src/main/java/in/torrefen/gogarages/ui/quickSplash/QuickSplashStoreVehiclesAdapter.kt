/*
 * Lists QuickSplashVehicle rows, each with a localized name, a price, a detail button and a
 * checkbox, optionally preceded by one header view. When a header is set, product rows shift down
 * by one, and getItemViewType, onBindViewHolder and getItemCount all take that offset from
 * hasHeader. The selection lives in the adapter's checked list rather than in the row views, so
 * each bind restores the checkbox from it. The detail button reports its item through listener
 * instead of changing the selection.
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
import `in`.torrefen.gogarages.utils.LocaleManager

class QuickSplashStoreVehiclesAdapter constructor(
        private val context: Context,
        private val products: ArrayList<QuickSplashVehicle>,
        private val listener: (QuickSplashVehicle) -> Unit
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var header: View? = null
    /**
     * Ticked items with no duplicates; contains and remove match entries by the equals of
     * QuickSplashVehicle.
     */
    val checked: ArrayList<QuickSplashVehicle> = arrayListOf()

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(item: QuickSplashVehicle, listener: (QuickSplashVehicle) -> Unit) {
            // Passes getText both the service-with-vehicle label and its Arabic counterpart, each
            // formatted as name followed by the vehicle in parentheses.
            itemView.findViewById<TextView>(R.id.tvName).text = LocaleManager.getText(itemView.context, item.servicesName + " (" + item.veichleName + ")", item.servicesNameArabic + " (" + item.veichleNameArabic + ")")
            // The currency suffix is appended with no space, so a price of "5" shows as "5KD".
            itemView.findViewById<TextView>(R.id.tvPrice).text = item.price + "KD"
            itemView.findViewById<AppCompatButton>(R.id.btnDetail).setOnClickListener {
                listener(item)
            }
            // Rows are recycled, so the checkbox must be reset from checked on every bind, or a
            // reused row would keep the previous item's tick.
            itemView.findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked = checked.contains(item)

            // Tapping the row toggles its checkbox and keeps the checked list in sync
            itemView.setOnClickListener {
                itemView.findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked = !itemView.findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked

                if (itemView.findViewById<AppCompatCheckBox>(R.id.cbActive).isChecked) {
                    if (!checked.contains(item)) checked.add(item)
                } else {
                    checked.remove(item)
                }
            }
        }
    }

    class HeaderViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {

    }

    override fun getItemViewType(position: Int): Int {
        return if (hasHeader() && position == 0) VIEW_TYPE_HEADER else VIEW_TYPE_PRODUCT
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The single header view is returned as-is, so only one header holder can exist at a time.
        if (hasHeader() && viewType == VIEW_TYPE_HEADER) return HeaderViewHolder(
                header!!
        )
        return ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.list_item_quick_splash_store_vehicles, parent, false)
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasHeader() && position == 0) return

        if (position < 0) return
        val viewHolder = (holder as ViewHolder)
        // With a header, product rows are offset by one.
        val item = products[if (hasHeader()) position - 1 else position]

        viewHolder.bind(item, listener)
    }

    override fun getItemCount(): Int {
        // With a header and 3 products the count is 4, and positions 1 to 3 map to products 0 to
        // 2.
        return if (hasHeader()) {
            products.size + 1
        } else products.size
    }

    private fun hasHeader(): Boolean {
        return header != null
    }

    companion object {
        /**
         * The header uses type 1 and every product row uses type 0.
         */
        const val VIEW_TYPE_HEADER = 1
        const val VIEW_TYPE_PRODUCT = 0
    }

}
