/*
 * Immutable settings record of three Ints and two Strings, compared field by field.
 */
package com.pelvono.serverapi.data

data class CoachAppConfig(
    val access_type: Int,
    val api_preset: String,
    val url_prefix: String,
    val exchange_coach: Int,
    val exchange_number: Int
)
