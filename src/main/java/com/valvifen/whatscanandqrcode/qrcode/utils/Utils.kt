/*
 * Holds shared constants, permission helpers and timestamp formatting. The string constants tag
 * each scan record's type, and PERMISSION_REQUEST_CODE connects the requests made by
 * checkPermissions to the onRequestPermissionsResult handlers that read them. The checkPermissions
 * variants request only the permissions that are missing and report whether all of them were
 * already granted. getTimeAgo turns a past timestamp into a short phrase and falls back to
 * getDateFromTimestamp for anything four or more days old.
 */
package com.valvifen.whatscanandqrcode.qrcode.utils

import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.view.View

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

const val URL = "url"
const val PHONE = "phone"
const val EMAIL = "email"
const val GEOPOINT = "geoPoint"
const val WIFI = "wifi"
const val CONTACTINFO = "contactInfo"
const val GENERAL = "general"
const val PERMISSION_REQUEST_CODE = 201
const val REQUEST_SETTING = 2

/**
 * A null receiver does nothing; false uses GONE, so the view also frees its layout space.
 */
fun View?.setVisible(visible: Boolean) {
    if (this != null)
        visibility = if (visible) View.VISIBLE else View.GONE
}

/**
 * Below Android M, permissions are granted at install, so the result is true.
 */
fun Activity.checkPermissions(array: Array<String>): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(array.filter {
            checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED
        }.takeIf { it.isNotEmpty() }?.toTypedArray() ?: return true, PERMISSION_REQUEST_CODE)
        false
    } else {
        true
    }
}

fun Fragment.checkPermissions(array: Array<String>): Boolean {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        requestPermissions(array.filter {
            // Checks through requireContext, so the request and its result belong to the fragment
            // rather than to its activity.
            ActivityCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }.takeIf { it.isNotEmpty() }?.toTypedArray() ?: return true, PERMISSION_REQUEST_CODE)
        false
    } else {
        true
    }
}

fun getTimeAgo(timeMili: Long): String? {
    var time = timeMili
    // Values below 10^12 are taken as seconds and converted to milliseconds
    if (time < 1000000000000L) {
        time *= 1000
    }
    val now = System.currentTimeMillis()
    // A timestamp in the future, or one that is zero or negative, has no phrase.
    if (time > now || time <= 0) {
        return null
    }
    val diff = now - time
    // Example: a diff of 30 minutes gives "30 minutes ago", 70 minutes gives "an hour ago", 5
    // hours gives "5 hours ago", and 72 hours gives 72/24 = 3, so "3 days ago"; at 4 days or more
    // the result is a date such as 05-Mar-2021.
    return when {
        diff < MINUTE_MILLIS -> "Just now"
        diff < 2 * MINUTE_MILLIS -> "a minute ago"
        diff < 50 * MINUTE_MILLIS -> "${diff / MINUTE_MILLIS} minutes ago"
        diff < 90 * MINUTE_MILLIS -> "an hour ago"
        diff < 24 * HOUR_MILLIS -> "${diff / HOUR_MILLIS} hours ago"
        diff < 48 * HOUR_MILLIS -> "Yesterday"
        diff / DAY_MILLIS < 4 -> "${diff / DAY_MILLIS} days ago"
        else -> getDateFromTimestamp(time, DateFormat)
    }
}

fun getDateFromTimestamp(timeStamp: Long, DateFormat: String): String {
    var time = timeStamp
    // Converts seconds to milliseconds the same way getTimeAgo does, so either unit can be passed
    // in.
    if (time < 1000000000000L) {
        time *= 1000
    }
    // Month names use the US locale, while the time zone comes from the device.
    val formatter = SimpleDateFormat(DateFormat, Locale.US)
    formatter.timeZone = TimeZone.getDefault()
    val date = if (time > 0) {
        formatter.format(Date(time))
    } else {
        ""
    }
    return date
}

private const val SECOND_MILLIS = 1000
private const val MINUTE_MILLIS = 60 * SECOND_MILLIS
private const val HOUR_MILLIS = 60 * MINUTE_MILLIS
private const val DAY_MILLIS = 24 * HOUR_MILLIS
const val DateFormat = "dd-MMM-yyyy"
