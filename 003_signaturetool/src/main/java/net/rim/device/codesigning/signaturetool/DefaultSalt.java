package net.rim.device.codesigning.signaturetool;

/**
 * The salt of a key file that has none of its own.
 */
public class DefaultSalt
{
    public static final byte[] VALUE = {(byte)0x3a, (byte)0x91, (byte)0x5c, (byte)0x07, (byte)0xe2, (byte)0x48, (byte)0xb6, (byte)0x1d};
}
