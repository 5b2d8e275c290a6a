package net.rim.device.codesigning.signaturetool;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * ArcFour (RC4) keyed with keySize bits of the key from the given offset.
 */
public class ArcFourCipher
{
    private Cipher cipher;

    public ArcFourCipher(byte[] key, int offset, int keySize)
    {
        try
        {
            cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, offset, keySize / 8, "ARCFOUR"));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Encrypts or decrypts the bytes in place, going on with the key stream.
     */
    void process(byte[] buffer, int offset, int length)
    {
        try
        {
            cipher.update(buffer, offset, length, buffer, offset);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException(e);
        }
    }
}
