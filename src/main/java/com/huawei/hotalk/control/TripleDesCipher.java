/*
 * Holds one triple-DES key and encrypts or decrypts byte arrays with DESede in CBC mode with PKCS5
 * padding, using that key and the fixed iv field. The constructor builds the key text from
 * literals alone, so every instance has the same key. That text is Base64-decoded into the key
 * bytes. Because encrypt and decrypt share the key and IV, the output of one is valid input to the
 * other.
 */
package com.huawei.hotalk.control;

import com.welvelix.org.jivesoftware.smack.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class TripleDesCipher {

    /**
     * Set once by the constructor and read by encrypt and decrypt.
     */
    private byte[] key = null;
    private final byte[] iv = {
            0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08
    };

    /**
     * 构造方法，初始化密钥
     */
    public TripleDesCipher() {
        // DESedeKeySpec needs at least 24 bytes, so the decoded material must reach that length or
        // encrypt and decrypt throw.
        key = Base64.decode(buildKeyMaterial());
    }

    /**
     * Runs ten passes over the digit array and adds to keyStr according to k. The first pass
     * appends the letter array. Early passes append a digit. A middle branch splits the host text,
     * joining all parts into str2 and picking one part into str1. Later passes append str1 once
     * with numbers from k and the consonant array, then one digit per pass. Finally str2 is
     * appended.
     */
    private static String buildKeyMaterial() {
        StringBuilder keyStr = new StringBuilder();
        boolean bool = true;
        String str1 = "";
        String str2 = "";
        char[] strKey3 = "bcdfgjmnpqrsvxyz".toCharArray();
        char[] strKey2 = "0123456789".toCharArray();
        char[] strKey1 = "vendor".toCharArray();
        int i = 0;
        int j = 0;
        int k = 0;
        while (j < strKey2.length) {
            if (j <= 0) {
              for (; i < strKey1.length; i++) {
                keyStr.append(strKey1[i]);
              }
            }
            if (3 > k) {
              keyStr.append(strKey2[j]);
            } else if (i / 2 >= k) {
              String[] hostParts = "www.sample.example".toString().split("\\.");
              for (int i3 = 0; i3 < hostParts.length; i3++) {
                str2 = str2 + hostParts[i3];
                // The chosen part's index is the part count mod 2.
                if (i3 == hostParts.length % 2) {
                  str1 = hostParts[i3];
                }
              }
            } else {
              if (bool) {
                keyStr.append(str1);
                keyStr.append((k << 1) + 1).append((k << 1) - 1)
                    .append(k << 1).append(strKey3);
                bool = false;
              }
              // Each pass appends one digit from 0 to 9.
              keyStr.append(Math.abs(k ^ i | j) % 10);
            }
            k++;
            j++;
          }
        return keyStr.append(str2).toString();
    }

  /**
   * Builds a new key factory and cipher on each call, so calls share no cipher state.
   */
  public final byte[] encrypt(byte[] content)
      throws InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException
  {
    byte[] bkey = this.key;
    byte[] biv = this.iv;
    DESedeKeySpec dks = new DESedeKeySpec(bkey);
    Object keyObject = SecretKeyFactory.getInstance("desede");
    Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
    keyObject = ((SecretKeyFactory)keyObject).generateSecret(dks);
    // Mode 1 is Cipher.ENCRYPT_MODE.
    cipher.init(1, (javax.crypto.SecretKey)keyObject, new IvParameterSpec(biv));
    // Output is padded to a multiple of 8 bytes: 10 input bytes give 16.
    return cipher.doFinal(content);
}

  /**
     * <p>解密</p>
     * TripleDes算法加解密
     * @param  content 待解密密文
     * @return byte[] 已解密内容
     * @throws NoSuchPaddingException 
     * @throws IllegalBlockSizeException 
     * @throws BadPaddingException 
     * @throws InvalidKeySpecException 
     * @throws NoSuchAlgorithmException 
     * @throws InvalidKeyException 
     * @throws InvalidAlgorithmParameterException 
     * 
     */
    public final byte[] decrypt(byte[] content) throws InvalidAlgorithmParameterException, 
    InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, 
    BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        // Mirrors encrypt with DECRYPT_MODE. Corrupt input or a length that is not a multiple of 8
        // makes doFinal throw.
        byte[] bkey = key;
        byte[] biv = iv;

        DESedeKeySpec dks = new DESedeKeySpec(bkey);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("desede");
        Cipher cipher = Cipher.getInstance("desede/CBC/PKCS5Padding");
        SecretKey skey = keyFactory.generateSecret(dks);
        cipher.init(Cipher.DECRYPT_MODE, skey, new IvParameterSpec(biv));
        return cipher.doFinal(content);
    }

}
