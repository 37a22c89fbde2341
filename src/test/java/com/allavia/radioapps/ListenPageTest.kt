/*
 * Drives the listen page under Robolectric against a local StationServer. Each test points the
 * bundled station data at that server through TestHost.useStation and starts MainActivity. It then
 * taps views by id and checks the result: an intent recorded by the shadow activity, the fragment
 * now in fragment_layout, a dialog or a toast. twoFeeds rewrites the JSON text before it is
 * parsed: it switches on multiple stations and puts a stream named North, substationId 7, at the
 * head of the streams list.
 */
package com.allavia.radioapps

import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

import com.allavia.radioapps.service.BasicRadioService
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.form.ButtonRow
import com.allavia.radioapps.ui.form.LabelRow
import com.allavia.radioapps.ui.fragments.AboutFragment
import com.allavia.radioapps.ui.fragments.ListenFragment
import com.allavia.radioapps.ui.fragments.PowerHelpFragment
import com.allavia.radioapps.ui.fragments.SettingsFragment

/** Two feeds, and a station number the server does not know, so the bundled data stays. */
val twoFeeds = { json: String ->
    json.replace("\"1\"", "\"2\"").replace("\"hasMultiStation\": false", "\"hasMultiStation\": true")
        .replace("\"streams\": [", "\"streams\": [{\"substationId\": 7, \"stationName\": \"North\", " +
            "\"streamURL\": \"http://localhost/north\"},")
}

@RunWith(RobolectricTestRunner::class)
class ListenPageTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own server on a free
     * port. The After method closes its socket, which ends the server's accept loop.
     */
    private val server = TestHost.server()

    @After
    fun stop() = server.close()

    /**
     * The fragment now in the page container; tests cast it, so a wrong page fails the test with a
     * ClassCastException.
     */
    private fun page(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.fragment_layout)

    @Test
    fun shareOffersTheListeningText() {
        TestHost.useStation(server)
        val activity = TestHost.startActivity()
        TestHost.tap(activity, R.id.listen_share_button)
        // nextStartedActivity takes the oldest started intent not yet read, here the chooser
        // opened by the share button.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the share intent itself in EXTRA_INTENT; the !! fails the test when
        // it is missing.
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("I'm listening to Sample Radio via their app!", share.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Sample Radio", share.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun menuOpensAboutSettingsAndPowerHelp() {
        TestHost.useStation(server)
        val activity = TestHost.startActivity()
        val about = activity.findViewById<View>(R.id.listen_about_button)
        TestHost.tap(activity, R.id.listen_menu_button)
        assertTrue(about.isShown && about.isClickable)
        TestHost.tap(activity, R.id.listen_menu_button)
        assertFalse(about.isShown || about.isClickable)

        TestHost.tap(activity, R.id.listen_menu_button)
        TestHost.tap(activity, R.id.listen_about_button)
        val aboutPage = page(activity) as AboutFragment
        // The About page holds exactly one LabelRow (single() throws otherwise), and its text is
        // the service's about text.
        assertEquals(RadioServiceManager.shared.about, TestHost.rows<LabelRow>(aboutPage).single().labelView.text.toString())
        assertEquals("About", activity.findViewById<TextView>(R.id.app_message).text.toString())
        aboutPage.pop()
        // Runs the main looper for 100 ms so the fragment change is done before the page is
        // checked.
        TestHost.idle()
        assertTrue(page(activity) is ListenFragment)

        TestHost.tap(activity, R.id.listen_menu_button)
        TestHost.tap(activity, R.id.listen_settings_button)
        assertTrue(page(activity) is SettingsFragment)
        (page(activity) as SettingsFragment).pop()
        TestHost.idle()

        TestHost.tap(activity, R.id.listen_menu_button)
        TestHost.tap(activity, R.id.listen_power_button)
        val power = page(activity) as PowerHelpFragment
        assertTrue(TestHost.visibleTexts(power.view!!).any { it.contains("battery optimisation") })
        (TestHost.rows<ButtonRow>(power).single().contentView.getChildAt(0) as Button).performClick()
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun feedSelectionSetsTheActiveFeed() {
        TestHost.useStation(server, twoFeeds)
        val activity = TestHost.startActivity()
        // With several feeds and none picked yet, starting the page shows the noSubstation toast.
        assertEquals(BasicRadioService.noSubstation.message, ShadowToast.getTextOfLatestToast())
        val feed = activity.findViewById<Button>(R.id.listen_feed_button)
        assertEquals("Select Feed...", feed.text.toString())

        TestHost.tap(activity, R.id.listen_feed_button)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // North comes first because twoFeeds inserts it at the head of the streams list, ahead of
        // the bundled Sample Radio stream.
        assertEquals(listOf("North", "Sample Radio"), shadowOf(dialog).items.map { it.toString() })
        shadowOf(dialog).clickOnItem(0)
        TestHost.idle()
        // Picking item 0 makes North the active feed; the feed button's text and the page's url
        // follow it.
        assertEquals(7, RadioServiceManager.shared.activeSubStation?.substationId)
        assertEquals("North", feed.text.toString())
        assertEquals("http://localhost/north", (page(activity) as ListenFragment).url)
    }

    @Test
    fun websiteTabOpensTheWebsiteAndKeepsThePage() {
        TestHost.useStation(server)
        val activity = TestHost.startActivity()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_website
        TestHost.idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/", intent.dataString)
        // The website opens in another app through ACTION_VIEW, so the listen page stays in the
        // container.
        assertTrue(page(activity) is ListenFragment)
    }
}
