/*
 * Maps a status word from the invoice submission onto the screen. Each known word hides progress;
 * "Success" then shows the submitted-data alert, while "Fail" and "Exception" both toast the
 * server error text with a leading space.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.widget.Toast
import com.brarinor.saintgobain.R

fun InvoiceAndProductDetailsActivity.handleNetworkResponse(response: String)
{
    // Any other string matches no branch, so the progress view stays as it was.
    when (response) {
        "Success" -> {
            shouldShowProgress(false)
            showAlertDialog(this, getString(R.string.data_submit_success))
        }
        "Fail" -> {
            shouldShowProgress(false)
            Toast.makeText(this, " " + getString(R.string.internal_server_error), Toast.LENGTH_SHORT).show()
        }

        "Exception" -> {
            shouldShowProgress(false)
            Toast.makeText(this, " " + getString(R.string.internal_server_error), Toast.LENGTH_SHORT).show()
        }
    }
}
