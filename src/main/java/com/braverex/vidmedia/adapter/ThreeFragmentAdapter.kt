/*
 * Supplies a ViewPager2 with three pages, returning the fragments handed to its constructor in
 * order rather than creating new ones.
 */
package com.braverex.vidmedia.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter

class ThreeFragmentAdapter(
    fragmentManager: FragmentManager,
    lifecycle: Lifecycle,
    private val fragment: Fragment,
    private val fragmentTwo: Fragment,
    private val fragmentThree: Fragment
) : FragmentStateAdapter(fragmentManager, lifecycle) {

    override fun getItemCount(): Int {

        return 3
    }

    override fun createFragment(position: Int): Fragment {

        // Any position outside 0 to 2 gets the first fragment.
        return when (position) {
            0 -> fragment
            1 -> fragmentTwo
            2 -> fragmentThree
            else -> fragment
        }
    }
}
