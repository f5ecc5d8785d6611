/*
 * Immutable pair of an error string and its description, compared field by field.
 */
package com.pelvono.serverapi.data

data class BaiduFailModel(
    val error: String,
    val error_description: String
)
