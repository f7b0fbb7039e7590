/*
 * Decrypts Base64 text with DES, building the key from a string's bytes and the iv field, and
 * returns the plain bytes as a String.
 */
package com.huawei.hotalk.control;

import com.welvelix.org.jivesoftware.smack.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class DesDecryptor 
{
    /**
     * Passed to Cipher.init as the IvParameterSpec on each decrypt call.
     */
    private byte[] iv = {0x01,0x02,0x03,0x04,0x05,0x06,0x07,0x08};
    
    /**
     * <p>解密</p>
     * DES算法解密
     * @param  strMessage 待解密密文(Base64)
     * @param  seskKey 密钥
     * @return String 已解密内容
     * @throws NoSuchPaddingException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws InvalidAlgorithmParameterException 
     * 
     */

    public final String decrypt(String strMessage, String seskKey) throws 
            InvalidAlgorithmParameterException,InvalidKeyException, 
            NoSuchAlgorithmException, BadPaddingException, 
            IllegalBlockSizeException, NoSuchPaddingException {

        // The Base64 text is decoded first; the cipher then works on the raw bytes.
        byte[] datas = Base64.decode(strMessage);
        IvParameterSpec zeroIv = new IvParameterSpec(iv);
        // DES takes the first 8 key bytes, so seskKey must encode to at least 8 bytes in the
        // platform default charset.
        SecretKeySpec key = new SecretKeySpec(seskKey.getBytes(), "DES");
        // Mode and padding are the provider defaults for the plain "DES" transformation.
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.DECRYPT_MODE, key,zeroIv);
        byte[] encryptedData = cipher.doFinal(datas);
        // Decoded bytes become text in the platform default charset.
        return new String(encryptedData);

    }
}
