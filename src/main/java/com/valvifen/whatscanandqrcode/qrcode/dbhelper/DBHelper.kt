/*
 * Stores scan results in a single SQLite table and reads them back as QRModel lists. Inserts go
 * through insertQRScanResult, which first removes any row with the same content, so the UNIQUE
 * column never blocks a rescan and the entry gets a fresh id and date. The data getter returns
 * rows in the reverse of query order. clearData removes all rows, and deleteRecord removes those
 * matching one content string.
 */
package com.valvifen.whatscanandqrcode.qrcode.dbhelper

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import com.valvifen.whatscanandqrcode.qrcode.bean.QRModel

class DBHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    override fun onCreate(db: SQLiteDatabase) {
        // id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; content is UNIQUE, so each
        // scanned text appears at most once.
        val CREATE_INFO_TABLE =
            "CREATE TABLE $TABLE_NAME(" + "$KEY_ID INTEGER PRIMARY KEY," + "$KEY_CONTENT TEXT UNIQUE," +
                    "$KEY_BARCODE TEXT," + "$KEY_DATE INTEGER," + "$KEY_FORMAT TEXT" + ")"

        db.execSQL(CREATE_INFO_TABLE)
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun insertQRScanResult(content: String, barcode: String, format: String, timestamp: Long): Boolean {
        val db = this.writableDatabase
        val values = ContentValues()
        values.put(KEY_CONTENT, content)
        values.put(KEY_BARCODE, barcode)
        values.put(KEY_DATE, timestamp)
        values.put(KEY_FORMAT, format)

        try {
            // This delete must run before the insert: if a row with the same content already
            // existed, the UNIQUE constraint would make insert return -1 and the old date would
            // stay.
            deleteIFExist(content, db)
            if (db.insert(TABLE_NAME, null, values) > -1) {
                Log.e("database", "Inserterd")
            } else {
                Log.e("database", "failed")
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }

        return true
    }

    val data: ArrayList<QRModel>
        get() {
            var res: ArrayList<QRModel> = ArrayList()
            try {
                val db = this.readableDatabase
                val cursor = db.rawQuery("select * from $TABLE_NAME", null)
                if (cursor.count > 0) {
                    // Walks from the last row back to the first, so rows read as A, B, C come out
                    // as C, B, A; any exception returns whatever was collected so far.
                    cursor.moveToLast()
                    while (!cursor.isBeforeFirst) {
                        val scanned = QRModel()
                        scanned.qr_content = cursor.getString(cursor.getColumnIndex(KEY_CONTENT))
                        scanned.qr_barcode = cursor.getString(cursor.getColumnIndex(KEY_BARCODE))
                        scanned.qr_format = cursor.getString(cursor.getColumnIndex(KEY_FORMAT))
                        scanned.qr_date = cursor.getLong(cursor.getColumnIndex(KEY_DATE))
                        res.add(scanned)
                        cursor.moveToPrevious()
                    }
                }
                cursor.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return res
        }

    fun clearData() {
        val db = this.writableDatabase
        // A null where clause deletes every row of the table.
        db.delete(TABLE_NAME, null, null)
    }

    fun deleteRecord(value: String) {
        val db = this.writableDatabase
        db.delete(TABLE_NAME, "$KEY_CONTENT=?", arrayOf(value))
    }

    private fun deleteIFExist(qr_content: String, db: SQLiteDatabase) {

        val cursor = db.rawQuery("SELECT * FROM $TABLE_NAME WHERE $KEY_CONTENT = ?", arrayOf(qr_content))
        // Deletes only when the lookup finds at least one row with exactly this content.
        if (cursor != null && cursor.count > 0) {
            db.delete(TABLE_NAME, "$KEY_CONTENT=?", arrayOf(qr_content))
        }
        cursor.close()
    }

    companion object {
        private val DATABASE_VERSION = 1
        private val DATABASE_NAME = "QRScan_Result"

        private val TABLE_NAME = "QRInfo"

        // QRInfo Table Columns names
        private val KEY_ID = "id"
        private val KEY_CONTENT = "content"
        private val KEY_BARCODE = "barcode"
        private val KEY_DATE = "date"
        private val KEY_FORMAT = "format"
    }
}
