/*
 * Replays user steps against the whole app and records each screen; nothing is asserted. Each
 * step's name is matched in a fixed order: view id in the showing dialog, then in the activity,
 * navigation item, back, notification action, Title=value row, list item, shown text. Only the
 * first match is acted on. settle runs the app for about three seconds between steps, so each step
 * sees what the one before left on screen.
 */
package com.allavia.radioapps

import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.AdapterView
import android.widget.TextView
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

import com.allavia.radioapps.ui.form.TextFieldRow

/**
 * The start: runs the app as the OS would (bound player service, audio decoder stand-in) and
 * plays the user's part in -Dtaps=step;step;...: a view id, a shown text to tap (a dialog's list
 * item is picked), Title=text to type into that row, back, or an action of the media notification.
 * After each step it prints the texts on screen and the notification and writes a screenshot to
 * target/screenshots/.
 * mvn test -Dtest=RunApp -Dsurefire.failIfNoSpecifiedTests=false -Dtaps="media_play_button;Stop"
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
        // Steps are split on ; and trimmed, and blank ones are dropped; with no property, only the
        // start screen is recorded.
        val taps = System.getProperty("taps", "").split(';').map { it.trim() }.filter { it.isNotEmpty() }
        taps.forEachIndexed { index, name ->
            val id = activity.resources.getIdentifier(name, "id", activity.packageName)
            val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)
            // Only a dialog still showing counts. Its root is searched before the activity's, so
            // its views win when both share an id.
            val dialog = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
            val roots = listOfNotNull(dialog?.window?.decorView, activity.window.decorView)
            val view = roots.firstNotNullOfOrNull { it.findViewById<View>(id) }
            val action = notification(activity)?.actions?.firstOrNull { it.title.toString() == name }
            // limit 2 keeps any further = in the value, so Title=a=b types a=b.
            val field = name.split('=', limit = 2)
            val views = roots.flatMap { TestHost.shownViews(it) }
            val row = views.filterIsInstance<TextFieldRow>().firstOrNull { it.getTitle() == field[0] }
            val text = views.firstOrNull { it is TextView && it.text.toString() == name }
            val list = views.filterIsInstance<AdapterView<*>>().firstNotNullOfOrNull { list ->
                (0 until list.count).firstOrNull { list.getItemAtPosition(it).toString() == name }?.let { list to it } }
            when {
                view != null -> view.performClick()
                navigation.menu.findItem(id) != null -> navigation.selectedItemId = id
                name == "back" -> activity.onBackPressed()
                action != null -> action.actionIntent.send()
                row != null && field.size == 2 -> row.editView.setText(field[1])
                // Clicks the matching row with no view passed, which is how a list in a dialog
                // picks an item.
                list != null -> list.first.performItemClick(null, list.second, list.first.getItemIdAtPosition(list.second))
                // A text that is not clickable itself passes the tap to its nearest clickable
                // parent. If there is none, the step does nothing and prints nothing.
                text != null -> generateSequence(text) { it.parent as? View }.firstOrNull { it.isClickable }?.performClick()
                else -> println("No view named $name")
            }
            settle()
            show(activity, index + 1, name)
        }
    }

    /** Lets the app run for a while: network replies, the player, the fake clock. */
    private fun settle() {
        // 300 rounds of 10 ms on the looper's clock and 10 ms of real sleep: about three seconds
        // of each, so background threads can answer too.
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }

    private fun notification(activity: MainActivity) =
        shadowOf(activity.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull()

    private fun show(activity: MainActivity, step: Int, name: String) {
        println("== $step $name: " + TestHost.visibleTexts(activity.window.decorView).joinToString(" | "))
        activity.playerStatusLiveData.value?.let { println("   player: $it") }
        notification(activity)?.let { posted ->
            val title = posted.extras.getCharSequence(Notification.EXTRA_TITLE)
            println("   notification: " + (listOf(title) + posted.actions.orEmpty().map { it.title }).joinToString(" | "))
        }
        ShadowToast.getTextOfLatestToast()?.let { println("   toast: $it") }
        // nextStartedActivity consumes the intent, so each one is printed once. A chooser has no
        // data, so its shared text is printed instead.
        shadowOf(activity).nextStartedActivity?.let {
            val shared = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.getStringExtra(Intent.EXTRA_TEXT)
            println("   started: ${it.action} ${it.dataString ?: shared ?: ""}")
        }
        val dialog: Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        dialog?.window?.decorView?.let { println("   dialog: " + TestHost.visibleTexts(it).joinToString(" | ")) }
        val root = activity.window.decorView
        // createBitmap throws for a zero width or height, so the window must have been laid out.
        // The NATIVE graphics mode makes draw render real pixels.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(android.graphics.Canvas(bitmap))
        val file = File("target/screenshots/$step-$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot: $file")
    }
}
