package com.dorderix.mobile.dataservice.xrs.dto.common;

import com.dorderix.mobile.dataservice.xrs.serializer.Serializer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.StreamByteBuffer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream;
import com.dorderix.mobile.dataservice.xrs.utility.text.StringUtils;

/***
 * The base request class shall be able to: 1. Parse the Request header. 2. Convert the Request into a byte array
 * presentation. 3. Convert the Request back into the object. 4. Display the object in readable format, for example: for
 * logging purpose.
 */
public abstract class BaseRequestDto
{
    /**
     * Sentinels. When either field holds -1, toBytes leaves out the two request-type bytes
     * entirely.
     */
    private static final int       NULL_RECORD_TYPE          = -1;                                  // -1 is not a valid
                                                                                                     // record type.
    private static final int       NULL_API_VERSION          = -1;                                  // -1 is not a valid
                                                                                                     // API version.
    private static final String    DEFAULT_EVENT_REQUEST_TYPE = "0";
    private final HeaderDto        mHeader;
    private final int              mRequestType;                                                    // The request ID in
                                                                                                     // the protocol
                                                                                                     // message.
    private final int              mAPIVersion;                                                     // The minor API
                                                                                                     // version
                                                                                                     // according to the
                                                                                                     // major request ID
                                                                                                     // (sub-request ID
                                                                                                     // code).

    public BaseRequestDto(byte[] data)
    {
        this(new TransactionStream(new Serializer()).appendBytes(data));
    }

    /**
     * Reads in wire order: header, then the packed request-type short, then the body.
     * readBodyStream runs inside this constructor, before subclass field initializers, so a
     * subclass field with an initializer is reset after the body has been read.
     */
    public BaseRequestDto(ITransactionStream stream)
    {
        mHeader = new HeaderDto();
        mHeader.fromStream(stream);
        // Request type and API version share 2 bytes:
        // the request ID in the upper bits, the API version in the lowest 4 bits.
        short requestTypeAndVersion = stream.readShort();
        // Example: 0x0123 gives request type 0x12 = 18 and API version 3. The short is
        // sign-extended first, so a set top bit yields a negative request type.
        mRequestType = ((requestTypeAndVersion & ~0x000f) >> 4);
        mAPIVersion = (requestTypeAndVersion & 0x000f);
        readBodyStream(stream);
    }

    /**
     * Builds a request for sending; the body comes from the subclass through bodyToBytes. Passing
     * -1 as recordType or apiVersion drops the request-type field from toBytes.
     */
    public BaseRequestDto(String requestGuid, String companyID, String phoneNumber, String driverID,
            long vehicleSerialNumber, int recordType, int apiVersion)
    {
        mHeader = new HeaderDto(requestGuid, companyID, phoneNumber, driverID, vehicleSerialNumber);
        mRequestType = recordType;
        mAPIVersion = apiVersion;
    }

    public final byte[] toBytes()
    {

        // Output order mirrors the stream constructor: header, request-type short, body. A null or
        // empty body adds nothing.
        StreamByteBuffer buffer = new StreamByteBuffer();
        buffer.appendBytes(mHeader.toBytes());
        if (mRequestType != NULL_RECORD_TYPE && mAPIVersion != NULL_API_VERSION)
        {
            buffer.appendBytes(requestIdAndAPIVersionToBytes(mRequestType, mAPIVersion));
        }
        byte[] body = bodyToBytes();
        if (body != null && body.length > 0)
        {
            buffer.appendBytes(body);
        }
        return buffer.toByteArray();
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        result.append(mHeader.toString());
        result.append("|mHostRequestType=");
        result.append(mRequestType);
        result.append("|mAPIVersion=");
        result.append(mAPIVersion);
        String bodyString = bodyToString();
        if (bodyString != null && bodyString.length() > 0)
        {
            result.append("|");
            result.append(bodyString);
        }
        return result.toString();
    }

    /***
     * Returns the request type as text, for requests that use several request types.
     * 
     * @return the request type, or "0" if it is not positive
     */
    public String getRequestTypeString()
    {
        // Zero and negative types, including the -1 sentinel, all report as "0".
        return (mRequestType > 0) ? StringUtils.longToPretty(mRequestType) : DEFAULT_EVENT_REQUEST_TYPE;
    }

    public String getMobileId()
    {
        return mHeader.getMobileId();
    }

    public int getMessageType()
    {
        return mHeader.getMessageType();
    }

    /***
     * Tells how to parse the body when reading from this request. The header and request type are consumed before
     * this is called.
     * 
     * @param body
     *            body contents of the message
     */
    protected abstract void readBodyStream(ITransactionStream body);

    /***
     * Produces the body bytes to send on the wire
     * 
     * @return body bytes to send
     */
    protected abstract byte[] bodyToBytes();

    /***
     * Produces the body debug string
     * 
     * @return body debug string
     */
    protected abstract String bodyToString();

    /***
     * Utility function for producing the request type to bytes
     * 
     * @param requestID
     *            request ID
     * @param APIVersion
     *            API version
     * @return request type as byte array
     */
    private byte[] requestIdAndAPIVersionToBytes(int requestID, int APIVersion)
    {

        // Low byte first, then high byte. Example: requestID 18 and APIVersion 3 pack to 0x0123,
        // written as 0x23, 0x01. Only the low 12 bits of requestID and the low 4 bits of
        // APIVersion survive the masks.
        byte[] dest = new byte[2]; // short requestTypeAndVersion;
        short requestTypeAndVersion = (short) (((requestID << 4 & 0xFFF0) | (APIVersion & 0x000F)));
        dest[0] = (byte) (requestTypeAndVersion % 256);
        dest[1] = (byte) (requestTypeAndVersion >> 8);
        return dest;
    }
}
