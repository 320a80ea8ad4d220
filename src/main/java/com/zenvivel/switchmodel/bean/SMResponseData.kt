/*
 * Mutable data class wrapping a list of SMData with an Int status code and an Int timestamp.
 */
package com.zenvivel.switchmodel.bean

data class SMResponseData(
    var data: List<SMData>,
    var statusCode: Int,
    var timeStamp: Int
)
