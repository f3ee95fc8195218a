/*
 * Shows the Business status screen as two swipeable tabs, Recent and Saved, under a toolbar with
 * an up arrow and a banner ad. onCreate applies the theme and inflates the layout named
 * activity_facebook, which the other screens also use. It then loads the ad and picks the Recent
 * fragment by Android version. Last, it links the tab strip to the pager so each tab's title comes
 * from tabsName.
 */
package com.braverex.vidmedia.activity

import android.os.Build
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
import com.braverex.vidmedia.fragment.BusinessRecent
import com.braverex.vidmedia.fragment.BusinessRecent11
import com.braverex.vidmedia.savedfragment.BuisnessSaved

class BusinessActivity : AppCompatActivity() {
    private lateinit var tabLayout: TabLayout
    /**
     * Indexed by pager position, so its order must match the fragments given to
     * TwoFragmentAdapter: Recent at 0, Saved at 1.
     */
    private val tabsName = arrayOf("Recent", "Saved")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the inflated views pick up its attributes;
        // views already inflated would not change.
        setTheme(R.style.BusinessTheme)
        setContentView(R.layout.activity_facebook)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val viewPager2 = findViewById<ViewPager2>(R.id.vid_media_pager)
        setSupportActionBar(toolbar)

        val adLayout = findViewById<LinearLayout>(R.id.banner_ad)
        BannerAd.loadBannerAd(this, adLayout)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.business_app) + " Status"

        tabLayout = findViewById(R.id.tabs)


        // SDK_INT above Q means API 30 (Android 11) and above, where BusinessRecent11 replaces
        // BusinessRecent. The Saved tab is the same on every version.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            viewPager2.adapter = TwoFragmentAdapter(
                supportFragmentManager, lifecycle,
                BusinessRecent11(), BuisnessSaved()
            )
        } else {
            viewPager2.adapter = TwoFragmentAdapter(
                supportFragmentManager, lifecycle,
                BusinessRecent(), BuisnessSaved()
            )
        }

        // The mediator asks for one label per adapter page, so tabsName needs at least as many
        // entries as the adapter has pages.
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = tabsName[position]
        }.attach()
    }

    override fun onSupportNavigateUp(): Boolean {
        // Up navigation runs the Back behaviour and closes this screen.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
