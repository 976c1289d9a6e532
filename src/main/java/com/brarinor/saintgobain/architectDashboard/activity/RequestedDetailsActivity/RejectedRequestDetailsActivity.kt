/*
 * Lets a user edit an earlier invoice request: it shows the request's invoice fields and product
 * rows, lets rows be added or removed, attaches an invoice image and sends everything again.
 * Startup is a chain. onCreate blocks touches and loads the product catalogue, and that callback
 * builds the spinner adapter and then fetches the request's details. Submitting is a second chain,
 * each step started from the previous one's success callback: a PUT of the invoice fields and
 * product lines, a POST that returns signed upload form fields, a coroutine multipart upload of
 * the image file, and a POST that syncs the uploaded image key. Product rows live in three groups
 * of parallel lists (new, existing, removed) that must stay index-aligned. The image path chosen
 * through the picker is held in fields that the upload reads later.
 */
package com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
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
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.textfield.TextInputEditText
import com.brarinor.apimodule.model.Login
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
import java.util.Date
import java.util.Locale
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
 * Acts as its own coroutine scope through MainScope delegation, so bare launch calls here run on
 * the main thread and end with cancel() in onDestroy. It also takes the clicks of the upload,
 * submit and add-row buttons through onClick.
 */
class RejectedRequestDetailsActivity : AppCompatActivity(), View.OnClickListener, CoroutineScope by MainScope() {

    private var compositeDisposable = CompositeDisposable()

    var productLayout: LinearLayout? = null
    /**
     * Product names from the catalogue, in response order. productIdList holds the ids at the same
     * indexes, because loadSpinnerData appends to both in one loop, and getRemarkCode depends on
     * that alignment.
     */
    var productNamesList: ArrayList<String>?=null
    var productIdList: ArrayList<String>?=null
    /**
     * Backs every product spinner. It stays null until the catalogue loads; onClick checks for
     * that before adding a row, and showDynamicValues assumes it is set through !!.
     */
    var dataAdapter: ArrayAdapter<String>?=null
    /**
     * Used for the multipart image upload in networkCallHelper; the other requests go through the
     * shared Volley queue.
     */
    private var client: OkHttpClient = OkHttpClient()
    /**
     * Points at the chosen or captured image: first a FileProvider or gallery URI, then, after
     * handleImageRequest, a file URI of the compressed copy.
     */
    private var imageUri: Uri?=null

    var position = ""
    var requestId = ""
    /**
     * API key of the stored user, set in onCreate and sent as a header by the details and
     * upload-invoice requests.
     */
    var strHeader = ""
    var getRejectedRequestDetailsUrl = ""

    var invoiceIdNew: String = ""
    var invoiceAmountNew: String = ""
    var invoiceDateNew: String = ""
    var retailerNameNew: String = ""
    var customerCodeNew: String = ""
    var getProductsUrl = ""

    /**
     * Next view id for a dynamic row. A row's spinner, value field and minus icon all share the
     * value, and it only grows, so ids are not reused after a removal.
     */
    var count = 1
    /**
     * Scratch value, overwritten for every row that showDynamicValues serialises.
     */
    var productCode: String = ""
    var finalInvoiceId: String = ""
    var postInvoiceDetailsUrl: String = ""
    var postUploadInvoiceUrl: String = ""
    /**
     * Image key passed to syncImage after a successful upload; dataClear empties it.
     */
    var postImage: String = ""

    /**
     * Rows already on the request. Entry r of the EditText, Spinner and line-item uuid lists
     * describes one row, and showDynamicValues reads all three by that shared index, so they must
     * grow and shrink together.
     */
    var allEdsExisting = mutableListOf<EditText>()
    var allSpinnerExisting = mutableListOf<Spinner>()
    var allItemUuidExisting = mutableListOf<String>()
    /**
     * Rows sent with status -1 on submit, with the same index alignment across the three lists as
     * the existing group.
     */
    var allEdsSave = mutableListOf<EditText>()
    var allSpinnerSave = mutableListOf<Spinner>()
    var allItemUuidSave = mutableListOf<String>()
    /**
     * Rows added on this screen by showLayouts and dropped by their minus icon; they are sent with
     * status 1 and an empty line-item uuid.
     */
    var allEds = mutableListOf<EditText>()
    var allSpinner = mutableListOf<Spinner>()

    var userId: Long = 0
    private val TAG = "tag"
    private var rotatedBitmap: Bitmap? = null
    /**
     * Request codes for the separate gallery and camera intents started by choosePhotoFromGallery
     * and selectCamera; the chooser path uses RES_IMAGE instead.
     */
    private val CAMERA = 1
    private val GALLERY = 2
    private var imageFilePath = " "
    private var createFileImagePath = " "
    /**
     * Upload target and signed form fields returned by the upload-invoice endpoint.
     * callToUploadInvoiceApi fills them and networkCallHelper sends each one back unchanged as a
     * form part, so they must be set before uploadImage runs.
     */
    var uploadUrl = ""
    var contentType = ""
    var imageKey = ""
    var aclKey = ""
    var bucket = ""
    var xAmzAlgorithm = ""
    var xAmzCredential = ""
    var xAmzDate = ""
    var xAmzSecurityToken = ""
    var policy = ""
    var xAmzSignature = ""
    /**
     * Set once handleImageRequest produces a compressed image path; showDynamicValues will not
     * submit until it is true.
     */
    private var isImageUploaded: Boolean = false
    /**
     * Failed sync attempts for the current image key; networkCallMain resets it to 0 before the
     * first sync.
     */
    private var syncAttempts = 0
    /**
     * Path of the compressed image file that Glide previews and networkCallHelper uploads.
     */
    private var queryImageUrl: String = ""

    private val tag = RejectedRequestDetailsActivity::class.java.simpleName

    /**
     * Returns true only when camera, write-storage and read-storage permissions are all granted.
     * Otherwise it asks for just the missing ones and returns false. The flow then resumes in
     * onRequestPermissionsResult, which calls chooseImage once all three are granted.
     */
    private fun checkAndRequestPermissions(): Boolean {

        val cameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val writePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val readPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)


        val listPermissionsNeeded = ArrayList<String>()
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }
        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (readPermission != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (!listPermissionsNeeded.isEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(), InvoiceAndProductDetailsActivity.REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }
        return true
    }

    /**
     * Builds one chooser over every app that can pick from the image gallery or capture a photo.
     * The last collected intent becomes the chooser's main target and the rest go in
     * EXTRA_INITIAL_INTENTS. For example, with one gallery app and one camera app, the camera
     * intent is the target and the gallery intent is listed beside it. With no matching app it
     * returns null.
     */
    private fun getPickImageIntent(): Intent? {
        var chooserIntent: Intent? = null
        var intentList: MutableList<Intent> = mutableListOf()
        val pickIntent = Intent(Intent.ACTION_PICK,  MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // The output file is created here, before the user picks anything, so each opening of the
        // chooser replaces the previous capture file and records its path in imgPath.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri())
        intentList = addIntentsToList(this, intentList, pickIntent)
        intentList = addIntentsToList(this, intentList, takePhotoIntent)

        if (intentList.size > 0) {
            chooserIntent = Intent.createChooser(
                intentList.removeAt(intentList.size - 1),
                getString(R.string.select_capture_image))
            chooserIntent!!.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray())
        }
        return chooserIntent
    }
    /**
     * Turns the picker result into a compressed local file, records its path and marks the image
     * as present. A result with no data URI is treated as a camera capture written to imgPath;
     * otherwise the returned URI is the gallery pick.
     */
    private fun handleImageRequest(data: Intent?) {
        // Any exception that escapes the try below hides the progress bar, as the try's own catch
        // does before it tells the user.
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            shouldShowProgress(false)
        }
        GlobalScope.launch (Dispatchers.Main+handler) {
            findViewById<ProgressBar>(R.id.progressView).visibility = View.VISIBLE
            try {
                if (data?.data==null) {
                    queryImageUrl = imgPath
                    queryImageUrl = compressImageFile(queryImageUrl, uri = imageUri!!)
                }else {
                    imageUri = data?.data
                    // A URI whose path is null throws here, and the catch below reports it.
                    queryImageUrl = imageUri?.path!!
                    queryImageUrl = compressImageFile(queryImageUrl, false, imageUri!!)
                }
                // From here on imageUri points at the compressed file rather than the picker's
                // URI.
                imageUri = Uri.fromFile(File(queryImageUrl))
                if (queryImageUrl.isNotEmpty()) {
                    isImageUploaded = true

                    // Memory and disk caching are both off, so the preview is read from the file
                    // each time rather than from a cache entry keyed by the same path.
                    Glide.with(this@RejectedRequestDetailsActivity)
                        .asBitmap()
                        .diskCacheStrategy(DiskCacheStrategy.NONE)
                        .skipMemoryCache(true)
                        .load(queryImageUrl)
                        .into(findViewById<ImageView>(R.id.product_image))
                }
                findViewById<ProgressBar>(R.id.progressView).visibility = View.GONE
            }catch (ex: Exception) {
                ex.printStackTrace()
                shouldShowProgress(false)
                Toast.makeText(this@RejectedRequestDetailsActivity, getString(R.string.some_err), Toast.LENGTH_LONG).show()
            }
        }
    }
    /**
     * RES_IMAGE is the chooser's request code. productLimitCount lives here, so every instance of
     * this activity shares it.
     */
    companion object {
        const val RES_IMAGE : Int = 100

        val REQUEST_ID_MULTIPLE_PERMISSIONS = 1

        var productLimitCount = 0
    }

    /**
     * Blocks touches, wires the buttons, resets the row lists, builds the request URLs from the
     * stored user and starts the product-list request. The intent must carry the request_Id extra,
     * because a missing extra makes the as String cast throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rejected_request_details)
        // Only a layout that contains the toolbar gets the up button and the bold title in place
        // of the logo.
        if (findViewById<Toolbar>(R.id.toolbarView) != null) {
            setSupportActionBar(findViewById(R.id.toolbarView))
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            findViewById<AppCompatImageView>(R.id.appLogo).visibility = (View.GONE)
            findViewById<TextView>(R.id.titleView).visibility = (View.VISIBLE)
            findViewById<TextView>(R.id.titleView).setTypeface(null, Typeface.BOLD)
            findViewById<TextView>(R.id.titleView).textSize = 20f
            findViewById<TextView>(R.id.titleView).setTextColor(Color.parseColor("#000000"));
            findViewById<TextView>(R.id.titleView).text = getString(R.string.service_details)
        }
        // Touches stay blocked from here until the product-list response arrives; the flag is
        // cleared in each loadSpinnerData callback and in getRequestedServiceDetails' error
        // listener. This keeps the add-row button from being used before dataAdapter exists.
        window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
        findViewById<AppCompatButton>(R.id.uploadInvoice).setOnClickListener(this)
        findViewById<AppCompatButton>(R.id.submitBtn).setOnClickListener(this)
        findViewById<ImageView>(R.id.btnAddLayout).setOnClickListener(this)
        shouldShowProgress(true)

        getProductsUrl = "https://gateway.example/prod/architect/sga/products"

        productIdList = ArrayList()
        productNamesList = ArrayList()

        allEdsExisting = ArrayList()
        allItemUuidExisting = ArrayList()
        allSpinnerExisting = ArrayList()

        allEdsSave = ArrayList()
        allItemUuidSave = ArrayList()
        allSpinnerSave = ArrayList()

        allEds = ArrayList()
        allSpinner = ArrayList()

        productLayout = findViewById(R.id.layout_horizontal)
        // Until the request's lines load, this screen has no product rows.
        productLimitCount = 0

        requestId = intent.getStringExtra("request_Id") as String
        // With no stored user, the URLs, key and user id keep their initial values.
        val user: Login? = UserHelper.getUser()
        if (user != null) {
            if(requestId != "") {
                getRejectedRequestDetailsUrl = "https://gateway.example/prod/architect/sga" + "/executive/" + user.userId.toString() + "/requests/" + requestId
            }
            strHeader = user.apiKey.toString()
            userId = user.userId
            postInvoiceDetailsUrl = "https://gateway.example/prod/architect/sga" + "/executive/" + user.userId.toString() + "/invoiceDetails"
        }
        // The product list must load first. Its success callback builds dataAdapter and only then
        // requests the rejected request's details, so those details always meet a ready adapter
        // and name list. It is queued last: a network thread reads strHeader as soon as it sends.
        loadSpinnerData("https://gateway.example/prod/architect/sga/products")
    }
    /**
     * Starts the camera with a FileProvider URI for a new timestamped file, so the photo is
     * written to imageFilePath. If no camera app resolves the intent, nothing happens.
     */
    private fun selectCamera() {
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.resolveActivity(packageManager) != null) {
            var photoFile: File? = null
            photoFile = createImageFile()
            val photoURI = FileProvider.getUriForFile(this, packageName + ".provider", photoFile!!)
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(intent, CAMERA)
        }

    }
    /**
     * Creates an empty, uniquely named JPEG under the app's private Pictures folder, such as
     * IMG_<timestamp>_ followed by a random suffix and .jpg, and stores its absolute path in
     * imageFilePath. On IOException it returns null and imageFilePath becomes the text "null".
     */
    private fun createImageFile(): File? {
        val timeStamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val imageFileName = "IMG_" + timeStamp + "_"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        var image: File? = null
        try {
            image = File.createTempFile(imageFileName, ".jpg", storageDir)
        } catch (e: IOException) {
            e.printStackTrace()
        }

        imageFilePath = image?.absolutePath.toString()
        return image
    }

    /**
     * Re-encodes the bitmap as JPEG at quality 100 and returns it as Base64 with NO_WRAP, so the
     * string has no line breaks.
     */
    private fun getEncoded64ImageStringFromBitmap(bitmap: Bitmap): String {
        val stream = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream)
        val byteFormat = stream.toByteArray()
        return Base64.encodeToString(byteFormat, Base64.NO_WRAP)
    }

    /**
     * Handles only the shared permission request code. An empty grantResults, as when the request
     * is interrupted, does nothing.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            InvoiceAndProductDetailsActivity.REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                // Every permission starts as granted, so one not asked for in this round, because
                // it was already granted, still passes. The loop then overwrites entries with the
                // real results. For example, asking only for CAMERA and being denied leaves both
                // storage entries granted and fails on CAMERA.
                val perms = HashMap<String, Int>()
                perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                perms[ Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED

                if (grantResults.isNotEmpty()) {
                    for (i in permissions.indices)
                        perms[permissions[i]] = grantResults[i]
                    if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                        && perms[Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                    ) {
                        // The upload goes on through the chooser, whose result onActivityResult handles.
                        chooseImage()

                    } else {
                       // The rationale dialog appears when at least one permission was denied
                       // without "don't ask again": OK asks again and Cancel closes the screen. If
                       // none can be asked again, the only way left is the app settings page.
                       if ((ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA))
                            || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
                            || (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE))
                        ){
                            showDialogOK("Service Permissions are required for this app"
                            ) { _, which ->
                                when (which) {
                                    DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()
                                    DialogInterface.BUTTON_NEGATIVE -> finish()
                                }
                            }
                        } else {
                            explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?")
                        }
                    }
                }
            }
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument
     * (BUTTON_POSITIVE or BUTTON_NEGATIVE).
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
     * Yes opens this app's system settings page through a package: URI and leaves this screen
     * open; Cancel closes the screen.
     */
    private fun explain(msg: String) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
        dialog.setMessage(msg)
        dialog.setPositiveButton("Yes") { _, _ ->
            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        }
        dialog.setNegativeButton("Cancel") { _, _ ->
            finish()
        }
        dialog.show()
    }

    override fun onClick(view: View?) {
        when (view?.id) {
            com.saint.gobain.R.id.btnAddLayout -> {
                // At most 10 product rows can be present at once, and only with the product list loaded.
                if (productLimitCount<10 && dataAdapter != null) {
                    // Each row's minus icon decrements this again, so the count follows the rows
                    // on screen.
                    productLimitCount++
                    showLayouts()
                }
            }
            com.saint.gobain.R.id.submitBtn -> {
                showDynamicValues()
            }
            com.saint.gobain.R.id.uploadInvoice -> {
               if (checkAndRequestPermissions()){
                   chooseImage()
               }
            }
        }
    }

    /**
     * Offers gallery or camera in a two-item list: index 0 goes to the gallery picker and index 1
     * to the camera.
     */
    private fun showPictureDialog() {
        val pictureDialog = AlertDialog.Builder(this)
        pictureDialog.setTitle("Select Action")
        val pictureDialogItems = arrayOf("Select photo from gallery", "Capture photo from camera")
        pictureDialog.setItems(pictureDialogItems) { _, which ->
            when (which) {
                0 -> choosePhotoFromGallery()
                1 -> selectCamera()
            }
        }
        pictureDialog.show()
    }

    private fun choosePhotoFromGallery() {
        val galleryIntent = Intent(Intent.ACTION_PICK,
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        startActivityForResult(galleryIntent, GALLERY)
    }

    /**
     * Validates the five invoice fields, serialises the product rows and PUTs them together, then
     * starts the image upload chain on success. Checks run in this order and stop at the first
     * failure: connectivity, the five fields from top to bottom, a value in every new row, a value
     * in every existing row, the image, at least one new or existing row, and a value in every
     * removed row. Each row becomes an object with product_id, lineitem_uuid, status and
     * product_value.
     */
    private fun showDynamicValues() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }

        // Old field errors are cleared first, so only the first failing field below shows an
        // error.
        findViewById<TextInputEditText>(R.id.invoiceIdView).error = null
        findViewById<TextInputEditText>(R.id.invoiceAmountView).error = null
        findViewById<TextInputEditText>(R.id.DateView).error = null
        findViewById<TextInputEditText>(R.id.retailerNameView).error = null
        findViewById<TextInputEditText>(R.id.customerCodeView).error = null
        val invoiceId = findViewById<TextInputEditText>(R.id.invoiceIdView).text.toString().trim()
        val invoiceAmount = findViewById<TextInputEditText>(R.id.invoiceAmountView).text.toString().trim()
        val date = findViewById<TextInputEditText>(R.id.DateView).text.toString().trim()
        val retailerName = findViewById<TextInputEditText>(R.id.retailerNameView).text.toString().trim()
        val customerCode = findViewById<TextInputEditText>(R.id.customerCodeView).text.toString().trim()

        // new, existing and removed products all go into one array
        val jsonArray = JSONArray()

        if (TextUtils.isEmpty(invoiceId)) {
            findViewById<TextInputEditText>(R.id.invoiceIdView).error = getString(R.string.error_invoice_id)
            findViewById<TextInputEditText>(R.id.invoiceIdView).requestFocus()
            return
        } else if (TextUtils.isEmpty(invoiceAmount)) {
            findViewById<TextInputEditText>(R.id.invoiceAmountView).error = getString(R.string.error_invoice_amount)
            findViewById<TextInputEditText>(R.id.invoiceAmountView).requestFocus()
            return
        } else if (TextUtils.isEmpty(date)) {
            findViewById<TextInputEditText>(R.id.DateView).error = getString(R.string.error_invoice_date)
            findViewById<TextInputEditText>(R.id.DateView).requestFocus()
            return
        } else if (TextUtils.isEmpty(retailerName)) {
            findViewById<TextInputEditText>(R.id.retailerNameView).error = getString(R.string.error_retailer_name)
            findViewById<TextInputEditText>(R.id.retailerNameView).requestFocus()
            return
        } else if (TextUtils.isEmpty(customerCode)) {
            findViewById<TextInputEditText>(R.id.customerCodeView).error = getString(R.string.error_customer_code)
            findViewById<TextInputEditText>(R.id.customerCodeView).requestFocus()
            return
        }
        for (r in allEds.indices) {
            val newItem = JSONObject()
            val productName = allSpinner[r].selectedItem.toString()
            if(allEds[r].text.toString() == ""){
                Toast.makeText(this, "Please enter product value ", Toast.LENGTH_LONG).show()
                return
            }
            // dataAdapter.getPosition finds the first index of the selected name, and
            // getRemarkCode turns that index into the product id from the parallel id list; with
            // duplicate names, the first matching id is used.
            productCode = getRemarkCode(dataAdapter!!.getPosition(productName))
            newItem.put("product_id", productCode)
            newItem.put("lineitem_uuid", "")
            newItem.put("status", 1)
            newItem.put("product_value", allEds[r].text.toString())
            jsonArray.put(newItem)
        }
        println("json array after new details $jsonArray")

        for (r in allEdsExisting.indices) {
            val existingItem = JSONObject()
            val productName = allSpinnerExisting[r].selectedItem.toString()
            if(allEdsExisting[r].text.toString() == ""){
                Toast.makeText(this, "Please enter product value ", Toast.LENGTH_LONG).show()
                return
            }
            productCode = getRemarkCode(dataAdapter!!.getPosition(productName))
            existingItem.put("product_id", productCode)
            existingItem.put("lineitem_uuid", allItemUuidExisting[r])
            existingItem.put("status", 0)
            existingItem.put("product_value", allEdsExisting[r].text.toString())
            jsonArray.put(existingItem)
        }
        println("json array after existing details $jsonArray")

        if (!isImageUploaded) {
            Toast.makeText(this, "Please upload invoice Image", Toast.LENGTH_LONG).show()
            return
        } else {
            // The count is taken before removed rows are appended. A submit that only removes
            // rows, for example no new rows, no existing rows and two removed rows, is therefore
            // stopped here.
            if (jsonArray.length() == 0) {
                Toast.makeText(this, "Please add product", Toast.LENGTH_LONG).show()
            } else {
                for (r in allEdsSave.indices) {
                    val removedItem = JSONObject()
                    val productName = allSpinnerSave[r].selectedItem.toString()
                    if(allEdsSave[r].text.toString() == ""){
                        Toast.makeText(this, "Please enter product value ", Toast.LENGTH_LONG).show()
                        return
                    }
                    productCode = getRemarkCode(dataAdapter!!.getPosition(productName))
                    removedItem.put("product_id", productCode)
                    removedItem.put("lineitem_uuid", allItemUuidSave[r])
                    removedItem.put("status", -1)
                    removedItem.put("product_value", allEdsSave[r].text.toString())
                    jsonArray.put(removedItem)
                }
                println("json array after remove existing details $jsonArray")

                shouldShowProgress(true)
                val requestQueue = MainController.requestQueue
                val request = ShowDynamicValuesRequest(
                    this,
                    invoiceId,
                    invoiceAmount, date, retailerName, customerCode, jsonArray, Request.Method.PUT, postInvoiceDetailsUrl,
                    listener = {
                        try {
                            val jsonObject = JSONObject(it)
                            shouldShowProgress(false)
                            // The status must equal SUCCESS exactly here, while the upload and
                            // sync steps compare it ignoring case.
                            if (jsonObject.getString("status") == "SUCCESS") {
                                callToUploadInvoiceApi()
                            } else {
                                DialogUtils.showAlertDialog(this@RejectedRequestDetailsActivity, jsonObject.getString("message"))
                            }

                        } catch (e: JSONException) {
                            e.printStackTrace()
                            shouldShowProgress(false)
                            DialogUtils.showAlertDialog(this@RejectedRequestDetailsActivity, getString(R.string.unable_request_error))
                        }

                    },
                    errorListener = {
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this@RejectedRequestDetailsActivity, getString(R.string.internal_server_error))
                        it.printStackTrace()
                    }
                )
                // Volley waits 10 s, then retries once with the timeout grown by the multiplier:
                // 10000 + 10000 × 1.0 = 20000 ms for the second try.
                request.retryPolicy =
                    DefaultRetryPolicy(10000, 1, 1.0f)
                requestQueue.add(request)

            }
        }
    }
    /**
     * Asks the upload-invoice endpoint where and how to upload the image. A success response must
     * carry result.url and a result.fields object with every signed field; any missing key throws
     * JSONException and ends in the error dialog. No params are supplied, so the POST carries only
     * the API-key header and an empty body.
     */
    private fun callToUploadInvoiceApi() {
        shouldShowProgress(true)
        val stringRequest = object : StringRequest(
            Method.POST,
            postUploadInvoiceUrl,
            Response.Listener { response ->
                // response
                try {
                    val jsonObject = JSONObject(response)
                    shouldShowProgress(false)
                    if (jsonObject.getString("status").equals("SUCCESS", ignoreCase = true)) {
                        val resultObject = jsonObject.getJSONObject("result")
                        uploadUrl = resultObject.getString("url")
                        val fieldsObject = resultObject.getJSONObject("fields")
                        contentType = fieldsObject.getString("contentType")
                        imageKey = fieldsObject.getString("key")
                        println("Upload image Key Rejected: "+imageKey)
                        aclKey = fieldsObject.getString("ACL")
                        bucket = fieldsObject.getString("bucket")
                        xAmzAlgorithm = fieldsObject.getString("X-Amz-Algorithm")
                        xAmzCredential = fieldsObject.getString("X-Amz-Credential")
                        xAmzDate = fieldsObject.getString("X-Amz-Date")
                        xAmzSecurityToken = fieldsObject.getString("X-Amz-Security-Token")
                        policy = fieldsObject.getString("Policy")
                        xAmzSignature = fieldsObject.getString("X-Amz-Signature")
                        // The fields are stored before uploadImage starts, because
                        // networkCallHelper reads them from the activity.
                        uploadImage()
                    } else {
                        DialogUtils.showAlertDialog(
                            this,
                            jsonObject.getString("message")
                        )
                    }

                } catch (e: JSONException) {
                    shouldShowProgress(false)
                    e.printStackTrace()
                    DialogUtils.showAlertDialog(
                        this,
                        getString(R.string.unable_request_error)
                    )
                }

            },
            Response.ErrorListener {
                // error
                shouldShowProgress(false)
                it.printStackTrace()
                DialogUtils.showAlertDialog(
                    this,
                    getString(R.string.internal_server_error)
                )

            }
        ) {
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["x-api-key"] = this@RejectedRequestDetailsActivity.strHeader
                return headers
            }

            override fun getBodyContentType(): String {
                return "text/plain; charset=utf-8"
            }
        }
        val queue = MainController.requestQueue
        queue.add(stringRequest)
    }

    /**
     * Runs the upload off the main thread, then, back on the main thread, either syncs the
     * uploaded key or hides progress and reports failure. Only the result Success, in any letter
     * case, counts; Fail and Exception both take the error branch.
     */
    suspend fun networkCallMain() {
        val result = networkCallHelper()
        withContext(Dispatchers.Main) {
            if (result.equals("Success", ignoreCase = true)) {
                postImage = imageKey
                // The retry counter is reset so that each upload gets a fresh set of sync
                // attempts.
                syncAttempts = 0
                syncImage(postImage)
            } else {
                shouldShowProgress(false)
                // The screen stays, with what was entered, so the user can submit again.
                DialogUtils.showAlertDialog(
                    this@RejectedRequestDetailsActivity,
                    getString(R.string.unable_request_error)
                )
            }
        }
    }
    /**
     * Builds a multipart form with every signed field followed by the image file under the name
     * SG.jpg, POSTs it to uploadUrl and maps the outcome: HTTP 204 gives Success, any other status
     * gives Fail, and any thrown exception gives Exception. It runs on the Default dispatcher
     * because execute() blocks the calling thread.
     */
    suspend fun networkCallHelper()  :String = withContext(Dispatchers.Default) {
        var result: String = ""
        val file = File(queryImageUrl)
        val MEDIA_TYPE_PNG = MediaType.parse("image/jpeg")
        val requestBody: RequestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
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
            .addFormDataPart("file", "SG.jpg", RequestBody.create(MEDIA_TYPE_PNG, file))
            .build()
        val request: okhttp3.Request? = okhttp3.Request.Builder()
            .url(uploadUrl)
            .header("Content-Type", "multipart/form-data")
            .post(requestBody)
            .build()
        try {
            val response: okhttp3.Response = client.newCall(request!!).execute()
            // Only the status code is needed, and it stays readable after close; closing frees the
            // connection.
            response.close()
            result = if (response.code() == 204) {
                "Success"
            } else {
                "Fail"
            }
        } catch (e: Exception) {
            e.printStackTrace()
            result =  "Exception"
        }
         result
    }

    /**
     * The coroutine belongs to this activity's MainScope, so it starts on the main thread, and
     * networkCallHelper switches to a worker thread for the blocking call.
     */
    private fun uploadImage(){
        shouldShowProgress(true)
        launch {
            networkCallMain()
        }
    }

    /**
     * POSTs the uploaded image key through SyncImageRequest. On a success status, the dialog from
     * showAlertDialog ends the flow, and its OK leaves for the dashboard. Any other status shows
     * the server message and the screen stays. Network errors resend with the same key.
     */
    private fun syncImage(imageKey: String) {
        shouldShowProgress(true)
        val stringRequest = SyncImageRequest(
            this,
            imageKey,
            Request.Method.POST,
            postUploadInvoiceUrl,
            listener = {
                try {
                    val json = JSONObject(it)
                    shouldShowProgress(false)
                    if (json.getString("status")
                            .equals("success", ignoreCase = true)
                    ) {

                            showAlertDialog(
                                this,
                                json.getString("message"))
                        } else {
                            DialogUtils.showAlertDialog(
                                this,
                                json.getString("message")
                            )
                    }
                } catch (e: JSONException) {
                    shouldShowProgress(false)
                    e.printStackTrace()
                    DialogUtils.showAlertDialog(
                        this, getString(
                            R.string.unable_request_error
                        )
                    )
                }
            },
            errorListener = {
                it.printStackTrace()
                // A failed sync is sent again, up to three attempts in all; then the error shows.
                if (++syncAttempts < 3) {
                    // syncAttempts is 0 before the first send. The first two failures move it to 1
                    // and 2 and resend; the third makes it 3 and falls to the else.
                    Toast.makeText(
                        this,
                        " " + getString(R.string.please_wait),
                        Toast.LENGTH_SHORT
                    ).show()
                    syncImage(
                        imageKey.trim()
                    )
                } else {
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(this, getString(R.string.internal_server_error))
                }
            }
        )
        val requestQueue = MainController.requestQueue
        requestQueue.add(stringRequest)
    }

    /**
     * Shown only after a successful sync. Its OK resets the image preview, opens the dashboard
     * with FLAG_ACTIVITY_CLEAR_TOP, which clears activities above an existing dashboard in the
     * task, and finishes this screen. A null activity or message shows nothing.
     */
    fun showAlertDialog(activity: Activity?, message: String?) {
        if (activity != null && message != null) {
            val dialog = androidx.appcompat.app.AlertDialog.Builder(activity,R.style.AppCompatAlertDialogStyle)
            dialog.setTitle(activity.getString(R.string.app_name))
            dialog.setMessage(message)
            dialog.setPositiveButton(android.R.string.ok){ dialog, _ ->
                dialog.dismiss()
                dataClear()
                val intent = Intent(this, ArchitectDashboardMainActivity::class.java)
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
                startActivity(intent)
                finish()
            }
            dialog.setIcon(R.mipmap.ic_launcher)
            dialog.show()
        }
    }

    @SuppressLint("ResourceType")
    private fun dataClear() {
        postImage=""
        rotatedBitmap = null
        findViewById<ImageView>(R.id.product_image).setImageBitmap(null)
        findViewById<ImageView>(R.id.product_image).setImageDrawable(resources.getDrawable(R.drawable.ic_noimage))
    }

    /**
     * Maps a spinner position to the product id at the same index, relying on productIdList and
     * productNamesList being filled in step.
     */
    private fun getRemarkCode(position: Int): String {
        return productIdList!![position]
    }

    /**
     * Appends one product row to productLayout: a spinner over the shared dataAdapter, a numeric
     * value field and a minus icon. The new spinner and field go into allSpinner and allEds at the
     * same index, which showDynamicValues relies on.
     */
    private fun showLayouts() {
        val linearLayout = LinearLayout(this)
        linearLayout.orientation = LinearLayout.HORIZONTAL
        // With weightSum 2, the spinner's 0.8 and the field's 1.2 share the width left after the
        // icon: 40% and 60%.
        linearLayout.weightSum = 2F
        val linearLayoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        )
        linearLayout.layoutParams = linearLayoutParams
        // The margins are set after assignment, but on the same params object, so they still apply
        // and leave 30 px under each row.
        linearLayoutParams.setMargins(0, 0, 0, 30)

        // spinner
        val productSpinner = Spinner(this)
        productSpinner.background = ContextCompat.getDrawable(
            this,
            R.drawable.rectangle_edit_text_spinner
        )
        val productSpinnerParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        productSpinner.layoutParams =  LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT , 0.8F
        )

        //edit text
        val editText = EditText(this)
        editText.hint = "Product value"
        editText.background = ContextCompat.getDrawable(
            this,
            R.drawable.rectangle_edit_text
        )
        // Only digits can be typed into the value field.
        editText.inputType = InputType.TYPE_CLASS_NUMBER
        val editTextParams = LinearLayout.LayoutParams(
            0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 1.2F
        )
        editText.layoutParams = editTextParams
        editTextParams.setMargins(20, 0, 0, 0)

        //image view
        val imageView = ImageView(this)
        imageView.setBackgroundResource(R.drawable.ic_minus_24dp)
        val imageViewParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        imageView.layoutParams = imageViewParams
        imageViewParams.gravity = Gravity.CENTER
        productSpinner.adapter = dataAdapter

        // All three views of a row get the same id, so the id does not single out one view within
        // the row.
        productSpinner.id = count
        editText.id = count
        imageView.id = count
        allEds.add(editText)
        allSpinner.add(productSpinner)

        linearLayout.addView(productSpinner)
        linearLayout.addView(editText)
        linearLayout.addView(imageView)
        productLayout!!.addView(linearLayout)

        count++
        imageView.setOnClickListener {
            // Removing the row undoes everything showLayouts did for it: the count, the views and
            // its entries in allEds and allSpinner. Later rows shift down one index in both lists
            // together.
            productLimitCount--
            linearLayout.removeView(imageView)
            linearLayout.removeView(editText)
            linearLayout.removeView(productSpinner)
            productLayout!!.removeView(linearLayout)
            allEds.remove(editText)
            allSpinner.remove(productSpinner)
        }
    }

    /**
     * Loads the product catalogue through LoadSpinnerDataRequest. Every outcome clears the touch
     * block and hides progress. Only a SUCCESS status goes on to build the adapter and fetch the
     * request details, so after any failure the details are not loaded and rows cannot be added.
     */
    private fun loadSpinnerData(url: String) {
        val requestQueue = MainController.requestQueue
        val request = LoadSpinnerDataRequest(this, url, Request.Method.GET, url,
            listener = {
                try {
                    val jsonObject = JSONObject(it)
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    shouldShowProgress(false)
                    if (jsonObject.getString("status") == "SUCCESS") {
                        val jsonArray = jsonObject.getJSONArray("result")
                        // Each result entry needs id and product_name. A missing key throws
                        // partway through, leaving the lists partly filled, dataAdapter null, and
                        // the catch below handling it.
                        for (i in 0 until jsonArray.length()) {
                            val json: JSONObject = jsonArray.getJSONObject(i)
                            val id = json.getString("id")
                            val productName = json.getString("product_name")
                            productIdList!!.add(id)
                            productNamesList!!.add(productName)
                        }
                        // simple_spinner_item is used for the closed spinner and the dropdown
                        // layout for the open list.
                        dataAdapter = productNamesList?.let { ArrayAdapter(this, android.R.layout.simple_spinner_item, it) }
                        dataAdapter!!.setDropDownViewResource(
                            android.R.layout.simple_spinner_dropdown_item
                        )
                        getRequestedServiceDetails()
                    } else {
                        DialogUtils.showAlertDialog(this@RejectedRequestDetailsActivity, jsonObject.getString("message"))
                    }
                } catch (e: JSONException) {
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(this@RejectedRequestDetailsActivity, getString(R.string.unable_request_error))
                    e.printStackTrace()
                }
            },
            errorListener = {
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                shouldShowProgress(false)
                DialogUtils.showAlertDialog(this@RejectedRequestDetailsActivity, getString(R.string.internal_server_error))
                it.printStackTrace()
            }
        )
        // Same single-retry policy as the submit request: 10 s, then 20 s.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        requestQueue.add(request)

    }

    /**
     * Position of a product name in productNamesList, or -1 when absent; indexOf returns the first
     * match.
     */
    fun getIndex(string: String): Int {
        return productNamesList!!.indexOf(string)
    }

    /**
     * Fetches the request being edited and hands the response to RequestedServiceDetailsListener.
     * When offline, it shows the internet error and loads nothing. loadSpinnerData has already
     * cleared the touch block before calling this.
     */
    private fun getRequestedServiceDetails(){
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
            return
        }
        shouldShowProgress(true)
        val requestQueue = MainController.requestQueue
        val stringRequest =
            object : StringRequest(Request.Method.GET, getRejectedRequestDetailsUrl,
                RequestedServiceDetailsListener<String>(this),
                Response.ErrorListener
                {
                    it.printStackTrace()
                    window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                    shouldShowProgress(false)
                    DialogUtils.showAlertDialog(this@RejectedRequestDetailsActivity, getString(R.string.internal_server_error), true)
                }) {
                // HTTP header names are case-insensitive, so X-Api-Key here and x-api-key in
                // callToUploadInvoiceApi reach the server the same way.
                override fun getHeaders(): Map<String, String> {
                    val headers = HashMap<String, String>()
                    headers["X-Api-Key"] =  strHeader
                    return headers
                }
            }
        stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1.0f)
        requestQueue.add(stringRequest)

    }

    /**
     * Called from Volley callbacks, which Volley delivers on the main thread, so the view can be
     * touched directly.
     */
    fun shouldShowProgress(show: Boolean){
        findViewById<ProgressBar>(R.id.progressView).visibility = if(show) View.VISIBLE else View.GONE
    }

    /**
     * clear() disposes anything in the disposable set but leaves the set usable.
     */
    override fun onDestroy() {
        compositeDisposable.clear()
        super.onDestroy()
        // Ends the MainScope and any upload still running in it.
        cancel()
    }

    /**
     * adding overflow in toolbar
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    /**
     * on select item of overflow
     */
    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            onBackPressed()
            true
        }
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        R.id.action_call -> {
            val intent = Intent(Intent.ACTION_DIAL)
            val phonenumber = "18005550199"
            val url = "tel:$phonenumber"
            intent.data = Uri.parse(url)
            startActivity(intent)
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    /**
     * Returns the bitmap turned to match the EXIF orientation of the file at the given path. Tags
     * 90, 180 and 270 rotate by that many degrees and the two flip tags mirror. Anything else,
     * including the normal, transposed and transverse tags, returns the input unchanged.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String?): Bitmap? {
        val ei: ExifInterface? = try {
            ExifInterface(image_absolute_path!!)
        } catch (e: IOException) {
            e.printStackTrace()
            null
        }
        // A file without the tag reads as 1, the normal orientation, and takes the else branch.
        val orientation = ei!!.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)

        orientation.toString()
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> {
                rotate(bitmap, 90f)

            }
            ExifInterface.ORIENTATION_ROTATE_180 -> {
                rotate(bitmap, 180f)

            }

            ExifInterface.ORIENTATION_ROTATE_270 -> {
                rotate(bitmap, 270f)
            }

            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> {
                flip(bitmap, true, false)
            }

            ExifInterface.ORIENTATION_FLIP_VERTICAL -> {
                flip(bitmap, false, true)
            }
            else -> {
                bitmap
            }
        }
    }

    /**
     * Creates a new bitmap through the matrix with filtering on; for 90 or 270 degrees the result
     * has its width and height swapped.
     */
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap? {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

    }

    /**
     * A negative scale on an axis mirrors it: (-1, 1) mirrors left to right, and (1, -1) top to
     * bottom.
     */
    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap? {
        val matrix = Matrix()
        matrix.preScale(if (horizontal) -1f else 1f, if (vertical) -1f else 1f)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)

    }

    /**
     * Decodes the file at a power-of-two reduction that keeps both sides at or above the requested
     * size where possible, reading only the header first to learn the size.
     */
    private fun decodeSampledBitmapFromPath(path: String, reqWidth: Int, reqHeight: Int): Bitmap? {
        //First decode with inJustDecodeBounds=true to check dimensions
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // With inJustDecodeBounds set, this returns null and only fills outWidth and outHeight.
        BitmapFactory.decodeFile(path, options)

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight)

        //Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false
        return BitmapFactory.decodeFile(path, options)
    }

    /**
     * A 4000 × 3000 image with a 1000 × 1000 request halves to 2000 and 1500. At size 1 both
     * quotients are at least 1000, so the size doubles to 2; at 2, 1500 / 2 = 750 is below 1000,
     * so 2 is returned and the decode is 2000 × 1500. An image already within the request returns
     * 1.
     */
    private fun calculateInSampleSize(
        options: BitmapFactory.Options, reqWidth: Int,
        reqHeight: Int
    ): Int {
        // Raw height and width of image
        val height = options.outHeight
        val width = options.outWidth
        var inSampleSize = 1
        if (height > reqHeight || width > reqWidth) {
            val halfHeight = height / 2
            val halfWidth = width / 2
            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (halfHeight / inSampleSize >= reqHeight && halfWidth / inSampleSize >= reqWidth) {
                inSampleSize *= 2
            }
        }
        return inSampleSize
    }

    /**
     * Starts the combined gallery and camera chooser under RES_IMAGE; onActivityResult hands an OK
     * result to handleImageRequest.
     */
    private fun chooseImage(){
        startActivityForResult(getPickImageIntent(), RES_IMAGE)
    }

    /**
     * Absolute path of the camera output file from setImageUri; handleImageRequest reads it when
     * the result carries no data URI.
     */
    private var imgPath: String = ""
    /**
     * Prepares the single camera output file SG_Invoice.jpg in the app's DCIM folder, deleting any
     * earlier one so each capture starts from an empty file. It returns a FileProvider URI for the
     * file and also sets imageUri and imgPath for handleImageRequest.
     */
    private fun setImageUri(): Uri {
        // Store image in dcim
        val dir = File(getExternalFilesDir(Environment.DIRECTORY_DCIM).toString())
        dir.mkdirs()
        val file = File(dir, "SG_Invoice.jpg")
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        // The authority is the app package followed by the file_provider_name string. It must
        // match a provider declared for the app, or getUriForFile throws.
        imageUri = FileProvider.getUriForFile(this, "com.brarinor.saintgobain" + getString(R.string.file_provider_name), file)
        imgPath =  file.absolutePath
        return imageUri!!
    }

    /**
     * Adds one copy of the intent per activity that can handle it, each pinned to that activity's
     * package, so the chooser lists every app. It returns the same list, so calls can be chained.
     */
    private fun addIntentsToList(
        context: Context, list: MutableList<Intent>,
        intent: Intent
    ): MutableList<Intent> {
        val resInfo = context.packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resInfo) {
            val packageName = resolveInfo.activityInfo.packageName
            val targetedIntent = Intent(intent)
            targetedIntent.setPackage(packageName)
            list.add(targetedIntent)
        }
        return list
    }
    /**
     * Only an OK chooser result is handled; a cancelled pick leaves the current image and flag as
     * they were. The catch covers exceptions thrown while starting the coroutine, and failures
     * inside it go to handleImageRequest's own handlers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RES_IMAGE -> {
                if (resultCode == Activity.RESULT_OK) {
                    try {
                       handleImageRequest(data)
                    }catch (e: Exception) {
                        e.printStackTrace()
                        Toast.makeText(this, getString(R.string.some_err), Toast.LENGTH_LONG).show()
                    }
                }

            }
        }
    }
}
