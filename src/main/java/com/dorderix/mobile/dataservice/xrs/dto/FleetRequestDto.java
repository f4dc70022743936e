/*
 * Builds the fleet list request as record type 111 at API version 3, with a fresh random
 * transaction id and the caller's company, device and user. Both body methods return null and
 * reading the body consumes nothing, so everything the request carries is passed to the base
 * class.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import com.dorderix.mobile.dataservice.xrs.dto.common.BaseRequestDto;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;

import java.util.UUID;

public class FleetRequestDto extends BaseRequestDto {
    public static final int API_VERSION = 3;
    public static final int RECORD_TYPE = 111;

    public FleetRequestDto(String companyId, String deviceId, String username) {
        this(UUID.randomUUID().toString(), companyId, deviceId, username, -1);
    }

    private FleetRequestDto(String transactionId, String companyId, String deviceId, String username, long reserved) {
        super(transactionId, companyId, deviceId, username, reserved, RECORD_TYPE, API_VERSION);
    }

    protected byte[] bodyToBytes() {
        return null;
    }

    protected String bodyToString() {
        return null;
    }

    protected void readBodyStream(ITransactionStream stream) {
    }
}
