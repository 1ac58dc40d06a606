/*
 * Bridges JavaScript to Android APK installation: copying text, checking and requesting install
 * permission, abandoning this app's installer sessions, and opening the system installer.
 * installApk runs these checks in order: file, then permission, then session cleanup, then launch.
 */
package rf.zapisatsya.aika.client

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.content.FileProvider

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import java.io.File

class ApkInstallerModule(private val ctx: ReactApplicationContext) : ReactContextBaseJavaModule(ctx) {
  override fun getName(): String = "ApkInstaller"

  @ReactMethod
  fun copyText(text: String, promise: Promise) {
    try {
      val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
      cm.setPrimaryClip(ClipData.newPlainText("aika", text))
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("CLIPBOARD", e.message, e)
    }
  }

  /**
   * Before Android 8.0 there is no per-app install permission, so the answer is simply true.
   */
  @ReactMethod
  fun canInstall(promise: Promise) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      promise.resolve(ctx.packageManager.canRequestPackageInstalls())
    } else {
      promise.resolve(true)
    }
  }

  /**
   * Returns nothing, so callers must call canInstall again to learn the outcome; NEW_TASK is
   * needed because the context is not an activity.
   */
  @ReactMethod
  fun requestInstallPermission() {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
      .setData(Uri.parse("package:" + ctx.packageName))
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    ctx.startActivity(intent)
  }

  @ReactMethod
  fun clearInstallSessions(promise: Promise) {
    try {
      val installer = ctx.packageManager.packageInstaller
      for (session in installer.mySessions.toList()) {
        // A failure on one session is swallowed so the remaining sessions are still abandoned.
        try { installer.abandonSession(session.sessionId) } catch (e: Exception) {}
      }
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("SESSIONS", e.message, e)
    }
  }

  @ReactMethod
  fun installApk(path: String, promise: Promise) {
    val file = File(path.removePrefix("file://"))
    if (!file.exists() || file.length() < 1024) {
      promise.reject("NO_FILE", "APK не скачался")
      return
    }
    // Opens the settings screen and rejects, so JavaScript must call installApk again once
    // allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.packageManager.canRequestPackageInstalls()) {
      requestInstallPermission()
      promise.reject("NEED_PERMISSION", "Разрешите установку из этого источника")
      return
    }
    // Abandon any install sessions this app left open before starting a new install
    try {
      val installer = ctx.packageManager.packageInstaller
      for (session in installer.mySessions.toList()) {
        try { installer.abandonSession(session.sessionId) } catch (e: Exception) {}
      }
    } catch (e: Exception) {}
    try {
      // getUriForFile throws if the file lies outside the provider's configured paths, which ends
      // in the INSTALL rejection.
      val uri = FileProvider.getUriForFile(ctx, ctx.packageName + ".FileSystemFileProvider", file)
      val intent = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, "application/vnd.android.package-archive")
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
      }
      ctx.grantUriPermission("com.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      ctx.grantUriPermission("com.google.android.packageinstaller", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
      ctx.startActivity(intent)
      // Resolving means the installer screen was launched, not that installation finished.
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("INSTALL", e.message ?: "Не получилось открыть установку", e)
    }
  }
}
