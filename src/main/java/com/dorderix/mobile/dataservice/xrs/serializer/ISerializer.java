package com.dorderix.mobile.dataservice.xrs.serializer;

import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;

import java.util.List;

/**
 * The serializer is a mechanism to translate java class instances into bytes and vice versa.
 * The behavior is based on annotations of fields marked up with {@link SerializerAnnotation},
 * fields are processed in defined order based on {@link SerializerAnnotation#index()}.
 */
public interface ISerializer
{
    /**
     * Deserializes given bytes from given stream to a new class instance of given class, fields are filled by annotation information, but the class must have a public default constructor.
     * It is a convenience method of {@link #deserializeClass(ITransactionStream, Object)} by making a new instance and returns it also.
     * @param stream The stream containing the serialized bytes to be deserialized to the instance.
     * @param clazz The class of which fields should be deserialized.
     * @param <T> The type of the class/instance.
     * @return Returns the new class instance.
     */
    <T> T deserializeClass(ITransactionStream stream, Class<T> clazz);

    /**
     * Deserializes given bytes from given stream into given class instance, the fields are filled by annotation information of the instance.
     * @param instance The instance containing fields for serialization.
     * @param stream The stream containing the serialized bytes to be deserialized to the instance.
     * @param <T> Type of given instance class.
     */
    <T> void deserializeClass(ITransactionStream stream, T instance);

    /**
     * Deserializes given bytes from given stream to a new instance of a type implementing given interface.
     * @param stream The stream containing the serialized bytes to be deserialized to the interface instance implementation.
     * @param clazz The class of which fields should be deserialized.
     * @param <T> The class type to return.
     * @return Returns the new class instance.
     */
    <T> T deserializeInterface(ITransactionStream stream, Class<T> clazz);

    /**
     * Deserializes given bytes from given stream to a new array instance of given class type.
     * @param stream The stream containing the serialized bytes to be deserialized to the array instance.
     * @param annotatedType The annotation of the array values type.
     * @param clazz The array values classes type.
     * @param <T> The type of the array items.
     * @return Returns the new array instance or empty array if deserialized array has no items.
     */
    <T> T[] deserializeArray(ITransactionStream stream, AnnotatedType annotatedType, Class<T> clazz);

    /**
     * Deserializes given bytes from given stream to a new list instance of given class type.
     * @param stream The stream containing the serialized bytes to be deserialized to the list instance.
     * @param annotatedType The annotation of the list values type.
     * @param clazz The list values classes type.
     * @param <T> The type of the list values.
     * @return Returns the new list instance or empty list if deserialized list has no values.
     */
    <T> List<T> deserializeList(ITransactionStream stream, AnnotatedType annotatedType, Class<T> clazz);

    /**
     * Serializes fields of given class instance to return each field as a byte array in an appropriate order.
     * The fields are serialized depending on {@link SerializerAnnotation} found and {@link AnnotatedType} value.
     * @param instance The class to serialize
     * @param stream The stream to write the class serialized to.
     * @param <T> Type of given class.
     * @return Returns the stream with serialized bytes of the class.
     */
    <T> ITransactionStream serializeClass(T instance, ITransactionStream stream);

    /**
     * Serializes the array to given stream with annotation instruction to serialize.
     * @param value The array to serialize.
     * @param annotatedType The annotation of array item class indicating how to serialize.
     * @param stream The stream to write the array serialized to.
     * @param <T> Type of given array items.
     */
    <T> void serializeArray(T[] value, AnnotatedType annotatedType, ITransactionStream stream);

    /**
     * Serializes given list of given annotation type as its size followed by each value.
     * @param value The list to serialize.
     * @param annotatedType The annotation of list item class indicating how to serialize.
     * @param stream The stream to write the array serialized to.
     * @param <T> Type of given list items.
     */
    <T> void serializeList(List<T> value, AnnotatedType annotatedType, ITransactionStream stream);
}
