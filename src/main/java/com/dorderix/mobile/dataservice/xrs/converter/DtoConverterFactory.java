/*
 * Plugs binary DTO serialization into Retrofit: for request and response types that are plain
 * classes extending the base request or response DTO it returns a converter, and for anything else
 * it returns null so Retrofit moves on to the next registered factory.
 */
package com.dorderix.mobile.dataservice.xrs.converter;

import com.dorderix.mobile.dataservice.xrs.dto.common.BaseRequestDto;
import com.dorderix.mobile.dataservice.xrs.dto.common.BaseResponseDto;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

public final class DtoConverterFactory extends Converter.Factory {
    public static DtoConverterFactory create() {
        return new DtoConverterFactory();
    }

    private DtoConverterFactory() {
    }

    /**
     * Parameterized types such as a generic list are not Class instances and are declined here;
     * the concrete class is kept so the converter can create instances of it by reflection.
     */
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        if (!(type instanceof Class)) {
            return null;
        }
        if (!BaseResponseDto.class.isAssignableFrom((Class) type)) {
            return null;
        }
        return new DtoResponseBodyConverter<BaseResponseDto>((Class) type);
    }

    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        if (!(type instanceof Class)) {
            return null;
        }
        if (!BaseRequestDto.class.isAssignableFrom((Class) type)) {
            return null;
        }
        return new DtoRequestBodyConverter<BaseRequestDto>();
    }
}
