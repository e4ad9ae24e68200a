/*
 * Gathers the stamp helpers used by the sticker feature: it caches and unpacks ranking list zips,
 * downloads stamp images into the app's private stamps directory, splits composite stamp keys,
 * saves a locally made sticker, and sends stamp RPC requests whose results come back through
 * CocoCompleteListener. It also carries the camera flow. Picture bytes go into one fixed temporary
 * file, getPictureBitmap reads that file back and rotates or crops it, and applyNewStickerBitmap
 * keeps the final square in the static new_sticker until it is read or cleared.
 */
package jp.elbeza.ccnmsg.service.stamp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.registration.ProfileData;

public class StampUtility {
    // ページ毎に取得するスタンプの数
    public static final int STAMPS_PER_PAGE = 24;
    
    public interface StampDownloadCompleteListener {
        public void onDownLoadComplete();
    }
    
    public interface StampDownloadStatusListener {
    	public void onDownloading(int percent);
    }
    
    /**
     * Reads a cached zip named txtime_rankType.szf from private storage, so txtime 42 and rankType
     * 3 give 42_3.szf. It returns null when the zip can be neither opened nor downloaded, and a
     * possibly partial list when unpacking fails.
     */
    public static ArrayList<StampModel> saveAndExtractStampListZip(Context context, StampRankListModel rankResult) {
        byte[] buf = new byte[1024];
        FileInputStream fis = null;
        
        String saveFileName = String.valueOf(rankResult.txtime) + "_" + rankResult.rankType + ".szf";
        try {
            // A cache hit skips the network entirely.
            fis = context.openFileInput(saveFileName);
        } catch (FileNotFoundException ex) {
            try {
                // 削除忘れzipを削除            
                String[] files = context.fileList();
                String suffix = rankResult.rankType + ".szf";
                for (String filename : files) {
                    if (filename.endsWith(suffix)) context.deleteFile(filename);
                }
                
                // The zip is downloaded from the URL held in rankingzip.entryName.
                InputStream is = new URL(rankResult.rankingzip.entryName).openStream();
                FileOutputStream fos = context.openFileOutput(saveFileName, Context.MODE_PRIVATE);
                int size = 0;
                while (true) {
                    size = is.read(buf, 0, 1024);
                    if (size != -1) {
                        fos.write(buf, 0, size);
                    }
                    else {
                        break;
                    }
                }
                fos.close();
                
                fis = context.openFileInput(saveFileName);

            } catch (Exception e) {
            }
        }
        // fis is still null only if the download or the reopen failed, because the catch above
        // swallows every such exception.
        if (fis == null) return null;
        
        ArrayList<StampModel> stampList = new ArrayList<StampModel>();
        
        StampDbManager sdb = new StampDbManager(context);
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(100000);
            ZipInputStream zipin = new ZipInputStream(fis);
            ZipEntry ze = null;
            Gson gson = new Gson();
            // Only entries ending in .json are read; each holds a JSON array of stamps, and the
            // arrays are joined in zip order.
            while ((ze = zipin.getNextEntry()) != null) {
                if (ze.isDirectory()) continue;
                // ファイル名はスタンプリストのjson
                if (ze.getName().endsWith(".json")) {
                    baos.reset();
                    while (true) {
                        int idx = zipin.read(buf);
                        // ZipInputStream.read returns -1 at the end of the current entry, which
                        // ends this entry's loop.
                        if (idx <= 0) break;
                        baos.write(buf, 0, idx);
                    }
                    String jsonString = baos.toString();
                    ArrayList<StampModel> thisList = 
                            gson.fromJson(jsonString, new TypeToken<ArrayList<StampModel>>(){}.getType());
                    for (StampModel stamp : thisList) {
                        // Each stamp gets its local blocked and downloaded state from the
                        // database.
                        stamp.opt_r = sdb.isStampBlocked(stamp.skey);
                        stamp.opt_d = sdb.isStampDownloaded(stamp.skey);
                    }
                    stampList.addAll(thisList);
                }
            }
        } catch (Exception ex) {
            // A corrupt cache file is deleted so the next call downloads it again; stamps parsed
            // before the error are still returned.
            context.deleteFile(saveFileName);
        }
        sdb.close();
        return stampList;
    }
    
    /**
     * Starts a new thread only if no file for the uuid part of skey exists yet; the call returns
     * at once and progress arrives through listener.
     */
    public static void downloadStampImage(final Context context, final StampModel stamp, final StampDownloadStatusListener listener) {
        String stampUUID = extractStampUUID(stamp.skey);

        final File stampDir = context.getDir("stamps", 0);
        final File possibleStampImageFile = new File(stampDir, stampUUID);
        // A key that resolves outside the stamps directory is silently ignored.
        if (!isInsideDir(stampDir, possibleStampImageFile)) return;
        if (!possibleStampImageFile.exists()) {
            new Thread() {
                public void run() {
                    try {
                        URL url = new URL(stamp.image);
                        URLConnection ucon = url.openConnection();
                        ucon.connect();
                        // The first connection is used only for the content length; the bytes come
                        // from a second request to the same URL.
                        int file_length = ucon.getContentLength();
                        int total_read = 0;
                        InputStream is = new URL(stamp.image).openStream();
                        FileOutputStream fos = new FileOutputStream(possibleStampImageFile);

                        byte[] buf = new byte[2048];
                        int size = 0;
                        while (true) {
                            size = is.read(buf, 0, 2048);
                            if (size != -1) {
                                fos.write(buf, 0, size);                        
                                total_read += size;
                                // Reports the percentage received, e.g. 2048 of 8000 bytes reports
                                // 25.
                                if (listener != null) listener.onDownloading(total_read * 100 / file_length);
                            }
                            else {
                                break;
                            }
                        }
                        fos.close();
                        
                    } catch (Exception ex) {
                        // Removes a partial file so a later exists check does not treat it as
                        // already downloaded.
                        possibleStampImageFile.delete();
                        
                    }
                }
            }.start();
        }
    }
        
    /**
     * Writes to the same target file as downloadStampImage, but fetches with AsyncHttpClient and
     * reports through one completion callback.
     */
    public static void downloadStampImageWithOnComplete(final Context context, final StampModel stamp, final StampDownloadCompleteListener listener) {
    	String stampUUID = extractStampUUID(stamp.skey);
    
    	final File stampDir = context.getDir("stamps", 0);
    	final File possibleStampImageFile = new File(stampDir, stampUUID);
    	if (!isInsideDir(stampDir, possibleStampImageFile)) return;
    
    	if (!possibleStampImageFile.exists()) {
    		// The response handler accepts only these content types.
    		String[] allowedTypes = new String[] { "image/png", "image/jpeg" };
    
    		AsyncHttpClient myClient = new AsyncHttpClient();
    		myClient.get(stamp.image, new BinaryHttpResponseHandler(
    				allowedTypes) {
    
    			@Override
    			public void onSuccess(byte[] binaryData) {
    				super.onSuccess(binaryData);
    
    				FileOutputStream fos = null;
    				try {
    					fos = new FileOutputStream(possibleStampImageFile);
    					fos.write(binaryData);
    
    				} catch (FileNotFoundException e) {
    					e.printStackTrace();
    					
    				} catch (IOException e) {
    					e.printStackTrace();
    					
    				} finally {
    					if (fos != null) {
    						try {
    							fos.close();
    						} catch (IOException e) { }
    					}
    				}
    				
    				// Runs after the write attempt even if writing failed, since the exceptions
    				// above are only printed.
    				if (listener != null) {
    					listener.onDownLoadComplete();
    				}
    			}
    		});
    
    	} else {
    		// A file that already exists is reported complete at once, on the calling thread.
    		if (listener != null) {
    			listener.onDownLoadComplete();
    		}
    	}
    }
    
    /**
     * The appended separator stops the directory itself, or a sibling whose name merely starts
     * with the same text, from passing as inside; a path that cannot be resolved counts as
     * outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Returns the text before the first comma, or the whole key if it has none; "A1,x,B2" gives
     * "A1".
     */
    public static String extractStampUUID(String skey) {
        String stampUUID = skey;
        if (skey.contains(",")) {
            stampUUID = skey.substring(0, skey.indexOf(','));
        }
        return stampUUID;
    }

    /**
     * Returns the text after the last comma, or null if there is none; "A1,x,B2" gives "B2", and
     * the bare uuid keys made by saveLocalSticker give null.
     */
    public static String extractOwnerKey(String skey) {
        String ownerKey = null;
        if (skey.contains(",")) {
            ownerKey = skey.substring(skey.lastIndexOf(',') + 1);
        }
        return ownerKey;
    }
    
    /**
     * Scales to 300 by 300, writes a quality 80 JPEG under a new uppercase random uuid, and
     * records the stamp with the current time; the stamp is returned even if the file write
     * failed.
     */
    public static StampModel saveLocalSticker(Context context, Bitmap finalBitmap) {
        String stampUuid = UUID.randomUUID().toString().toUpperCase();
        Bitmap scaled_bitmap = Bitmap.createScaledBitmap(finalBitmap, 300, 300, true);
        File stampFile = new File(CocoDirector.getInstance().getStampFolder(), stampUuid);
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(stampFile);
            scaled_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
        scaled_bitmap.recycle();
        CocoDirector director = CocoDirector.getInstance();
        StampModel stamp = new StampModel();
        stamp.midpub = director.getMyUserkey();
        stamp.skey = stampUuid;
        ProfileData data = director.getProfileData();
        if (data.penName != null) stamp.penName = data.penName;
        StampDbManager sdb = new StampDbManager(context);
        sdb.addToMyStamp(stamp, System.currentTimeMillis());
        sdb.close();
        return stamp;
    }
    
    /**
     * Only a successful result updates and saves the local copies and calls the listener through
     * onCompleteAction; a failed result calls nothing.
     */
    public static void requestToChangeStampType(final Context context, final ArrayList<StampModel> selected, final boolean toPublic, final CocoCompleteListener listener) {
        String params = createParamsString(selected, toPublic);
        String s = "A";
        // The request sends A for public and P for private, while the local tp is set to E or P
        // below.
        if (!toPublic) s = "P";
        StampThread t = new StampThread("/rpc/stamp/changetype");
        t.addParam("tp", s);
        t.addParam("params", params);
        t.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                if (result.isSuccess()) {
                    StampDbManager sdb = new StampDbManager(context);
                    for (StampModel stamp : selected) {
                        if (toPublic) stamp.tp = "E";
                        else stamp.tp = "P";
                        sdb.addToMyStamp(stamp, 0);
                    }
                    sdb.close();
                    if (listener != null) listener.onCompleteAction(result, obj);
                }
            }
        });
        t.start();        
    }
    
    /**
     * Builds the JSON array sent as params: for public, each entry carries the uuid before the
     * first comma plus the image and thumb paths; for private, only the full skey.
     */
    private static String createParamsString(ArrayList<StampModel> selected_list, boolean toPublic) {
        ArrayList<StampChangeModel.StampUploadModel> selected = new ArrayList<StampChangeModel.StampUploadModel>();
        for (StampModel stamp : selected_list) {
            StampChangeModel.StampUploadModel scm = new StampChangeModel.StampUploadModel();
            if (toPublic) {
                int idx = stamp.skey.indexOf(',');
                // idx > 0 rather than >= 0, so a key starting with a comma is sent whole.
                if (idx > 0) scm.uuid = stamp.skey.substring(0, idx);
                else scm.uuid = stamp.skey;
                scm.image = stamp.image;
                scm.thumb = stamp.thumb;
            }
            else {
                scm.skey = stamp.skey;
            }
            selected.add(scm);
        }
        Gson gson = new Gson();        
        return gson.toJson(selected);
    }

    
    /**
     * Holds the cropped sticker between applyNewStickerBitmap and its reader; a value that is
     * replaced or cleared gets recycled.
     */
    private static Bitmap new_sticker = null;


    public static Uri getTempPictureUri() {
        return Uri.fromFile(getTemporaryImageFile());
    }
    
    public static void clearTempFile() {
        File file = getTemporaryImageFile();
        file.delete();
    }
    
    /**
     * Always the same file, so each new picture overwrites the last one, and the image must be
     * written there before getPictureBitmap reads it.
     */
    public static File getTemporaryImageFile() {
        return new File(COCO_Variables.getTemporaryFolder(), "sampler.raw");
    }

    // CameraのImageDataをファイルに書き込み
    public static boolean writeImageData(byte[] imageData) {
        boolean result = true;
        try {
            FileOutputStream fos = new FileOutputStream(getTemporaryImageFile());
            fos.write(imageData);
            fos.flush();
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }
    
    // CamreaImageを読み込んで回転、編集領域の計算
    public static Bitmap getPictureBitmap(Activity activity, boolean from_camera, boolean is_front) {
        // Returns null if the temporary file is missing.
        final String filename = getTemporaryImageFile().getPath();
        Bitmap temp;
        try {
            temp = BitmapFactory.decodeStream(new FileInputStream(getTemporaryImageFile()));
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
            return null;
        }
        int angle = 0;
        int top = 0; // bitmapの切断箇所
        int width = temp.getWidth();
        int height = temp.getHeight();
        if (!from_camera) {
            // ライブラリからの画像の場合
            // 画像の向きを調べる
            try {
                ExifInterface exif = new ExifInterface(filename);
                if (exif != null) {
                    int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                        angle = 90;
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                        angle = 180;
                    }
                    else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                        angle = 270;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            
            // 向きを変更する必要なし
            if (angle == 0) {
                // Gallery images that need no rotation are returned as decoded, with no crop.
                return temp;
            }
        }
        else {
            // The square crop takes the centre of the landscape frame; 1920 by 1080 gives top 420
            // and width 1080.
            if (is_front) angle = -90;
            else angle = 90;
            // カメラからの場合は正方形なので処理を変更
            top = (width - height) / 2;
            width = height;
        }

        Matrix mat = new Matrix();
        mat.setRotate(angle);
        // Negative angles, used only for the front camera, are also flipped horizontally.
        if (angle < 0) {
            // 逆向き
            mat.postScale(-1.0f, 1.0f);
        }
        int offset = 0;
        // Moves the crop by the bottom bar height converted to photo pixels: photo height 1080,
        // frame 1920 and a 180 px bar give offset 101, so x is 319 for the back camera and 521 for
        // the front.
        if (from_camera) {
            Rect rect = new Rect();
            activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
            final float photo_scale = (float)height / (float)rect.height();
            offset = (int) (activity.getResources().getDimension(R.dimen.cv_camera_bottom_bar_height) * photo_scale);
            if (angle < 0) offset = -offset;
        }
        
        Bitmap bitmap = Bitmap.createBitmap(temp, top - offset, 0, width, height, mat, true);
        // The decoded original is recycled, and only the transformed copy is returned.
        temp.recycle();
        return bitmap;
    }
    
    /**
     * Takes a width by width square, centred vertically and then raised by half the scaled bottom
     * bar; 1080 by 1920 with a 1920 frame and a 180 px bar gives top 420, offset 90 and crop y
     * 330.
     */
    public static void applyNewStickerBitmap(Activity activity, Bitmap sticker) {
        clearAppliedNewStickerBitmap();
        
        // 正方形でないので変更
        int width = sticker.getWidth();
        final int height = sticker.getHeight();
        int top = (height - width) / 2;
        Rect rect = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
        final float photo_scale = (float)height / (float)rect.height();
        final int offset = (int)(activity.getResources().getDimension(R.dimen.cv_camera_bottom_bar_height) * photo_scale / 2);
        Bitmap bitmap = Bitmap.createBitmap(sticker, 0, top - offset, width, width, null, false);
        new_sticker = bitmap;
    }
    
    // ギャラリ，カメラの画像から作られたbitmapを返します
    public static Bitmap getAppliedNewStickerBitmap() {
        return new_sticker;
    }
    
    /**
     * The isRecycled check means a second call does not recycle the same bitmap again.
     */
    public static void clearAppliedNewStickerBitmap() {
        if (new_sticker != null && !new_sticker.isRecycled()) {
            new_sticker.recycle();
        }
        new_sticker = null;
    }
    
    /**
     * Requests one page of friends' stamps, STAMPS_PER_PAGE rows long, and sends txid only when
     * given; the listener receives every result, successful or not.
     */
    public static void getFriendStampList(String txid, int page, final CocoCompleteListener listener) {
        StampThread t = new StampThread("/rpc/stamp/frstamplist");
        if (txid != null) t.addParam("txid", txid);
        t.addParam("page", page);
        t.addParam("rowNum", StampUtility.STAMPS_PER_PAGE);
        t.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                if (listener != null) listener.onComplete(result, obj);
            }
        });
        t.start();
    }
    
    /**
     * Uses the same paging as getFriendStampList, but searches stamps by tag.
     */
    public static void getTaggedStickers(String tag, String txid, int page, final CocoCompleteListener listener) {
        StampThread t = new StampThread("/rpc/stamp/findtags");
        t.addParam("search", tag);
        if (txid != null) t.addParam("txid", txid);
        t.addParam("page", page);
        t.addParam("rowNum", StampUtility.STAMPS_PER_PAGE);
        t.setCompleteListener(new CocoCompleteListener() {
            @Override
            public void onComplete(CocoResultModel result, Object obj) {
                if (listener != null) listener.onComplete(result, obj);
            }
        });
        t.start();
    }
}
