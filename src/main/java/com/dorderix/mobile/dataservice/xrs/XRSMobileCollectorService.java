package com.dorderix.mobile.dataservice.xrs;

import com.dorderix.mobile.dataservice.xrs.dto.MobileRegistrationRequestDto;
import com.dorderix.mobile.dataservice.xrs.dto.MobileRegistrationResponseDto;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

/**
 * The XRS mobile collector's web interface. Requests go out as the DTO's bytes and responses come
 * back gzip-compressed, through {@link com.dorderix.mobile.dataservice.xrs.converter.DtoConverterFactory}.
 */
public interface XRSMobileCollectorService {
    @POST("mobile/{mobileId}/registration")
    Call<MobileRegistrationResponseDto> requestMobileRegistration(@Path("mobileId") String mobileId,
                                                                  @Body MobileRegistrationRequestDto request);
}
