package net.rim.device.codesigning.signaturetool;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Derives a key from a password and salt.  Each block of the key is the digest
 * of the password, the salt and the block number, digested again
 * iterationCount - 1 times; blocks are joined until the key is keySize bits long.
 */
public class KeyDeriver
{
    private MessageDigest digest;

    public KeyDeriver(MessageDigest digest)
    {
        this.digest = digest;
    }

    public byte[] deriveKey(String password, byte[] salt, int iterationCount, int keySize)
    {
        byte[] key = new byte[keySize / 8];
        byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
        for (int block = 0, offset = 0; offset < key.length; block++)
        {
            digest.reset();
            digest.update(passwordBytes);
            digest.update(salt);
            digest.update((byte)block);
            byte[] hash = digest.digest();
            for (int i = 1; i < iterationCount; i++)
            {
                hash = digest.digest(hash);
            }
            int length = Math.min(hash.length, key.length - offset);
            System.arraycopy(hash, 0, key, offset, length);
            offset += length;
        }
        return key;
    }
}
