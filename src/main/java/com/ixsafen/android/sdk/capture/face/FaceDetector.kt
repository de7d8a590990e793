/*
 * Runs face detection on camera frames and bitmaps through a Firebase vision face detector bound
 * to a named Firebase app that the constructor registers. Frame detection returns a Flowable per
 * call, which ends after one detection result. Bitmap detection and any exception thrown while
 * starting a detection report through shared subjects instead. Detected boxes from frames are
 * remapped by rotation before they are emitted.
 */
package com.ixsafen.android.sdk.capture.face

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.ml.vision.FirebaseVision
import com.google.firebase.ml.vision.common.FirebaseVisionImage
import com.google.firebase.ml.vision.common.FirebaseVisionImageMetadata
import com.google.firebase.ml.vision.face.FirebaseVisionFace
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetector
import com.google.firebase.ml.vision.face.FirebaseVisionFaceDetectorOptions
import com.google.android.gms.tasks.Task
import com.ixsafen.android.sdk.capture.analytics.IdentityInteractor
import com.ixsafen.android.sdk.capture.ui.camera.FaceDetectionFrameData
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import io.reactivex.FlowableEmitter
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject

open class FaceDetector(context: Context, identityInteractor: IdentityInteractor) {

    /**
     * Declared before the init block so it is already set when init runs, since Kotlin initializes
     * properties and init blocks in source order.
     */
    private val firebaseAppName = "ixsafen-android-sdk-${identityInteractor.getAppName()}"

    init {
        try {
            val options = FirebaseOptions.Builder()
                .setApiKey(firebaseAppName)
                .setApplicationId(firebaseAppName)
                .build()

            // The app is registered under the same name that the detector later looks up, so every
            // FaceDetector built with the same app name shares one Firebase app.
            FirebaseApp.initializeApp(context, options, firebaseAppName)
        } catch (e: IllegalStateException) {
            // Already initialized.
        }
    }

    private val faceDetectionOptions by lazy {
        FirebaseVisionFaceDetectorOptions.Builder()
            .setModeType(2)
            .setLandmarkType(1)
            .setClassificationType(1)
            .build()
    }

    /**
     * Created on first use, so it depends on init having registered the named app.
     */
    internal val detector: FirebaseVisionFaceDetector by lazy {
        val firebaseApp = FirebaseApp.getInstance(firebaseAppName)

        FirebaseVision.getInstance(firebaseApp)
            .getVisionFaceDetector(faceDetectionOptions)
    }

    /**
     * One builder is reused by every frame call, and each call sets width, height and rotation
     * before build.
     */
    internal val metadataBuilder: FirebaseVisionImageMetadata.Builder by lazy {
        FirebaseVisionImageMetadata.Builder()
    }

    private val faceDetectionSubject: PublishSubject<FaceDetectionData> by lazy {
        PublishSubject.create<FaceDetectionData>()
    }

    private val faceDetectionErrorsSubject: PublishSubject<FaceDetectionError> by lazy {
        PublishSubject.create<FaceDetectionError>()
    }

    /**
     * Nothing in this class emits to it; getFrameData returns the subject itself, so holders can
     * both push and subscribe.
     */
    private val frameDataSubject: PublishSubject<FaceDetectionFrameData> by lazy {
        PublishSubject.create<FaceDetectionFrameData>()
    }

    /**
     * With an emitter, a success emits once and completes, and an empty face list emits a default
     * FaceDetectionData. Without an emitter, only a non-empty result reaches the results subject
     * and empty results are dropped.
     */
    internal fun addSuccessAndFailureListeners(
        task: Task<MutableList<FirebaseVisionFace>>,
        rotation: Int = 0,
        frameWidth: Int = 0,
        frameHeight: Int = 0,
        emitter: FlowableEmitter<FaceDetectionData>? = null
    ) {
        task.addOnSuccessListener { faces ->
            if (faces.isNotEmpty()) {
                // Only the first face is used.
                val rect = rotate(faces.first().boundingBox, rotation, frameWidth, frameHeight)
                val headEulerAngleY = faces.first().headEulerAngleY
                val data = FaceDetectionData(rect, headEulerAngleY)
                emitter?.onNext(data) ?: faceDetectionSubject.onNext(data)
            } else {
                emitter?.onNext(FaceDetectionData())
            }
            emitter?.onComplete()
        }
        task.addOnFailureListener {
            val error = FaceDetectionError(it.message ?: "")
            emitter?.onError(error) ?: faceDetectionErrorsSubject.onNext(error)
        }
    }

    /**
     * Catches synchronous exceptions from building the image or starting the task and routes them
     * to the errors subject, even for the Flowable path.
     */
    internal fun guardForDetectorException(body: () -> Unit) {
        try {
            body()
        } catch (exception: Exception) {
            faceDetectionErrorsSubject.onNext(
                FaceDetectionError(exception.message ?: "")
            )
        }
    }

    /**
     * Updates the given rect in place and returns it. Every argument is read before set runs, so
     * the old edges are used. For example, rotation 1, frameWidth 100 and rect (10,20,30,60)
     * become (40,10,80,30). Other rotation values leave the rect unchanged.
     */
    private fun rotate(rect: Rect, rotation: Int, frameWidth: Int, frameHeight: Int): Rect {
        when (rotation) {
            1 -> {
                rect.set(
                    frameWidth - rect.top - rect.height(),
                    rect.left,
                    frameWidth - rect.top,
                    rect.left + rect.width()
                )
            }
            2 -> {
                rect.set(
                    rect.left,
                    frameHeight - rect.top - rect.height(),
                    rect.right,
                    frameHeight - rect.top
                )
            }
            3 -> {
                rect.set(
                    rect.top,
                    rect.left,
                    rect.top + rect.height(),
                    rect.left + rect.width()
                )
            }
        }
        return rect
    }

    open fun close() {
        // Because the detector is lazy, this creates it first if no detection has run.
        detector.close()
    }

    open fun detect(faceDetectionFrameData: FaceDetectionFrameData): Flowable<FaceDetectionData> {
        // LATEST keeps only the newest pending item when the subscriber falls behind.
        return Flowable.create<FaceDetectionData>({ emitter ->
            val metadata = metadataBuilder
                .setWidth(faceDetectionFrameData.frameWidth)
                .setHeight(faceDetectionFrameData.frameHeight)
                .setRotation(faceDetectionFrameData.rotation)
                .build()

            guardForDetectorException {
                val task = detector
                    .detectInImage(FirebaseVisionImage.fromByteArray(faceDetectionFrameData.data, metadata))

                addSuccessAndFailureListeners(
                    task,
                    faceDetectionFrameData.rotation,
                    faceDetectionFrameData.frameWidth,
                    faceDetectionFrameData.frameHeight,
                    emitter
                )
            }
        }, BackpressureStrategy.LATEST)
    }

    open fun detect(bitmap: Bitmap) {
        guardForDetectorException {
            val task = detector.detectInImage(FirebaseVisionImage.fromBitmap(bitmap))
            addSuccessAndFailureListeners(task)
        }
    }

    open fun getFrameData(): PublishSubject<FaceDetectionFrameData> = frameDataSubject

    open fun observeFaceDetectionErrors(): Observable<FaceDetectionError> =
        faceDetectionErrorsSubject

    open fun observeFaceDetectionResults(): Observable<FaceDetectionData> =
        faceDetectionSubject
}
