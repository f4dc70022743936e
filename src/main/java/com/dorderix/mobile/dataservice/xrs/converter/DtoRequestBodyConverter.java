/*
 * Wraps the byte encoding a request DTO produces in toBytes() into an OkHttp body labelled
 * application/octet-stream; the converter keeps no per-request state.
 */
package com.dorderix.mobile.dataservice.xrs.converter;

import com.dorderix.mobile.dataservice.xrs.dto.common.BaseRequestDto;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Converter;

final class DtoRequestBodyConverter<T extends BaseRequestDto> implements Converter<T, RequestBody> {
    private final MediaType MEDIA_TYPE = MediaType.get("application/octet-stream");

    DtoRequestBodyConverter() {
    }

    public RequestBody convert(T value) throws IOException {
        return RequestBody.create(this.MEDIA_TYPE, value.toBytes());
    }
}
