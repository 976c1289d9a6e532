/*
 * Binds catalogue rewards into rows that show a name, a points line, an image, a checkbox and an
 * underlined terms link. Each row's checkbox state is stored in itemStateArray under the reward's
 * id, not under its row position. Because of that, a ticked reward stays ticked when rows are
 * recycled or when filterList swaps in another list. Every bind copies the stored state back into
 * the checkbox. A tap on the checkbox flips that stored state and redraws the list.
 */
package com.brarinor.saintgobain.dashboard.adapter

import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox

import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView

import com.brarinor.apimodule.model.Catalogue
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.settings.activity.HelpActivity
import com.brarinor.saintgobain.utils.LogUtils
import com.squareup.picasso.Picasso

import java.util.ArrayList

class CatalogueAdapter(val context: Context, var list: ArrayList<Catalogue>, val listener: OnItemClickListener) : RecyclerView.Adapter<CatalogueAdapter.ViewHolder>() {

    /**
     * Holds only the selected ids, each with the value true. Unticking deletes the key rather than
     * storing false, so a missing key means unchecked.
     */
    val itemStateArray = SparseBooleanArray()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.adapter_catalogue, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reward = list[position]
        holder.nameTextView.text = reward.rewardName
        holder.pointTextView.text = "Points: ${reward.rewardPoint}"

        try {
            Picasso.get().load(reward.imageUrl).apply {
                placeholder(R.drawable.ic_shopping_cart_black_24dp)
                error(R.drawable.ic_shopping_cart_black_24dp)
            }.into(holder.iconImageView)
        } catch (e: Exception) {
            LogUtils.logException(e)
        }

        // A recycled checkbox still shows its previous row's tick, so it is reset from the stored
        // state on every bind.
        holder.checkbox.isChecked = itemStateArray.get(reward.id.toInt(),false)

        holder.checkbox.setOnClickListener {
            // By the time this listener runs, the click has already toggled the box. The box is
            // then set explicitly from the stored state, so the view and the array cannot drift
            // apart.
            if (!itemStateArray.get(reward.id.toInt(),false)) {
                holder.checkbox.isChecked = true
                itemStateArray.put(reward.id.toInt(),true)
            } else {
                holder.checkbox.isChecked = false
                itemStateArray.delete(reward.id.toInt())
            }
            // Redraws every row, not just this one.
            notifyDataSetChanged()
        }

        // OR keeps any flags already set, and repeating it on a recycled row changes nothing.
        holder.tcTextView.paintFlags = holder.tcTextView.paintFlags or Paint.UNDERLINE_TEXT_FLAG // underline
        holder.tcTextView.setOnClickListener {
            // HelpActivity receives IS_TC as true, plus this reward's terms link under URL.
            Intent(context, HelpActivity::class.java).putExtra("IS_TC", true).putExtra("URL", reward.termsLink).run {
                context.startActivity(this)
            }
        }
    }

    override fun getItemCount(): Int = list.size

    interface OnItemClickListener {
        fun onItemClick(position: Int)
    }

    /**
     * The passed list becomes the adapter's list as is; it is not copied. Ticks survive the swap
     * because they are keyed by id.
     */
    fun filterList(filterdNames: ArrayList<Catalogue>) {
        this.list = filterdNames
        notifyDataSetChanged()
    }

    class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        var iconImageView: AppCompatImageView = v.findViewById(R.id.iconImageView)
        var nameTextView: AppCompatTextView = v.findViewById(R.id.nameTextView)
        var pointTextView: AppCompatTextView = v.findViewById(R.id.pointTextView)
        var checkbox : CheckBox = v.findViewById(R.id.checkbox)
        var tcTextView: AppCompatTextView = v.findViewById(com.saint.gobain.R.id.tcTextView)
    }
}
