/*
 * Gson target for a page of emoticons: total, page number, type and the items array.
 */
package jp.elbeza.ccnmsg.service.emoticon;

import java.io.Serializable;

public class EmoticonModel {

    public int total;
    public int page;
    public String type;
    public Emoticon[] items;

    /**
     * Only the nested Emoticon is Serializable; the outer model is not.
     */
    public static class Emoticon implements Serializable {
        public String emoticon_key;

        public String emoticon_url;

        public String thumbnail_url;

        public String disp; // :-) :D

        public int emono;

        public int poseid;

        public String emoticon_md5sum;

        public boolean ui_loader;
    }
}
