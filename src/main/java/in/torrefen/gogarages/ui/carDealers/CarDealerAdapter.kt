package `in`.torrefen.gogarages.ui.carDealers

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import `in`.torrefen.gogarages.R

class CarDealerAdapter (private val context: Context,
                        private val products: ArrayList<CarDealerResponse>,
                        private val listener: (CarDealerResponse) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    /**
     * A non-null header shifts every product one position down, and count, view type and binding
     * all follow from that.
     */
    var header: View? = null

    companion object{
        const val VIEW_TYPE_PRODUCT = 0
        const val VIEW_TYPE_HEADER = 1
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        fun bind (item:CarDealerResponse,listener: (CarDealerResponse) -> Unit) {

            Glide.with(itemView.context)
                .load(item.image)
                .into(itemView.findViewById<ImageView>(R.id.ivLocalStoreImage))

            // rating must be non-null here, otherwise binding throws.
            itemView.findViewById<RatingBar>(R.id.ratingBarLocalStore).rating = item.rating!!.toFloat()

            // Hidden on every bind, so recycled rows also keep it hidden.
            itemView.findViewById<TextView>(R.id.tvSale).visibility = View.GONE

            itemView.setOnClickListener{ listener(item) }

        }
    }

    private fun hasHeader(): Boolean {
        return header != null
    }

    override fun getItemCount(): Int {
        return if (hasHeader()) {
            products.count() + 1 // return product count + 1 for the header
        } else {
            products.count() // return normal product count
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (hasHeader() && position == 0) {
            VIEW_TYPE_HEADER // item position is 0 and adapter has header, return header view type.
        } else {
            VIEW_TYPE_PRODUCT // return product view type
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (hasHeader() && viewType == VIEW_TYPE_HEADER) {
            // The same header view backs the header holder. Only position 0 ever requests this
            // view type.
            HeaderViewHolder(header!!) // return header viewholder
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_local_store, parent, false)
            ViewHolder(view) // return product viewholder
        }
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (hasHeader() && position == 0) {
            return // don't do anything if the view is header
        }
        // With a header, adapter position 3 maps to products[2]. Without one, the positions match.
        val actualPosition = if (hasHeader()) {
        position -1 // we need to subract 1 from the position to actual product list index to exclude header
    } else {
            position
        }

        (holder as ViewHolder).bind(products[actualPosition], listener)
    }
}
