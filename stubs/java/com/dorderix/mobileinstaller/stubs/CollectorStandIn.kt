package com.dorderix.mobileinstaller.stubs

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.GZIPOutputStream
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

/**
 * Stand-in for the XRS mobile collector, which cannot be had here; it is not the real collector.
 * On 127.0.0.1 it reads a registration request as the app's DTOs write it (little-endian header
 * with the mobile id, request type 101 version 3, body) and answers a gzip response computed from
 * its data file: a registered device gets status 0 with its company details, one known but new
 * 38, an unknown one 3 with the device types, any other request 6 (unsupported message code).
 */
class CollectorStandIn(dataFile: File = File("stubs/data/collector.json")) : LoopbackServer() {
    private class DeviceType(val id: Long = 0, val name: String = "")
    private class Device(
        val registered: Boolean = false,
        val companyName: String = "", val companyId: String = "",
        val organizationName: String = "", val organizationId: String = "",
        val allowAddDevice: Boolean = false, val allowAddDriver: Boolean = false, val allowAddVehicle: Boolean = false,
        val secondaryCompanyId: String = "", val tenantId: String = "", val federatedUrl: String = "", val clientSecret: String = ""
    )
    private class Data(val deviceTypes: List<DeviceType> = emptyList(), val devices: Map<String, Device> = emptyMap())

    private val data: Data = dataFile.reader().use { Gson().fromJson(it, Data::class.java) }

    /** The base address that the app's `collectorServerUrl` setting takes. */
    val url: String get() = url("/")

    override fun answer(request: RecordedRequest): MockResponse {
        val input = Reader(request.body.readByteArray())
        // Header: system, service and message type, request id, version, six date bytes, sender
        // type, id type, sender id, mobile IP, company id, mobile id, driver id, vehicle SID.
        repeat(3) { input.byte() }
        input.string()
        input.byte()
        repeat(6) { input.byte() }
        repeat(2) { input.byte() }
        input.long()
        repeat(2) { input.string() }
        val mobileId = input.string()
        input.string()
        input.long()
        val typeAndVersion = input.short()

        val out = Writer()
        val device = data.devices[mobileId]
        when {
            typeAndVersion shr 4 != 101 || typeAndVersion and 0xF != 3 -> out.short(6)
            device == null -> out.short(3).deviceTypes()
            device.registered -> out.short(0).company(device, withDeviceTypes = false)
            else -> out.short(38).company(device, withDeviceTypes = true)
        }
        val gzip = ByteArrayOutputStream()
        GZIPOutputStream(gzip).use { it.write(out.bytes.toByteArray()) }
        return MockResponse()
            .setHeader("Content-Type", "application/octet-stream")
            .setBody(Buffer().write(gzip.toByteArray()))
    }

    private class Reader(private val bytes: ByteArray) {
        private var position = 0
        fun byte(): Int = bytes[position++].toInt() and 0xFF
        fun short(): Int = byte() or (byte() shl 8)
        fun int(): Int = short() or (short() shl 16)
        fun long(): Long = (int().toLong() and 0xFFFFFFFFL) or (int().toLong() shl 32)
        fun string(): String {
            val length = int()
            return String(bytes, position, length, Charsets.UTF_8).also { position += length }
        }
    }

    private inner class Writer {
        val bytes = ByteArrayOutputStream()
        fun short(value: Int) = apply { bytes.write(value and 0xFF); bytes.write(value shr 8 and 0xFF) }
        fun int(value: Int) = short(value).short(value shr 16)
        fun long(value: Long) = int(value.toInt()).int((value shr 32).toInt())
        fun boolean(value: Boolean) = apply { bytes.write(if (value) 1 else 0) }
        fun string(value: String) = apply { value.toByteArray(Charsets.UTF_8).let { int(it.size); bytes.write(it) } }

        /** The device types as the Serializer writes a class holding a list of classes. */
        fun deviceTypes() = apply {
            int(data.deviceTypes.size)
            for (type in data.deviceTypes) {
                val item = Writer().long(type.id).string(type.name).bytes.toByteArray()
                int(item.size)
                bytes.write(item)
            }
        }

        fun company(device: Device, withDeviceTypes: Boolean) = apply {
            string(device.companyName).string(device.companyId).string(device.organizationName).string(device.organizationId)
            boolean(device.allowAddDevice).boolean(device.allowAddDriver).boolean(device.allowAddVehicle)
            if (withDeviceTypes) deviceTypes()
            string(device.secondaryCompanyId)
            string(device.tenantId).string(device.federatedUrl).string(device.clientSecret)
        }
    }
}
