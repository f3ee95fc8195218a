/*
 * Builds a three-tab pager screen with a banner and a titled toolbar, where the first tab receives
 * the launching intent's url extra. onCreate runs once. It applies the theme, inflates the shared
 * pager layout and loads the banner. It then copies the url into a Bundle set as the home
 * fragment's arguments and attaches tab labels by position. The up arrow is routed through the
 * normal back handling.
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
import com.braverex.vidmedia.adapter.ThreeFragmentAdapter
import com.braverex.vidmedia.fragment.InstaHome
import com.braverex.vidmedia.savedfragment.InstaSaved
import com.braverex.vidmedia.storyfragment.InstaUser

class InstagramActivity : AppCompatActivity() {

    private lateinit var tabLayout: TabLayout
    private val externalLinks = Bundle()
    private val tabsName = arrayOf(
            "Home",
            "Story",
            "Saved"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme is applied before setContentView so the views inflated from the layout pick it
        // up.
        setTheme(R.style.INSTATheme)
        setContentView(R.layout.activity_facebook)

        val toolbar: MaterialToolbar = findViewById(R.id.toolbar)
        val viewPager: ViewPager2 = findViewById(R.id.vid_media_pager)

        /**
         * Initializing topbar & Enable back navigation
         * and settings topbar's title
         *
         */
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = resources.getString(R.string.insta_app)

        /**
         * Loading Banner
         *
         */
        val loadBanner: LinearLayout = findViewById(R.id.banner_ad)
        BannerAd.loadBannerAd(this, loadBanner)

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
        // The string template above turns a missing extra into the text "null" rather than a null
        // value, so this Bundle always holds a String under the url key.
        externalLinks.putString("url", url)

        /**
         * Setting arguments to Bundle for
         * sharing data with the home fragment
         *
         */
        val instahome = InstaHome()
        instahome.arguments = externalLinks

        // Fragments are passed in tab order: position 0 is the home fragment carrying the url, 1
        // is InstaUser and 2 is InstaSaved.
        viewPager.adapter = ThreeFragmentAdapter(
                supportFragmentManager,
                lifecycle,
                instahome,
                InstaUser(),
                InstaSaved()
        )

        // Each tab's label is tabsName[position], so the array's order has to match the fragment
        // order above or the tabs are mislabelled.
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
