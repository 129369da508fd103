/*
 * Spinner adapter over a list of strings that inflates its own rows: getView returns a spinner_row
 * view through FirstRow for the closed spinner, and getDropDownView returns an item_spinner view
 * through getCustomView for each entry in the open list. Both inflate a new row on every call and
 * never reuse convertView.
 */
package `in`.torrefen.gogarages.ui.specialDeal

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import androidx.core.content.ContextCompat

import `in`.torrefen.gogarages.R

open class TypeCarAdapter(context: Context ,internal var list: List<String>) : ArrayAdapter<String>(context, R.layout.item_spinner, list) {
    internal var context: Context
    internal var inflater: LayoutInflater

    init {
        this.context = context
        inflater = this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return FirstRow(position, parent)
    }

    fun FirstRow(position: Int, parent: ViewGroup): View {
        val row = inflater.inflate(R.layout.spinner_row, parent, false)
        val label = row.findViewById(R.id.row) as TextView
        label.text = list[position]
        // Index 0 is drawn in grey only when there are other entries: for ["A", "B"] item A is
        // grey, but for ["A"] it keeps the layout's colour.
        if (list.size > 1 && position == 0) {
                label.setTextColor(ContextCompat.getColor(context, android.R.color.darker_gray))
        }
        return row
    }


    fun getCustomView(position: Int, parent: ViewGroup): View {

        // Drop-down rows always use the layout's own text colour, so the grey on index 0 appears
        // only in the closed spinner.
        val row = inflater.inflate(R.layout.item_spinner, parent, false)
        val label = row.findViewById(R.id.tvItem) as TextView

        label.text = list[position]
        return row
    }
}
