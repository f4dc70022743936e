/*
 * Static helpers that turn numbers, booleans, strings and date-times into byte arrays with the
 * least significant byte first, and back again. A string is stored as a four-byte length followed
 * by its UTF-8 bytes. A date-time is stored as six single bytes, with the year kept as an offset
 * from 2000. The decode methods read from a shared array and take each position from
 * readPos.plusOneAfterUse(), one call per byte, so successive calls on the same MutableInteger
 * step through the data in order.
 */
package com.dorderix.mobile.dataservice.xrs.serializer.stream;

import android.os.Build;

import com.dorderix.mobile.dataservice.xrs.utility.number.MutableInteger;
import com.dorderix.mobile.dataservice.xrs.utility.text.StringUtils;
import com.dorderix.mobile.dataservice.xrs.utility.time.DTDateTime;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * The byte converter provides static methods to convert primitive types and string into a byte array or a byte array back to its type.<br/>
 */

public class ByteConverter
{
    /**
     * StandardCharsets exists from API level 19 (KITKAT); older devices look UTF-8 up by name.
     */
    private static final Charset CHARSET_UTF_8 = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) ? StandardCharsets.UTF_8 : Charset.forName("UTF-8");

    //region Converts a type into a byte array.
    public static byte[] dateTimeToBytes(DTDateTime dateTime)
    {
        // Null becomes six zero bytes, which bytesToDateTime turns back into null because its
        // first three bytes are zero.
        if (dateTime == null)
            return new byte[6];

        StreamByteBuffer storage = new StreamByteBuffer();
        // Each part takes one byte, so 2024-03-05 10:30:15 gives 24, 3, 5, 10, 30, 15.
        // bytesToDateTime reads each byte as 0 to 255 and adds 2000 to the first.
        storage.appendByte(dateTime.getYear() - 2000);
        storage.appendByte(dateTime.getMonth());
        storage.appendByte(dateTime.getDay());
        storage.appendByte(dateTime.getHour());
        storage.appendByte(dateTime.getMinute());
        storage.appendByte(dateTime.getSecond());

        return storage.toByteArray();
    }

    public static byte[] booleanToBytes(boolean value)
    {
        // Stored as one byte, 1 or 0.
        return intToOneBytes(value ? 1 : 0);
    }

    public static byte[] floatToTwoBytes(float value)
    {
        // Keeps only the upper 16 bits of the IEEE 754 pattern: the sign, the exponent and the top
        // 7 mantissa bits. For 1.0f, the bits 0x3F800000 shift to 0x3F80 and are written as {0x80,
        // 0x3F}.
        return intToTwoBytes(Float.floatToRawIntBits(value) >>> 16);
    }

    public static byte[] floatToFourBytes(float value)
    {
        return intToFourBytes(Float.floatToRawIntBits(value));
    }

    public static byte[] doubleToEightBytes(double value)
    {
        return longToEightBytes(Double.doubleToRawLongBits(value));
    }

    public static byte[] stringToBytes(String value)
    {
        value = StringUtils.notNullStr(value);
        byte[] bytes = ByteConverter.stringToByteArray(value);
        // When stringToByteArray returns null, length 0 is written with no payload. For "hé" the
        // UTF-8 bytes are 68 C3 A9, giving 03 00 00 00 68 C3 A9, so the length counts bytes, not
        // characters.
        int len = (bytes != null) ? bytes.length : 0;
        byte[] output = new byte[4 + len];
        System.arraycopy(intToFourBytes(len), 0, output, 0, 4);
        if (bytes != null)
            System.arraycopy(bytes, 0, output, 4, len);
        return output;
    }

    public static byte[] stringsToBytes(String... values)
    {
        // A null array gives no bytes at all.
        if (values == null)
            return new byte[0];

        //Create output stream for 50 bytes
        ByteArrayOutputStream streamBuff = new ByteArrayOutputStream(50);
        for (String value : values)
        {
            // A null element is written as an empty string, which is four zero length bytes.
            if (value == null)
                value = "";
            byte[] buff = stringToBytes(value);
            streamBuff.write(buff, 0, buff.length);
        }

        return streamBuff.toByteArray();
    }
    //endregion

    //region Decode bytes into type.
    public static int decodeOneBytesToInt(byte[] bytes, MutableInteger readPos)
    {
        byte[] buff = new byte[1];
        // Unsigned read: one byte at the cursor, returned as 0 to 255.
        buff[0] = bytes[readPos.plusOneAfterUse()];
        return ByteConverter.oneBytesToInt(buff);
    }

    public static int decodeTwoBytesToInt(byte[] bytes, MutableInteger readPos)
    {
        byte[] buff = new byte[2];
        // The first byte read is the low byte, so {0x34, 0x12} gives 0x1234.
        buff[0] = bytes[readPos.plusOneAfterUse()];
        buff[1] = bytes[readPos.plusOneAfterUse()];
        return ByteConverter.twoBytesToInt(buff);
    }

    public static long decodeEightBytesToLong(byte[] bytes, MutableInteger readPos)
    {
        byte[] input = new byte[8];
        for (int i = 0; i < 8; i++)
            input[i] = bytes[readPos.plusOneAfterUse()];
        return ByteConverter.bytesToLong(input);
    }

    public static String decodeBytesToString(byte[] bytes, MutableInteger readPos)
    {
        byte[] lenBuff = new byte[4];
        // This is the four-byte length prefix written by stringToBytes. A length running past the
        // end of bytes throws ArrayIndexOutOfBoundsException, and a negative one throws
        // NegativeArraySizeException.
        lenBuff[0] = bytes[readPos.plusOneAfterUse()];
        lenBuff[1] = bytes[readPos.plusOneAfterUse()];
        lenBuff[2] = bytes[readPos.plusOneAfterUse()];
        lenBuff[3] = bytes[readPos.plusOneAfterUse()];
        int len = ByteConverter.fourBytesToInt(lenBuff);
        byte[] stringBuff = new byte[len];
        for (int i = 0; i < len; i++)
            stringBuff[i] = bytes[readPos.plusOneAfterUse()];
        return ByteConverter.byteArrayToString(stringBuff);
    }
    //endregion

    //region Converts a byte array into a type.
    public static byte[] stringToByteArray(String value)
    {
        byte[] bytes = null;
        if (value != null)
        {
            try
            {
                bytes = value.getBytes(CHARSET_UTF_8);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return bytes;
    }

    public static DTDateTime bytesToDateTime(byte[] bytes)
    {
        if (bytes == null || bytes.length != 6)
            return null;

        // A zero year offset, month and day is the null marker. A real 2000-01-01 has month and
        // day 1 and decodes normally.
        if (bytes[0] == 0 && bytes[1] == 0 && bytes[2] == 0)
            return null;
        else
        {
            byte[] bBuffer = new byte[1];
            bBuffer[0] = bytes[0];
            int year = 2000 + ByteConverter.oneBytesToInt(bBuffer);
            bBuffer[0] = bytes[1];
            int month = ByteConverter.oneBytesToInt(bBuffer);
            bBuffer[0] = bytes[2];
            int day = ByteConverter.oneBytesToInt(bBuffer);
            bBuffer[0] = bytes[3];
            int hour = ByteConverter.oneBytesToInt(bBuffer);
            bBuffer[0] = bytes[4];
            int min = ByteConverter.oneBytesToInt(bBuffer);
            bBuffer[0] = bytes[5];
            int sec = ByteConverter.oneBytesToInt(bBuffer);
            return new DTDateTime(year, month, day, hour, min, sec);
        }
    }

    public static String byteArrayToString(byte[] bytes)
    {
        // Null input gives an empty string. A decoding exception is printed and also leaves the
        // empty string.
        String result = "";
        if (bytes != null)
        {
            try
            {
                result = new String(bytes, CHARSET_UTF_8);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static int fourBytesToInt(byte[] bytes)
    {
        // Masking with 0xFF stops sign extension of negative bytes. For example, {0x01, 0x02,
        // 0x00, 0x00} gives 0x0201 = 513, the inverse of intToFourBytes.
        return (bytes[3] & 0xFF) << 24 | (bytes[2] & 0xFF) << 16 | (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
    }

    public static int twoBytesToInt(byte[] bytes)
    {
        return (bytes[1] & 0xFF) << 8 | bytes[0] & 0xFF;
    }

    public static int oneBytesToInt(byte[] bytes)
    {
        return (bytes[0] & 0xFF);
    }

    public static boolean bytesToBoolean(byte[] bytes)
    {
        // Any value other than 1, including 2, reads as false.
        return ByteConverter.oneBytesToInt(bytes) == 1;
    }

    public static long bytesToLong(byte[] b)
    {
        // The 0xFFL masks widen each byte to long before shifting. With an int mask, shifts of 32
        // or more would be taken modulo 32 and overlap the low bytes.
        return (b[7] & 0xFFL) << 56 | (b[6] & 0xFFL) << 48 | (b[5] & 0xFFL) << 40 | (b[4] & 0xFFL) << 32 | (b[3] & 0xFFL) << 24 | (b[2] & 0xFFL) << 16 | (b[1] & 0xFFL) << 8 | b[0] & 0xFFL;
    }

    public static double bytesToDouble(byte[] bytes)
    {
        double value = 0.0;
        // A null or wrong-length array gives 0.0 instead of throwing.
        if (bytes != null && bytes.length == 8)
            value = Double.longBitsToDouble(ByteConverter.bytesToLong(bytes));
        return value;
    }

    public static float bytesToFloat(byte[] bytes)
    {
        float value = 0.0F;
        if (bytes != null && bytes.length == 4)
            value = Float.intBitsToFloat(ByteConverter.fourBytesToInt(bytes));
        return value;
    }

    public static byte[] intToFourBytes(int value)
    {
        byte[] binary = new byte[4];
        binary[0] = (byte) (value & 0xFF);
        binary[1] = (byte) ((value >> 8) & 0xFF);
        binary[2] = (byte) ((value >> 16) & 0xFF);
        binary[3] = (byte) ((value >> 24) & 0xFF);
        return binary;
    }

    public static byte[] intToOneBytes(int value)
    {
        return new byte[] { (byte) (value & 0xFF) };
    }

    public static byte[] intToTwoBytes(int value)
    {
        byte[] binary = new byte[2];
        // Only the low 16 bits are kept. twoBytesToInt reads them back unsigned, so -1 comes back
        // as 65535.
        binary[0] = (byte) (value & 0xFF);
        binary[1] = (byte) ((value >> 8) & 0xFF);
        return binary;
    }

    public static byte[] longToEightBytes(long value)
    {
        byte[] binary = new byte[8];
        // Low byte first, matching bytesToLong. The sign bits that the arithmetic shift copies
        // into a negative value are removed by masking each byte.
        binary[0] = (byte) (value & 0xFFL);
        binary[1] = (byte) ((value >> 8) & 0xFFL);
        binary[2] = (byte) ((value >> 16) & 0xFFL);
        binary[3] = (byte) ((value >> 24) & 0xFFL);
        binary[4] = (byte) ((value >> 32) & 0xFFL);
        binary[5] = (byte) ((value >> 40) & 0xFFL);
        binary[6] = (byte) ((value >> 48) & 0xFFL);
        binary[7] = (byte) ((value >> 56) & 0xFFL);
        return binary;
    }
    //endregion
}
