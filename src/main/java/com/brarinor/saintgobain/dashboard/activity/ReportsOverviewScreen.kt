/*
 * Shows a menu of nine report buttons, each of which opens its own report activity. onCreate
 * inflates the layout, installs the toolbar as the action bar when the layout has one, and
 * registers the activity itself as the click listener for every button. All taps therefore go to
 * onClick, which picks the target activity by view id. The action bar menu offers a call item that
 * opens the dialer and an up arrow that acts like the back button.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar

import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.reportList.ActiveUserDetails
import com.brarinor.saintgobain.reportList.ContractorPointReport
import com.brarinor.saintgobain.reportList.EarnedDetailsReport
import com.brarinor.saintgobain.reportList.NonRegisteredDataReport
import com.brarinor.saintgobain.reportList.RedemptionReport
import com.brarinor.saintgobain.reportList.RegisteredDataReport
import com.brarinor.saintgobain.reportList.RejectedDataReport
import com.brarinor.saintgobain.reportList.TerritoryDetailsReport
import com.brarinor.saintgobain.reportList.UploadDataReport

class ReportsOverviewScreen : AppCompatActivity(),View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reports_overview_screen)

        //getting the toolbar from layout file
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            // Guarded by the null check above, so a layout without this toolbar skips the whole
            // block, including the title lookup.
            setSupportActionBar(findViewById(R.id.toolbarView))
            val actionBar = supportActionBar
            // Shows the up arrow, whose taps arrive in onOptionsItemSelected as android.R.id.home.
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(false)
            actionBar?.setDisplayShowHomeEnabled(false)
            val view = findViewById<TextView>(R.id.titleView)
            view.text = ""
        }

        // Every button shares this one listener. Adding a report means registering a button here
        // and adding a matching branch in onClick, and a button left out here never reaches
        // onClick.
        findViewById<Button>(R.id.territorySOReport).setOnClickListener(this)
        findViewById<Button>(R.id.activeUserReport).setOnClickListener(this)
        findViewById<Button>(R.id.uploadData).setOnClickListener(this)

        findViewById<Button>(R.id.rejectData).setOnClickListener(this)
        findViewById<Button>(R.id.registeredData).setOnClickListener(this)
        findViewById<Button>(R.id.nonRegisteredData).setOnClickListener(this)

        findViewById<Button>(R.id.contractorPoints).setOnClickListener(this)
        findViewById<Button>(R.id.redemptionReport).setOnClickListener(this)
        findViewById<Button>(R.id.earnedDetails).setOnClickListener(this)

    }

    override fun onClick(v: View?) {
        // A null view gives a null id, which matches no branch, as does any unlisted id, so such
        // taps are ignored.
        when(v?.id){
            com.saint.gobain.R.id.territorySOReport->{
                startActivity(Intent(this,TerritoryDetailsReport::class.java));
            }
            com.saint.gobain.R.id.activeUserReport->{
                startActivity(Intent(this,ActiveUserDetails::class.java));
            }
            com.saint.gobain.R.id.uploadData->{
                startActivity(Intent(this,UploadDataReport::class.java));
            }
            com.saint.gobain.R.id.rejectData->{
                startActivity(Intent(this,RejectedDataReport::class.java));
            }
            com.saint.gobain.R.id.registeredData->{
                startActivity(Intent(this,RegisteredDataReport::class.java));
            }
            com.saint.gobain.R.id.nonRegisteredData->{
                startActivity(Intent(this,NonRegisteredDataReport::class.java));
            }
            com.saint.gobain.R.id.contractorPoints->{
                startActivity(Intent(this,ContractorPointReport::class.java));
            }
            com.saint.gobain.R.id.redemptionReport->{
                startActivity(Intent(this,RedemptionReport::class.java));
            }
            com.saint.gobain.R.id.earnedDetails->{
                startActivity(Intent(this,EarnedDetailsReport::class.java));
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_call -> {
                // ACTION_DIAL only opens the dialer with the number filled in, and the user still
                // has to place the call, so no call permission is needed.
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                startActivity(intent)
                return true
            }
            android.R.id.home -> {
                // The up arrow is treated as back, leaving this screen the same way the system
                // back button does.
                onBackPressed()
                return true
            }
        }

        // Any item not handled above goes to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
