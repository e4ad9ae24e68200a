/*
 * Static string cipher and hash helpers: Blowfish in CBC mode with hex text, DES with URL-safe
 * Base64 text, and an MD5 hex digest. The Blowfish methods let every exception reach the caller,
 * while the DES methods catch them, print them and return null. Aes128CryptUtil extends this
 * class.
 */
package jp.elbeza.android.common.security;

import android.util.Base64;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

public class CryptUtil {
    public static String encryptBlowfish(String key, String text, String ivString) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException, DecoderException, InvalidAlgorithmParameterException {
        SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish"); 
        // The hex IV must decode to 8 bytes, the Blowfish block size, or init throws
        // InvalidAlgorithmParameterException.
        byte[] iv = Hex.decodeHex(ivString.toCharArray());
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/PKCS5Padding");
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.ENCRYPT_MODE, sksSpec, paramSpec);
        byte[] encrypted = cipher.doFinal(text.getBytes());
        // Lowercase hex, two characters per byte: a 3-character text pads to one 8-byte block and
        // yields 16 characters.
        return new String(Hex.encodeHex(encrypted)); 
    }

    public static String decryptBlowfish(String key, String text, String ivString) throws IllegalBlockSizeException, InvalidKeyException, NoSuchAlgorithmException, UnsupportedEncodingException, BadPaddingException, NoSuchPaddingException, DecoderException, InvalidAlgorithmParameterException{
        // The text must decode to a multiple of 8 bytes, or doFinal throws
        // IllegalBlockSizeException.
        byte[] encrypted = Hex.decodeHex(text.toCharArray());
        byte[] iv = Hex.decodeHex(ivString.toCharArray());

        SecretKeySpec sksSpec = new SecretKeySpec(key.getBytes(), "Blowfish");
        // decrypted without padding removal; the result is trimmed instead
        Cipher cipher = Cipher.getInstance("Blowfish/CBC/NoPadding");
        AlgorithmParameterSpec paramSpec = new IvParameterSpec(iv);
        cipher.init(Cipher.DECRYPT_MODE, sksSpec, paramSpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        // Example: "abc" from encryptBlowfish decrypts to "abc" followed by five 0x05 padding
        // bytes, and trim drops them because every padding byte (1 to 8) is below the space
        // character. Leading or trailing spaces of the original text are dropped as well.
        return new String(decrypted).trim();
    }

    /**
     * MD5
     */
    public static String MD5(String data) {
        final MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("No MD5 algorithm available!");
        }
        // Hashes the platform-charset bytes and returns 32 lowercase hex characters for the
        // 16-byte digest; a null argument throws NullPointerException.
        return new String(Hex.encodeHex(messageDigest.digest(data.getBytes())));
    }
    
	/**
	 * DES_문자열 암호화
	 * 
	 * @param keystr
	 *            암호화 키
	 * @param str
	 *            암호화 할 문자열
	 */
	public static String encryptDes(String keystr, String str) {
		String result = null;
		try {
			SecretKeySpec key = new SecretKeySpec(keystr.getBytes(), "DES");
			// No mode or padding is named, so the provider's defaults apply; decryptDes names the
			// cipher the same way, so both directions match.
			Cipher ecipher = Cipher.getInstance("DES");
			ecipher.init(Cipher.ENCRYPT_MODE, key);

			// Encode the string into bytes using utf-8
			byte[] utf8 = str.getBytes("UTF8");

			// Encrypt
			byte[] enc = ecipher.doFinal(utf8);

			// flags 10: URL-safe alphabet, no line wrap
			result = Base64.encodeToString(enc, 10);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	

	/**
	 * DES_문자열 복호화
	 * 
	 * @param keystr
	 *            복호화 키
	 * @param str
	 *            복호화 할 문자열
	 */
	public static String decryptDes(String keystr, String str) {
		String result = null;
		try {
			SecretKeySpec key = new SecretKeySpec(keystr.getBytes(), "DES");
			Cipher dcipher = Cipher.getInstance("DES");
			dcipher.init(Cipher.DECRYPT_MODE, key);
			
			// Same flags that encryptDes used to encode.
			byte[] dec = Base64.decode(str, 10);
			
			byte[] utf8 = dcipher.doFinal(dec);

			// UTF-8, matching the encoding encryptDes applied before encrypting.
			result = new String(utf8, "UTF8");

		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}	
	
}
