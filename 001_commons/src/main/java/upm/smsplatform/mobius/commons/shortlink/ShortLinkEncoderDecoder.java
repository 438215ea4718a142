package upm.smsplatform.mobius.commons.shortlink;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class ShortLinkEncoderDecoder {

    private static final String ShortLinkChars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
    private static final String ShortLinkCharsCi = "0123456789abcdefghijklmnopqrstuvwxyz";
    public static final String ShortLinkNone = "none";
    public static final String ShortLinkCreate = "create";
    /**
     * Lookup table indexed by character code, holding each character's digit value in
     * ShortLinkChars; -1 marks characters outside that alphabet.
     */
    private static final int[] ShortLinkBytesMap = new int[255];
    private static final int ShortLinkCharsSize = ShortLinkChars.length();
    private static final int ShortLinkCharsCiSize = ShortLinkCharsCi.length();

    static {
        for (int i = 0; i < ShortLinkBytesMap.length; i++) {
            ShortLinkBytesMap[i] = -1;
        }

        for (int i = 0; i < ShortLinkCharsSize; i++) {
            ShortLinkBytesMap[ShortLinkChars.charAt(i)] = i;
        }
    }

    /**
     * Reads value as a base-len number with the last character least significant, e.g. "10" with
     * len 62 gives 1*62 + 0 = 62. Characters not in the table, non-ASCII bytes included, add nothing
     * but still use up a digit position.
     */
    public static long shortLinkDecodeCommon(String value, int len) {
        long result = 0;
        List<Byte> reverseValue = Arrays.asList(ArrayUtils.toObject(value.getBytes()));
        Collections.reverse(reverseValue);
        for (int i = 0; i < reverseValue.size(); i++) {
            byte b = reverseValue.get(i);
            int pos = b >= 0 ? ShortLinkBytesMap[b] : -1;
            if (pos >= 0) {
                result += (long) Math.pow(len, i) * pos;
            }
        }
        return result;
    }
    /**
     * Writes value in base size using chars as digits, e.g. 62 with size 62 gives "10". Zero or
     * negative values give an empty string.
     */
    public static String shortLinkEncodeCommon(long value, int size, String chars) {
        ArrayList<Byte> bytes = new ArrayList<>();
        long curr;
        while (value > 0) {
            curr = value % size;
            bytes.add(chars.getBytes()[(int) curr]);
            // value - curr is an exact multiple of size, so the division drops the digit just
            // written.
            value = ((value - curr) / size);
        }
        Collections.reverse(bytes);
        return new String(ArrayUtils.toPrimitive(bytes.toArray(new Byte[bytes.size()])));
    }


    public static long shortLinkDecode(String value) {
        return shortLinkDecodeCommon(value, ShortLinkCharsSize);
    }
    public static String shortLinkEncode(long value) {
        return shortLinkEncodeCommon(value, ShortLinkCharsSize, ShortLinkChars);
    }


    public static long shortLinkDecodeCi(String value) {
        // Lowercase and uppercase letters are the same digit in the 36-character alphabet.
        return shortLinkDecodeCommon(value.toLowerCase(Locale.ROOT), ShortLinkCharsCiSize);
    }
    public static String shortLinkEncodeCi(long value) {
        return shortLinkEncodeCommon(value, ShortLinkCharsCiSize, ShortLinkCharsCi);
    }
}
