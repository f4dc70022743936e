package com.dorderix.mobileinstaller.common.livedata

import android.content.Context
import androidx.lifecycle.MutableLiveData
import com.dorderix.mobile.logging.ILog
import com.dorderix.mobile.logging.LogManager
import com.dorderix.mobileinstaller.BuildConfig
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.R
import com.dorderix.mobileinstaller.common.data.IClientApplicationDataService
import com.dorderix.mobileinstaller.common.entities.datatransfer.ErrorResponse
import com.dorderix.mobileinstaller.common.entities.datatransfer.MobileDeviceCustomerInfo
import com.dorderix.mobileinstaller.workers.SwitchRegistrationResponseHandler
import com.dorderix.mobileinstaller.workers.SwitchRegistrationWorker
import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Converter
import retrofit2.Response

/**
 * Observes Customer ID
 *
 * The value is one of:
 *  - the customer entity key loaded from SharedPreferences (0 when nothing has been saved yet)
 *  - the customer entity key retrieved via the ot1GetCustomerInfo web service
 *  - the fixed switch client key after a successful switch client registration
 *  - null when no customer ID could be retrieved
 */
class CustomerIdentifierLiveData : MutableLiveData<Long?> {

    // Already loaded from SharedPrefs (will be 0 if nothing was loaded)
    // or when it was received from call to ot1GetCustomerInfo() webservice
    constructor(): super()

    /**
     * Always set before value changes on a failure path, so observers of a null value can read it.
     * On a 400-499 response with a non-70 code, only this is set and value is left unchanged.
     */
    var errorText: String? = null

    companion object {
        val mLogger: ILog = LogManager.getLogger(CustomerIdentifierLiveData::class.java.simpleName)
    }

    /**
     * Loads Customer ID from SharedPreferences value CUSTOMER_KEY and sets LiveData value accordingly
     */
    fun loadCachedCustomerIdentifier() {
        val sharedPreferences = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE)
        val cachedCustomerIdentifier = sharedPreferences.getLong(MobileInstallerApplication.CUSTOMER_KEY_PREF, MobileInstallerApplication.INVALID_CUSTOMER_ID)
        if (cachedCustomerIdentifier != MobileInstallerApplication.INVALID_CUSTOMER_ID) {
            mLogger.info("loadCachedCustomerIdentifier() Retrieved saved customer ID of $cachedCustomerIdentifier")
        } else {
            mLogger.info("loadCachedCustomerIdentifier() No customer ID has been saved yet")
        }
        // Set even when the value is 0, so observers get 0 for "nothing saved", which differs from
        // null for "lookup failed".
        value = cachedCustomerIdentifier
    }

    /**
     * 1. Tries to call out to ot1GetCustomerInfo web service to get Customer ID <br/>
     * 2. If succeeds, saves it and sets LiveData value accordingly <br/>
     * 3. On a 400-499 response not caused by an invalid device, only sets a network error text <br/>
     * 4. On other failed responses, registers as switch client when BuildConfig.CALL_SWITCH_ENV is set,
     *    otherwise sets an error text including the device ID and sets LiveData value to null <br/>
     * 5. If the call itself fails, sets a network error text and sets LiveData value to null
     *
     * @param deviceId device ID to retrieve the Customer ID for
     */
    fun loadCustomerIdentifierForDevice(deviceId: String) {
        mLogger.info("loadCustomerIdentifierForDevice() Attempting to retrieve customer ID for device ID $deviceId")

        // ot1GetCustomerInfo web service
        callOT1customerInfo(deviceId)
    }

    private fun callOT1customerInfo(deviceId: String) {
        // WEB SERVICE CALL!
        MobileInstallerApplication.getApplicationInstance().retrofit
                .create(IClientApplicationDataService::class.java)
                .ot1GetCustomerInfo(deviceId, "CLIENT_APP_ID_PLACEHOLDER")
                .enqueue(object : Callback<MobileDeviceCustomerInfo?> {
                    override fun onResponse(call: Call<MobileDeviceCustomerInfo?>, response: Response<MobileDeviceCustomerInfo?>) {
                        val mobileDeviceCustomerInfo = response.body()
                        // Both checks are needed: a successful response with an empty body gives a
                        // null body and is treated as a failure.
                        if (response.isSuccessful && mobileDeviceCustomerInfo != null) {

                            // apply() updates the in-memory preferences at once, so observers
                            // woken by the value below already see the saved keys.
                            saveCustomerInfoInPreferences(mobileDeviceCustomerInfo.customerEntityKey,
                                    mobileDeviceCustomerInfo.customerIdentifier, false, deviceId)

                            value = mobileDeviceCustomerInfo.customerEntityKey
                        } else {
                            mLogger.error("loadCustomerIdentifierForDevice() Failed to retrieve mobile device customer info " + response.message())
                            // Stays 0 when there is no error body, becomes 2 when the body cannot
                            // be parsed, and is otherwise the server's errorCode. Only 70 changes
                            // the branch below, so 0 and 2 act like any other non-70 code. For
                            // example, a 404 with errorCode 70 goes to the switch or format-error
                            // path, a 404 with errorCode 12 gets the network text, and any 500
                            // goes to the switch or format-error path.
                            var errorCode = 0
                            val errorBody = response.errorBody()
                            if (errorBody != null) {
                                // Built from the same Retrofit instance so the error body is
                                // parsed with the same converters as normal responses.
                                val errorConverter: Converter<ResponseBody, ErrorResponse> = MobileInstallerApplication.getApplicationInstance().retrofit.responseBodyConverter(ErrorResponse::class.java, arrayOfNulls<Annotation>(0))
                                try {
                                    val errorResponse = errorConverter.convert(errorBody)
                                    errorCode = errorResponse?.errorCode ?: 0
                                } catch (e: IOException) {
                                    mLogger.error(e.toString())
                                    mLogger.error("errorBody not null but has invalid type, $errorBody")
                                    errorCode = 2
                                }
                            }
                            if (response.code() >= MobileInstallerApplication.HTTP_CLIENT_ERROR_RANGE_START
                                    && response.code() <= MobileInstallerApplication.HTTP_CLIENT_ERROR_RANGE_END
                                    && errorCode != ErrorResponse.ERROR_DEVICE_NOT_FOUND) {
                                // client errors (400-499) other than an invalid device get the network error text
                                errorText = MobileInstallerApplication.getApplicationInstance().getString(R.string.device_registration_error_network)
                            } else {
                                if (BuildConfig.CALL_SWITCH_ENV) {
                                    // try switch client
                                    callSwitchCustomerInfo(deviceId)
                                } else {
                                    errorText = MobileInstallerApplication.getApplicationInstance().getString(R.string.device_registration_error_format, deviceId)
                                    value = null
                                }
                            }
                        }
                    }

                    // Reached when no HTTP response is handled, for example on a connection error,
                    // so there is no error code to inspect.
                    override fun onFailure(call: Call<MobileDeviceCustomerInfo?>, t: Throwable) {
                        mLogger.error("loadCustomerIdentifierForDevice() Error retrieving mobile device customer info", t)
                        errorText = MobileInstallerApplication.getApplicationInstance().getString(R.string.device_registration_error_network)
                        value = null
                    }
                })
    }

    /**
     * On success the device ID is stored as "SWITCH_CLIENT", not the entered ID. On failure the
     * error text still names the entered ID.
     */
    fun callSwitchCustomerInfo(deviceId: String) {
        SwitchRegistrationWorker.enqueueWork(deviceId, object : SwitchRegistrationResponseHandler {
            override fun switchRegistrationResponseCallback(success: Boolean) {
                if (success) {

                    // fixed customer entity key and identifier of the switch client
                    saveCustomerInfoInPreferences(MobileInstallerApplication.SWITCH_VALID_CUSTOMER_ID, MobileInstallerApplication.SWITCH_CUSTOMER_ID,
                            success, MobileInstallerApplication.SWITCH_DEVICE_ID)

                    value = MobileInstallerApplication.SWITCH_VALID_CUSTOMER_ID
                } else {
                    errorText = MobileInstallerApplication.getApplicationInstance().getString(R.string.device_registration_error_format, deviceId)
                    value = null
                }
            }
        })
    }

    private fun saveCustomerInfoInPreferences(customerEntityKey: Long, customerIdentifier: String,
                                      isSwitchCustomer: Boolean, deviceId: String) {

        //Save the data in editor to use it throughout the application
        val editor = MobileInstallerApplication.getSharedPreferences(Context.MODE_PRIVATE).edit()
        editor.putLong(MobileInstallerApplication.CUSTOMER_KEY_PREF, customerEntityKey)
        editor.putString(MobileInstallerApplication.CUSTOMER_ID_PREF, customerIdentifier)
        // Stores the isSwitchCustomer argument, so this is true only after a successful switch
        // registration.
        editor.putBoolean(MobileInstallerApplication.CUSTOMER_IS_SWITCH, isSwitchCustomer)
        editor.putString(MobileInstallerApplication.DEVICE_ID_PREF, deviceId)
        editor.apply()
    }
}
