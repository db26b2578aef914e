/*
 * Implements AES in CFB mode one byte at a time: an ECB cipher in encrypt mode turns the 16-byte
 * feedback register into keystream, and each ciphertext byte is fed back into that register.
 * `init` must run before `update`, and the register and byte position carry over between `update`
 * calls, so a stream can be processed in chunks.
 */
package com.gallelix.embedalibrary;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AesCFB
{
    protected byte[] m_iv;
    protected Cipher m_cipher;
    protected int m_mode;
    protected int m_offset;

    public void init(int mode, byte[] key, byte[] iv) throws Exception
    {
        SecretKeySpec skey = new SecretKeySpec(key, "AES");
        // Any mode other than `Cipher.DECRYPT_MODE` is handled as encryption in `update`.
        this.m_cipher = Cipher.getInstance("AES/ECB/NoPadding");

        // CFB uses the block cipher in encryption mode for both encryption and decryption
        this.m_cipher.init(Cipher.ENCRYPT_MODE, skey);

        this.m_iv = new byte[iv.length];

        System.arraycopy(iv, 0, this.m_iv, 0, iv.length);

        this.m_mode = mode;
        this.m_offset = 0;
    }
    public byte[] update(byte[] input)
    {
        // Position inside the current 16-byte block, kept from the previous call.
        byte offset = (byte) this.m_offset;
        byte[] output = new byte[input.length];
        for(int i = 0; i < input.length; i++)
        {
            if(offset == 0)
            {
                // At each block boundary the register holding the last ciphertext block is
                // encrypted to give the next 16 keystream bytes.
                m_iv = this.m_cipher.update(m_iv);
            }

            if(this.m_mode == Cipher.DECRYPT_MODE)
            {
                byte temp = input[i];
                output[i] = (byte) (m_iv[offset] ^ temp);
                // Decryption feeds back the incoming ciphertext byte, so both directions keep
                // identical registers.
                m_iv[offset] = temp;
            }
            else
            {
                output[i] = (byte) (m_iv[offset] ^= input[i]);
            }

            offset += 1;
            // Wraps 15 back to 0, e.g. after 16 bytes the next byte triggers a new block.
            offset = (byte) (offset & 0xF);
        }
        m_offset = offset;
        return output;
    }
}
