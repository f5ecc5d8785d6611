/*
 * One page of the full sync: member records, page number, total pages and sync number.
 */
package com.lannorio.arc_face.model

import com.lannorio.arc_face.realm.ArcMemberModel

data class SyncPagingModel(val list:List<ArcMemberModel>,val page:Int,val sync_no:Int,val total_page: Int)
