package com.dorderix.mobile.dataservice.xrs.serializer.stream;

import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.utility.time.DTDateTime;

import java.util.List;
import java.util.UUID;

/**
 * The transaction stream reads and writes any data type as byte array. <br/>
 * The doc comments will show which type will read and write with which parameters.
 */
public interface ITransactionStream
{
    /** Appends value and returns the current instance. */
    public <T> ITransactionStream appendArray(T[] values, AnnotatedType annotatedType);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendBoolean(boolean value);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendByte(int value);

    /** Appends bytes and returns the current instance. */
    public ITransactionStream appendBytes(byte[] value);

    /** Appends object and returns the current instance. */
    public <T> ITransactionStream appendClass(T obj);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendDateTime(DTDateTime value);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendDouble(double value);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendFloat(float value);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendInt(int value);

    /** Appends list and returns the current instance. */
    public <T> ITransactionStream appendList(List<T> value, AnnotatedType annotatedType);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendLong(long value);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendShort(int value);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendString(String value);

    /** Appends values and returns the current instance. */
    public ITransactionStream appendStrings(String... values);

    /** Appends value and returns the current instance. */
    public ITransactionStream appendUuid(UUID value);

    /** Returns TRUE if boolean can be read from current position. */
    public boolean canReadBoolean();

    /** Returns TRUE if byte can be read from current position. */
    public boolean canReadByte();

    /** Returns TRUE if date time can be read from current position. */
    public boolean canReadDateTime();

    /** Returns TRUE if double can be read from current position. */
    public boolean canReadDouble();

    /** Returns TRUE if float can be read from current position. */
    public boolean canReadFloat();

    /** Returns TRUE if int can be read from current position. */
    public boolean canReadInt();

    /** Returns TRUE if long can be read from current position. */
    public boolean canReadLong();

    /** Returns TRUE if short can be read from current position. */
    public boolean canReadShort();

    /** Returns TRUE if string can be read from current position. */
    public boolean canReadString();

    /** Returns TRUE if UUID can be read from current position. */
    public boolean canReadUuid();

    /** Clears the transaction stream. */
    public void clear();

    /** Gets the current stream position. */
    public int getIndex();

    /** Gets the stream length. */
    public int getLength();

    /** Reads an array of given type as the current position. */
    <T> T[] readArray(AnnotatedType annotatedType, Class<T> clazz);

    /** Reads a boolean at the current position. */
    public boolean readBoolean();

    /** Reads a byte at the current position. */
    public byte readByte();

    /** Reads bytes at the current position with given length. */
    public byte[] readBytes(int length);

    /** Reads a class of given type at the current position. */
    public <T> T readClass(Class<T> clazz);

    /** Reads a class data starting at the current position. */
    public <T> void readClass(T obj);

    /** Reads a DateTime at the current position. */
    public DTDateTime readDateTime();

    /** Reads a double at the current position. */
    public double readDouble();

    /** Reads a float at the current position. */
    public float readFloat();

    /** Reads a int at the current position. */
    public int readInt();

    /** Reads a list at the current position. */
    public <T> List<T> readList(AnnotatedType annotatedType, Class<T> clazz);

    /** Reads a long at the current position. */
    public long readLong();

    /** Reads the rest bytes. */
    public byte[] readRestBytes();

    /** Reads a short at the current position. */
    public short readShort();

    /** Reads a string at the current position. */
    public String readString();

    /** Reads a UUID at the current position. */
    public UUID readUuid();

    /** Sets the current stream position to 0. */
    public void reset();

    /** Gets the bytes from given start to the end. */
    public byte[] subBytes(int startIndex);

    /** Gets a sub byte array of length beginning of given start index. */
    public byte[] subBytes(int startIndex, int length);

    /** Returns the stream written data as byte array. */
    public byte[] toByteArray();
}
