/*
 * Shows saved scans in a RecyclerView. Each row gets its content text, a relative time from the
 * stored date, an icon picked from the format string, and a background colour from the selection
 * flag. Clicks and long clicks only report the row's adapter position to the listener. The adapter
 * never changes the list or any flag, so callers must update the models and notify the adapter
 * themselves. The context captured when holders are created is reused when binding.
 */
package com.valvifen.whatscanandqrcode.qrcode.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.textview.MaterialTextView
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.bean.QRModel
import com.valvifen.whatscanandqrcode.qrcode.utils.getTimeAgo

class HistoryAdapter(
    private val qrModels: List<QRModel>,
    private val itemClickListener: ItemClickListener
) : RecyclerView.Adapter<HistoryAdapter.ViewHolder>() {
    /**
     * This is set in onCreateViewHolder, and binding dereferences it with a non-null assertion.
     * That works because a holder is always created before it is bound.
     */
    private var context: Context? = null

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    /**
     * The positions passed in come from adapterPosition, which is RecyclerView.NO_POSITION (-1) if
     * the holder is no longer tied to a row, for example during removal.
     */
    interface ItemClickListener {
        fun onItemClickListener(position: Int)
        fun onLongClickListener(position: Int)
    }
    // inflating the layout
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        context = parent.context
        return ViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.raw_history, parent, false)
        )
    }

    // Binds each data from the list to the views.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val model = qrModels[position]
        holder.itemView.findViewById<MaterialTextView>(R.id.raw_history_tv_content).text = model.qr_content
        holder.itemView.findViewById<MaterialTextView>(R.id.raw_history_tv_time).text = getTimeAgo(model.qr_date)
        // Any format not listed, including the model's default empty string, gets the general
        // icon. Both contactInfo and phone map to the call icon.
        when (model.qr_format) {
            "general" -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_general)
            }
            "url" -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_browser)
            }
            "wifi" -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_connection)
            }
            "contactInfo" -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_call)
            }
            "email" -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_mail)
            }
            "phone" -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_call)
            }
            "geoPoint" -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_map)
            }
            else -> {
                holder.itemView.findViewById<AppCompatImageView>(R.id.raw_history_iv_image)
                    .setImageResource(R.drawable.ic_general)
            }
        }

        // Both branches set a colour because holders are recycled. Without the white branch, a
        // reused row would keep the blue background of a previously selected item.
        if (model.isSelected) {
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(context!!, R.color.color7BA1F1)
            )
        } else {
            holder.itemView.setBackgroundColor(
                ContextCompat.getColor(context!!, android.R.color.white)
            )
        }

        // Click item listener.
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not captured at bind time, so it still
            // points to the right item after rows above it are inserted or removed.
            itemClickListener.onItemClickListener(holder.adapterPosition)
        }
        holder.itemView.setOnLongClickListener {
            itemClickListener.onLongClickListener(holder.adapterPosition)
            // Returning true consumes the long press, so a normal click is not also delivered for
            // the same touch.
            true
        }
    }

    // Return the size of the list.
    override fun getItemCount(): Int {
        return qrModels.size
    }
}
