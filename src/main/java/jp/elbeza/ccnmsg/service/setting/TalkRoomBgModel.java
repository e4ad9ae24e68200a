/*
 * Gson fills these fields by name from each talkbgimgdata entry that talkbgimagelist parses.
 */
package jp.elbeza.ccnmsg.service.setting;

public class TalkRoomBgModel {

    public int imageno;
    public String imagename;
    public String imageurl;
    public int serverno;
}
