package com.dorderix.mobileinstaller.workers

import android.content.Context
import android.util.Log

import androidx.work.Data
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import com.dorderix.mobile.dataservice.xrs.XRSMobileCollectorServiceFactory
import com.dorderix.mobile.dataservice.xrs.dto.MobileRegistrationRequestDto
import com.dorderix.mobile.dataservice.xrs.dto.MobileRegistrationResponseDto
import com.dorderix.mobile.dataservice.xrs.dto.common.BaseResponseDto
import com.dorderix.mobileinstaller.MobileInstallerApplication
import com.dorderix.mobileinstaller.util.FileReaderHelper

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SwitchRegistrationWorker constructor(context: Context, params: WorkerParameters) : Worker(context, params) {
    val TAG = "SwitchRegistrationWorker"

    companion object {
        /**
         * Set by enqueueWork and shared by every pending request. A later enqueueWork replaces it,
         * so earlier requests also report to the newest handler. A request that WorkManager runs
         * again in a new process, before any enqueueWork, reports to no handler.
         */
        var switchRegistrationResponseHandler: SwitchRegistrationResponseHandler? = null

        val KEY_MOBILEID = "MOBILEID_KEY"
        private fun switchRequestInputData(mobileId:String): Data =
            Data.Builder()
                .putString(KEY_MOBILEID, mobileId)
                .build()

        /**
         * Not unique work, so each call queues its own request.
         */
        fun enqueueWork(
            mobileId: String,
            switchResponseHandler: SwitchRegistrationResponseHandler) {
            switchRegistrationResponseHandler = switchResponseHandler
            val workManager = WorkManager
                .getInstance(MobileInstallerApplication.getApplicationInstance().applicationContext)
            val worker = OneTimeWorkRequestBuilder<SwitchRegistrationWorker>()
                .setInputData(switchRequestInputData(mobileId))
                .build()
            workManager.enqueue(worker)
        }
    }

    /**
     * A missing mobile id ends as success without a request or a handler call. Success only means
     * the call was queued. The outcome reaches the handler through the callback.
     */
    override fun doWork(): Result {
        val deviceId = inputData.getString(KEY_MOBILEID)
        return kotlin.runCatching {
            deviceId?.let {
                switchRegistrationRequest(it)
            }
            Result.success()
        }
        .getOrElse {
            Log.e(TAG, "Failed to register in Switch env", it)
            Result.failure()
        }
    }

    // Making Switch Registration HTTP request
    private fun switchRegistrationRequest(
        deviceId: String,
    ) {
        val collectorUrl = FileReaderHelper.getValue("collectorServerUrl", FileReaderHelper.properties)
        val mobileCollectorService = XRSMobileCollectorServiceFactory.create(collectorUrl ?: "https://collector.example")

        // Build the request body
        val registrationRequest = MobileRegistrationRequestDto(deviceId)

        // Make the API request
        val registrationRequestCall = mobileCollectorService.requestMobileRegistration(deviceId, registrationRequest)

        // Execute the request asynchronously
        registrationRequestCall.enqueue(object : Callback<MobileRegistrationResponseDto?> {
            // Callback triggered when the request is successful
            override fun onResponse(call: Call<MobileRegistrationResponseDto?>, response: Response<MobileRegistrationResponseDto?>) {
                val registrationResponse = response.body()
                // Check the response status
                if (registrationResponse?.responseStatus == BaseResponseDto.STATUS_OK || registrationResponse?.responseStatus == BaseResponseDto.STATUS_DEVICE_NFD_DEVICE_ID_FD) {
                    Log.d(TAG, "success!")
                    Log.d(TAG, "result: $registrationResponse")
                    switchRegistrationResponseHandler?.switchRegistrationResponseCallback(true)
                } else {
                    Log.d(TAG, "Failure Reason: ${registrationResponse?.responseStatusString}")
                    switchRegistrationResponseHandler?.switchRegistrationResponseCallback(false)
                }
            }

            // Callback triggered when the request fails
            override fun onFailure(call: Call<MobileRegistrationResponseDto?>, t: Throwable) {
                Log.e(TAG, "Switch call failed", t)
                // Retrofit calls exactly one of onResponse or onFailure. So each sent request
                // calls the handler, when one is set, exactly once.
                switchRegistrationResponseHandler?.switchRegistrationResponseCallback(false)
            }
        })
    }
}
