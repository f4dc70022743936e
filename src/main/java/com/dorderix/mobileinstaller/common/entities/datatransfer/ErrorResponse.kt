/*
 * Gson-mapped error body from the server, holding a message and a numeric error code, with one
 * known code kept as a constant.
 */
package com.dorderix.mobileinstaller.common.entities.datatransfer

import com.google.gson.annotations.SerializedName

class ErrorResponse(@SerializedName("Message")
                    val message: String,
                    @SerializedName("ErrorCode")
                    val errorCode: Int) {
    companion object {
        const val ERROR_DEVICE_NOT_FOUND = 70
    }
}
