/*
 * Stand-in for ML Kit's Face (com.google.mlkit:face-detection is not served): a box in the rotated
 * image's coordinates and its landmarks.
 */
package com.google.mlkit.vision.face

import android.graphics.Rect

class Face(val boundingBox: Rect, private val landmarks: List<FaceLandmark>) {
    fun getLandmark(landmarkType: Int): FaceLandmark? = landmarks.firstOrNull { it.landmarkType == landmarkType }
}
