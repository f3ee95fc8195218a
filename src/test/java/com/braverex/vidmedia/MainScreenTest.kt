package com.braverex.vidmedia

import android.app.Activity
import android.util.TypedValue
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.braverex.vidmedia.activity.BusinessActivity
import com.braverex.vidmedia.activity.ChingariActivity
import com.braverex.vidmedia.activity.FacebookActivity
import com.braverex.vidmedia.activity.FeedbackActivity
import com.braverex.vidmedia.activity.InstagramActivity
import com.braverex.vidmedia.activity.JoshActivity
import com.braverex.vidmedia.activity.MainActivity
import com.braverex.vidmedia.activity.PrivacyPolicy
import com.braverex.vidmedia.activity.RoposoActivity
import com.braverex.vidmedia.activity.ShareChatActivity
import com.braverex.vidmedia.activity.TwitterActivity
import com.braverex.vidmedia.activity.WhatsAppActivity
import com.google.android.gms.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Test
    fun eachEntryOpensItsScreen() {
        val expected = mapOf(
            "WhatsApp" to WhatsAppActivity::class.java,
            "WhatsApp Business" to BusinessActivity::class.java,
            "Instagram" to InstagramActivity::class.java,
            "Facebook" to FacebookActivity::class.java,
            "Twitter" to TwitterActivity::class.java,
            "ShareChat" to ShareChatActivity::class.java,
            "Chingari" to ChingariActivity::class.java,
            "Roposo" to RoposoActivity::class.java,
            "Josh" to JoshActivity::class.java,
            "Feedback" to FeedbackActivity::class.java,
            "Privacy policy" to PrivacyPolicy::class.java
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val buttons = mutableListOf<MaterialButton>()
        collect(main.findViewById(android.R.id.content), buttons)
        assertEquals(expected.keys, buttons.map { it.text.toString() }.toSet())
        for (button in buttons) {
            button.performClick()
            assertEquals(expected[button.text.toString()]!!.name, shadowOf(main).nextStartedActivity.component?.className)
        }
    }

    @Test
    fun eachAppScreenShowsItsTabsTitleThemeAndBanner() {
        val screens = listOf(
            Triple(WhatsAppActivity::class.java, "WhatsApp", "Recent Saved"),
            Triple(BusinessActivity::class.java, "WhatsApp Business Status", "Recent Saved"),
            Triple(InstagramActivity::class.java, "Instagram", "Home Story Saved"),
            Triple(FacebookActivity::class.java, "Facebook", "Home Saved"),
            Triple(TwitterActivity::class.java, "Twitter", "Home Saved"),
            Triple(ShareChatActivity::class.java, "ShareChat", "Home Saved"),
            Triple(ChingariActivity::class.java, "Chingari", "Home Saved"),
            Triple(RoposoActivity::class.java, "Roposo", "Home Saved"),
            Triple(JoshActivity::class.java, "Josh", "Home Saved")
        )
        val primaries = mutableSetOf<Int>()
        for ((screen, title, tabs) in screens) {
            val activity: AppCompatActivity = Robolectric.buildActivity(screen).setup().get()
            assertEquals(title, activity.supportActionBar!!.title)
            val tabLayout = activity.findViewById<TabLayout>(R.id.tabs)
            assertEquals(tabs, (0 until tabLayout.tabCount).joinToString(" ") { tabLayout.getTabAt(it)!!.text!! })
            assertTrue(activity.findViewById<LinearLayout>(R.id.banner_ad).getChildAt(0) is AdView)
            primaries.add(primaryColour(activity))
        }
        // The five themed screens each have their own colour; the other four share the app's.
        assertEquals(6, primaries.size)
    }

    private fun primaryColour(activity: Activity): Int {
        val value = TypedValue()
        activity.theme.resolveAttribute(R.attr.colorPrimary, value, true)
        return value.data
    }

    private fun collect(view: android.view.View, into: MutableList<MaterialButton>) {
        if (view is MaterialButton) into.add(view)
        if (view is android.view.ViewGroup) (0 until view.childCount).forEach { collect(view.getChildAt(it), into) }
    }
}
