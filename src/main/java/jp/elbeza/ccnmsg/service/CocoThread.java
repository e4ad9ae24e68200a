/*
 * Base for the app's request threads: subclasses set the inherited moduleName, build URLs from it
 * with the getters here, and report to the listener given through setCompleteListener. The URL
 * getters differ only in the fixed flags they hand to HttpUtils, so moduleName must be set before
 * any of them runs. It also overrides bindCommonMessageList with an empty body for every subclass.
 */
package jp.elbeza.ccnmsg.service;

import java.util.Map;

import jp.elbeza.android.common.model.JsonResultModel;
import jp.elbeza.android.common.util.BaseThread;
import jp.elbeza.android.common.util.HttpUtils;

import org.json.JSONObject;

public abstract class CocoThread extends BaseThread {

    public static final String tag = CocoThread.class.getSimpleName();

	public static final String COMMON_PARAM_MODULENAME = "moduleName";

    /**
     * Null by default; each subclass checks it before calling onCompleteAction, so a thread
     * without a listener still runs but reports nothing.
     */
    protected CocoCompleteListener completeListener;

    public void setCompleteListener(CocoCompleteListener completeListener){
        this.completeListener = completeListener;
    }

    protected String getUrl()
    {
        return HttpUtils.makeUrl(moduleName,false, false);
    }

    protected String getBillUrl(boolean isBill)
    {
        return HttpUtils.makeUrl(moduleName,true, false);
    }

    protected String getSecureUrl()
    {
        return HttpUtils.makeUrl(moduleName,false, true);
    }

    protected String getSecureBillUrl()
    {
        return HttpUtils.makeUrl(moduleName,true, true);
    }

    protected String getChargeUrl()
    {
        return HttpUtils.makeChargeUrl(moduleName,false);
    }

    protected String getsecureChargeUrl()
    {
        return HttpUtils.makeChargeUrl(moduleName,true);
    }

    /**
     * Copies langdic's value for key into data, and stores defValue instead when the read yields
     * null or throws, for example on a missing key.
     */
    private void bindNameLang(Map data, JSONObject langdic, String key, String defValue)
    {
        try
        {

            String value = langdic.getString(key);
            if (value == null)
            {
                value = defValue;
            }

            data.put(key, value);
        }
        catch (Exception e)
        {
            data.put(key, defValue);
        }
    }

    @Override
    protected void bindCommonMessageList(JsonResultModel rm, JSONObject jobj)
            {
    }

    /**
     * Same fallback as bindNameLang, applied to keys of a message object.
     */
    private void bindMsgBody(Map data, JSONObject msg, String key, String defValue)
            {
        try
        {
            String value = msg.getString(key);
            if (value == null)
            {
                value = defValue;
            }

            {
                data.put(key, value);
            }
        }
        catch (Exception e)
        {
            data.put(key, defValue);
        }

    }

}
