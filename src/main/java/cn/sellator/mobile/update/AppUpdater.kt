/*
 * Checks a server config for a newer app version, offers it to the user, then downloads and
 * installs the package. checkUpdate fetches config items off the main thread, turns them into a
 * key-value map, and returns UpdateInfo only when compareVersion ranks the remote version above
 * the installed one. showUpdateDialog shows that result, and its positive button calls
 * startDownload. startDownload needs the install-unknown-apps permission, enqueues a
 * DownloadManager job and registers a receiver for its completion. The receiver then checks the
 * status and passes the file to installApk, with the version-based file name linking the download
 * and install steps.
 */
package cn.sellator.mobile.update

import android.app.Activity
import android.app.DownloadManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import cn.sellator.mobile.data.api.RetrofitClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object AppUpdater {

    data class UpdateInfo(
        val latestVersion: String,
        val downloadUrl: String,
        val releaseNotes: String,
        val forceUpdate: Boolean,
    )

    // ---- 版本号比较 ----

    fun compareVersion(a: String, b: String): Int {
        /**
         * The leading "v" is removed after trimming, so "v1.2" and "1.2" compare the same.
         */
        val partsA = a.trim().removePrefix("v").split(".")
        val partsB = b.trim().removePrefix("v").split(".")
        val maxLen = maxOf(partsA.size, partsB.size)
        for (i in 0 until maxLen) {
            // A missing or non-numeric segment counts as 0, so "1.2" equals "1.2.0". Segments
            // compare as integers, so "1.10" against "1.9" gives 1.
            val va = partsA.getOrNull(i)?.toIntOrNull() ?: 0
            val vb = partsB.getOrNull(i)?.toIntOrNull() ?: 0
            // Returns the raw difference, so callers should rely only on its sign.
            if (va != vb) return va - vb
        }
        return 0
    }

    /**
     * 检查是否有可用更新，返回 UpdateInfo 或 null（已是最新 / 请求失败）。
     */
    suspend fun checkUpdate(context: Context): UpdateInfo? = withContext(Dispatchers.IO) {
        // No exception from this call is caught here; null comes only from an unsuccessful
        // response, a blank field or a version that is not newer.
        val resp = RetrofitClient.api().getMobileAppUpdateConfig()
        if (!resp.isSuccess) return@withContext null

        // Entries with a null key are dropped and null values become "". For duplicate keys,
        // associate keeps the last one.
        val configMap = resp.data.orEmpty()
            .filter { it.configItem != null }
            .associate { it.configItem!! to (it.configValue ?: "") }

        val latestVersion = configMap["latest_version"] ?: ""
        val downloadUrl   = configMap["download_url"]   ?: ""

        if (latestVersion.isBlank() || downloadUrl.isBlank()) return@withContext null

        // A null versionName becomes "", which compareVersion reads as 0, so any positive remote
        // version counts as newer.
        val currentVersion = context.packageManager
            .getPackageInfo(context.packageName, 0).versionName ?: ""

        // An equal or older remote version yields null; for example "1.2.0" against installed
        // "1.2" compares as 0.
        if (compareVersion(latestVersion, currentVersion) <= 0) return@withContext null

        UpdateInfo(
            latestVersion = latestVersion,
            downloadUrl   = downloadUrl,
            releaseNotes  = configMap["release_notes"] ?: "",
            forceUpdate   = configMap["force_update"] == "1",
        )
    }

    /**
     * 展示更新弹窗。forceUpdate=true 时无「暂不更新」按钮且点外部无法关闭。
     */
    fun showUpdateDialog(activity: Activity, info: UpdateInfo) {
        val currentVersion = activity.packageManager
            .getPackageInfo(activity.packageName, 0).versionName ?: ""

        val message = buildString {
            append("发现新版本 v${info.latestVersion}（当前 v$currentVersion）")
            if (info.releaseNotes.isNotBlank()) {
                append("\n\n更新说明：\n${info.releaseNotes}")
            }
        }

        AlertDialog.Builder(activity)
            .setTitle("版本更新")
            .setMessage(message)
            .setPositiveButton("立即更新") { _, _ -> startDownload(activity, info) }
            .apply {
                // A forced update cannot be dismissed by back or an outside tap, and only the
                // positive button is offered.
                setCancelable(!info.forceUpdate)
                if (!info.forceUpdate) setNegativeButton("暂不更新", null)
            }
            .show()
    }

    // ---- 内部：下载 + 安装 ----

    private fun startDownload(activity: Activity, info: UpdateInfo) {
        // Without the permission, this opens this app's unknown-sources setting and returns
        // without downloading, so the user must tap update again.
        if (!activity.packageManager.canRequestPackageInstalls()) {
            AlertDialog.Builder(activity)
                .setTitle("需要安装权限")
                .setMessage("请先允许本应用安装未知来源应用，返回后再点击\u201c立即更新\u201d。")
                .setPositiveButton("去设置") { _, _ ->
                    activity.startActivity(
                        Intent(
                            Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:${activity.packageName}")
                        )
                    )
                }
                .setNegativeButton("取消", null)
                .show()
            return
        }

        // Version "2.0.1" gives "sellator-mobile-2.0.1.apk". The receiver rebuilds the same path
        // from this name, and the delete clears an earlier copy first.
        val fileName = "sellator-mobile-${info.latestVersion}.apk"
        // 清理已存在的同名文件
        File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), fileName).delete()

        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val request = DownloadManager.Request(Uri.parse(info.downloadUrl))
            .setTitle("SELLATOR 移动助手 v${info.latestVersion}")
            .setDescription("正在下载更新包…")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            .setDestinationInExternalFilesDir(
                activity,
                Environment.DIRECTORY_DOWNLOADS,
                fileName
            )
            .setAllowedOverMetered(true)

        // The receiver below uses this id to ignore completions of other downloads.
        val downloadId = downloadManager.enqueue(request)

        Toast.makeText(activity, "开始下载更新包，可在通知栏查看进度", Toast.LENGTH_LONG).show()

        // 监听下载完毕广播，完成后自动触发安装
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent) {
                val completedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1L)
                // Other downloads leave the receiver registered, so it keeps waiting for this one.
                if (completedId != downloadId) return

                // 注销 receiver，避免重复回调
                ctx.unregisterReceiver(this)

                // An empty cursor for this id ends the callback silently, after the receiver has
                // already been unregistered.
                val query = DownloadManager.Query().setFilterById(downloadId)
                downloadManager.query(query).use { cursor ->
                    if (!cursor.moveToFirst()) return
                    val status = cursor.getInt(
                        cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)
                    )
                    // Only a successful status leads to installation; any other final status shows
                    // the failure toast.
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        val apkFile = File(
                            ctx.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                            fileName
                        )
                        installApk(ctx, apkFile)
                    } else {
                        Toast.makeText(ctx, "更新包下载失败，请稍后重试", Toast.LENGTH_LONG).show()
                    }
                }
            }
        }

        // Registering on the application context lets the receiver outlive the activity. It is
        // exported because the completion broadcast comes from the system download service.
        ContextCompat.registerReceiver(
            activity.applicationContext,
            receiver,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE),
            ContextCompat.RECEIVER_EXPORTED,
        )
    }

    private fun installApk(context: Context, apkFile: File) {
        if (!apkFile.exists()) {
            Toast.makeText(context, "更新包不存在，请重新下载", Toast.LENGTH_LONG).show()
            return
        }
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.fileprovider",
            apkFile
        )
        Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK is needed because the context may not be an activity. The read grant lets
            // the installer open the content URI.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }.also { context.startActivity(it) }
    }
}
