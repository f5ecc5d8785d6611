/*
 * Stores one member per card_no, with face holding several comma-separated face entries. toFace
 * splits those entries into per-face ArcFaceModel records, copy makes an unmanaged duplicate, and
 * info formats a short summary.
 */
package com.lannorio.arc_face.realm

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class ArcMemberModel : RealmObject() {
    //会员卡号
    @PrimaryKey
    var card_no: String = ""

    /*人脸画面（逗号分开的）*/
    var face: String = ""

    //会员名称
    var name: String? = ""

    //手机号
    var mobile: String = ""

    //是否处于入场状态
    var is_enter = false

    //操作类型
    var opt_type: Int? = 0

    fun copy(): ArcMemberModel{
        val temp = ArcMemberModel()
        temp.face = this.face
        temp.card_no = this.card_no
        temp.name = this.name
        temp.mobile = this.mobile
        temp.is_enter = this.is_enter
        temp.opt_type = this.opt_type
        return temp
    }
    /**
     * 转成人脸数据格式
     * */
    fun toFace(): List<ArcFaceModel>{
        // Face "a,b,c" with card "C1" gives face_no C1, C1_1 and C1_2. An empty face string still
        // gives one record with an empty face.
        return this.face.split(",").mapIndexed { index, faceStr ->
            ArcFaceModel().apply {
                // the first face keeps the card number, later ones get an "_index" suffix
                face_no = index.takeIf { it > 0 }?.let{"${this@ArcMemberModel.card_no}_$index"} ?:this@ArcMemberModel.card_no
                face = faceStr
                card_no = this@ArcMemberModel.card_no
            }
        }
    }

    fun info(): String{
        val temp = StringBuilder("会员姓名: $name, 卡号: $card_no, 手机号: $mobile")
        temp.append("\n人脸: ${face}")
        return temp.toString()
    }
}
