/*
 * Composes and sends chat messages for the talk screen held in a TalkActivity, and reports
 * messages as read. Each send path fills an mdata string from a string resource. Most of them
 * first show a placeholder row through addTempMessage and then call sendMessage, which posts to
 * the talk add RPC on a TalkThread. Photo uploads and private stamps not used in the last 14 days
 * upload first and call sendMessage later with addTempMessage false, so the placeholder already
 * shown is not added twice. The tempMessage field is shared across these paths and is the row the
 * failure handler marks and saves.
 */
package jp.elbeza.ccnmsg.activity.talk;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.talk.bubble.BC_BubblePhoto;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.setting.UploadResponseModel;
import jp.elbeza.ccnmsg.service.stamp.StampDbManager;
import jp.elbeza.ccnmsg.service.stamp.StampModel;
import jp.elbeza.ccnmsg.service.stamp.StampUploaderThread;
import jp.elbeza.ccnmsg.service.stamp.StampUtility;
import jp.elbeza.ccnmsg.service.talk.TalkListDbManager;
import jp.elbeza.ccnmsg.service.talk.TalkModels;
import jp.elbeza.ccnmsg.service.talk.TalkThread;
import jp.elbeza.ccnmsg.utility.Flurry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendMessageDelegater {
    /**
     * Placeholder mids are this prefix plus the send time in milliseconds, e.g. "temp12345". The
     * same time value later goes into the sent broadcast.
     */
    public static final String TEMP_MSG_MID_PREFIX = "temp";
    
    protected TalkActivity activity;
    /**
     * Only one placeholder is tracked. A newer addTempMessage replaces it, so a later failure
     * callback marks the most recent placeholder, not necessarily the one for its own request.
     */
    public TalkModels.TalkMessageModel tempMessage; // for failed message

    
    public SendMessageDelegater(TalkActivity activity) {
        super();
        this.activity = activity;
    }
    
  /**
   * Builds a local row with status "W", the current user's key as sender and rd set to the given
   * time, appends it to the activity's list and refreshes the adapter. It makes no server call.
   */
  public void addTempMessage(String message, String mdata, int mtype, long now, int rtime) {
      tempMessage = new TalkModels.TalkMessageModel();
      tempMessage.mid = TEMP_MSG_MID_PREFIX + now;
      tempMessage.tid = activity.talk_data.tid;
      tempMessage.txt = message;
      tempMessage.rd = now;
      tempMessage.mdata = mdata;
      tempMessage.mtype = mtype;
      tempMessage.sndenc = CocoDirector.getInstance().getMyUserkey();
      tempMessage.sta = "W";
      tempMessage.ui_rtime = rtime;
      
      activity.msg_list.add(tempMessage);
      activity.adapter.notifyDataSetChanged();
      
      // Posted rather than run directly so the selection is applied after the list view has
      // handled the data change.
      activity.messageTimeline.post(scrollToBottom);
  }
    
  protected Runnable scrollToBottom = new Runnable() {
      public void run() {
          // Selects the last row. When called from addTempMessage, the list has just grown, so the
          // index is at least 0.
          activity.messageTimeline.setSelection(activity.msg_list.size() - 1);
      }
  };

  /**
   * Does nothing when activity is null. Otherwise it optionally adds the placeholder, plays a
   * sound and starts an asynchronous request. The result comes back through the listener: failure
   * marks and stores tempMessage, and success stores the server time and broadcasts the result.
   * Callers that uploaded first pass the original placeholder time so the broadcast carries that
   * same value.
   */
  public void sendMessage(String message, String mdata, int mtype, long temp_msg_add_time, int rtime, boolean addTempMessage) {
      if (activity != null) {
          TalkModels.TalkRoomModel talkRoomModel = activity.talk_data;
          Flurry.sendMessageLog(mtype, rtime, talkRoomModel);
          
          DebugManager.logd("mdata? " + mdata);
          
          final SharedPreferences pref = 
            PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
          // The per-talk "msg_get" time from the last successful send is sent as "ld". It defaults
          // to 0 when the talk has never sent.
          long lastGet = pref.getLong("jp.elbeza.ccnmsg.pref.msg_get" + activity.talk_data.tid, 0);
          
          if (addTempMessage) {
              addTempMessage(message, mdata, mtype, temp_msg_add_time, rtime);
          }
          
          // Type 10 is the knock sent by sendTonTon and gets sound 2. Every other type gets sound
          // 0.
          if (mtype == 10) // tonton
              activity.playSound(2);
          else
              activity.playSound(0);
          
          final TalkThread t = new TalkThread("/rpc/talk/msg/add");
          t.addParam("tid", activity.talk_data.tid);
          t.addParam("txt", message);
          t.addParam("mdata", mdata);
          t.addParam("mtype", mtype);
          t.addParam("ld", lastGet);
          t.setCompleteListener(new CocoCompleteListener() {       
              public void onComplete(CocoResultModel result, Object data) {
                  // On failure, the placeholder is marked "F" and written to the message DB. The
                  // adapter refresh is pushed to the UI thread because this listener is not
                  // assumed to run there. tempMessage is then cleared, so a second failure
                  // callback does nothing.
                  if (!result.isSuccess()) {
                      DebugManager.logd("SEND ERROR??!?!?!?");
                      Flurry.rec(Flurry.Event.TALK_MSG_SENT_FAIL);
                      
                      if (tempMessage != null) {
                          tempMessage.sta = "F";
                          activity.mTalkMsgDbManager.addTalkMsgData(tempMessage);
                          
                          activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.adapter.notifyDataSetChanged();
                            }
                          });
                          tempMessage = null;
                      }
                  }
                  else {
                      TalkModels.TalkMsgResult msgResult = (TalkModels.TalkMsgResult)data;
                      // Stores the server's time as the new "msg_get" mark. The next sendMessage
                      // sends it as "ld".
                      pref.edit().putLong("jp.elbeza.ccnmsg.pref.msg_get" + activity.talk_data.tid, 
                        result.getTime()).commit();
                      
                      // The broadcast carries the server result and the placeholder's timestamp,
                      // which is also the numeric suffix of the placeholder's mid.
                      Intent intent = new Intent("jp.elbeza.ccnmsg.broadcast.message_sent");
                      intent.putExtra("ba_msg_sent_result", msgResult);
                      intent.putExtra("ba_msg_sent_time",temp_msg_add_time);
                      activity.sendBroadcast(intent);
                  }
              }
          });
          t.start();
      }
  }
    
  /**
   * currentSendTextSize is widened to float for the comparison, so only a size of exactly 48
   * records the big-size event. The size and the talk's rtime are formatted into type-1 mdata.
   */
  public void sendTextMessage(String message, int currentSendTextSize) {
      if (currentSendTextSize == 48f)
          Flurry.rec(Flurry.Event.TALK_BIGSIZE_MSG_SEND);
      
      DebugManager.logd("SENDING TXT MESSAGE!!!!!! " + activity.talk_data.rtime);
      String mdata = activity.getString(R.string.f_mdata_text, currentSendTextSize, activity.talk_data.rtime);
      sendMessage(message, mdata, 1, System.currentTimeMillis(), activity.talk_data.rtime, true);
  }
    
  /**
   * Only the first selected friend is sent, and an empty list sends nothing. Non-null fields are
   * JSON-quoted so they drop into the format as string literals. Null fields stay null, which
   * String formatting renders as the text "null".
   */
  public void sendContact(ArrayList<FriendModel> selected) {
      if (selected.size() > 0) {
          FriendModel model = selected.get(0);

          String photothumburl  = model.photothumburl;
          String photourl       = model.photourl;
          String nickname       = model.nickname;
          String userkey        = model.userkey;
          String comment        = model.comment;
          
          if (model.photothumburl != null) photothumburl  = JSONObject.quote(model.photothumburl);
          if (model.photourl != null) photourl  = JSONObject.quote(model.photourl);
          if (model.nickname != null) nickname  = JSONObject.quote(model.nickname);
          if (model.userkey != null) userkey  = JSONObject.quote(model.userkey);
          if (model.comment != null) comment  = JSONObject.quote(model.comment);

          String mdata = activity.getString(R.string.f_mdata_contact, photothumburl, photourl, nickname, userkey, comment, activity.talk_data.rtime);
          
          sendMessage("", mdata, 6, System.currentTimeMillis(), activity.talk_data.rtime, true);
          // Jumps to the end at once, in addition to the scroll posted by addTempMessage.
          activity.messageTimeline.setSelection(activity.msg_list.size() - 1);
      }
  }
  
  /**
   * Decodes the image twice. The first pass reads only its dimensions, and the second decodes a
   * downsampled copy. That copy is rescaled to 300 px high and saved as a local thumbnail. Only
   * when the thumbnail is written does it show a placeholder and start a background upload of the
   * full original bytes. Any exception during the decode or thumbnail steps is printed, and
   * nothing is sent.
   */
  public void sendPhoto(final Uri selectedImageUri) {        
      try {
          String t_name = selectedImageUri.getPath();
          // The thumbnail is named after the last path segment of the URI.
          final String image_name = t_name.substring(t_name.lastIndexOf('/') + 1);
  
          InputStream is = activity.getContentResolver().openInputStream(selectedImageUri);
          BitmapFactory.Options opts = new BitmapFactory.Options();
          opts.inJustDecodeBounds = true;
          // With inJustDecodeBounds, only outWidth and outHeight are filled. The original pixel
          // size is kept in wpx and hpx for the mdata.
          BitmapFactory.decodeStream(is, null, opts);
          
          final int wpx = opts.outWidth;
          final int hpx = opts.outHeight;
          
          is = activity.getContentResolver().openInputStream(selectedImageUri);
          int targetSize = 300;
          // Sample factor is height / 300, raised to at least 1 and truncated. For example, a 1000
          // px high image gives 3.33, so inSampleSize is 3. A 200 px high image gives 1, so it is
          // not downsampled.
          float scale = ((float)opts.outHeight / targetSize);
          if (scale < 1) scale = 1f;
          opts.inJustDecodeBounds = false;
          opts.inSampleSize = (int)scale;
          Bitmap original_bitmap = BitmapFactory.decodeStream(is, null, opts);
          
          // Scales the decoded bitmap to exactly 300 px high and keeps the aspect ratio. For
          // example, 400x500 gives a scale of 0.6, so the result is 240x300.
          scale = (float)targetSize/original_bitmap.getHeight();
          Bitmap smallBitmap = Bitmap.createScaledBitmap(original_bitmap,
              (int)(original_bitmap.getWidth()*scale), targetSize, true);
          
          if (BC_BubblePhoto.createTempPhotoThumb(activity.getBaseContext(), smallBitmap, image_name)) {
              final long now = System.currentTimeMillis();
              final int rtime = activity.talk_data.rtime;
              
              // The quoted local URI lets the placeholder show the picked image before any server
              // URL exists.
              final String localcache = JSONObject.quote(selectedImageUri.toString());
              
              // Placeholder mdata has null server URLs and a time of 0. They are filled in after
              // the upload.
              String mdata = activity.getString(R.string.f_mdata_photo, 4, null, localcache, 0, null, wpx, hpx, rtime);
              addTempMessage(null, mdata, 4, now, rtime);
              
              // The upload runs off the calling thread and reads the whole file into memory in 1
              // KB chunks.
              new Thread() {
                  public void run() {
                      InputStream is = null;
                      try {
                          is = activity.getContentResolver().openInputStream(selectedImageUri);
                          
                          ByteArrayOutputStream data = new ByteArrayOutputStream();
                          int nRead;
                          byte[] dat = new byte[1024];
                          while ((nRead = is.read(dat, 0, 1024)) != -1) {
                              data.write(dat, 0, nRead);
                          }
    
                          byte[] image_data = data.toByteArray();
                          final TalkThread t = new TalkThread("/rpc/app/imagegateway/uploadtalkimage");
                          t.addParam("images", image_data);
                          t.setCompleteListener(new CocoCompleteListener() {
                              public void onComplete(CocoResultModel result, Object data) {
                                  // A failed upload only records the event. No message is sent.
                                  if (!result.isSuccess()) {
                                      Flurry.rec(Flurry.Event.TALK_MSG_SENT_FAIL);
                                  }
                                  else {
                                      UploadResponseModel upl_resp = (UploadResponseModel)data;
                                      String imgurl = upl_resp.ORGIMG_PATH;
                                      if (upl_resp.ORGIMG_PATH != null)
                                          imgurl = JSONObject.quote(upl_resp.ORGIMG_PATH);
                                      String t_imgurl = upl_resp.THUMB_PATH;
                                      if (upl_resp.THUMB_PATH != null)
                                          t_imgurl = JSONObject.quote(upl_resp.THUMB_PATH);
                                      
                                      // Rebuilds the photo mdata with the quoted server URLs and
                                      // the upload time. It keeps the same local cache and the
                                      // original dimensions.
                                      String mdata = activity.getString(R.string.f_mdata_photo, 4, imgurl, localcache, 
                                          result.getTime(), t_imgurl, wpx, hpx, activity.talk_data.rtime);
                                      // Passes false because the placeholder was already added. It
                                      // also reuses "now", so the broadcast carries the
                                      // placeholder's time.
                                      sendMessage("", mdata, 4, now, activity.talk_data.rtime, false);
                                  }
                              }
                          });
                          t.start();

                      } catch (Exception e) {
                          e.printStackTrace();
                      }
                  } // end run()
              }.start(); // Thread()
          }
      } catch (Exception e) {
          e.printStackTrace();
      }
  }

  /**
   * Public stamps (tp "A") are sent directly. A private stamp is also sent directly if ud is
   * non-zero and at most 1209600000 ms (14 × 24 × 3600 × 1000) old. Otherwise, including when ud
   * is 0, the stamp is uploaded first. For example, a stamp last used 15 days ago is 1296000000 ms
   * old, so it takes the upload path.
   */
  public void sendStamp(final StampModel stamp, String tp) {
      final boolean isPublicStamp = tp != null && tp.equals("A");
      final long temp_msg_add_time = System.currentTimeMillis();
      
      if (isPublicStamp) {
          doActualStampSending(stamp, isPublicStamp, temp_msg_add_time, true);
      }
      else {
          // used within the last 14 days
          if (stamp.ud !=0 && (temp_msg_add_time - stamp.ud) <= 1209600000L) {
              doActualStampSending(stamp, isPublicStamp, temp_msg_add_time, true);
          }
          else {
              String pname = null;
              String imgurl = null;
              String t_imgurl = null;
              String localfile = null;
              String skey = null;
              
              if (stamp.penName != null) pname = JSONObject.quote(stamp.penName);
              if (stamp.thumb != null) t_imgurl = JSONObject.quote(stamp.thumb);
              if (stamp.image != null) imgurl = JSONObject.quote(stamp.image);
              if (stamp.skey != null) {
                  skey = JSONObject.quote(StampUtility.extractStampUUID(stamp.skey));
              }
              // The upload path only handles private stamps, so the type is always "P" here and
              // the skey is reduced to its UUID.
              String stype = "\"P\"";
              
              String mdata = activity.getString(R.string.f_mdata_stamp, 
                  localfile, skey, 2, stype, stamp.ud,
                  imgurl, null, t_imgurl, pname, 
                  300, 300, stamp.rtime, activity.talk_data.rtime);

              // The placeholder is shown before the upload so the user sees the stamp right away.
              addTempMessage("", mdata, 2, temp_msg_add_time, activity.talk_data.rtime);
              
              StampUploaderThread uploaderThread = new StampUploaderThread(this.activity, stamp, 
                  new StampUploaderThread.OnUploadCompleteListener() {
                      public void onComplete(ArrayList<StampModel> upload_failed_list) {
                          // If any stamp failed to upload, nothing is sent and the placeholder
                          // stays as it is.
                          if (upload_failed_list != null && upload_failed_list.size() > 0) {
                              return;
                          }
                          else {
                              // The follow-up send is moved to the UI thread, and it passes false
                              // so the placeholder is not added again.
                              activity.runOnUiThread(new Runnable() {
                                  public void run() {
                                  doActualStampSending(stamp, isPublicStamp, temp_msg_add_time, false);
                                  }
                              });
                          }
                      }
              });                  
              uploaderThread.start();
          }
      }
  }
    
  /**
   * Builds the type-2 stamp mdata with a fixed 300x300 size. Public stamps send the full skey with
   * type "A", and private stamps send the extracted UUID with "P". After sending, it records the
   * send time against the stamp in the stamp DB, using its own manager instance, which it closes.
   */
  private void doActualStampSending(StampModel stamp, boolean isPublicStamp, long temp_msg_add_time, boolean addTempMessage) {
      String pname = null;
      String imgurl = null;
      String t_imgurl = null;
      String localfile = null;
      String skey = null;
      // This initial value is overwritten in both branches below.
      String stype = "\"P\"";
      
      if (stamp.penName != null) pname = JSONObject.quote(stamp.penName);
      if (stamp.thumb != null) t_imgurl = JSONObject.quote(stamp.thumb);
      if (stamp.image != null) imgurl = JSONObject.quote(stamp.image);
      if (isPublicStamp) {
          stype = "\"A\"";
          if (stamp.skey != null) {
              skey = JSONObject.quote(stamp.skey);
          }
      }
      else {
          stype = "\"P\"";
          if (stamp.skey != null) {
              skey = JSONObject.quote(StampUtility.extractStampUUID(stamp.skey));
          }
      }
      
      int rtime = activity.talk_data.rtime;

      String mdata = activity.getString(R.string.f_mdata_stamp, localfile, 
          skey, 2, stype, stamp.ud, imgurl,
          null, t_imgurl, pname, 300, 300, stamp.rtime, activity.talk_data.rtime);
              
      sendMessage("", mdata, 2, temp_msg_add_time, rtime, addTempMessage);

      // 使ったスタンプデータをDBにフラグしとく
      StampDbManager sdb = new StampDbManager(activity);
      sdb.flagStampAsUsed(stamp, temp_msg_add_time);
      sdb.close();
  }
  
  /**
   * Reads the whole video into memory on the calling thread and posts it to the movie upload RPC
   * without a completion listener. No chat message or placeholder is created. The analytics event
   * is recorded even when activity is null.
   */
  public void sendMovie(Uri selectedVideoUri) {
      Flurry.rec(Flurry.Event.TALK_MSG_TL_VIDEO);

      InputStream is = null;
      ByteArrayOutputStream data = null;
      
      if (activity != null)
      {
          ContentResolver cr = activity.getContentResolver();
          try {
              is = cr.openInputStream(selectedVideoUri);
              
              data = new ByteArrayOutputStream();
              int nRead;
              byte[] dat = new byte[1024];
              while ((nRead = is.read(dat, 0, 1024)) != -1) {
                  data.write(dat, 0, nRead);
              }

              byte[] video_data = data.toByteArray();
              final TalkThread t = new TalkThread("/rpc/app/imagegateway/uploadmovie");
              t.addParam("video", video_data);
              t.start();
              
          } catch (FileNotFoundException e) { 
              e.printStackTrace();
          } catch (IOException e) {
              e.printStackTrace();
          } finally {
              // Both streams are closed in finally, so they are released whether reading succeeds
              // or throws.
              if (is != null) {
                  try {
                      is.close();
                  } catch (IOException e) {
                      e.printStackTrace();
                  }
              }
              if (data != null) {
                  try {
                      data.close();
                  } catch (IOException e) {
                      e.printStackTrace();
                  }
              }
          }
      }
      
  }

  /**
   * With a mid, reports just that message. With null, it walks msg_list from the end and collects
   * mids until it reaches one whose rd is at or before the stored "msg_read" mark. This relies on
   * the list being ordered by rd. For example, with mark 100 and rd values 90, 120, 150, it
   * collects the 150 and 120 messages and stops at 90. If nothing is collected, no request is
   * made.
   */
  public void notifyReadMessage(final String mid) {
      final SharedPreferences pref = 
      PreferenceManager.getDefaultSharedPreferences(activity.getBaseContext());
      
      ArrayList<String> mids = new ArrayList<String>();
      if (mid == null) {
          long lastGet = pref.getLong("jp.elbeza.ccnmsg.pref.msg_read" + activity.talk_data.tid, 0);
          for (int i = activity.msg_list.size() - 1; i >= 0; i--) {
              TalkModels.TalkMessageModel msg = activity.msg_list.get(i);
              if (msg.rd <= lastGet) break;
              mids.add(msg.mid);
          }
      }
      else {
          mids.add(mid);
      }
      
      if (mids.size() > 0) {
          // The Gson output is reparsed into an org.json JSONArray for the request. If parsing
          // fails, json stays null and is sent as such.
          String jsondata = new Gson().toJson(mids);
          JSONArray json = null;
          try {
              json = new JSONArray(jsondata);
          } catch (JSONException e1) {
              e1.printStackTrace();
          }
          
          final TalkThread t = new TalkThread("/rpc/talk/msg/remove");
          t.addParam("tid", activity.talk_data.tid);
          t.addParam("mids", json);
          t.setCompleteListener(new CocoCompleteListener() {
              public void onComplete(CocoResultModel result, Object data) {
                  if (result.isSuccess()) {
                      // Only the bulk case moves the read mark forward to the server time. A
                      // single-mid report leaves it unchanged.
                      if (mid == null) {
                          SharedPreferences.Editor editor = pref.edit();
                          editor.putLong("jp.elbeza.ccnmsg.pref.msg_read" + activity.talk_data.tid,
                            result.getTime());
                          editor.commit();
                      }
                      
                      TalkListDbManager tdb = CocoDirector.getInstance().getTalkListDbManager();
                      String myUserkey = CocoDirector.getInstance().getMyUserkey();
                      
                      // Clears only the current user's unread count, then stores the server time
                      // as rmd and saves the talk data.
                      for (TalkModels.TalkMsgReadInfo ri : activity.talk_data.rz) {
                        if (ri.uidenc.equals(myUserkey)) {
                          ri.ucnt = 0;
                          break;
                        }
                      }
                      
                      activity.talk_data.rmd = result.getTime();
                      tdb.updateTalkData(activity.talk_data);
                  }
              }
          });
          t.start();
      }
  }
    
  /**
   * Sends the knock type 10 with the tap count and the talk's rtime in the mdata.
   */
  public void sendTonTon(int tapcount) {
      long temp_msg_add_time = System.currentTimeMillis();
      int rtime = activity.talk_data.rtime;
      sendMessage("", activity.getString(R.string.f_mdata_knock, tapcount, rtime), 10, temp_msg_add_time, rtime, true);
  }
    
  /**
   * Sends type 11, whose mdata carries only the talk's rtime.
   */
  public void sendScreenCaptued() {
      long temp_msg_add_time = System.currentTimeMillis();
      int rtime = activity.talk_data.rtime;
      sendMessage("", activity.getString(R.string.f_mdata_screen_captured, rtime), 11, temp_msg_add_time, rtime, true);
  }
  
}
