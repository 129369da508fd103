/*
 * Shows each string of the list as a radio button row and reports a tapped row's text to a
 * listener. Rows read selectedCategory when bound to decide which one is checked, and the
 * checked-change handler writes it back. The choice therefore lives in the adapter rather than in
 * views that recycling reuses.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioButton

import androidx.recyclerview.widget.RecyclerView

import `in`.torrefen.gogarages.R

/**
 * Single-choice list of radio buttons. The selection is kept as the chosen row's text in
 * selectedCategory, and "" means nothing is selected.
 */
class FilterAdapter(
    private val context: Context,
    val list: ArrayList<String>,
    private val listener: (item: String) -> Unit
) :
    RecyclerView.Adapter<FilterAdapter.ViewHolder>() {
    internal var selectedCategory: String = ""
    internal var positions: Int? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.list_category, parent, false)
        return ViewHolder(v)
    }


    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val category = list[position]
        holder.bindItems(category, listener)
        positions = position
    }

    override fun getItemCount(): Int {
        return list.size
    }


    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var view: RadioButton

        init {
            view = itemView as RadioButton
        }

        fun bindItems(category: String, listener: (item: String) -> Unit) {
            // Detach the old listener first, so setting isChecked on a recycled view cannot fire
            // the previous row's handler and overwrite selectedCategory.
            view.setOnCheckedChangeListener(null)
            view.text = category
            // The texts are compared, so any row whose text equals the selection is checked,
            // including every row that repeats that text.
            view.isChecked = TextUtils.equals(selectedCategory, category)
            view.setOnCheckedChangeListener { _, isChecked ->
                val previousCategory = selectedCategory
                if (isChecked) {
                    selectedCategory = category
                } else if (selectedCategory == category) {
                    selectedCategory = ""
                }
                if (previousCategory != "")
                    notifyItemChanged(adapterPosition)
            }
            // The click reports the text even when the checked state does not change, so a tap on
            // the already selected row still calls listener.
            view.setOnClickListener {
                listener(category)
            }

        }
    }

}
