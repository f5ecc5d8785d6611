/*
 * Hex, bit-string and system-property helpers, all static and stateless. toHexString and toBytes
 * convert between bytes and hex text, and getProperty and setProperty reach
 * android.os.SystemProperties through reflection, logging any failure instead of throwing it.
 * spliceSpecialWG32 and spliceSpecialWG48 build fixed-width strings of '0' and '1', the 48-bit one
 * adding three parity bits around a 22-bit zero field and a 23-bit card field.
 */
package com.common.pos.api.util;

import android.util.Log;

import java.lang.reflect.Method;

public class Utils {
    /**
     * Each byte becomes two uppercase hex digits with no separator; a null array gives "".
     * Example: {5, -1} masks to 0x05 and 0xFF, giving "05FF".
     */
    public static String toHexString(byte[] b) {
        if (b == null) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < b.length; i++) {
            String hex = Integer.toHexString(b[i] & 0xFF);
            // Integer.toHexString drops leading zeros, so single-digit values get a "0" in front
            // to keep every byte two characters wide.
            if (hex.length() == 1) {
                stringBuilder.append("0");
            }
            stringBuilder.append(hex.toUpperCase());
        }
        return stringBuilder.toString();
    }

    /**
     * A null string throws NullPointerException at toUpperCase. Input of odd length gets a '0'
     * appended, so "ABC" is read as "ABC0" and gives {0xAB, 0xC0}.
     */
    public static byte[] toBytes(String str) {
        str = str.toUpperCase();
        int iLength = str.length();
        if (iLength % 2 == 1) {
            str += "0";
            iLength++;
        }
        int len = iLength >> 1;
        byte[] bs = new byte[len];
        byte di, li;
        String digital = "0123456789ABCDEF";
        int k = 0;
        for (int i = 0; i < len; i++) {
            di = (byte) digital.indexOf(str.charAt(k++));
            li = (byte) digital.indexOf(str.charAt(k++));
            // The first character of each pair is the high nibble and the second the low nibble.
            bs[i] = (byte) ((di << 4) | li);
        }
        return bs;
    }

    /**
     * Calls the hidden static SystemProperties.get(key, default) through reflection. If the class
     * or method can't be found or the call throws, the exception is printed and defaultValue is
     * returned.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            // 获取SystemProperties的Class对象
            Class<?> clz = Class.forName("android.os.SystemProperties");
            // 获取get方法
            Method get = clz.getMethod("get", new Class<?>[] { String.class, String.class });
            // 调用静态方法get(String key, String defaultValue)

            value = (String) (get.invoke(clz, new Object[] { key, defaultValue }));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * Reflective call to SystemProperties.set. A failure is logged and printed, never thrown, so
     * the caller can't tell whether the value was written.
     */
    public static void setProperty(String key, String value) {
        try {
            Class<?> clz = Class.forName("android.os.SystemProperties");
            Method set = clz.getDeclaredMethod("set", new Class<?>[] { String.class,
                    String.class });
            set.invoke(null, new Object[] { key, value });
        } catch (Exception e) {
            Log.i("tagg", "E = " + e.getMessage());
            e.printStackTrace();
        }
    }

    public static String getInternalModel() {
        return getProperty("ro.internal.model", "");
    }

    /**
     * Always returns exactly 32 characters. Example: 5 gives "101" with 29 zeros in front. A
     * negative long gives a 64-character binary string, which is cut to its low 32 bits.
     */
    public static String spliceSpecialWG32(long cardNumBin) {
        String cardBin = Long.toBinaryString(cardNumBin);
        if (cardBin.length() > 32) {
            cardBin = cardBin.substring(cardBin.length() - 32, cardBin.length());
        } else if (cardBin.length() < 32) {
            while (cardBin.length() < 32) {
                cardBin = "0" + cardBin;
            }
        }
        return cardBin;
    }

    /**
     * WG48协议：
     * 奇校验 1位 + 偶校验 1位 + factoryID 22位(全0) + cardBin 23位 + 奇校验 1位
     * 前两个校验位按48位计算串中的固定位置计算
     */
    public static String spliceSpecialWG48(String cardNumBin) {
        String oddParity1 = "", evenParity = "", oddParity2 = "";// 3部分奇偶校验位
        String countOddString = "", countEvenString = "", countOddString2 = "";// 3部分计算内容
        String allWG = "";// 总WG
        Log.d("tagg", "48 cardNumBin[" + cardNumBin + "]");

        // cardBin 23位
        // The card field is always 23 bits: shorter input is left-padded and longer input
        // keeps its low 23 bits. An empty string becomes 23 zeros.
        while (cardNumBin.length() < 23) {
            cardNumBin = "0" + cardNumBin;
        }

        if (cardNumBin.length() > 23) {
            cardNumBin = cardNumBin.substring(cardNumBin.length() - 23, cardNumBin.length());
        }
        String factoryBin = "0000000000000000000000";
        // 48位计算串
        String countBin = "000000000000000000000000" + cardNumBin + "0";

        // Both masks have 48 entries. Only a nonzero entry matters: it marks a position whose
        // countBin character is counted. The actual values are never read.
        int[] evenArray = { 0, 0, 0, 3, 4, 0, 6, 7, 0, 9, 10, 0, 12, 13, 0, 15, 16, 0, 18, 19, 0, 21,
                22, 0, 24, 25, 0,
                27, 28, 0, 30, 31, 0, 33, 34, 0, 36, 37, 0, 39, 40, 0, 42, 43, 0, 45, 46, 0 };
        int[] oddArray = { 0, 0, 2, 3, 0, 5, 6, 0, 8, 9, 0, 11, 12, 0, 14, 15, 0, 17, 18, 0, 20,
                21, 0, 23, 24, 0,
                26, 27, 0, 29, 30, 0, 32, 33, 0, 35, 36, 0, 38, 39, 0, 41, 42, 0, 44, 45, 0, 0 };
        for (int i = 0; i < 48; i++) {
            if (evenArray[i] != 0) {
                countEvenString = countEvenString + countBin.charAt(i);
            }
            if (oddArray[i] != 0) {
                countOddString = countOddString + countBin.charAt(i);
            }
        }

        int eventCount = 0;
        for (int i = 0; i < countEvenString.length(); i++) {
            if ('1' == countEvenString.charAt(i)) {
                eventCount++;
            }
        }
        Log.d("tagg", "countEvenString[" + countEvenString + "] eventCount[" + eventCount + "]");

        // evenParity is "1" only when the counted ones are odd, so the count plus this bit is
        // even.
        if (eventCount % 2 == 0) {
            evenParity = "0";
        } else {
            evenParity = "1";
        }

        int countOddN = 0;
        for (int i = 0; i < countOddString.length(); i++) {
            if ('1' == countOddString.charAt(i)) {
                countOddN++;
            }
        }
        Log.d("tagg", "countOddString1[" + countOddString + "] odd1Count[" + countOddN + "]");

        // oddParity1 is "1" when the counted ones are even, so the count plus this bit is odd.
        if (countOddN % 2 == 0) {
            oddParity1 = "1";
        } else {
            oddParity1 = "0";
        }

        // The second odd parity covers the other 47 output bits, including the two parity bits
        // just computed, so it must come after them.
        countOddString2 = evenParity + factoryBin + cardNumBin + oddParity1;
        countOddN = 0;
        for (int i = 0; i < countOddString2.length(); i++) {
            if ('1' == countOddString2.charAt(i)) {
                countOddN++;
            }
        }
        Log.d("tagg", "countOddString2[" + countOddString2 + "] odd2Count[" + countOddN + "]");
        if (countOddN % 2 == 0) {
            oddParity2 = "1";
        } else {
            oddParity2 = "0";
        }

        // Result is 1 + 1 + 22 + 23 + 1 = 48 characters, with oddParity2 first and oddParity1
        // last.
        allWG = oddParity2 + evenParity + factoryBin + cardNumBin + oddParity1;
        Log.d("tagg", "allWG[" + allWG + "]\noddParity2[" + oddParity2 + "]\nevenParity["
                + evenParity + "]\nfactoryID["
                + factoryBin + "]\ncardNumBin[" + cardNumBin + "]\noddParity1[" + oddParity1
                + "]\n ");
        return allWG;
    }

}
