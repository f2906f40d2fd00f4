// Stand-in for the device's screen: under Robolectric nothing draws into the virtual display that the app
// mirrors the screen into. This shadow draws the Bitmap a test or run chose into the app's surface.
// Register with @Config(shadows = [ScreenCaptureStandIn::class, FrameQueueImageReader::class]) and native graphics.
package cn.sellator.device

import android.graphics.Bitmap
import android.hardware.display.VirtualDisplay
import android.media.projection.MediaProjection
import android.os.Handler
import android.view.Surface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@Implements(MediaProjection::class)
class ScreenCaptureStandIn {
    companion object {
        @JvmStatic var screen: Bitmap? = null
        @JvmStatic var lastSurface: Surface? = null

        @JvmStatic fun showScreen(bitmap: Bitmap) {
            screen = bitmap
            lastSurface?.let { draw(it, bitmap) }
        }

        private fun draw(surface: Surface, bitmap: Bitmap) {
            val canvas = surface.lockHardwareCanvas()
            canvas.drawBitmap(bitmap, 0f, 0f, null)
            surface.unlockCanvasAndPost(canvas)
            FrameQueueImageReader.framePosted(surface)
        }
    }

    @RealObject lateinit var real: MediaProjection

    @Implementation
    protected fun createVirtualDisplay(
        name: String, width: Int, height: Int, dpi: Int, flags: Int,
        surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
    ): VirtualDisplay? {
        val display = reflector(MediaProjectionReflector::class.java, real)
            .createVirtualDisplay(name, width, height, dpi, flags, surface, callback, handler)
        if (surface != null) {
            lastSurface = surface
            // On a device the system mirrors the real screen into this surface; here only the
            // chosen bitmap is drawn, now and on each showScreen.
            screen?.let { draw(surface, it) }
        }
        return display
    }

    @ForType(MediaProjection::class)
    interface MediaProjectionReflector {
        @Direct
        fun createVirtualDisplay(
            name: String, width: Int, height: Int, dpi: Int, flags: Int,
            surface: Surface?, callback: VirtualDisplay.Callback?, handler: Handler?,
        ): VirtualDisplay?
    }
}
