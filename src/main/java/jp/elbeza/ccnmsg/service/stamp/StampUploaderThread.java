/*
 * Uploads locally stored stamp image files one at a time, in list order, to the image gateway and
 * saves each successful result in the stamp database. run walks the list on its own thread, reads
 * each file and passes its bytes to requestUploadStamp, which sends the request and retries it
 * from the completion callback. Each finished stamp, successful or failed, is counted through the
 * synchronized countStamp, and the listener fires when that count reaches the list size.
 */
package jp.elbeza.ccnmsg.service.stamp;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;

public class StampUploaderThread extends Thread {
    /**
     * Receives the stamps that gave up, or null when none failed, because failed_list is created
     * only on the first failure.
     */
    public interface OnUploadCompleteListener {
        void onComplete(ArrayList<StampModel> failedStamps);
    }
    
    private Context context;
    private ArrayList<StampModel> upload_list;
    private ArrayList<StampModel> failed_list;
    /**
     * The run loop and the request callbacks both update it, so it is only changed inside the
     * synchronized countStamp.
     */
    private int uploaded_count;
    private OnUploadCompleteListener listener;
    
    public StampUploaderThread(Context context, StampModel stamp, OnUploadCompleteListener listener) {
        this.context = context;
        upload_list = new ArrayList<StampModel>();
        upload_list.add(stamp);
        uploaded_count = 0;
        this.listener = listener;
    }
    
    /**
     * Keeps the caller's list itself, and callbacks look stamps up by index in it, so changing the
     * list during the upload changes which stamp a returned executeid selects.
     */
    public StampUploaderThread(Context context, ArrayList<StampModel> list, OnUploadCompleteListener listener) {
        this.context = context;
        upload_list = list;
        uploaded_count = 0;
        this.listener = listener;
    }
    
    public void run() {
        int try_count = 0;
        int index = 0;
        // An empty list never reaches countStamp, so the listener is never called for it.
        while (index < upload_list.size()) {
            StampModel stamp = upload_list.get(index);
            // try_count counts failed reads of the current file; after the fourth failure it is 4,
            // and the stamp is skipped and counted as failed.
            if (try_count > 3) {
                index++;
                countStamp(stamp);
                continue;
            }
            try {
                uploadStamp(stamp, index);
                index++;
                // Reset so the next stamp gets its own four attempts.
                try_count = 0;
            } catch (Exception ex) {
                try_count++;
            }            
        }
    }
    
    /**
     * A non-null stamp is recorded as failed and null counts as a success; either way the count
     * moves by one.
     */
    private synchronized void countStamp(StampModel failedStamp) {
        if (failedStamp != null) addToFailedList(failedStamp);
        uploaded_count++;
        if (uploaded_count == upload_list.size() && listener != null) listener.onComplete(failed_list);
    }
    
    private void addToFailedList(StampModel stamp) {
        if (failed_list == null) failed_list = new ArrayList<StampModel>();
        failed_list.add(stamp);
    }
    
    /**
     * The canonical-path check rejects a uuid that resolves outside the private stamps directory;
     * run counts that IOException as one failed attempt.
     */
    private void uploadStamp(StampModel stamp, int index) throws IOException {
        String uuid = StampUtility.extractStampUUID(stamp.skey);
        File stampDir = context.getDir("stamps", 0);
        File stampFile = new File(stampDir, uuid);
        if (!stampFile.getCanonicalPath().startsWith(stampDir.getCanonicalPath() + File.separator)) {
            throw new IOException("Invalid stamp file name: " + uuid);
        }
        FileInputStream fis = new FileInputStream(stampFile);
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        byte[] buf = new byte[2048];
        int size = 0;
        while (true) {
            size = fis.read(buf, 0, 2048);
            if (size == -1) break;
            if (size != 0) stream.write(buf, 0, size);
        }
        final byte[] byteArray = stream.toByteArray();
        requestUploadStamp(uuid, index, byteArray, 0);
        
        stream.close();
        fis.close();        
    }
    
    /**
     * Sends index as executeid so the response can be matched back to its list entry; this
     * try_count counts request attempts, separate from the read retries in run.
     */
    private void requestUploadStamp(final String uuid, final int index, final byte[] byteArray, final int try_count) {
        StampThread t = new StampThread("/rpc/app/imagegateway/uploadstamp");
        t.addParam("executeid", index);
        t.addParam("uuid", uuid);
        t.addParam("images", byteArray);
        t.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object data) {
                if (result.isSuccess()) {
                    StampUploadResultModel res = (StampUploadResultModel)data;
                    // The executeid from the response, not the captured index, picks the stamp; an
                    // out-of-range id skips the database update but still counts as a success.
                    if (res.executeid >= 0 && res.executeid < upload_list.size()) {
                        StampModel stamp = upload_list.get(res.executeid);
                        stamp.ud = result.getTime();
                        stamp.image = res.ORGIMG_PATH;
                        stamp.thumb = res.THUMB_PATH;
                        stamp.skey = res.STAMP_KEY;
                        StampDbManager sdb = new StampDbManager(context);
                        sdb.addToMyStamp(stamp, 0);
                        sdb.close();
                    }
                    countStamp(null);
                }
                else {
                    // Retries while try_count is 0, 1 or 2, so four requests are sent in total
                    // before the stamp is reported as failed.
                    if (try_count < 3) {
                        requestUploadStamp(uuid, index, byteArray, try_count + 1);
                    }
                    else {
                        countStamp(upload_list.get(index));
                    }
                }
            }
        });
        t.start();
    }
}
