/*
 * Builds and parses the fixed header that starts each request. The five-argument constructor fills
 * the fixed system, service, message-type, version, sender and ID fields from constants, takes the
 * current time, and stores the caller's request, company, mobile, driver and vehicle values. The
 * no-argument constructor passes a random UUID and the NULL_ placeholders through it. fromStream
 * then overwrites every field when reading. toBytes and fromStream handle the fields in the same
 * order, and the two must stay aligned for a header to round-trip.
 */
package com.dorderix.mobile.dataservice.xrs.dto.common;

import com.dorderix.mobile.dataservice.xrs.serializer.Serializer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ByteConverter;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.StreamByteBuffer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream;
import com.dorderix.mobile.dataservice.xrs.utility.time.DTDateTime;

import java.util.UUID;

public class HeaderDto
{
    /**
     * These fixed values are copied into each new header by the five-argument constructor, and
     * each one is written as a single byte by toBytes.
     */
    private static final int    SYSTEM_ID             = 1;
    private static final int    SERVICE_ID            = 105;
    private static final int    MESSAGE_TYPE_ONE_PARAM_RESPONSE    = 0;
    private static final int    MESSAGE_TYPE_MULTI_PARAM_RESPONSE   = 1;
    private static final int    SENDER_TYPE           = 12;
    private static final int    DEVICE_ID_TYPE = 1;
    private static final int    VERSION              = 6;
    public static final int     MESSAGE_TYPE_AVL      = 2;
    /**
     * These placeholders are what the no-argument constructor passes in. NULL_VEHICLE_SID is an
     * int widened to long when stored in mVehicleSID.
     */
    public static final int     NULL_VEHICLE_SID          = -1;
    public static final long    NULL_BLUETOOTH_ADDRESS          = -1;
    public static final String  NULL_MOBILE_IP = "127.0.0.1";
    public static final String  NULL_MOBILE_ID          = "";
    public static final String  NULL_DRIVER_ID          = "-999";
    public static final String  NULL_COMPANY_ID          = "";

    private int                 mSystemId;
    private int                 mServiceId;
    private int                 mMessageType;
    private String              mRequestId;
    private int                 mVersion;
    private DTDateTime          mRequestTime;
    private int                 mSenderType;
    private int                 mIdType;
    private long                mSenderId;
    private String              mMobileIp;
    private String              mCompanyId;
    private String              mMobileId;
    private String              mDriverId;
    private long                mVehicleSID;

    /**
     * The request time is set from DTDateTime.now() here, at construction, not when toBytes runs.
     * The sender ID is always NULL_BLUETOOTH_ADDRESS and the IP is always the loopback placeholder
     * until fromStream replaces them.
     */
    public HeaderDto(String requestId, String companyId, String mobileId, String driverId, long vehicleSID)
    {
        mSystemId = SYSTEM_ID;
        mServiceId = SERVICE_ID;
        mMessageType = MESSAGE_TYPE_MULTI_PARAM_RESPONSE;
        mRequestId = requestId;
        mVersion = VERSION;
        mRequestTime = DTDateTime.now();
        mSenderType = SENDER_TYPE;
        mIdType = DEVICE_ID_TYPE;
        mSenderId = NULL_BLUETOOTH_ADDRESS;
        mMobileIp = NULL_MOBILE_IP;
        mCompanyId = companyId;
        mMobileId = mobileId;
        mDriverId = driverId;
        mVehicleSID = vehicleSID;
    }

    /**
     * BaseRequestDto calls this right before fromStream, so the random UUID and the placeholder
     * IDs last only until the stream is read.
     */
    public HeaderDto()
    {
        this(
                UUID.randomUUID().toString(),
                NULL_COMPANY_ID, 
                NULL_MOBILE_ID,
                NULL_DRIVER_ID, 
                NULL_VEHICLE_SID);
    }

    /**
     * Field order here must match fromStream exactly. fromStream reads the request time as six
     * single bytes, so dateTimeToBytes must produce that same layout for the header to round-trip.
     */
    public byte[] toBytes()
    {
        StreamByteBuffer buffer = new StreamByteBuffer();
        buffer.appendByte(mSystemId);
        buffer.appendByte(mServiceId);
        buffer.appendByte(mMessageType);
        buffer.appendString(mRequestId);
        buffer.appendByte(mVersion);
        buffer.appendBytes(ByteConverter.dateTimeToBytes(mRequestTime));
        buffer.appendByte(mSenderType);
        buffer.appendByte(mIdType);
        buffer.appendLong(mSenderId);
        buffer.appendString(mMobileIp);
        buffer.appendString(mCompanyId);
        buffer.appendString(mMobileId);
        buffer.appendString(mDriverId);
        buffer.appendLong(mVehicleSID);
        return buffer.toByteArray();
    }

    public void fromBytes(byte[] data)
    {
        // Wraps the bytes in a fresh stream so that byte input and stream input share one parsing
        // path.
        ITransactionStream serializedStream = new TransactionStream(new Serializer());
        serializedStream.appendBytes(data);
        fromStream(serializedStream);
    }
    

    public void fromStream(ITransactionStream stream)
    {
        // Each field is read in the same order toBytes writes it. Reading past the header leaves
        // the stream positioned at the request type that BaseRequestDto reads next.
        mSystemId = stream.readByte();
        mServiceId = stream.readByte();
        mMessageType = stream.readByte();
        mRequestId = stream.readString();
        mVersion = stream.readByte();

        // The year arrives as an offset from 2000 in one signed byte. A byte value y gives year y
        // + 2000, so the reachable range is 1872 to 2127.
        byte year = stream.readByte();
        byte month = stream.readByte();
        byte day = stream.readByte();
        byte hour = stream.readByte();
        byte min = stream.readByte();
        byte sec = stream.readByte();
        mRequestTime = new DTDateTime(year + 2000, month, day, hour, min, sec);
        mSenderType = stream.readByte();
        mIdType = stream.readByte();
        mSenderId = stream.readLong();
        mMobileIp = stream.readString();
        mCompanyId = stream.readString();
        mMobileId = stream.readString();
        mDriverId = stream.readString();
        mVehicleSID = stream.readLong();
    }
    
    @Override
    public String toString()
    {
        // Labels mMobileId as "phoneNumber", which matches the parameter name BaseRequestDto
        // passes it under.
        return "systemId=" + mSystemId + "|serviceId=" + mServiceId + "|messageType=" + mMessageType + "|"
                + "requestId=" + mRequestId + "|version=" + mVersion + "|requestTime=" + mRequestTime.toString()
                + "|senderType=" + mSenderType + "|IdType=" + mIdType + "|senderId=" + mSenderId + "|"
                + "mobileIP=" + mMobileIp + "|companyId=" + mCompanyId + "|phoneNumber=" + mMobileId + "|driverId=" 
                + mDriverId + "|vehicleSID=" + mVehicleSID;
    }

    /**
     * Returns 1 (the multi-parameter value) for a header built locally, or the byte read from the
     * wire after fromStream.
     */
    public int getMessageType()
    {
        return mMessageType;
    }
    
    public int getVersion()
    {
        return mVersion;
    }
    
    /**
     * Changes the version byte that toBytes writes; a later fromStream replaces it with the wire
     * value.
     */
    public void setVersion(int version)
    {
        mVersion = version;
    }

    public String getDriverId()
    {
        return mDriverId;
    }

    /**
     * BaseRequestDto.getMobileId returns this value unchanged.
     */
    public String getMobileId()
    {
        return mMobileId;
    }

}
