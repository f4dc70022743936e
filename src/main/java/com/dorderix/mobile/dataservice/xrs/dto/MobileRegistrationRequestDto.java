/*
 * Builds the device registration request, record type 101 at API version 3, whose body carries a
 * platform id, an app version, OS info and a version code. Header fields not known at registration
 * get an empty company id and HeaderDto's NULL_ driver and vehicle constants. bodyToBytes and
 * readBodyStream must keep the same field order so that each can read what the other writes.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import com.dorderix.mobile.dataservice.xrs.dto.common.BaseRequestDto;
import com.dorderix.mobile.dataservice.xrs.dto.common.HeaderDto;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.StreamByteBuffer;

import java.util.UUID;

public class MobileRegistrationRequestDto extends BaseRequestDto {
    private static final int API_VERSION = 3;
    private static final String NULL_APP_VERSION = "";
    private static final String NULL_COMPANY_ID = "";
    private static final String NULL_OS_INFO = "";
    private static final int NULL_VERSION_CODE = 0;
    private static final int PLATFORM_TYPE_ANDROID = 2;
    public static final int RECORD_TYPE = 101;
    private String mAppVersion;
    private String mOsInfo;
    private int mPlatformId;
    private int mVersionCode;

    /**
     * Convenience form: a random UUID transaction id, platform 2, and empty app version and OS
     * info.
     */
    public MobileRegistrationRequestDto(String deviceId) {
        this(UUID.randomUUID().toString(), deviceId, PLATFORM_TYPE_ANDROID, NULL_APP_VERSION, NULL_OS_INFO);
    }

    public MobileRegistrationRequestDto(String transactionId, String deviceUid, int platformId, String appVersion, String osInfo) {
        super(transactionId, NULL_COMPANY_ID, deviceUid, HeaderDto.NULL_DRIVER_ID, HeaderDto.NULL_VEHICLE_SID, RECORD_TYPE, API_VERSION);
        this.mPlatformId = platformId;
        this.mAppVersion = appVersion;
        this.mOsInfo = osInfo;
        // No constructor takes a version code, so it stays 0 unless readBodyStream fills it in.
        this.mVersionCode = NULL_VERSION_CODE;
    }

    public byte[] bodyToBytes() {
        StreamByteBuffer content = new StreamByteBuffer();
        // Layout is the platform id as a byte, then the two strings, then the version code as an
        // int; readBodyStream reads the fields back in exactly this order.
        content.appendByte(this.mPlatformId).appendStrings(this.mAppVersion, this.mOsInfo).appendInt(this.mVersionCode);
        return content.toByteArray();
    }

    public String bodyToString() {
        return "mPlatformId=" + this.mPlatformId + "|mAppVersion=" + this.mAppVersion + "|mOsInfo=" + this.mOsInfo + "|vcode=" + this.mVersionCode;
    }

    public void readBodyStream(ITransactionStream stream) {
        this.mPlatformId = stream.readByte();
        this.mAppVersion = stream.readString();
        this.mOsInfo = stream.readString();
        this.mVersionCode = stream.readInt();
    }

    public int getPlatformId() {
        return this.mPlatformId;
    }

    public String getAppVersion() {
        return this.mAppVersion;
    }

    public String getOsInfo() {
        return this.mOsInfo;
    }
}
