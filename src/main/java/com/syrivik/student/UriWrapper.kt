/*
 * Holds one Android Uri in a read-only property, adding no behavior.
 */
package com.syrivik.student

import android.net.Uri

class UriWrapper(val uri: Uri)
