package com.brarinor.barcodereader

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Bundle
import android.util.SparseArray
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.google.android.gms.vision.barcode.Barcode

/**
 * Stand-in for the camera barcode reader, a device that can't be had here: a plain fragment that
 * hands each code it is given to its host, the listener, as play-services-vision's Barcode.
 */
class BarcodeReader : Fragment() {

    interface BarcodeReaderListener {
        fun onScanned(barcode: Barcode)
        fun onScannedMultiple(barcodes: MutableList<Barcode>)
        fun onBitmapScanned(sparseArray: SparseArray<Barcode>)
        fun onCameraPermissionDenied()
    }

    private var listener: BarcodeReaderListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = context as BarcodeReaderListener
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return TextView(inflater.context).apply {
            text = "Camera"
            gravity = Gravity.CENTER
        }
    }

    /** What the camera does when it reads a code. */
    fun scan(code: String) {
        val barcode = Barcode()
        barcode.rawValue = code
        barcode.displayValue = code
        listener?.onScanned(barcode)
    }

    fun playBeep() {
        ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100).startTone(ToneGenerator.TONE_PROP_BEEP, 150)
    }
}
