/*
 * Pairs a face token with a list of BaiduUserModel entries.
 */
package com.pelvono.serverapi.data

data class BaiduFaceResultModel(
    val face_token: String,
    val user_list: List<BaiduUserModel>
)
