package com.calvodex.rmp.util;

import java.util.ArrayList;
import java.util.BitSet;

/* main class to do bitset manipulations of various forms */
public final class BitSetUtil {

    // no-arg private constructor to prevent creation of object for the utility class
    private BitSetUtil() {
    }
    private static final String SPACE = " ";
    private static final int BITS_IN_ONE_CHAR_VALUE = 4;
    private static final int HEX_RADIX = 16;

    /**
     *
     * Convert the given Hex character to BitSet.
     *
     * @param hexChar A single hexadecimal digit
     * @return BitSet with set bits representing the given hexChar
     */
    public static BitSet hexCharToBitSet(Character hexChar) {

        BitSet charBitSet = new BitSet(BITS_IN_ONE_CHAR_VALUE);
        int hex = Integer.parseInt(hexChar.toString(), HEX_RADIX);
        for (int i = 0; i < BITS_IN_ONE_CHAR_VALUE; i++) {
            int bit = Integer.lowestOneBit(hex >> i);
            if (bit == 1) {
                charBitSet.set(i);
            }
        }
        return charBitSet;
    }

    /**
     * Reverse BitSet
     *
     * @param bitSet
     * @return Reverse BitSet
     */
    public static BitSet reverseBitSet(BitSet bitSet) {
        int bitSetSize = bitSet.size();
        BitSet reversedBitSet = new BitSet(bitSetSize);
        for (int i = 0; i < bitSetSize; i++) {
            if (bitSet.get(i)) {
                int index = bitSetSize - i - 1;
                reversedBitSet.set(index);
            }
        }
        return reversedBitSet;
    }

    /**
     *
     * Convert the given hex String to BitSet.
     *
     * @param hex A String of hexadecimal digits
     * @return BitSet with set bits representing the given hex String
     */
    public static BitSet hexToBitSet(String hex) {
        int hexBitSize = hex.length() * 4;
        BitSet hexBitSet = new BitSet(hexBitSize);
        for (int i = 0; i < hex.length(); i++) {
            Character hexChar = hex.charAt(i);
            BitSet charBitSet = hexCharToBitSet(hexChar);
            for (int j = 0; j < BITS_IN_ONE_CHAR_VALUE; j++) {
                if (charBitSet.get(j)) {
                    hexBitSet.set(j + (hex.length() - i - 1) * 4);
                }
            }
        }
        return hexBitSet;
    }

    /**
     *
     * Converts the byte array into a BitSet.
     *
     * @param bytes byte array, last byte holding the lowest bits
     * @return BitSet representation
     */
    public static BitSet fromByteArray(byte[] bytes) {
        BitSet bits = new BitSet();
        for (int i = 0; i < bytes.length * 8; i++) {
            if ((bytes[bytes.length - i / 8 - 1] & (1 << (i % 8))) > 0) {
                bits.set(i);
            }
        }
        return bits;
    }

    /**
     * Produces a string of binary values, with the highest indexed bit on
     * the left.
     *
     * @param bits BitSet containing the bits
     * @return String of bits (on or off) values
     */
    public static String bitSetToBinaryString(BitSet bits) {
        return bitSetToBinaryString(bits, 0);
    }

    /**
     * Produces the string with the highest indexed bit on the left. Every
     * groupOf bits in the string are grouped together. groupOf of 0 will make
     * no grouping of bits.
     */
    public static String bitSetToBinaryString(BitSet bits, int groupOf) {

        StringBuffer bitString = new StringBuffer();
        for (int i = bits.size() - 1; i >= 0; i--) {
            String bitToString = bits.get(i) ? "1" : "0";
            bitString.append(bitToString);
            if (groupOf > 0 && i % groupOf == 0) {
                bitString.append(SPACE);
            }
        }

        return bitString.toString();
    }

    /**
     * Return the uppercase Hexadecimal String equivalent of the BitSet, with
     * the highest indexed bits first.
     *
     * @param bits BitSet containing the bits
     * @return Hexadecimal format String
     */
    public static String bitSetToHexadecimalString(BitSet bits) {
        StringBuffer hexStringBuffer = new StringBuffer();

        for (int i = bits.size() - 1; i >= 0; i -= BITS_IN_ONE_CHAR_VALUE) {
            // the last group may have fewer bits, so the lower bound is kept at 0 or above

            int lowerBound = ((i - BITS_IN_ONE_CHAR_VALUE + 1) < 0) ? 0
                    : (i - BITS_IN_ONE_CHAR_VALUE + 1);
            char hexChar = bitSetToHexadecimalChar(bits.get(lowerBound, i + 1));
            hexStringBuffer.append(Character.toUpperCase(hexChar));
        }
        return hexStringBuffer.toString();
    }

    /*
     * private method to return the Hexadecimal char equivalent of the lowest
     * four bits of the BitSet.
     *
     * @param bits BitSet containing the bits
     */
    private static char bitSetToHexadecimalChar(BitSet bits) {
        int hexChar = 0;
        for (int i = 0; i < BITS_IN_ONE_CHAR_VALUE; i++) {
            int bit = (bits.get(i)) ? 1 : 0;
            hexChar |= (bit << i);
        }
        return Character.forDigit(hexChar, HEX_RADIX);
    }

    /*
     * Method to convert the given bitset to byte array
     */
    public static byte[] bitSetToByteArray(BitSet bits) {
        byte[] bytes = new byte[(bits.length() + 7) / 8];
        for (int i = 0; i < bits.length(); i++) {
            if (bits.get(i)) {
                bytes[bytes.length - i / 8 - 1] |= 1 << (i % 8);
            }
        }
        return bytes;
    }

    /**
     * @param bitset
     * @return indexes of the set bits
     */
    public static ArrayList getSetBits(BitSet bitset) {
        ArrayList setBits = new ArrayList();
        for (int i = bitset.nextSetBit(0); i >= 0; i = bitset.nextSetBit(i + 1)) {
            setBits.add(i);
        }

        return setBits;
    }

    public static Integer getNumberOfSetBits(BitSet bitSet) {
        return BitSetUtil.getSetBits(bitSet).size();
    }
    
    public static Boolean hasMoreThanOneSet(BitSet bitset){

        if(bitset.nextSetBit(bitset.nextSetBit(0)+1) > 0)
            return true;
        return false;
        
    }
}
