/*
 * Parses the service-request detail response and fills the rejected-request screen with contact
 * fields, the first invoice's values and one editable row per line item. It also stores the
 * invoice id, cached invoice fields and upload URL on the activity, and ShowDynamicValuesRequest
 * later reads the id back as finalInvoiceId. Each row pairs a spinner backed by the activity's
 * dataAdapter with a numeric amount field and a minus icon. The row's views and line item id are
 * added to the activity's existing lists, and a RemoveProductClickListener moves them to the save
 * lists on tap. Touch is restored and progress hidden both after a parse and on JSON failure.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.annotation.SuppressLint
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.android.volley.Response
import com.google.android.material.textfield.TextInputEditText
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.utils.DialogUtils

import org.json.JSONException
import org.json.JSONObject

class RequestedServiceDetailsListener<T>(val activity: RejectedRequestDetailsActivity) : Response.Listener<String> {

    @SuppressLint("RestrictedApi")
    override fun onResponse(response: String?) {
        try {
            // A malformed body throws JSONException here and is handled by the catch below.
            val rootObject = JSONObject(response)
            // Touch input is restored as soon as the body parses, before the status is checked.
            activity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            // Only a "SUCCESS" status fills the screen; any other shows the server's message.
            if (rootObject.getString("status") == "SUCCESS") {
                activity.shouldShowProgress(false)
                val `object` = rootObject.getJSONObject("result")
                // An empty result object shows the generic server error dialog instead of filling
                // any field.
                if (`object` == null || `object`.length() == 0) {
                    activity.window.clearFlags(
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    )
                    activity.shouldShowProgress(false)
                    DialogUtils.showAlertDialog(activity, activity.getString(R.string.internal_server_error), true)
                } else {
                    // Each field uses getString, so a missing key throws and ends in the catch,
                    // leaving the fields already set on screen.
                    val serviceName: TextView = activity.findViewById<TextView>(R.id.service_name)!!
                    serviceName.text = `object`.getString("service_name")
                    val contactName = activity.findViewById<TextView>(R.id.contact_name)!!
                    contactName.text = `object`.getString("contact_name")
                    val contactNumber = activity.findViewById<TextView>(R.id.contact_number)!!
                    contactNumber.text = `object`.getString("contact_number")
                    val architectName = activity.findViewById<TextView>(R.id.architect_name)!!
                    architectName.text = `object`.getString("architect_name")
                    val addressField = activity.findViewById<TextView>(R.id.address_value)!!
                    addressField.text = `object`.getString("address")
                    val pincodeField = activity.findViewById<TextView>(R.id.pin_code_value)!!
                    pincodeField.text = `object`.getString("pincode")
                    val invoiceArray = `object`.getJSONArray("invoice_details")

                    // Only the first invoice is used. For example, userId "u1" and invoice uuid
                    // "i9" give ".../executive/u1/uploadInvoice/i9".
                    if (invoiceArray.length() != 0) {
                        // This value is sent later as invoice_uuid by ShowDynamicValuesRequest.
                        activity.finalInvoiceId = invoiceArray.getJSONObject(0).getString("invoice_uuid").toString()
                        activity.postUploadInvoiceUrl = ("https://invoice-api.example/prod/architect/sga/executive/"
                                + activity.userId + "/uploadInvoice/" + activity.finalInvoiceId)
                    }

                    // The same array is read a second time; with no invoices the invoice section
                    // is hidden and no product rows are built.
                    val jsonArray = `object`.getJSONArray("invoice_details")
                    if (jsonArray == null || jsonArray.length() == 0) {
                        val invoiceLayout = activity.findViewById<LinearLayout>(R.id.invoiceDetails)!!
                        invoiceLayout.visibility = View.GONE
                    } else {
                        // Only the first invoice's values are cached on the activity and copied
                        // into the form fields.
                        activity.invoiceIdNew = jsonArray.getJSONObject(0).getString("invoice_id").toString()
                        activity.invoiceAmountNew = jsonArray.getJSONObject(0).getString("invoice_amount").toString()
                        activity.invoiceDateNew = jsonArray.getJSONObject(0).getString("invoice_date").toString()
                        activity.retailerNameNew = jsonArray.getJSONObject(0).getString("retailer_name").toString()
                        activity.customerCodeNew = jsonArray.getJSONObject(0).getString("customer_code").toString()

                        activity.findViewById<TextInputEditText>(R.id.invoiceIdView)!!.setText(activity.invoiceIdNew)
                        activity.findViewById<TextInputEditText>(R.id.invoiceAmountView)!!.setText(activity.invoiceAmountNew)
                        // Only the first 10 characters of the date are shown; a shorter value
                        // throws.
                        activity.findViewById<TextInputEditText>(R.id.DateView)!!.setText(activity.invoiceDateNew!!.substring(0, 10))
                        activity.findViewById<TextInputEditText>(R.id.retailerNameView)!!.setText(activity.retailerNameNew)
                        activity.findViewById<TextInputEditText>(R.id.customerCodeView)!!.setText(activity.customerCodeNew)

                        // A JSON null comes back from getString as the text "null", so in that
                        // case the remark view keeps its current text.
                        if (jsonArray.getJSONObject(0).getString("invoice_remarks").toString() != "null") {
                            val remarkError = activity.findViewById<TextView>(R.id.remark_error)!!
                            remarkError.text = jsonArray.getJSONObject(0).getString("invoice_remarks").toString()
                        }

                        val jsonLineItems = jsonArray.getJSONObject(0).getJSONArray("line_items")

                        val length = jsonLineItems.length()
                        // Reset to the number of loaded items; RemoveProductClickListener lowers
                        // it for each removed row.
                        RejectedRequestDetailsActivity.productLimitCount = length
                        println("length $length")
                        for (j in 0 until length) {
                            val linLayout = LinearLayout(activity)
                            linLayout.orientation = LinearLayout.HORIZONTAL
                            // The weights 0.8 and 1.2 add up to this sum of 2, giving the spinner
                            // 40% and the amount field 60% of the row, since both widths are 0.
                            linLayout.weightSum = 2f
                            //Create parameters
                            val param = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.MATCH_PARENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            linLayout.layoutParams = param
                            // The margin still applies after assignment because the row holds this
                            // same params object.
                            param.setMargins(0, 0, 0, 40)

                            val spinner = Spinner(activity)

                            spinner.background = ContextCompat.getDrawable(activity, R.drawable.rectangle_edit_text_spinner)
                            spinner.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.8f)

                            val productValue = EditText(activity)
                            val param1 = LinearLayout.LayoutParams(
                                    0,
                                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.2f
                            )
                            productValue.layoutParams = param1
                            param1.setMargins(20, 0, 0, 0)

                            // The spinner selects the position that getIndex returns for this
                            // item's product name within dataAdapter.
                            val index = activity.getIndex(jsonLineItems.getJSONObject(j).getString("product_name").toString())
                            spinner.adapter = activity.dataAdapter
                            spinner.setSelection(index)

                            productValue.setText("" + jsonLineItems.getJSONObject(j).getString("product_value").toString())
                            productValue.textSize = 16f
                            productValue.hint = "Product value"
                            productValue.background = ContextCompat.getDrawable(activity, R.drawable.rectangle_edit_text)
                            // Numeric input type limits the keyboard to digits.
                            productValue.inputType = InputType.TYPE_CLASS_NUMBER

                            // The line item id ties this row to the server's item and moves with
                            // the views between the existing and save lists.
                            val lineItemUuid = "" + jsonLineItems.getJSONObject(j).getString("line_item_id").toString()


                            val removeProduct = ImageView(activity)
                            removeProduct.setBackgroundResource(R.drawable.ic_minus_24dp)
                            val params3 = LinearLayout.LayoutParams(
                                    LinearLayout.LayoutParams.WRAP_CONTENT,
                                    LinearLayout.LayoutParams.WRAP_CONTENT
                            )
                            removeProduct.layoutParams = params3
                            params3.gravity = Gravity.CENTER

                            linLayout.addView(spinner)
                            linLayout.addView(productValue)
                            linLayout.addView(removeProduct)

                            // The three lists are appended in step, so one index refers to one
                            // row's field, spinner and id.
                            activity.allEdsExisting.add(productValue)
                            activity.allSpinnerExisting.add(spinner)
                            activity.allItemUuidExisting.add(lineItemUuid)
                            activity.productLayout!!.addView(linLayout)
                            // Unlike productLimitCount, count is raised per built row and is not
                            // lowered by RemoveProductClickListener.
                            activity.count++

                            removeProduct.setOnClickListener(
                                    RemoveProductClickListener(this, productValue, spinner, lineItemUuid, linLayout, removeProduct)
                            )
                        }
                    }

                }// else block ends here
            } else {
                // A non-SUCCESS status shows the server's message; if that key is missing,
                // getString throws and the catch shows the generic error.
                activity.shouldShowProgress(false)
                DialogUtils.showAlertDialog(activity, rootObject.getString("message"), true)
            }
        } catch (je: JSONException) {
            // Any JSON failure ends here, including a key missing partway through filling the
            // screen.
            je.printStackTrace()
            activity.window.clearFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
            )
            activity.shouldShowProgress(false)
            DialogUtils.showAlertDialog(activity, activity.getString(R.string.unable_request_error), true)
        }

    }

}
