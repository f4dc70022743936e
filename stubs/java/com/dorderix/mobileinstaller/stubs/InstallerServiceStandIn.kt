package com.dorderix.mobileinstaller.stubs

import com.google.gson.Gson
import java.io.File
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the company's installer service, which cannot be had here; it is not the real
 * service. On 127.0.0.1 it answers `GET v1/mobiledeviceinfo` and `GET v1/mobileapplicationversion`
 * in the JSON that the app's datatransfer classes read, and serves each app's APK, computing every
 * answer from its data file: an unknown device gets 404 with ErrorCode 70, a disabled one 403,
 * a device whose customer is missing 500.
 */
class InstallerServiceStandIn(dataFile: File = File("stubs/data/installer-service.json")) : LoopbackServer() {
    private class Device(val customer: Long = 0, val disabled: Boolean = false)
    private class App(val name: String = "", val `package`: String = "", val version: String = "")
    private class Customer(
        val identifier: String = "",
        val wifiOnly: Boolean = false,
        val apps: List<App> = emptyList(),
        val notLicensed: List<App> = emptyList()
    )
    private class Data(val devices: Map<String, Device> = emptyMap(), val customers: Map<String, Customer> = emptyMap())

    private val gson = Gson()
    private val data: Data = dataFile.reader().use { gson.fromJson(it, Data::class.java) }

    /** The base address that the app's `installerServiceUrl` setting takes. */
    val url: String get() = url("/api/")

    override fun answer(request: RecordedRequest): MockResponse {
        val requestUrl = request.requestUrl
        val path = requestUrl.encodedPath()
        if (path.startsWith("/apk/")) return apk(path.removePrefix("/apk/").removeSuffix(".apk"))
        if (request.getHeader("x-milesahead").isNullOrEmpty()) return json(401, error("No client secret", 0))
        return when (path) {
            "/api/v1/mobiledeviceinfo" -> deviceInfo(requestUrl.queryParameter("mobileDeviceIdentifier").orEmpty())
            "/api/v1/mobileapplicationversion" -> versions(requestUrl.queryParameter("customerEntityKey").orEmpty())
            else -> json(404, error("No such resource $path", 0))
        }
    }

    private fun deviceInfo(deviceId: String): MockResponse {
        val device = data.devices[deviceId] ?: return json(404, error("Device $deviceId not found", 70))
        if (device.disabled) return json(403, error("Device $deviceId is disabled", 12))
        val customer = data.customers[device.customer.toString()]
            ?: return json(500, error("No data for customer ${device.customer}", 0))
        return json(200, mapOf("customerEntityKey" to device.customer, "customerIdentifier" to customer.identifier))
    }

    private fun versions(customerKey: String): MockResponse {
        val customer = data.customers[customerKey] ?: return json(404, error("Customer $customerKey not found", 12))
        return json(200, mapOf(
            "applicationVersions" to customer.apps.map {
                mapOf(
                    "applicationName" to it.name,
                    "ApplicationVersion" to it.version,
                    "InstallationUrl" to url("/apk/${it.`package`}.apk"),
                    "androidPackageName" to it.`package`,
                    "displayName" to it.name
                )
            },
            "installerWifiOnly" to customer.wifiOnly,
            "notLicensed" to customer.notLicensed.map {
                mapOf("androidPackageName" to it.`package`, "applicationName" to it.name, "displayName" to it.name)
            }
        ))
    }

    /** An APK's bytes: here a stand-in's, naming the package and version that it stands for. */
    private fun apk(packageName: String): MockResponse {
        val app = data.customers.values.flatMap { it.apps }.firstOrNull { it.`package` == packageName }
            ?: return json(404, error("No APK for $packageName", 0))
        return MockResponse()
            .setHeader("Content-Type", "application/vnd.android.package-archive")
            .setBody(Buffer().writeUtf8("APK stand-in ${app.`package`} ${app.version}\n"))
    }

    private fun error(message: String, errorCode: Int) = mapOf("Message" to message, "ErrorCode" to errorCode)

    private fun json(code: Int, body: Any) = MockResponse()
        .setResponseCode(code)
        .setHeader("Content-Type", "application/json")
        .setBody(gson.toJson(body))
}
