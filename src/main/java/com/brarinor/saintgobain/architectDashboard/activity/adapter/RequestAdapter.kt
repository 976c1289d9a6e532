/*
 * Binds each Requests item to a row inflated from adapter_request_list, showing the site, service,
 * on-site contact and architect name. Tapping a row hands the bound position, the request's
 * request_id and the adapter's type to the host RequestListActivity. filterList swaps the backing
 * list and redraws every row.
 */
package com.brarinor.saintgobain.architectDashboard.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import com.brarinor.apimodule.model.Requests
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.architectDashboard.activity.RequestListActivity
import java.util.ArrayList

/**
 * The context must be a RequestListActivity, because row clicks cast it to that type.
 */
class RequestAdapter(val context: Context, var list: ArrayList<Requests>, val listener: OnItemClickListener,val type:String) : RecyclerView.Adapter<RequestAdapter.ViewHolder>() {

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var siteAddressTextView:AppCompatTextView = v.findViewById(R.id.siteAddress)
        var serviceTypeTextView: AppCompatTextView = v.findViewById(R.id.serviceTextView)
        var contactNameTextView: AppCompatTextView = v.findViewById(R.id.contactNameTextView)
        var architectNameTextView: AppCompatTextView = v.findViewById(R.id.architectNameTextView)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(viewGroup.context).inflate(R.layout.adapter_request_list, viewGroup, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val request: Requests = list[position]
          // A null or empty address, or the literal text "null", is overwritten with "N/A" in the
          // Requests object itself, so the item keeps "N/A" after this bind. Either branch then
          // shows the value after "Site: ".
          if (request.address==null || request.address==""||request.address == "null"){
              request.address="N/A"
              holder.siteAddressTextView.text = "Site: " + request.address
          }else {
              holder.siteAddressTextView.text = "Site: " + request.address
          }
            holder.serviceTypeTextView.text = "Service: " + request.service_name
            holder.contactNameTextView.text = "Onsite Person\nContact Name: " + request.contact_name
        holder.architectNameTextView.text ="Architect Name: "+ request.architect_name

        // The click handler captures request and position as they were at bind time. A row whose
        // request_id is null ignores taps.
        holder.itemView.setOnClickListener(object:View.OnClickListener{
            override fun onClick(view: View) {
                if(request.request_id!=null)
                    (context as RequestListActivity).callDetailsActivity(position, request.request_id,type)
            }
        })
    }

    /**
     * Stores the given list itself rather than a copy, then redraws all rows, since no per-item
     * change is known.
     */
    fun filterList(filteredNames: ArrayList<Requests>) {
        this.list = filteredNames
        notifyDataSetChanged()
    }

}
