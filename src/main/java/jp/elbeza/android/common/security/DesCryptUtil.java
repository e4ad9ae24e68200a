/*
 * Decrypts DES text with this class's fixed key through CryptUtil.decryptDes.
 */
package jp.elbeza.android.common.security;

public class DesCryptUtil {

	static String DES_PUBLIC_KEY = "DESKEY08";

	public static String decryptData(String encStr)
	{
		return CryptUtil.decryptDes(DES_PUBLIC_KEY, encStr);
	}
	
}
