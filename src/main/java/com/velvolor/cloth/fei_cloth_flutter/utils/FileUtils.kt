/*
 * Maps a file or content uri to a filesystem path, with no state of its own, and uses the empty
 * string for every case that has no path.
 */
package com.velvolor.cloth.fei_cloth_flutter.utils

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.MediaStore

class FileUtils {
    /**
     * The file path behind uri: a file uri's own path, or the data column of a content uri.
     * Returns an empty string when the uri leads to no file.
     */
    fun getPathFromUri(context: Context, uri: Uri): String {
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return uri.path ?: ""
        }
        // A null cursor skips straight to the empty result, as does a cursor with no row. use
        // closes the cursor on every path, including the early return inside it.
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)?.use {
            if (it.moveToFirst()) {
                return it.getString(0) ?: ""
            }
        }
        return ""
    }
}
