package com.cytedex.voicerecorder.bean

import java.io.Serializable

/**
 * Serializable, so instances can be put into a Bundle or Intent extra.
 */
class AudioInfo : Serializable {
    var id: Long = 0 // 录制音频ID
    var name: String? = null // 录制音频名称
    var uriStr: String? = null // 文件地址
    var path: String? = null // 文件路径
    var date: String? = null // 录音日期
    var timeLength: String? = null // 录音时长
    var size: Long = 0 // 文件大小
    var isSelect: Boolean = false //是否选中
}
