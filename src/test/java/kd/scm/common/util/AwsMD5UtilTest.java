/*
 * Checks that AwsMD5Util.md5crypt returns a fixed lower-case hex digest, also for the empty
 * string, and that a null input raises a RuntimeException carrying a fixed message.
 */
package kd.scm.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class AwsMD5UtilTest {
    @Test
    public void md5cryptGivesLowerCaseHexOfUtf8Bytes() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", AwsMD5Util.md5crypt("abc"));
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", AwsMD5Util.md5crypt(""));
    }

    @Test
    public void md5cryptRejectsNull() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> AwsMD5Util.md5crypt(null));
        assertEquals("md5 input string couldn't null", e.getMessage());
    }
}
