/*
 * Serializable holder of push settings, where the four flags default to true and the three strings
 * to null.
 */
package jp.elbeza.ccnmsg.common;

import java.io.Serializable;

public class PushSettingData implements Serializable {
	public boolean pushyn = true;
	public String pushsound = null;
	public String pushngstart = null;
	public String pushngend = null;
	public boolean inapppushyn = true;
	public boolean inapppushsound = true;
	public boolean inapppushvibration = true;
}
