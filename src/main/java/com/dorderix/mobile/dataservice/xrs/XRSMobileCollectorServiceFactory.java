/*
 * Builds the collector client for one base address, with DtoConverterFactory turning DTOs into
 * request bodies and responses back into DTOs.
 */
package com.dorderix.mobile.dataservice.xrs;

import com.dorderix.mobile.dataservice.xrs.converter.DtoConverterFactory;

import retrofit2.Retrofit;

public final class XRSMobileCollectorServiceFactory {
    private XRSMobileCollectorServiceFactory() {
    }

    /**
     * @param url the collector's base address
     */
    public static XRSMobileCollectorService create(String url) {
        // Retrofit rejects a base address whose path does not end in a slash.
        return new Retrofit.Builder()
                .baseUrl(url)
                .addConverterFactory(DtoConverterFactory.create())
                .build()
                .create(XRSMobileCollectorService.class);
    }
}
