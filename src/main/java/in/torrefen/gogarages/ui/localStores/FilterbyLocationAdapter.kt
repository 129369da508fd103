/*
 * Shows Area entries as single-choice radio rows, labelled in English or Arabic through
 * LocaleManager. The checked row is held only in selectedPosition. Each bind clears the old check
 * listener, sets the check from that index and attaches a new listener. That listener moves the
 * index, redraws the old and new rows and passes the chosen Area, or null when unchecked, to the
 * constructor's listener.
 */
package `in`.torrefen.gogarages.ui.localStores

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import `in`.torrefen.gogarages.R
import `in`.torrefen.gogarages.utils.LocaleManager

class FilterbyLocationAdapter(
    private val context: Context, val list: List<Area>,
    private val listener: (Area?) -> Unit
) : RecyclerView.Adapter<FilterbyLocationAdapter.ViewHolder>() {

    private var positions: Int? = null
    /**
     * -1 means no row is checked; the dialog sets this from indexOfFirst, which also yields -1
     * when no ID matches.
     */
    internal var selectedPosition = -1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_category, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        holder.bindItems(list[position], listener)
        positions = position
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * -1 stands for no row, so there is nothing to redraw.
     */
    internal fun notifyItemChangedCompat(position: Int) {
        if (position == -1) return
        notifyItemChanged(position)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The inflated layout's root must be a RadioButton or this cast throws.
         */
        var view: RadioButton = itemView as RadioButton

        fun bindItems(area: Area, listener: (Area?) -> Unit) {

            // The listener is removed first so that setting isChecked on a recycled view does not
            // fire the listener from its previous row.
            view.setOnCheckedChangeListener(null)
            view.text = LocaleManager.getText(view.context, area.areanameEnglish, area.areanameArabic)

            // The check comes from selectedPosition, not from the recycled view's own state.
            view.isChecked = selectedPosition == adapterPosition

            view.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    buttonView: CompoundButton?,
                    isChecked: Boolean
                ) {
                    // For example, with row 2 checked and row 5 tapped, copy is 2 and
                    // selectedPosition becomes 5; both rows are redrawn, so row 2 rebinds
                    // unchecked.
                    val copyOfLastCheckedPosition = selectedPosition
                    selectedPosition = if (isChecked) adapterPosition else -1
                    notifyItemChangedCompat(selectedPosition)
                    notifyItemChangedCompat(copyOfLastCheckedPosition)
                    listener.invoke(if (isChecked) area else null)
                }
            })

        }
    }

}
