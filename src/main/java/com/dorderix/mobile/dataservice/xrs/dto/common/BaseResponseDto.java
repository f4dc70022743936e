/*
 * Holds a numeric response status and turns a response into bytes and back. Parsing runs
 * fromBytes, then fromStream, then readContent, which reads the status and hands the rest of the
 * stream to the subclass's readBodyContent. Writing mirrors that order: toBytes puts the status
 * first as a short, then whatever bodyToBytes returns. mResponseStatus is the only state held
 * here; it starts at -1 and is replaced by readContent or setResponseStatus. toString and
 * getResponseStatusString both read that field to give text for logs.
 */
package com.dorderix.mobile.dataservice.xrs.dto.common;

import android.util.Log;

import com.dorderix.mobile.dataservice.xrs.serializer.Serializer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.StreamByteBuffer;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream;

/***
 * The base response class shall be able to: 1. Parse the Response status. 2. Convert the Response into a byte array
 * presentation. 3. Convert the Response back into an object. 4. Display the object in readable format, for example: for
 * logging purpose.
 */
public abstract class BaseResponseDto
{
    /**
     * Used only by the out-of-memory log call in fromStream.
     */
    private static final String LOG_TAG = "BaseResponseDto";

    /**
     * Status codes compared against mResponseStatus in getResponseStatusString. The values are not
     * contiguous: 29, 44 to 46, 57 to 59, 66 to 68, 71 to 79, 82 to 84 and 86 have no constant
     * here.
     */
    public static final int STATUS_GENERAL_ERROR                       = 1;
    public static final int STATUS_SERVER_ERROR                        = 2;
    public static final int STATUS_DEVICE_NOT_REGISTERED               = 3;
    public static final int STATUS_DEVICE_BLACKlISTED                  = 4;
    public static final int STATUS_DEVICE_KEY_MISSMATCH                = 5;
    public static final int STATUS_UNSUPPORTED_MESSAGE_CODE            = 6;
    public static final int STATUS_UNSUPPORTED_MESSAGE_VERSION         = 7;
    public static final int STATUS_SYNTAX_ERROR                        = 8;
    public static final int STATUS_PARAMETER_MISS                      = 9;
    public static final int STATUS_UNSUPPORTED_SERVICE_ID              = 10;
    public static final int STATUS_DATA_REJECTED                       = 11;
    public static final int STATUS_OUT_OF_RANGE                        = 12;
    public static final int STATUS_PARSE_EXCEPTION                     = 13;
    public static final int STATUS_NULL_RESPONSE                       = 14;
    public static final int STATUS_INVALID_NUMBER_OF_RESULT_TABLE      = 15;
    public static final int STATUS_INVALID_NUMBER_OF_RESULT_ROWS       = 16;
    public static final int STATUS_PARAMETER_OUT_OF_RANGE              = 17;
    public static final int STATUS_SYSTEM_BUSY                         = 18;
    public static final int STATUS_DATABASE_TIMEOUT                    = 19;
    public static final int STATUS_EMPTY_MESSAGE_RECEIVED              = 20;
    public static final int STATUS_EMPTY_COLLECTOR_RESPONSE            = 21;
    public static final int STATUS_CRC_MISMATCH                        = 22;
    public static final int STATUS_MAINTENANCE                         = 23;
    public static final int STATUS_MISS_PHONE_ID                       = 24;
    public static final int STATUS_MISS_DRIVER_PIN                     = 25;
    public static final int STATUS_INVALID_DATE                        = 26;
    public static final int STATUS_OTHER_DATABASE_ERROR                = 27;
    public static final int STATUS_INVALID_PASSWORD                    = 28;
    public static final int STATUS_USER_NOT_FOUND                      = 30;
    public static final int STATUS_USER_NOT_LOGIN                      = 31;
    public static final int STATUS_USER_ALREADY_LOGIN                  = 32;
    public static final int STATUS_USER_CANNOT_LOGIN                   = 33;
    public static final int STATUS_REQUEST_NOT_FULLFILLED              = 34;
    public static final int STATUS_EVENTSLOG_UNAVAILABLE               = 35;
    public static final int STATUS_DEVICE_VEHICLE_ASSOCIATION_ERROR    = 36;
    public static final int STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN     = 37;
    /**
     * The first eight codes here (36 to 43) each have their own text in getResponseStatusString.
     */
    public static final int STATUS_DEVICE_NFD_DEVICE_ID_FD             = 38;  // Device Not Found with Device ID found
    public static final int STATUS_DEVICE_ALREADY_REGISTERED           = 39;
    public static final int STATUS_INVALID_DEVICE_ID                   = 40;  // Cannot parse the Device ID supplied
    public static final int STATUS_DRIVERS_NOT_GROUPED                 = 41;  // Primary and co-driver not in group
    public static final int STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME = 42;  // Device already registered, but with a
                                                                               // different Device ID
    public static final int STATUS_DEVICE_ID_INCORRECT_LENGTH          = 43;
    /**
     * This code has no case in getResponseStatusString, so it is shown as the bare number "47".
     */
    public static final int STATUS_OVER_SUBSCRIPTION_BUDGET            = 47;
    public static final int STATUS_VEHICLE_EXISTED_WITHOUT_RT          = 48;
    public static final int STATUS_VEHICLE_NOT_EXISTED                 = 49;
    public static final int STATUS_VEHICLE_EXISTED_WITH_RT             = 50;
    public static final int STATUS_INVALID_VEHICLE_IDENTITY            = 51;
    /**
     * Declared out of numeric order between 51 and 52; it still has its own case in the switch.
     */
    public static final int STATUS_NO_LAST_INSPECTION                  = 70;
    public static final int STATUS_TGT_NOT_EXISTED                     = 52;
    /**
     * Codes 53 to 56 have no case in getResponseStatusString and fall to the default, which prints
     * only the number.
     */
    public static final int STATUS_VEHICLE_BELONG_ANOTHER_ORGANIZATION = 53;
    public static final int STATUS_TGT_INVALID                         = 54;
    public static final int STATUS_VIN_EXIST                           = 55;
    public static final int STATUS_TGT_EXIST                           = 56;
    public static final int STATUS_INBOX_MESSAGE_NOT_FOUND             = 60;
    public static final int STATUS_SENT_MESSAGE_NOT_FOUND              = 61;
    public static final int STATUS_INBOX_MESSAGE_CANNOT_RECEIVED       = 62;
    public static final int STATUS_INBOX_MESSAGE_CANNOT_READ           = 63;
    public static final int STATUS_INBOX_MESSAGE_CANNOT_REPLIED        = 64;
    // Messaging
    public static final int STATUS_SENT_MESSAGE_ALREADY_EXISTS         = 65;
    /**
     * None of the codes from 85 to 97 have a case in the switch, so each is shown as its bare
     * number.
     */
    public static final int STATUS_DEVICE_INACTIVE                     = 85;
    public static final int STATUS_TRIP_NOT_EXIST                      = 87;
    public static final int STATUS_TRIP_HAS_ALREADY_ASSIGNED           = 88;
    public static final int STATUS_TRIP_HAS_ALREADY_ASSIGNED_TO_YOU    = 89;
    public static final int STATUS_TRIP_HAS_ALREADY_BEEN_COMPLETED     = 90;
    public static final int STATUS_TRIP_ALREADY_EXIST                  = 91;
    public static final int STATUS_TRIP_DUPLICATE_ROUTE_NEED_SPECIFY_TRIPID = 92;
    public static final int STATUS_TRIP_HAS_ALREADY_SUSPENDED               = 93;
    public static final int STATUS_TRIP_HAS_ALREADY_ENDED                   = 94;
    public static final int STATUS_TRIP_NOT_EXIST_ON_CURRENT_DATE           = 95;
    public static final int STATUS_NO_POST_TRIP_INSPECTION_FOUND     = 96;
    public static final int STATUS_CDL_EXIST                            = 97;

    // Drivers
    public static final int STATUS_DRIVER_INACTIVE                      = 81;
    /**
     * This value and 81 are declared under the drivers heading; both have their own text in
     * getResponseStatusString.
     */
    public static final int STATUS_DRIVER_LOCKED                     = 80;
    /**
     * A negative code; the switch has its own text for it, just as it does for -1.
     */
    public static final int STATUS_NOT_NETWORK                              = -2;
    public static final int STATUS_OK                                       = 0;
    /**
     * Mapped to its own text in the switch even though its name does not follow the STATUS_
     * pattern.
     */
    public static final int IVGA                                       = 69;

    /**
     * Starts at -1, which getResponseStatusString reports as a time-out. An object that was never
     * parsed or given a status is therefore logged as timed out, and toBytes writes -1 as its
     * status.
     */
    private int             mResponseStatus = -1;

    @Override
    public String toString()
    {
        // Puts the status number first, then adds "|" and the body text only when bodyToString
        // returns something non-empty. For example, status 0 with body "a=1" gives "status=0|a=1",
        // while an empty or null body gives just "status=0".
        StringBuilder result = new StringBuilder();
        result.append("status=");
        result.append(getResponseStatus());
        String bodyString = bodyToString();
        if (bodyString != null && bodyString.length() > 0)
        {
            result.append("|");
            result.append(bodyString);
        }
        return result.toString();
    }

    /***
     * Tells how to parse the body when reading from this response
     * 
     * @param body
     *            response body contents
     */
    protected abstract void readBodyContent(ITransactionStream body);

    /***
     * Produces the body bytes to send on the wire
     * 
     * @return contents of the body
     */
    protected abstract byte[] bodyToBytes();

    /***
     * Produces the bodyString for logging
     * 
     * @return the bodyString
     */
    protected abstract String bodyToString();

    /**
     * The body is built before the buffer, but the output order is fixed: the status short comes
     * first, then the body. readContent reads the same two parts in the same order. A null or
     * empty body yields only the status bytes.
     */
    public final byte[] toBytes()
    {
        byte[] body = bodyToBytes();

        StreamByteBuffer buffer = new StreamByteBuffer();
        // Written as a short so that readContent's readShort reads it back in the same position.
        buffer.appendShort(mResponseStatus);
        if (body != null && body.length > 0)
        {
            buffer.appendBytes(body);
        }

        return buffer.toByteArray();
    }

    /***
     * Default implementation for reading the status and passing the rest of the body contents
     * 
     * @param input
     *            data bytes representing the reponse
     */
    public void fromBytes(byte[] input)
    {
        // Wraps the raw bytes in a fresh TransactionStream, so parsing from bytes and parsing from
        // a stream share the same readContent path.
        ITransactionStream serializedStream = new TransactionStream(new Serializer());
        serializedStream.appendBytes(input);
        fromStream(serializedStream);
    }

    /***
     * Default implementation for reading the status then passing the rest of the body contents
     * 
     * @param input
     *            stream holding the response
     */
    public void fromStream(ITransactionStream input)
    {
        // Only OutOfMemoryError is caught and logged. Any other exception from readContent or the
        // subclass body parser reaches the caller. After an out-of-memory error during body
        // parsing, the status read just before it stays set.
        try
        {
            // readContent is protected, so a subclass can override it. The default reads the
            // status and then the body.
            readContent(input);
        }
        catch (OutOfMemoryError e)
        {
            Log.e(LOG_TAG, "fromBytes(): Out of memory", e);
        }
    }

    public int getResponseStatus()
    {
        return mResponseStatus;
    }

    /**
     * Overwrites whatever readContent stored; the new value is what toBytes writes and what both
     * text methods report.
     */
    public void setResponseStatus(int status)
    {
        mResponseStatus = status;
    }

    /**
     * Turns the status into a "code-text" string for known codes. For example, 3 gives "3-device
     * not registered" and -2 gives "-2 NET_OFF or WEAK_SIGNAL". Any code without a case, such as
     * 47, falls to the default and gives only its decimal number.
     */
    public String getResponseStatusString()
    {
        final String statusString;

        switch (mResponseStatus)
        {
            case IVGA:
                statusString = "69-Running on IVGA.";
                break;
            case STATUS_NO_LAST_INSPECTION:
                statusString = "70-no vehicle/trailer last inspection";
                break;
            case STATUS_DRIVER_LOCKED:
                statusString = "80-Driver is locked because of inputing invalid password more than 2 times.";
                break;
            case STATUS_DRIVER_INACTIVE:
                statusString = "81-Driver is inactive.";
                break;
            case STATUS_GENERAL_ERROR:
                statusString = "1-general error (other than errors 2..255)";
                break;
            case STATUS_SERVER_ERROR:
                statusString = "2-server-side error, please try later";
                break;
            case STATUS_DEVICE_NOT_REGISTERED:
                statusString = "3-device not registered";
                break;
            case STATUS_DEVICE_BLACKlISTED:
                statusString = "4-device blacklisted";
                break;
            case STATUS_NOT_NETWORK:
                statusString = "-2 NET_OFF or WEAK_SIGNAL";
                break;
            // Matches the initial value of mResponseStatus, so a response that was never read
            // shows this text.
            case -1:
                statusString = "-1 Time out";
                break;
            case STATUS_OK:
                statusString = "0-success";
                break;
            case STATUS_DEVICE_KEY_MISSMATCH:
                statusString = "5-device and key mismatch";
                break;
            case STATUS_UNSUPPORTED_MESSAGE_CODE:
                statusString = "6-unsupported message code";
                break;
            case STATUS_UNSUPPORTED_MESSAGE_VERSION:
                statusString = "7-unsupported message version";
                break;
            case STATUS_SYNTAX_ERROR:
                statusString = "8-syntax error (for example wrong number of message sections";
                break;
            case STATUS_PARAMETER_MISS:
                statusString = "9-required parameter not found";
                break;
            case STATUS_UNSUPPORTED_SERVICE_ID:
                statusString = "10-unsupported service code";
                break;
            case STATUS_DATA_REJECTED:
                statusString = "11-data rejected (Check sum issue?)";
                break;
            case STATUS_OUT_OF_RANGE:
                statusString = "12-server response out of range (which situation can cause this?)";
                break;
            case STATUS_PARSE_EXCEPTION:
                statusString = "13-response parsing exception";
                break;
            case STATUS_NULL_RESPONSE:
                statusString = "14-NULL response result";
                break;
            case STATUS_INVALID_NUMBER_OF_RESULT_TABLE:
                statusString = "15-invalid number of result tables";
                break;
            case STATUS_INVALID_NUMBER_OF_RESULT_ROWS:
                statusString = "16-invalid number of result rows";
                break;
            case STATUS_PARAMETER_OUT_OF_RANGE:
                statusString = "17-parameter out of range (response whether has the priority?)";
                break;
            case STATUS_SYSTEM_BUSY:
                statusString = "18-system busy / database down";
                break;
            case STATUS_DATABASE_TIMEOUT:
                statusString = "19-database Timeout (20 secs)";
                break;
            case STATUS_EMPTY_MESSAGE_RECEIVED:
                statusString = "20-empty Message Received";
                break;
            case STATUS_EMPTY_COLLECTOR_RESPONSE:
                statusString = "21-empty Collector Response";
                break;
            case STATUS_CRC_MISMATCH:
                statusString = "22-CRC mismatch (no need)";
                break;
            case STATUS_MAINTENANCE:
                statusString = "23-maintenance, try later (?)";
                break;
            case STATUS_MISS_PHONE_ID:
                statusString = "24-missing mobile ID";
                break;
            case STATUS_MISS_DRIVER_PIN:
                statusString = "25-missing driver PIN";
                break;
            case STATUS_INVALID_DATE:
                statusString = "26-invalid date";
                break;
            case STATUS_OTHER_DATABASE_ERROR:
                statusString = "27-other database error ( how to know and how to define the other database?)";
                break;
            case STATUS_INVALID_PASSWORD:
                statusString = "28-invalid Password";
                break;
            case STATUS_USER_NOT_FOUND:
                statusString = "30-user not found";
                break;
            case STATUS_USER_NOT_LOGIN:
                statusString = "31-user not logged in";
                break;
            case STATUS_USER_ALREADY_LOGIN:
                statusString = "32-user already logged in";
                break;
            case STATUS_USER_CANNOT_LOGIN:
                statusString = "33-user cannot be logged in";
                break;
            case STATUS_REQUEST_NOT_FULLFILLED:
                statusString = "34-request cannot be fulfilled";
                break;
            case STATUS_EVENTSLOG_UNAVAILABLE:
                statusString = "35-events log data currently unavailable (?)";
                break;
            case STATUS_DEVICE_VEHICLE_ASSOCIATION_ERROR:
                statusString = "36-Driver-vehicle association error";
                break;
            case STATUS_INVALID_COMPANY_ID_OR_SETUP_PIN:
                statusString = "37-Invalid Company ID or Setup PIN";
                break;
            case STATUS_DEVICE_NFD_DEVICE_ID_FD:
                statusString = "38-Device not registered but Device ID found";
                break;
            case STATUS_DEVICE_ALREADY_REGISTERED:
                statusString = "39-Device Already Registered";
                break;
            case STATUS_INVALID_DEVICE_ID:
                statusString = "40-Invalid Device ID";
                break;
            case STATUS_DRIVERS_NOT_GROUPED:
                statusString = "41-Co-driver and primary driver not in the same group.";
                break;
            case STATUS_DEVICE_REGISTERED_DEVICE_ID_NOT_SAME:
                statusString = "42-device registered but the Device ID is not the same with the previous one";
                break;
            case STATUS_DEVICE_ID_INCORRECT_LENGTH:
                statusString = "43-The length of the phone number is more than allowed length.";
                break;
            case STATUS_VEHICLE_EXISTED_WITHOUT_RT:
                statusString = "48-Vehicle existed without RT";
                break;
            case STATUS_VEHICLE_NOT_EXISTED:
                statusString = "49-vehicle not existed";
                break;
            case STATUS_VEHICLE_EXISTED_WITH_RT:
                statusString = "50-vehicle existed with RT";
                break;
            case STATUS_INVALID_VEHICLE_IDENTITY:
                statusString = "51-Invalid vehicle identity";
                break;
            case STATUS_TGT_NOT_EXISTED:
                statusString = "52-TGT not existed.";
                break;
           //-- Start of messaging statuses
            case STATUS_INBOX_MESSAGE_NOT_FOUND:
                statusString = "60-Inbox message not found.";
                break;
            case STATUS_SENT_MESSAGE_NOT_FOUND:
                statusString = "61-Sent message not found.";
                break;
            case STATUS_INBOX_MESSAGE_CANNOT_RECEIVED:
                statusString = "62-Inbox message cannot be acknowledge received.";
                break;
            case STATUS_INBOX_MESSAGE_CANNOT_READ:
                statusString = "63-Inbox message cannot be acknowledge read.";
                break;
            case STATUS_INBOX_MESSAGE_CANNOT_REPLIED:
                statusString = "64-Inbox message cannot be replied.";
                break;
            case STATUS_SENT_MESSAGE_ALREADY_EXISTS:
                statusString = "65-Message id has already existed.";
                break;
           //-- End of messaging statuses
            default:
                statusString = String.valueOf(mResponseStatus);
                break;
        }

        return statusString;
    }

    /***
     * Default implementation for reading in a derived message with no additional fields including the status
     * 
     * @param input
     *            stream holding the status and the body
     */
    protected void readContent(ITransactionStream input)
    {
        // readShort gives a short; widening it to int keeps the sign, so negative codes such as -1
        // and -2 come back negative. This must run before readBodyContent, because the body starts
        // right after the status in the stream.
        mResponseStatus = input.readShort();
        readBodyContent(input);
    }
}
