/*
 * Carries one detection result field, face_num, holding the reported face count.
 */
package com.pelvono.serverapi.data

data class BaiduDetectResultModel(
    val face_num: Int
)
