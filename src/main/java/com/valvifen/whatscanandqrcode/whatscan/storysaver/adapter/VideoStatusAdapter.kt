package com.valvifen.whatscanandqrcode.whatscan.storysaver.adapter

/**
 * Same cells as for images: given a video file, Glide draws a frame of it.
 */
class VideoStatusAdapter(paths: ArrayList<String>) : ImageStatusAdapter(paths)
