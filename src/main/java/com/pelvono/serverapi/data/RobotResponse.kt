/*
 * Generic envelope pairing a status flag and message with nullable payload data.
 */
package com.pelvono.serverapi.data

data class RobotResponse<T>(val flag: Boolean //状态码，为true时正常返回数据，为false时报错
                            , val msg: String //提示信息
                            , val data: T?) //返回数据
