/*
 * Shows the outcome of a code verification from a VerifyCode parcelable passed under "CODES". It
 * fills in the earned and total point counts, then builds one row per code, marking a code with a
 * cross when it earned zero points and with a tick otherwise. Three cards each open another
 * screen, pass a "comefrom" marker through the shared bundle field and finish this one. The action
 * bar offers a dial action and up-navigation.
 */
package com.brarinor.saintgobain.dashboard.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import com.brarinor.apimodule.model.VerifyCode
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.utils.LogUtils

class VerifiedCodesActivity : AppCompatActivity() {

    /**
     * One bundle is shared by all three card listeners; each writes "comefrom" just before
     * starting its screen, so the value sent is always the one that card set.
     */
    val bundle: Bundle = Bundle()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verified_codes)

        val myToolbar = findViewById<Toolbar>(R.id.toolbarView)
        if (myToolbar != null) {
            setSupportActionBar(myToolbar)
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            val titleView = findViewById<TextView>(R.id.titleView)
            titleView.text = getString(R.string.verified_codes)
        }


        // A missing "CODES" extra or a null result list makes a `!!` throw, which is logged here
        // and leaves the screen partly filled. The card listeners below sit outside this try, so
        // they are attached either way.
        try {
            val verifyCodesResponse = intent.getParcelableExtra<VerifyCode>("CODES")

            val totalEarnedView = findViewById<TextView>(R.id.totalEarnedView)
            totalEarnedView.text = verifyCodesResponse!!.pointsEarned.toString()

            val totalPointsView = findViewById<TextView>(R.id.totalPointsView)
            totalPointsView.text = verifyCodesResponse.totalPoints.toString()


            // Clears whatever rows the layout already holds, so the list shows only the codes from
            // this response; a failure to clear is ignored.
            try {
                findViewById<LinearLayout>(R.id.codesView).removeAllViews()
            } catch (e: Exception) {

            }
            // Each row is inflated with a null parent, so the layout_ attributes on the row's root
            // are not applied before addView gives it the LinearLayout's default params.
            verifyCodesResponse.result!!.listIterator().forEach {
                val codesView = LayoutInflater.from(this).inflate(R.layout.adapter_verified_codes, null)
                val iconImageView = codesView.findViewById<AppCompatImageView>(R.id.iconImageView)
                val codeTextView: TextView = codesView.findViewById<AppCompatTextView>(R.id.codeTextView)
                val pointsTextView: TextView = codesView.findViewById<AppCompatTextView>(R.id.pointsTextView)

                codeTextView.text = it.pin
                pointsTextView.text = it.points.toString()
                // Zero points marks a rejected code: a pin worth 0 gets the close icon on
                // background_close, while a pin worth 50 gets the done icon on background_ok.
                if (it.points == 0L) {
                    iconImageView.setImageResource(R.drawable.ic_close_black_24dp)
                    iconImageView.setBackgroundResource(R.drawable.background_close)
                } else {
                    iconImageView.setImageResource(R.drawable.ic_done_black_24dp)
                    iconImageView.setBackgroundResource(R.drawable.background_ok)
                }
                findViewById<LinearLayout>(R.id.codesView).addView(codesView)
            }
        } catch (e: Exception) {
            LogUtils.logException(e)
        }

        // Each card starts its target and then finishes this screen, so pressing back there does
        // not return to these results.
        findViewById<CardView>(R.id.viewPointsCardView).setOnClickListener {
            bundle.putString("comefrom", "verifiedcode")
            val intent = Intent(this, ViewPointsActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }

        findViewById<CardView>(R.id.redeemedRewardCardView).setOnClickListener {
            bundle.putString("comefrom", "catalougue")
            val intent = Intent(this, CatalogueActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }

        findViewById<CardView>(R.id.voucherRewardCardView).setOnClickListener {
            bundle.putString("comefrom", "reward")
            val intent = Intent(this, RewardsActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * The call item opens the dialer with the number filled in but does not place the call, so it
     * needs no call permission. Home acts as back. Handled items return true, and others go to the
     * superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:18005550199")
                startActivity(intent)
            }

            android.R.id.home -> {
                onBackPressed()
            }

            else -> {
                return super.onOptionsItemSelected(item)
            }
        }

        return true
    }

}
