/*
 * Thin wrappers over Aes128CryptUtil. encPrivateKey and decPrivateKey use the class's fixed
 * AES_PRIVATE_KEY, and the WithKey pair takes the key from the caller. The wrappers take the text
 * first and the key second, the reverse of Aes128CryptUtil, and all of them return null on
 * failure.
 */
package jp.elbeza.android.common.security;

public class AesCryptUtil {

	static String AES_PRIVATE_KEY = "AES_KEY_16_BYTES";

    public static String encPrivateKey(String pramStr){
    	String token = Aes128CryptUtil.encryptAes(AES_PRIVATE_KEY, pramStr);
    	return token;
    }
    
    public static String decPrivateKey(String pramStr){
    	String token = Aes128CryptUtil.decryptAes(AES_PRIVATE_KEY, pramStr);
    	return token;
    }
    
    public static String decryptWithKey(String paramStr, String decKey){
    	String decString = Aes128CryptUtil.decryptAes(decKey, paramStr);
    	return decString;
    }
    
    public static String encryptWithKey(String seedStr, String encKey){
    	String encString = Aes128CryptUtil.encryptAes(encKey, seedStr);
    	return encString;
    }    
}
