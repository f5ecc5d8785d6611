/*
 * Device configuration whose private numeric or string codes are read only through getters that
 * turn them into booleans or enums, falling back to defaults on unknown codes. The nested
 * NFCReaderModel holds card-reader settings and is switched on only when nfc_type is 1.
 */
package com.pelvono.base.bean

data class AppConfigModel(
        val face: AppConfigFaceModel,
        val money: Float,
        val deposite: Float,
        private val logo: Int,
        val logo_url: String,
        private val model: Int,
        val home_tips: String,
        val bind_tips: String,
        val nfc_reader: NFCReaderModel,
        val tip: String,
        private val access_type: Int,
        val api_preset: String,
        val url_prefix: String,
        private val input_face: String,
        private val coach_card: Int,
        private val exchange_coach: String?,
        private val exchange_number: Int,
        private val scan_auto: Int?
) {
    /**
      是否开启换号功能 0 关闭 1 开启
     */
    fun getCanExchangeNumber(): Boolean {
        // Any nonzero value, not just 1, enables exchange; for example 2 returns true.
        return exchange_number != 0
    }

    /**
    是否关闭设备的自动获取功能 1 打开 0 关闭 默认 1
     */
    fun isScanAuto(): Boolean {
        // A null scan_auto counts as enabled; otherwise only 1 is true, so 0 or 2 both return
        // false.
        return scan_auto?.let { it == 1 } ?: true
    }
    fun getModelType(): ModelType {
        // Codes 2 to 10 map to their own types; 1, 0 or any unlisted code gives FACE.
        return when (model) {
            2 -> ModelType.QR
            3 -> ModelType.FACE_QR
            4 -> ModelType.FACE_CUSTOM_QRPAY
            5 -> ModelType.FACE_QRPAY
            6 -> ModelType.QRPAY
            7 -> ModelType.COACH_QR
            8 -> ModelType.COACH_QRPAY
            9 -> ModelType.ONLY_BACK
            10 -> ModelType.BACK_BIND
            else -> ModelType.FACE
        }
    }

    fun isShowLogo(): Boolean {
        return logo == 1
    }


    /**
     * Matches on each enum's typeValue, so 2 gives HalfOpen, 3 gives Open, and 1 or any other code
     * gives Close.
     */
    fun getAccessType() = when (access_type) {
        AccessType.HalfOpen.typeValue -> AccessType.HalfOpen
        AccessType.Open.typeValue -> AccessType.Open
        else -> AccessType.Close
    }

    /**
     * Only the exact string "1" enables entering faces; "01" or " 1" return false.
     */
    fun isEnableEnterFace() = "1" == input_face

    /**
    下课是否需要刷教练卡 1 是 0 否
     */
    fun isEndClassNeedCoachCard() = 1 == coach_card

    /**
      是否开启换教练功能 0 关闭 其他 开启
     */
    fun getCanExchangeCoach() = "0" != exchange_coach

    enum class ModelType {
        FACE,       // 刷脸上下课
        QR,         // 二维码 上下课 无钱
        FACE_QR,    // 刷脸 + 二维码 上下课 无钱
        FACE_CUSTOM_QRPAY,
        FACE_QRPAY, // 刷脸用自己的二维码,教练二维码 上下课 走一次性收费
        QRPAY ,// 只有二维码 上下课 走一次性收费
        COACH_QR, // 需要教练车 按时间收费
        COACH_QRPAY, // 需要教练车 按时间收费 走一次性收费
        ONLY_BACK,  // 仅套柜
        BACK_BIND  // 套柜 - 绑定 - 刷脸上下课
    }

    enum class AccessType(val typeValue: Int) {
        Close(1), HalfOpen(2), Open(3)
    }

    /**
     * nfc 读卡配置
     */
    data class NFCReaderModel(
        private val nfc_type: Int,
        val psw: String,
        val block: Int,
        val sector: Int
    ) {
        fun isOn() = nfc_type == 1
    }
}
