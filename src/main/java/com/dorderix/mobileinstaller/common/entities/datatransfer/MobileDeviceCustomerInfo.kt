/*
 * Gson-mapped pair of a customer's numeric entity key and its string identifier.
 */
package com.dorderix.mobileinstaller.common.entities.datatransfer

import com.google.gson.annotations.SerializedName

class MobileDeviceCustomerInfo(
        @SerializedName("customerEntityKey")
        val customerEntityKey: Long,
        @SerializedName("customerIdentifier")
        val customerIdentifier: String
)
