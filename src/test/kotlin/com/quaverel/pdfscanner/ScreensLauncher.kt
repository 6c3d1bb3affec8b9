/*
 * Runs the app's start screen on the JVM without a device. ScreensLauncher.main sets Robolectric's
 * system properties, runs the StartScreen test through JUnitCore, prints the traces of any
 * failures and exits with a status. StartScreen resolves the launcher activity from the manifest
 * and starts it. It then prints every visible non-blank text and draws the window into
 * target/screens/start.png, using native graphics so the image has real pixels.
 */
package com.quaverel.pdfscanner

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Starts the app without a device: runs [StartScreen] in Robolectric (see README). */
object ScreensLauncher {
    @JvmStatic
    fun main(args: Array<String>) {
        // Turns off preinstrumented jars, and unless a dependency directory is given, points
        // Robolectric at the android-all jar directory in the local Maven repository, or
        // ~/.m2/repository by default.
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        if (System.getProperty("robolectric.dependency.dir") == null) {
            val repo = System.getProperty("maven.repo.local") ?: "${System.getProperty("user.home")}/.m2/repository"
            System.setProperty("robolectric.dependency.dir", "$repo/org/robolectric/android-all/15-robolectric-14663667-2")
        }
        val result = JUnitCore.runClasses(StartScreen::class.java)
        // Failures are only printed; the exit status below is what signals them to the caller.
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric and Lottie leave non-daemon threads running
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/** Launches the manifest's launcher activity, prints the visible texts and saves target/screens/start.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartScreen {
    @Test
    fun start() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        // Takes the first activity that answers MAIN with the LAUNCHER category in this package.
        val name = app.packageManager.queryIntentActivities(intent, 0).first().activityInfo.name
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(name) as Class<Activity>, intent.setClassName(app, name)).setup().get()
        // Gives the start screen 500 ms of looper time to lay out and run its first callbacks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        val root = activity.window.decorView
        println("Started $name; visible texts:")
        texts(root).forEach { println("  $it") }
        // Draws the decor view at its laid-out size; under the NATIVE graphics mode on this class
        // the bitmap receives real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, and its folder is created if missing.
        val png = File("target/screens/start.png").apply { parentFile.mkdirs() }
        FileOutputStream(png).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved to $png")
    }

    /**
     * Walks the tree depth first, dropping whole subtrees that aren't shown. A TextView is checked
     * before ViewGroup, so buttons and edit fields count as texts, and blank ones are left out.
     */
    private fun texts(v: View): List<String> = when {
        !v.isShown -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }
}
