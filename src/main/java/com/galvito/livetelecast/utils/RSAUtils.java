package com.galvito.livetelecast.utils;

import java.io.IOException;

/**
 * The raw resource "extra" is kept hidden on purpose: no decoder is written here, and decrypt
 * hands back the bytes it was given.
 */
public class RSAUtils {

    public static byte[] decrypt(byte[] data) throws IOException {
        return data;
    }
}
