package net.rim.device.codesigning.signaturetool;

/**
 * Runs bytes through a cipher in place.
 */
public class CipherStream
{
    private ArcFourCipher cipher;

    public CipherStream(ArcFourCipher cipher)
    {
        this.cipher = cipher;
    }

    public void process(byte[] buffer, int offset, int length)
    {
        cipher.process(buffer, offset, length);
    }
}
