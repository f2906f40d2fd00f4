/*
 * Robolectric tests of the in-app update flow against a stub server. They cover the prompt shown
 * when the server reports a newer version, forced versus optional updates, and the manual check
 * button. They also cover the install-permission detour, the DownloadManager download with its
 * install intent, and the version comparison rules. Each test starts a fresh stub and logs in. The
 * update dialog comes from launching MainActivity, whose startup check opens it. Download
 * completion is simulated by sending the completion broadcast by hand.
 */
package cn.sellator.mobile

import android.app.DownloadManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.provider.Settings
import android.view.View
import androidx.appcompat.app.AlertDialog
import cn.sellator.mobile.update.AppUpdater
import cn.sellator.stub.StubServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
    /**
     * A new stub is started for each test and closed in tearDown, so no server outlives its test.
     */
    private lateinit var stub: StubServer

    @Before fun setUp() {
        stub = startStub()
        login()
    }

    @After fun tearDown() = stub.close()

    /**
     * Idles the main looper after the click, so posted work such as opening the next dialog or
     * starting an activity has run before the test checks it.
     */
    private fun View.click() {
        performClick()
        ShadowLooper.idleMainLooper()
    }

    /** Starts the app with 1.2.0 on the server; the silent check at start shows the dialog. */
    private fun updateDialog(force: String = "0"): AlertDialog {
        // Adds the update fields to the stub's config; the download URL points back at the stub so
        // the enqueued request can be checked.
        stub.updateConfig += mapOf("latest_version" to "v1.2.0", "download_url" to "${stub.url}app.apk", "force_update" to force)
        // Remembers the last dialog so waitUntil can spot the new one by identity rather than by
        // count.
        val before = ShadowDialog.getLatestDialog()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitUntil { ShadowDialog.getLatestDialog() !== before }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /** The one download that the update enqueued, and its id as the completion broadcast carries it. */
    private fun download(): Pair<DownloadManager.Request, Long> {
        val dm = app().getSystemService(DownloadManager::class.java)
        // Takes the first row of an unfiltered query, which assumes exactly one download was
        // enqueued.
        val id = dm.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)) }
        return shadowOf(dm).getRequest(id) to id
    }

    private fun complete(id: Long) =
        app().sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))

    @Test fun newerVersionOffersUpdate() {
        val dialog = updateDialog()
        assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        assertEquals("暂不更新", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        assertTrue(shadowOf(dialog).isCancelable)
    }

    @Test fun forcedUpdateCannotBeDismissed() {
        val dialog = updateDialog(force = "1")
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(dialog).isCancelable)
    }

    @Test fun manualCheckTellsLatestOrFailure() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitUntil { toast() != null }
        assertEquals("当前已是最新版本", toast())
        // Closing the stub makes the second check fail, so the error toast prefix is exercised.
        stub.close()
        main.findViewById<View>(R.id.btnCheckUpdate).performClick()
        waitUntil { toast()!!.startsWith("检查更新失败：") }
    }

    @Test fun updateAsksInstallPermissionThenDownloadsAndInstalls() {
        // With install permission denied, accepting the update must first ask for it and send the
        // user to the unknown-sources settings screen.
        shadowOf(app().packageManager).setCanRequestPackageInstalls(false)
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).click()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).click()
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app()).nextStartedActivity.action)

        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        // A second launch opens a new update dialog; with permission now granted, accepting goes
        // straight to the download.
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).click()
        val (request, id) = download()
        assertEquals("${stub.url}app.apk", shadowOf(request).uri.toString())
        // Creates the file the updater looks for in the app's external downloads dir, named after
        // the version, before reporting success.
        File(app().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "sellator-mobile-v1.2.0.apk").writeText("apk")
        shadowOf(request).status = DownloadManager.STATUS_SUCCESSFUL
        complete(id)
        waitUntil { shadowOf(app()).peekNextStartedActivity() != null }
        val install = shadowOf(app()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The package is handed to the installer through a FileProvider content URI, not a file
        // path.
        assertEquals("content://cn.sellator.mobile.fileprovider/downloads/sellator-mobile-v1.2.0.apk", install.data.toString())
    }

    @Test fun failedDownloadIsTold() {
        shadowOf(app().packageManager).setCanRequestPackageInstalls(true)
        updateDialog().getButton(DialogInterface.BUTTON_POSITIVE).click()
        val (request, id) = download()
        shadowOf(request).status = DownloadManager.STATUS_FAILED
        complete(id)
        waitUntil { toast() == "更新包下载失败，请稍后重试" }
    }

    @Test fun compareVersionRules() {
        // compareVersion ignores a leading v, treats missing parts as zero, compares parts
        // numerically (10 beats 9) and treats a non-numeric part as zero.
        assertEquals(0, AppUpdater.compareVersion("v1.2", "1.2.0"))
        assertTrue(AppUpdater.compareVersion("1.10.0", "1.9.9") > 0)
        assertTrue(AppUpdater.compareVersion("1.2", "1.2.1") < 0)
        assertEquals(0, AppUpdater.compareVersion("1.x.3", "1.0.3"))
    }
}
