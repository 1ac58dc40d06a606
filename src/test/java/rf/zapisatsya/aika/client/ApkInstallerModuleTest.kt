/*
 * Drives ApkInstallerModule under Robolectric through the same package that React Native loads, so
 * each test also checks that the module is registered under its JavaScript name. Each test calls
 * one module method with a recording promise. It then compares the recorded calls with what it
 * expects, alongside the clipboard, the package installer's open sessions or the activities the
 * app started. JUnit builds a fresh instance for every test, so the fields start empty each time.
 */
package rf.zapisatsya.aika.client

import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageInstaller.SessionParams
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ApkInstallerModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val modules = ApkInstallerPackage().createNativeModules(ReactApplicationContext(app))
  private val module = modules.single { it.name == "ApkInstaller" } as ApkInstallerModule
  private val calls = mutableListOf<String>()
  /**
   * Keeps only the first argument, so a rejection is recorded by its code, for example "reject
   * NO_FILE", and never by its message.
   */
  private val promise = promise { method, args -> calls += "$method ${args.first()}" }
  private val installer = app.packageManager.packageInstaller

  // Robolectric keeps both between tests: its install permission, and FileProvider's roots of the last test's folders
  @Before
  fun resetSharedState() {
    allowInstalls(false)
    // Emptying this static map makes the next content URI get built from this test's app folders.
    ReflectionHelpers.getStaticField<HashMap<*, *>>(FileProvider::class.java, "sCache").clear()
  }

  private fun allowInstalls(allowed: Boolean) = shadowOf(app.packageManager).setCanRequestPackageInstalls(allowed)

  /**
   * Zero-filled, always under the same name, so each call replaces the previous file; only its
   * size varies.
   */
  private fun apk(size: Int) = File(app.filesDir, "update.apk").apply { writeBytes(ByteArray(size)) }

  private fun openSession() = installer.createSession(SessionParams(SessionParams.MODE_FULL_INSTALL))

  private fun assertSettingsStarted() {
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, intent.action)
    // The app's own package id, so Settings opens this app's page rather than a general list.
    assertEquals("package:rf.zapisatsya.aika.client", intent.dataString)
    assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
  }

  @Test
  fun packageRegistersTheModuleUnderItsName() {
    assertEquals(listOf("ApkInstaller"), modules.map { it.name })
  }

  @Test
  fun copyTextPutsTheTextOnTheClipboard() {
    module.copyText("код 1234", promise)
    val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
    assertEquals("aika" to "код 1234", clip.description.label to clip.getItemAt(0).text)
    assertEquals(listOf("resolve true"), calls)
  }

  @Test
  fun canInstallFollowsTheInstallPermission() {
    module.canInstall(promise)
    allowInstalls(true)
    module.canInstall(promise)
    // The answer flips after the permission changes, so the module reads the permission on each
    // call.
    assertEquals(listOf("resolve false", "resolve true"), calls)
  }

  @Test
  fun requestInstallPermissionOpensTheSettingsOfThisApp() {
    module.requestInstallPermission()
    assertSettingsStarted()
  }

  @Test
  fun clearInstallSessionsAbandonsTheOpenSessions() {
    openSession()
    openSession()
    module.clearInstallSessions(promise)
    // Both sessions opened above are gone.
    assertEquals(emptyList<Any>(), installer.mySessions)
    assertEquals(listOf("resolve true"), calls)
  }

  @Test
  fun installApkAbandonsOldSessionsAndStartsTheInstaller() {
    allowInstalls(true)
    openSession()
    module.installApk("file://" + apk(2048).path, promise)
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals("content://rf.zapisatsya.aika.client.FileSystemFileProvider/files/update.apk", intent.dataString)
    assertEquals("application/vnd.android.package-archive", intent.type)
    // Exactly these two flags: one is required to start an activity from a non-activity context,
    // and the other lets the installer read the content URI.
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    assertEquals(emptyList<Any>(), installer.mySessions)
    assertEquals(listOf("resolve true"), calls)
  }

  @Test
  fun installApkRejectsAMissingOrTooSmallFileOrOneOutsideTheProviderFolders() {
    allowInstalls(true)
    // A missing file and a 1023-byte file both give NO_FILE. A 2048-byte file in the system temp
    // folder, outside the provider's roots, gives INSTALL.
    module.installApk(File(app.filesDir, "missing.apk").path, promise)
    module.installApk(apk(1023).path, promise)
    module.installApk(File.createTempFile("update", ".apk").apply { writeBytes(ByteArray(2048)) }.path, promise)
    assertEquals(listOf("reject NO_FILE", "reject NO_FILE", "reject INSTALL"), calls)
    assertNull(shadowOf(app).nextStartedActivity)
  }

  @Test
  fun installApkWithoutPermissionOpensTheSettingsInstead() {
    // At 1024 bytes the size check passes, so the missing permission decides the outcome.
    module.installApk(apk(1024).path, promise)
    assertEquals(listOf("reject NEED_PERMISSION"), calls)
    assertSettingsStarted()
    // Only the settings screen was started, and no installer.
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
