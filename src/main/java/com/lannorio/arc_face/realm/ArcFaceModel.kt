/*
 * Persists one face image per record, keyed by face_no and tied to a member card, along with
 * whether it is registered and how its download went. copy duplicates every field into a new
 * object that is not attached to any realm. info builds a readable status text and checks
 * ArcFaceManager's downloading and registering directories for a file named exactly like face_no.
 */
package com.lannorio.arc_face.realm

import com.lannorio.arc_face.manager.ArcFaceManager
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ArcFaceModel : RealmObject() {
    @PrimaryKey
    var face_no: String = ""

    //会员卡号
    var card_no: String = ""

    /*人脸画面（逗号分开的）*/
    var face: String = ""

    var registerSuccess = false

    var downloadNum = 0
    var downloadStatus = 0

    /**
     * A directly constructed RealmObject is unmanaged, so the result can be changed without a
     * write transaction.
     */
    fun copy(): ArcFaceModel{
        val temp = ArcFaceModel()
        temp.face_no = this.face_no
        temp.face = this.face
        temp.card_no = this.card_no
        temp.registerSuccess = this.registerSuccess
        temp.downloadNum = this.downloadNum
        temp.downloadStatus = this.downloadStatus
        return temp
    }

    fun info(): String{
        val temp = StringBuilder("人脸号: $face_no, ${if(registerSuccess)"已" else "未"}注册")
        // Download count and status are shown only for faces that are not yet registered.
        if (!registerSuccess){
            // Only codes 1 to 4 have their own label, so the default 0 and any unknown code fall
            // to the last branch.
            temp.append("\n下载次数 $downloadNum, 下载状态: ${when(downloadStatus){
                1->"成功"
                2->"失败"
                3->"待下载"
                4->"下载成功，导出失败"
                else->"未下载"
            }}")
        }
        // listFiles returns null when the directory is missing or unreadable, so the empty array
        // simply skips this check.
        val downloadingFiles = ArcFaceManager.downloadingDir.listFiles() ?: arrayOf()
        if(downloadingFiles.isNotEmpty()){
            val downloading = downloadingFiles.firstOrNull { file ->
                file.name==face_no
            }
            if (downloading != null) {
                temp.append("，正在下载中")
            }
        }
        val registeringFiles = ArcFaceManager.registeringDir.listFiles() ?: arrayOf()
        if(registeringFiles.isNotEmpty()){
            val registering = registeringFiles.firstOrNull { file ->
                file.name==face_no
            }
            if (registering != null) {
                temp.append("，正在注册中")
            }
        }
        temp.append("\n人脸: ${face}")
        return temp.toString()
    }


}
