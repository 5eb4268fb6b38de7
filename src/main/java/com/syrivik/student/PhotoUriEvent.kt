package com.syrivik.student

import android.net.Uri

/**
 * 拍照回调
 */
class PhotoUriEvent(val uri: Uri)
