package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.widget.Toast

import com.brarinor.saintgobain.R

/**
 * Maps the result tag to feedback. "Success" shows the update dialog, while "Fail" and "Exception"
 * show the same toast. Any other value does nothing, and null throws.
 */
fun RejectedRequestDetailsActivity.handleNetworkCallResult(response: String?) {
    when(response!!){
        "Success"-> {
            shouldShowProgress(false)
            showAlertDialog(this,getString(R.string.invoice_update_success))
        }
        "Fail"-> {
            shouldShowProgress(false)
            // The leading space is part of the toast text.
            Toast.makeText(this, " " + getString(R.string.internal_server_error), Toast.LENGTH_SHORT).show()

        }
        "Exception"->{
            shouldShowProgress(false)
            Toast.makeText(this, " " + getString(R.string.internal_server_error), Toast.LENGTH_SHORT).show()

        }
    }
}
