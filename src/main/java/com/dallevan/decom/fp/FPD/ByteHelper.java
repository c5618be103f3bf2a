package com.dallevan.decom.fp.FPD;

public class ByteHelper {

    /**
     * Convert little-endian bytes to a signed 24-bit value
     */
    public static float dongleBytesArrToFloat(byte[] byteArray) {
        // Bytes are read last to first, so the last byte leads. Example: {0x01, 0x00, 0x80}
        // becomes "800001", which is -8388607 as 24 bits.
        String bytes = "";
        for (int i = byteArray.length - 1; i >= 0; i--)
            bytes += String.format("%02X", byteArray[i]);
        float value = 0;
        try {
            // Any NumberFormatException, such as from an empty array, leaves the result at 0.
            value = ThreeByteAnalysis(bytes, 24);
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Convert n bytes of a byte[] to an integer
     *
     * @param byteArray
     */
    public static int dongleBytesToInt(byte[] byteArray) {
        byte exp = 0;
        int value = 0;
        for (int element : byteArray) {
            int two_exponent = element & 0xFF;
            if (exp == 0)
                value = two_exponent;
            else {
                // Byte i is weighted by 256^i, little-endian. Example: {0x34, 0x12} gives 0x1234 =
                // 4660.
                value += (long) (two_exponent * Math.pow(2, (exp * 8)));
            }
            exp++;
        }
        return value;
    }

    /**
     * Parse a hex string as a len-bit two's complement number
     */
    public static int ThreeByteAnalysis(String value, int len) {
        // Pads to len bits, then the first bit counts as -2^(len-1). Example: "FFFFFF" with 24
        // gives 8388607 - 8388608 = -1.
        String binario = Integer.toBinaryString(Integer.parseInt(value, 16));
        int difference = len - binario.length();
        StringBuilder toBinario = new StringBuilder();
        for (int i = 0; i < difference; i++)
            toBinario.append("0");
        toBinario.append(binario);
        String signoValue = toBinario.substring(1, toBinario.length());
        String complement = toBinario.substring(0, 1);
        int exp = toBinario.length() - 1;
        int complementVal = Integer.parseInt(signoValue, 2);
        int compliemtExp = Integer.parseInt(complement);
        return (int) (complementVal - (compliemtExp * Math.pow(2, exp)));
    }

    /**
     * Plain sum of the unsigned bytes, without modulo.
     */
    public static int checkSum(byte[] tempBuffer) {
        int crc16 = 0;
        for (int i = 0; i < tempBuffer.length; i++)
            crc16 += (tempBuffer[i] & 0xFF);
        return crc16;
    }

    /**
     * Handy method to convert a String to a byte array
     *
     * @param s
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Function that takes an array of bytes in big-endian order and converts them to an integer
     */
    public static int bigEndianByteArrayToInt(byte[] bytes) {
        // Reads bytes 0 to 3 only; a shorter array throws.
        return ((bytes[3] & 0xFF)) | ((bytes[2] & 0xFF) << 8) | ((bytes[1] & 0xFF) << 16) | ((bytes[0] & 0xFF) << 24);
    }

    public static String getHexString(byte byte1, byte byte2) {
        // %X prints a negative byte as its unsigned value, so 0xF0 gives "F0": always two digits
        // per byte.
        return String.format("%02X%02X", byte1, byte2);
    }


    public static int unsignedByteToInt(byte bytes) {
        return bytes & 0xFF;
    }

    /**
     * Convert two bytes into a decimal
     *
     * @param b1
     * @param b2
     */
    public static float dongleBytesToDecimalNumber(byte b1, byte b2) {

        //This expression is used to transform two bytes into an unsigned 16-bit number
        int value = unsignedByteToInt(b1) * 256 + unsignedByteToInt(b2);

        //Sign bit set: negative in 16-bit two's complement
        if ((value & 0x8000) != 0) {

            //Two's complement operation for negative numbers
            return (((0xFFFF - (value & 0xFFFF)) + 0x0001) * -1);
        }

        return value;
    }

    /**
     * Returns divide by 10 of the 2's complement of the bytes
     *
     * @param b1
     * @param b2
     */
    public static float dongleBytesToFloat(byte b1, byte b2) {
        // b1 is the high byte. Example: 0xFF, 0xF6 is 65526, which is -10 as 16 bits, giving -1.0.
        return dongleBytesToDecimalNumber(b1, b2) / 10f;
    }

    /**
     * this method receives a result to apply the meter resolution needed to send to the user interface
     */
    public static float applyResolution(float result, float resolution) {
        return (result / resolution);
    }

    /**
     * Split a byte into its high and low nibbles.
     */
    public static int[] dongleByteToIntArray(byte b) {

        // Masking first keeps the shift from sign-extending. Example: 0xA5 gives {10, 5}.
        int one = unsignedByteToInt(b) >> 4;
        int two = unsignedByteToInt(b) & 0x0F;


        return new int[]{one, two};
    }

    /**
     * Little-endian bytes of an int
     */
    public static byte[] intToByteArray(int val) {
        return new byte[]{
                (byte) val,
                (byte) (val >>> 8),
                (byte) (val >>> 16),
                (byte) (val >>> 24)
        };
    }
}
