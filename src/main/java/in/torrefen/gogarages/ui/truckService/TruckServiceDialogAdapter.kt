/*
 * Shows dealers in a dialog list, each card with an image and a rating, and passes the tapped
 * dealer to listener.
 */
package `in`.torrefen.gogarages.ui.truckService

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.RatingBar

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide

import `in`.torrefen.gogarages.R

class TruckServiceDialogAdapter(
    private val dealers: ArrayList<MakeAnOrderResponse>,
    private val context: Context,
    private val listener: (MakeAnOrderResponse) -> Unit
) : RecyclerView.Adapter<TruckServiceDialogAdapter.ViewHolder>() {
    private var lastSelectedPosition = 0
    private var positions: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_truck_dealer_dialog, parent, false)
        )
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        positions = position
        val dealer = dealers[position]
        holder.bindItems(dealer, listener)
    }

    override fun getItemCount(): Int {
        return dealers.size
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var selectionState: RadioButton = view.findViewById(R.id.rBInstant)
        var clLayout: CardView = view.findViewById(R.id.CardLayout)
        var image:ImageView= view.findViewById(R.id.ivTruckServiceDialogImage)

        /**
         * The image and rating are refreshed on every bind, and the radio button is always hidden.
         */
        fun bindItems(item: MakeAnOrderResponse, listener: (MakeAnOrderResponse) -> Unit) {
            Glide.with(itemView.context).load(item.image)
                .into(itemView.findViewById(R.id.ivTruckServiceDialogImage))

            selectionState.visibility = View.GONE

            (itemView.findViewById(R.id.ratingBarTruckServiceDialog) as RatingBar).rating =
                item.rating!!.toFloat()

            // The tap records the holder's position, redraws every row with notifyDataSetChanged,
            // and only then hands the dealer to listener.
            clLayout.setOnClickListener {
                lastSelectedPosition = adapterPosition

                notifyDataSetChanged()
                listener(item)

            }
        }
    }
}
