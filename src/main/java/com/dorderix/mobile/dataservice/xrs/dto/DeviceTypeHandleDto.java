/*
 * Holds one device type, made of a numeric id and a name, with serializer annotations that give
 * each field an index and a type.
 */
package com.dorderix.mobile.dataservice.xrs.dto;

import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.serializer.annotation.SerializerAnnotation;

public class DeviceTypeHandleDto {
    @SerializerAnnotation(actualType = Long.class, index = 0, type = AnnotatedType.Long)
    private long mTypeId;
    @SerializerAnnotation(actualType = String.class, index = 1, type = AnnotatedType.String)
    private String mTypeName;

    public long getTypeId() {
        return this.mTypeId;
    }

    public void setTypeId(long typeId) {
        this.mTypeId = typeId;
    }

    public String getTypeName() {
        return this.mTypeName;
    }

    public void setTypeName(String typeName) {
        this.mTypeName = typeName;
    }

    /**
     * Renders the type as id=name, for example 5=Scanner; DeviceTypesDto joins these strings with
     * '|'.
     */
    public String toString() {
        return this.mTypeId + "=" + this.mTypeName;
    }
}
