/*
 * Shows verification history entries, one per row. Each entry's UTC timestamp is turned into local
 * display text. The labels and icon are chosen by the entry type. Credit entries show the PIN and
 * points earned, with a close icon when no points were earned. Debit entries show the coupon and
 * points redeemed. Tapping a row hands its position to VerificationHistoryActivity, so the
 * adapter's context must be that activity or the cast throws ClassCastException.
 */
package com.brarinor.saintgobain.dashboard.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.brarinor.apimodule.constants.ApiConstants
import com.brarinor.apimodule.model.VerificationHistory
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.dashboard.activity.VerificationHistoryActivity

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.TimeZone

class VerificationHistoryAdapter(val context: Context, val list: ArrayList<VerificationHistory>, val listener: OnItemClickListener) : RecyclerView.Adapter<VerificationHistoryAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_verification_history, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val history = list[position]

        // 'Z' is quoted, so it is matched as literal text; the time it marks is UTC, and it is
        // shown in the device's zone. parse throws ParseException if the timestamp does not match
        // this pattern.
        val inputFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
        // Without this line, the parser would treat the time as device-local and shift it by the
        // zone offset.
        inputFormat.timeZone = TimeZone.getTimeZone("UTC")
        // The pattern gives a two-digit day, a short month name, a four-digit year, and 12-hour
        // time with an AM/PM marker. It uses the device's default zone and locale.
        val outputFormat = SimpleDateFormat("dd-MMM-yyyy hh:mm a")
        val outputText = outputFormat.format(inputFormat.parse(history.timeStamp))
        holder.timeTextView.text = outputText

        // Only these two types set text and icons. Credit compares against
        // VERIFICATION_HISTORY_CREDIT, and debit against VERIFICATION_HISTORY_DEBIT.
        if (history.type == ApiConstants.VERIFICATION_HISTORY_CREDIT) {// Verifications
            holder.pinTextView.text = "PIN: ${history.pin}"
            holder.pointsTextView.text = "Points Earned: ${history.point}"

            // A credit worth zero points is shown as a failed verification. Any other amount,
            // including a negative one, gets the done icon.
            if(history.point == 0L) {
                holder.iconImageView.setImageResource(R.drawable.ic_close_black_24dp)
                holder.iconImageView.setBackgroundResource(R.drawable.background_close)
            } else {
                holder.iconImageView.setImageResource(R.drawable.ic_done_black_24dp)
                holder.iconImageView.setBackgroundResource(R.drawable.background_ok)
            }
        } else if (history.type == ApiConstants.VERIFICATION_HISTORY_DEBIT) {// Redeems
            holder.pinTextView.text = "Coupon: ${history.description}"
            holder.pointsTextView.text = "Points Redeemed: ${history.point}"
            // Redeems always show the done icon, whatever the points.
            holder.iconImageView.setImageResource(R.drawable.ic_done_black_24dp)
            holder.iconImageView.setBackgroundResource(R.drawable.background_ok)
        }

        // The listener captures the position this row was bound at, and passes it to
        // callDetailsActivity.
        holder.itemView.setOnClickListener {
            (context as VerificationHistoryActivity).callDetailsActivity(position)
        }
    }

    override fun getItemCount(): Int = list.size

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * Each view is looked up once per inflated row and reused on every later bind.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var iconImageView: AppCompatImageView = v.findViewById(R.id.iconImageView)
        var timeTextView: AppCompatTextView = v.findViewById(R.id.timeTextView)
        var pinTextView: AppCompatTextView = v.findViewById(R.id.pinTextView)
        var pointsTextView: AppCompatTextView = v.findViewById(R.id.pointsTextView)
    }
}
