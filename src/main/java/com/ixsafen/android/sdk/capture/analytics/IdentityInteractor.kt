/*
 * Reports the context's package name as the app name, and is open for overriding.
 */
package com.ixsafen.android.sdk.capture.analytics

import android.content.Context

open class IdentityInteractor(private val context: Context) {

    open fun getAppName(): String = context.packageName
}
