package photos

import android.content.Context
import android.net.Uri

import com.getcapacitor.JSObject

import java.io.IOException

/* Describes the photos that the user picked for the web page. */
class PhotoPicker(@JvmField val context: Context) {
    /**
     * {path, webPath, format}, or {error} when the photo cannot be read; a SecurityException passes up.
     */
    fun toPhotoObject(uri: Uri?): JSObject {
        val resolver = context.contentResolver
        val stream = try {
            uri?.let { resolver.openInputStream(it) }
        } catch (e: IOException) {
            null
        }
        if (uri == null || stream == null) {
            return JSObject().put("error", "Unable to read photo " + uri)
        }
        stream.close()
        return JSObject()
            .put("path", uri.toString())
            .put("webPath", uri.toString())
            .put("format", resolver.getType(uri)?.substringAfter('/'))
    }
}
