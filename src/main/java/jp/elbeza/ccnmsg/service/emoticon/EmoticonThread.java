/*
 * Serves the emoticon list request for CocoCompleteListener. run acts only when moduleName is the
 * list module. listemoticon copies page, limit and resolution from the inherited parameter map
 * into a command, then parses an embedded JSON string with Gson and reports that model.
 */
package jp.elbeza.ccnmsg.service.emoticon;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

public class EmoticonThread extends CocoThread {

    public final static String MODULE_EMOTICON_LIST = "/rpc/kakao/minihome/listemoticon";

    public final static String PARAM_PAGE = "page";

    public final static String PARAM_MD5SUM = "md5sum";

    public final static String PARAM_EMONO = "emono";

    public final static String PARAM_URL = "url";

    public final static String PARAM_POSEID = "poseid";

    public final static String PARAM_LIMITNUM = "limitnum";
    public final static String PARAM_RESOLUTION = "resolution";

    public EmoticonThread(String moduleName) {
        super();
        this.moduleName = moduleName;
    }

    public void run() {
        if (MODULE_EMOTICON_LIST.equals(moduleName)) {
            listemoticon();
        }
    }

    private void listemoticon() {
        String serverurl = super.getUrl();
        Map cmd = new HashMap();
        cmd.put(COMMON_PARAM_MODULENAME, moduleName);
        // These reads use the inherited parameter field; the local of the same name is declared
        // only after them.
        cmd.put(PARAM_PAGE, parameter.get(PARAM_PAGE));
        cmd.put(PARAM_LIMITNUM, parameter.get(PARAM_LIMITNUM));
        cmd.put(PARAM_RESOLUTION, parameter.get(PARAM_RESOLUTION));
        CocoResultModel rm = new CocoResultModel();
        Map parameter = super.makeParameters(cmd);
        // 서버 요청 없이 고정된 목록을 사용한다
        rm.setSuccess(true);

        EmoticonModel m = null;
        Gson gson = new Gson();
        // Success is forced just above, so this branch always runs and onCompleteAction never sees
        // a failure code from this path.
        if (rm.isSuccess()) {

            try {
                // Twenty items carrying only emoticon_key, matching total 20 and page 0; every
                // other Emoticon field stays at Gson's default of null, 0 or false.
                String resultJson = "{ \"total\":20, \"page\" : 0, \"items\":[{\"emoticon_key\":\"100001\"},{\"emoticon_key\":\"100003\"},{\"emoticon_key\":\"100007\"},{\"emoticon_key\":\"100013\"},{\"emoticon_key\":\"100019\"}, {\"emoticon_key\":\"100020\"},{\"emoticon_key\":\"100023\"},{\"emoticon_key\":\"100025\"},{\"emoticon_key\":\"100029\"},{\"emoticon_key\":\"100030\"}, {\"emoticon_key\":\"100031\"},{\"emoticon_key\":\"100032\"},{\"emoticon_key\":\"100033\"},{\"emoticon_key\":\"100034\"},{\"emoticon_key\":\"100035\"}, {\"emoticon_key\":\"100036\"},{\"emoticon_key\":\"100037\"},{\"emoticon_key\":\"100038\"},{\"emoticon_key\":\"100039\"},{\"emoticon_key\":\"100040\"}] }";
                m = gson.fromJson(resultJson, EmoticonModel.class);
            } catch (Exception e) {

            }

        }


        // Whatever page was requested, the listener gets the same model, or null if parsing threw.
        if (completeListener != null) {
            completeListener.onCompleteAction(rm, m);
        }
    }

}
