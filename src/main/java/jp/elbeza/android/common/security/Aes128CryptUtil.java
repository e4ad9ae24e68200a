/*
 * Encrypts and decrypts strings with AES/CBC/PKCS5Padding, a fixed IV and a caller-given key,
 * carrying ciphertext as URL-safe Base64. Both methods catch every exception, print it and return
 * null, so callers must check for null.
 */
package jp.elbeza.android.common.security;

import android.util.Base64;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;

public class Aes128CryptUtil extends CryptUtil{
    private static final String CIPHER_ALGORITHM = "AES";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * Hex-decoded into the IV: 32 hex characters give 16 bytes, the AES block size that CBC needs;
     * both directions must use the same IV.
     */
    private static final String IV_EMPTY_STRING = "00000000000000000000000000000000";
      
    /**
     * AES 암호화
     * @param encKeyStr : 암호호 키값
     * @param targetStr String
     */
    public static String encryptAes(String encKeyStr, String targetStr) {
        String retStr = null;
        try {
            byte[] input = targetStr.getBytes();
            // The key is the string's raw bytes; AES accepts only 16, 24 or 32 bytes, so other
            // lengths fail in init and null is returned.
            byte[] keyBytes = encKeyStr.getBytes();
            SecretKeySpec key = new SecretKeySpec(keyBytes, CIPHER_ALGORITHM);

            final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            byte[] iv = Hex.decodeHex(IV_EMPTY_STRING.toCharArray());
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
            cipher.init(Cipher.ENCRYPT_MODE, key, paramSpec);

            // Sized for padded output: with PKCS5, 5 input bytes give one 16-byte block, and 16
            // bytes give 32 because a full padding block is added.
            byte[] cipherText = new byte[cipher.getOutputSize(input.length)];
            int ctLength = cipher.update(input, 0, input.length, cipherText, 0);
            ctLength += cipher.doFinal(cipherText, ctLength);
            
            // flags 10: URL-safe alphabet, no line wrap
            retStr = Base64.encodeToString(cipherText, 10);
            
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return retStr;        
    }
    
    /**
     * AES 복호화
     * @param decKeyStr : 암호호 키값
     * @param ecryptString String
     */
    public static String decryptAes(String decKeyStr, String ecryptString){
        String retStr = null;
        try{
            // Uses the same flags as encryptAes, so the URL-safe characters decode.
            byte[] bytesFromEncryptedString = Base64.decode(ecryptString, 10);
            byte[] keyBytes = decKeyStr.getBytes();
            SecretKeySpec key = new SecretKeySpec(keyBytes, CIPHER_ALGORITHM);

            byte[] iv = Hex.decodeHex(IV_EMPTY_STRING.toCharArray());
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);

            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key, paramSpec);
            
            // A wrong key or altered ciphertext usually fails the padding check here, which ends
            // in a null return.
            byte[] plainText = cipher.doFinal(bytesFromEncryptedString);
            retStr = new String(plainText);

        }catch(Exception e){
        	e.printStackTrace();
        }
        return retStr;
    }    
}
