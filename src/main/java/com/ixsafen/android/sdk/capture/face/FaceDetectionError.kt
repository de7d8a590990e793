/*
 * A message-only exception, which detections after close fail with.
 */
package com.ixsafen.android.sdk.capture.face

class FaceDetectionError(message: String) : Exception(message)
