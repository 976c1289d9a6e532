/*
 * onCreate adds the two tabs before building the pager adapter from tabLayout.tabCount, then links
 * pager and tabs both ways: swiping selects the matching tab and tapping a tab moves the page.
 * callDetailsActivity opens ArchitectProfileActivity with position, architectId and type extras,
 * and the add button opens the registration screen. Any return from a stopped state recreates the
 * activity, which rebuilds both tab fragments.
 */
package com.brarinor.saintgobain.architectDashboard.activity.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.architectDashboard.activity.ArchitectNewRegistrationActivity
import com.brarinor.saintgobain.architectDashboard.activity.ArchitectProfileActivity

/**
 * The executive's architects in two tabs, active and inactive, each a fragment of
 * BaseArchitectListAdapter. A row opens that architect's profile; the button registers a new one.
 */
class NewArchitectListActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_architect_list)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbarView))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<TextView>(R.id.titleView).text = getString(R.string.architects)

        val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
        val viewPager = findViewById<ViewPager>(R.id.viewPager)
        // Tab order matches BaseArchitectListAdapter: 0 is active and 1 is inactive.
        tabLayout.addTab(tabLayout.newTab().setText("Active"))
        tabLayout.addTab(tabLayout.newTab().setText("Inactive"))
        tabLayout.tabGravity = TabLayout.GRAVITY_FILL
        // The tabs must exist first, because tabCount is read here and is 2 at this point.
        viewPager.adapter = BaseArchitectListAdapter(this, supportFragmentManager, tabLayout.tabCount)
        // One listener per direction; dropping either leaves swipes and tab taps out of step.
        viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabLayout))
        tabLayout.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(viewPager))

        findViewById<AppCompatButton>(R.id.addArchitectButton).setOnClickListener {
            startActivity(Intent(this, ArchitectNewRegistrationActivity::class.java))
        }
    }

    /**
     * Coming back from the registration or a profile, the tabs load their lists again.
     */
    override fun onRestart() {
        super.onRestart()
        // This runs on every restart, including a return from the dialer or any other app, not
        // only from the two screens named above.
        recreate()
    }

    fun callDetailsActivity(position: Int, architectId: Int, type: String) {
        val intent = Intent(this, ArchitectProfileActivity::class.java)
        intent.putExtra("position", position)
        intent.putExtra("architectId", architectId)
        intent.putExtra("type", type)
        startActivity(intent)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                // The up arrow behaves exactly like Back and finishes this screen.
                onBackPressed()
                true
            }
            R.id.action_call -> {
                // This is the same dialer intent as the home screen, opening with the contact
                // number filled in.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
