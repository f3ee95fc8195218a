/*
 * Hosts a two-page tabbed screen for the share chat section: a home page that receives the "url"
 * extra from the launching intent, and a saved page, with a banner ad loaded into the shared
 * layout. onCreate sets up the toolbar with an up arrow and wraps the url in a Bundle that becomes
 * the home fragment's arguments. It then links the tabs to the pager, so tab titles follow page
 * positions.
 */
package com.braverex.vidmedia.activity

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.braverex.vidmedia.R
import com.braverex.vidmedia.accessory.BannerAd
import com.braverex.vidmedia.adapter.TwoFragmentAdapter
import com.braverex.vidmedia.fragment.ShareChatHome
import com.braverex.vidmedia.savedfragment.ShareChatSaved
import androidx.viewpager2.widget.ViewPager2

class ShareChatActivity : AppCompatActivity() {

    private lateinit var tabLayout: TabLayout

    /**
     * Indexed by pager position in the mediator below, so its length must cover every page the
     * adapter serves.
     */
    private val tabsName = arrayOf("Home", "Saved")

    private val externalLinks = Bundle()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook)
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        val viewPager: ViewPager2 = findViewById(R.id.vid_media_pager)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.share_chat_app)

        val bannerAdContainer = findViewById<LinearLayout>(R.id.banner_ad)
        BannerAd.loadBannerAd(this, bannerAdContainer)

        tabLayout = findViewById(R.id.tabs)

        // The template turns a missing extra into the text "null", so the home fragment always
        // receives a non-null "url" string.
        val externalUrl = "${intent.getStringExtra("url")}"

        externalLinks.putString("url", externalUrl)

        viewPager.adapter = TwoFragmentAdapter(supportFragmentManager, lifecycle, ShareChatHome().apply {
            arguments = externalLinks
        }, ShareChatSaved())

        // attach needs the pager's adapter already set, which is why it runs after the adapter
        // assignment.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabsName[position]
        }.attach()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
