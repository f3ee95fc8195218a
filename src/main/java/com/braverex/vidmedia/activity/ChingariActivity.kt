/*
 * Opens the Chingari screen with Home and Saved tabs and passes the link it was started with to
 * the Home fragment. onCreate inflates the shared layout, sets up the toolbar and banner ad, and
 * copies the ARGS_URL extra into a Bundle. That Bundle becomes the Home fragment's arguments. It
 * then builds the pager and labels its tabs from tabsName.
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
import com.braverex.vidmedia.accessory.Constants
import com.braverex.vidmedia.adapter.TwoFragmentAdapter
import com.braverex.vidmedia.fragment.ChingariHome
import com.braverex.vidmedia.savedfragment.ChinSaved

class ChingariActivity : AppCompatActivity() {
    private lateinit var tabLayout: TabLayout
    private val tabsName = arrayOf("Home", "Saved")
    /**
     * One per activity instance; it is handed to the Home fragment as its arguments and holds only
     * the ARGS_URL entry.
     */
    private val externalLinks = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unlike the Business and Facebook screens, no setTheme call is made here, so the
        // activity's default theme applies.
        setContentView(R.layout.activity_facebook)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val viewPager2 = findViewById<ViewPager2>(R.id.vid_media_pager)
        setSupportActionBar(toolbar)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.chingari_app)

        //Load banner ad
        val adLayout = findViewById<LinearLayout>(R.id.banner_ad)
        BannerAd.loadBannerAd(this, adLayout)

        tabLayout = findViewById(R.id.tabs)

        // If the extra is missing, the template turns the null into the text "null". ChingariHome
        // therefore always receives a non-null string under ARGS_URL.
        val link = "${intent.getStringExtra(Constants.ARGS_URL)}"
        externalLinks.putString(Constants.ARGS_URL, link)
        val homeFragment = ChingariHome()
        // Arguments are attached before the fragment goes to the adapter, so they are already set
        // when the pager creates it.
        homeFragment.arguments = externalLinks

        viewPager2.adapter = TwoFragmentAdapter(
            supportFragmentManager, lifecycle,
            homeFragment, ChinSaved()
        )

        // Position 0 is labelled Home and 1 Saved, matching the order of homeFragment and
        // ChinSaved in the adapter.
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = tabsName[position]
        }.attach()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
