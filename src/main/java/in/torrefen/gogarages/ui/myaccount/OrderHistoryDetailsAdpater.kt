/*
 * Binds a list of make-an-order history records to rows of a RecyclerView, one record per row.
 * Each row shows the record's amount with a KD suffix, car type, places and remarks, plus a time
 * and a date both formatted from the same date object. A tap on a row hands that row's record to
 * the listener passed in by the caller.
 */
package `in`.torrefen.gogarages.ui.myaccount

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.ui.models.MakeAnOrderHistoryResponse
import `in`.torrefen.gogarages.utils.DateUtils

import kotlinx.android.synthetic.main.list_item_make_an_order_history_details.view.*

class OrderHistoryDetailsAdpater(private val context: Context,
                           private val orderHistory: ArrayList<MakeAnOrderHistoryResponse>, private val listener: (MakeAnOrderHistoryResponse)-> Unit) :
        RecyclerView.Adapter<OrderHistoryDetailsAdpater.ViewHolder>() {



    // The count comes straight from the list the adapter was given, so changes made to that list
    // show once the caller notifies the adapter.
    override fun getItemCount(): Int {
       return orderHistory.size
    }

    // The row is inflated with attachToRoot set to false because RecyclerView attaches rows
    // itself.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
       return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.list_item_make_an_order_history_details, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(orderHistory[position], listener)
    }
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * Each item needs a non-null dateObject, since both the time line and the date line format
         * it, each with its own pattern.
         */
        fun bind(item: MakeAnOrderHistoryResponse, listener: (MakeAnOrderHistoryResponse) -> Unit) = with(itemView) {
            // The amount is shown as it is, with the suffix added: an amount of "5.000" reads
            // "5.000 KD".
            tvPrice.text = item.amount + " KD"
            tvTypeOfCar.text = item.typeofcar
            tvLocation.text = item.toplace
            tvYourLocation.text = item.yourlocation
            tvRemarks.text = item.remarks
            tvOrderTime.text = DateUtils.getFormattedDate(item.dateObject!!, DateUtils.DIS_TIME_FORMAT_PATTERN_12)
            tvOrderDate.text = DateUtils.getFormattedDate(item.dateObject!!, DateUtils.DIS_DATE_FORMAT_PATTERN)

            // A tap anywhere on the row passes the item bound to it.
            setOnClickListener {
                listener(item)
            }

        }
    }
}
