/*
 * Turns a gzip-compressed HTTP response body into a response DTO: it creates an instance of the
 * target class, inflates the whole body into memory, and then lets the DTO parse those bytes with
 * fromBytes().
 */
package com.dorderix.mobile.dataservice.xrs.converter;

import android.util.Log;

import com.dorderix.mobile.dataservice.xrs.dto.common.BaseResponseDto;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import okhttp3.ResponseBody;

import retrofit2.Converter;

final class DtoResponseBodyConverter<T extends BaseResponseDto> implements Converter<ResponseBody, T> {
    private static final String LOG_TAG = DtoResponseBodyConverter.class.getSimpleName();

    private final Class<T> mResponseClass;

    DtoResponseBodyConverter(Class<T> responseClass) {
        this.mResponseClass = responseClass;
    }

    public T convert(ResponseBody value) throws IOException {
        T dto = null;
        try {
            // The target class needs an accessible no-argument constructor; if reflection fails,
            // the error is logged and null is returned, while decompression I/O errors reach
            // Retrofit.
            dto = this.mResponseClass.newInstance();
            GZIPInputStream gzIn = new GZIPInputStream(value.byteStream());
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Starting at 0 makes the first pass only trigger a read; the loop stops when read
            // returns -1, and zero-length reads write nothing.
            for (int bytesRead = 0; bytesRead >= 0; bytesRead = gzIn.read(buffer, 0, buffer.length)) {
                if (bytesRead > 0) {
                    baos.write(buffer, 0, bytesRead);
                }
            }
            gzIn.close();
            dto.fromBytes(baos.toByteArray());
        } catch (IllegalAccessException e) {
            Log.e(LOG_TAG, "convert() failed", e);
        } catch (InstantiationException e) {
            Log.e(LOG_TAG, "convert() failed", e);
        } finally {
            // Closes the response body on success and on failure.
            value.close();
        }
        return dto;
    }
}
