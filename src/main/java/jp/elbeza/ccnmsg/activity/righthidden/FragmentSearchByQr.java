/*
 * Scans a QR code, either live from the camera preview or from a picture picked from the gallery,
 * and looks up the user it encodes. onResume builds the camera manager and its framing square,
 * then opens the camera either directly or once surfaceCreated fires. handleDecode takes a decoded
 * result and parses its text as JSON with four required keys. It then runs a friend search thread
 * whose listener either shows the search result fragment or shows an error dialog. The hasSurface
 * flag, camera manager, handler and waiting dialog are shared across lifecycle callbacks and
 * worker threads, and onPause tears down the camera state so onResume can rebuild it.
 */
package jp.elbeza.ccnmsg.activity.righthidden;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.zenbetra.quick_response_code.DecoderActivityHandler;
import com.zenbetra.quick_response_code.IDecoderActivity;
import com.zenbetra.quick_response_code.PlanarYUVLuminanceSource;
import com.zenbetra.quick_response_code.ViewfinderView;
import com.zenbetra.quick_response_code.camera.CameraManager;
import com.zenbetra.quick_response_code.data.Preferences;
import com.zenbetra.quick_response_code.result.ResultHandler;
import com.zenbetra.quick_response_code.result.ResultHandlerFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collection;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CommonBaseFragment;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.dialog.SimpleNotificationDialog;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.common.DebugManager;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.friends.FriendModel;
import jp.elbeza.ccnmsg.service.friends.FriendThread;
import jp.elbeza.ccnmsg.utility.Flurry;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchByQr extends CommonBaseFragment implements IDecoderActivity, SurfaceHolder.Callback {
	
	/**
	 * Created in initCamera only when null, and stopped and nulled in onPause. The error dialogs
	 * use it to restart preview decoding and do nothing when it is null.
	 */
	protected DecoderActivityHandler handler = null;
	protected ViewfinderView viewfinderView = null;
	/**
	 * True from surfaceCreated until surfaceDestroyed. onResume uses it to choose between opening
	 * the camera at once and waiting for the callback.
	 */
	protected boolean hasSurface = false;
	/**
	 * Both stay null in this class and are passed as they are to the DecoderActivityHandler
	 * constructor.
	 */
	protected Collection<BarcodeFormat> decodeFormats = null;
	protected String characterSet = null;
	
	private CameraManager cameraManager;
	/**
	 * Vertical offset of the framing square, and Integer.MAX_VALUE means not yet measured. It is
	 * half the measured bottom bar height, negated: a 120 px bar gives -60. onPause resets it so
	 * the next resume measures again.
	 */
	private int finder_offset = Integer.MAX_VALUE;
	
	/**
	 * Held while a search or album decode runs and dismissed and nulled by the paths that end
	 * them. Every show first checks for null, so only one instance is held.
	 */
	private WaitingDialog waiting_dialog = null;
	
	public static FragmentSearchByQr newInstance() {
		FragmentSearchByQr fragmentSearchByQr = new FragmentSearchByQr();
		return fragmentSearchByQr;
	}
	
	@Override
	protected int getLayoutResourceId() {
		return R.layout.scr_n_sec_search_by_qr;
	}
	
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Window window = this.getActivity().getWindow();
		// The flag goes on the host activity's window, keeping the screen on while scanning.
		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Undoes the CocoBaseActivities.unlockTemporarily call made before opening the gallery
		// picker. It runs on every resume, including resumes with no picker trip.
		CocoBaseActivities.removeTemporaryUnlock();
		
		DisplayMetrics display_metrics = new DisplayMetrics();
		this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(display_metrics);

		// onPause nulls the manager, so every resume builds a fresh one and sets its framing
		// square before the camera is opened.
		if (this.cameraManager == null) {
			this.cameraManager = new CameraManager(this.getActivity());

			int sc_w = display_metrics.widthPixels;

			// 画面幅の3/4でクロップします
			int s = sc_w * 3 / 4;

			if (this.finder_offset == Integer.MAX_VALUE) {
				LinearLayout view = (LinearLayout) this.findViewById(R.id.i_lay_bottom);
				// measure(0, 0) passes UNSPECIFIED specs, so the bar reports its wrapped content
				// height even before a layout pass has run.
				view.measure(0, 0);
				int h = view.getMeasuredHeight();
				this.finder_offset = -(int) (h / 2);
			}

			// For a 1080 px wide display s is 810, giving an 810 x 810 square shifted vertically
			// by finder_offset.
			this.cameraManager.setManualFramingRect(s, s, this.finder_offset);
		}

		// Found and bound to the current camera manager once per resume, because onPause nulls it.
		// showScanner below needs it to be non-null.
		if (this.viewfinderView == null) {
			this.viewfinderView = (ViewfinderView) this.findViewById(R.id.viewfinder_view);
			this.viewfinderView.setCameraManager(this.cameraManager);
		}

		this.showScanner();
		
		SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.i_sur_camera);
		SurfaceHolder surfaceHolder = surfaceView.getHolder();
		if (this.hasSurface) {
			// Activity was paused but not stopped, so the surface still exists. Therefore surfaceCreated() won't be called, so init the camera
			// here.
			this.initCamera(surfaceHolder);
		} else {
			// Install the callback and wait for surfaceCreated() to init the camera.
			surfaceHolder.addCallback(this);
			// Needed for camera preview surfaces on old platform levels; newer levels set this
			// type automatically.
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		View main = this.findViewById(R.id.i_lay_background);
		main.requestLayout();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		// The driver is closed before the manager is dropped, so the camera is released each time
		// the fragment leaves the foreground.
		if (this.cameraManager != null)
			this.cameraManager.closeDriver();
		
		this.cameraManager = null;
		this.viewfinderView = null;
		this.finder_offset = Integer.MAX_VALUE;

		// The callback is removed only when no surface has arrived. If a surface exists, the
		// callback stays registered so surfaceDestroyed can still clear hasSurface.
		if (!this.hasSurface) {
			SurfaceView surfaceView = (SurfaceView) this.findViewById(R.id.i_sur_camera);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.removeCallback(this);
		}
		// Dropping the handler lets initCamera build a new one bound to the next camera manager.
		if (this.handler != null) {
			this.handler.quitSynchronously();
			this.handler = null;
		}
	}
	
	/**
	 * The library button opens the gallery picker. The my-code button swaps FragmentMyQrCode into
	 * the content area and adds it to the back stack, so Back returns to the scanner. Other ids
	 * are ignored.
	 */
	protected void handleButtons(View v, int id) {
		switch (id) {
		case R.id.i_btn_library:
			this.requestForPictureFromAlbum();
			break;
		case R.id.i_btn_my_code:
			FragmentManager fragmentManager = getFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			FragmentMyQrCode fragmentMyQrCode = FragmentMyQrCode.newInstance();
			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.replace(R.id.i_lay_content, fragmentMyQrCode);
			fragmentTransaction.commit();
			break;
		default:
			break;
		}
	}
	
	protected void showScanner() {
		this.viewfinderView.setVisibility(View.VISIBLE);

	}
	
	/**
	 * Opens the camera on the given surface, sets the framing square again (measuring the bar if
	 * the offset was reset), and creates the decoder handler if none exists. An IOException or
	 * RuntimeException from openDriver is printed and swallowed, and then no handler is created on
	 * that call.
	 */
	protected void initCamera(SurfaceHolder surfaceHolder) {
		try {
			this.cameraManager.openDriver(surfaceHolder);
			
			DisplayMetrics display_metrics = new DisplayMetrics();
			this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(display_metrics);

			if (this.finder_offset == Integer.MAX_VALUE) {
				LinearLayout view = (LinearLayout) this.findViewById(R.id.i_lay_bottom);
				view.measure(0, 0);
				int h = view.getMeasuredHeight();
				this.finder_offset = -(int) (h / 2);
			}

			int sc_w = display_metrics.widthPixels;
			// 画面幅の3/4でクロップします
			int s = sc_w * 3 / 4;
			this.cameraManager.setManualFramingRect(s, s, this.finder_offset);

			if (this.handler == null)
				this.handler = new DecoderActivityHandler(this, this.decodeFormats, this.characterSet, this.cameraManager);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}
		
	/**
	 * Only the first callback after a surface appears opens the camera. A null holder is logged
	 * but still passed on to initCamera.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (holder == null) {
			DebugManager.loge("*** WARNING *** surfaceCreated() gave us a null surface!");
		}

		if (!this.hasSurface) {
			this.hasSurface = true;
			this.initCamera(holder);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// pass
	}

	/**
	 * {@inheritDoc}
	 */
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Cleared so the next onResume waits for surfaceCreated instead of opening the camera on a
		// surface that is gone.
		this.hasSurface = false;
	}

	/**
	 * {@inheritDoc}
	 */
	public ViewfinderView getViewfinder() {
		return this.viewfinderView;
	}

	/**
	 * {@inheritDoc}
	 */
	public Handler getHandler() {
		return this.handler;
	}

	/* (non-Javadoc)
	 * @see com.zenbetra.quick_response_code.IDecoderActivity#getCameraManager()
	 */
	@Override
	public CameraManager getCameraManager() {
		return this.cameraManager;
	}

	/**
	 * A valid barcode has been found, so give an indication of success and show
	 * the results.
	 * 
	 * @param rawResult
	 *            The contents of the barcode.
	 * @param barcode
	 *            A greyscale bitmap of the camera data which was decoded.
	 */
	public void handleDecode(Result rawResult, Bitmap barcode) {
		if (barcode != null && barcode.isRecycled()) {
			barcode.recycle();
		}
		Activity activity = this.getActivity();
		ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(activity, rawResult);
		
		String text = resultHandler.getDisplayContents().toString();
		// Text that is not JSON, or JSON missing any required key, gives null and takes the
		// invalid-code branch below.
		final JSONObject qr_param = this.convertToCocoFormat(text);
		if (qr_param != null) {
			
			//パラメータを読み出して検索する
			FriendThread t = new FriendThread("/rpc/friends/searchbyqrcode");
			try {
				// enckey is sent as the enc parameter, and rkey is sent as a long under its own
				// name.
				String v = qr_param.getString("enckey");
				t.addParam("enc", v);
				t.addParam("rkey", (long)qr_param.getLong("rkey"));
			} catch (JSONException e) {
				//パラメータが足りないはあり得ない
			}
			// The listener dismisses the waiting dialog, then posts all fragment and dialog work
			// to the UI thread with runOnUiThread. If the fragment no longer has an activity,
			// nothing is shown.
			t.setCompleteListener(new CocoCompleteListener() {
				
				@Override
				public void onComplete(final CocoResultModel result, final Object obj) {
					if (waiting_dialog != null)
						waiting_dialog.dismiss();
					waiting_dialog = null;
					
					final FragmentActivity activity = FragmentSearchByQr.this.getActivity();
					if (activity != null) {
						Runnable r = new Runnable() {
							
							@Override
							public void run() {
								// A success carrying a FriendModel records analytics and shows
								// FragmentSearchResult on the back stack. commitAllowingStateLoss
								// lets the swap go through even after the activity has saved its
								// state. Any other outcome shows a not-found dialog whose button
								// restarts scanning.
								if (result.isSuccess() && obj != null) {
									FragmentSearchByQr.this.recordFlurry();
									
									FriendModel searched = (FriendModel) obj;
									FragmentManager fragmentManager = activity.getSupportFragmentManager();
									FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
									Fragment fragment = FragmentSearchResult.newInstance(searched);
									fragmentTransaction.replace(R.id.i_lay_content, fragment);
									fragmentTransaction.addToBackStack(null);
									fragmentTransaction.commitAllowingStateLoss();
								} else {
									SimpleNotificationDialog dialog = new SimpleNotificationDialog(null, getString(R.string.e_search_result_cannot_find_user), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (handler != null)
												handler.restartPreviewAndDecode();
										}
									});
									activity.getSupportFragmentManager().beginTransaction().add(dialog, null).commitAllowingStateLoss();
								}
							}
						};
						activity.runOnUiThread(r);
					}
					
				}
			});
			// When handleDecode comes from the album path, that path has already shown a waiting
			// dialog. The null check below then keeps a second one from stacking.
			t.start();
			
			if (this.waiting_dialog == null) {
				this.waiting_dialog = WaitingDialog.newInstance(this.getString(R.string.m_search_id_wait_for_search));
				this.waiting_dialog.show(this.getFragmentManager(), "");//TODO 引数のTagを指定する
			}
		} else {
			// An unrecognised code first clears any waiting dialog left from the album path. The
			// error dialog's button then restarts preview decoding.
			if (this.waiting_dialog != null)
				this.waiting_dialog.dismiss();
			this.waiting_dialog = null;
			
			SimpleNotificationDialog dialog = new SimpleNotificationDialog(null, this.getString(R.string.e_qr_code_invalid_code), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (handler != null)
						handler.restartPreviewAndDecode();
				}
			});
			dialog.show(this.getFragmentManager(), null);
		}
	}
	
	/**
	 * Returns the parsed object only if it has all of appname, version, rkey and enckey; their
	 * values are not checked here. Plain text such as a URL fails in the constructor and returns
	 * null, and JSON such as {"rkey":1} returns null through the reset below.
	 */
	private JSONObject convertToCocoFormat(String text) {
		JSONObject json = null;
		try {
			json = new JSONObject(text);
		} catch (JSONException e) {
			DebugManager.loge("JSONException");
			e.printStackTrace();
			return null;
		}
		if (!json.has("appname") || 
			!json.has("version") || 
			!json.has("rkey") || 
			!json.has("enckey")) {
			DebugManager.loge("IS NOT coco format! ");

			json = null;
		}
		
		return json;
	}

	//MARK: アルバムからの取得
	
	private void requestForPictureFromAlbum() {
		// Accepts any image type. The temporary unlock is granted just before leaving and cleared
		// in onResume, and onActivityResult matches the same request code.
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		CocoBaseActivities.unlockTemporarily();
		startActivityForResult(intent, 37677);
	}
	
	/**
	 * Only RESULT_OK with the gallery request code is handled here; every other result goes to the
	 * superclass. The image is decoded on a new thread while the waiting dialog is shown on the
	 * calling thread just after the start.
	 */
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 37677) {//アルバム
				final Uri selectedImageUri = data.getData();
				
				Thread t = new Thread() {
					public void run() {
						try {
							// This runs on a worker thread. The picked image is decoded in full
							// before scaling, and a null result from decodeStream skips decoding
							// and shows the invalid-code dialog.
							Bitmap img = BitmapFactory.decodeStream(getActivity().getContentResolver().openInputStream(selectedImageUri));
							
							// 縮小処理を入れる
							final int referencetPx = 1000000;
							
							// A null bitmap leaves w and h at 0, which skips both scaling and
							// decoding.
							int w = (img != null) ? img.getWidth() : 0;
							int h = (img != null) ? img.getHeight() : 0;
							// Large images are scaled so the pixel count lands near 1,000,000.
							// Both sides are divided by the square root of the area ratio.
							// Example: 2000x1000 gives bias about 1.41, so the result is about
							// 1414x707, which is about 1,000,000 px.
							if (w * h > referencetPx) {
								float bias = (float) Math.sqrt((double)(w * h) / (double)referencetPx);
								int next_w = (int)(w / bias);
								int next_h = (int)(h / bias);
								
								Bitmap resize_img = Bitmap.createScaledBitmap(img, next_w, next_h, true);
								
								// The full-size bitmap is recycled once the scaled copy exists. w
								// and h are read again from the copy, because the truncating casts
								// decide its real size.
								img.recycle();
								img = resize_img;
								
								w = img.getWidth();
								h = img.getHeight();
							}
							
							Result rawResult = null;
							
							//ビットマップをNV21の数値列に
							if (img != null) try {
								// getNV21 recycles img after reading its pixels, so img is not
								// usable after this call.
								byte[] bb = getNV21(w, h, img);
								
								// The source spans the whole frame, from (0,0) with size w x h, so
								// no cropping is applied.
								PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bb, w, h, 0, 0, w, h, Preferences.KEY_REVERSE_IMAGE);
								if (source != null) {
									BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
									MultiFormatReader reader = new MultiFormatReader();
									try {
										// A ReaderException means no code was found and leaves
										// rawResult null. reset runs in every case.
										rawResult = reader.decodeWithState(bitmap);
									} catch (ReaderException re) {
										
									} finally {
										reader.reset();
									}
								}
							} catch (IndexOutOfBoundsException e) {
								e.printStackTrace();
							}
							
							//画像のデコード
							if (rawResult != null) {
								// handleDecode runs here on the worker thread, with a null bitmap.
								handleDecode(rawResult, null);
								
							} else {
								// On failure the waiting dialog is cleared before the invalid-code
								// dialog is shown.
								if (waiting_dialog != null) {
									waiting_dialog.dismiss();
									waiting_dialog = null;
								}
								
								SimpleNotificationDialog dialog = new SimpleNotificationDialog(null, getString(R.string.e_qr_code_invalid_code), new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										if (handler != null)
											handler.restartPreviewAndDecode();
									}
								});
								dialog.show(FragmentSearchByQr.this.getFragmentManager(), null);
							}
							
							
						} catch (FileNotFoundException e) {
							
						}
					}
				};
				t.start();
				
				if (this.waiting_dialog == null) {
					this.waiting_dialog = WaitingDialog.newInstance(this.getString(R.string.m_search_id_wait_for_search));
					this.waiting_dialog.show(this.getFragmentManager(), "");//TODO 引数のTagを指定する
				}
			} else {
				super.onActivityResult(requestCode, resultCode, data);
			}
			
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	
	/**
	 * NV21 buffer size is w*h luma bytes plus one interleaved chroma pair for every 2x2 block.
	 * Example: 1000x500 gives 750,000 bytes, 1000x751 gives 1,127,000 bytes.
	 */
	private byte[] getNV21 (int inputWidth, int inputHeight, Bitmap scaled) {
		
		// getPixels fills argb row by row with stride inputWidth, so pixel (x, y) sits at index y
		// * inputWidth + x.
		int [] argb = new int[inputWidth * inputHeight];
		
		scaled.getPixels(argb, 0, inputWidth, 0, 0, inputWidth, inputHeight);
		
		byte [] yuv = new byte[inputWidth*inputHeight + 2*((inputWidth+1)/2)*((inputHeight+1)/2)];
		encodeYUV420SP(yuv, argb, inputWidth, inputHeight);
		
		// The passed bitmap is recycled here, so callers must treat it as consumed.
		scaled.recycle();
		
		return yuv;
	}
	
	/**
	 * Writes all Y bytes first in row order, then one V,U pair per 2x2 block starting at
	 * frameSize. Each pair is sampled from the top-left pixel of its block.
	 */
	private void encodeYUV420SP(byte[] yuv420sp, int[] argb, int width, int height) {
		final int frameSize = width * height;
		
		int yIndex = 0;
		int uvIndex = frameSize;
		
		int a, R, G, B, Y, U, V;
		int index = 0;
		for (int j = 0; j < height; j++) {
			for (int i = 0; i < width; i++) {
				
				a = (argb[index] & 0xff000000) >> 24;
				R = (argb[index] & 0xff0000) >> 16;
				G = (argb[index] & 0xff00) >> 8;
				B = (argb[index] & 0xff) >> 0;
				
				// Integer BT.601 coefficients. White (255,255,255) gives Y = 235 and U = V = 128;
				// black gives Y = 16 with U = V = 128.
				Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
				U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
				V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
				
				// Clamping keeps each value within 0..255 before the narrowing cast to byte.
				yuv420sp[yIndex++] = (byte) ((Y < 0) ? 0 : ((Y > 255) ? 255 : Y));
				// Chroma is taken only at even rows and even columns. A 4 x 4 image writes 4
				// pairs, 8 bytes after its 16 Y bytes, filling the 24-byte buffer.
				if (j % 2 == 0 && i % 2 == 0) {
					// V is written before U, which is the NV21 order.
					yuv420sp[uvIndex++] = (byte) ((V<0) ? 0 : ((V > 255) ? 255 : V));
					yuv420sp[uvIndex++] = (byte) ((U<0) ? 0 : ((U > 255) ? 255 : U));
				}
				
				index ++;
			}
		}
	}
	
	/**
	 * 検索完了の記録とファーストタイムの記録 
	 */
	private void recordFlurry() {
		Flurry.rec(Flurry.Event.SEARCH_QR);//QRコード経由でユーザを検索
		
		SharedPreferences pref = this.getActivity().getPreferences(Activity.MODE_PRIVATE);
		// The flag defaults to true when absent from the activity's private preferences, so the
		// first-time event is recorded only once. commit writes the flag synchronously before that
		// event is recorded.
		boolean first_time = pref.getBoolean("jp.elbeza.ccnmsg.pref.is_first_search_qr", true);
		if (first_time) {
			SharedPreferences.Editor p = pref.edit();
			p.putBoolean("jp.elbeza.ccnmsg.pref.is_first_search_qr", false);
			p.commit();
			
			Flurry.rec(Flurry.Event.SEARCH_QR_FIRSTTIME);//QRコード経由でユーザを検索＜初回＞
		}
	}
}
