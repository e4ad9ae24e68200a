/*
 * Runs one image-gateway RPC on its own thread. The constructor fixes the module path, and run
 * acts only when that path is the talk-image upload module. upload then posts the inherited client
 * version parameter through the CocoThread helpers and passes the result model to the completion
 * listener.
 */
package jp.elbeza.ccnmsg.service.image;

import java.util.HashMap;
import java.util.Map;

import jp.elbeza.ccnmsg.service.CocoThread;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

public class ImageUploadThread extends CocoThread {

    public static final String MODULE_UPLOADTALKIMAGE       = "/rpc/app/imagegateway/uploadtalkimage";

    public static final String PARAM_CLIENTVERSIONCODE      = "clientVersionCode";

    public ImageUploadThread(String module){
        this.moduleName = module;
    }

    // --------------------------------------------------------------- //
    // Override
    // --------------------------------------------------------------- //
    @Override
    public void run() {
        // Any other module name makes run return without posting and without calling the listener.
        if(MODULE_UPLOADTALKIMAGE.equals(moduleName) == true){
            upload();
        }
    }

    // --------------------------------------------------------------- //
    // Private
    // --------------------------------------------------------------- //
    private void upload(){
        String url = super.getUrl();

        Map<String, Object> cmd = new HashMap<String, Object>();
        cmd.put("moduleName", moduleName);
        // If the key is absent from parameter, cmd still gets the entry, with a null value, since
        // HashMap accepts null values.
        cmd.put(PARAM_CLIENTVERSIONCODE, parameter.get(PARAM_CLIENTVERSIONCODE));

        CocoResultModel resultModel = new CocoResultModel();

        Map<String, String> parameters = super.makeParameters(cmd, false);
        super.postRpcData(url, parameters, resultModel);

        // No reply body is read, so the listener always receives null as the item.
        Object item = null;

        if (completeListener != null)
            completeListener.onCompleteAction(resultModel, item);
    }

}
