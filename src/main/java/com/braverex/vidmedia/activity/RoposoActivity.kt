/*
 * Builds a two-tab pager screen with a toolbar title, up navigation and a banner. The launching
 * intent's url extra is passed to the first tab. onCreate wraps the url in a Bundle that becomes
 * the home fragment's arguments before the adapter is created. The mediator then names each tab
 * from tabsName by position. The up arrow is routed through the normal back handling.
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
import com.braverex.vidmedia.fragment.RoposoHome
import com.braverex.vidmedia.savedfragment.RoposoSaved

class RoposoActivity : AppCompatActivity() {
    private lateinit var tabLayout: TabLayout
    private val externalLinks = Bundle()
    private val tabsName = arrayOf(
        "Home",
        "Saved",
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_facebook)
        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        val viewPager: ViewPager2 = findViewById(R.id.vid_media_pager)

        /*
          Setting Toolbar Title and Back Navigation
         */
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.roposo_app)


        /*
        Loading Banner
         */
        val loadBanner: LinearLayout = findViewById(R.id.banner_ad)
        BannerAd.loadBannerAd(this, loadBanner)

        tabLayout = findViewById(R.id.tabs)

        /*
        Passing Url from the intent to
        RoposoHome Fragment
         */
        val url = "${intent.getStringExtra("url")}"
        // The string template above yields the text "null" when the extra is absent, so a String
        // is always stored under the url key.
        externalLinks.putString("url", url)
        val roposoHome = RoposoHome()
        roposoHome.arguments = externalLinks

        // Page 0 is the home fragment holding the url and page 1 is RoposoSaved, the same order as
        // tabsName.
        viewPager.adapter = TwoFragmentAdapter(supportFragmentManager, lifecycle, roposoHome, RoposoSaved())

        // The label for each tab is tabsName[position], so changing the adapter's fragment order
        // without changing the array mislabels the tabs.
        TabLayoutMediator(tabLayout, viewPager) { tab, position ->
            tab.text = tabsName[position]
        }.attach()
    }

    /*
    Back Button Navigation
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
