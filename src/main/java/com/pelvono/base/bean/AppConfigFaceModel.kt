/*
 * Face config: a numeric type plus URL; type 3 maps to CUSTOM, every other value to DEFAULT.
 */
package com.pelvono.base.bean

data class AppConfigFaceModel(private val type: Int, val url: String) {
    enum class FaceType {
        DEFAULT,
        BACK,
        CUSTOM
    }

    fun getModelType(): FaceType {
        return when (type) {
            3 -> FaceType.CUSTOM
            else -> FaceType.DEFAULT
        }
    }
}
