/*
 * Helpers built on the application context or a given one. Where the platform may hand back null
 * (version name, ANDROID_ID), they return an empty string instead.
 */
package com.syrivik.student.utils

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.Settings
import android.widget.Toast
import androidx.core.content.FileProvider
import com.syrivik.student.app.App
import java.io.File
import java.io.IOException

/**
 * desc: 应用信息、版本比较、设备码、拍照文件、提示
 */
object AppUtils {

    @JvmStatic
    fun getVersionName(context: Context): String =
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""

    /**
     * 按点分的各段数字比较版本号: v1 较旧返回 -1, 相同返回 0, 较新返回 1 ("3.1.10" 新于 "3.1.9")
     */
    @JvmStatic
    fun compareVersion(v1: String, v2: String): Int {
        val a = v1.split(".")
        val b = v2.split(".")
        for (i in 0 until maxOf(a.size, b.size)) {
            // Missing or non-numeric segments count as 0, so "2.0" equals "2.0.0", and "1.0-beta"
            // compares like "1.0".
            val x = a.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            val y = b.getOrNull(i)?.trim()?.toIntOrNull() ?: 0
            if (x != y) return if (x < y) -1 else 1
        }
        return 0
    }

    /** 设备码: ANDROID_ID */
    @JvmStatic
    val deviceId: String
        @SuppressLint("HardwareIds")
        get() = Settings.Secure.getString(App.appContext.contentResolver, Settings.Secure.ANDROID_ID) ?: ""

    /** 在相册目录新建拍照文件, 返回其 FileProvider Uri */
    @JvmStatic
    @Throws(IOException::class)
    fun createCameraFile(): Uri {
        val context = App.appContext
        // getExternalFilesDir gives null when external storage isn't available, and the photo then
        // goes to internal storage.
        val dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        // createTempFile adds digits between prefix and suffix and creates a new file, so two
        // calls in the same millisecond still get distinct files.
        val file = File.createTempFile("IMG_${System.currentTimeMillis()}", ".jpg", dir)
        // The authority must match a FileProvider declared for this package, otherwise
        // getUriForFile throws.
        return FileProvider.getUriForFile(context, context.packageName + ".fileprovider", file)
    }

    @JvmStatic
    fun showToast(msg: String) {
        Toast.makeText(App.appContext, msg, Toast.LENGTH_SHORT).show()
    }
}
