/*
 * Robolectric tests of the floating service in its two modes. Capture mode needs screen-capture
 * consent, runs in the foreground and recognizes a chat title from a drawn screenshot. Manual mode
 * shows a search ball. Screens are drawn into a bitmap and handed to the screen-capture shadow,
 * and overlay windows are read back from the shadow window manager. The companion helpers are
 * shared with the panel tests, which start the service the same way.
 */
package cn.sellator.mobile

import android.app.Activity
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import cn.sellator.device.FrameQueueImageReader
import cn.sellator.device.ScreenCaptureStandIn
import cn.sellator.mobile.config.AppConfig
import cn.sellator.stub.StubServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ScreenCaptureStandIn::class, FrameQueueImageReader::class])
class FloatingServiceTest {
    private lateinit var stub: StubServer

    @Before fun setUp() {
        stub = startStub()
        login()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After fun tearDown() = stub.close()

    /** What the screen shows: a chat titled with the talent's name, and a message. */
    private fun showChat(title: String) {
        val m = app().resources.displayMetrics
        // Sized to the display so it covers the whole screen; with native graphics mode the drawn
        // text becomes real pixels.
        val screen = Bitmap.createBitmap(m.widthPixels, m.heightPixels, Bitmap.Config.ARGB_8888)
        Canvas(screen).apply {
            drawColor(Color.WHITE)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.BLACK; textSize = 40f }
            // The title sits near the top and the message lower down.
            drawText(title, 60f, 70f, paint)
            drawText("样品收到了", 30f, 300f, paint)
        }
        ScreenCaptureStandIn.showScreen(screen)
    }

    /**
     * views keeps only TYPE_APPLICATION_OVERLAY windows, so any window of another type is ignored.
     */
    companion object {
        /** The service's windows over other apps. */
        fun views(service: FloatingService) = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
            .views.filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

        /** Starts the service with the intent that MainActivity's btnStart (consent given) or btnManual sends. */
        fun startedByMain(button: Int): ServiceController<FloatingService> {
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            main.findViewById<View>(button).performClick()
            // Capture mode first asks for screen-capture consent, which the test answers with
            // RESULT_OK and a projection binder in the extras.
            if (button == R.id.btnStart) {
                val consent = Intent().putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, Binder()) })
                shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent)
            }
            // Builds the service from the intent MainActivity actually started, then runs onCreate
            // and one start command.
            return Robolectric.buildService(FloatingService::class.java, shadowOf(app()).nextStartedService).create().startCommand(0, 1)
        }
    }

    @Test fun captureModeRunsInForegroundWithFloatingButton() {
        val service = startedByMain(R.id.btnStart).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        // Capture mode must run with the media-projection foreground service type.
        assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION, service.foregroundServiceType)
        assertEquals(listOf("识别"), views(service).single().texts())
    }

    @Test fun tapRecognizesChatTitleAndSearchesIt() {
        showChat("达人小美")
        val service = startedByMain(R.id.btnStart).get()
        views(service).single().performClick()
        // Tapping captures the screen, reads the title and runs a search, so both the results and
        // the search field hold the title.
        waitUntil { views(service).size == 2 && "达人小美" in views(service)[1].findViewById<View>(R.id.searchContainer).texts() }
        assertEquals("达人小美", views(service)[1].text(R.id.etSearch))
    }

    @Test fun diagnosticTapShowsScreenshotAndTextOnly() {
        AppConfig.debugDiagnostic = true
        showChat("达人小美")
        val service = startedByMain(R.id.btnStart).get()
        // The stub's request count before the tap; diagnostic mode must not add any requests.
        val served = stub.requests.get()
        views(service).single().performClick()
        waitUntil { views(service).size == 2 }
        val result = views(service)[1]
        assertTrue(result.text(R.id.panelContent).contains("达人小美"))
        // The result window shows the screenshot preview along with the recognized text.
        assertNotNull(result.findViewById<ImageView>(R.id.panelPreview).drawable)
        assertEquals(served, stub.requests.get())
    }

    @Test fun manualBallOpensSearchAndStopRemovesAll() {
        val controller = startedByMain(R.id.btnManual)
        val service = controller.get()
        // Manual mode runs without a foreground notification.
        assertNull(shadowOf(service).lastForegroundNotification)
        val ball = views(service).single()
        assertEquals(listOf("搜"), ball.texts())
        ball.performClick()
        assertEquals(View.VISIBLE, views(service)[1].findViewById<View>(R.id.sectionSearch).visibility)
        // Destroying the service removes every overlay window.
        controller.destroy()
        assertTrue(views(service).isEmpty())
    }

    @Test fun chatTitleRule() {
        // Blank input gives null. The clock line is skipped, and spaces between characters, the
        // chevron, the count and the dots are stripped. Surrounding blank lines are trimmed, while
        // the space between Latin words stays.
        assertNull(FloatingService.chatTitle(" \n\n"))
        assertEquals("达人小美", FloatingService.chatTitle("9:41 令 100%\n< 达 人 小 美 (3) ...\n你好"))
        assertEquals("Amy Chen", FloatingService.chatTitle("\n  Amy Chen\n"))
    }
}
