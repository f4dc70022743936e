/*
 * Wraps a serializable list of device types and exposes it either as plain (id, name) pairs or as
 * one readable string. A null list and an empty list both count as empty, and both views then
 * return an empty result.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import android.util.Pair;

import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.serializer.annotation.SerializerAnnotation;

import java.util.ArrayList;
import java.util.List;

public class DeviceTypesDto {
    @SerializerAnnotation(actualType = DeviceTypeHandleDto.class, index = 0, type = AnnotatedType.Class)
    private List<DeviceTypeHandleDto> mDeviceTypeList;

    public List<DeviceTypeHandleDto> getDeviceTypeList() {
        return this.mDeviceTypeList;
    }

    public void setDeviceTypeList(List<DeviceTypeHandleDto> list) {
        this.mDeviceTypeList = list;
    }

    /**
     * Each long id is narrowed to int, so ids outside the int range wrap, for example 4294967297
     * becomes 1; the method always returns a new list, never null.
     */
    public List<Pair<Integer, String>> getDeviceTypeModels() {
        List<Pair<Integer, String>> typeList = new ArrayList<>();
        if (!isEmpty()) {
            for (DeviceTypeHandleDto deviceType : this.mDeviceTypeList) {
                typeList.add(new Pair<>((int) deviceType.getTypeId(), deviceType.getTypeName()));
            }
        }
        return typeList;
    }

    public boolean isEmpty() {
        return this.mDeviceTypeList == null || this.mDeviceTypeList.isEmpty();
    }

    /**
     * Joins entries with '|', for example 1=Truck|2=Van; a separator is added only once the
     * builder already holds text.
     */
    public String toString() {
        StringBuilder result = new StringBuilder();
        if (!isEmpty()) {
            for (DeviceTypeHandleDto deviceType : this.mDeviceTypeList) {
                if (result.length() != 0) {
                    result.append("|");
                }
                result.append(deviceType.toString());
            }
        }
        return result.toString();
    }
}
