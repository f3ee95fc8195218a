/*
 * Builds a two-tab pager screen with a banner and a titled toolbar, where the first tab receives
 * the launching intent's url extra. onCreate installs the toolbar, loads the banner and sets the
 * title. It then wraps the url in a Bundle given to the home fragment as its arguments and labels
 * the tabs by position. The up arrow goes through normal back handling.
 */
package com.braverex.vidmedia.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.BannerAd
import com.braverex.vidmedia.adapter.TwoFragmentAdapter
import com.braverex.vidmedia.fragment.JoshHome
import com.braverex.vidmedia.savedfragment.JoshSaved

class JoshActivity : AppCompatActivity() {

    private lateinit var tabLayout: TabLayout
    private val externalLinks = Bundle()
    private val tabsName = arrayOf(
            "Home",
            "Saved"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook)

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        val viewPager: ViewPager2 = findViewById(R.id.vid_media_pager)

        /**
         * Initializing topbar & Enable back navigation
         * and settings topbar's title
         *
         */
        setSupportActionBar(toolbar)

        /**
         * Loading Banner
         *
         */
        val loadBanner: LinearLayout = findViewById(R.id.banner_ad)
        BannerAd.loadBannerAd(this,loadBanner)

        // These run after setSupportActionBar, so they act on the toolbar installed above.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.josh_app)

        /**
         * Binding tab with the tab layout
         *
         */
        tabLayout = findViewById(R.id.tabs)

        /**
         * Fetching data from intent
         * and storing into external
         * links bundle and passing
         * it to home fragment
         *
         */
        val url = "${intent.getStringExtra("url")}"
        // A missing extra reaches here as the text "null" from the string template, never as a
        // null value.
        externalLinks.putString("url", url)
        val joshHome = JoshHome()
        joshHome.arguments = externalLinks

        // Order matters: page 0 is the home fragment with the url and page 1 is JoshSaved,
        // matching "Home" and "Saved" in tabsName.
        viewPager.adapter = TwoFragmentAdapter(supportFragmentManager, lifecycle, joshHome, JoshSaved())


        // attach() links tabs to pages, and tabsName[position] supplies each label.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabsName[position]
        }.attach()
    }

    /**
     * Back button navigation
     *
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
