/*
 * Converts between raw dongle bytes and numbers. It covers signed 24-bit and 16-bit readings,
 * little- and big-endian integers, hex strings, checksums and nibble splitting.
 */
package com.dallevan.decom.FPD;

public class ByteHelper {

    /**
     * Reverses the bytes into a hex string with the most significant byte first, then reads it as
     * signed 24-bit. For example, {0x01, 0x00, 0x80} becomes "800001", which gives -8388607. A
     * string too long for parseInt throws NumberFormatException, and the method then returns 0.
     */
    public static float dongleBytesArrToFloat (byte[] bytes){
        int i=bytes.length-1;
        String str="";
        while(i>=0){
            str+=String.format("%02X", bytes[i]);
            i--;
        }
        float value = 0;
        try{
            value = (float) ThreeByteAnalysis(str,24);
        }
        catch(NumberFormatException nfe){}
        return value;
    }

    /**
     * Little-endian: byte i is weighted by 2^(8·i), so {0x2C, 0x01} gives 300.
     */
    public static int dongleBytesToInt (byte[] bytes){
        int accum = 0;
        int i = 0;
        for ( byte b : bytes ) {
            int byteValue = b & 0xff;
            if ( i == 0) accum = byteValue;
            else accum += (long) (byteValue * Math.pow(2, i*8));
            i++;
        }
        return accum;
    }

    /**
     * Reads the hex string as a two's-complement value of size bits. For "FFFFFF" with size 24,
     * the low 23 bits give 8,388,607, then subtracting 2^23 for the set top bit gives -1.
     */
    public static int ThreeByteAnalysis(String a,int size)
    {
        String x=Integer.toBinaryString(Integer.parseInt(a,16));
        String str="";
        int difference=size-x.length();
        for(int j=0;j<difference;j++){
            str+="0";
        }
        str+=x;
        String y=str.substring(1,str.length());

        int xx=Integer.parseInt(y,2);
        xx= xx-(Integer.parseInt(str.substring(0,1))* (int)Math.pow(2,str.length()-1));

        return xx;
    }

    /**
     * Plain sum of unsigned byte values, not reduced to one byte: {0xFF, 0x02} gives 257.
     */
    public static int checkSum (byte[] bytes){
        int sum = 0;
        for ( int i=0; i< bytes.length; i++){
            int byteNow = ByteHelper.unsignedByteToInt(bytes[i]);
            sum = sum + byteNow;
        }
        return sum;
    }

    /**
     * Needs an even length, since each byte is built from a character pair; "0A1F" gives {0x0A,
     * 0x1F}.
     */
    public static byte[] hexStringToByteArray(String str){
        int len = str.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(str.charAt(i), 16) << 4)
                    + Character.digit(str.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Uses only the first four bytes, with arr[0] most significant.
     */
    public static int bigEndianByteArrayToInt (byte[] arr){
        return  (0xFF & arr[3]) |
                (0xFF & arr[2]) << 8 |
                (0xFF & arr[1]) << 16 |
                (0xFF & arr[0]) << 24;
    }

    public static int[] dongleByteToIntArray(byte dongleByte) {
        // The high nibble comes from an arithmetic shift, so for bytes 0x80 and above the first
        // element is negative.
        return new int[]{dongleByte >> 4, dongleByte & 0x0f};
    }

    public static float dongleBytesToFloat(byte firstByte, byte secondByte){
        // Big-endian signed 16-bit value in tenths. {0x01, 0x2C} gives 300, so 30.0. {0xFF, 0xF6}
        // gives 65526, which becomes -10, so -1.0.
        int combined = ((firstByte & 0xFF) * 256) + (secondByte & 0xFF);
        // take the first bit of combined to see if it's positive or negative.
        boolean negative = (combined & 0x8000) != 0;
        int value;
        if (!negative) {
            value = combined;
        } else {
            value = (((65536 - (combined & 0xFFFF)) * -1));
        }

        // we received 2 bytes concatenated to obtain the final result to divide by 10.
        return value / 10f;
    }

    /**
     * Little-endian, the reverse of bigEndianByteArrayToInt's order.
     */
    public static byte[] intToByteArray(int value) {
        return new byte[] {
                (byte)(value >>> 0),
                (byte)(value >>> 8),
                (byte)(value >>> 16),
                (byte)(value >>> 24)};
    }

    public static int unsignedByteToInt(byte b) {
        return (int) b & 0xFF;
    }
}
