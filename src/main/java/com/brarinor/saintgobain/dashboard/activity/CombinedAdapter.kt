package com.brarinor.saintgobain.dashboard.activity

import android.content.Context

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

/**
 * Positions 0 and 1 map to the catalogue and rewards tabs. Any other position throws at null!!, so
 * totalTabs must stay at 2 or less.
 */
class CombinedAdapter(val myContext: Context, fm: FragmentManager, internal var totalTabs: Int) : FragmentPagerAdapter(fm) {
    override fun getItem(i: Int): Fragment {
        // when the specified position comes to show the specified tab
        when (i) {
            0 //catalogue
            -> return CatalogueFragment()
            1 //rewards
            -> return RewardFragment()
        }
        return null!!
    }

    override fun getCount(): Int {
        // Total number of tabs
        return totalTabs
    }

}
