/*
 * Acts as one stream that both writes encoded values and reads them back in order through a
 * cursor. Appends go to the end of a StreamByteBuffer. Reads start at mIndex and move it forward,
 * so values come back in the order they were written. Each canReadX checks that enough bytes
 * remain before the matching readX. Classes, arrays and lists are handed to the ISerializer
 * together with this stream, so the serializer drives the same append and read methods. reset
 * rewinds only the cursor, while clear also discards the written bytes.
 */
package com.dorderix.mobile.dataservice.xrs.serializer.stream;

import com.dorderix.mobile.dataservice.xrs.serializer.ISerializer;
import com.dorderix.mobile.dataservice.xrs.serializer.annotation.AnnotatedType;
import com.dorderix.mobile.dataservice.xrs.utility.time.DTDateTime;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.UUID;

public class TransactionStream implements ITransactionStream {
    /**
     * Widths in bytes that the canRead and read methods use for each kind of value.
     */
    private final static int DOUBLE_BYTE_SIZE = 8;
    private final static int FLOAT_BYTE_SIZE = 4;
    private final static int LONG_BYTE_SIZE = 8;
    private final static int INTEGER_BYTE_SIZE = 4;
    private final static int SHORT_BYTE_SIZE = 2;
    private final static int BYTE_SIZE = 1;
    private final static int DTDATETIME_BYTE_SIZE = 6;
    private final static int BOOLEAN_BYTE_SIZE = 1;
    private final static int UUID_BYTE_SIZE = 16;
    private StreamByteBuffer mBuffer;
    private final ISerializer mSerializer;
    /**
     * Offset of the next byte to read. Only readBytes moves it forward, and the constructor, reset
     * and clear set it to 0. It cannot pass the buffer length, because readBytes refuses reads
     * that would overrun.
     */
    private int mIndex;

    public TransactionStream(ISerializer serializer) {
        mBuffer = new StreamByteBuffer();
        mIndex = 0;
        mSerializer = serializer;
    }

    // Writes the lowest "length" bytes of value in little-endian order
    private void appendInt(int value, int length) {
        // Same encoding as StreamByteBuffer's private appendInt: value 0x1234 with length 2 is
        // written as 0x34, then 0x12.
        byte[] bytes = new byte[length];
        for (int index = 0; index < length; index++) {
            bytes[index] = (byte) ((value >> (8 * index)) & 0xFF);
        }
        mBuffer.appendBytes(bytes);
    }

    @Override
    public ITransactionStream appendString(String value) {
        byte[] encodedBytes = ByteConverter.stringToBytes(value);

        return appendBytes(encodedBytes);
    }

    @Override
    public ITransactionStream appendStrings(String... values) {
        byte[] encodedBytes = ByteConverter.stringsToBytes(values);
        return appendBytes(encodedBytes);
    }

    @Override
    public boolean canReadString() {
        if (canReadInt()) {
            // The length prefix is peeked rather than read, so the cursor stays put whatever the
            // result. Example: 10 bytes remain and the prefix is 6, so 10 - 4 = 6 >= 6 and the
            // string is readable.
            byte[] buf = peekBytes(getIndex(), INTEGER_BYTE_SIZE);
            int byteArrLen = ByteConverter.fourBytesToInt(buf);

            if (getRemainingBytesLength() -  INTEGER_BYTE_SIZE >= byteArrLen) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String readString() {
        byte[] buf = readBytes(INTEGER_BYTE_SIZE);
        int byteArrLen = ByteConverter.fourBytesToInt(buf);
        // The prefix is already consumed at this point. On a negative or oversized length the
        // cursor stays just past it, and the conversion of an empty array is returned.
        if (byteArrLen < 0 || byteArrLen > getRemainingBytesLength()) {
            return ByteConverter.byteArrayToString(new byte[0]);
        }
        buf = readBytes(byteArrLen);

        return ByteConverter.byteArrayToString(buf);
    }

    @Override
    public boolean canReadByte() {
        if (getRemainingBytesLength() >= BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public byte readByte() {
        byte[] buf = readBytes(BYTE_SIZE);
        // The converted value is narrowed back to a byte.
        return (byte) ByteConverter.oneBytesToInt(buf);
    }

    @Override
    public boolean canReadShort() {
        if (getRemainingBytesLength() >= SHORT_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public short readShort() {
        byte[] buf = readBytes(SHORT_BYTE_SIZE);
        // The cast keeps only the low 16 bits of the converted value.
        return (short) ByteConverter.twoBytesToInt(buf);
    }

    @Override
    public boolean canReadInt() {
        if (getRemainingBytesLength() >= INTEGER_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public int readInt() {
        byte[] buf = readBytes(INTEGER_BYTE_SIZE);
        return ByteConverter.fourBytesToInt(buf);
    }

    @Override
    public boolean canReadLong() {
        if (getRemainingBytesLength() >= LONG_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public long readLong() {
        byte[] buf = readBytes(LONG_BYTE_SIZE);
        return ByteConverter.bytesToLong(buf);
    }

    @Override
    public boolean canReadFloat() {
        if (getRemainingBytesLength() >= FLOAT_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public float readFloat() {
        byte[] buf = readBytes(FLOAT_BYTE_SIZE);
        return ByteConverter.bytesToFloat(buf);

    }

    @Override
    public boolean canReadDouble() {
        if (getRemainingBytesLength() >= DOUBLE_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public double readDouble() {
        byte[] buf = readBytes(DOUBLE_BYTE_SIZE);
        return ByteConverter.bytesToDouble(buf);
    }

    @Override
    public boolean canReadBoolean() {
        if (getRemainingBytesLength() >= BOOLEAN_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public boolean readBoolean() {
        byte[] buf = readBytes(BOOLEAN_BYTE_SIZE);
        return ByteConverter.bytesToBoolean(buf);
    }


    @Override
    public boolean canReadDateTime() {
        if (getRemainingBytesLength() >= DTDATETIME_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    @Override
    public DTDateTime readDateTime() {
        byte[] buf = readBytes(DTDATETIME_BYTE_SIZE);
        return ByteConverter.bytesToDateTime(buf);
    }

    @Override
    public boolean canReadUuid() {
        if (getRemainingBytesLength() >= UUID_BYTE_SIZE) {
            return true;
        }
        return false;
    }

    // Reads a UUID stored in the mixed-endian GUID byte layout written by appendUuid
    @Override
    public UUID readUuid() {
        // Reverses appendUuid. Bytes 0-3, 4-5 and 6-7 are each flipped back to big-endian, and
        // ByteBuffer reads big-endian by default, which rebuilds msb. Bytes 8-15 are already
        // big-endian and are copied straight into lsb.
        byte[] byteBuff = readBytes(UUID_BYTE_SIZE);
        byte[] msbByte = new byte[8];
        msbByte[0] = byteBuff[3];
        msbByte[1] = byteBuff[2];
        msbByte[2] = byteBuff[1];
        msbByte[3] = byteBuff[0];

        msbByte[4] = byteBuff[5];
        msbByte[5] = byteBuff[4];

        msbByte[6] = byteBuff[7];
        msbByte[7] = byteBuff[6];

        long msb = ByteBuffer.wrap(msbByte).getLong();

        byte[] lsbByte = new byte[8];
        System.arraycopy(byteBuff, 8, lsbByte, 0, 8);
        long lsb = ByteBuffer.wrap(lsbByte).getLong();
        return new UUID(msb, lsb);
    }

    // Writes the UUID in the mixed-endian GUID byte layout: the first three fields
    // little-endian, the last eight bytes big-endian
    @Override
    public ITransactionStream appendUuid(UUID uuid) {
        // Example: msb 0x0011223344556677 is written as 33 22 11 00 55 44 77 66. lsb
        // 0x8899AABBCCDDEEFF follows unchanged as 88 99 AA BB CC DD EE FF.
        byte[] bytes = new byte[UUID_BYTE_SIZE];
        long lsb = uuid.getLeastSignificantBits();
        long msb = uuid.getMostSignificantBits();
        bytes[0] = (byte) ((msb >> 32) & 0xFF);
        bytes[1] = (byte) ((msb >> 40) & 0xFF);
        bytes[2] = (byte) ((msb >> 48) & 0xFF);
        bytes[3] = (byte) ((msb >> 56) & 0xFF);
        bytes[4] = (byte) ((msb >> 16) & 0xFF);
        bytes[5] = (byte) ((msb >> 24) & 0xFF);
        bytes[6] = (byte) (msb & 0xFF);
        bytes[7] = (byte) ((msb >> 8) & 0xFF);
        bytes[8] = (byte) ((lsb >> 56) & 0xFF);
        bytes[9] = (byte) ((lsb >> 48) & 0xFF);
        bytes[10] = (byte) ((lsb >> 40) & 0xFF);
        bytes[11] = (byte) ((lsb >> 32) & 0xFF);
        bytes[12] = (byte) ((lsb >> 24) & 0xFF);
        bytes[13] = (byte) ((lsb >> 16) & 0xFF);
        bytes[14] = (byte) ((lsb >> 8) & 0xFF);
        bytes[15] = (byte) (lsb & 0xFF);

        return appendBytes(bytes);
    }

    @Override
    public ITransactionStream appendDateTime(DTDateTime dateTime) {
        byte[] bytes = ByteConverter.dateTimeToBytes(dateTime);
        return appendBytes(bytes);
    }

    @Override
    public ITransactionStream appendBoolean(boolean value) {
        byte[] bytes = ByteConverter.booleanToBytes(value);
        return appendBytes(bytes);
    }

    @Override
    public ITransactionStream appendByte(int value) {
        // StreamByteBuffer.appendByte writes the same single low byte that the local appendInt
        // would write with length 1.
        mBuffer.appendByte(value);
        return this;
    }

    @Override
    public ITransactionStream appendShort(int value) {
        appendInt(value, SHORT_BYTE_SIZE);
        return this;
    }

    @Override
    public ITransactionStream appendInt(int value) {
        appendInt(value, INTEGER_BYTE_SIZE);
        return this;
    }

    @Override
    public ITransactionStream appendLong(long value) {
        byte[] encodedBytes = ByteConverter.longToEightBytes(value);
        return appendBytes(encodedBytes);

    }

    @Override
    public ITransactionStream appendFloat(float value) {
        byte[] encodedBytes = ByteConverter.floatToFourBytes(value);
        return appendBytes(encodedBytes);
    }

    @Override
    public ITransactionStream appendDouble(double value) {
        byte[] encodedBytes = ByteConverter.doubleToEightBytes(value);
        return appendBytes(encodedBytes);
    }

    @Override
    public ITransactionStream appendBytes(byte[] bytes) {
        mBuffer.appendBytes(bytes);
        return this;
    }

    @Override
    public <T> ITransactionStream appendClass(T bean) {
        // The serializer gets this stream and writes the bean through the same append methods, so
        // nested values land in this buffer.
        mSerializer.serializeClass(bean, this);
        return this;
    }

    @Override
    public <T> ITransactionStream appendArray(T[] array, AnnotatedType annotatedType) {
        mSerializer.serializeArray(array, annotatedType, this);
        return this;
    }

    @Override
    public <T> ITransactionStream appendList(List<T> list, AnnotatedType annotatedType) {
        mSerializer.serializeList(list, annotatedType, this);
        return this;
    }

    @Override
    public byte[] toByteArray() {
        return mBuffer.toByteArray();
    }

    @Override
    public <T> T readClass(Class<T> cls) {
        // The serializer pulls the fields through this stream's read methods, which move the
        // shared cursor forward.
        return mSerializer.deserializeClass(this, cls);
    }

    @Override
    public <T> void readClass(T bean) {
        mSerializer.deserializeClass(this, bean);
    }

    @Override
    public <T> T[] readArray(AnnotatedType annotatedType, Class<T> itemInstance) {
        return mSerializer.deserializeArray(this, annotatedType, itemInstance);
    }

    @Override
    public <T> List<T> readList(AnnotatedType annotatedType, Class<T> cls) {
        return mSerializer.deserializeList(this, annotatedType, cls);
    }

    @Override
    public void reset() {
        // Keeps the written bytes, so the same data can be read again from the start.
        mIndex = 0;
    }

    /**
     * Drops the written bytes and rewinds the read cursor, so getLength() is 0 again.
     */
    @Override
    public void clear() {
        // A new StreamByteBuffer replaces the old one rather than being emptied.
        mBuffer = new StreamByteBuffer();
        mIndex = 0;
    }

    // Returns a zero-filled array without advancing when not enough bytes remain
    @Override
    public byte[] readBytes(int length) {
        // A negative length gives an empty array and leaves the cursor unchanged.
        if (length < 0) {
            return new byte[0];
        }
        // When too few bytes remain, this returns a zero-filled array of the requested size and
        // does not move the cursor. The typed readers then decode zeros instead of failing, so
        // callers use canReadX to tell the cases apart. Example: 3 bytes remain and readInt asks
        // for 4, so it gets four zero bytes.
        if (length > mBuffer.length() - mIndex) {
            return new byte[length];

        }

        byte[] b = new byte[length];
        // Copies from the cursor's absolute position, then moves the cursor past the bytes taken.
        mBuffer.dumpToBuffer(mIndex, b);
        mIndex += length;

        return b;
    }

    private byte[] peekBytes(int index, int length) {
        // Same bounds rules as readBytes, but at a given absolute index and without moving the
        // cursor. canReadString uses it to look at the length prefix.
        if (length < 0) {
            return new byte[0];
        }
        if (length > mBuffer.length() - index) {
            return new byte[length];

        }

        byte[] b = new byte[length];
        mBuffer.dumpToBuffer(index, b);

        return b;
    }

    @Override
    public byte[] readRestBytes() {
        // Takes everything from the cursor to the end and moves the cursor to the end. When
        // nothing remains, length 0 gives an empty array.
        int length = mBuffer.length() - mIndex;
        return readBytes(length);
    }

    @Override
    public byte[] subBytes(int startIndex) {
        int bufferSize = mBuffer.length();
        // Positions here are absolute and ignore the read cursor. A start outside 0 to length - 1
        // gives an empty array.
        if (startIndex < 0 || startIndex >= bufferSize) {
            return new byte[0];
        }

        return mBuffer.subBytes(startIndex, (bufferSize - startIndex));
    }

    @Override
    public byte[] subBytes(int startIndex, int length) {
        int bufferSize = mBuffer.length();
        if (startIndex < 0 || startIndex >= bufferSize) {
            return new byte[0];
        }

        // Trims the length to what the buffer holds. Example: with 10 bytes, start 7 and length 5
        // becomes length 3.
        if (length + startIndex > bufferSize) {
            length = bufferSize - startIndex;
        }

        return mBuffer.subBytes(startIndex, length);
    }

    @Override
    public int getIndex() {
        return mIndex;
    }

    @Override
    public int getLength() {
        return (mBuffer == null) ? 0 : mBuffer.length();
    }

    private int getRemainingBytesLength() {
        // Floored at 0 so that the canRead checks never see a negative count.
        return Math.max(0, getLength() - getIndex());
    }
}
