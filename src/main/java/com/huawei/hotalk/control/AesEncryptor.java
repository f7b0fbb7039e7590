/*
 * Encrypts a byte array with AES in ECB mode with PKCS5 padding, using the given raw bytes as the
 * key.
 */
package com.huawei.hotalk.control;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public final class AesEncryptor {

    /**
     * AES加密算法
     * @param content  待加密明文
     * @param enckey  加密密钥
     * @return byte[] 已加密内容
     * @throws NoSuchPaddingException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * 
     */
    public static byte[] encrypt(byte[] content, byte[] enckey) throws 
        InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, 
        NoSuchPaddingException { 

        // Cipher.init throws InvalidKeyException unless the key is 16, 24 or 32 bytes.
        SecretKeySpec skeySpec = new SecretKeySpec(enckey, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");     
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);         
        // Output is padded up to the next 16-byte multiple: 20 input bytes give 32, and 16 give
        // 32.
        return cipher.doFinal(content); 

        } 

}
