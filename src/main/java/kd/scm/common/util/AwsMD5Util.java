/*
 * Computes the MD5 digest of a string's UTF-8 bytes and returns it as 32 lowercase hex characters,
 * built two characters per byte through hex.
 */
package kd.scm.common.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * MD5
 */
public class AwsMD5Util {

    private static final Log logger = LogFactory.getLog(AwsMD5Util.class);

    public static String md5crypt(String input) {
        StringBuilder sb = new StringBuilder(32);

        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            // The null check runs after the digest instance is obtained, and null input throws a
            // RuntimeException.
            if (input == null) {
                throw new RuntimeException("md5 input string couldn't null");
            }
            md5.update(input.getBytes("utf-8"));

            byte digest[] = md5.digest();

            for (byte d : digest) {
                sb.append(hex(d));
            }
        } catch (NoSuchAlgorithmException e) {
            throw new KDException(e, new ErrorCode("md5 error", "not exist md5 instance"));
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }

    private static final char[] base = {'0', '1', '2', '3', '4', '5', '6', '7'
            , '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    public static char[] hex(byte b) {
        int low = (b & 0xf);
        // The mask drops the sign bits that the shift extends. For example, byte 0xFF is -1, and
        // -1 >> 4 is still -1, but masking with 0xf gives 15, which maps to 'f'. Byte 0x3C gives
        // "3c".
        int high = (b >> 4) & 0xf;
        char[] cs = new char[2];
        cs[0] = base[high];
        cs[1] = base[low];
        return cs;
    }

}
