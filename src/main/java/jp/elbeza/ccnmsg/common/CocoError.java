/*
 * Turns server error strings of the form E_<number> into numeric codes, and those codes into
 * string resource IDs for display. Any code without a case, including NO_ERROR, FORCE_UPDATE and
 * MAINTENANCE, falls back to e_E_undefined.
 */
package jp.elbeza.ccnmsg.common;

import jp.elbeza.ccnmsg.R;

public class CocoError {
	public static final int NO_ERROR = 0;
	
	public static final int DUPLICATE_MAILADDRESS = 10103;
	public static final int DUPLICATE_NAME = 10105;
	
	public static final int INVALID_NAME = 6309;
	
	public static final int LOGIN_REQUIRED = 6201;
	public static final int NO_USER_ID = 6202;
	
	public static final int FORCE_UPDATE = 6402;
	public static final int MAINTENANCE  = 6401;
	// エラーコードから表示すべきエラーを取得します。
	// - _errcode
	//		エラーコード文字列。
	//		E_0000形式の文字列が渡されてきた場合は表示する文字列のリソースIDを取得します。
	//		その他の場合はエラータイプ(undefined)として表示するリソースIDを取得します。
	public static int getErrorResourceId(String _errcode) {
		// A failed parse yields -1, which matches no case, so malformed strings such as E_x also
		// get e_E_undefined.
		return getErrorResourceId(getErrorCode(_errcode));
	}
	
	// エラーコード文字列からコード番号を取得します。
	// - _errcode
	//		エラーコード文字列。
	// - return
	//		指定された文字列がE_0000形式の場合はコード番号(0000)を返します。
	//		E_0000以外の文字列の場合は-1を返します。
	public static int getErrorCode(String _errcode) {
		int returnCode = -1;
		
		if (_errcode != null) {
			// The prefix test is case-sensitive: e_6201 gives -1, while E_6201 gives 6201.
			if (_errcode.startsWith("E_")) {
				try {
					// parseInt accepts a sign, so E_-5 gives -5. A suffix that is non-numeric or
					// outside the int range throws, and that becomes -1.
					returnCode = Integer.parseInt(_errcode.substring(2));
				} catch (Exception e) {
					returnCode = -1;
				}
			}
		}
		
		return returnCode;
	}
	
	// エラーコードから表示すべきエラーを取得します。
	// - _errcode
	//		エラーコード文字列から変換したコード番号。
	//		指定されたコード番号から表示する文字列のリソースIDを取得します。
	public static int getErrorResourceId(int _errcode) {
		int returnResourceId;
		
		switch (_errcode) {
		case DUPLICATE_MAILADDRESS:
			returnResourceId = R.string.e_E_10103;
			break;
		case DUPLICATE_NAME:
			returnResourceId = R.string.e_E_10105;
			break;
		case INVALID_NAME:
			returnResourceId = R.string.e_E_6309;
			break;
		case LOGIN_REQUIRED:
			returnResourceId = R.string.e_E_6201;
			break;
		case NO_USER_ID:
			returnResourceId = R.string.e_E_6202;
			break;
		default:
			returnResourceId = R.string.e_E_undefined;
			break;
		}

		return returnResourceId;
	}
}
