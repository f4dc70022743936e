/*
 * Checks the XRS wire format from both ends. A registration request is written and then read back
 * through a reader subclass. A fleet response, a status 3 registration response and a hand-built
 * status 38 body are parsed, and TransactionStream's handling of null dates, clearing and two-byte
 * floats is probed. Input bytes are assembled with the stream helper, so each test spells out the
 * field order the DTO's reader walks.
 */
package com.dorderix.mobile.dataservice.xrs

import com.dorderix.mobile.dataservice.xrs.dto.DeviceTypeHandleDto
import com.dorderix.mobile.dataservice.xrs.dto.DeviceTypesDto
import com.dorderix.mobile.dataservice.xrs.dto.FleetResponseDto
import com.dorderix.mobile.dataservice.xrs.dto.MobileRegistrationRequestDto
import com.dorderix.mobile.dataservice.xrs.dto.MobileRegistrationResponseDto
import com.dorderix.mobile.dataservice.xrs.dto.VehicleGroupDto
import com.dorderix.mobile.dataservice.xrs.dto.common.BaseRequestDto
import com.dorderix.mobile.dataservice.xrs.dto.common.HeaderDto
import com.dorderix.mobile.dataservice.xrs.serializer.Serializer
import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ByteConverter
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream
import com.dorderix.mobileinstaller.host.AndroidHostRunner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidHostRunner::class)
class XrsDtoTest {
    /** Reads a sent request back; the body is parsed by MobileRegistrationRequestDto's own reader. */
    private class ReceivedRegistration(data: ByteArray) : BaseRequestDto(data) {
        lateinit var body: MobileRegistrationRequestDto // no initializer: the base constructor fills it
        override fun readBodyStream(stream: ITransactionStream) {
            // This DTO only serves to run MobileRegistrationRequestDto's body reader on the same
            // stream; that reader fills platformId, appVersion and osInfo, as the assertions below
            // check.
            body = MobileRegistrationRequestDto("unused").apply { readBodyStream(stream) }
        }
        /**
         * Only reading is needed, so this subclass produces no body bytes or text.
         */
        override fun bodyToBytes(): ByteArray? = null
        override fun bodyToString(): String? = null
    }

    /**
     * A writable stream, optionally seeded with bytes to read; each append returns the stream, so
     * calls chain.
     */
    private fun stream(bytes: ByteArray = ByteArray(0)) = TransactionStream(Serializer()).appendBytes(bytes)

    @Test
    fun registrationRequestReadsBackHeaderRequestTypeAndBody() {
        val bytes = MobileRegistrationRequestDto("guid-1", "device-42", 2, "6.6.2", "Android 15").toBytes()

        val wire = stream(bytes)
        // The header must be consumed first so that the next read lands on the request-type short.
        HeaderDto().fromStream(wire)
        // That short packs request type 101 above the low four bits, which hold 3: 101 shl 4 is
        // 1616, or 3 gives 1619.
        assertEquals((101 shl 4) or 3, wire.readShort().toInt())

        // The base constructor parses the bytes and calls readBodyStream, so body is set once this
        // line returns.
        val received = ReceivedRegistration(bytes)
        assertEquals("device-42", received.mobileId)
        assertEquals(1, received.messageType)
        assertEquals("101", received.requestTypeString)
        assertEquals(2, received.body.platformId)
        assertEquals("6.6.2", received.body.appVersion)
        assertEquals("Android 15", received.body.osInfo)
    }

    @Test
    fun fleetResponseParsesGroupsIntoVehicles() {
        // Sixteen slash-separated fields; the assertions take them in order, reading 1234 and 55
        // as numbers and the true/false entries as flags.
        val full = "AA:BB/Truck 1/XYZ-1/1234/true/VIN1/Volvo/2020/ON/QC/true/7/false/55/true/GEO"
        val groups = arrayOf(
            VehicleGroupDto().apply { organizationName = "North"; vehicleInfoList = listOf(full, "CC/Van 2") },
            VehicleGroupDto().apply { organizationName = "South"; vehicleInfoList = listOf("DD") }
        )
        // Lays out the bytes as FleetResponseDto.fromBytes reads them: a short, here 0, then the
        // array of group objects.
        val bytes = stream().appendShort(0).appendArray(groups, AnnotatedType.Class).toByteArray()

        val response = FleetResponseDto().apply { fromBytes(bytes) }

        assertEquals(listOf("North", "South"), response.vehicleGroups.map { it.organizationName })
        assertEquals(listOf(full, "CC/Van 2"), response.vehicleGroups[0].vehicleInfoList)
        // Flattens every group's strings into vehicles, each carrying its group's organization
        // name, so two come from North and one from South.
        val vehicles = response.vehicleInfoList
        assertEquals(listOf("North", "North", "South"), vehicles.map { it.organizationName })
        with(vehicles[0]) {
            assertEquals(listOf("AA:BB", "Truck 1", "XYZ-1", "VIN1", "Volvo", "2020", "ON", "QC", "7", "GEO"),
                listOf(address, vehicleName, plate, vin, manufacturer, manufacturedDate,
                    vehicleStateCode, orgStateCode, vehicleTypeId, telematicsDeviceType))
            assertEquals(1234L, serialNumber)
            assertEquals(55L, vehicleSID)
            assertTrue(hasBerth() && isIsHosExempt && isEldVehicle)
            assertFalse(allowTrailerInspection())
        }
        with(vehicles[1]) { // a short string leaves the later fields at their defaults
            assertEquals("Van 2", vehicleName)
            assertEquals(0L, serialNumber)
            // Trailer inspection reads true when the string stops before its field.
            assertTrue(allowTrailerInspection())
        }
    }

    @Test
    fun registrationResponseStatus3DeviceTypesRoundTrip() {
        val sent = MobileRegistrationResponseDto().apply {
            responseStatus = 3
            setDeviceTypes(deviceTypes(7L to "Truck", 9L to "Trailer"))
        }

        // A round trip through toBytes and fromBytes: for status 3 the device types are written
        // and read in the same place.
        val received = MobileRegistrationResponseDto().apply { fromBytes(sent.toBytes()) }

        assertEquals(3, received.responseStatus)
        assertEquals(listOf(7L to "Truck", 9L to "Trailer"), received.deviceTypes.map { it.typeId to it.typeName })
    }

    @Test
    fun registrationResponseStatus38ReadsDeviceTypesBetweenFlagsAndSecondaryCompany() {
        // Status 38 as readBodyContent takes it: common properties, three add flags, device
        // types, secondary company id, SSO. (bodyToBytes leaves the flags out and puts the
        // device types last, so its output does not read back here.)
        val bytes = stream().appendShort(38)
            .appendStrings("Acme", "C1", "Org", "O1")
            .appendBoolean(true).appendBoolean(false).appendBoolean(true)
            .appendClass(deviceTypes(3L to "Tablet"))
            .appendStrings("C2", "tenant", "https://sso", "secret")
            .toByteArray()

        val received = MobileRegistrationResponseDto().apply { fromBytes(bytes) }

        assertEquals(listOf("Acme", "C1", "Org", "O1"),
            listOf(received.companyName, received.companyId, received.organizationName, received.organizationId))
        assertEquals(listOf(3L to "Tablet"), received.deviceTypes.map { it.typeId to it.typeName })
        assertEquals(listOf("C2", "tenant", "https://sso", "secret"),
            listOf(received.secondaryCompanyId, received.tenantId, received.federatedUrl, received.clientSecret))
    }

    @Test
    fun streamKeepsNullDatesAndFloatSignAndDropsClearedBytes() {
        val wire = stream().appendDateTime(null).appendInt(5)
        assertNull(wire.readDateTime())

        // clear() drops the null date and the int, so only the new short remains; 9 comes out as
        // 9, 0, low byte first.
        wire.clear()
        assertArrayEquals(byteArrayOf(9, 0), wire.appendShort(9).toByteArray())

        // -2.5f has the bit pattern 0xC0200000, so its lower 16 bits are zero. The test expects
        // the two bytes to hold the upper 16, which, shifted back, give -2.5 exactly and keep the
        // sign.
        val half = ByteConverter.twoBytesToInt(ByteConverter.floatToTwoBytes(-2.5f))
        assertEquals(-2.5f, java.lang.Float.intBitsToFloat(half shl 16), 0f)
    }

    private fun deviceTypes(vararg types: Pair<Long, String>) = DeviceTypesDto().apply {
        deviceTypeList = types.map { (id, name) -> DeviceTypeHandleDto().apply { typeId = id; typeName = name } }
    }
}
