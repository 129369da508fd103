/*
 * Binds offer responses to cards that show an image and a rating, with each row's radio button
 * hidden. Clicking a card records its adapter position, asks the RecyclerView to rebind every row,
 * and then hands the clicked item to the listener passed to the constructor.
 */
package `in`.torrefen.gogarages.ui.makeAnOrder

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

class MakeAnOrderDialogAdapter(
        private  val offersList: ArrayList<MakeAnOrderResponse>,
        private val context : Context,
        private val listener: (MakeAnOrderResponse) -> Unit
        ) : RecyclerView.Adapter<MakeAnOrderDialogAdapter.ViewHolder>() {
    /**
     * Position of the last clicked card; it starts at 0 and is set in the card click handler.
     */
    private var lastSelectedPosition =0
    /**
     * Holds the position of the most recently bound row and is overwritten on every bind.
     */
    private var positions: Int? = null


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_truck_dealer_dialog, parent, false)
        return ViewHolder(view)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int)  {
        positions = position
        holder.bindItems(offersList[position],listener)
    }

    override fun getItemCount(): Int {
        return offersList.size
    }
    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        var selectionState = view.findViewById<View>(R.id.rBInstant) as RadioButton
        var clLayout: CardView = view.findViewById(R.id.CardLayout)

        var image: ImageView = view.findViewById(R.id.ivTruckServiceDialogImage)
        fun bindItems(item: MakeAnOrderResponse,listener: (MakeAnOrderResponse) -> Unit) {
            // Glide loads the item's image asynchronously into this row's image view, looked up
            // again by id.
            Glide.with(itemView.context).load(item.image).into(itemView.findViewById<ImageView>(R.id.ivTruckServiceDialogImage))

            selectionState.visibility=View.GONE
            // rating must be non-null, or the !! throws while the row is bound; the value is
            // converted to a float for the RatingBar.
            itemView.findViewById<RatingBar>(R.id.ratingBarTruckServiceDialog).rating = item.rating!!.toFloat()

            clLayout.setOnClickListener{
                lastSelectedPosition=adapterPosition
                // Every row is rebound after the click, before the listener receives the item.
                notifyDataSetChanged()
                listener(item)
            }

        }

    }
}
