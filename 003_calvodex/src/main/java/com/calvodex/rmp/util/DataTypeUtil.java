/*
 * Static, stateless helpers that convert between lists, arrays, UUIDs, strings and hex text, plus
 * checks on the JVM's native byte order.
 */
package com.calvodex.rmp.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataTypeUtil{
    public static int[] getArrayListAsIntArray(ArrayList<Integer> array){
        int[] convert = new int[array.size()];
        for (int i = 0; i < array.size(); i++) {
            // Unboxing throws NullPointerException if the list holds a null element.
            convert[i] = array.get(i);
        }
        return convert;
    }
    
    public static Boolean isInteger(Object val){
        try{
            // The cast succeeds for an Integer and for null, so both return true; any other type
            // throws ClassCastException and gives false.
            Integer temp = (Integer) val;
            return true;
        }catch(Exception e){
            return false;
        }
    }
    
    public static byte[] getUUIDAsByteArray(UUID uuid) {
        ByteBuffer bb = ByteBuffer.wrap(new byte[16]);
        // ByteBuffer writes big-endian by default, so the most significant eight bytes come first,
        // in the same order the UUID prints.
        bb.putLong(uuid.getMostSignificantBits());
        bb.putLong(uuid.getLeastSignificantBits());
        return bb.array();
    }

    public static String byteArrayToHexString(byte[] ba) {
        StringBuilder hex = new StringBuilder(ba.length * 2);
        for (byte b : ba) {
           // Each byte becomes a backslash and two lowercase hex digits, with negative bytes shown
           // unsigned: -1 gives "\ff" and 10 gives "\0a".
           hex.append(String.format("\\%02x", b));
        }
        return hex.toString();
    }
    
    public static byte[] arrayListToByteArray(ArrayList<Byte> arrList){
        byte[] byteArr = new byte[arrList.size()];
        for (int i = 0; i < arrList.size(); i++) {
            byteArr[i] = arrList.get(i);
        }
        return byteArr;
    }
    
    public static ArrayList<Byte> bytesArraytoArrayList(byte[] in) {
        ArrayList<Byte> temp = new ArrayList<Byte>(in.length);
        for (int i = 0; i < in.length; i++) {
            temp.add(in[i]);
        }
        return temp;
    }
    
    public static char[] getCharsFromBytes(byte[] bytes, String type) {
        try {
            // An unknown charset name is logged and the method returns null.
            String byteConvert = new String(bytes, type);
            return byteConvert.toCharArray();
        } catch (UnsupportedEncodingException ex) {
            Logger.getLogger(DataTypeUtil.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }
    
    public static String getHexStringFromGuid(byte[] guid) {
        StringBuilder sBuilder = new StringBuilder();
        for (Byte byt : guid) {
            sBuilder.append(String.format("\\%02x", byt));
        }
        return sBuilder.toString();
    }

    public static char[] getCharsFromBytes(byte[] bytes, String type, int startIndex, int count) {
        char[] charArr = DataTypeUtil.getCharsFromBytes(bytes, type);
        char[] result = new char[count];
        for (int i = 0; i < count; i++) {
            // startIndex and count count decoded characters, not bytes, and a range past the
            // decoded length throws ArrayIndexOutOfBoundsException.
            result[i] = charArr[i + startIndex];
        }
        return result;
    }

    public static boolean isBigEndian() {
        return ByteOrder.nativeOrder().equals(ByteOrder.BIG_ENDIAN);
    }

    public static boolean isLittleEndian() {
        return ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN);
    }
    
    public static byte[] getUnicodeBytes(String string){
        try {
            // UTF-16LE writes low byte first with no byte-order mark, so "A" becomes {0x41, 0x00};
            // any exception yields a one-byte zero array.
            return string.getBytes("UTF-16LE");
        } catch (Exception e) {
            return new byte[1];
        }
    }
}
