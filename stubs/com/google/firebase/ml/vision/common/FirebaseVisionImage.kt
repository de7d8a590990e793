// Stand-in for Firebase ML Vision's images: the luma plane of a frame or bitmap.
package com.google.firebase.ml.vision.common

import android.graphics.Bitmap
import android.graphics.Color

data class FirebaseVisionImageMetadata(val width: Int = 0, val height: Int = 0, val rotation: Int = 0) {

    class Builder {
        private var metadata = FirebaseVisionImageMetadata()

        fun setWidth(width: Int) = apply { metadata = metadata.copy(width = width) }

        fun setHeight(height: Int) = apply { metadata = metadata.copy(height = height) }

        fun setRotation(rotation: Int) = apply { metadata = metadata.copy(rotation = rotation) }

        fun build() = metadata
    }
}

class FirebaseVisionImage private constructor(val width: Int, val height: Int, val luma: IntArray) {

    companion object {
        fun fromByteArray(data: ByteArray, metadata: FirebaseVisionImageMetadata): FirebaseVisionImage {
            val size = metadata.width * metadata.height
            require(data.size >= size) { "The frame holds ${data.size} bytes, fewer than $size" }
            // Rotation is dropped here, whereas Firebase applies the metadata's rotation.
            return FirebaseVisionImage(metadata.width, metadata.height, IntArray(size) { data[it].toInt() and 0xFF })
        }

        fun fromBitmap(bitmap: Bitmap): FirebaseVisionImage {
            val pixels = IntArray(bitmap.width * bitmap.height)
            bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            val luma = IntArray(pixels.size) { (Color.red(pixels[it]) + Color.green(pixels[it]) + Color.blue(pixels[it])) / 3 }
            return FirebaseVisionImage(bitmap.width, bitmap.height, luma)
        }
    }
}
