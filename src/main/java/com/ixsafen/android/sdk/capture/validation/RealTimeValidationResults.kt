/*
 * Bundles real-time validation outcomes: glare and blur flags, edge detection results and an
 * optional barcode flag.
 */
package com.ixsafen.android.sdk.capture.validation

import com.ixsafen.android.sdk.capture.edge_detector.EdgeDetectionResults

/**
 * Only glare and blur are required; hasBarcode stays null when not given.
 */
data class RealTimeValidationResults(
    val hasGlare: Boolean,
    val hasBlur: Boolean,
    val edgeDetectionResults: EdgeDetectionResults = EdgeDetectionResults(),
    val hasBarcode: Boolean? = null,
)
