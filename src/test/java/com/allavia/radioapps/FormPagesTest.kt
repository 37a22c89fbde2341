package com.allavia.radioapps

import android.content.Intent
import android.widget.Button
import android.widget.Switch
import com.google.android.material.bottomnavigation.BottomNavigationView
import java.nio.file.Files
import java.nio.file.Paths
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import server.StationServer

import com.allavia.radioapps.model.UserDetails
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.form.ButtonRow
import com.allavia.radioapps.ui.form.LabelRow
import com.allavia.radioapps.ui.form.TextFieldRow
import com.allavia.radioapps.ui.form.WebViewRow
import com.allavia.radioapps.ui.fragments.RequestFragment
import com.allavia.radioapps.ui.fragments.SettingsFragment
import com.allavia.radioapps.ui.general.NavigationFragment

@RunWith(RobolectricTestRunner::class)
class FormPagesTest {
    private var server = TestHost.server()

    @After
    fun stop() = server.close()

    private fun page(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) as NavigationFragment

    private fun open(tab: Int): MainActivity {
        val activity = TestHost.startActivity()
        activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = tab
        TestHost.idle()
        return activity
    }

    private fun openSettings(activity: MainActivity): SettingsFragment {
        page(activity).push(SettingsFragment())
        TestHost.idle()
        return page(activity) as SettingsFragment
    }

    private fun send(page: RequestFragment) {
        (TestHost.rows<ButtonRow>(page).single().contentView.getChildAt(0) as Button).performClick()
    }

    @Test
    fun contactPageChecksAndSendsTheRequest() {
        TestHost.useStation(server)
        RadioServiceManager.shared.userDetails = UserDetails().apply { setUserName("Sam"); setUserNumber("0123") }
        val activity = open(R.id.navigation_contact)
        val page = page(activity) as RequestFragment
        assertEquals("Contact", TestHost.visibleTexts(activity.findViewById(R.id.app_message)).single())

        send(page)
        assertEquals(activity.getString(R.string.request_no_message_message), ShadowToast.getTextOfLatestToast())
        (page.makeRequestSwitchRow.contentView.getChildAt(0) as Switch).performClick()
        assertTrue(page.trackRow.isShown)
        send(page)
        assertEquals(activity.getString(R.string.request_no_artist_track_message), ShadowToast.getTextOfLatestToast())

        assertTrue(page.trackRow.editView.isEnabled)
        page.trackRow.editView.setText("Song")
        page.artistRow.editView.setText("Band")
        page.messageRow.editView.setText("Hello")
        send(page)
        TestHost.waitFor("the reply") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.request_sent_message) }
        val request = server.requests.single()
        listOf("\"userName\":\"Sam\"", "\"userNumber\":\"0123\"", "\"artist\":\"Band\"", "\"track\":\"Song\"", "\"message\":\"Hello\"")
            .forEach { assertTrue(request, request.contains(it)) }
        assertEquals("", page.messageRow.editView.text.toString())

        page.settingsRow.performClick()
        TestHost.idle()
        assertTrue(page(activity) is SettingsFragment)
    }

    @Test
    fun aFailedRequestShowsTheErrorAndAFeedNamesItself() {
        TestHost.useStation(server, twoFeeds)
        RadioServiceManager.shared.activeSubStation = RadioServiceManager.shared.subStations.first()
        val page = page(open(R.id.navigation_contact)) as RequestFragment
        page.messageRow.editView.setText("Hello")
        send(page)
        TestHost.waitFor("the reply") { ShadowToast.getTextOfLatestToast() == page.getString(R.string.request_sent_message) }
        assertTrue(server.requests.single().contains("\"message\":\"North\\nHello\""))

        page.messageRow.editView.setText("Hello")
        server.close()
        send(page)
        TestHost.waitFor("the error") { ShadowToast.getTextOfLatestToast()?.startsWith("Unable to reach the station") == true }
    }

    @Test
    fun newsPageShowsTheStationsTimeline() {
        TestHost.useStation(server)
        val page = page(open(R.id.navigation_news))
        val html = shadowOf(TestHost.rows<WebViewRow>(page).single().webView).lastLoadDataWithBaseURL.data
        assertTrue(html.contains("href=\"https://twitter.com/SampleRadio?ref_src=twsrc%5Etfw\">Tweets by SampleRadio<"))
        assertFalse(html.contains("[***]"))
    }

    @Test
    fun podcastPageListsTheEpisodesAndOpensOne() {
        TestHost.useStation(server)
        val activity = open(R.id.navigation_podcast)
        val page = page(activity)
        TestHost.waitFor("the episodes") { TestHost.rows<LabelRow>(page).isNotEmpty() }
        val rows = TestHost.rows<LabelRow>(page)
        assertEquals(listOf("Morning Show, Monday", "Evening News, Monday"), rows.map { it.getTitle() })
        rows.first().performClick()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("http://localhost:${server.port}/stream?episode=1", intent.dataString)
    }

    @Test
    fun podcastThatCannotBeFetchedLeavesAMessage() {
        TestHost.useStation(server) { it.replace("\"1\"", "\"2\"").replace("podcast.xml", "missing.xml") }
        val activity = open(R.id.navigation_podcast)
        TestHost.waitFor("the message") { ShadowToast.getTextOfLatestToast() == activity.getString(R.string.podcast_unavailable) }
        assertTrue(TestHost.rows<LabelRow>(page(activity)).isEmpty())
    }

    @Test
    fun settingsSaveTheDetailsAndTheSecretReloadsTheStation() {
        server.close()
        val root = Files.createTempDirectory("station")
        Files.createDirectories(root.resolve("stations"))
        val station = root.resolve("stations/1.json")
        Files.copy(Paths.get("stubs/stations/1.json"), station)
        server = StationServer(0, root)
        TestHost.useStation(server)
        val activity = TestHost.startActivity()
        TestHost.waitFor("the station's data") { RadioServiceManager.shared.configuredFromRemoteData }

        var page = openSettings(activity)
        val (name, nickname, phone) = TestHost.rows<TextFieldRow>(page)
        name.editView.setText("Sam")
        nickname.editView.setText("reload-station")
        phone.editView.setText("0123")
        Files.writeString(station, Files.readString(station).replace("around the clock", "all day"))
        page.pop()
        TestHost.idle()
        val details = RadioServiceManager.shared.userDetails!!
        assertEquals(listOf("Sam", "reload-station", "0123"), listOf(details.userName, details.userNickname, details.userNumber))
        assertEquals("Reloading the station's data.", ShadowToast.getTextOfLatestToast())
        TestHost.waitFor("the reloaded data") { RadioServiceManager.shared.about!!.contains("all day") }

        page = openSettings(activity)
        assertEquals("Sam", TestHost.rows<TextFieldRow>(page).first().editView.text.toString())
        TestHost.rows<LabelRow>(page).first().performClick()
        assertEquals(activity.getString(R.string.settings_privacy_alert_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun settingsMarkTheActiveFeed() {
        TestHost.useStation(server, twoFeeds)
        val page = openSettings(TestHost.startActivity())
        val feeds = TestHost.rows<LabelRow>(page).drop(1)
        assertEquals(listOf("North", "Sample Radio"), feeds.map { it.getTitle() })
        assertTrue(feeds.all { it.accessoryImage == null })
        feeds[1].performClick()
        assertEquals(1, RadioServiceManager.shared.activeSubStation?.substationId)
        assertNull(feeds[0].accessoryImage)
        assertNotNull(feeds[1].accessoryImage)
        feeds[0].performClick()
        assertNotNull(feeds[0].accessoryImage)
        assertNull(feeds[1].accessoryImage)
    }
}
