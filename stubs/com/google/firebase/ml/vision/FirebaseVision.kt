// Stand-in for Firebase ML Vision's entry point.
package com.google.firebase.ml.vision

import com.google.firebase.FirebaseApp
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions

class FirebaseVision private constructor(val app: FirebaseApp) {

    fun getVisionFaceDetector(options: FirebaseVisionFaceDetectorOptions) = FirebaseVisionFaceDetector(options)

    companion object {
        // Returns a new instance on each call, whereas Firebase keeps one per app.
        fun getInstance(app: FirebaseApp) = FirebaseVision(app)
    }
}
