package com.dorderix.mobileinstaller.host

import android.app.DownloadManager
import android.database.Cursor
import android.database.CursorWrapper
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDownloadManager

/**
 * The host's DownloadManager: Robolectric's, made to report as a device's does. The total size is
 * -1 until known (Robolectric's starts at 0), and the sizes read as ints too (Robolectric's cursor
 * reads only the status so). The host fetches the file and reports it done.
 */
@Implements(DownloadManager::class)
class HostDownloadManager : ShadowDownloadManager() {
    @Implementation
    override fun enqueue(request: DownloadManager.Request): Long =
        super.enqueue(request).also { shadowOf(request).totalSize = -1 }

    @Implementation
    override fun query(query: DownloadManager.Query): Cursor = object : CursorWrapper(super.query(query)) {
        override fun getInt(columnIndex: Int): Int =
            if (columnIndex == getColumnIndex(DownloadManager.COLUMN_STATUS)) super.getInt(columnIndex)
            else getLong(columnIndex).toInt()
    }
}
