/*
 * Collects encoded values in a growable byte array and copies ranges back out by absolute
 * position. Strings, longs, floats, doubles and date-times are encoded by ByteConverter. Byte,
 * short and int values go through the private appendInt, which writes their low bytes in
 * little-endian order. Every append method returns this, so calls can be chained.
 */
package com.dorderix.mobile.dataservice.xrs.serializer.stream;

import com.dorderix.mobile.dataservice.xrs.utility.time.DTDateTime;

import java.io.ByteArrayOutputStream;

public class StreamByteBuffer {
    /**
     * Starts with capacity 0 and grows as bytes are written; size() counts only the bytes written
     * so far.
     */
    private ByteArrayOutputStreamExt mBuffer = new ByteArrayOutputStreamExt(0);

    /**
     * Subclasses ByteArrayOutputStream only to reach its protected buf array, so reads avoid the
     * copy that toByteArray makes.
     */
    private class ByteArrayOutputStreamExt extends ByteArrayOutputStream {
        public ByteArrayOutputStreamExt() {
            super();
        }

        public ByteArrayOutputStreamExt(int size) {
            super(size);
        }

        /**
         * Returns the internal array itself, which can be longer than size(); slots past size()
         * hold no written data.
         */
        public synchronized byte[] buf() {
            return buf;
        }
    }

    public StreamByteBuffer appendString(String value) {
        byte[] encodedBytes = ByteConverter.stringToBytes(value);

        return appendBytes(encodedBytes);
    }

    public StreamByteBuffer appendStrings(String... values) {
        byte[] encodedBytes = ByteConverter.stringsToBytes(values);
        return appendBytes(encodedBytes);
    }

    public StreamByteBuffer appendByte(byte value) {
        // The byte is sign-extended to int, but only the lowest byte is written, so -1 is stored
        // as 0xFF.
        appendInt(value, 1);
        return this;
    }

    public StreamByteBuffer appendByte(int value) {
        appendInt(value, 1);
        return this;
    }

    public StreamByteBuffer appendShort(int value) {
        // Example: 0x1234 is stored as 0x34, then 0x12; any higher bits are dropped.
        appendInt(value, 2);
        return this;
    }

    public StreamByteBuffer appendInt(int value) {
        appendInt(value, 4);
        return this;
    }

    public StreamByteBuffer appendLong(long value) {
        byte[] encodedBytes = ByteConverter.longToEightBytes(value);
        return appendBytes(encodedBytes);
    }

    public StreamByteBuffer appendFloat(float value) {
        byte[] encodedBytes = ByteConverter.floatToFourBytes(value);
        return appendBytes(encodedBytes);
    }

    public StreamByteBuffer appendDouble(double value) {
        byte[] encodedBytes = ByteConverter.doubleToEightBytes(value);
        return appendBytes(encodedBytes);
    }


    public StreamByteBuffer appendDateTime(DTDateTime value) {
        byte[] encodedBytes = ByteConverter.dateTimeToBytes(value);
        return appendBytes(encodedBytes);
    }

    public StreamByteBuffer appendBytes(byte[] bytes) {
        mBuffer.write(bytes, 0, bytes.length);
        return this;
    }

    public StreamByteBuffer appendBytes(byte[] bytes, int index, int length) {
        mBuffer.write(bytes, index, length);
        return this;
    }

    /**
     * Copies dest.length bytes starting at srcPos of the backing array. The caller must keep
     * srcPos + dest.length within length(); TransactionStream checks this before calling.
     */
    public void dumpToBuffer(int srcPos, byte[] dest) {
        int length = dest.length;
        for (int index = 0; index < length; index++) {
            dest[index] = mBuffer.buf()[srcPos + index];
        }
    }

    /**
     * Same absolute-offset copy as dumpToBuffer, but it allocates the result; offset + length must
     * stay within length().
     */
    public byte[] subBytes(int offset, int length) {
        byte[] resultBytes = new byte[length];

        for (int index = 0; index < length; index++) {
            resultBytes[index] = mBuffer.buf()[offset + index];
        }
        return resultBytes;
    }

    public int length() {
        return mBuffer.size();
    }

    public byte[] toByteArray() {
        // Unlike buf(), this returns a copy trimmed to exactly length() bytes.
        return mBuffer.toByteArray();
    }

    // Writes the lowest "length" bytes of value in little-endian order
    private void appendInt(int value, int length) {
        // Example: value 0x01020304 with length 4 gives 04 03 02 01.
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) {
            bytes[index] = (byte) ((value >> (8 * index)) & 0xFF);
        }

        mBuffer.write(bytes, 0, length);
    }
}
