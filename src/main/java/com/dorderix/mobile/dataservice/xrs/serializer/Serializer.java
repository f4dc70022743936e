/*
 * Turns objects into a flat byte sequence and back by reflection. For each object, the fields
 * declared on its class that carry SerializerAnnotation are visited in ascending index order, and
 * each is written or read according to its AnnotatedType. Arrays and lists start with an int item
 * count. Nested Class or Interface values start with an int byte length, where 0 stands for null.
 * No field names or type tags go into the stream, so writing and reading must visit the same
 * annotated fields in the same order. A nested object is built in its own TransactionStream and
 * copied in, and on reading exactly its length in bytes is copied out again.
 */
package com.dorderix.mobile.dataservice.xrs.serializer;

import android.util.Log;

import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.serializer.annotation.SerializerAnnotation;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.ITransactionStream;
import com.dorderix.mobile.dataservice.xrs.serializer.stream.TransactionStream;
import com.dorderix.mobile.dataservice.xrs.utility.time.DTDateTime;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Default implementation for {@link ISerializer}.
 */
public class Serializer implements ISerializer
{
    private static final String LOG_TAG = "Serializer";

    /** Compares fields based on {@link SerializerAnnotation#index()} of each field for sorting. */
    private final Comparator<Field> mIndexComparator = new Comparator<Field>()
    {
        @Override
        public int compare(Field obj1, Field obj2)
        {
            SerializerAnnotation obj1Ann = obj1.getAnnotation(SerializerAnnotation.class);
            SerializerAnnotation obj2Ann = obj2.getAnnotation(SerializerAnnotation.class);
            // Unannotated fields rank -1, so they sort ahead of index 0 and are then skipped by
            // the loops. For indexes 2 and 0 the result is 2, which puts the index-0 field first.
            int obj1Index = (obj1Ann == null) ? -1 : obj1Ann.index();
            int obj2Index = (obj2Ann == null) ? -1 : obj2Ann.index();
            return (obj1Index - obj2Index);
        }
    };

    @Override
    public <T> ITransactionStream serializeClass(T instance, ITransactionStream stream)
    {
        if (instance == null || stream == null)
            throw new IllegalArgumentException("Null argument.");

        Class<?> instanceClass = instance.getClass();
        // getDeclaredFields returns only fields declared on the runtime class itself, so annotated
        // fields of a superclass are neither written nor read.
        Field[] fields = instanceClass.getDeclaredFields();
        Arrays.sort(fields, mIndexComparator);
        for (Field field : fields)
        {
            SerializerAnnotation annotation = field.getAnnotation(SerializerAnnotation.class);
            if (annotation == null)
                continue;

            AnnotatedType annotatedType = annotation.type();
            Class<?> fieldClass = field.getType();

            try
            {
                // Needed for private fields: without it, get throws IllegalAccessException, the
                // catch below takes it, and the field is left out of the stream.
                field.setAccessible(true);
                if (fieldClass.isArray())
                {
                    Object arrayObj = field.get(instance);
                    // A null array is written as count 0, the same as an empty one, so the reader
                    // cannot tell the two apart.
                    if (arrayObj == null)
                        stream.appendInt(0);
                    else if (fieldClass.getComponentType() == byte.class)
                    {
                        // Byte arrays skip per-item writing: the count, then the raw bytes, which
                        // matches readBytes(length) on the read side.
                        stream.appendInt(Array.getLength(arrayObj));
                        stream.appendBytes((byte[])arrayObj);
                    }
                    else
                    {
                        Object[] array;
                        // A primitive array such as int[] cannot be cast to Object[], so Array.get
                        // boxes each element into a new Object[]. For example, int[]{7, 9} becomes
                        // Object[]{7, 9} of Integers before serializeArray writes it.
                        if (fieldClass.getComponentType().isPrimitive() == true)
                        {
                            array = new Object[Array.getLength(arrayObj)];
                            for (int i = 0; i < array.length; i++)
                                array[i] = Array.get(arrayObj, i);
                        }
                        else
                            array = (Object[])arrayObj;
                        serializeArray(array, annotatedType, stream);
                    }
                }
                else if (List.class.isAssignableFrom(fieldClass))
                    serializeList((List<?>)field.get(instance), annotatedType, stream);
                else
                    writePropertyValue(annotatedType, field.get(instance), stream);
            }
            catch (IllegalArgumentException|IllegalAccessException e)
            {
            }
        }

        return stream;
    }

    @Override
    public <T> void serializeArray(T[] value, AnnotatedType annotatedType, ITransactionStream stream)
    {
        if (stream == null || annotatedType == null)
            throw new IllegalArgumentException("Null argument.");
        // Null is written like an empty array, as count 0. Every item then goes through
        // writePropertyValue with the one annotated type shared by all items.
        int length = (value == null) ? 0 : value.length;
        stream.appendInt(length);
        for (int i = 0; i < length; i++)
            writePropertyValue(annotatedType, value[i], stream);
    }

    @Override
    public <T> void serializeList(List<T> value, AnnotatedType annotatedType, ITransactionStream stream)
    {
        // Same layout as serializeArray: an int count, 0 for null, followed by each element in
        // list order.
        int length = (value == null) ? 0 : value.size();
        stream.appendInt(length);
        for (int i = 0; i < length; i++)
            writePropertyValue(annotatedType, value.get(i), stream);
    }

    @Override
    public <T> void deserializeClass(ITransactionStream stream, T instance)
    {
        if (stream == null || instance == null)
            throw new IllegalArgumentException("Null argument.");

        Class<?> instanceClass = instance.getClass();
        Field[] fields = instanceClass.getDeclaredFields();
        Arrays.sort(fields, mIndexComparator);
        for (Field field : fields)
        {
            SerializerAnnotation annotation = field.getAnnotation(SerializerAnnotation.class);
            if (annotation == null)
                continue;

            AnnotatedType annotatedType = annotation.type();
            Class<?> fieldClass = field.getType();

            try
            {
                field.setAccessible(true);
                if (fieldClass.isArray())
                {
                    // Primitive component types are read here rather than through
                    // deserializeArray, whose cast of Array.newInstance to Object[] only works for
                    // reference types.
                    if (fieldClass.getComponentType().isPrimitive())
                    {
                        // The count prefix is read once. For byte[] the next count bytes become
                        // the array directly; otherwise each element is read by type and Array.set
                        // unboxes it into the primitive array.
                        int length = stream.readInt();
                        if (fieldClass.getComponentType() == byte.class)
                            field.set(instance, stream.readBytes(length));
                        else
                        {
                            Object array = Array.newInstance(fieldClass.getComponentType(), length);
                            for (int i = 0; i < length; i++)
                                Array.set(array, i, this.readPropertyValue(annotatedType, fieldClass.getComponentType(), stream));
                            field.set(instance, array);
                        }
                    }
                    else
                    {
                        Class<?> componentType = fieldClass.getComponentType();
                        field.set(instance, deserializeArray(stream, annotatedType, componentType));
                    }
                }
                else if (List.class.isAssignableFrom(fieldClass))
                {
                    // List element types are erased at runtime, so the element class comes from
                    // actualType on the annotation, not from the field.
                    Class<?> componentType = annotation.actualType();
                    field.set(instance, deserializeList(stream, annotatedType, componentType));
                }
                else
                    field.set(instance, this.readPropertyValue(annotatedType, fieldClass, stream));
            }
            catch (IllegalArgumentException | IllegalAccessException e)
            {
            }
        }
    }

    @Override
    public <T> T deserializeClass(ITransactionStream stream, Class<T> clazz)
    {
        if (stream == null || clazz == null)
            throw new IllegalArgumentException("Null argument.");

        T instance = null;
        try
        {
            // newInstance needs an accessible no-argument constructor. When it fails, the error is
            // logged and null is returned without reading from the stream.
            instance = clazz.newInstance();
            deserializeClass(stream, instance);
        }
        catch (IllegalAccessException e)
        {
            Log.e(LOG_TAG, String.format("%1$s has not public default constructor.", clazz.getName()), e);
        }
        catch (InstantiationException e)
        {
            Log.e(LOG_TAG, String.format("%1$s has not public default constructor.", clazz.getName()), e);
        }
        return instance;
    }

    @Override
    public <T> T deserializeInterface(ITransactionStream stream, Class<T> clazz)
    {
        if (stream == null || clazz == null)
            throw new IllegalArgumentException("Null argument.");

        // An interface cannot be instantiated, so the failure is only logged and null is returned.
        try
        {
            // A null instance makes deserializeClass throw IllegalArgumentException before any
            // byte is read, so this method returns null for every input and consumes nothing from
            // stream.
            deserializeClass(stream, (Object) null);
        }
        catch (Exception e)
        {
            Log.e(LOG_TAG, String.format("%1$s cannot be resolved.", clazz.getName()), e);
        }
        return null;
    }

    @Override
    public <T> T[] deserializeArray(ITransactionStream stream, AnnotatedType annotatedType, Class<T> clazz)
    {
        if (stream == null || annotatedType == null || clazz == null)
            throw new IllegalArgumentException("Null argument.");

        int length = stream.readInt();
        // Array.newInstance builds an array of the real component class, so the T[] cast holds for
        // callers; String.class with count 3 gives a String[3]. A negative count throws
        // NegativeArraySizeException.
        Object[] array = (Object[])Array.newInstance(clazz, length);
        for (int i = 0; i < length; i++)
            array[i] = this.readPropertyValue(annotatedType, clazz, stream);
        return (T[])array;
    }

    @Override
    public <T> List<T> deserializeList(ITransactionStream stream, AnnotatedType annotatedType, Class<T> clazz)
    {
        if (stream == null || annotatedType == null || clazz == null)
            throw new IllegalArgumentException("Null argument.");

        int length = stream.readInt();
        // The count serves as initial capacity. add(i, ...) with i equal to the current size
        // appends, which keeps stream order.
        List<T> values = new ArrayList<>(length);
        for (int i = 0; i < length; i++)
            values.add(i, this.readPropertyValue(annotatedType, clazz, stream));
        return values;
    }

    /**
     * Writes serialized bytes of given value to given stream by an instance member's annotation.
     * @param annotatedType The annotated type of the value.
     * @param value The value of the type.
     * @param stream The stream to write to.
     * @param <T> The type of the value.
     */
    private <T> void writePropertyValue(AnnotatedType annotatedType, T value, ITransactionStream stream)
    {
        // The primitive cases unbox the value, so a null, or a value boxed as another type such as
        // a Long under Int, throws instead of writing. DateTime and String values go to the stream
        // as they are, null included.
        switch (annotatedType)
        {
            case Byte:
                stream.appendByte((byte)value);
                break;
            case Boolean:
                stream.appendBoolean((boolean)value);
                break;
            case Short:
                stream.appendShort((short)value);
                break;
            case Int:
                stream.appendInt((int)value);
                break;
            case Long:
                stream.appendLong((long)value);
                break;
            case Float:
                stream.appendFloat((float)value);
                break;
            case Double:
                stream.appendDouble((double)value);
                break;
            case DateTime:
                stream.appendDateTime((DTDateTime)value);
                break;
            case String:
                stream.appendString((String)value);
                break;
            case Class:
            case Interface:
                boolean isNull = (value == null);
                if (isNull == false)
                {
                    // The nested object is written to a separate stream first because its byte
                    // length has to come before its bytes. subBytes(0, length) then copies all of
                    // it.
                    ITransactionStream valueStream = this.serializeClass(value, new TransactionStream(this));
                    int length = valueStream.getLength();
                    stream.appendInt(length);
                    stream.appendBytes(valueStream.subBytes(0, length));
                }
                else
                    stream.appendInt(0);
                break;
        }
    }

    /**
     * Reads serialized value depending on given annotation from given stream.
     * @param annotatedType The annotated type of the value to read.
     * @param clazz The value class of type if annotated class or interface.
     * @param stream The stream to read from.
     * @param <T> The type of the value.
     * @return Returns the deserialized value.
     */
    private <T> T readPropertyValue(AnnotatedType annotatedType, Class<T> clazz, ITransactionStream stream)
    {
        // Each case consumes what the same case in writePropertyValue wrote. Results are cast to T
        // unchecked, so a mismatch between the annotated type and the target shows up later, for
        // example as IllegalArgumentException from field.set or Array.set.
        switch (annotatedType)
        {
            case Byte:
                return (T)Byte.valueOf(stream.readByte());
            case Boolean:
                return (T)Boolean.valueOf(stream.readBoolean());
            case Short:
                return (T)Short.valueOf(stream.readShort());
            case Int:
                return (T)Integer.valueOf(stream.readInt());
            case Long:
                return (T)Long.valueOf(stream.readLong());
            case Float:
                return (T)Float.valueOf(stream.readFloat());
            case Double:
                return (T)Double.valueOf(stream.readDouble());
            case DateTime:
                return (T)stream.readDateTime();
            case String:
                return (T)stream.readString();
            case Class:
                // The length prefix bounds the nested object: exactly length bytes move from the
                // outer stream into a new one, so the outer position passes the object however
                // many bytes its fields read. Length 0 yields null.
                int length = stream.readInt();
                if (length != 0)
                {
                    ITransactionStream valueStream = new TransactionStream(this);
                    valueStream.appendBytes(stream.readBytes(length));
                    return deserializeClass(valueStream, clazz);
                }
                break;
            case Interface:
                length = stream.readInt();
                if (length != 0)
                {
                    ITransactionStream valueStream = new TransactionStream(this);
                    valueStream.appendBytes(stream.readBytes(length));
                    // deserializeInterface returns null, so an Interface value reads back as null,
                    // although its bytes are still consumed from stream.
                    return deserializeInterface(valueStream, clazz);
                }
                break;
        }
        return null;
    }
}
