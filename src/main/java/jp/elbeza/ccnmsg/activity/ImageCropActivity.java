/*
 * Lets the user rotate or crop an image read from the input URI, writes the result as a JPEG (or a
 * byte copy) to the required output URI, and returns RESULT_OK. onCreate reads the intent extras,
 * sets up the cropping view, shows a waiting dialog and posts decoding until after layout, when
 * the view's measured size is known. handleButtons sends the apply button to doRotateAndSaveImage
 * when ba_no_resize is set and to doCropAndSaveImage otherwise. Each runs on a new thread and
 * shares original_bitmap, waiting_dialog and the output fields set in onCreate.
 */
package jp.elbeza.ccnmsg.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.view.ImageCroppingView;

/**
 * 画像の切り抜きを行うアクティビティ
 */
public class ImageCropActivity extends CocoBaseActivities.CocoBaseFragmentActivity {
	/**
	 * The posted decode runnable uses this tag to look up the loading dialog and dismiss it.
	 */
	private static final String WAITING_DIALOG_TAG = "waiting_dialog_tag";
	
	private Uri original_uri;
	private Bitmap original_bitmap = null;
	private Uri output_uri;
	/**
	 * A value of 0 means no size was given; in no-resize mode a downscale happens only when both
	 * sizes are positive.
	 */
	private int output_width;
	private int output_height;
	
	
	/**
	 * Holds the dialog shown most recently; the save threads dismiss it and set it to null before
	 * finishing.
	 */
	private WaitingDialog waiting_dialog;
	
	/**
	 * Selects the rotate-and-save path and makes decoding subsample the image to the view's size.
	 */
	private boolean noResize = false;

	private ImageCroppingView i_img_cropper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//テンポラリアンロックは削除
		CocoBaseActivities.removeTemporaryUnlock();
		
		noResize = getIntent().getBooleanExtra("ba_no_resize", false);
		
		// Without an output URI the screen closes before any layout is set, with no result.
		output_uri = getIntent().getParcelableExtra("ba_out_uri");
		//出力ファイルは必須
		if (output_uri == null){
			finish();
			return;
		}
		output_width = getIntent().getIntExtra("ba_out_width", 0);
		output_height = getIntent().getIntExtra("ba_out_height", 0);
		
		setContentView(R.layout.scr_n_image_cropper);
		i_img_cropper = (ImageCroppingView) findViewById(R.id.i_img_cropper);
		
		i_img_cropper.setNoResizeMode(noResize);
		// The guide ratio comes from the requested output size, which may be 0 by 0.
		i_img_cropper.setGuideRatio(output_width, output_height);
		
		String button_text = getIntent().getStringExtra("ba_edit_msg");
		if(button_text != null){
			((Button) findViewById(R.id.i_btn_apply)).setText(button_text);
		}
		
		int rtime = getIntent().getIntExtra( "ba_expire_time", 0 );
		// A positive number of seconds is shown in i_txt_time; zero or an absent extra leaves the
		// text as laid out.
		if(rtime > 0){
			((TextView)findViewById(R.id.i_txt_time)).setText( getString( R.string.f_etc_unit_seconds, rtime ) );
		}
		
		original_uri = getIntent().getParcelableExtra("ba_in_uri");
		
		// 読み込んだ後に即実行するのではなく、レイアウトの描画が終わってから実行する必要がある
		i_img_cropper.post( new Runnable() {
			
			@Override
			public void run() {
				// Any failure here leaves original_bitmap null; the screen then closes without a
				// result.
				try{
					if(noResize){
						BitmapFactory.Options opts = new BitmapFactory.Options();
						// A bounds-only decode fills outWidth and outHeight without allocating
						// pixels.
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeStream( getContentResolver().openInputStream(original_uri), null, opts);
						float hscale = (float) opts.outHeight / i_img_cropper.getMeasuredHeight();
						float wscale = (float) opts.outWidth / i_img_cropper.getMeasuredWidth();
						hscale = hscale < 1 ? 1 : hscale;
						wscale = wscale < 1 ? 1 : wscale;
						// Each ratio is at least 1, and the smaller one wins, then is truncated.
						// Example: a 4000x3000 image in a 1000x1500 view gives wscale 4 and hscale
						// 2, so scale 2 and a decode of about 2000x1500.
						float scale = wscale > hscale ? hscale : wscale;
						
						opts.inJustDecodeBounds = false;
						opts.inSampleSize = (int)scale;
						// A second stream is opened because the bounds pass has already read the
						// first one.
						original_bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(original_uri), null, opts);
					}else{
						original_bitmap = BitmapFactory.decodeStream(getContentResolver().openInputStream(original_uri));
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// Runs even when decoding failed, so the view may receive null.
				i_img_cropper.setImageBitmap(original_bitmap);
				Fragment f = getSupportFragmentManager().findFragmentByTag(WAITING_DIALOG_TAG);
				if(f != null && f instanceof WaitingDialog){
					((WaitingDialog)f).dismiss();
				}
				if(original_bitmap == null){
					finish();
				}
			}
		} );
		
		
		waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_common_wait_for_load_image));
		waiting_dialog.show(getSupportFragmentManager(), WAITING_DIALOG_TAG);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The decoded bitmap is released when the screen is destroyed; it is still shown and used
		// after a pause.
		if(original_bitmap != null && original_bitmap.isRecycled() == false)
			original_bitmap.recycle();
	}
	
	/**
	 * Dispatches on the view id; ids other than rotate and apply do nothing.
	 */
	public void handleButtons(View v){
		switch (v.getId()) {
		case R.id.i_btn_rotate:
			i_img_cropper.rotateImage();
			break;
		case R.id.i_btn_apply:
			if(noResize)
				doRotateAndSaveImage();
			else
				doCropAndSaveImage();
			break;
		}
	}
	
	/**
	 * リサイズをしないモードの場合のBitmap保存処理 回転とリサイズのみ行う。
	 */
	private void doRotateAndSaveImage() {
		waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_common_wait_for_apply));
		waiting_dialog.show(getSupportFragmentManager(), null);

		new Thread(){
			@Override
			public void run() {
				// True only when the bitmap was downscaled, which forces re-encoding instead of a
				// byte copy.
				boolean needSave = false;
				//リサイズ処理
				if ( output_width > 0 && output_height > 0 ) {
					int out_width = original_bitmap.getWidth(), out_height = original_bitmap.getHeight();
					// Only the longer side is limited, and the other side keeps the aspect.
					// Example: 3000x2000 with a 1280 limit gives scaled 0.4267, so 1280x853.
					if ( out_width > out_height ) {
						if ( out_width > output_width ) {
							needSave = true;
							float scaled = (float) output_width / out_width;
							out_height = (int) (out_height * scaled);
							out_width = output_width;
						}
					} else {
						if ( out_height > output_height ) {
							needSave = true;
							float scaled = (float) output_height / out_height;
							out_width = (int) (out_width * scaled);
							out_height = output_height;
						}
					}
					
					if ( needSave ) {
						try {
							Bitmap tmp = Bitmap.createScaledBitmap( original_bitmap, out_width, out_height, true);
							if ( original_bitmap != null && original_bitmap.isRecycled() == false ) {
								original_bitmap.recycle();
							}
							original_bitmap = tmp;
						} catch ( OutOfMemoryError e ) {
						}
					}
				}
				
				if ( i_img_cropper.getRotation() == 0 ) {
					if ( needSave == false ) {
						// With no rotation and no downscale, the input bytes are copied unchanged,
						// so the original format is kept.
						InputStream is = null;
						OutputStream os = null;
						try {
							is = getContentResolver().openInputStream(original_uri);
							os = getContentResolver().openOutputStream(output_uri);

							int len;
							byte[] buf = new byte[2048];
							while((len = is.read(buf, 0, buf.length)) != -1) {
								if(len != 0){
									os.write(buf, 0, len);
								}
							}
						} catch(FileNotFoundException e){
						} catch(IOException e){
						} finally {
							if(	is != null){
								try {
									is.close();
								} catch (IOException e) {
								}
							}
							if(	os != null){
								try {
									os.close();
								} catch (IOException e) {
								}
							}
						}
					
					} else {
						
						// Here the output URI's path is opened as a local file, while the copy
						// branch goes through the content resolver.
						File outfile = new File( output_uri.getPath() );
						FileOutputStream os = null;
						try {
							os = new FileOutputStream( outfile );
							original_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
						} catch (FileNotFoundException e) {
						} finally {
							if ( os != null ) {
								try {
									os.close();
								} catch (IOException e) {
								}
							}
						}
					}
				} else {
					
					/*
					 * 回転処理
					 */
					Matrix m = new Matrix();
					// The matrix rotates by the cropper's current rotation, and createBitmap
					// applies it to the whole bitmap.
					m.setRotate(i_img_cropper.getRotation());
	
					Bitmap output_bitmap;
				
					//out of memory の場合
					try {
						output_bitmap = Bitmap.createBitmap( original_bitmap, 0, 0, original_bitmap.getWidth(), original_bitmap.getHeight(), m, true);
					} catch ( OutOfMemoryError e ) {
						if(waiting_dialog != null){
							waiting_dialog.dismiss();
							waiting_dialog = null;
						}
						// The screen closes without a result; the toast is posted to the UI thread
						// because this code runs on the worker thread.
						finish();
						runOnUiThread( new Runnable() {
							
							@Override
							public void run() {
								Toast.makeText( getBaseContext(), R.string.e_E_low_memory, Toast.LENGTH_LONG ).show();
							}
						});
						return;
					}
					
					//保存処理
					File outfile = new File( output_uri.getPath() );
					FileOutputStream os = null;
					try {
						//Bitmapを保存
						os = new FileOutputStream( outfile );
						output_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
						output_bitmap.recycle();
					} catch (FileNotFoundException e) {
					} finally {
						if(os != null){
							try {
								os.close();
							} catch (IOException e) {
							}
						}
					}
				}
				if(waiting_dialog != null){
					waiting_dialog.dismiss();
					waiting_dialog = null;
				}
				// Reached after every branch except the out-of-memory one, which has already
				// returned.
				setResult(RESULT_OK);
				finish();
			}
		}.start();
	}

	/**
	 * Bitmapを切り抜き保存する。
	 * Bitmap生成に失敗した場合(メモリ不足)はエラーを表示して終了する。
	 */
	private void doCropAndSaveImage(){
		waiting_dialog = WaitingDialog.newInstance(getString(R.string.m_common_wait_for_apply));
		waiting_dialog.show(getSupportFragmentManager(), null);
		
		new Thread() {
			@Override
			public void run() {
				// The cropper builds the clipped bitmap at the output size; a null return is
				// reported as low memory.
				Bitmap output_bitmap = i_img_cropper.createClippedImage( output_width, output_height);
				
				if ( output_bitmap == null ) {
					if ( waiting_dialog != null ) {
						waiting_dialog.dismiss();
						waiting_dialog = null;
					}
					finish();
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							Toast.makeText( getBaseContext(), R.string.e_E_low_memory, Toast.LENGTH_LONG ).show();
						}
					});
					return;
				}
				
				//保存処理
				File outfile = new File( output_uri.getPath() );
				FileOutputStream os = null;
				try {
					os = new FileOutputStream(outfile);
					output_bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
					// The clipped bitmap is recycled right after encoding; original_bitmap is left
					// for onDestroy.
					output_bitmap.recycle();
				} catch (FileNotFoundException e) {
				} finally {
					if(os != null){
						try {
							os.close();
						} catch (IOException e) {
						}
					}
				}
				
				//保存の完了処理
				if(waiting_dialog != null){
					waiting_dialog.dismiss();
					waiting_dialog = null;
				}
				setResult(RESULT_OK);
				finish();
			}
		}.start();
	}
}
