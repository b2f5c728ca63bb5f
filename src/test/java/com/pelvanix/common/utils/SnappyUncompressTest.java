package com.pelvanix.common.utils;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SnappyUncompressTest {

    @Test
    public void literalThenCopy() {
        // length 9, literal "abc", copy of 6 bytes from 3 back (1 offset byte)
        byte[] block = {9, 0x08, 'a', 'b', 'c', 0x09, 3};
        assertEquals("abcabcabc",
                new String(CommonUtils.uncompressUsingSnappy(block, "bad"), StandardCharsets.UTF_8));
    }

    @Test(expected = IllegalArgumentException.class)
    public void copyBeforeStartIsRejected() {
        CommonUtils.uncompressUsingSnappy(new byte[] {4, 0x01, 5}, "bad");
    }
}
