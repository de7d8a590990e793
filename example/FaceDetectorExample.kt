/*
 * Runs the face detector by hand under Robolectric on an image file named by the "image" system
 * property, with the frame rotation taken from the "rotation" property. The image's pixels are
 * reduced to a grey byte plane, which is pushed through getFrameData to a subscriber that calls
 * detect on each frame. The same pixels also go to detect as a bitmap, and every outcome is
 * printed.
 */
package com.ixsafen.android.sdk.capture.example

import android.graphics.Bitmap
import com.ixsafen.android.sdk.capture.analytics.IdentityInteractor
import com.ixsafen.android.sdk.capture.face.FaceDetector
import com.ixsafen.android.sdk.capture.ui.camera.FaceDetectionFrameData
import java.io.File
import javax.imageio.ImageIO
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceDetectorExample {

    @Test
    fun run() {
        val context = RuntimeEnvironment.getApplication()
        val detector = FaceDetector(context, IdentityInteractor(context))
        val image = ImageIO.read(File(System.getProperty("image")))
        val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
        // Each byte is the mean of red, green and blue: 0xFF804020 gives (128 + 64 + 32) / 3 = 74.
        // Means above 127 wrap to negative bytes (255 becomes -1). The array holds only width ×
        // height bytes, which is exactly the luma plane that FaceDetectionFrameData reads first.
        val luma = ByteArray(pixels.size) { (((pixels[it] shr 16 and 255) + (pixels[it] shr 8 and 255) + (pixels[it] and 255)) / 3).toByte() }
        // A missing property gives rotation 0, and a non-integer value throws
        // NumberFormatException.
        val rotation = System.getProperty("rotation", "0").toInt()
        detector.observeFaceDetectionErrors().subscribe { println("error: ${it.message}") }
        detector.observeFaceDetectionResults().subscribe { println("bitmap: $it") }

        detector.getFrameData().subscribe { frame ->
            detector.detect(frame).subscribe({ println("frame: $it") }, { println("frame error: ${it.message}") })
        }
        detector.getFrameData().onNext(FaceDetectionFrameData(luma, image.width, image.height, rotation))
        // The bitmap path reports only through the printed result and error streams, and the tests
        // show that a bitmap with no face adds nothing there.
        detector.detect(Bitmap.createBitmap(pixels, image.width, image.height, Bitmap.Config.ARGB_8888))
        detector.close()
    }
}
