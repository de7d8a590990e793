package com.ixsafen.android.sdk.capture.face

import android.graphics.Rect

/**
 * FaceDetectionData() stands for no face.
 */
data class FaceDetectionData(val rect: Rect? = null, val headEulerAngleY: Float? = null)
