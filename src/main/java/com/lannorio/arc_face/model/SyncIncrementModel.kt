/*
 * Payload of an incremental sync: member records plus the sync number, typed as a String.
 */
package com.lannorio.arc_face.model

import com.lannorio.arc_face.realm.ArcMemberModel

data class SyncIncrementModel(
    val list:List<ArcMemberModel>,
    val sync_no: String
)
