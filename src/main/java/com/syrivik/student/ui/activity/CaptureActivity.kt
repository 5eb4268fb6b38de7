/*
 * Runs one camera capture, reports the outcome over EventBus, then finishes. A fresh start asks
 * for the camera permission; openCamera creates the target file and starts the system camera aimed
 * at it; onActivityResult posts the event. photoUri is saved and restored so the result can still
 * name the file if the activity is rebuilt while the camera is open.
 */
package com.syrivik.student.ui.activity

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import com.syrivik.student.ClearWebCameraCookieEvent
import com.syrivik.student.PhotoUriEvent
import com.syrivik.student.utils.AppUtils
import com.tbruyelle.rxpermissions2.RxPermissions
import org.greenrobot.eventbus.EventBus
import java.io.IOException

/**
 * 拍照: opens the camera on a new picture file; a taken photo posts PhotoUriEvent with its Uri,
 * anything else (no permission, no file, camera cancelled) posts ClearWebCameraCookieEvent.
 * Started by the web page's file chooser (extra CAPTURE_TYPE = TYPE_WEB).
 */
class CaptureActivity : AppCompatActivity() {

    private var photoUri: Uri? = null

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        photoUri = savedInstanceState?.getParcelable(PHOTO_URI)
        // A rebuilt instance only takes photoUri back: it asks for nothing and opens no second
        // camera, but waits for onActivityResult.
        if (savedInstanceState != null) return
        RxPermissions(this).request(Manifest.permission.CAMERA).subscribe { isGranted ->
            if (isGranted) {
                openCamera()
            } else {
                AppUtils.showToast("无权限无法进行拍照:(")
                cancel()
            }
        }
    }

    private fun openCamera() {
        try {
            photoUri = AppUtils.createCameraFile()
        } catch (e: IOException) {
            AppUtils.showToast("初始化文件路径失败:(")
            cancel()
            return
        }
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
        // The camera app is given read and write access to the Uri it must fill.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivityForResult(intent, REQUEST_CAPTURE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        val uri = photoUri
        // The result intent is not read, since the photo is already at photoUri; any other result
        // code or a lost uri counts as a cancel.
        if (resultCode == RESULT_OK && uri != null) {
            EventBus.getDefault().post(PhotoUriEvent(uri))
            finish()
        } else {
            cancel()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(PHOTO_URI, photoUri)
    }

    private fun cancel() {
        // Each failure path in this class ends here, posting the clear event before finishing.
        EventBus.getDefault().post(ClearWebCameraCookieEvent())
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 1
        private const val PHOTO_URI = "photoUri"
    }
}
