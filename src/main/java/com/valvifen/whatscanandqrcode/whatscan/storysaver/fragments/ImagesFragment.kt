/*
 * Lists the status images found under external storage as a grid and opens a chosen one in a
 * detail screen. onCreateView inflates the layout and resets the path list. onActivityCreated then
 * scans the status folder, keeps only ".jpg" files newest first, and hands the list to the
 * adapter. The same list backs the click handler, so a tapped position maps straight to a file
 * path.
 */
package com.valvifen.whatscanandqrcode.whatscan.storysaver.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.valvifen.whatscanandqrcode.R
import com.valvifen.whatscanandqrcode.whatscan.storysaver.ImageDetailActivity
import com.valvifen.whatscanandqrcode.whatscan.storysaver.adapter.ImageStatusAdapter
import com.valvifen.whatscanandqrcode.whatscan.utils.GridItemDecoration
import com.valvifen.whatscanandqrcode.whatscan.utils.RecyclerItemClickListener
import kotlinx.android.synthetic.main.fragment_images.view.*
import java.io.File
import java.util.Arrays

class ImagesFragment : Fragment() {
    /**
     * Shared by the adapter and the click listener; it is null until onCreateView runs, so
     * onActivityCreated depends on that order.
     */
    private var imagesPath: ArrayList<String>? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_images, container, false)
        // A fresh list per created view means a rebuilt view rescans from empty instead of
        // appending duplicates.
        imagesPath = ArrayList()

        return view.rootView

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)


        val root = Environment.getExternalStorageDirectory()
        // The folder mixes images and videos, so the extension filter below decides what this
        // screen shows.
        val path: String = root.absolutePath + "/WhatsApp/Media/.Statuses/"
        val directory = File(path)

        // When the folder is missing, nothing is added and the no-data text is shown below.
        if (directory.isDirectory()) {

            // A folder that cannot be listed, as without storage access, counts as empty
            val files: Array<out File>? = directory.listFiles() ?: emptyArray()

            // Newest statuses first
            Arrays.sort(files) { o1, o2 ->
                if (o1.lastModified() > o2.lastModified()) {
                    -1
                } else if (o1.lastModified() < o2.lastModified()) {
                    +1
                } else {
                    // With equal timestamps the order between those two files is left to the sort.
                    0
                }
            }
            for (file in files!!) {
                val path: String = file.getAbsolutePath()
                // Takes everything from the last dot, so "/x/a.b/c.jpg" gives ".jpg"; the match is
                // case-sensitive, so ".JPG" files are skipped.
                val extension: String = path.substring(path.lastIndexOf("."))
                val imageExtenstion = ".jpg"
                if (extension == imageExtenstion) {
                    imagesPath?.add(file.getAbsolutePath())

                }

            }
        }

        val itemDecoration = GridItemDecoration(10, 2)
        requireView().rvImages?.addItemDecoration(itemDecoration)
        // The adapter gets this same list object, so adapter positions and the indexes used on
        // click agree.
        requireView().rvImages?.adapter = ImageStatusAdapter(imagesPath!!)

        when {
            // An empty list hides the grid and shows the no-data message instead.
            imagesPath!!.isEmpty() -> {

                requireView().rvImages.visibility = View.GONE
                requireView().txtNoData.visibility = View.VISIBLE
            }
            else -> {
                requireView().rvImages.visibility = View.VISIBLE
                requireView().txtNoData.visibility = View.GONE

            }
        }


        // A tap passes the absolute path of that position under the "image" extra.
        requireView().rvImages?.addOnItemTouchListener(
            RecyclerItemClickListener(
                activity!!,
                requireView().rvImages!!,
                object : RecyclerItemClickListener.OnItemClickListener {
                    override fun onItemClick(view: View, position: Int) {
                        startActivity(
                            Intent(activity, ImageDetailActivity::class.java).putExtra(
                                "image",
                                imagesPath?.get(position)
                            )
                        )

                    }

                    // Long presses are ignored.
                    override fun onItemLongClick(view: View, position: Int) {

                    }
                })
        )
    }
}
