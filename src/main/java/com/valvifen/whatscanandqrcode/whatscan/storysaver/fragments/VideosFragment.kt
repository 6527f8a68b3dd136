/*
 * Lists the status videos found under external storage as a grid and opens a chosen one in a
 * detail screen. onCreateView inflates the layout and resets the path list. onActivityCreated then
 * scans the status folder, keeps only ".mp4" files newest first, and gives that list to the
 * adapter. The click handler reads the same list, so a tapped position selects the matching file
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
import com.valvifen.whatscanandqrcode.whatscan.storysaver.VideoDetailActivity
import com.valvifen.whatscanandqrcode.whatscan.storysaver.adapter.VideoStatusAdapter
import com.valvifen.whatscanandqrcode.whatscan.utils.GridItemDecoration
import com.valvifen.whatscanandqrcode.whatscan.utils.RecyclerItemClickListener
import kotlinx.android.synthetic.main.fragment_videos.view.*
import java.io.File
import java.util.Arrays

class VideosFragment : Fragment() {
    /**
     * Null until onCreateView assigns it, and onActivityCreated dereferences it, so the lifecycle
     * order matters.
     */
    private var videosPath: ArrayList<String>? = null
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        val view = inflater.inflate(R.layout.fragment_videos, container, false)

        // Starting each view with an empty list keeps a recreated view from repeating earlier
        // entries.
        videosPath = ArrayList()

        return view.rootView

    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        val root = Environment.getExternalStorageDirectory()
        // The same folder feeds the images screen; only the extension check below separates videos
        // from images.
        val path: String = root.absolutePath + "/WhatsApp/Media/.Statuses/"
        val directory = File(path)

        // If the folder is absent, the list stays empty and the no-data text appears.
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
                    // For example, timestamps 2000 and 1000 return -1, putting the newer file
                    // first.
                    0
                }
            }
            for (file in files!!) {
                val path: String = file.getAbsolutePath()
                // The extension keeps its leading dot and is compared exactly, so ".MP4" does not
                // match.
                val extension: String = path.substring(path.lastIndexOf("."))
                val videoExtenstion = ".mp4"
                if (extension == videoExtenstion) {
                    videosPath?.add(file.getAbsolutePath())
                }

            }
        }

        val itemDecoration = GridItemDecoration(10, 2)
        requireView().rvVideos?.addItemDecoration(itemDecoration)
        // The list passed here is the one indexed on click, keeping both in step.
        requireView().rvVideos?.adapter = VideoStatusAdapter(videosPath!!)

        when {
            // With no videos the grid is hidden and the message shown.
            videosPath!!.isEmpty() -> {
                requireView().rvVideos.visibility = View.GONE
                requireView().txtNoData.visibility = View.VISIBLE
            }
            else -> {
                requireView().rvVideos.visibility = View.VISIBLE
                requireView().txtNoData.visibility = View.GONE
            }
        }


        requireView().rvVideos?.addOnItemTouchListener(
            RecyclerItemClickListener(
                activity!!,
                requireView().rvVideos!!,
                object : RecyclerItemClickListener.OnItemClickListener {
                    // Opens the detail screen with the tapped file's absolute path under
                    // "videoPath".
                    override fun onItemClick(view: View, position: Int) {
                        startActivity(
                            Intent(
                                activity,
                                VideoDetailActivity::class.java
                            ).putExtra("videoPath", videosPath?.get(position))
                        )
                    }

                    // Long presses do nothing.
                    override fun onItemLongClick(view: View, position: Int) {

                    }
                })
        )
    }
}
