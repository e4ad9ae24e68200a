/*
 * Process-wide constants and settings: final codes for download results, market IDs, app IDs,
 * errors and broadcast or dialog keys, plus mutable static fields that keep their defaults until
 * other code assigns them.
 */
package jp.elbeza.android.common;

public class Variables {

	/**
	 * Three distinct values that a flag can be compared against; DEFAULT is 0, the same as an
	 * unset int field.
	 */
	public static final int DOWNLOAD_FLAG_DEFAULT = 0;
	public static final int DOWNLOAD_FLAG_SUCCESS = 1;
	public static final int DOWNLOAD_FLAG_FAILURE = 2;
	
	/**
	 * Not final: any code may change these, and every reader in the process sees the last value
	 * written.
	 */
	public static int APPID = 0;
	public static boolean PHASE_RELEASE = false;
	public static boolean APPFREE = false;
	public static String RPC_HOST = "rpc.service.example/app";
	public static String RPC_SSLHOST = "rpcssl.service.example/app";
	public static String RPC_HOST_BILLING = "bill.service.example/app";

	public static String RPC_HOST_BILLING_CHARGE = "charge.service.example/app";
	/**
	 * Starts at 0, which matches none of the MARKETID_ constants below.
	 */
	public static int MARKETID = 0;
	public static String MARKET_APPID_1 = "";
	public static String MARKET_APPID_2 = "";
	public static String MARKET_PAID_APPID_1 = "";
	public static String MARKET_PAID_APPID_2 = "";
	
	public static final int LRDB_VERSION = 1;
	
	public static final String BR_APP_CLOSE = "app_finish";
	
	public static final String SOUNDPOOL_COMMON = "SP_COMMON";
	public static final String MPLAYER_COMMON = "MP_COMMON"; 

	// --- MARKET ID -------------------------------
	public static final int MARKETID_ANDROID = 1;
	public static final int MARKETID_SKT = 31;
	public static final int MARKETID_KTF = 32;
	public static final int MARKETID_LGT = 33;
	public static final int MARKETID_SAMSUNG = 34;	
	
	public static class AppId
	{
		//KR
		public static final int KR_BMW = 12004;
		public static final int KR_MINIHOME = 20011;
		
	}

    public static class Error
    {
    	/**
    	 * ERR_SERVER_REQ_FAIL_MSG holds the matching text.
    	 */
    	public static final int ERR_SERVER_REQ_FAIL = 9100;
    	public static final String ERR_SERVER_REQ_FAIL_MSG = "Server Request Fail";

    	public static final int ERR_MAINTENANCE = 6401;

    }
    
    public static class BRCheader
    {
    	public static final String BR_CHEADER_ERR = "CHEADER_E";

    	public static final int DIALOG_CHEADER_ERR = 10000;


    	public static final String KEY_DIALOG_MSG = "msg";
    	

    }
	
	
}
