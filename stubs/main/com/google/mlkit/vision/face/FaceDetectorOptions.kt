/*
 * Stand-in for ML Kit's FaceDetectorOptions (com.google.mlkit:face-detection is not served).
 */
package com.google.mlkit.vision.face

/**
 * Keeps only the min face size; unlike ML Kit, the mode setters ignore their argument.
 */
class FaceDetectorOptions private constructor(val minFaceSize: Float) {
    class Builder {
        private var minFaceSize = 0.1f

        fun setPerformanceMode(mode: Int) = this

        fun setLandmarkMode(mode: Int) = this

        fun setContourMode(mode: Int) = this

        fun setClassificationMode(mode: Int) = this

        fun setMinFaceSize(size: Float) = apply { minFaceSize = size }

        fun build() = FaceDetectorOptions(minFaceSize)
    }

    companion object {
        const val PERFORMANCE_MODE_ACCURATE = 2
        const val LANDMARK_MODE_ALL = 2
        const val CONTOUR_MODE_NONE = 1
        const val CLASSIFICATION_MODE_NONE = 1
    }
}
