/*
 * Removes one line-item row when its minus icon is tapped, detaching the row from the activity's
 * productLayout. The row's amount field, spinner and line item id move from the activity's
 * existing lists to its save lists. The shared product count drops by one.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner

class RemoveProductClickListener(
        private val parent: RequestedServiceDetailsListener<*>,
        private val productValue: EditText,
        private val spinner: Spinner,
        private val lineItemUuid: String,
        private val linLayout: LinearLayout,
        private val removeProduct: ImageView
) : View.OnClickListener {
    override fun onClick(view: View?) {
        // This companion count is set to the number of loaded line items when the rows are built,
        // so it tracks how many rows remain on screen.
        RejectedRequestDetailsActivity.productLimitCount--
        parent.activity.allEdsSave.add(productValue)
        parent.activity.allSpinnerSave.add(spinner)
        parent.activity.allItemUuidSave.add(lineItemUuid)
        // Children are detached first, then the row itself leaves productLayout.
        linLayout.removeView(removeProduct)
        linLayout.removeView(productValue)
        linLayout.removeView(spinner)
        parent.activity.productLayout!!.removeView(linLayout)
        // Removal from the existing lists is by value, which keeps those three lists in step with
        // each other.
        parent.activity.allEdsExisting.remove(productValue)
        parent.activity.allSpinnerExisting.remove(spinner)
        parent.activity.allItemUuidExisting.remove(lineItemUuid)
    }

}
