/*
 * Sets the WhatsApp theme, inflates the shared layout, installs the toolbar as action bar with an
 * up arrow, and loads a banner ad into its container. It then fills a ViewPager2 with two pages
 * whose tabs are labelled from tabsName. The first page's fragment depends on the Android version,
 * and the second page is always WhatsAppSaved. The adapter is set before the tab mediator
 * attaches.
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
import com.braverex.vidmedia.fragment.WhatsAppRecent
import com.braverex.vidmedia.fragment.WhatsAppRecent11
import com.braverex.vidmedia.savedfragment.WhatsAppSaved

class WhatsAppActivity : AppCompatActivity() {
    /**
     * Order must match the adapter's page order, because the mediator labels page 0 "Recent" and
     * page 1 "Saved" by index.
     */
    private val tabsName = arrayOf("Recent", "Saved")
    private lateinit var tabLayout: TabLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Called before setContentView, so the views inflated from the layout take this theme's
        // attributes.
        setTheme(R.style.WATheme)
        setContentView(R.layout.activity_facebook)

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val viewPager = findViewById<ViewPager2>(R.id.vid_media_pager)
        // enable back button
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.whatsapp_app)
//banner ad
        val adContainerView = findViewById<LinearLayout>(R.id.banner_ad)
        BannerAd.loadBannerAd(this, adContainerView)
//banner ad

        tabLayout = findViewById(R.id.tabs)

        // Fragment Adapter return the fragment require to fm and it based on position
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            viewPager.adapter = TwoFragmentAdapter(
                supportFragmentManager,
                lifecycle,
                WhatsAppRecent11(),
                WhatsAppSaved()
            )
        } else {
            viewPager.adapter =
                TwoFragmentAdapter(supportFragmentManager, lifecycle, WhatsAppRecent(), WhatsAppSaved())
        }
        // Attached after the adapter is set, so the tabs are created for the adapter's pages and
        // named by position.
        TabLayoutMediator(tabLayout, viewPager) { tab: TabLayout.Tab, position: Int ->
            tab.text = tabsName[position]
        }.attach()
    }

    //for back button
    override fun onSupportNavigateUp(): Boolean {
        // The up arrow behaves like the back key, and the superclass result is still returned.
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
