/*
 * Binds rewards into rows whose text lines are parsed from JSON stored on the reward. Sub-type 3
 * reads a transaction record from rewardCode. Every other sub-type reads card details from
 * rewardDetails. Each bind first blanks the text lines, then fills them only from complete values.
 * Parse failures are logged and never thrown out of the bind, so the image and terms link are
 * always set.
 */
package com.brarinor.saintgobain.dashboard.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.brarinor.apimodule.model.Reward
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.utils.LogUtils
import com.squareup.picasso.Picasso

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

class RewardsAdapter(val context: Context, val list: ArrayList<Reward>, val listener: OnItemClickListener) : RecyclerView.Adapter<RewardsAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_rewards, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reward = list[position]
        // A recycled row still shows the reward it held before, so each bind starts blank.
        holder.nameTextView.text = ""
        holder.nameTextView1.text = ""
        holder.nameTextView2.text = ""
        // This line is only hidden here. It becomes visible again only in the card branch, when
        // activation codes appear in the details.
        holder.nameTextView3.visibility = View.GONE

        try {
            // Sub-type 3 keeps a JSON object in rewardCode with the keys "transaction ref", "date"
            // and "amount". Malformed JSON or a missing key jumps to the outer catch. The text
            // views stay blank, but the image and terms link below still bind.
            if (reward.rewardSubType == 3) {
                val jsonObj = JSONObject(reward.rewardCode)
                // get returns any JSON value, and it is tested through toString. A JSON null reads
                // as the text "null", so it passes the emptiness check.
                val transactionRef = jsonObj.get("transaction ref")
                val date = jsonObj.get("date")
                val amount = jsonObj.get("amount")
                // The text views are only written when all three values are non-empty. Otherwise
                // they stay blank.
                if(!TextUtils.isEmpty(transactionRef.toString()) && !TextUtils.isEmpty(date.toString()) && !TextUtils.isEmpty(amount.toString())) {
                    holder.nameTextView.text = "Transaction: $transactionRef"
                    holder.nameTextView1.text = "Date: $date"
                    holder.nameTextView2.text = "Amount: $amount"
                }
            } else {
                // rewardDetails must be an object holding "carddetails". Inside that, the member
                // named by rewardIdentifier must be an array of card objects. For example, with
                // rewardIdentifier "A", the cards are read from {"carddetails":{"A":[...]}}.
                val details = JSONObject(reward.rewardDetails)
                val cardDetailsArray = details.getJSONObject("carddetails")
                val jsonArray = cardDetailsArray.getJSONArray(reward.rewardIdentifier)

                val size = jsonArray.length()
                // Each complete card overwrites the same three lines, so with several cards the
                // last complete one is shown. A bad card is caught inside the loop, and the cards
                // after it are still read.
                for (i in 0 until size) {
                    try {
                        val jsonObj = jsonArray.getJSONObject(i)
                        val cardNumber = jsonObj.getString("cardnumber")
                        val expiryDate = jsonObj.getString("expiry_date")
                        val pinOrUrl = jsonObj.getString("pin_or_url")
                        if (!TextUtils.isEmpty(cardNumber) && !TextUtils.isEmpty(expiryDate) && !TextUtils.isEmpty(pinOrUrl)) {
                            holder.nameTextView.text = "Card Number: $cardNumber"
                            holder.nameTextView1.text = "Expiry Date: $expiryDate"
                            holder.nameTextView2.text = "Pin: $pinOrUrl"
                        }

                        // The test searches the whole rewardDetails text, not this card. If any
                        // card has the key, every card is asked for it, and a card without it
                        // throws into the inner catch after its other lines are set.
                        if (reward.rewardDetails?.contains("activation_code")!!) {
                            val activationCode = jsonObj.getString("activation_code")
                            // The line is made visible before the emptiness check, so an empty
                            // code still shows the view, without new text.
                            holder.nameTextView3.visibility = View.VISIBLE
                            if (!TextUtils.isEmpty(activationCode)) {
                                holder.nameTextView3.text = "Activation: $activationCode"
                            }
                        }
                    } catch (e: JSONException) {
                        LogUtils.logException(e)
                    }
                }
            }
        } catch (e: JSONException) {
            LogUtils.logException(e)
        }

        try {
            // Picasso loads the image off the main thread and shows the placeholder until the load
            // finishes, or the same icon if the load fails. The catch covers errors raised while
            // the request is built.
            Picasso.get().load(reward.imageUrl).apply {
                placeholder(R.drawable.ic_local_activity_black_24dp)
                error(R.drawable.ic_local_activity_black_24dp)
            }.into(holder.iconImageView)
        } catch (e: Exception) {
            LogUtils.logException(e)
        }

        holder.tcTextView.paintFlags = holder.tcTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG // underline
        // Same terms link as the catalogue rows: HelpActivity receives IS_TC and this reward's
        // termsLink.
        holder.tcTextView.setOnClickListener {
            Intent(context, HelpActivity::class.java).putExtra("IS_TC", true).putExtra("URL", reward.termsLink).run {
                context.startActivity(this)
            }
        }
    }

    override fun getItemCount(): Int = list.size

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var iconImageView: AppCompatImageView = v.findViewById(R.id.iconImageView)
        var nameTextView: AppCompatTextView = v.findViewById(R.id.nameTextView)
        var tcTextView: AppCompatTextView = v.findViewById(com.saint.gobain.R.id.tcTextView)
        var nameTextView1: AppCompatTextView = v.findViewById(R.id.nameTextView1)
        var nameTextView2: AppCompatTextView = v.findViewById(R.id.nameTextView2)
        var nameTextView3: AppCompatTextView = v.findViewById(R.id.nameTextView3)
    }
}
