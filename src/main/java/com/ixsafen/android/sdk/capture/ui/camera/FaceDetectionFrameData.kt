package com.ixsafen.android.sdk.capture.ui.camera

// NV21: the first frameWidth × frameHeight bytes are the luma plane.
class FaceDetectionFrameData(val data: ByteArray, val frameWidth: Int, val frameHeight: Int, val rotation: Int)
