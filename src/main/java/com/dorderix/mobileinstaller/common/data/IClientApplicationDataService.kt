/*
 * Declares the Retrofit endpoints for fetching app versions and customer info for a device. Paths
 * resolve against the application's base URL. Every call sends the client secret in the
 * `x-milesahead` header, and each returned `Call` must still be executed or enqueued.
 */
package com.dorderix.mobileinstaller.common.data

import com.dorderix.mobileinstaller.common.entities.datatransfer.MobileApplicationVersionsResponse
import com.dorderix.mobileinstaller.common.entities.datatransfer.MobileDeviceCustomerInfo
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query

/**
 * Web interface for Milesahead `v1` services.
 */
interface IClientApplicationDataService {

    /**
     * The parameters are sent as query strings, with `isSwitchDevice` serialized as `true` or
     * `false`.
     */
    @GET("v1/mobileapplicationversion")
    fun getClientApplicationVersions(
        @Query("customerEntityKey") customerEntityKey: Long,
        @Query("mobileDeviceIdentifier") mobileDeviceId: String,
        @Query("isSwitchDevice") isSwitchDevice: Boolean,
        @Header("x-milesahead") miInstallClientSecret: String
    ): Call<MobileApplicationVersionsResponse>

    /**
     * Looks up customer info by device identifier alone, without a customer key.
     */
    @GET("v1/mobiledeviceinfo")
    fun ot1GetCustomerInfo(
        @Query("mobileDeviceIdentifier") deviceId: String,
        @Header("x-milesahead") miInstallClientSecret: String
    ): Call<MobileDeviceCustomerInfo>
}
