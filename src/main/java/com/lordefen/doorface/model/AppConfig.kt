/*
 * Holds app configuration values and keeps logo private behind isShowLogo.
 */
package com.lordefen.doorface.model

data class AppConfig(
    val access_type: Int,
    val api_preset: String,
    val url_prefix: String,
    val varify_type: String,
    val db_url: String,
    val db_version: String,
    private val logo: String
){
    /**
     * Every logo value except "2" shows the logo.
     */
    fun isShowLogo(): Boolean{
        return logo != "2"
    }
}
