/*
 * Binds each path in the given list to a cell's imgStatus image through Glide. The adapter keeps
 * the caller's list rather than a copy, so later changes to it show once the adapter is notified.
 * It is open, so other adapters can reuse the same cells.
 */
package com.valvifen.whatscanandqrcode.whatscan.storysaver.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.valvifen.whatscanandqrcode.R

/**
 * Grid cells showing each status file through Glide.
 */
open class ImageStatusAdapter(private val paths: ArrayList<String>) :
    RecyclerView.Adapter<ImageStatusAdapter.ViewHolder>() {

    /**
     * The holder caches no views, so each bind looks up imgStatus again.
     */
    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_status, parent, false))
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Glide.with on the view ties the request to that view's lifecycle. into() cancels any
        // earlier load still going into the same recycled ImageView.
        Glide.with(holder.itemView)
            .load(paths[position])
            .into(holder.itemView.findViewById<AppCompatImageView>(R.id.imgStatus))
    }

    override fun getItemCount(): Int {
        return paths.size
    }
}
