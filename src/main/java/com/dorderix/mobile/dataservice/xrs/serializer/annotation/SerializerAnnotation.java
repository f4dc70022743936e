package com.dorderix.mobile.dataservice.xrs.serializer.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface SerializerAnnotation
{
    /** (0 - X), Field index is the position to get it serialized. */
    public int index();

    /** Indicates what the class field type is to get it serialized. */
    public AnnotatedType type();

    /** Indicates what the actual class field type is used in a list of this class field type is used. */
    public Class<?> actualType();
}
