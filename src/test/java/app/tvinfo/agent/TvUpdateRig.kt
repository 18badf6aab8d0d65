package app.tvinfo.agent

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import familyservice.FamilyService
import java.io.File
import java.time.Duration
import java.security.KeyStore
import java.util.jar.JarFile
import org.junit.After
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowSigningInfo
import org.robolectric.util.ReflectionHelpers

/**
 * What the J19 tests share: the stand-in, a real APK of this app one version up built here (aapt,
 * keytool, jarsigner; nothing committed), and the PIN typed in the update's PIN dialog.
 */
abstract class TvUpdateRig {
    @get:Rule val compose = createEmptyComposeRule()
    protected val service = FamilyService("target/stand-in/keystore.p12", "stand-in").start()
    protected val updates get() = TVUpdates.get(appContext())
    private val work = File("target/tv-update-test").apply { mkdirs() }

    @After fun stop() { AgentRuntime.stop(); service.stop() }

    /**
     * Robolectric can't run the platform's APK signature check (its JAR check needs native zip code, its
     * v2 check maps the file through DirectByteBuffer), so here the JDK verifies the JAR signature instead:
     * every entry signed by the same signers, else no archive info, as the platform answers.
     */
    @Implements(className = "android.app.ApplicationPackageManager")
    class ArchiveSigners : ShadowApplicationPackageManager() {
        @Implementation override fun getPackageArchiveInfo(archiveFilePath: String, flags: Int): PackageInfo? {
            val info = super.getPackageArchiveInfo(archiveFilePath, flags and PackageManager.GET_SIGNING_CERTIFICATES.inv())
            if (info == null || flags and PackageManager.GET_SIGNING_CERTIFICATES == 0) return info
            val signers = JarFile(archiveFilePath, true).use { jar ->
                jar.entries().toList().filter { !it.isDirectory && !it.name.startsWith("META-INF/") }.map { entry ->
                    jar.getInputStream(entry).use { it.readBytes() }
                    entry.codeSigners?.map { it.signerCertPath.certificates.first().encoded.toList() }?.toSet() ?: return null
                }.distinct().singleOrNull() ?: return null
            }
            info.signingInfo = signingInfo(signers.map { it.toByteArray() })
            return info
        }
    }

    private fun run(vararg command: String) {
        val process = ProcessBuilder(*command).directory(work).redirectErrorStream(true).start()
        val output = process.inputStream.readBytes().decodeToString()
        check(process.waitFor() == 0) { "${command.joinToString(" ")}: $output" }
    }

    /** This app at version 2 (manifest only), signed with a new key that the installed app is given as its signer. */
    protected fun newerApk(): ByteArray {
        val bin = System.getProperty("java.home") + "/bin/"
        File(work, "AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android"
            package="app.tvinfo.agent" android:versionCode="2" android:versionName="0.2">
            <uses-sdk android:minSdkVersion="26" android:targetSdkVersion="34" /><application android:label="TV" /></manifest>""")
        listOf("update.apk", "keys.p12").forEach { File(work, it).delete() }
        run("aapt", "package", "-f", "-M", "AndroidManifest.xml", "-I", "/usr/share/android-framework-res/framework-res.apk", "-F", "update.apk")
        run(bin + "keytool", "-genkeypair", "-keystore", "keys.p12", "-storetype", "PKCS12", "-storepass", "stand-in", "-keypass",
            "stand-in", "-alias", "tv", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=tvinfo", "-validity", "365")
        run(bin + "jarsigner", "-keystore", "keys.p12", "-storepass", "stand-in", "-sigalg", "SHA256withRSA", "-digestalg", "SHA-256", "update.apk", "tv")
        val keys = KeyStore.getInstance("PKCS12").apply { File(work, "keys.p12").inputStream().use { load(it, "stand-in".toCharArray()) } }
        shadowOf(appContext().packageManager).getInternalMutablePackageInfo(appContext().packageName).signingInfo =
            signingInfo(listOf(keys.getCertificate("tv").encoded))
        shadowOf(appContext().packageManager).setCanRequestPackageInstalls(true)
        return File(work, "update.apk").readBytes()
    }

    protected fun waitFor(what: String, seconds: Int = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what; update=${updates.ui}" }
            // Frames and the update's delayed steps run on the main looper's clock.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }
    }

    private fun View.pinPad(): PinPadView? = this as? PinPadView
        ?: (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).pinPad() } }

    /** The PIN on the pad of the update's PIN dialog (a window of its own). */
    @Suppress("UNCHECKED_CAST")
    protected fun typePinInDialog() {
        var pad: PinPadView? = null
        waitFor("the PIN dialog", 10) {
            compose.waitForIdle()
            val global = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
            val views = global.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(global) as List<View>
            pad = views.firstNotNullOfOrNull { it.pinPad() }
            pad != null
        }
        // Android focuses a dialog's window when it shows; Robolectric leaves that to the test.
        pad!!.rootView.parent.javaClass.getMethod("windowFocusChanged", Boolean::class.javaPrimitiveType).invoke(pad!!.rootView.parent, true)
        waitFor("the dialog's focus", 10) { pad!!.hasWindowFocus() }
        (TEST_PIN.map { KeyEvent.KEYCODE_0 + (it - '0') } + KeyEvent.KEYCODE_ENTER).forEach {
            pad!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, it))
            pad!!.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, it))
        }
    }
}

private fun signingInfo(certificates: List<ByteArray>): SigningInfo = ReflectionHelpers.callConstructor(SigningInfo::class.java)
    .also { Shadow.extract<ShadowSigningInfo>(it).setSignatures(certificates.map(::Signature).toTypedArray()) }
