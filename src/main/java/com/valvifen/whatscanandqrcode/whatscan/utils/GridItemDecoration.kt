/*
 * Sets per-cell offsets so a grid's outer edges and inner gaps each come out to spacing pixels.
 */
package com.valvifen.whatscanandqrcode.whatscan.utils

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Even spacing around and between the cells of a grid of spanCount columns.
 */
class GridItemDecoration(private val spacing: Int, private val spanCount: Int) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val column = position % spanCount
        // Each column gives up part of its edge space, so all gaps come out equal
        outRect.left = spacing - column * spacing / spanCount
        outRect.right = (column + 1) * spacing / spanCount
        // Only the first row gets a top offset. Every row gets a bottom one, so rows are one
        // spacing apart.
        if (position < spanCount) outRect.top = spacing
        outRect.bottom = spacing
    }
}
