/*
 * Checks what the station's remote data adds to the listen page: a sponsor name, a sponsor card
 * and the stream URL. startWithRemoteData resets ListenFragment's once-per-process flag and loads
 * the unedited bundled data. The server has data for that station number. It then waits until the
 * manager reports that it was configured from the server.
 */
package com.allavia.radioapps

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.widget.ImageView
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.fragments.ListenFragment
import com.allavia.radioapps.ui.fragments.SponsorCardFragment

@RunWith(RobolectricTestRunner::class)
class StationServerTest {
    private val server = TestHost.server()

    @After
    fun stop() = server.close()

    private fun cards(activity: MainActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<SponsorCardFragment>()

    private fun startWithRemoteData(): MainActivity {
        // The card opens by itself once a process: this test stands for a new one.
        ListenFragment::class.java.getDeclaredField("haveDisplayedSponsor").apply { isAccessible = true }.setBoolean(null, false)
        TestHost.useStation(server)
        val activity = TestHost.startActivity()
        // Pumps the main looper until the remote data has been applied.
        TestHost.waitFor("the station's data") { RadioServiceManager.shared.configuredFromRemoteData }
        return activity
    }

    @Test
    fun remoteDataBringsTheSponsorAndOpensItsCardOnce() {
        val activity = startWithRemoteData()
        assertTrue(activity.findViewById<TextView>(R.id.listen_sponsor_name).isShown)
        assertEquals("Corner Bakery", activity.findViewById<TextView>(R.id.listen_sponsor_name).text.toString())
        // Exactly one card opened by itself.
        assertEquals(1, cards(activity).size)
        assertEquals("http://localhost:${server.port}/stream", (activity.supportFragmentManager
            .findFragmentById(R.id.fragment_layout) as ListenFragment).url)

        cards(activity).single().dismiss()
        TestHost.tap(activity, R.id.navigation_listen)
        // After the card is dismissed, returning to the listen tab does not open it again.
        assertTrue(cards(activity).isEmpty())
    }

    @Test
    fun sponsorCardShowsTheSponsorAndOpensItsWebsite() {
        val activity = startWithRemoteData()
        // Closes the card that opened by itself, so single() below finds only the tapped one.
        cards(activity).forEach { it.dismiss() }
        TestHost.tap(activity, R.id.listen_sponsor_view)
        val card = cards(activity).single().view!!
        val title = card.findViewById<TextView>(R.id.sponsor_title)
        assertEquals("Today's sponsor", title.text.toString())
        assertEquals(Color.parseColor("#6A1B9A"), (title.background as ColorDrawable).color)
        assertEquals(R.drawable.icon, shadowOf(card.findViewById<ImageView>(R.id.sponsor_image).drawable).createdFromResId)

        assertTrue(card.findViewById<TextView>(R.id.sponsor_website).performClick())
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/bakery", intent.dataString)

        // A banner colour Color cannot read keeps the bar colour; a website no app opens does nothing.
        cards(activity).single().dismiss()
        // A colour without # and a website without a scheme.
        RadioServiceManager.shared.sponsor!!.apply { bannerColor = "6A1B9A"; website = "example.org/bakery" }
        // checkActivities(true) makes startActivity throw when no app handles the intent, as on a
        // device.
        shadowOf(activity.application).checkActivities(true)
        TestHost.tap(activity, R.id.listen_sponsor_view)
        val plain = cards(activity).single().view!!
        assertEquals(RadioServiceManager.shared.barColor, (plain.findViewById<TextView>(R.id.sponsor_title).background as ColorDrawable).color)
        // The click is still handled, and no exception reaches the test.
        assertTrue(plain.findViewById<TextView>(R.id.sponsor_website).performClick())
    }
}
