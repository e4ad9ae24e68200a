/*
 * An in-memory bitmap cache, built on a HashMap, that also loads missing images from app assets,
 * URLs, content URIs, contacts, local files and a disk cache under the app's cache directory. Each
 * loader first looks up its string key; on a hit it returns the bitmap at once, and on a miss most
 * loaders return null and decode on a new background thread. A finished load is put into the map,
 * then handed to an ImageView through runOnUiThread, but only if the view's tag still equals the
 * key. Entries past maxCount are evicted by oldest timestamp, and pinned keys can be kept when
 * resetting to a snapshot.
 */
package jp.elbeza.ccnmsg.utility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class IconImageCacheManager extends HashMap<TimeStampedStringKey, Bitmap> {
	/**
	 * Supplies the assets, content resolver, cache and data directories, and the UI thread used by
	 * every loader.
	 */
	private Activity activity = null;
	
	/**
	 * Shared decode options built once in the constructor and read by most background decodes, so
	 * they all get the same density scaling.
	 */
	private BitmapFactory.Options decodeOpt;
	
	/**
	 * Decoded images are treated as authored at this density and scaled to the device density.
	 */
	public static final int BASE_DENSITY=320;
	
	/**
	 * A value of zero or below disables eviction; the default of -1 means no limit.
	 */
	private int maxCount = -1;

	public static final String PREFIX_LOCAL_FILE = "local://";
	
	/**
	 * 画像の読み込み完了時に呼ばれるリスナーインターフェース
	 *
	 */
	public static interface ImageLoadCompleteListener {
		
		/*
		 * 画像読み込み完了
		 * 
		 */
		public void onLoadComplete(ImageLoadResult result, Bitmap resultBitmap);
	}
	
	
	/**
	 * Status is only ever set to RESULT_SUCCESS in the code shown, because listeners are called
	 * only after a bitmap decodes.
	 */
	public static class ImageLoadResult {
		
		public static final int NO_FILE = -1;
		public static final int NO_NETWORK = -2;
		
		public static final int RESULT_SUCCESS = 0;
		
		//読み込み結果
		//0=成功
		//-1=画像ファイル無し
		//-2=ネットワーク接続エラー
		public int status;
		
		//メッセージ
		public String message;
	}
	
	public IconImageCacheManager(Activity activity){
		this.activity=activity;
		// Density scaling example: on a 480 dpi device a 100 px image decodes to 150 px, and on a
		// 160 dpi device it decodes to 50 px.
		DisplayMetrics outMetrics =new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		this.decodeOpt=new BitmapFactory.Options();
		decodeOpt.inDensity=BASE_DENSITY;
		decodeOpt.inTargetDensity=outMetrics.densityDpi;
	}
	
	/*
	 * キャッシュの上限を設定する
	 * 
	 * @param count Int	上限(-1でデフォルト)
	 */
	public void setMaxCount(int count) {
		this.maxCount = count;
	}
	
	private Bitmap put(String key,Bitmap bitmap){
		// The timestamp records insertion time, and get does not update it, so eviction removes
		// the entry inserted earliest, not the one used least recently.
		TimeStampedStringKey tssk = new TimeStampedStringKey();
		tssk.key = key;
		tssk.time = System.currentTimeMillis();
		
		// This String overload and get(String) lock the map. Calls made directly to
		// put(TimeStampedStringKey, Bitmap) are not synchronized.
		synchronized(this) {
			return this.put(tssk, bitmap);
		}
	}
	
	public Bitmap get(String key){
		synchronized(this) {
			// A new key is built from the string, so whether it matches depends on
			// TimeStampedStringKey's equals and hashCode, not on the stored time.
			return super.get(new TimeStampedStringKey(key));
		}
	}
	
	/**
	 * Overrides HashMap.put, so the String overload and any direct caller both pass through this
	 * eviction step.
	 */
	public Bitmap put(TimeStampedStringKey tssk,Bitmap bitmap) {	
		
		// 上限を超えている間、最も古いキーから削除する
		while(this.maxCount > 0 && this.size() > this.maxCount) {
			Set<TimeStampedStringKey> keyChain = this.keySet();
			TimeStampedStringKey minKey = null;
			// This is a linear scan for the smallest time; with a strict greater-than, the first
			// key seen wins a tie.
			Iterator<TimeStampedStringKey> iterator = keyChain.iterator();
			while(iterator.hasNext()) {
				TimeStampedStringKey ntssk = iterator.next();
				
				if(minKey == null || minKey.time > ntssk.time) {
					minKey = ntssk;
				} 
			}
			
			if(minKey != null) {
				Bitmap cacheImage = this.remove(minKey);
			}
		}
		
		return super.put(tssk, bitmap);
	}
	
	/*
	 * 現在キャッシュされているキーをすべてpinnedにする。
	 * 戻すときは、resetToSnapshotを使う。
	 * 
	 */
	public void createSnapshot() {
		// The flag is set on the stored key objects, so entries added later start unpinned and are
		// the ones resetToSnapshot drops.
		Set<TimeStampedStringKey> keyChain = this.keySet();
		
		Iterator<TimeStampedStringKey> iterator = keyChain.iterator();
		while(iterator.hasNext()) {
			TimeStampedStringKey ntssk = iterator.next();
			ntssk.pinned = true;
		}
	}
	
	/**
	 * Unpins every key, so a later resetToSnapshot empties the whole map.
	 */
	public void clearSnapshot() {
		Set<TimeStampedStringKey> keyChain = this.keySet();
		
		Iterator<TimeStampedStringKey> iterator = keyChain.iterator();
		while(iterator.hasNext()) {
			TimeStampedStringKey ntssk = iterator.next();
			ntssk.pinned = false;
		}
	}
	
	/*
	 * createSnapshotで作ったスナップショットにもどす.
	 */
	public void resetToSnapshot() {
		// Keys are collected first and removed in a second pass, because removing while iterating
		// the keySet would break that iterator.
		ArrayList<TimeStampedStringKey> toBeCleared = new ArrayList<TimeStampedStringKey>();
		Set<TimeStampedStringKey> keyChain = this.keySet();
		Iterator<TimeStampedStringKey> iterator = keyChain.iterator();
		while(iterator.hasNext()) {
			TimeStampedStringKey tssk = iterator.next();
			//Pinnedなデータ以外はクリアされる.
			if(!tssk.pinned) {
				toBeCleared.add(tssk);
			}
		}
		
		iterator = toBeCleared.iterator();
		while(iterator.hasNext()) {
			TimeStampedStringKey tssk = iterator.next();
			this.remove(tssk);
		}
	}
	
	/**
	 * Unlike get and the String put, this does not lock the map.
	 */
	public Bitmap remove(String key) {
		Bitmap cacheImage = super.remove(new TimeStampedStringKey(key));
		return cacheImage;
	}
	
	/**
	 * assetsやリソース等にあるbitmapを取得する。簡易版。
	 * 
	 * @param	filename	assets内のファイル名。
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getImageBitmapFromAsset(final String filename){
		// The listener does nothing, so a miss returns null and only fills the cache; a later call
		// with the same name then hits.
		Bitmap imgBitmap = this.getImageBitmapFromAsset(filename,new ImageLoadCompleteListener() {
			public void onLoadComplete(ImageLoadResult result,final Bitmap resultBitmap) {
			}
		});
		
		return imgBitmap;
	}
	
	/**
	 * assetsやリソース等にあるbitmapを取得する 簡易版。非同期処理
	 * 
	 * @param	filename	assets内のファイル名。
	 * @param	view	あるならImageView。notificationならnull
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getImageBitmapFromAsset(final String filename,final ImageView view){
		Bitmap imgBitmap = this.getImageBitmapFromAsset(filename,new ImageLoadCompleteListener() {
			public void onLoadComplete(ImageLoadResult result,final Bitmap resultBitmap) {
				// The view is updated only while its tag still names this file. This keeps a view
				// that has since been given another key from showing a stale image.
				if(view != null 
						&& view.getTag() != null 
						&& ((String)view.getTag()).equals(filename)) {
					
					// The listener runs on the worker thread, so the view must be touched on the
					// UI thread.
					activity.runOnUiThread(new Runnable() {

						public void run() {
							if(!resultBitmap.isRecycled()){
								view.setImageBitmap(resultBitmap);
								view.invalidate();
							}
						}
					});
				}
			}
		});
		// The tag is set only on a miss, after the load thread has been started.
		if(imgBitmap == null && view != null){
			view.setTag(filename);
		}
		return imgBitmap;
	}        
	
	/**
	 * assetsやリソース等にあるbitmapを取得する
	 * 
	 * @param	filename	assets内のファイル名。
	 * @param	listener	読み込み完了時に呼ばれる非同期リスナー
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getImageBitmapFromAsset(final String filename,final ImageLoadCompleteListener listener){
		Bitmap imgBitmap = this.get(filename);
		if(imgBitmap == null){
			// Failures are silent: if the asset cannot be opened or decoded, the listener is never
			// called and nothing is cached.
			Thread thread = new Thread(){
				public void run(){
					InputStream is=null;
					if(is==null){
						try {
							is = activity.getAssets().open(filename);						
						} catch (IOException e) {			
						}
					}
					if(is != null){
						
						// decodeOpt applies the 320-dpi-to-device scaling, so the cached size
						// depends on the screen.
						Bitmap bitmap=BitmapFactory.decodeStream(is, null, decodeOpt);
						if(bitmap != null){
							IconImageCacheManager.this.put(filename, bitmap);
							if(listener != null) {
								ImageLoadResult result = new ImageLoadResult();
								result.status = ImageLoadResult.RESULT_SUCCESS;
								listener.onLoadComplete(result,bitmap);
							}
						}
					}
				}
			};		
			thread.start();
		}
		return imgBitmap;
	}        
	
	/**
	 * assetsやリソース等にあるbitmapを指定サイズに合わせて取得する
	 * 
	 * @param	filename	assets内のファイル名。
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getImageBitmapFromAsset(final String filename,final ImageView view,final int width,final int height){
		Bitmap imgBitmap = this.get(filename);
		if(imgBitmap == null){
			// The tag is set before the thread starts, so a quick load still finds the matching
			// tag.
			if(view != null){
				view.setTag(filename);
			}
			
			Thread thread = new Thread(){
				public void run(){
					InputStream is=null;					
					try {
						is = activity.getAssets().open(filename);		

						Bitmap bitmap=BitmapFactory.decodeStream(is, null, decodeOpt);
						Bitmap fbitmap=null;

						if(bitmap != null){
							// The check uses the size after density scaling: a 64x64 asset decoded
							// on a 480 dpi device is 96x96, so it is scaled back to 64x64.
							if(bitmap.getWidth()==width && bitmap.getHeight()==height){
								fbitmap=bitmap;
							}else{
								fbitmap=Bitmap.createScaledBitmap(bitmap,width,height,true);
								// The unscaled decode is recycled once the scaled copy exists;
								// only the copy is cached.
								bitmap.recycle();
							}
						}

						
						if(fbitmap != null){
							
							IconImageCacheManager.this.put(filename, fbitmap);
							if(view != null
									&& view.getTag() != null 
									&& ((String)view.getTag()).equals(filename)) {
								final Bitmap loadedBitmap = fbitmap;
								activity.runOnUiThread(new Runnable() {
									
									public void run() {
										view.setImageBitmap(loadedBitmap);
										view.invalidate();
									}
								});
							}
							
						}
					} catch (IOException e) {			
					} finally {
						if(is != null) {
							try {
								is.close();
							} catch (IOException e) {}
						}
					}
					
				}
			};		
			thread.start();
		}
		return imgBitmap;
	}     
	
	/**
	 * URLからbitmapを取得する
	 * 
	 * @param	url	画像のURL。
	 * @param	view	あるならImageView。notificationならnull
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getImageBitmapFromUrl(final String url,final ImageView view){

		Bitmap imgBitmap;
		// A null url gives null without starting a thread or touching the cache.
		if(url==null){
			imgBitmap=null;
		}else{
			imgBitmap = this.get(url);
			if(imgBitmap == null){
				// On a miss, the tag is set only when a view is given.
				if(view != null){
					view.setTag(url);
				}
				Thread thread = new Thread(){
					public void run(){
						InputStream is=null;
						try {
							URL newurl=new URL(url);
							is=newurl.openConnection().getInputStream();	
						} catch (IOException e) {			
						}
						if(is != null){
							
							// Decodes straight from the network with the shared density options;
							// there is no size change and no disk cache.
							Bitmap bitmap=BitmapFactory.decodeStream(is, null, decodeOpt);
							if(bitmap!= null){
								IconImageCacheManager.this.put(url, bitmap);
								if(view != null && view.getTag() != null && ((String)view.getTag()).equals(url)) {
									final Bitmap loadedBitmap = bitmap;
									activity.runOnUiThread(new Runnable() {
										
										public void run() {
											view.setImageBitmap(loadedBitmap);
											view.invalidate();
										}
									});
								}
							}
						}
					}
				};		
				thread.start();
			}
		}
		return imgBitmap;
	}  
	
	/**
	 * URLから指定サイズに合わせて取得する。cachingindicateの場合は、一度ローカルファイルに落とし込む。
	 * 
	 * @param	url	画像のURL。
	 * @param	view	取得して良いならImageView。notificationならnull
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getImageBitmapFromUrlInSize(final String url,final ImageView view,final int width,final int height,boolean cachingindicate){
		// Delegates with fast set to false, so the full-quality decode and exact rescale apply.
		return this.getImageBitmapFromUrlInSize(url,view,width,height,cachingindicate,false);
	}
	        
	
	/**
	 * URLから指定サイズに合わせて取得する。cacheの場合は、一度ローカルファイルに落とし込む。
	 * 
	 * @param	url	画像のURL。
	 * @param	view	取得して良いならImageView。notificationならnull
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getImageBitmapFromUrlInSize(final String url,final ImageView view,final int width,final int height,final boolean cache,final boolean fast){
		
		final URL newurl;
		Bitmap imgBitmap;
		
		if(url==null){
			imgBitmap=null;
		}else{
			if(url.startsWith("asset://")){
				imgBitmap=getImageBitmapFromAsset(url.substring(8),view,width,height);
			}else{
				try {
					newurl=new URL(url);
				} catch (MalformedURLException e) {
					// A malformed URL returns null before any cache lookup or thread.
					return null;
				}
				imgBitmap = this.get(url);
				if(imgBitmap == null){
					if(view != null){
						// The tag is set on the calling thread before the load starts.
						view.setTag(url);
					}
					Thread thread = new Thread(){
						public void run(){			
							
							Bitmap bitmap_from_net=null;
							
							InputStream is=null;
							boolean bool_read_from_cache=false;
							// The disk copy is looked up under the cache directory by the URL's
							// file part, path plus query. resolveInCacheDir throws for paths
							// outside that directory, and the catch then falls through to the
							// network.
							if(cache){
								try {
									is = new FileInputStream(resolveInCacheDir(newurl.getFile()));
									bool_read_from_cache=true;
								} catch (Exception e) {}
							}
							if(is==null){
								try {
									is=newurl.openConnection().getInputStream();	
								} catch (IOException e) {			
								}
							}
							
							if(bool_read_from_cache==true){
								// Disk-cached files are decoded with no options, so no density
								// scaling is applied to them.
								bitmap_from_net=BitmapFactory.decodeStream(is);
							}else{
								final BitmapFactory.Options opt=new BitmapFactory.Options();
								opt.inDensity=decodeOpt.inDensity;
								opt.inTargetDensity=decodeOpt.inTargetDensity;
								// Fast mode uses 16-bit pixels and a sample size of 2, halving
								// each side, with density scaling on. The normal mode decodes at
								// full 32-bit quality with no sampling and no density scaling.
								if(fast==true){
									opt.inPreferredConfig=Bitmap.Config.RGB_565;
									opt.inSampleSize=2;
									opt.inDither=true;
									opt.inScaled=true;
								}else{
									opt.inPreferredConfig=Bitmap.Config.ARGB_8888;
									opt.inSampleSize=1;
									opt.inDither=false;
									opt.inScaled=false;
								}
								bitmap_from_net=BitmapFactory.decodeStream(is, null, opt);
							}
							if(bitmap_from_net != null){
								// Only network downloads are written back, as JPEG at quality 80,
								// so later disk reads get the recompressed image. A directory
								// derived from the URL path is created first, and any write
								// failure is ignored so display still goes ahead.
								if(cache==true && bool_read_from_cache==false){
									try{
										File cacheDir = resolveInCacheDir(newurl.getPath().substring(0,newurl.getPath().lastIndexOf('/')+2));
										cacheDir.mkdirs();
										File cachefile= resolveInCacheDir(newurl.getFile());
										bitmap_from_net.compress(Bitmap.CompressFormat.JPEG,80, new FileOutputStream(cachefile));
									}catch(Exception e){
										
									}
								}
								
								Bitmap scaled_bitmap = null;

								// Rescaling needs both sizes positive and is skipped in fast mode,
								// so fast bitmaps stay at their sampled size.
								if(width>0 && height>0){
									if(bitmap_from_net.getWidth() != width 
											|| bitmap_from_net.getHeight() != height){
										if(fast == false) {
											scaled_bitmap=Bitmap.createScaledBitmap(bitmap_from_net,width,height,true);
										}
									}
								}
								
								final Bitmap final_bitmap;
								// When a scaled copy exists, the original is recycled so that only
								// one bitmap per URL stays in memory.
								if(scaled_bitmap !=null){
									bitmap_from_net.recycle();
									final_bitmap=scaled_bitmap;
								}else{
									final_bitmap=bitmap_from_net;
								}
								
								IconImageCacheManager.this.put(url, final_bitmap);
								if(view != null
										&& view.getTag() != null 
										&& ((String)view.getTag()).equals(url)) {
									activity.runOnUiThread(new Runnable(){
										public void run() {
											view.setImageBitmap(final_bitmap);
											view.invalidate();
										}
									});
								}
							}
						}
					};		
					thread.start();
				}
			}
		}
		return imgBitmap;
	}  
	
	
	/**
	 * uriからbitmapを取得する
	 * 
	 * @param	uri	画像のURI。
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getSyncImageFromResolver(Uri uri){

		// Runs on the caller's thread and blocks until decoding ends; it needs a non-null uri, and
		// its string form is the key.
		Bitmap imgBitmap = this.get(uri.toString());
		if(imgBitmap == null){
			
			InputStream is=null;
			try {
				is = activity.getContentResolver().openInputStream(uri);			
			} catch (FileNotFoundException e) {			
			}
			if(is != null){
				// The decode uses no options, so unlike the asset and URL loaders it gets no
				// density scaling.
				imgBitmap=BitmapFactory.decodeStream(is);
			}
			if(imgBitmap != null){
				this.put(uri.toString(), imgBitmap);
			}
		}
		return imgBitmap;
	}  
	
	/**
	 * 同期的にbitmapをストレージから取得する
	 */
	public Bitmap getSyncImageBitmapFromFile(String filepath){
		// The raw path is the key, the same one getImageBitmapFromFile uses, so the two share
		// entries.
		Bitmap imgBitmap = this.get(filepath);
		if(imgBitmap == null){
			imgBitmap=BitmapFactory.decodeFile(filepath);
			if(imgBitmap != null){
				this.put(filepath, imgBitmap);
			}
		}
		return imgBitmap;
	}
	    
	/** 
	 * アプリ内のデータディレクトリ内からbitmapをローカルファイルで読み込む。
	 * 
	 * @param   dirpath	ディレクトリのパス。アプリ内デフォルトならnullも可
	 * @param   filename	ファイル名
	 * @param   view	ImageView。なければnull
	 */
	public Bitmap getImageBitmapFromLocalFile(final String dirpath,final String filename,final ImageView view){
		final String filepath=IconImageCacheManager.PREFIX_LOCAL_FILE+dirpath+filename;

		Bitmap bitmap = this.get(filepath);
		if(bitmap == null){
			if(view != null){
				view.setTag(filepath);
			}
			Thread thread = new Thread(){
				public void run(){           	
					Bitmap bm=null;
					
					try {
						// A null or empty dirpath reads from the app's files directory; any other
						// value reads from a private directory obtained from getDir with mode 0.
						if(dirpath!=null && dirpath.length()>0){
							bm = BitmapFactory.decodeStream(new FileInputStream(new File(activity.getDir(dirpath,0),filename)));
						}else{
							bm = BitmapFactory.decodeStream(activity.openFileInput(filename));
						}
					} catch (Exception e) {

					} 
					final Bitmap abitmap=bm;
					if(abitmap != null){
						IconImageCacheManager.this.put(filepath, abitmap);
						if(view != null
								&& view.getTag() != null 
								&& ((String)view.getTag()).equals(filepath)) {
							
							activity.runOnUiThread(new Runnable() {
								
								public void run() {
									
									view.setImageBitmap(abitmap);
									view.invalidate();
								}
							});
						}
					}
				}
			};		
			thread.start();
		 }
		 return bitmap;
	}
	
	/** 
	 * アプリ内のデータディレクトリ内からbitmapをローカルファイルで読み込む。指定サイズ合わせる。
	 * 
	 * @param   dirpath	ディレクトリのパス。
	 * @param   filename	ファイル名
	 * @param   view	ImageView。なければnull
	 */
	public Bitmap getImageBitmapFromLocalFile(final String dirpath,final String filename,final int size,final ImageView view){
		final String filepath=IconImageCacheManager.PREFIX_LOCAL_FILE+dirpath+filename;

		Bitmap bitmap = this.get(filepath);
		if(bitmap == null){
			if(view != null){
				view.setTag(filepath);
			}
			Thread thread = new Thread(){
				public void run(){           	

					Bitmap bitmap = null;
					try {
						// Unlike the three-argument overload, this always goes through getDir, so
						// dirpath is used as a directory name even when null.
						bitmap=BitmapFactory.decodeStream(new FileInputStream(new File(activity.getDir(dirpath,0),filename)));

					} catch (Exception e) {

					} 

					if(bitmap != null){
						Bitmap abitmap=null;
						// Only the width is compared, and the result is always square: a 100x80
						// image with size 64 becomes 64x64. A size of zero or below keeps the
						// decode unchanged.
						if(size>0){
							if(bitmap.getWidth() != size){
								abitmap=Bitmap.createScaledBitmap(bitmap,size,size,true);
							}else{
								abitmap=bitmap;
							}
						}else{
							abitmap=bitmap;
						}

						if(abitmap != null){
							IconImageCacheManager.this.put(filepath, abitmap);
							if(view != null
									&& view.getTag() != null 
									&& ((String)view.getTag()).equals(filepath)) {
								
								final Bitmap loadedBitmap = abitmap;
								activity.runOnUiThread(new Runnable() {
									
									public void run() {
										
										view.setImageBitmap(loadedBitmap);
										view.invalidate();
									}
								});
							}
						}
					}
				}
			};		
			thread.start();
		 }
		 return bitmap;
	}     


	
	/**
	 * ファイルパスからbitmapを非同期で読み込む
	 */
	public Bitmap getImageBitmapFromFile(final String filepath,final ImageView view){

		Bitmap imgBitmap = this.get(filepath);
		if(imgBitmap == null){
			if(view != null){
				view.setTag(filepath);
			}
			Thread thread = new Thread(){
				public void run(){           	
					// The decode uses no options, so the bitmap keeps its pixel size regardless of
					// screen density.
					final Bitmap abitmap=BitmapFactory.decodeFile(filepath);
					if(abitmap != null){
						IconImageCacheManager.this.put(filepath, abitmap);
						if(view != null
								&& view.getTag() != null 
								&& ((String)view.getTag()).equals(filepath)) {
							
							activity.runOnUiThread(new Runnable() {
								
								public void run() {
									
									view.setImageBitmap(abitmap);
									view.invalidate();
								}
							});
						}
					}
				}
			};		
			thread.start();
		 }
		 return imgBitmap;
	}
	
	/**
	 * 連絡帳画像を指定サイズに合わせて取得する
	 * 
	 * @param	uri	画像のURI。
	 * 
	 * @return	画像imagebitmap、又は退避されていたらnull
	 */
	public Bitmap getContactImageBitmapFromUri(final Uri uri,final ImageView view,final int width,final int height){

		// The key is the URI string, so the same contact URI requested at a different size still
		// gets the first cached size.
		Bitmap imgBitmap = this.get(uri.toString());
		if(imgBitmap == null){
			if(view != null){
				view.setTag(uri.toString());
			}
			Thread thread = new Thread(){
				public void run(){
					InputStream is=null;
					
					try {
						is = ContactsContract.Contacts.openContactPhotoInputStream(activity.getContentResolver(), uri);		
					} catch (Exception e) {			
					}
					
					if(is != null){

						Bitmap bitmap=BitmapFactory.decodeStream(is);
						
						if(bitmap != null){
							// Contact photos are always rescaled, even when they already match the
							// requested size, and the original is recycled after the scaled copy
							// is cached, unless scaling returned the same bitmap.
							final Bitmap bbitmap=Bitmap.createScaledBitmap(bitmap,width,height,true);
							IconImageCacheManager.this.put(uri.toString(), bbitmap);
							if(bbitmap != bitmap){
								bitmap.recycle();
							}
							if(view != null
									&& view.getTag() != null 
									&& ((String)view.getTag()).equals(uri.toString())) {
								
								activity.runOnUiThread(new Runnable() {
									
									public void run() {
										
										view.setImageBitmap(bbitmap);
										view.invalidate();
									}
								});
							}
						}
					}					
				}
			};		
			thread.start();
		}
		return imgBitmap;
	}     
	
	
	/*
	 * とくにURIを介さずにキャッシュ上のbitmapデータを置き換える。
	 */	
	public void overwriteBitmap(String uri,Bitmap bitmap){
		// A null key is ignored. Otherwise the bitmap goes through the String put, so it gets a
		// fresh timestamp and may trigger eviction.
		if(uri != null){
			this.get(uri);
			this.put(uri, bitmap);
		}		
	}
	
	public void clearBitmapCache() {
		// Entries are dropped without being recycled, so bitmaps still shown in views stay valid.
		this.clear();
	}
	
	public void clear() {
		
		super.clear();
	}	
	
	/*
	 * キャッシュディレクトリ内のファイルを返す。ディレクトリ外を指す場合はIOException。
	 */
	private File resolveInCacheDir(String relative) throws IOException {
		// Both paths are canonicalized, so "." and ".." segments and symlinks are resolved before
		// the containment check.
		File baseDir = activity.getCacheDir();
		File file = new File(baseDir, relative);
		String basePath = baseDir.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		// The result must be the base directory itself or lie inside it. For example, "/img/a.jpg"
		// resolves under the cache directory, while "/../../x" resolves outside it and throws.
		if(!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
			throw new IOException("invalid cache path");
		}
		return file;
	}
	
	/*
	 * 要求サイズに合わせたinSampleSizeを計算する。
	 */
	public static int calculateInSampleSize( BitmapFactory.Options options, int reqWidth, int reqHeight) {
	    // Reads outWidth and outHeight, so the options must already hold the source size.
	    final int height = options.outHeight;
	    final int width = options.outWidth;
	    int inSampleSize = 1;

	    // The ratio comes from the shorter side: 1000x500 at 100x100 uses the height, round(5.0),
	    // giving 5; 300x900 uses the width, giving 3. The result can be 0, as with 300x40 at
	    // 100x100, which is round(0.4); BitmapFactory treats values below 1 as 1.
	    if (height > reqHeight || width > reqWidth) {
	        if (width > height) {
	            inSampleSize = Math.round((float)height / (float)reqHeight);
	        } else {
	            inSampleSize = Math.round((float)width / (float)reqWidth);
	        }
	    }
	    return inSampleSize;
	}
}
