package com.allavia.radioapps

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

import com.google.android.material.bottomnavigation.BottomNavigationView

/**
 * The start: runs the app as the OS would (bound player service, audio decoder stand-in),
 * taps the views named in -Dtaps=id,id,... and after each step prints the texts on screen and
 * writes a screenshot to target/screenshots/.
 * mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dtaps=media_play_button
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunApp {
    @Test
    fun run() {
        TestHost.registerDecoder()
        TestHost.registerPlayerService()
        val activity = TestHost.startActivity()
        settle()
        show(activity, 0, "start")
        val taps = System.getProperty("taps", "").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        taps.forEachIndexed { index, name ->
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
            val dialogView = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView
            val view = dialogView?.findViewById(id) ?: activity.findViewById<View>(id)
            when {
                view != null -> view.performClick()
                navigation.menu.findItem(id) != null -> navigation.selectedItemId = id
                else -> println("No view named $name")
            }
            settle()
            show(activity, index + 1, name)
        }
    }

    /** Lets the app run for a while: network replies, the player, the fake clock. */
    private fun settle() {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun show(activity: MainActivity, step: Int, name: String) {
        println("== $step $name: " + TestHost.visibleTexts(activity.window.decorView).joinToString(" | "))
        activity.playerStatusLiveData.value?.let { println("   player: $it") }
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        shadowOf(activity).nextStartedActivity?.let {
            val shared = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
            println("   started: ${it.action} ${it.dataString ?: shared ?: ""}")
        }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.window?.decorView?.let { println("   dialog: " + TestHost.visibleTexts(it).joinToString(" | ")) }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        val file = File("target/screenshots/$step-$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $file")
    }
}
