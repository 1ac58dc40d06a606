package rf.zapisatsya.aika.client

import android.content.ClipboardManager
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Plays the React Native host: takes "ApkInstaller" from the package and calls it as the app's JavaScript does. */
@RunWith(RobolectricTestRunner::class)
class ApkInstallerExample {
  @Test
  fun run() {
    val app = RuntimeEnvironment.getApplication()
    val module = ApkInstallerPackage().createNativeModules(ReactApplicationContext(app))
      .single { it.name == "ApkInstaller" } as ApkInstallerModule
    var answer = ""
    fun printing(call: String) = promise { method, args -> answer = "${args[0]}"; println("$call: $method $args") }

    module.copyText(System.getProperty("text", ""), printing("copyText"))
    println("clipboard: " + app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text)
    module.canInstall(printing("canInstall"))
    module.clearInstallSessions(printing("clearInstallSessions"))
    // As the app's download leaves it: a copy in the cache folder, passed as a file:// URI
    val given = File(System.getProperty("apk", ""))
    val apk = if (given.isFile) "file://" + given.copyTo(File(app.cacheDir, given.name), true) else given.path
    module.installApk(apk, printing("installApk"))
    if (answer == "NEED_PERMISSION") {
      println("(on the settings screen, the person allows installs from this app)")
      shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
      module.installApk(apk, printing("installApk"))
    }
    // Robolectric hands the started activities back newest first
    generateSequence { shadowOf(app).nextStartedActivity }.toList().asReversed().forEach {
      println("started: ${it.action} ${it.data} type=${it.type} flags=0x${Integer.toHexString(it.flags)}")
    }
  }
}
