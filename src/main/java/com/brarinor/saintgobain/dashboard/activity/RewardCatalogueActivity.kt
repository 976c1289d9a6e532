/*
 * Hosts a two-tab screen whose ViewPager pages come from CombinedAdapter. The tabs are added
 * first, so the tab count passed to the adapter is two, and that becomes its page count. Two
 * listeners then keep the selected tab and the shown page in step in both directions.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager

import com.google.android.material.tabs.TabLayout
import com.brarinor.saintgobain.R

class RewardCatalogueActivity : AppCompatActivity() {
    var tabLayout: TabLayout? = null
    var viewPager: ViewPager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reward_catalogue)
        tabLayout = findViewById(R.id.tabLayout)
        viewPager = findViewById(R.id.viewPager)
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Catalogue"))
        tabLayout!!.addTab(tabLayout!!.newTab().setText("Rewards"))
        tabLayout!!.setTabGravity(TabLayout.GRAVITY_FILL)

        // Create an adapter that knows which fragment should be shown on each page
        val adapter: CombinedAdapter = CombinedAdapter(this, supportFragmentManager, tabLayout!!.getTabCount())
        // The page count comes from getTabCount, so adding a tab here also needs a matching case
        // in CombinedAdapter.getItem.
        viewPager!!.setAdapter(adapter)

        // This swipelistener allows for normal swipe gestures to move between tabs
        val swipeListener: ViewPager.OnPageChangeListener = TabLayout.TabLayoutOnPageChangeListener(tabLayout)
        // Swiping updates the selected tab, and the tab listener below handles the other
        // direction, from a tab tap to a page.
        viewPager!!.addOnPageChangeListener(swipeListener)
        tabLayout!!.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                // Tab position equals page index because the tabs are added in the order
                // CombinedAdapter maps positions, with 0 for Catalogue and 1 for Rewards.
                viewPager!!.setCurrentItem(tab.getPosition())
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
    }
}
