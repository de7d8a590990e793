/*
 * Checks FaceDetector against the stubbed Firebase detector, which boxes the pixels with luma 128
 * or more. Frames pushed through getFrameData and handed to detect(frame) emit one
 * FaceDetectionData, while bitmaps handed to detect report through the results stream. Short
 * frames and use after close reach the errors stream. Each test builds a fresh detector whose
 * errors and results subscribers are attached at construction, before any detection runs.
 */
package com.ixsafen.android.sdk.capture

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import com.ixsafen.android.sdk.capture.analytics.IdentityInteractor
import com.ixsafen.android.sdk.capture.edge_detector.EdgeDetectionResults
import com.ixsafen.android.sdk.capture.face.FaceDetectionData
import com.ixsafen.android.sdk.capture.face.FaceDetectionError
import com.ixsafen.android.sdk.capture.face.FaceDetector
import com.ixsafen.android.sdk.capture.ui.camera.FaceDetectionFrameData
import com.ixsafen.android.sdk.capture.validation.RealTimeValidationResults
import io.reactivex.subscribers.TestSubscriber
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class FaceDetectorTest {
    private val context = RuntimeEnvironment.getApplication()
    private val detector = FaceDetector(context, IdentityInteractor(context))
    private val errors = detector.observeFaceDetectionErrors().test()
    private val results = detector.observeFaceDetectionResults().test()

    // An 8 × 6 frame, bright in (1,1,3,4).
    private fun frame(rotation: Int) = FaceDetectionFrameData(
        ByteArray(48) { if (it / 8 in 1..3 && it % 8 in 1..2) -1 else 0 }, 8, 6, rotation
    )

    /**
     * take(1) detaches after the first frame, so a later push does not run detect a second time.
     * The returned subscriber receives exactly what detect(frame) emits for this one frame.
     */
    private fun push(frame: FaceDetectionFrameData): TestSubscriber<FaceDetectionData> {
        val subscriber = TestSubscriber<FaceDetectionData>()
        detector.getFrameData().take(1).subscribe { detector.detect(it).subscribe(subscriber) }
        detector.getFrameData().onNext(frame)
        return subscriber
    }

    /**
     * Builds a 6 × 4 black bitmap with the given pixels set white. White has luma 255, which
     * counts as bright, and black has luma 0.
     */
    private fun bitmap(vararg bright: Pair<Int, Int>) = Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).apply {
        eraseColor(Color.BLACK)
        bright.forEach { (x, y) -> setPixel(x, y, Color.WHITE) }
    }

    @Test
    fun framesGiveTheRotatedRectOrNoFace() {
        // The list index serves as the rotation 0–3. The yaw is 0 because the bright columns sit
        // evenly in the box: at rotation 0, columns 1 and 2 have centres 1.5 and 2.5, whose mean
        // of 2.0 equals the box centre.
        listOf(Rect(1, 1, 3, 4), Rect(4, 1, 7, 3), Rect(1, 2, 3, 5), Rect(1, 1, 4, 3)).forEachIndexed { rotation, rect ->
            push(frame(rotation)).assertResult(FaceDetectionData(rect, 0f))
        }
        // An all-dark frame makes the stub return no faces, which the frame path reports as the
        // no-face value.
        push(FaceDetectionFrameData(ByteArray(48), 8, 6, 0)).assertResult(FaceDetectionData())
    }

    @Test
    fun bitmapsGiveTheFaceOrNothing() {
        // The bright pixels give the box Rect(2, 1, 4, 3). Their x centres are 2.5, 2.5 and 3.5,
        // so the mean is 8.5 / 3 ≈ 2.833. With the box centre at 3 and half-width 1, the yaw is 90
        // × (−0.167) = −15.
        detector.detect(bitmap(2 to 1, 2 to 2, 3 to 2))
        // Unlike the frame path, a bitmap without a face emits nothing, so results holds only the
        // first value.
        detector.detect(bitmap())
        results.assertValue(FaceDetectionData(Rect(2, 1, 4, 3), -15f))
        errors.assertNoValues()
    }

    @Test
    fun aShortFrameReachesTheErrors() {
        // 47 bytes are fewer than 8 × 6 = 48, so building the image fails. The subscriber then
        // gets neither a value nor a terminal event, and the failure goes only to errors.
        push(FaceDetectionFrameData(ByteArray(47), 8, 6, 0)).assertEmpty()
        errors.assertValueCount(1)
    }

    @Test
    fun detectionsAfterCloseFail() {
        // Between the failed frame and the failed bitmap, errors receives one value in all.
        detector.close()
        push(frame(0)).assertError(FaceDetectionError::class.java)
        detector.detect(bitmap(1 to 1))
        errors.assertValueCount(1)
    }

    @Test
    fun aSecondDetectorReusesTheApp() {
        // detect(frame) is called directly here, and its value is present at once because the stub
        // Task runs its listeners immediately. The stubbed FirebaseApp registry throws when a name
        // is initialised twice in one process.
        detector.close()
        FaceDetector(context, IdentityInteractor(context)).detect(frame(0)).test()
            .assertValue(FaceDetectionData(Rect(1, 1, 3, 4), 0f))
    }

    @Test
    fun validationResultsDefaultAndCompareByValue() {
        // Leaving out the edge results gives EdgeDetectionResults(), and leaving out the fourth
        // field gives null, and equality is by value.
        val validation = RealTimeValidationResults(hasGlare = true, hasBlur = false)
        assertEquals(RealTimeValidationResults(true, false, EdgeDetectionResults(), null), validation)
    }
}
