/*
 * Builds the same two-tab home and saved screen for the twitter section, applying its own theme
 * before inflating the shared layout. The launching intent's "url" extra is copied into a Bundle
 * that becomes the home fragment's arguments. Tabs are bound to the pager by position, and the up
 * arrow goes through back navigation.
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
import com.braverex.vidmedia.fragment.TwitterHome
import com.braverex.vidmedia.savedfragment.TwitterSaved

class TwitterActivity : AppCompatActivity() {

    private lateinit var tabLayout: TabLayout

    private val tabsName = arrayOf("Home", "Saved")

    private val externalLinks = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated views pick it up; moving it
        // after inflation would leave the layout in the previous theme.
        setTheme(R.style.TWITTERTheme)
        setContentView(R.layout.activity_facebook)
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.twitter_app)

        val bannerAdContainer = findViewById<LinearLayout>(R.id.banner_ad)
        BannerAd.loadBannerAd(this, bannerAdContainer)

        val viewPager: ViewPager2 = findViewById(R.id.vid_media_pager)
        tabLayout = findViewById(R.id.tabs)

        // A missing extra becomes the text "null" through the template, so the home fragment always
        // receives a non-null string.
        val externalUrl = "${intent.getStringExtra("url")}"

        externalLinks.putString("url", externalUrl)

        viewPager.adapter = TwoFragmentAdapter(supportFragmentManager, lifecycle, TwitterHome().apply {
            arguments = externalLinks
        }, TwitterSaved())

        // Titles come from tabsName by position, so page 0 is "Home" and page 1 is "Saved"; attach
        // must follow the adapter assignment.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabsName[position]
        }.attach()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
