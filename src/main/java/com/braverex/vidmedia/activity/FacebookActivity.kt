/*
 * Opens the Facebook screen with Home and Saved tabs and forwards its ARGS_URL extra to the Home
 * fragment. onCreate applies the Facebook theme before inflation and loads the banner ad. It
 * builds the Home fragment with the link as its arguments and attaches a two-page adapter. The
 * tabs take their labels from tabsName2, which matches that adapter.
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
import com.braverex.vidmedia.adapter.ThreeFragmentAdapter
import com.braverex.vidmedia.adapter.TwoFragmentAdapter
import com.braverex.vidmedia.fragment.FacebookHome
import com.braverex.vidmedia.savedfragment.FacebookSaved
import com.braverex.vidmedia.storyfragment.FacebookUser

class FacebookActivity : AppCompatActivity() {
    private lateinit var tabLayout: TabLayout
    private val tabsName = arrayOf("Home","Story", "Saved")
    /**
     * Labels for the attached two-page adapter, by position: Home at 0, Saved at 1.
     */
    private val tabsName2 = arrayOf("Home", "Saved")
    private val externalLinks = Bundle()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContentView so the toolbar and tabs inflate with the Facebook theme's
        // attributes.
        setTheme(R.style.FBTheme)
        setContentView(R.layout.activity_facebook)
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val viewPager2 = findViewById<ViewPager2>(R.id.vid_media_pager)
        setSupportActionBar(toolbar)

        //Load banner ad
        val adLayout = findViewById<LinearLayout>(R.id.banner_ad)
        BannerAd.loadBannerAd(this, adLayout)

        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.facebook_app)

        tabLayout = findViewById(R.id.tabs)

        // When the extra is absent, the string template produces the four characters "null", so
        // FacebookHome still gets a non-null value.
        val link = "${intent.getStringExtra(Constants.ARGS_URL)}"
        externalLinks.putString(Constants.ARGS_URL, link)
        val homeFragment = FacebookHome()
        homeFragment.arguments = externalLinks

        // The three-tab adapter with the story tab is built but not attached
        ThreeFragmentAdapter(
            supportFragmentManager, lifecycle,
            homeFragment, FacebookUser(), FacebookSaved()
        )

        // The same homeFragment instance, with its link arguments, is the one shown in the Home
        // tab.
        viewPager2.adapter = TwoFragmentAdapter(
            supportFragmentManager, lifecycle,
            homeFragment, FacebookSaved()
        )

        // tabsName2 is used here because the attached adapter has two pages; each position looks
        // up one label from it.
        TabLayoutMediator(tabLayout, viewPager2) { tab, position ->
            tab.text = tabsName2[position]
        }.attach()
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return super.onSupportNavigateUp()
    }
}
