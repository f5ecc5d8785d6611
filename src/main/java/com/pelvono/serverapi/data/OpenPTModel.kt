/*
 * Holds two non-null strings, pt_id and pt_name, as an immutable value.
 */
package com.pelvono.serverapi.data

data class OpenPTModel(val pt_id:String, val pt_name:String)
