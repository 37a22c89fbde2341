/*
 * Checks the first screen after start-up and that the bottom navigation holds only the tabs whose
 * content the station data provides.
 */
package com.allavia.radioapps

import android.widget.ImageView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

import com.allavia.radioapps.ui.fragments.ListenFragment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startShowsTheStationAndTheTabsItsDataCallsFor() {
        val activity = TestHost.startActivity()

        assertEquals("Sample Radio", activity.findViewById<TextView>(R.id.app_name_view).text.toString())
        assertNotNull(activity.findViewById<ImageView>(R.id.main_image_view).drawable)
        val menu = activity.findViewById<BottomNavigationView>(R.id.navigation).menu
        assertEquals(listOf(R.id.navigation_listen, R.id.navigation_contact, R.id.navigation_news,
            R.id.navigation_podcast, R.id.navigation_website), (0 until menu.size()).map { menu.getItem(it).itemId })
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.fragment_layout) is ListenFragment)
    }

    @Test
    fun tabsWithoutContentAreLeftOut() {
        // use closes the server when the block ends, since this class has no After method.
        TestHost.server().use { server ->
            TestHost.useStation(server) {
                // Changes the station number and switches the contact tab off. It also renames the
                // website, podcastURL and twitterURL keys to an unused key, so only the Listen tab
                // is left.
                it.replace("\"1\"", "\"2\"").replace("\"showContactTab\": true", "\"showContactTab\": false")
                    .replace("\"website\"", "\"none\"").replace("\"podcastURL\"", "\"none\"").replace("\"twitterURL\"", "\"none\"")
            }
            val menu = TestHost.startActivity().findViewById<BottomNavigationView>(R.id.navigation).menu
            assertEquals(listOf(R.id.navigation_listen), (0 until menu.size()).map { menu.getItem(it).itemId })
        }
    }
}
