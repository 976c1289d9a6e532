/*
 * Supplies the tab fragments for a pager: position 0 creates an ActiveDetailsFragment and position
 * 1 an InactiveDetailsFragment, while the tab count comes from the constructor.
 */
package com.brarinor.saintgobain.architectDashboard.activity.fragments

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class BaseArchitectListAdapter : FragmentPagerAdapter {

    private var totalTabs: Int = 0
    private val myContext: Context

    constructor(myContext: Context, fm: FragmentManager, totalTabs: Int) : super(fm) {
        this.myContext = myContext
        this.totalTabs = totalTabs
    }

    /**
     * Any position other than 0 or 1 reaches the !! on null and throws, so getCount must not
     * exceed 2.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                ActiveDetailsFragment()
            }
            1 -> {
                InactiveDetailsFragment()
            }
            else -> null
        }!!
    }

    override fun getCount(): Int {

        return totalTabs

    }

}
