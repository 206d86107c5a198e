/*
 * Hashes a string's UTF-8 bytes with SHA-1 and renders the digest as uppercase hex; sha1Hex
 * returns null if the algorithm or the charset is unavailable. A SHA-1 digest is 20 bytes, so the
 * result has 40 characters.
 */
package app.util2;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public abstract class Hashes {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    public static String sha1Hex(String str){
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("SHA-1");
            byte[] bytes = str.getBytes("UTF-8");
            digest.update(bytes, 0, bytes.length);
            byte[] sha1hash = digest.digest();
            return toHex(sha1hash);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }
    public static String toHex(byte[] bytes)
    {
        char[] chars = new char[bytes.length * 2];

        for(int i = 0; i < bytes.length; ++i)
        {
            // Masking turns the signed byte into 0–255: -1 becomes 255, which is written as "F"
            // then "F", high nibble first.
            int value = bytes[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[value >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[value & 0xF];
        }

        return new String(chars);
    }
}
