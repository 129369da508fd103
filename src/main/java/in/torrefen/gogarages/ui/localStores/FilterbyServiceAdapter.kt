/*
 * Shows Service entries as single-choice radio rows, with each label picked by LocaleManager from
 * the English and Arabic names. The only record of the choice is selectedPosition. On each bind
 * the check listener is dropped, the check is set from that index and a fresh listener is
 * attached. When fired, that listener updates the index, redraws the previous and new rows and
 * hands the Service, or null on uncheck, to the constructor's listener.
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

class FilterbyServiceAdapter(
    private val context: Context, val list: List<Service>,
    private val listener: (Service?) -> Unit
) : RecyclerView.Adapter<FilterbyServiceAdapter.ViewHolder>() {

    private var positions: Int? = null
    /**
     * -1 means nothing is checked; it can be set from outside the adapter before the rows are
     * bound.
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
     * -1 marks the absence of a row, so no redraw is requested.
     */
    internal fun notifyItemChangedCompat(position: Int) {
        if (position == -1) return
        notifyItemChanged(position)
    }

    inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * This needs the root of R.layout.list_category to be a RadioButton, otherwise the cast
         * fails.
         */
        var view: RadioButton = itemView as RadioButton

        fun bindItems(service: Service, listener: (Service?) -> Unit) {

            // Detaching first keeps the isChecked assignment below from triggering a listener left
            // over from another row.
            view.setOnCheckedChangeListener(null)
            view.text = LocaleManager.getText(view.context, service.servicenameEnglish, service.servicenameArabic)

            // Recycled views keep their old check state, so it is reset here from the index.
            view.isChecked = selectedPosition == adapterPosition

            view.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(
                    buttonView: CompoundButton?,
                    isChecked: Boolean
                ) {
                    // For example, if row 1 is checked and row 3 is tapped, copy is 1 and
                    // selectedPosition becomes 3, and both rows are redrawn. When a row is
                    // unchecked instead, selectedPosition becomes -1 and only the old row is
                    // redrawn.
                    val copyOfLastCheckedPosition = selectedPosition
                    selectedPosition = if (isChecked) adapterPosition else -1
                    notifyItemChangedCompat(selectedPosition)
                    notifyItemChangedCompat(copyOfLastCheckedPosition)
                    listener.invoke(if (isChecked) service else null)
                }
            })

        }
    }

}
