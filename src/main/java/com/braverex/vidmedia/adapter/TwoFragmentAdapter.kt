/*
 * Supplies a ViewPager2 with two pages, handing back the two fragments passed in rather than
 * building new ones.
 */
package com.braverex.vidmedia.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class TwoFragmentAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    val fragment: Fragment,
    private val fragmentTwo: Fragment
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int {

        return 2
    }

    override fun createFragment(position: Int): Fragment {

        // Position 0, and any position other than 1, returns the first fragment.
        return when (position) {
            0 -> fragment
            1 -> fragmentTwo
            else -> fragment
        }
    }
}
