/*
 * Lists the stored scan history from DBHelper and lets the user open an entry's details or delete
 * entries. historyList holds QRModel items, and their isSelected flags drive a selection mode: a
 * long press starts it, and while it is on, taps toggle items instead of opening them. The delete
 * menu item removes the selected records while selection mode is on; otherwise it asks whether to
 * clear the whole history. Each time the list changes, the view shows either the RecyclerView or
 * the no-data text, depending on whether the list is empty.
 */
package com.valvifen.whatscanandqrcode.qrcode.ui.history

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.vision.barcode.Barcode
import com.google.android.material.textview.MaterialTextView
import com.google.gson.Gson
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.qrcode.adapter.HistoryAdapter
import com.valvifen.whatscanandqrcode.qrcode.bean.QRModel
import com.valvifen.whatscanandqrcode.qrcode.dbhelper.DBHelper
import com.valvifen.whatscanandqrcode.qrcode.ui.details.DisplayInfoActivity

class HistoryFragment : Fragment(), HistoryAdapter.ItemClickListener {
    private var historyList = ArrayList<QRModel>()
    /**
     * Created in onCreateView, so it is set before onActivityCreated and the handlers use it.
     */
    private var dbHelper: DBHelper? = null
    private var isInSelectionMode = false
    private var adapter: HistoryAdapter? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(
            R.layout.fragment_history, container,
            false
        )
        dbHelper = DBHelper(activity!!)
        setHasOptionsMenu(true)
        return rootView.rootView
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // historyList is the same list instance handed to the adapter below, so later in-place
        // changes need only notifyDataSetChanged. It outlives a recreated view, so it is refilled.
        historyList.clear()
        historyList.addAll(dbHelper?.data!!)
        adapter = HistoryAdapter(historyList, this)
        requireView().findViewById<RecyclerView>(R.id.rvHistory).adapter = adapter
        // An empty history hides the list and shows the no-data text.
        if (historyList.size == 0) {
            requireView().findViewById<RecyclerView>(R.id.rvHistory).visibility = View.GONE
            requireView().findViewById<MaterialTextView>(R.id.txtNoData).visibility = View.VISIBLE
        } else {
            requireView().findViewById<RecyclerView>(R.id.rvHistory).visibility = View.VISIBLE
            requireView().findViewById<MaterialTextView>(R.id.txtNoData).visibility = View.GONE
        }
    }

    override fun onItemClickListener(position: Int) {
        // When a tap deselects the last selected item, selection mode ends.
        if (isInSelectionMode) {
            historyList[position].isSelected = !historyList[position].isSelected
            if (getSelectedCount() == 0) closeSelectionMode()
            adapter?.notifyDataSetChanged()
        } else {

            // qr_barcode holds a Barcode stored as Gson JSON; it is turned back into a Barcode and
            // passed to DisplayInfoActivity under "barcodeIntentKey".
            val gson = Gson()
            val codeValue: Barcode = gson.fromJson(
                historyList[position].qr_barcode,
                Barcode::class.java
            )
            val intent = DisplayInfoActivity.getIntent(activity!!)
            intent.removeExtra("barcodeIntentKey")
            intent.putExtra("barcodeIntentKey", codeValue)
            // Brings an existing DisplayInfoActivity to the front instead of stacking a new one.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            startActivity(intent)
        }
    }

    override fun onLongClickListener(position: Int) {
        historyList[position].isSelected = !historyList[position].isSelected
        // The first long press selects an item and starts the mode (count 1, mode off); once the
        // mode is on, any long press ends it.
        if (getSelectedCount() > 0 && !isInSelectionMode) startSelectionMode()
        else closeSelectionMode()
        adapter?.notifyDataSetChanged()
    }

    private fun getSelectedCount(): Int {
        var count = 0
        // Walks the whole list on every call, so the cost grows with the history size.
        historyList.forEach { if (it.isSelected) count++ }
        return count
    }

    private fun startSelectionMode() {
        isInSelectionMode = true
    }

    private fun closeSelectionMode() {
        isInSelectionMode = false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_history_fragment, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.menu_history_delete -> {
                if (!isInSelectionMode) {
                    // Clear-all is offered only when there is something to clear.
                    if (historyList.size > 0) {
                       showConfirmationForClearAllHistory()
                    }
                } else {
                    historyList.forEach {
                        if (it.isSelected) {
                            dbHelper?.deleteRecord(it.qr_content)
                        }
                    }
                    // Reloading from the database replaces the list reference, so the old adapter
                    // still holds the old list; that is why a new adapter is built below.
                    historyList = dbHelper?.data!!
                    closeSelectionMode()
                    if (historyList.size > 0) {
                        requireView().findViewById<RecyclerView>(R.id.rvHistory).visibility =
                            View.VISIBLE
                        requireView().findViewById<MaterialTextView>(R.id.txtNoData).visibility =
                            View.GONE
                    } else {
                        requireView().findViewById<RecyclerView>(R.id.rvHistory).visibility =
                            View.GONE
                        requireView().findViewById<MaterialTextView>(R.id.txtNoData).visibility =
                            View.VISIBLE
                    }
                    adapter = HistoryAdapter(historyList, this)
                    requireView().findViewById<RecyclerView>(R.id.rvHistory).adapter = adapter
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun showConfirmationForClearAllHistory() {
        val builder = AlertDialog.Builder(activity!!)
        builder.setTitle(getString(R.string.app_name))
        builder.setMessage(getString(R.string.clear_entire_history))
        // The dialog cannot be dismissed by tapping outside it or pressing back, so one of its two
        // buttons must be chosen.
        builder.setCancelable(false)

        builder.setPositiveButton(getString(R.string.yes)) { dialog, _ ->
            clearAll()
            dialog.dismiss()
        }
        builder.setNegativeButton(getString(R.string.no)) { dialog, _ ->
            dialog.dismiss()
        }
        val alertDialog = builder.create()
        alertDialog.show()
    }

    private fun clearAll() {
        dbHelper?.clearData()
        requireView().findViewById<RecyclerView>(R.id.rvHistory).visibility = View.GONE
        requireView().findViewById<MaterialTextView>(R.id.txtNoData).visibility = View.VISIBLE
        requireView().findViewById<MaterialTextView>(R.id.txtNoData).text = resources.getString(R.string.no_data_available)
        // Clearing in place keeps the list the adapter holds, so notifyDataSetChanged is enough to
        // empty the view.
        historyList.clear()
        adapter?.notifyDataSetChanged()
    }
}
