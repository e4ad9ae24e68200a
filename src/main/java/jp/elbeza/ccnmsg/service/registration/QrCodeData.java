/*
 * Serializable QR code values held by ProfileData and LoginResultModel.
 */
package jp.elbeza.ccnmsg.service.registration;

import java.io.Serializable;

public class QrCodeData implements Serializable {

    public String enc;

    public long rkey;

}
