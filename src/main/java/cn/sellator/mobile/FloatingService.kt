/*
 * Owns the overlay windows: the floating button, an optional diagnostic result view and at most
 * one FloatingPanel. In capture mode, the start intent's grant mirrors the screen into an
 * ImageReader. A button tap takes the latest frame, runs Chinese text recognition and searches the
 * panel for the extracted chat title. Capture resources are released together on a new grant, when
 * the projection stops and in onDestroy, which also removes every overlay.
 */
package cn.sellator.mobile

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.Bitmap
import android.graphics.PixelFormat
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.ImageReader
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Handler
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import cn.sellator.mobile.config.AppConfig
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions

/**
 * 悬浮助手服务。
 *
 * 截图模式（result_code/result_data）：前台服务 + 录屏，点悬浮按钮截图 → OCR → 取聊天标题搜索达人；
 * 手动模式（host_mode）：黄色“搜”悬浮球，点开面板手动搜索。
 */
class FloatingService : Service() {

    private lateinit var wm: WindowManager
    private val recognizer = TextRecognition.getClient(ChineseTextRecognizerOptions.Builder().build())
    private var floatingView: View? = null
    private var resultView: View? = null
    private var panel: FloatingPanel? = null
    private var projection: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var reader: ImageReader? = null
    private var lastFrame: Bitmap? = null

    override fun onBind(intent: Intent?) = null

    override fun onCreate() {
        super.onCreate()
        wm = getSystemService(WINDOW_SERVICE) as WindowManager
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // host_mode wins: when it is set, result_data is ignored and no projection starts.
        val hostMode = intent?.getBooleanExtra("host_mode", false) == true
        @Suppress("DEPRECATION")
        val data = intent?.getParcelableExtra<Intent>("result_data")
        if (!hostMode && data != null) {
            // startForegroundService 之后必须尽快进入前台，且要在创建投影之前
            startForeground()
            startProjection(intent.getIntExtra("result_code", 0), data)
        }
        // Every start replaces the floating button, so repeated starts never stack buttons.
        showFloatingButton(hostMode)
        return START_NOT_STICKY
    }

    private fun startForeground() {
        val nm = getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "悬浮助手", NotificationManager.IMPORTANCE_LOW))
        val notification = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher)
            .setContentTitle(getString(R.string.app_name))
            .setContentText("悬浮助手运行中，点击悬浮按钮识别")
            .build()
        // From Android Q, the foreground type is given as media projection, matching the capture
        // started right after.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
    }

    private fun startProjection(resultCode: Int, data: Intent) {
        // Drops any earlier capture first, so a new grant replaces it. If no projection is
        // returned, reader stays null and grabFrame can only return an earlier frame.
        releaseProjection()
        val mp = getSystemService(MediaProjectionManager::class.java).getMediaProjection(resultCode, data) ?: return
        // The callback must be registered before the virtual display is created.
        mp.registerCallback(object : MediaProjection.Callback() {
            override fun onStop() = releaseProjection()
        }, Handler(mainLooper))
        val m = resources.displayMetrics
        // Sized to the current screen. Up to 2 buffered images lets acquireLatestImage skip stale
        // frames.
        val r = ImageReader.newInstance(m.widthPixels, m.heightPixels, PixelFormat.RGBA_8888, 2)
        projection = mp
        reader = r
        // AUTO_MIRROR makes the virtual display copy the default screen into the reader's surface.
        display = mp.createVirtualDisplay(
            "sellator-capture", m.widthPixels, m.heightPixels, m.densityDpi,
            DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, r.surface, null, null
        )
    }

    private fun releaseProjection() {
        display?.release(); display = null
        reader?.close(); reader = null
        // projection is nulled before stop(), so when onStop calls releaseProjection again
        // everything is already null and nothing is released twice.
        projection?.let { projection = null; it.stop() }
    }

    private fun showFloatingButton(hostMode: Boolean) {
        floatingView?.let(wm::removeView)
        val button = LayoutInflater.from(this).inflate(R.layout.floating_button, null) as TextView
        if (hostMode) {
            button.setBackgroundResource(R.drawable.floating_bg_host)
            button.text = "搜"
            button.setTextColor(0xFF212121.toInt())
            button.setOnClickListener { openPanel(FloatingPanel.Tab.SEARCH) }
        } else {
            button.setOnClickListener { recognize() }
        }
        // The button is not focusable, so typing in other apps is unaffected. It sits at the left
        // edge a third of the way down, for example y = 800 on a 2400-pixel screen.
        wm.addView(button, overlayParams(false).apply { x = 0; y = resources.displayMetrics.heightPixels / 3 })
        floatingView = button
    }

    private fun recognize() {
        val bitmap = grabFrame() ?: return toast("未获取到屏幕画面，请确认已授权录屏")
        recognizer.process(InputImage.fromBitmap(bitmap, 0))
            .addOnSuccessListener { onRecognized(bitmap, it.text) }
            .addOnFailureListener { toast("识别失败：${it.message}") }
    }

    private fun onRecognized(bitmap: Bitmap, text: String) {
        // 诊断模式：只展示截图与 OCR 文本，不查后端
        if (AppConfig.debugDiagnostic) return showResult(bitmap, text)
        // A null title stops with a hint. Otherwise openPanel creates or reuses the panel on the
        // search tab before searching.
        val keyword = chatTitle(text) ?: return toast("未识别到聊天标题，可打开面板手动搜索")
        openPanel(FloatingPanel.Tab.SEARCH).search(keyword)
    }

    /** The newest frame of the mirrored screen; the previous one while the screen has not changed. */
    private fun grabFrame(): Bitmap? {
        reader?.acquireLatestImage()?.use { image ->
            val plane = image.planes[0]
            // Rows can be wider than width × pixelStride, so the bitmap is widened by the padding
            // in pixels, filled, then cropped. For example, width 1080, pixelStride 4 and
            // rowStride 4352 give 32 bytes of padding, which is 8 extra pixels.
            val rowPadding = plane.rowStride - plane.pixelStride * image.width
            val full = Bitmap.createBitmap(
                image.width + rowPadding / plane.pixelStride, image.height, Bitmap.Config.ARGB_8888
            )
            full.copyPixelsFromBuffer(plane.buffer)
            lastFrame = Bitmap.createBitmap(full, 0, 0, image.width, image.height)
        }
        return lastFrame
    }

    private fun showResult(bitmap: Bitmap, text: String) {
        resultView?.let(wm::removeView)
        val view = LayoutInflater.from(this).inflate(R.layout.result_panel, null)
        view.findViewById<ImageView>(R.id.panelPreview).setImageBitmap(bitmap)
        view.findViewById<TextView>(R.id.panelContent).text = text.ifBlank { "（未识别到文字）" }
        view.findViewById<View>(R.id.panelClose).setOnClickListener { wm.removeView(view); resultView = null }
        wm.addView(view, overlayParams(false).apply { width = WindowManager.LayoutParams.MATCH_PARENT })
        resultView = view
    }

    private fun openPanel(tab: FloatingPanel.Tab): FloatingPanel {
        // At most one panel exists, and later calls reuse it and only switch tabs. It is focusable
        // so its text fields take input, and it is full width and two thirds high, for example
        // 1600 on a 2400-pixel screen.
        val p = panel ?: FloatingPanel(this) { closePanel() }.also {
            panel = it
            wm.addView(it.view, overlayParams(true).apply {
                width = WindowManager.LayoutParams.MATCH_PARENT
                height = resources.displayMetrics.heightPixels * 2 / 3
            })
        }
        p.showTab(tab)
        return p
    }

    private fun closePanel() {
        panel?.let { it.close(); wm.removeView(it.view) }
        panel = null
    }

    /**
     * All overlays are anchored top-left with wrap-content size, and only the panel window takes
     * focus.
     */
    private fun overlayParams(focusable: Boolean) = WindowManager.LayoutParams(
        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
        if (focusable) 0 else WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
        PixelFormat.TRANSLUCENT
    ).apply { gravity = Gravity.TOP or Gravity.START }

    private fun toast(msg: String) = Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()

    override fun onDestroy() {
        closePanel()
        listOfNotNull(floatingView, resultView).forEach(wm::removeView)
        floatingView = null; resultView = null
        releaseProjection()
        recognizer.close()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL = "floating"
        private const val NOTIFICATION_ID = 1
        /**
         * HAN_GAP matches spaces between two Han characters, and UNREAD_COUNT matches a bracketed
         * number in ASCII or full-width brackets. For example, the line "< 达 人 (3)" becomes "< 达人
         * (3)", then "< 达人", and edge trimming leaves "达人".
         */
        private val HAN_GAP = Regex("(?<=\\p{IsHan})\\s+(?=\\p{IsHan})")
        private val UNREAD_COUNT = Regex("\\s*[(（]\\d+[)）]")
        /**
         * A line containing a clock such as 9:41 is skipped even if it has letters, for example
         * "9:41 5G". A line of only digits and symbols has no letter and is skipped too.
         */
        private val CLOCK = Regex("\\d{1,2}:\\d{2}")

        /**
         * 从 OCR 文本中取微信聊天页顶部的标题（达人名或备注）：第一行含文字、不是状态栏时间的内容，
         * 去掉汉字间的空格、返回箭头等边缘符号和群聊/未读数后缀“(3)”。
         */
        internal fun chatTitle(ocrText: String): String? = ocrText.lines()
            .map { line ->
                line.replace(HAN_GAP, "").replace(UNREAD_COUNT, "").trim { !it.isLetterOrDigit() }
            }
            .firstOrNull { line -> line.any(Char::isLetter) && !CLOCK.containsMatchIn(line) }
    }
}
