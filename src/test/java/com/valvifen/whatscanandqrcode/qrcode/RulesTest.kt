/*
 * Checks the QR history store and the time helpers under Robolectric. DBHelper should keep one row
 * per content, newest date first, and support deleting one row or all rows. getTimeAgo should turn
 * a past timestamp into a phrase band, or into a formatted date from four days on.
 * getDateFromTimestamp should accept seconds or milliseconds.
 */
package com.valvifen.whatscanandqrcode.qrcode

import com.valvifen.whatscanandqrcode.qrcode.dbhelper.DBHelper
import com.valvifen.whatscanandqrcode.qrcode.utils.DateFormat
import com.valvifen.whatscanandqrcode.qrcode.utils.getDateFromTimestamp
import com.valvifen.whatscanandqrcode.qrcode.utils.getTimeAgo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test
    fun repeatedContentReplacesItsRowAndComesFirstAndRowsCanBeDeleted() {
        val db = DBHelper(RuntimeEnvironment.getApplication())
        db.insertQRScanResult("a", "{}", "general", 1L)
        db.insertQRScanResult("b", "{}", "general", 2L)
        db.insertQRScanResult("c", "{}", "general", 3L)
        db.insertQRScanResult("a", "{}", "url", 4L)
        // Reinserting "a" with date 4 replaces its row of date 1 instead of adding a second row,
        // so three rows remain in date order: a(4), c(3), b(2).
        assertEquals(listOf("a", "c", "b"), db.data.map { it.qr_content })
        // The replacing row carries the new format and date, not the first insert's.
        assertEquals("url", db.data[0].qr_format)
        assertEquals(4L, db.data[0].qr_date)

        db.deleteRecord("c")
        assertEquals(listOf("a", "b"), db.data.map { it.qr_content })
        db.clearData()
        assertTrue(db.data.isEmpty())
    }

    @Test
    fun timeAgoBandsChangeAtTheirBoundaries() {
        val minute = 60_000L
        val hour = 60 * minute
        val bands = listOf(
            minute - 1000 to "Just now", minute to "a minute ago",
            2 * minute - 1000 to "a minute ago", 2 * minute to "2 minutes ago",
            50 * minute - 1000 to "49 minutes ago", 50 * minute to "an hour ago",
            90 * minute - 1000 to "an hour ago", 3 * hour to "3 hours ago",
            24 * hour - 1000 to "23 hours ago", 24 * hour to "Yesterday",
            48 * hour - 1000 to "Yesterday", 48 * hour to "2 days ago", 4 * 24 * hour - 1000 to "3 days ago"
        )
        // Each pair is an age in milliseconds and its phrase. One value sits a second below a
        // boundary and one sits at it, so 49:59 reads "49 minutes ago" while 50:00 already reads
        // "an hour ago". Each call reads the clock again, and the one-second margin absorbs the
        // time that passes.
        for ((ago, text) in bands) assertEquals(text, getTimeAgo(System.currentTimeMillis() - ago))

        val fourDays = System.currentTimeMillis() - 4 * 24 * hour
        // From four days on the phrase gives way to the date as getDateFromTimestamp formats it.
        assertEquals(getDateFromTimestamp(fourDays, DateFormat), getTimeAgo(fourDays))
        // Times below 10^12 are seconds
        assertEquals("2 minutes ago", getTimeAgo((System.currentTimeMillis() - 2 * minute) / 1000))
        // A future time has no phrase, and neither has zero nor a negative value.
        assertNull(getTimeAgo(System.currentTimeMillis() + minute))
        assertNull(getTimeAgo(0))
        assertNull(getTimeAgo(-5))
    }

    @Test
    fun dateFromTimestampTakesSecondsOrMillisecondsAndNothingForNonPositive() {
        // Noon UTC, the same day in nearly every time zone
        assertEquals("15-Nov-2023", getDateFromTimestamp(1_700_049_600L, DateFormat))
        assertEquals("15-Nov-2023", getDateFromTimestamp(1_700_049_600_000L, DateFormat))
        // Zero and negatives give an empty string here, where getTimeAgo gives null.
        assertEquals("", getDateFromTimestamp(0, DateFormat))
        assertEquals("", getDateFromTimestamp(-1, DateFormat))
    }
}
