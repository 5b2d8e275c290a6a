/*
 * encode gives standard Base64 without line breaks; decode uses the MIME decoder, which skips
 * characters outside the Base64 alphabet.
 */
package net.rim.device.codesigning.signaturetool;

import java.util.Base64;

/**
 * Base64 encoding of bytes to bytes.
 */
public class Base64Codec
{
    public static byte[] encode(byte[] data)
    {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(byte[] data)
    {
        return Base64.getMimeDecoder().decode(data);
    }
}
