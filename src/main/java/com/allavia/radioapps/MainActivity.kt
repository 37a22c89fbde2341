/*
 * Runs the main screen: a bottom navigation bar whose tabs are built from the station settings in
 * RadioServiceManager.shared, with each kept tab's menu id mapped to a FragmentSource. Selecting a
 * tab asks its source for a fragment and shows it through setFragment, or lets the source act
 * instead and return null, as the website tab does by opening the browser. onCreate must run
 * first: it sets colours, registers the tabs, shows the listen tab and binds ExoPlayerService
 * through connection, and isServiceBound records whether that bind must be undone in onDestroy.
 */
package com.allavia.radioapps

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.view.MenuItem
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import com.google.android.material.bottomnavigation.BottomNavigationView
import com.allavia.radioapps.font.FontAwesomeManager
import com.allavia.radioapps.media.ExoPlayerService
import com.allavia.radioapps.media.PlayerStatus
import com.allavia.radioapps.service.RadioServiceManager
import com.allavia.radioapps.ui.activity.FragmentActivity
import com.allavia.radioapps.ui.fragments.ListenFragment
import com.allavia.radioapps.ui.fragments.NewsWebViewFragment
import com.allavia.radioapps.ui.fragments.PodcastListFragment
import com.allavia.radioapps.ui.fragments.RequestFragment
import com.allavia.radioapps.ui.fragments.SettingsFragment

class MainActivity : FragmentActivity() {

    companion object {
        /**
         * Holds the most recently created activity; nothing here clears it, so after onDestroy it
         * still refers to the old instance.
         */
        private var mainActivity: MainActivity? = null

        /**
         * Returns null until the first onCreate has stored an activity.
         */
        fun getMainContext(): Context? {
            return mainActivity?.applicationContext
        }

        /**
         * Each source builds a new fragment on every call, so reselecting a tab replaces its
         * fragment with a fresh one.
         */
        private val listenSource = object : FragmentSource {
            override fun makeFragment(): Fragment? {
                return ListenFragment()
            }
        }

        private val requestSource = object : FragmentSource {
            override fun makeFragment(): Fragment? {
                return RequestFragment()
            }
        }

        private val newsSource = object : FragmentSource {
            override fun makeFragment(): Fragment? {
                return NewsWebViewFragment()
            }
        }


        private val settingsSource = object : FragmentSource {
            override fun makeFragment(): Fragment? {
                return SettingsFragment()
            }
        }

        private val podcastSource = object : FragmentSource {
            override fun makeFragment(): Fragment? {
                return PodcastListFragment()
            }
        }

        // The WebsiteSource displays the url in the standard browser.
        internal class WebsiteSource(val activity: MainActivity) : FragmentSource {
            override fun makeFragment(): Fragment? {
                activity?.showWebsite()
                return null
            }
        }
        /**
         * Created per activity rather than held in the companion, because the source needs the
         * activity to call showWebsite.
         */
        private fun websiteSource(activity: MainActivity): FragmentSource {
            return WebsiteSource(activity)
        }

    }

    // Protocol for a tab fragment source ... this returns a fragment for displaying the tab 
    // OR
    // It carries out the tab selection rather than trying to show a tab.
    interface FragmentSource {
        // Return the fragment to be displayed.
        // A side effect can be generated and null returned
        // where the tab is not displayed.
        fun makeFragment(): Fragment?
    }

    private var navigation: BottomNavigationView? = null
    var isServiceBound: Boolean = false
    /**
     * Maps a menu item id to its source; only tabs passed to addTab get an entry, and removed tabs
     * get none.
     */
    private val fragments = HashMap<Int, FragmentSource>()
    var exoPlayerService: ExoPlayerService? = null

    private lateinit var mTextMessage: TextView
    private lateinit var logoView: ImageView

    /**
     * Returns true even when there is no source or the source returns null, so the bar still marks
     * the item selected while the current fragment stays on screen.
     */
    private val mOnNavigationItemSelectedListener = object : BottomNavigationView.OnNavigationItemSelectedListener {
        override fun onNavigationItemSelected(item: MenuItem): Boolean {
            fragments[item.itemId]?.makeFragment()?.let { fragment ->
                setFragment(fragment)
            }
            return true
        }
    }

    /**
     * Only this module can post player states; other code observes them through the read-only
     * playerStatusLiveData.
     */
    internal val _playerStatusLiveData: MutableLiveData<PlayerStatus> = MutableLiveData()
    val playerStatusLiveData: LiveData<PlayerStatus> get() = _playerStatusLiveData


    override fun onCreate(savedInstanceState: Bundle?) {
        mainActivity = this
        // frameId, inherited from FragmentActivity, is given the fragment_layout id before
        // super.onCreate runs.
        frameId = R.id.fragment_layout
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        mTextMessage = findViewById(R.id.message)
        navigation = findViewById(R.id.navigation)
        navigation?.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener)
        logoView = findViewById(R.id.main_image_view)
        // The logo is shown only when the use_logo string is exactly "yes"; any other value keeps
        // the layout's own image.
        if (getString(R.string.use_logo) == "yes") {
            val logo = getDrawable(R.drawable.logo)
            logoView.setImageDrawable(logo)
        }


        val app = RadioServiceManager.shared

        val app_name_view:TextView = findViewById(R.id.app_name_view)
        app_name_view.text = getString(R.string.appName)

        val app_message_view:TextView = findViewById(R.id.app_message)
        app_message_view.setTextColor(app.barColor)
        // Draws the message at half opacity in the bar colour.
        app_message_view.alpha = 0.5f

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        // The status bar colour set next only takes effect with this flag set and translucent
        // status cleared.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
        window.statusBarColor = app.barColor
        navigation?.setBackgroundColor(app.barColor)

        // Checked and unchecked states both map to barIconColor, so tab labels keep one colour
        // whatever is selected.
        val colors = intArrayOf(app.barIconColor, app.barIconColor)
        val states =  arrayOf(
            intArrayOf(android.R.attr.state_enabled, -android.R.attr.state_checked),
            intArrayOf(android.R.attr.state_enabled, android.R.attr.state_checked)
        )
        navigation?.itemTextColor = ColorStateList(states, colors)

        val rootView = window.decorView
        rootView.rootView.setBackgroundColor(app.backgroundColor)

        // Tabs must be set up after navigation is found, since addTab and setTabVisibility do
        // nothing while it is null.
        setupTabs()
        bindToService()

        // Report when the app is still subject to battery optimizations.
        val powerManager = applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
        if (powerManager != null) {
            if (!powerManager.isIgnoringBatteryOptimizations(applicationContext.packageName)) {
                System.out.print("Ignoring battery optimizations.")
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Only unbinds when bindService reported success, since unbinding a connection that was
        // never bound throws.
        if (isServiceBound) {
            applicationContext.unbindService(connection)
        }
    }

    fun showWebsite() {
        // Does nothing when no website is configured; otherwise any app handling ACTION_VIEW for
        // the URL opens it.
        RadioServiceManager.shared.website?.let { websiteString ->
            val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse(websiteString));
            startActivity(intent);
        }
    }

    fun bindToService() {
        // Skips binding once the service is known, so repeated calls do not bind again;
        // BIND_AUTO_CREATE starts the service if it is not running.
        if (exoPlayerService == null) {
            val intent = ExoPlayerService.newIntent(this)
            isServiceBound = applicationContext.bindService(intent, connection, BIND_AUTO_CREATE)
        }
    }

    /**
     * Only pauses playback and leaves the binding in place; before the service is connected the
     * call does nothing.
     */
    internal fun stopAudioService() {
        exoPlayerService?.pause()

    }

    private fun addTab(menuId: Int, fragmentSource: FragmentSource, faCode: Int) {
        navigation?.let { navigation ->
            val menu = navigation.menu
            val menuItem = menu.findItem(menuId)
            val color = RadioServiceManager.shared.barIconColor

            // The icon is drawn from the Font Awesome code in the string resource, at size 30 in
            // the bar icon colour.
            menuItem.icon = FontAwesomeManager.image(this, getString(faCode), 30, color)
            fragments[menuId] = fragmentSource
        }
    }

    private fun setupTabs() {
        val app = RadioServiceManager.shared
        addTab(R.id.navigation_listen, listenSource, R.string.fa_volume_up)
        // The listen tab is always kept; each other tab is either registered or removed from the
        // menu, for example a null or empty twitterURL removes news.
        if (app.showContactTab()) {
            addTab(R.id.navigation_contact, requestSource, R.string.fa_envelope)
        } else {
            setTabVisibility(R.id.navigation_contact, false)
        }

        if (app.stationInfo?.twitterURL.isNullOrEmpty()) {
            setTabVisibility(R.id.navigation_news, false)
        } else {
            addTab(R.id.navigation_news, newsSource, R.string.fa_newspaper_o)
        }
        if (app.podcastURL == null) {
            setTabVisibility(R.id.navigation_podcast, false)
        }
        else {
            addTab(R.id.navigation_podcast, podcastSource, R.string.fa_podcast)
        }
        if (app.website == null) {
            setTabVisibility(R.id.navigation_website, false)
        }
        else {
            addTab(R.id.navigation_website, websiteSource(this), R.string.fa_globe)
        }
        // listenSource never returns null, so the non-null assertion holds and the listen tab is
        // the first one shown.
        setFragment (listenSource.makeFragment()!!)
    }

    /**
     * Only a false value acts, by removing the item from the menu; true leaves the menu as it is.
     */
    protected fun setTabVisibility(id: Int, value: Boolean) {
        navigation?.let { navigation ->
            if (value == false) {
                val menu = navigation.getMenu()
                menu.removeItem(id)
            }
        }
    }

    /** Defines callbacks for service binding, passed to bindService()  */
    private val connection = MainActivityConnection(this)
}
