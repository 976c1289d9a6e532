/*
 * Binds architect request rows into a RecyclerView. Each row shows the username and phone number,
 * plus a pending label, a lock icon or an Unlock button chosen by the row's isLocked() text. Taps
 * go two ways: the button hands the architect ID to the listener when that listener is an
 * ActiveDetailsFragment, and the row itself opens details through the hosting
 * NewArchitectListActivity with the position and the type string. filterList swaps in a new
 * backing list, and after that, positions refer to the new list.
 */
package com.brarinor.saintgobain.architectDashboard.activity.fragments

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.brarinor.apimodule.model.ArchitectRequests
import com.brarinor.saintgobain.R

class ArchitectListAdapter (val context: Context, var list: ArrayList<ArchitectRequests>, val listener: OnItemClickListener, val type: String) :
    RecyclerView.Adapter<ArchitectListAdapter.ViewHolder>() {

    /**
     * Holds the five views of one row, found once when the row is created, so binding does no
     * lookups.
     */
    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

        var userNameTextView: AppCompatTextView = v.findViewById(R.id.usernameText)
        var contactNameTextView: AppCompatTextView = v.findViewById(R.id.contactNameText)
        var lockStatusImage: AppCompatImageView = v.findViewById(R.id.lockStatusImage)
        var statusTextView: AppCompatTextView = v.findViewById(R.id.statusTextView)
        var buttonView: AppCompatButton = v.findViewById(R.id.buttonView)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        // Inflated with attachToRoot false because the RecyclerView attaches the row itself.
        val v = LayoutInflater.from(parent.context).inflate(R.layout.architect_adapter_request_list, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {

        val architectsRequestModel = list[position]
        // A recycled row still shows the row it held before, so each bind starts from the layout's
        // state: no status, no lock image, no button.
        holder.statusTextView.text = ""
        holder.lockStatusImage.visibility = View.GONE
        holder.buttonView.visibility = View.GONE
        // Only the exact strings "No Status", "Locked" and "Unlocked" change the row; any other
        // value, null included, keeps the reset state set above.
        if (architectsRequestModel.isLocked() == "No Status") {

            holder.statusTextView.text = "Status: Pending"

        }
        if (architectsRequestModel.isLocked() == "Locked") {

            holder.lockStatusImage.visibility = View.VISIBLE
            holder.lockStatusImage.setBackgroundResource(R.drawable.lock_2)
            holder.buttonView.visibility = View.VISIBLE
            holder.buttonView.text = "Unlock"
        }
        if (architectsRequestModel.isLocked() == "Unlocked") {

            // INVISIBLE, unlike the GONE used for pending rows, keeps the button's space in the
            // layout.
            holder.buttonView.visibility = View.INVISIBLE
            holder.lockStatusImage.visibility = View.VISIBLE
            holder.lockStatusImage.setBackgroundResource(R.drawable.unlock_2)
        }
        holder.userNameTextView.text ="Username: "+ architectsRequestModel.getUserName()
        holder.contactNameTextView.text = "Contact Number: "+architectsRequestModel.getPhoneNumber()
        // A null architect ID makes the tap do nothing. Otherwise the ID goes to the lock call,
        // which only the active list makes.
        holder.buttonView.setOnClickListener {
            val architectID = architectsRequestModel.getArchitectID()
            if (architectID != null) {
                (listener as? ActiveDetailsFragment)?.callDashboardLockAPI(architectID)
            }
        }

        holder.itemView.setOnClickListener {
            val architectID = architectsRequestModel.getArchitectID()
            // context is cast without a check, so this adapter needs a NewArchitectListActivity as
            // its context. position is the index in the list shown at bind time, which after a
            // search is the filtered list.
            if (architectID != null) {
                (context as NewArchitectListActivity).callDetailsActivity(position, architectID, type)
            }
        }

    }
    override fun getItemCount() = list.size

    interface OnItemClickListener {

        fun onItemClick(position: Int)
    }
    /**
     * Keeps the given list itself, not a copy, and redraws every row.
     */
    fun filterList(filteredNames: ArrayList<ArchitectRequests>) {

        list = filteredNames
        notifyDataSetChanged()
    }
}
