/*
 * Gson target for download list data; each field name must match its JSON key exactly.
 */
package jp.elbeza.ccnmsg.service.app;

public class RscDownloadModel {

    public int totalcnt;
    public ResourceM[] downloadlist;

    public static class ResourceM {

        public int rscid;
        public String integratoinYn;
        public String downloadUrl;
        public String filename;
        public String fileChksum;

    }
}
