// Equal gaps between the cells of a grid.
package `in`.torrefen.gogarages.views.itemdecorations

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * spacing is in px. With includeEdge the grid's outer edges get the gap too. The first
 * firstRowCount positions form the top row (every caller passes its span count, and a
 * full-width header at position 0 is then the top row on its own).
 */
class GridSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int,
    private val includeEdge: Boolean,
    private val firstRowCount: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        // A view with no adapter position, such as one being removed, keeps the zero offsets
        // RecyclerView sets before asking.
        if (position == RecyclerView.NO_POSITION) return
        // With 3 spans, position 4 is column 1.
        val column = position % spanCount
        if (includeEdge) {
            // Example with spacing 12 and 3 spans: column 0 gets left 12 and right 4, column 1
            // gets 8 and 8, and column 2 gets 4 and 12. Each inner gap is then 4 + 8 = 12, and
            // each outer edge is 12.
            outRect.left = spacing - column * spacing / spanCount
            outRect.right = (column + 1) * spacing / spanCount
            // Only the top row gets a top gap while every cell gets a bottom gap, so each space
            // between rows is counted once.
            if (position < firstRowCount) outRect.top = spacing
            outRect.bottom = spacing
        } else {
            // Example with spacing 12 and 3 spans: column 0 gets left 0 and right 8, column 1 gets
            // 4 and 4, and column 2 gets 8 and 0. Each inner gap is 12, and the outer edges get
            // nothing.
            outRect.left = column * spacing / spanCount
            outRect.right = spacing - (column + 1) * spacing / spanCount
            // Without edges the top row gets no top gap, and each lower row gets its gap above.
            if (position >= firstRowCount) outRect.top = spacing
        }
    }
}
