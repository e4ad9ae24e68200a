/*
 * Runs one app-level request chosen by moduleName: run handles the version check and the resource
 * download list, and process handles the maintenance check. The two RPC paths build a command map,
 * wrap it with makeParameters, post it with postRpcData and, on success, parse the response's data
 * string with Gson. The maintenance path fetches a plain file and parses it directly. Each path
 * ends by handing its model, or null on failure, to the listener's onCompleteAction.
 */
package jp.elbeza.ccnmsg.service.app;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.android.common.util.HttpUtils;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.ServiceLocator;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

import org.json.JSONObject;

public class AppThread extends CocoThread {

    public final static String MODULE_CHK_MAINTENANCE = "/monitor/maintenance.txt";

    public final static String MODULE_VERSION_CHECK = "/rpc/app/version/versioninfo";

    public final static String MODULE_RSC_DONWLOAD_LIST = "/rpc/app/downloadlist";
    // 해당 APP에서 사용할 수 있는 글로벌 테이블리스트

    // ----------- REQUEST PARAM NAMES ------------------
    public final static String PARAM_RSCID = "rscid";
    public final static String PARAM_CLIENTVERSIONCODE = "clientVersionCode";
    public final static String PARAM_LANG = "lang";


    /**
     * moduleName must equal one of the MODULE_ constants, or neither run nor process does
     * anything.
     */
    public AppThread(String moduleName) {
        super();
        this.moduleName = moduleName;
    }

    public void run() {
        if (MODULE_VERSION_CHECK.equals(moduleName)) {
            versionCheck();
        } else if (MODULE_RSC_DONWLOAD_LIST.equals(moduleName)) {
            getRscDownloadList();
        }
    }

    public void process() {
        if (MODULE_CHK_MAINTENANCE.equals(moduleName)) {
            checkMaintenace();
        }
    }

    private void checkMaintenace() {

        // Plain http URL built from the MTNC_HOST resource plus the fixed path, fetched with
        // HttpUtils.getData rather than an RPC post.
        String url = "http://" + ServiceLocator.getInstance().getApplication().getApplicationContext().getResources().getString(R.string.MTNC_HOST) + MODULE_CHK_MAINTENANCE;
        String data = HttpUtils.getData(url);

        MaintenanceModel mm = null;
        Gson gson = new Gson();
        try {
            mm = gson.fromJson(data, MaintenanceModel.class);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (completeListener != null) {
            // rm is null here, so CocoCompleteListener skips its error-code dialogs and passes mm,
            // possibly null, straight to onComplete.
            completeListener.onCompleteAction(null, mm);
        }
    }

    private void versionCheck() {

        String serverurl = super.getUrl();

        Map cmd = new HashMap();
        cmd.put(COMMON_PARAM_MODULENAME, moduleName);
        // parameter here is the inherited field, since the local of the same name is declared only
        // below.
        cmd.put(PARAM_CLIENTVERSIONCODE, parameter.get(PARAM_CLIENTVERSIONCODE));

        CocoResultModel rm = new CocoResultModel();
        Map parameter = super.makeParameters(cmd, false);

        JSONObject jobj = super.postRpcData(serverurl, parameter, rm);

        VersionModel m = null;
        Gson gson = new Gson();
        // Only a successful rm leads to parsing; on failure m stays null, and rm's error code
        // decides in onCompleteAction whether a dialog replaces onComplete.
        if (rm.isSuccess()) {

            try {
                m = gson.fromJson(jobj.getString("data"), VersionModel.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (completeListener != null) {
            completeListener.onCompleteAction(rm, m);
        }
    }

    private void getRscDownloadList() {
        //리소스  다운로드 리스트를 받아온다

        String serverurl = super.getUrl();
        Map cmd = new HashMap();
        cmd.put(COMMON_PARAM_MODULENAME, moduleName);
        cmd.put(AppThread.PARAM_RSCID, CommonServiceLocator.getInstance().getRscId());
        // The language is fixed to kr rather than taken from parameter.
        cmd.put(AppThread.PARAM_LANG, "kr");

        CocoResultModel rm = new CocoResultModel();
        Map parameter = super.makeParameters(cmd, false);
        JSONObject jobj = super.postRpcData(serverurl, parameter, rm);
        RscDownloadModel m = null;
        Gson gson = new Gson();
        if (rm.isSuccess()) {

            try {
                // Any parse failure is swallowed silently here, leaving m null.
                m = gson.fromJson(jobj.getString("data"), RscDownloadModel.class);
            } catch (Exception e) {

            }
        }

        if (completeListener != null) {
            completeListener.onCompleteAction(rm, m);
        }
    }
}
