/*
 * Computes one-time codes. generateTOTP pads the hex time step, turns it and the hex key into
 * bytes through hexStr2Bytes, and runs hmac_sha with the named algorithm. It then truncates the
 * digest to a 31-bit integer and reduces that to the requested number of digits. The class keeps
 * no state beyond constant tables and cannot be instantiated.
 */
package com.telnobex.galaxkeyandroid;

import java.lang.reflect.UndeclaredThrowableException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Time-based one-time passwords as in RFC 6238: HMAC of the 8-byte time step, dynamically
 * truncated to the requested number of digits. Callers pass the shared secret and the time step
 * as hex (the step zero-padded to 16 hex digits).
 */
public class TOTP {

    // Upper-case hex digits, used by callers to turn byte arrays into hex strings
    public static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Entry n is 10 to the power n, so returnDigits must decode to 0 through 8; a larger value
     * indexes past the table and throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] DIGITS_POWER
            // 0 1  2   3    4     5      6       7        8
            = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    private TOTP() {
    }

    /**
     * Computes the HMAC of text with key, using crypto as the algorithm (HmacSHA1, HmacSHA256 or
     * HmacSHA512).
     */
    private static byte[] hmac_sha(String crypto, byte[] keyBytes, byte[] text) {
        try {
            Mac hmac;
            hmac = Mac.getInstance(crypto);
            SecretKeySpec macKey = new SecretKeySpec(keyBytes, "RAW");
            hmac.init(macKey);
            return hmac.doFinal(text);
        } catch (GeneralSecurityException gse) {
            // Checked errors such as an unknown algorithm name or a rejected key reach the caller
            // as an unchecked exception.
            throw new UndeclaredThrowableException(gse);
        }
    }

    /**
     * Converts a hex string to bytes.
     */
    private static byte[] hexStr2Bytes(String hex) {
        // Adding one byte to get the right conversion
        // Values starting with "0" can be converted
        byte[] bArray = new BigInteger("10" + hex, 16).toByteArray();

        // Copy all the REAL bytes, not the "first"
        byte[] ret = new byte[bArray.length - 1];
        // Skipping index 0 drops the 0x10 byte that the "10" prefix added; for example "00ab"
        // parses as 0x1000ab, giving bytes 10 00 ab and a result of 00 ab, which keeps a leading
        // zero byte that BigInteger would otherwise drop.
        for (int i = 0; i < ret.length; i++)
            ret[i] = bArray[i + 1];
        return ret;
    }

    /**
     * Generates a TOTP value.
     *
     * @param key          the shared secret, HEX encoded
     * @param time         the time step, HEX encoded
     * @param returnDigits number of digits to return
     * @param crypto       the HMAC algorithm
     * @return the OTP, left-padded with zeros to returnDigits digits
     */
    public static String generateTOTP(String key, String time, String returnDigits, String crypto) {
        // Integer.decode reads plain decimal such as "6" or "8" and also accepts "0x" and "#" hex
        // forms.
        int codeDigits = Integer.decode(returnDigits).intValue();
        String result = null;

        // Using the counter
        // First 8 bytes are for the movingFactor
        // Compliant with base RFC 4226 (HOTP)
        while (time.length() < 16)
            time = "0" + time;

        // Get the HEX in a Byte[]
        byte[] msg = hexStr2Bytes(time);
        byte[] k = hexStr2Bytes(key);

        byte[] hash = hmac_sha(crypto, k, msg);

        // put selected bytes into result int
        int offset = hash[hash.length - 1] & 0xf;

        // The low nibble of the last digest byte chooses a start offset of 0 to 15, so offset + 3
        // stays inside even a 20-byte SHA-1 digest; masking the first byte with 0x7f clears the
        // sign bit, so binary is never negative.
        int binary =
                ((hash[offset] & 0x7f) << 24) |
                        ((hash[offset + 1] & 0xff) << 16) |
                        ((hash[offset + 2] & 0xff) << 8) |
                        (hash[offset + 3] & 0xff);

        // For example, binary 1284755224 with 6 digits gives 1284755224 % 1000000 = 755224.
        int otp = binary % DIGITS_POWER[codeDigits];

        result = Integer.toString(otp);
        // Left-padding keeps a fixed width, so a remainder of 4321 with 6 digits becomes "004321".
        while (result.length() < codeDigits) {
            result = "0" + result;
        }
        return result;
    }
}
