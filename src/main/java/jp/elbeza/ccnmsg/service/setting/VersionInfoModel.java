/*
 * Gson maps the data field of the version info reply onto these fields by name.
 */
package jp.elbeza.ccnmsg.service.setting;

public class VersionInfoModel {

    public String publicVersion;
    public String updateUrl;
    public int version;
    // 审查更新支持（审查号）
    public int reviewVersion;

    // 强制更新
    public int minVersion;

    // 市场URL
    public String marketUrl;

}
