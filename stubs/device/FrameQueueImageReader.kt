// Part of the device's screen stand-in: acquireLatestImage() returns null until a frame was posted, as on a
// device (Robolectric's native reader would hand out a buffer on every acquire and never return in NATIVE mode).
package cn.sellator.device

import android.media.Image
import android.media.ImageReader
import android.view.Surface
import java.util.WeakHashMap
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowNativeImageReader

@Implements(value = ImageReader::class, minSdk = 28, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class FrameQueueImageReader : ShadowNativeImageReader() {
    companion object {
        private val readerOf = WeakHashMap<Surface, ImageReader>()
        private val pending = WeakHashMap<ImageReader, Int>()
        @JvmStatic fun framePosted(surface: Surface) {
            readerOf[surface]?.let { pending[it] = (pending[it] ?: 0) + 1 }
        }
    }

    @RealObject lateinit var reader: ImageReader

    @Implementation
    override fun getSurface(): Surface = super.getSurface().also { readerOf[it] = reader }

    @Implementation
    protected fun acquireLatestImage(): Image? {
        if ((pending[reader] ?: 0) == 0) return null
        // Unlike Android, which drops older queued images and returns the newest, this clears the
        // count and returns the next queued image.
        pending[reader] = 0
        return reader.acquireNextImage()
    }
}
