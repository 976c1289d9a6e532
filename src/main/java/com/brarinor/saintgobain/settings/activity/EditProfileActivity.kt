/*
 * Shows a screen where the stored user edits their profile and PAN card image, then sends the
 * changes through UserManager.updateProfile. onCreate fills the form from UserHelper.getUser().
 * onClick routes to four actions: date picking, UPI verification over Volley, image choosing
 * behind a permission check, and saving. A chosen image goes from onActivityResult to
 * handleImageRequest, which compresses and previews it. It then goes to callGetImageUploadUrl,
 * whose Retrofit upload leaves the returned URL in imageUploadUrl. Saving must run updateProfile
 * before callToUpdateProfileAPI, because the second method reads the fields the first one fills.
 * updateProfileResponse then stores the returned profile and picks a dialog from the status and
 * the image verdict.
 */
package com.brarinor.saintgobain.settings.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.os.Parcelable
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.gson.Gson
import com.brarinor.apimodule.manager.UserManager
import com.brarinor.apimodule.model.Login
import com.brarinor.apimodule.responsemodel.GenericResponse
import com.brarinor.apimodule.responsemodel.LoginResponse
import com.brarinor.saintgobain.constants.AppConstants
import com.brarinor.saintgobain.R
import com.brarinor.saintgobain.architectDashboard.activity.RequestedDetailsActivity.InvoiceAndProductDetailsActivity
import com.brarinor.saintgobain.controller.MainController
import com.brarinor.saintgobain.dashboard.activity.CatalogueActivity
import com.brarinor.saintgobain.helper.UserHelper
import com.brarinor.saintgobain.storage.DataStore
import com.brarinor.saintgobain.utils.DialogUtils
import com.brarinor.saintgobain.utils.LogUtils
import com.brarinor.saintgobain.utils.SubmitAPI
import com.brarinor.saintgobain.utils.compressImageFile
import com.squareup.picasso.Picasso

import io.reactivex.SingleObserver
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

import kotlinx.android.synthetic.main.activity_edit_profile.*
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Serves as the click listener for loginButton, dobView, verifyUPIBtn and cv_image, which onCreate
 * registers, and it also has a branch for weddingView.
 */
class EditProfileActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Together with mMonth and mDay, this holds today's date and is reset on each date click, so
     * both date pickers open on today rather than on the last chosen value.
     */
    private var mYear: Int = 0
    var mMonth: Int = 0
    var mDay: Int = 0
    var dataAdapter: ArrayAdapter<String>? = null
    var productNamesList: ArrayList<String>? = null
    var productIdList: ArrayList<String>? = null
    /**
     * Holds the profile-update subscription added in onSubscribe, so that onDestroy can clear it.
     */
    private var compositeDisposable: CompositeDisposable? = CompositeDisposable()
    var layout: LinearLayout? = null
    var userId: Long = 0L
    var mobileStr: String = ""
    private var rotatedBitmap: Bitmap? = null

    var apiKey: String = ""
    var name: String = ""
    var addressText: String = ""
    var alternateMobile: String = ""
    var emailAddressField: String = ""

    /**
     * upiField, pancardnumber and the strings above are written by updateProfile from the form and
     * read afterwards by callToUpdateProfileAPI.
     */
    var upiField: String = ""
    /**
     * Copied from the server's result in onSuccess, with false when the result is absent, and used
     * to choose the success dialog.
     */
    var pan_card_image_valid = false
    /**
     * Holds "Y" when the last request carried a newly uploaded image URL and "N" otherwise, so
     * onSuccess can tell a rejected new upload from a plain save.
     */
    var validate_pancard_image: String = ""

    var pancardnumber: String = ""
    private val client: OkHttpClient = OkHttpClient()
    var requestId: String = ""
    var getProductsUrl: String = ""
    var strHeader: String = ""
    var productCode: String = ""
    var postInvoiceDetailsUrl: String = ""
    var allEds: MutableList<EditText> = ArrayList()
    var allSpinner: MutableList<Spinner> = ArrayList()
    var postUploadInvoiceUrl: String = ""
    var finalInvoiceId: String = ""
    private val TAG = "tag"
    /**
     * This is the request code selectCamera starts the camera with; the chooser path uses 100
     * instead.
     */
    private val CAMERA = 1
    private val GALLERY = 2
    /**
     * Set by createImageFile to the temp file's absolute path, or to the text "null" when the file
     * could not be created.
     */
    private var imageFilePath: String = ""
    private var createFileImagePath = ""
    var postImage: String = ""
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
     * Empty until an upload answers with status 200, and then it holds that response's "data".
     * Once it is non-empty, callToUpdateProfileAPI sends it in place of the stored PAN image.
     */
    var imageUploadUrl: String = ""

    private var isImageUploaded: Boolean = false
    /**
     * This URI is first set by setImageUri to the camera output file. A gallery pick replaces it
     * with the picked URI, and after compression it points to the compressed file.
     */
    private var imageUri: Uri? = null
    /**
     * Path of the compressed image, which callGetImageUploadUrl reads as the file to upload.
     */
    private var queryImageUrl: String = ""

    private val tag: String = EditProfileActivity::class.java.simpleName
    /**
     * Absolute path of the camera output file created by setImageUri; handleImageRequest reads it
     * when the result carries no data URI.
     */
    private var imgPath: String? = ""


    /**
     * Returns true only when CAMERA, WRITE_EXTERNAL_STORAGE and READ_EXTERNAL_STORAGE are all
     * granted. Otherwise it asks for just the missing ones and returns false, so the caller stops
     * and onRequestPermissionsResult resumes. For example, if only the camera is denied, the
     * request holds CAMERA alone.
     */
    private fun checkAndRequestPermissions(): Boolean {
        val camera = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        val externalStorageWrite = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val externalStorageRead = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)

        val listPermissionsNeeded = ArrayList<String>()

        if (camera != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.CAMERA)
        }

        if (externalStorageWrite != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }

        if (externalStorageRead != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        if (listPermissionsNeeded.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toTypedArray(),
                    InvoiceAndProductDetailsActivity.REQUEST_ID_MULTIPLE_PERMISSIONS)
            return false
        }

        return true
    }

    /**
     * Builds one app-targeted intent per activity that can pick or capture an image and wraps them
     * in a chooser. It returns null when no activity resolves either action.
     */
    private fun getPickImageIntent(): Intent? {
        var intent: Intent? = null
        val intentList = ArrayList<Intent>()
        val pickIntent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        val takePhotoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // Calling setImageUri here recreates the empty camera output file and resets imageUri and
        // imgPath every time the chooser opens, even if the user then picks from the gallery.
        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, setImageUri())

        // Capture copies are added after pick copies, and each copy keeps its extras, so every
        // capture copy still carries EXTRA_OUTPUT.
        intentList.addIntentsToList(this, pickIntent)
        intentList.addIntentsToList(this, takePhotoIntent)

        if (intentList.size > 0) {
            // The last entry becomes the chooser's main intent and the rest are shown beside it.
            // For example, with [gallery1, gallery2, camera1], camera1 is the target and the two
            // gallery intents go into EXTRA_INITIAL_INTENTS.
            intent = Intent.createChooser(intentList.removeAt(intentList.size - 1),
                    getString(R.string.select_capture_image))
            intent!!.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toTypedArray<Parcelable>())
        }

        return intent
    }

    /**
     * Handles the chooser result in a main-thread coroutine. It turns the result into a compressed
     * file, previews it in product_image and then starts the upload. The spinner stays visible
     * from start to finish.
     */
    private fun handleImageRequest(data: Intent?) {
        // Runs for any exception that escapes the try block below, such as one thrown by
        // callGetImageUploadUrl. It hides the spinner and shows the exception's message, or a
        // generic one.
        val handler = CoroutineExceptionHandler { _, exception ->
            exception.printStackTrace()
            progressView.visibility = View.GONE
            Toast.makeText(this, exception.localizedMessage ?: getString(R.string.some_err), Toast.LENGTH_SHORT).show()


        }
        GlobalScope.launch(Dispatchers.Main + handler) {
            progressView.visibility = View.VISIBLE
            try {
                if (data?.data == null) {
                    // No picked image: use the file the camera wrote to
                    queryImageUrl = imgPath ?: ""
                    queryImageUrl = this@EditProfileActivity.compressImageFile(queryImageUrl, uri = imageUri!!)
                } else {
                    imageUri = data.data
                    // The picked content URI's path is passed together with the URI itself. The
                    // path that compressImageFile returns replaces it.
                    queryImageUrl = imageUri?.path!!
                    queryImageUrl = this@EditProfileActivity.compressImageFile(queryImageUrl, false, imageUri!!)
                }
                // From here on imageUri names the compressed file, not the camera file or the
                // picked content.
                imageUri = Uri.fromFile(File(queryImageUrl))

                if (queryImageUrl.isNotEmpty()) {
                    isImageUploaded = true
                    // With both the disk and memory caches off, Glide decodes the file as it is
                    // now, rather than an earlier image cached under the same path.
                    val bitmap = Glide.with(this@EditProfileActivity).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE).skipMemoryCache(true)
                    bitmap.load(queryImageUrl)
                    bitmap.into(product_image)
                }
                progressView.visibility = View.GONE
            } catch (e: Exception) {
                e.printStackTrace()
                progressView.visibility = View.GONE
                Toast.makeText(this@EditProfileActivity, getString(R.string.some_err), Toast.LENGTH_LONG).show()
                // Returning here skips the upload, so a failed read or compression leaves
                // imageUploadUrl as it was.
                return@launch
            }
            // Only an image that was read and compressed above is uploaded.
            callGetImageUploadUrl()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_profile)

        // The toolbar setup, including the title, runs only when the layout has a toolbarView.
        if (toolbarView != null) {
            // Set a Toolbar to replace the ActionBar.
            setSupportActionBar(toolbarView)

            val actionBar = supportActionBar

            // Enabling Up / Back navigation
            actionBar?.setDisplayHomeAsUpEnabled(true)

            actionBar?.setHomeButtonEnabled(true)
            actionBar?.setDisplayShowHomeEnabled(true)
            titleView.text = getString(R.string.edit_profile)
        }

        val login: Login? = UserHelper.getUser()

        // Each field shows the stored value, or empty text when the user or the value is missing.
        mobileView.setText(if(login?.phoneNumber?.isNotEmpty() == true) login.phoneNumber else "")
        nameView.setText(if(login?.name?.isNotEmpty() == true) login.name else "")
        addressView.setText(if(login?.address?.isNotEmpty() == true) login.address else "")


        val alternateMobile = login?.alternateMobile ?: ""
        // Stored number carries a three-character country prefix
        alternateMobileView.setText(if (alternateMobile.isNotEmpty()) alternateMobile.substring(3) else "")
        dobView.setText(if (login?.dob.isNullOrEmpty()) "" else login?.dob)
        pinView.setText(login?.pincode ?: "")
        cityView.setText(login?.city ?: "")
        districtView.setText(login?.district ?: "")
        stateView.setText(login?.state ?: "")
        emailIdView.setText(login?.email ?: "")


        // The !! smart-casts login to non-null for the lines below. So onCreate needs a stored
        // user whose upiId, pan_number and pan_card_image are not null, or it throws.
        if (login?.upiId!!.isNotEmpty()) {
            // A UPI ID that is already stored counts as verified, so the user can save without
            // verifying it again.
            validImageView.visibility = View.VISIBLE
        }

        upiView.setText(login.upiId ?: "")
        if (login.pan_number!!.isNotEmpty()) {
            pancardnumberone.setText((login.pan_number))
        } else {
            pancardnumberone.setText("")
        }
        if (login.pan_card_image!!.isNotEmpty()) {
            // Shows the stored PAN image URL, or the no-image drawable when there is none.
            Picasso.get().load(login.pan_card_image).into(product_image)

        } else {
            Picasso.get().load(R.drawable.ic_noimage).into(product_image)

        }

        // The listener is added after upiView was filled, so the prefill does not hide the tick.
        // Any later edit hides it, and updateProfile then refuses a non-empty UPI until
        // verifyUPIBtn succeeds again.
        upiView.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                validImageView.visibility = View.GONE
            }

        })

        loginButton.setOnClickListener(this)
        dobView.setOnClickListener(this)
        verifyUPIBtn.setOnClickListener(this)
        cv_image.setOnClickListener(this)
    }


    override fun onDestroy() {
        // A profile update still pending would answer into this closed screen.
        compositeDisposable?.clear()
        super.onDestroy()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {

            android.R.id.home -> {
                onBackPressed()
                true
            }
            // ACTION_DIAL opens the dialer with the number filled in but does not place the call.
            R.id.action_call -> {
                val phoneIntent = Intent(Intent.ACTION_DIAL)
                val uri = Uri.parse("tel:${AppConstants.CONTACT_US_PHONE}")
                phoneIntent.data = uri
                startActivity(phoneIntent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }


    /**
     * Drops rotatedBitmap and puts the no-image drawable back into the PAN preview.
     */
    private fun dataClear() {

        rotatedBitmap = null
        product_image.setImageBitmap(null)
        val icon: Drawable = resources.getDrawable(R.drawable.ic_noimage)
        product_image.setImageDrawable(icon)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onClick(view: View?) {
        when (view?.id) {

            R.id.loginButton -> {
                updateProfile()

            }
            // Opens a date picker on today's date and writes the choice as year-month-day. The
            // month is zero-based, so it is shifted by one, and both parts are padded: monthOfYear
            // 0 becomes "01" and dayOfMonth 5 becomes "05".
            R.id.dobView -> {
                val c1: Calendar = Calendar.getInstance()
                mYear = c1.get(Calendar.YEAR)
                mMonth = c1.get(Calendar.MONTH)
                mDay = c1.get(Calendar.DAY_OF_MONTH)

                // Launch Date Picker Dialog
                val dpd = DatePickerDialog(this,
                        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->


                            val dob = "$year" +
                                    "-${if (monthOfYear + 1 < 10) "0${monthOfYear + 1}" else "${monthOfYear + 1}"}" +
                                    "-${if (dayOfMonth < 10) "0$dayOfMonth" else "$dayOfMonth"}"

                            dobView.setText(dob)


                        }, mYear, mMonth, mDay)
                dpd.show()
            }

            // Works the same way as the dobView branch, but writes to weddingView.
            R.id.weddingView -> {
                val c1: Calendar = Calendar.getInstance()
                mYear = c1.get(Calendar.YEAR)
                mMonth = c1.get(Calendar.MONTH)
                mDay = c1.get(Calendar.DAY_OF_MONTH)

                // Launch Date Picker Dialog
                val dpd = DatePickerDialog(this,
                        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->


                            val weddingDate = "$year" +
                                    "-${if (monthOfYear + 1 < 10) "0${monthOfYear + 1}" else "${monthOfYear + 1}"}" +
                                    "-${if (dayOfMonth < 10) "0$dayOfMonth" else "$dayOfMonth"}"

                            weddingView.setText(weddingDate)


                        }, mYear, mMonth, mDay)
                dpd.show()
            }

            // Without all three permissions, the chooser is opened later from
            // onRequestPermissionsResult once they are granted.
            R.id.cv_image -> {
                if (checkAndRequestPermissions()) {

                    chooseImage()

                }

            }

            // Checks the UPI ID with a POST whose JSON body is {"upiId": value}. An empty field
            // sets an error and sends nothing.
            R.id.verifyUPIBtn -> {

                val upi = upiView.text.toString().trim()
                upiView.error = null
                if (upi.isEmpty()) {
                    upiView.error = getString(R.string.error_invalid_upi)
                    upiView.requestFocus()
                    return
                } else {

                    MainController.hideKeyboard(this)
                    // This disables verifyUPIBtn until a response or an error arrives, so a second
                    // request cannot start meanwhile.
                    shouldShowProgressVerify(true)


                    val apiEndPointURLData = "https://verify.example/prod/verifyVPA"
                    val requestQueue = MainController.requestQueue
                    val stringRequest = object : StringRequest(
                            Request.Method.POST, apiEndPointURLData,
                            Response.Listener { response ->
                                try {


                                    val obj = JSONObject(response.toString())

                                    shouldShowProgressVerify(false)
                                    // getString converts a JSON boolean to text, so both true and
                                    // "true" match. Any other value is reported as invalid, and a
                                    // missing "success" key throws into the JSONException branch.
                                    if (obj.getString("success") == "true") {
                                        validImageView.visibility = View.VISIBLE
                                    } else if (obj.getString("success") == "false") {
                                        DialogUtils.showAlertDialog(this@EditProfileActivity, "UPI ID is invalid")
                                    } else {
                                        DialogUtils.showAlertDialog(this@EditProfileActivity, "UPI ID is invalid")
                                    }


                                } catch (e: JSONException) {
                                    e.printStackTrace()
                                    shouldShowProgressVerify(false)
                                    DialogUtils.showAlertDialog(this@EditProfileActivity, getString(R.string.unable_request_error))
                                }
                            },
                            Response.ErrorListener { error ->
                                shouldShowProgressVerify(false)
                                DialogUtils.showAlertDialog(this@EditProfileActivity, getString(R.string.internal_server_error))
                                error.printStackTrace()
                            }
                    ) {
                        // This replaces StringRequest's default form-encoded body with a UTF-8
                        // JSON body, and getBodyContentType declares it as JSON to match.
                        override fun getBody(): ByteArray {
                            val params2 = HashMap<String, String>()
                            params2["upiId"] = upi



                            return JSONObject(params2).toString().toByteArray(Charsets.UTF_8)
                        }

                        override fun getBodyContentType(): String {
                            return "application/json"
                        }
                    }

                    // The first attempt times out after 10 seconds. Volley adds the timeout times
                    // the multiplier for the one retry, so the retry waits 20 seconds.
                    stringRequest.retryPolicy = DefaultRetryPolicy(10000, 1, 1f)
                    requestQueue.add(stringRequest)
                }
            }
        }
    }

    /**
     * Starts the camera with request code CAMERA. It writes to a new temp file that the listed
     * FileProvider authority shares, and needs createImageFile to have succeeded.
     */
    private fun selectCamera() {
        val cameraIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (cameraIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            val photoFile = createImageFile()

            val photoURI = FileProvider.getUriForFile(this,
                    "com.brarinor.saintgobain.fileprovider", photoFile!!)
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            startActivityForResult(cameraIntent, CAMERA)
        }
    }


    /**
     * File.createTempFile puts random digits between the "SG_<timestamp>" prefix and ".jpg", so
     * two files made in the same second still get different names. On an IOException the method
     * returns null.
     */
    private fun createImageFile(): File? {
        // Create an image file name
        val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
        val imageFileName = "SG_$timeStamp"
        val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!
        var image: File? = null
        try {
            image = File.createTempFile(
                    imageFileName,  /* prefix */
                    ".jpg",  /* suffix */
                    storageDir  /* directory */
            )
        } catch (e: IOException) {
            e.printStackTrace()
        }


        // Save a file: path for use with ACTION_VIEW intents
        imageFilePath = image?.absolutePath.toString()
        return image


    }

    /**
     * Every permission starts out as granted, so one missing from this result (because it was
     * already granted and not re-requested) still passes the check below. An empty grantResults,
     * as from an interrupted request, does nothing. Once all three are granted, the upload goes on
     * through the chooser, as when they were held already.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            InvoiceAndProductDetailsActivity.REQUEST_ID_MULTIPLE_PERMISSIONS -> {
                val perms = HashMap<String, Int>()
                perms[Manifest.permission.CAMERA] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED
                perms[Manifest.permission.READ_EXTERNAL_STORAGE] = PackageManager.PERMISSION_GRANTED

                if (grantResults.size > 0) {
                    // The granted defaults are overwritten only for the permissions this result
                    // reports.
                    for (i in permissions.indices)
                        perms[permissions[i]] = grantResults[i]

                    if (perms[Manifest.permission.CAMERA] == PackageManager.PERMISSION_GRANTED
                            && perms[Manifest.permission.WRITE_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED
                            && perms[Manifest.permission.READ_EXTERNAL_STORAGE] == PackageManager.PERMISSION_GRANTED) {

                        chooseImage()

                    } else {

                        // Permission denied without "never ask again": explain and ask again
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)
                                || ActivityCompat.shouldShowRequestPermissionRationale(
                                        this,
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                )
                                || ActivityCompat.shouldShowRequestPermissionRationale(
                                        this,
                                        Manifest.permission.READ_EXTERNAL_STORAGE
                                )
                        ) {
                            showDialogOK("Service Permissions are required for this app", DialogInterface.OnClickListener { _, which ->
                                when (which) {
                                    DialogInterface.BUTTON_POSITIVE -> checkAndRequestPermissions()
                                    DialogInterface.BUTTON_NEGATIVE -> finish()
                                }
                            })
                        } else {
                            explain("You need to give some mandatory permissions to continue. Do you want to go to app settings?")

                        }
                    }
                }
            }
        }

    }

    /**
     * One listener serves both buttons, and the which value tells OK from Cancel.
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
     * "Yes" opens this package's settings page and leaves the screen open, while "Cancel" closes
     * the screen.
     */
    private fun explain(msg: String) {
        val dialog = androidx.appcompat.app.AlertDialog.Builder(this)
        dialog.setMessage(msg)
        dialog.setPositiveButton("Yes", DialogInterface.OnClickListener { _, _ ->
            val intent = Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            intent.data = Uri.fromParts("package", packageName, null)
            startActivity(intent)
        })
        dialog.setNegativeButton("Cancel") { _, _ ->
            finish()
        }
        dialog.show()
    }


    /**
     * Checks the form in this order: online, name, alternate mobile, PAN, email, then UPI. The
     * first failure marks its field, focuses it and returns. The field values copied here are what
     * callToUpdateProfileAPI sends.
     */
    private fun updateProfile() {
        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))

        } else {

            val user = UserHelper.getUser()
            user?.let { it ->

                mobileStr = user.phoneNumber.toString()
                apiKey = user.apiKey.toString()
                name = nameView.text.toString().trim()
                addressText = addressView.text.toString().trim()
                alternateMobile = alternateMobileView.text.toString().trim()

                emailAddressField = emailIdView.text.toString().trim()
                upiField = upiView.text.toString().trim()
                pancardnumber = pancardnumberone.text.toString().trim()


                nameTextInputLayout.error = null
                addressTextInputLayout.error = null
                alternateMobileTextInputLayout.error = null

                if (TextUtils.isEmpty(name)) {

                    nameTextInputLayout.error = getString(R.string.error_invalid_name)
                    nameView.requestFocus()
                    return

                }
                val alternateSize = alternateMobile.length
                // The alternate number may be empty. Otherwise it must be exactly ten characters
                // long, so "98765" is rejected.
                if (alternateSize > 0 && alternateMobile.length != 10) {
                    alternateMobileTextInputLayout.error = getString(R.string.error_invalid_mobile)
                    alternateMobileView.requestFocus()
                    return
                }

                // Matches five letters, four digits and one letter, in either case. For example,
                // "ABCDE1234F" passes, while "ABCD1234F" and "ABCDE12345" fail. An empty PAN skips
                // the check.
                val pancardvalidate = Pattern.compile("[a-zA-Z]{5}[0-9]{4}[a-zA-Z]{1}")
                if (pancardnumber.length > 0 && !pancardvalidate.matcher(pancardnumber).matches()) {
                    pancardnumberone.error = getString(R.string.error_invalid_pan_card)
                    pancardnumberone.requestFocus()
                    return
                }

                val emailField = Pattern.compile("^[\\w-\\+]+(\\.[\\w]+)*@[\\w-]+(\\.[\\w]+)*(\\.[a-z]{2,})\$")
                if (emailAddressField.length > 0 && !emailField.matcher(emailAddressField).matches()) {
                    emailIdTextInputLayout.error = getString(R.string.error_invalid_email)
                    emailIdView.requestFocus()
                    return
                }


                if (upiField.length > 0) {

                    // The tick is the only sign of verification: a stored UPI or a verify reply
                    // with success "true" makes it visible.
                    if (validImageView.visibility == View.VISIBLE) {
                        callToUpdateProfileAPI()
                    } else {
                        Toast.makeText(applicationContext, "Please verify UPI ID ", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    if (upiField.length == 0) {
                        callToUpdateProfileAPI()
                    }
                }
            }
        }
    }

    /**
     * Builds the request from the fields updateProfile filled. State, district, pincode, city and
     * dob are read straight from their views. The request runs only when a stored user exists.
     */
    private fun callToUpdateProfileAPI() {
        UserHelper.getUser()?.let { it ->
            MainController.hideKeyboard(this)
            shouldShowProgress(true)

            val jsonObject = JSONObject()
            jsonObject.put("phone_number", mobileStr)
            jsonObject.put("name", name)
            jsonObject.put("address", addressText)
            // Ten digits "9876543210" are sent as "+919876543210", and an empty number is sent as
            // "".
            jsonObject.put("alternate_mobile", if (alternateMobile.isNullOrEmpty()) "" else "+91$alternateMobile")
            jsonObject.put("state", stateView.text.toString().trim())
            jsonObject.put("district", districtView.text.toString().trim())
            jsonObject.put("pincode", pinView.text.toString().trim())
            jsonObject.put("city", cityView.text.toString().trim())
            jsonObject.put("dob", dobView.text.toString().trim())
            jsonObject.put("upi_id", upiField)
            jsonObject.put("pan_number", pancardnumber)
            jsonObject.put("email", emailAddressField)






            // A finished upload sends its URL with flag "Y". Otherwise the stored image URL is
            // sent again with flag "N". The flag is also kept in validate_pancard_image for
            // onSuccess.
            if(imageUploadUrl.length > 0){
                jsonObject.put("validate_pancard_image", "Y")
                validate_pancard_image = "Y"
                jsonObject.put("pan_card_image", imageUploadUrl)
            }else{
                jsonObject.put("validate_pancard_image", "N")
                validate_pancard_image = "N"
                jsonObject.put("pan_card_image", it.pan_card_image)
            }



            val login = UserManager.updateProfile(apiKey, jsonObject)
            // It subscribes only when updateProfile returns a Single.
            login?.subscribe(updateProfileResponse())
        }
    }

    /**
     * Returns observer to get the response of updateProfile
     */
    private fun updateProfileResponse(): SingleObserver<LoginResponse> {
        // Every branch of onSuccess and onError first hides the spinner and re-enables
        // loginButton.
        return object : SingleObserver<LoginResponse> {
            override fun onSubscribe(d: Disposable) {

                compositeDisposable!!.add(d)
            }

            override fun onSuccess(loginResponse: LoginResponse) {
                shouldShowProgress(false)
                LogUtils.logResult(loginResponse.message)
                // A reply without a result, as a failure may be, counts as an invalid image.
                pan_card_image_valid = loginResponse.result?.pan_card_image_valid == true
                // The status must be exactly "SUCCESS", case included. A success with an invalid
                // PAN image saves the profile and stays on screen. A success with a valid image
                // goes on to showOpenCatalogueDialog. Any other status shows the server's message.
                if ("SUCCESS".equals(loginResponse.status, ignoreCase = false) && pan_card_image_valid == false) {

                    // The returned profile is saved under "USER_PROFILE" in both success branches
                    // before any dialog is shown.
                    DataStore.saveObject("USER_PROFILE", loginResponse.result)



                    // With "Y", the newly uploaded image was rejected, so a dialog that only
                    // dismisses keeps the user here to pick another image. With "N", the server's
                    // message is shown through DialogUtils.
                    if(validate_pancard_image.equals("Y")){

                        DataStore.saveObject("USER_PROFILE", loginResponse.result)
                        showDismissOnlyDialog(this@EditProfileActivity,"Profile Updated Successfully but pan card document is invalid",true)

                    }
                    else{

                        DataStore.saveObject("USER_PROFILE", loginResponse.result)
                        DialogUtils.showAlertDialog(this@EditProfileActivity, loginResponse.message, true)
                    }

                } else {

                    if ("SUCCESS".equals(loginResponse.status, ignoreCase = false) && pan_card_image_valid == true) {
                        DataStore.saveObject("USER_PROFILE", loginResponse.result)
                        showOpenCatalogueDialog(this@EditProfileActivity,loginResponse.message,true)
                    } else {
                        DialogUtils.showAlertDialog(this@EditProfileActivity, loginResponse.message)
                    }

                }
            }

            /**
             * A failed request stores nothing and shows the exception's message.
             */
            override fun onError(e: Throwable) {
                shouldShowProgress(false)
                e.printStackTrace()
                LogUtils.logException(e)
                DialogUtils.showAlertDialog(this@EditProfileActivity, e.message, true)

            }
        }
    }

    /**
     * Shows a dialog that cannot be cancelled and has only an OK button, which just dismisses it
     * and leaves the screen open. Nothing is shown when activity or message is null.
     */
    fun showDismissOnlyDialog(
        activity: Activity?, message: String?,
        shouldFinish: Boolean
    ) {
        if (activity == null || message == null) {
            return
        }
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
        builder.setTitle(activity.getString(R.string.app_name))
        builder.setMessage(message)
        builder.setPositiveButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, _ ->
                dialog.dismiss()
            })
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Like showDismissOnlyDialog, except that OK opens CatalogueActivity and finishes this screen
     * when shouldFinish is true. updateProfileResponse passes true.
     */
    fun showOpenCatalogueDialog(
        activity: Activity?, message: String?,
        shouldFinish: Boolean
    ) {
        if (activity == null || message == null) {
            return
        }
        val builder: androidx.appcompat.app.AlertDialog.Builder =
            androidx.appcompat.app.AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle)
        builder.setTitle(activity.getString(R.string.app_name))
        builder.setMessage(message)
        builder.setPositiveButton(
            android.R.string.ok,
            DialogInterface.OnClickListener { dialog, _ ->
                if (shouldFinish) {
                    val intent = Intent(this@EditProfileActivity, CatalogueActivity::class.java)
                    startActivity(intent)
                    finish()
                    dialog.dismiss()
                }
            })
        builder.setIcon(R.mipmap.ic_launcher)
        builder.setCancelable(false)
        builder.show()
    }

    /**
     * Both progress helpers drive the same progressView, so either call hides the one spinner.
     */
    private fun shouldShowProgressVerify(should: Boolean) {
        progressView.visibility = if (should) View.VISIBLE else View.GONE
        isClicked(verifyUPIBtn, should)

    }

    fun shouldShowProgress(should: Boolean) {
        progressView.visibility = if (should) View.VISIBLE else View.GONE
        isClicked(loginButton, should)
    }

    /**
     * A busy button is drawn at half opacity and stops taking clicks, and both come back when
     * should is false.
     */
    private fun isClicked(view: View, should: Boolean) {
        view.alpha = if (should) 0.5f else 1.0f
        view.isClickable = should.not()
    }

    /**
     * Turns the bitmap upright according to the file's EXIF orientation tag. Transpose,
     * transverse, normal and missing tags return the bitmap unchanged. The path must name a file
     * ExifInterface can read, because the caught IOException leaves ei null for the !! below.
     */
    @Throws(IOException::class)
    fun modifyOrientation(bitmap: Bitmap, image_absolute_path: String?): Bitmap {
        var ei: ExifInterface? = null
        try {
            ei = ExifInterface(image_absolute_path!!)
        } catch (e: IOException) {
            e.printStackTrace()
        }
        val EXIF_ORIENTATION = "Orientation"
        val orientation = ei!!.getAttributeInt(EXIF_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        return when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> rotate(bitmap, 90f)
            ExifInterface.ORIENTATION_ROTATE_180 -> rotate(bitmap, 180f)
            ExifInterface.ORIENTATION_ROTATE_270 -> rotate(bitmap, 270f)
            ExifInterface.ORIENTATION_FLIP_HORIZONTAL -> flip(bitmap, true, false)
            ExifInterface.ORIENTATION_FLIP_VERTICAL -> flip(bitmap, false, true)
            else -> bitmap
        }
    }

    /**
     * Returns a new bitmap, so width and height swap for 90 and 270 degrees. The true flag filters
     * the result.
     */
    private fun rotate(bitmap: Bitmap, degrees: Float): Bitmap {
        val matrix = Matrix()
        matrix.postRotate(degrees)
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * A scale factor of -1 mirrors the image across that axis, and createBitmap moves the result
     * back to the origin.
     */
    private fun flip(bitmap: Bitmap, horizontal: Boolean, vertical: Boolean): Bitmap {
        val matrix = Matrix()
        matrix.preScale((if (horizontal) -1 else 1).toFloat(), (if (vertical) -1 else 1).toFloat())
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * The first decode only fills outWidth and outHeight. The second decodes the pixels at the
     * sample size worked out from them.
     */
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

    /**
     * Returns the largest power of two that keeps both halved sides at or above the requested
     * size. For example, a 4000x3000 image with a 1000x1000 request has halves 2000x1500: size 2
     * passes (1000 and 750 are checked next), 750 < 1000 stops the loop, so it returns 2 and
     * decodes at 2000x1500. Smaller images get 1.
     */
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
     * Request code 100 is the only one onActivityResult acts on.
     */
    private fun chooseImage() {
        startActivityForResult(getPickImageIntent(), 100)
    }

    /**
     * Uses one fixed file in the app's DCIM folder, deleted and recreated empty on each call so
     * the camera writes to a fresh file. The URI and path stay in imageUri and imgPath.
     */
    private fun setImageUri(): Uri {
        val folder = File("${getExternalFilesDir(Environment.DIRECTORY_DCIM)}")
        folder.mkdirs()
        val file = File(folder, "SG_Invoice.jpg")
        if (file.exists()) {
            file.delete()
        }
        file.createNewFile()
        imageUri = FileProvider.getUriForFile(this, "com.brarinor.saintgobain${getString(R.string.file_provider_name)}", file)
        imgPath = file.absolutePath
        return imageUri!!
    }

    /**
     * Adds one copy of the intent for each resolving activity, with setPackage pointing the copy
     * at that app. Two activities in the same package give two copies.
     */
    private fun MutableList<Intent>.addIntentsToList(
            context: Context,
            intent: Intent
    ) {
        val resInfo = context.packageManager.queryIntentActivities(intent, 0)
        for (resolveInfo in resInfo) {
            val packageName = resolveInfo.activityInfo.packageName
            val targetedIntent = Intent(intent)
            targetedIntent.setPackage(packageName)
            add(targetedIntent)
        }

    }
    /**
     * Uploads the file at queryImageUrl as the multipart part "image", together with a name built
     * from the current time. It does nothing without a connection or a stored user. In that case
     * imageUploadUrl stays as it was, and a later save sends the stored image.
     */
    private fun callGetImageUploadUrl() {

        if (!MainController.isOnline()) {
            DialogUtils.showAlertDialog(this, getString(R.string.error_internet))
        } else {

            val user = UserHelper.getUser()
            user?.let { it ->

                val timeStamp = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault()).format(Date())
                val file = File(queryImageUrl)

                val fileName = "pancardimage_$timeStamp.jpg"

                shouldShowProgress(true)
                // A new Retrofit instance is built for each upload.
                val retrofit = Retrofit.Builder()
                        .baseUrl("https://portals.example/sws/services/api/v0/user/")
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                val contract = retrofit.create(SubmitAPI::class.java)
                val responseBodyCall = contract.submitData(
                        MultipartBody.Part.createFormData(
                                "image",
                                file.name,
                                RequestBody.create(MediaType.parse("multipart/form-data"), file)
                        ),
                        fileName,
                        "message-services"
                )

                responseBodyCall!!.enqueue(object : Callback<GenericResponse> {
                    override fun onResponse(
                            call: Call<GenericResponse>,
                            response: retrofit2.Response<GenericResponse>
                    ) {
                        try {

                            // The parsed body is converted back to JSON text so its fields can be
                            // read by name. A null body becomes "null", which JSONObject rejects,
                            // and the catch below then shows that exception's message.
                            val jsonObject = JSONObject(Gson().toJson(response.body()))
                            if (jsonObject.getInt("status") == 200) {
                                shouldShowProgress(false)
                                DialogUtils.showAlertDialog(this@EditProfileActivity, jsonObject.getString("message"))
                                // Only a status of 200 stores "data", so a failed upload keeps any
                                // earlier URL.
                                imageUploadUrl = jsonObject.getString("data")

                            } else {
                                shouldShowProgress(false)
                                DialogUtils.showAlertDialog(this@EditProfileActivity, jsonObject.getString("message"))
                            }

                        } catch (e: Exception) {
                            shouldShowProgress(false)
                            DialogUtils.showAlertDialog(this@EditProfileActivity, e.localizedMessage)

                        }
                    }

                    // Network and conversion failures land here, and imageUploadUrl is left
                    // unchanged.
                    override fun onFailure(call: Call<GenericResponse>, t: Throwable) {
                        shouldShowProgress(false)
                        DialogUtils.showAlertDialog(this@EditProfileActivity, t.localizedMessage)
                    }

                })
            }
        }

    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled chooser or any other request code leaves the preview and imageUploadUrl as
        // they were.
        if (requestCode == 100 && resultCode == RESULT_OK) {
            try {
                handleImageRequest(data)
            } catch (e: Exception) {
                // This only catches errors thrown before the coroutine starts. Failures inside it
                // are handled by handleImageRequest's own catch and handler.
                e.printStackTrace()
                Toast.makeText(this, getString(R.string.some_err), Toast.LENGTH_LONG).show()
            }
        }
    }



}
