package com.dorderix.mobile.dataservice.xrs.serializer.annotation;

/**
 * All supported annotated types for {@link Serializer}.
 */
public enum AnnotatedType
{
    Byte,
    Boolean,
    Short,
    Int,
    Long,
    Float,
    Double,
    DateTime,
    Date,
    Time,
    String,
    Class,
    Interface
}
