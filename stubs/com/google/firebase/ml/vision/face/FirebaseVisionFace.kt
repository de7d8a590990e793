// Stand-in for Firebase ML Vision's face detector: the face is the box around the bright pixels.
package com.google.firebase.ml.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.firebase.ml.vision.common.FirebaseVisionImage

class FirebaseVisionFaceDetectorOptions(val types: Map<String, Int>) {

    class Builder {
        private val types = mutableMapOf<String, Int>()

        fun setModeType(type: Int) = apply { types["mode"] = type }

        fun setLandmarkType(type: Int) = apply { types["landmark"] = type }

        fun setClassificationType(type: Int) = apply { types["classification"] = type }

        fun build() = FirebaseVisionFaceDetectorOptions(types.toMap())
    }
}

class FirebaseVisionFace(val boundingBox: Rect, val headEulerAngleY: Float)

class FirebaseVisionFaceDetector(val options: FirebaseVisionFaceDetectorOptions) {
    private var closed = false

    fun close() {
        closed = true
    }

    /**
     * Options are ignored and no model runs. The face is the box around pixels with luma 128 or
     * more, and the yaw comes from their mean x offset.
     */
    fun detectInImage(image: FirebaseVisionImage): Task<MutableList<FirebaseVisionFace>> {
        if (closed) return Task(Result.failure(IllegalStateException("The detector is closed")))
        val box = Rect(image.width, image.height, 0, 0)
        var sumX = 0.0
        var count = 0
        for (y in 0 until image.height) for (x in 0 until image.width) {
            if (image.luma[y * image.width + x] < 128) continue
            box.union(x, y, x + 1, y + 1)
            sumX += x + 0.5
            count++
        }
        if (count == 0) return Task(Result.success(mutableListOf()))
        val angle = 90 * (sumX / count - box.exactCenterX()) / (box.width() / 2.0)
        return Task(Result.success(mutableListOf(FirebaseVisionFace(box, angle.toFloat()))))
    }
}
