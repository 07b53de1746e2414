/*
 * No-op ContentProvider that gives the sync framework a content authority; it stores nothing and
 * answers every call with empty results.
 */
package com.dallaren.joyn.data

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri

/**
 * Define an implementation of ContentProvider that stubs out
 * all methods
 */
class StubProvider : ContentProvider() {
    override fun delete(uri: Uri?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0

    }

    override fun getType(uri: Uri?): String? {
        return null
    }

    override fun insert(uri: Uri?, values: ContentValues?): Uri? {
        return null
    }

    /**
     * Returning true tells the system the provider loaded; there is nothing to set up.
     */
    override fun onCreate(): Boolean {
        return true
    }

    override fun query(uri: Uri?, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun update(uri: Uri?, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        return 0
    }
}
