/*
 * Records an architect request's invoice: its header fields, product rows with values, and a photo
 * of the invoice, then sends them to the gateway in three steps. onCreate fetches the product
 * catalogue, which the adapter behind every added row needs, and blocks touches until that request
 * ends. Submitting validates the form and posts the invoice as JSON; the returned invoice id
 * selects an upload endpoint that returns a presigned form, and an OkHttp coroutine posts the
 * image to it. The image path, the parallel row lists and the presigned fields are activity
 * fields, each filled by one step and read by a later one.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Typeface
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.provider.Settings
import android.text.InputType
import android.text.TextUtils
import android.util.Base64
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.brarinor.saintgobain.ArchitectDashboardMainActivity
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.compressImageFile

import io.reactivex.disposables.CompositeDisposable

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlin.coroutines.CoroutineContext

import kotlinx.android.synthetic.main.activity_invoice_product_info.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Screen that collects one invoice for the request id it is started with. It handles its own
 * button clicks and is its own coroutine scope, so coroutines it launches end when the activity is
 * destroyed.
 */
class InvoiceAndProductDetailsActivity : AppCompatActivity(), View.OnClickListener, CoroutineScope {

    /**
     * Taken from the "request_id" intent extra in onCreate and sent as request_id in the invoice
     * body.
     */
    var requestId: String = ""
    var getProductsUrl: String = ""
    /**
     * The user's API key, sent as the x-api-key header on every Volley request here.
     */
    var strHeader: String = ""
    var productCode: String = ""
    var postInvoiceDetailsUrl: String = ""
    var dataAdapter: ArrayAdapter<String>? = null

    /**
     * Next id to give a product row; showLayouts hands it to the row's spinner, edit text and
     * remove icon, then increments it.
     */
    var rowId = 1
    var layout: LinearLayout? = null
    /**
     * One value field per visible product row, in the order the rows were added; entry n belongs
     * to the same row as allSpinner entry n.
     */
    var allEds: MutableList<EditText> = ArrayList()
    /**
     * One product spinner per visible product row, aligned by index with allEds; both lists gain
     * and lose entries together.
     */
    var allSpinner: MutableList<Spinner> = ArrayList()
    var postUploadInvoiceUrl: String = ""
    /**
     * Invoice id returned by the invoice-details POST; it is the last path segment of
     * postUploadInvoiceUrl.
     */
    var finalInvoiceId: String = ""

    private val TAG = "tag"
    private val CAMERA = 1
    private val GALLERY = 2
    private var imageFilePath: String = ""
    private var createFileImagePath: String = ""

    var postImage: String = ""
    /**
     * uploadUrl and the fields after it are filled by callToUploadInvoiceApi from the upload
     * response and read by networkCallHelper as the parts of the multipart form; they stay empty
     * until that response arrives.
     */
    var uploadUrl: String = ""
    var contentType: String = ""
    var imageKey: String = ""
    var aclKey: String = ""
    var bucket: String = ""
    var xAmzAlgorithm: String = ""
    var xAmzCredential: String = ""
    var xAmzDate: String = ""
    var xAmzSecurityToken: String = ""
    var policy: String = ""
    var xAmzSignature: String = ""

    /**
     * Points first at the capture file created by setImageUri, then, after handleImageRequest, at
     * the file that will be shown and uploaded.
     */
    private var imageUri: Uri? = null

    /**
     * Local path of the chosen image; set by handleImageRequest and read as the file to upload by
     * networkCallHelper.
     */
    private var queryImageUrl: String = ""

    private var rotatedBitmap: Bitmap? = null

    /**
     * Filled in the same loop from the products response, so index i in productIdList is the id of
     * the name at index i in productNamesList and in the adapter built on it.
     */
    var productIdList: ArrayList<String>? = null
    var productNamesList: ArrayList<String>? = null

    private val tag: String = InvoiceAndProductDetailsActivity::class.java.simpleName

    var mDay = 0
    var mMonth = 0
    private var mYear = 0

    /**
     * Main-thread scope owned by this activity; the coroutineContext below exposes it, so plain
     * launch calls run on the main thread and onDestroy's cancel() stops them.
     */
    private val mainScope = MainScope()

    override val coroutineContext: CoroutineContext
        get() = mainScope.coroutineContext

    /**
     * Set true once handleImageRequest has a non-empty image path; showDynamicValues refuses to
     * submit while it is false, even though nothing has been sent yet.
     */
    private var isImageUploaded = false
    /**
     * Absolute path of the capture target written by setImageUri; used as the image path when the
     * picker returns no data URI.
     */
    private var imgPath: String? = ""

    /**
     * HTTP client for the multipart upload to the presigned URL, which goes through OkHttp rather
     * than the Volley queue.
     */
    private var client = OkHttpClient()
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()

    var userId: Long = 0
    /**
     * Returns true only if camera, write-storage and read-storage are all granted. Otherwise it
     * asks for just the missing ones under REQUEST_ID_MULTIPLE_PERMISSIONS and returns false, and
     * the flow continues in onRequestPermissionsResult.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val cameraPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
        val writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.CAMERA)
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Builds a chooser offering every gallery app and every camera app, each as its own
     * package-targeted intent. Each read of this property calls setImageUri, which recreates the
     * capture file and resets imageUri and imgPath.
     */
    private val pickImageIntent: Intent?
        get() {
            val intents: MutableList<Intent> = ArrayList()

            val galleryIntent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
            val getPhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The camera writes its photo to the file setImageUri prepares, which is why a capture
            // result carries no data URI.
            getPhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri())

            addIntentsToList(this, intents, galleryIntent)
            addIntentsToList(this, intents, getPhotoIntent)

            var pickImageIntent: Intent? = null
            // When no installed app handles either intent the list is empty and the property
            // yields null.
            if (intents.size > 0) {
                // The last collected intent becomes the chooser's main target and is removed so it
                // is not listed twice; the rest go in as extra initial intents. Example: two
                // gallery apps and one camera give a camera target plus two initial intents.
                pickImageIntent = Intent.createChooser(intents.removeAt(intents.size - 1),
                        getString(R.string.select_capture_image))

                pickImageIntent!!.putExtra(Intent.EXTRA_INITIAL_INTENTS, intents.toTypedArray<Parcelable>())
            }
            return pickImageIntent
        }

    /**
     * Turns a picker result into the image to submit: it settles queryImageUrl, points imageUri at
     * that file, marks the image as chosen and previews it in product_image. The work runs in a
     * main-thread coroutine with the progress view shown, and any failure hides progress.
     */
    private fun handleImageRequest(data: Intent?) {
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            shouldShowProgress(false)
        }

        // The exception handler hides progress for errors that escape the try block below.
        GlobalScope.launch(Dispatchers.Main + handler) {

            progressView.visibility = View.VISIBLE

            try {
                // A null data URI means the camera wrote to the file from setImageUri, so the
                // stored imgPath is the image; a gallery pick returns the picked URI.
                if (data?.data == null) {
                    // An empty string stands in if imgPath is null; imageUri must still be the
                    // capture URI here, or the !! below throws and the catch shows the error
                    // toast.
                    queryImageUrl = imgPath ?: ""
                    this@InvoiceAndProductDetailsActivity.compressImageFile(queryImageUrl, false, imageUri!!)

                } else {

                    // Gallery branch: queryImageUrl becomes the path returned by compressImageFile
                    // for the picked URI.
                    imageUri = data.data
                    queryImageUrl = imageUri?.path!!
                    queryImageUrl = this@InvoiceAndProductDetailsActivity.compressImageFile(queryImageUrl, false, imageUri!!)

                }

                // From here on imageUri is a file URI for the path that will be uploaded.
                imageUri = Uri.fromFile(File(queryImageUrl))
                // Only a non-empty path counts as a chosen image; with an empty path the flag and
                // preview keep their previous state.
                if (queryImageUrl.isNotEmpty()) {
                    isImageUploaded = true
                    // Memory and disk caches are skipped so a new photo saved under the same file
                    // name is shown instead of a cached older one.
                    Glide.with(this@InvoiceAndProductDetailsActivity)
                            .asBitmap()
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .skipMemoryCache(true)
                            .load(queryImageUrl)
                            .into(product_image)
                }

                progressView.visibility = View.GONE

            } catch (e: Exception) {
                e.printStackTrace()
                shouldShowProgress(false)
                Toast.makeText(this@InvoiceAndProductDetailsActivity, getString(R.string.some_err), Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Sets up the toolbar and, only when a logged-in user exists, builds the invoice URL from the
     * user id, wires the buttons and starts loading products. With no user the buttons get no
     * listeners and nothing is fetched.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_invoice_product_info)

        // Toolbar setup runs only if the layout contains toolbarView.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById(R.id.toolbarView))
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
            supportActionBar?.setHomeButtonEnabled(true)
            supportActionBar?.setDisplayShowHomeEnabled(true)

            appLogo.visibility = View.GONE

            titleView.visibility = View.VISIBLE
            titleView.setTypeface(null, Typeface.BOLD)
            titleView.textSize = 20.0f
            titleView.setTextColor(Color.parseColor("#000000"))
            titleView.text = getString(R.string.invoice)
        }


        // The extra is required; starting this screen without "request_id" throws here.
        requestId = intent.getStringExtra("request_id")!!
        getProductsUrl = "https://gateway.example/prod/architect/sga/products"


        // The user id goes into the invoice URL and later into the upload URL, and the API key
        // goes into every request header.
        val user = UserHelper.getUser()
        if (user != null) {
            postInvoiceDetailsUrl = "https://gateway.example/prod/architect/sga/executive/" + user.userId + "/invoiceDetails"
            userId = user.userId
            strHeader = user.apiKey.toString()

            DateView.setOnClickListener(this)
            uploadInvoice.setOnClickListener(this)
            submitBtn.setOnClickListener(this)
            btnAddLayout.setOnClickListener(this)

            layout = findViewById(R.id.layout_horizontal)

            // Blocks all touches until loadSpinnerData's request ends; each branch of its
            // listeners clears the flag again.
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)

            // The lists below are assigned after the request is queued but before its response,
            // because Volley delivers responses on the main thread after onCreate has returned.
            shouldShowProgress(true)
            loadSpinnerData(getProductsUrl)

            // Fresh product and row lists, so rows and catalogue entries start empty each time the
            // screen is created.
            productIdList = ArrayList()
            productNamesList = ArrayList()
            allEds = ArrayList()
            allSpinner = ArrayList()
            // A new invoice starts with no product rows.
            productLimitCount = 0
        }
    }

    private fun choosePhotoFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY)
    }

    private fun selectCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            val photoFile = createImageFile()!!
            val photoURI = FileProvider.getUriForFile(this, "com.brarinor.saintgobain.fileprovider", photoFile)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(intent, CAMERA)
        }

    }

    private fun createImageFile(): File? {

        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
        val imageFileName = "SG_$timeStamp"

        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        var photoFile: File? = null
        try {
            photoFile = File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        imageFilePath = photoFile?.absolutePath.toString()
        return photoFile
    }


    private fun getEncoded64ImageStringFromBitmap(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val byteFormat = stream.toByteArray()
        val imgString = Base64.encodeToString(byteFormat, Base64.NO_WRAP)
        return imgString
    }

    /**
     * Handles the answer to checkAndRequestPermissions. Permissions not in this request were
     * already granted, so the map starts with all three marked granted and only the answered ones
     * are overwritten.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {

        if (requestCode == REQUEST_ID_MULTIPLE_PERMISSIONS) {
            // Example: if only CAMERA was requested and granted, the two storage entries keep
            // their preset granted value and the image flow continues.
            val perms = HashMap<String, Int>()
            perms[android.Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
            perms[android.Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
            perms[android.Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED

            // An empty result array means the request was interrupted; nothing happens then.
            if (grantResults.isNotEmpty()) {

                for (i in permissions.indices)
                    perms[permissions[i]] = grantResults[i]

                if (perms[android.Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED && perms[android.Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED && perms[android.Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED) {

                    // After a grant the upload goes on as it does when the permissions were held:
                    // through the chooser, whose result onActivityResult handles.
                    chooseImage()
                } else {
                    // If the system will still show a rationale for any of the three, the user may
                    // be asked again: OK re-requests and Cancel closes the screen. Otherwise
                    // "don't ask again" is in effect and only app settings can grant them.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.CAMERA) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.READ_EXTERNAL_STORAGE)) {
                        showDialogOK("Service Permissions are required for this app", DialogInterface.OnClickListener { dialog, which ->
                            when (which) {
                                DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()
                                DialogInterface.BUTTON_NEGATIVE ->
                                    finish()
                            }
                        })
                    } else {
                        explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?")
                    }
                }
            }
        }

    }

    /**
     * Positive and negative buttons share one listener, which tells them apart by the which
     * argument.
     */
    private fun showDialogOK(message: String, okListener: DialogInterface.OnClickListener) {
        AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK", okListener)
                .setNegativeButton("Cancel", okListener)
                .create()
                .show()
    }

    /**
     * Yes opens this app's system settings page; Cancel closes the screen.
     */
    private fun explain(msg: String) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
        dialog.setMessage(msg)
        dialog.setPositiveButton("Yes") { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }
        dialog.setNegativeButton("Cancel") { _, _ -> finish() }
        dialog.show()
    }

    /**
     * Fetches the product catalogue, fills the parallel id and name lists and builds dataAdapter,
     * which every product row's spinner shares. Any failure leaves dataAdapter null, so
     * btnAddLayout adds no rows.
     */
    private fun loadSpinnerData(url: String) {
        val requestQueue = MainController.requestQueue
        val stringRequest = object : StringRequest(Request.Method.GET, url,

                Response.Listener { response ->
                    try {

                        val jsonObject = JSONObject(response)
                        // Touches are re-enabled as soon as a response parses, before the status
                        // is checked.
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        shouldShowProgress(false)

                        // Status must equal "SUCCESS" exactly; any other value shows the server's
                        // message and builds no adapter.
                        if (jsonObject.getString("status") == "SUCCESS") {

                            val data = jsonObject.getJSONArray("result")

                            // Each result item must have id and product_name strings; a missing
                            // key throws JSONException and is shown as a request error.
                            for (i in 0 until data.length()) {
                                val dataObj = data.getJSONObject(i)
                                val id = dataObj.getString("id")
                                val productValue = dataObj.getString("product_name")
                                productIdList!!.add(id)
                                productNamesList!!.add(productValue)

                            }

                            // The adapter wraps productNamesList itself, so a spinner position
                            // equals the list index used by getRemarkCode.
                            dataAdapter = productNamesList?.let { ArrayAdapter(this, android.R.layout.simple_spinner_item, it) }
                            dataAdapter!!.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

                        } else {

                            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            DialogUtils.showAlertDialog(this, jsonObject.getString("message"));
                        }

                    } catch (e: JSONException) {
                        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this, getString(R.string.unable_request_error));
                        e.printStackTrace()
                    }
                },
                Response.ErrorListener { error ->
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error))
                    error.printStackTrace() }

        ) {
            // Every request sends the API key as x-api-key.
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headerMap = HashMap<String, String>()
                headerMap["x-api-key"] = strHeader
                return headerMap
            }
        }
        // 10 second timeout, one retry, backoff multiplier 1, so the retry also waits 10 seconds.
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
        requestQueue.add(stringRequest)
    }

    /**
     * Routes clicks from the four wired views by id: date field, upload button, submit button and
     * add-row button.
     */
    override fun onClick(v: View?) {

        if (v?.id == com.saint.gobain.R.id.DateView) {
            // The picker opens on today's date, and the chosen date is written into DateView as
            // year-month-day with zero-padded month and day.
            val c = Calendar.getInstance()
            mYear = c.get(Calendar.YEAR)
            mMonth = c.get(Calendar.MONTH)
            mDay = c.get(Calendar.DAY_OF_MONTH)

            val datePickerDialog = DatePickerDialog(this,
                    DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->

                        val newMonth: Int = monthOfYear + 1
                        val newYear = "" + year
                        val newDay = "" + dayOfMonth
                        // The picker's month is zero-based, hence the +1. Example: month index 2
                        // and day 5 give the parts 03 and 05.
                        val strDate = newYear + "-" + (if (newMonth < 10) {

                            "0$newMonth"
                        } else {
                            newMonth.toString()
                        })+ "-" + (if (dayOfMonth < 10) {

                            "0$newDay"
                        } else {
                            dayOfMonth.toString()
                        })

                        DateView.setText(strDate)

                    }, mYear, mMonth, mDay)

            datePickerDialog.show()

            val datePicker = datePickerDialog.datePicker
            // Set after show(); it stops dates after the current moment from being picked.
            datePicker.maxDate = System.currentTimeMillis()

        } else if (v?.id == com.saint.gobain.R.id.uploadInvoice) {

            // With all permissions held the chooser opens at once; otherwise
            // onRequestPermissionsResult opens it after a grant.
            if (checkAndRequestPermissions()) {
                chooseImage()
            }

        } else if (v?.id == com.saint.gobain.R.id.submitBtn) {
            showDynamicValues()

        } else if (v?.id == com.saint.gobain.R.id.btnAddLayout) {

            // productLimitCount lives in the companion object and onCreate resets it, so it counts
            // this screen's rows. It caps the screen at 10 product rows, and removing a row
            // decrements it. A row needs the product list, which a failed products request leaves
            // without an adapter.
            if (productLimitCount < 10 && dataAdapter != null) {
                productLimitCount += 1
                showLayouts()
            }
        }
    }

    private fun showPictureDialog() {

        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")

        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")

        pictureDialog.setItems(pictureDialogItems
        ) { dialog, which ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> selectCamera()
            }
        }

        pictureDialog.show()
    }

    /**
     * Maps a spinner position to the product id at the same index; the position must be within
     * productIdList.
     */
    private fun getRemarkCode(itemPositionInt: Int): String {
        return productIdList!![itemPositionInt]
    }

    /**
     * Validates the form and posts the invoice. Header fields are checked in a fixed order and
     * only the first empty one is flagged; then every product row needs a value, an image must be
     * chosen and at least one row must exist. A successful response chains into
     * callToUploadInvoiceApi.
     */
    private fun showDynamicValues() {

        // No network means no validation and no request, only the error dialog.
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }

        // Previous errors are cleared first so only the current first failure shows.
        invoiceIdView.error = null;
        invoiceAmountView.error = null;
        DateView.error = null;
        retailerNameView.error = null;
        customerCodeView.error = null;

        val strInvoiceId = invoiceIdView.text.toString().trim()
        val strInvoiceAmt = invoiceAmountView.text.toString().trim()
        val strDateView = DateView.text.toString().trim()
        val strRetailerName = retailerNameView.text.toString().trim()
        val strCustomerCode = customerCodeView.text.toString().trim()

        // Values are trimmed, so a field of spaces counts as empty.
        when {
            TextUtils.isEmpty(strInvoiceId) -> {
                invoiceIdView.error = getString(R.string.error_invoice_id)
                invoiceIdView.requestFocus()
                return
            }
            TextUtils.isEmpty(strInvoiceAmt) -> {
                invoiceAmountView.error = getString(R.string.error_invoice_amount)
                invoiceAmountView.requestFocus()
                return
            }
            TextUtils.isEmpty(strDateView) -> {
                DateView.error = getString(R.string.error_invoice_date)
                DateView.requestFocus()
                return
            }
            TextUtils.isEmpty(strRetailerName) -> {
                retailerNameView.error = getString(R.string.error_retailer_name)
                retailerNameView.requestFocus()
                return
            }
            TextUtils.isEmpty(strCustomerCode) -> {
                customerCodeView.error = getString(R.string.error_customer_code)
                customerCodeView.requestFocus()
                return
            }
        }

        // One {product_id, product_value} object per visible row, in row order.
        val jsonArray = JSONArray()
        val count = allEds.size

        // allEds and allSpinner have the same length and order because rows are added and removed
        // from both together.
        for (n in 0 until count) {
            val jsonObject = JSONObject()
            val id = allEds[n].id
            val selectedItem = allSpinner[n].selectedItem.toString()

            // The first row with an empty value stops the whole submit with a toast; no request is
            // sent.
            if (allEds[n].text.toString() == "") {
                Toast.makeText(this, "Please enter product value ", Toast.LENGTH_LONG).show()
                return
            }

            // The spinner's text is looked up again in the adapter, which returns the first
            // matching position, so two products with the same name both map to the first one's
            // id.
            productCode = getRemarkCode(dataAdapter!!.getPosition(selectedItem))
            jsonObject.put("product_id", productCode)
            jsonObject.put("product_value", allEds[n].text.toString())
            jsonArray.put(jsonObject)
        }

        println("json array after new details $jsonArray")

        // Checked after the rows, so a missing value is reported before a missing image.
        if (!isImageUploaded) {
            Toast.makeText(this, "Please upload invoice Image", Toast.LENGTH_LONG).show()
            return
        }

        // With all rows removed the array is empty and nothing is posted.
        if (jsonArray.length() == 0) {

            Toast.makeText(this, "Please add product", Toast.LENGTH_LONG).show()
        } else {
            shouldShowProgress(true)

            val requestQueue = MainController.requestQueue
            // POSTs the header fields and product array as a JSON body; the strings captured above
            // are read when Volley calls getBody.
            val stringRequest = object : StringRequest(Request.Method.POST, postInvoiceDetailsUrl,

                    Response.Listener { response ->
                        try {
                            val jsonObject = JSONObject(response)
                            shouldShowProgress(false)
                            // On success the returned invoiceId builds the upload-ticket URL, and
                            // the next step starts with progress still visible.
                            if (jsonObject.getString("status") == "SUCCESS") {

                                val data = jsonObject.getJSONObject("result")
                                finalInvoiceId = data.getString("invoiceId")

                                // The URL path is executive user id, then uploadInvoice, then the
                                // invoice id from this response.
                                postUploadInvoiceUrl = "https://gateway.example/prod/architect/sga/executive/" + userId + "/uploadInvoice/" + finalInvoiceId

                                callToUploadInvoiceApi()


                            } else {
                                DialogUtils.showAlertDialog(this, jsonObject.getString("message"))
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            shouldShowProgress(false)
                            DialogUtils.showAlertDialog(this, getString(R.string.unable_request_error))
                        }
                    },
                    Response.ErrorListener { error ->
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error))
                        error.printStackTrace()
                    }

            ) {
                @Throws(AuthFailureError::class)
                override fun getHeaders(): Map<String, String> {
                    val headerMap = HashMap<String, String>()
                    headerMap["x-api-key"] = strHeader
                    return headerMap
                }

                // Invoice fields and the selected products sent as one JSON body
                override fun getBody(): ByteArray {
                    val body = JSONObject()
                    body.put("request_id", requestId)
                    body.put("invoice_id", strInvoiceId)
                    body.put("invoice_amount", strInvoiceAmt)
                    body.put("invoice_date", strDateView)
                    body.put("retailer_name", strRetailerName)
                    body.put("customer_code", strCustomerCode)
                    body.put("products", jsonArray)
                    return body.toString().toByteArray(Charsets.UTF_8)
                }

                // Marks the getBody output as JSON so the server parses it.
                override fun getBodyContentType(): String {
                    return "application/json; charset=utf-8"
                }
            }

            stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
            requestQueue.add(stringRequest)

        }
    }

    /**
     * Second step: POSTs to postUploadInvoiceUrl without a body and receives an upload URL plus
     * the form fields that authorise the image post. It stores them in the activity's upload
     * fields and starts uploadImage; a non-success status shows the server's message and stops the
     * chain.
     */
    private fun callToUploadInvoiceApi() {
        shouldShowProgress(true)
        var requestQueue: RequestQueue? = null
        requestQueue = MainController.requestQueue
        // A failure here leaves the invoice details already posted but no image sent.
        val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST,
                postUploadInvoiceUrl,
                Response.Listener { response ->
                    try {
                        val jsonObject = JSONObject(response)

                        shouldShowProgress(false)

                        val newStatus = jsonObject.getString("status")
                        // Unlike the other two Volley calls, this status is compared ignoring
                        // case.
                        if (newStatus.equals("SUCCESS", ignoreCase = true)) {

                            val resultObject = jsonObject.getJSONObject("result")

                            // Every one of these keys must be present; one missing key throws
                            // JSONException and the image is not sent.
                            uploadUrl = resultObject.getString("url")
                            val fieldsObj = resultObject.getJSONObject("fields")
                            contentType = fieldsObj.getString("contentType")
                            imageKey = fieldsObj.getString("key")
                            aclKey = fieldsObj.getString("ACL")
                            bucket = fieldsObj.getString("bucket")
                            xAmzAlgorithm = fieldsObj.getString("X-Amz-Algorithm")
                            xAmzCredential = fieldsObj.getString("X-Amz-Credential")
                            xAmzDate = fieldsObj.getString("X-Amz-Date")
                            xAmzSecurityToken = fieldsObj.getString("X-Amz-Security-Token")
                            policy = fieldsObj.getString("Policy")
                            xAmzSignature = fieldsObj.getString("X-Amz-Signature")

                            // Progress was hidden above, and uploadImage shows it again for the
                            // OkHttp step.
                            uploadImage()
                        } else {
                            DialogUtils.showAlertDialog(this, jsonObject.getString("message"))
                        }

                    } catch (e: JSONException) {
                        shouldShowProgress(false)
                        e.printStackTrace()
                        DialogUtils.showAlertDialog(this, getString(R.string.unable_request_error))
                    }
                },
                Response.ErrorListener { volleyError ->
                    shouldShowProgress(false)
                    volleyError.printStackTrace()
                    DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error))
                }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headerMap = HashMap<String, String>()
                headerMap["x-api-key"] = strHeader
                return headerMap
            }

            // No body is overridden, so this only sets the content type header sent with an empty
            // body.
            override fun getBodyContentType(): String {
                return "text/plain; charset=utf-8"
            }
        }
        requestQueue.add(stringRequest)
    }

    /**
     * Waits for the multipart upload, then on the main thread hides progress and reports it. Only
     * "Success" leads to this class's showAlertDialog, whose OK returns to the dashboard; "Fail"
     * and "Exception" show a generic error and keep the screen.
     */
    suspend fun networkCallMain() {
        val result = networkCallHelper()
        withContext(Dispatchers.Main) {
            shouldShowProgress(false)
            // Result strings come from networkCallHelper: "Success" for HTTP 204, "Fail" for any
            // other status, "Exception" if the call threw.
            if (result == "Success") {
                showAlertDialog(this@InvoiceAndProductDetailsActivity, "Invoice uploaded successfully")
            } else {
                DialogUtils.showAlertDialog(this@InvoiceAndProductDetailsActivity, getString(R.string.unable_request_error))
            }
        }
    }

    /**
     * Posts the image and the presigned fields as one multipart form to uploadUrl, off the main
     * thread, and returns a status string instead of throwing.
     */
    suspend fun networkCallHelper(): String {

        // The blocking execute() below runs on the Default dispatcher, keeping it off the main
        // thread.
        return withContext(Dispatchers.Default) {

            // queryImageUrl must name a readable file; the file's bytes become the last form part.
            val imagefile = File(queryImageUrl)
            val MEDIA_TYPE_JPG = MediaType.parse("image/jpeg")
            // The presigned fields come first and the file part last; S3 POST uploads ignore form
            // fields placed after the file.
            val requestBody: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("contentType", contentType)
                    .addFormDataPart("key", imageKey)
                    .addFormDataPart("ACL", aclKey)
                    .addFormDataPart("bucket", bucket)
                    .addFormDataPart("X-Amz-Algorithm", xAmzAlgorithm)
                    .addFormDataPart("X-Amz-Credential", xAmzCredential)
                    .addFormDataPart("X-Amz-Date", xAmzDate)
                    .addFormDataPart("X-Amz-Security-Token", xAmzSecurityToken)
                    .addFormDataPart("Policy", policy)
                    .addFormDataPart("X-Amz-Signature", xAmzSignature)
                    .addFormDataPart("file", "SG.jpg", RequestBody.create(MEDIA_TYPE_JPG, imagefile))
                    .build()

            // Example: a response with status 204, the usual empty success reply to an S3 POST,
            // yields "Success"; a 403 yields "Fail".
            val request = okhttp3.Request.Builder()
                    .url(uploadUrl)
                    .header("Content-Type", "multipart/form-data")
                    .post(requestBody)
                    .build()

            try {
                // The response is closed at once because only its status code is read.
                val response: okhttp3.Response = client.newCall(request).execute()
                response.close()
                when {
                    // Only status 204 counts as success; a 200 or 201 also yields "Fail".
                    response.code() == 204 -> {
                        "Success"
                    }
                    else -> {
                        "Fail"
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                "Exception"
            }
        }

    }


    /**
     * Shows progress and starts the upload in this activity's scope, so destroying the activity
     * cancels it.
     */
    private fun uploadImage() {
        shouldShowProgress(true)
        launch {
            networkCallMain()
        }
    }


    private fun syncImage(postImage: String) {
        shouldShowProgress(true)
        val stringRequest: StringRequest = object : StringRequest(
                Request.Method.POST, postUploadInvoiceUrl,
                Response.Listener { response ->
                    try {
                        val jsonObject = JSONObject(response)
                        shouldShowProgress(false)
                        if (jsonObject.getString("status").equals("success", ignoreCase = true)) {
                            showAlertDialog(this, jsonObject.getString("message"))

                        } else {
                            DialogUtils.showAlertDialog(this, jsonObject.getString("message"))
                        }
                    } catch (e: JSONException) {
                        shouldShowProgress(false)
                        e.printStackTrace()
                        DialogUtils.showAlertDialog(this, getString(R.string.unable_request_error));
                    }
                },
                Response.ErrorListener { error ->
                    error.printStackTrace()
                    Toast.makeText(this, " " + getString(R.string.please_wait), Toast.LENGTH_SHORT).show()
                    syncImage(postImage.trim())
                }) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headerMap = HashMap<String, String>()
                headerMap["x-api-key"] = strHeader
                return headerMap
            }

            override fun getBody(): ByteArray {
                val body = JSONObject()
                body.put("image", postImage)
                return body.toString().toByteArray(Charsets.UTF_8)
            }
        }
        MainController.requestQueue.add(stringRequest)
    }


    /**
     * Alert whose OK clears the preview, opens the dashboard with CLEAR_TOP and finishes this
     * screen. Used for a finished upload, so dismissing it always leaves the invoice screen.
     */
    fun showAlertDialog(activity: Activity?, message: String?) {
        // A null activity or message shows nothing.
        if (activity == null || message == null) return
        val builder = androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
        builder.setTitle(activity.getString(R.string.app_name))
        builder.setMessage(message)
        builder.setPositiveButton(android.R.string.ok) { dialog, which ->

            dialog.dismiss()
            // Clearing the image runs before navigation, while product_image still exists.
            dataClear()

            // CLEAR_TOP brings back an existing dashboard instance and removes the activities
            // above it instead of stacking a new copy.
            val intent = Intent(this, ArchitectDashboardMainActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(intent)
            finish()
        }
        builder.setIcon(R.mipmap.ic_launcher)
        builder.show()
    }

    private fun dataClear() {
        rotatedBitmap = null
        product_image.setImageBitmap(null)
        product_image.setImageDrawable(resources.getDrawable(R.drawable.ic_noimage))
    }


    /**
     * Toggles progressView; the network steps call it before and after each request.
     */
    fun shouldShowProgress(show: Boolean) {
        progressView.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * cancel() cancels mainScope, stopping any upload coroutine still running.
     */
    override fun onDestroy() {
        compositeDisposable?.clear()
        super.onDestroy()
        cancel()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * Home acts as back; action_call opens the dialer with the help-line number prefilled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            R.id.action_call -> {
                val intent = Intent(Intent.ACTION_DIAL)
                intent.data = Uri.parse("tel:" + "18001234567")
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Adds one product row to layout_horizontal: a product spinner, a numeric value field and a
     * remove icon. It registers the spinner and field in allSpinner and allEds, and its remove
     * click undoes both the view and the list entries.
     */
    private fun showLayouts() {

        //Main linear layout
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        // With weightSum 2, the spinner's 0.8 and the field's 1.2 split the row 40/60 after the
        // field's 20-pixel left margin.
        linearLayout.weightSum = 2f

        val layoutHorizontal = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        linearLayout.layoutParams = layoutHorizontal
        layoutHorizontal.setMargins(0, 0, 0, 30)

        //Spinner

        val spinner = Spinner(this)
        spinner.background = ContextCompat.getDrawable(this, R.drawable.rectangle_edit_text_spinner)
        val lp = ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val spinnerLayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 0.8f)
        spinner.layoutParams = spinnerLayoutParams

        //EditText

        val edtView = EditText(this)
        edtView.hint = "Product value"
        edtView.background = ContextCompat.getDrawable(this, R.drawable.rectangle_edit_text)
        edtView.inputType = InputType.TYPE_CLASS_NUMBER
        val editLayoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.2f)
        edtView.layoutParams = editLayoutParams
        // Margins set after assignment still apply because the view holds this same params object.
        editLayoutParams.setMargins(20, 0, 0, 0)

        //ImageView
        val imageView = ImageView(this)
        imageView.setBackgroundResource(R.drawable.ic_minus_24dp)
        val imageLayoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        imageView.layoutParams = imageLayoutParams
        imageLayoutParams.gravity = Gravity.CENTER


        spinner.adapter = dataAdapter
        // The spinner, edit text and remove icon of a row share the id rowId. rowId only
        // increases, so ids of removed rows are not reused.
        spinner.id = rowId
        edtView.id = rowId
        imageView.id = rowId
        allEds.add(edtView)
        allSpinner.add(spinner)

        linearLayout.addView(spinner)
        linearLayout.addView(edtView)
        linearLayout.addView(imageView)
        layout!!.addView(linearLayout)

        rowId++

        imageView.setOnClickListener {
            // Removing a row frees one of the ten slots counted by productLimitCount.
            productLimitCount -= 1
            linearLayout.removeView(imageView)
            linearLayout.removeView(edtView)
            linearLayout.removeView(spinner)
            layout!!.removeView(linearLayout)

            // Removing the views from the lists keeps the remaining rows aligned by index for
            // showDynamicValues.
            allEds.remove(edtView)
            allSpinner.remove(spinner)
        }

    }

    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String?): Bitmap {

        var bitmap = bitmap
        val ei: ExifInterface?
        ei = try {
            ExifInterface(image_absolute_path!!)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }

        val orientation = ei!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)

        bitmap = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {

                rotate(bitmap, 90E0f)
            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {

                rotate(bitmap, 180E0f)
            }
            ExifInterface.ORIENTATION_ROTATE_270 -> {

                rotate(bitmap, 270E0f)
            }
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {

                flip(bitmap, true, false)
            }
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {

                flip(bitmap, false, true)
            }
            else -> bitmap
        }

        return bitmap
    }

    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.preScale((if (horizontal) -1 else 1).toFloat(), (if (vertical) -1 else 1).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    private fun decodeSampledBitmapFromPath(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {

        // First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    private fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Values shared by every instance of this activity.
     */
    companion object {
        /**
         * Request code for the three-permission request; onRequestPermissionsResult ignores other
         * codes.
         */
        val REQUEST_ID_MULTIPLE_PERMISSIONS = 1
        const val RES_IMAGE = 100
        /**
         * Number of product rows on screen, kept between 0 and 10 by onClick and the row remove
         * handler; onCreate resets it.
         */
        var productLimitCount = 0
    }

    /**
     * Opens the picker built by pickImageIntent; its result comes back to onActivityResult under
     * RES_IMAGE.
     */
    private fun chooseImage() {
        startActivityForResult(pickImageIntent, RES_IMAGE)
    }

    /**
     * Prepares the camera's output file SG_Invoice.jpg in the app's DCIM folder and returns its
     * FileProvider URI. It deletes and recreates the file each call, so a single capture file is
     * reused, and records the URI in imageUri and the path in imgPath.
     */
    private fun setImageUri(): Uri {
        val imageDir = File(getExternalFilesDir(Environment.DIRECTORY_DCIM).toString())
        imageDir.mkdirs()

        val imageFile = File(imageDir, "SG_Invoice.jpg")
        if (imageFile.exists()){
            imageFile.delete()
        }
        imageFile.createNewFile()
        // The authority is the package prefix joined to the file_provider_name string and must
        // match a provider declared for the app.
        imageUri = FileProvider.getUriForFile(
                this@InvoiceAndProductDetailsActivity,
                "com.brarinor.saintgobain" + getString(R.string.file_provider_name), imageFile)

        imgPath = imageFile.absolutePath
        return imageUri!!
    }

    /**
     * Adds one copy of intent per activity able to handle it, each pinned to that app's package,
     * and returns the same list it was given.
     */
    private fun addIntentsToList(
            context: Context, list: MutableList<Intent>, intent: Intent): MutableList<Intent> {
        val resInfo = context.packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resInfo) {
            val packageName = resolveInfo.activityInfo.packageName
            val targetedIntent = Intent(intent)
            // Pinning a package makes each copy open that one app directly from the chooser.
            targetedIntent.setPackage(packageName)
            list.add(targetedIntent)
        }
        return list
    }

    /**
     * Only an OK result for RES_IMAGE is handled; a cancelled picker leaves any earlier image and
     * flag unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RES_IMAGE && resultCode == Activity.RESULT_OK) {
            try {
                handleImageRequest(data)
            } catch (e: Exception) {
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.some_err), Toast.LENGTH_LONG).show()
            }
        }
    }

}
