/*
 * Holds four per-side flags, all false by default and compared by value.
 */
package com.ixsafen.android.sdk.capture.edge_detector

data class EdgeDetectionResults(
    val leftEdgeDetected: Boolean = false,
    val topEdgeDetected: Boolean = false,
    val rightEdgeDetected: Boolean = false,
    val bottomEdgeDetected: Boolean = false,
)
