/*
 * Spinner adapter that draws the closed spinner and its drop-down list from different layouts.
 * getView goes through FirstRow with spinner_row, and getDropDownView goes through getCustomView
 * with item_spinner. In the closed view the entry at position 0 is drawn in dark grey, so a prompt
 * placed first looks like a hint until another item is chosen. Rows are inflated fresh on each
 * call, and convertView is never reused.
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

open class TimesAdapter(context: Context, list: List<String>) :
    ArrayAdapter<String>(context, R.layout.item_spinner, list) {
    internal var context: Context
    internal var list: List<String>
    internal var inflater: LayoutInflater

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        return getCustomView(position, parent)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        return FirstRow(position, parent)
    }

    fun FirstRow(position: Int, parent: ViewGroup): View {
        val row = inflater.inflate(R.layout.spinner_row, parent, false)
        val textView = row.findViewById<TextView>(R.id.row)
        textView.text = list[position]
        // No branch resets the colour for other positions because every row is newly inflated.
        // Reusing convertView would need that reset.
        if (position == 0) {
            textView.setTextColor(
                ContextCompat.getColor(
                    context, android.R.color.darker_gray
                )
            )
        }
        return row
    }

    fun getCustomView(position: Int, parent: ViewGroup): View {
        val row = inflater.inflate(R.layout.item_spinner, parent, false)
        val Item = row.findViewById<TextView>(R.id.tvItem)
        Item.text = list[position]
        return row
    }

    init {
        this.context = context
        this.list = list
        inflater = context
            .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
    }
}
