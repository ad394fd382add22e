package app.dorvonix.webview

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/** Test stand-in for the system's MediaStore, which Robolectric lacks: each inserted download is a file in [dir]. */
class FakeMediaStore : ContentProvider() {
    private val names = ConcurrentHashMap<Long, String>()
    private val seq = AtomicLong()
    val dir: File get() = File(context!!.cacheDir, "Download").apply { mkdirs() }

    private fun file(uri: Uri) = File(dir, names[ContentUris.parseId(uri)]!!)

    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val id = seq.incrementAndGet()
        names[id] = values!!.getAsString(MediaStore.Downloads.DISPLAY_NAME)
        return ContentUris.withAppendedId(uri, id)
    }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = if (file(uri).delete()) 1 else 0
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri): String? = null

    companion object {
        fun install(): FakeMediaStore = Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }
}
