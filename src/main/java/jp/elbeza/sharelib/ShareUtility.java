/*
 * Launches sharing and invitation flows by building Android intents for email, SMS, two messaging
 * apps, a social network's share activity and a web compose URL, then starting them from the given
 * Context. Installation checks scan launcher activities for a package name, and the has* helpers
 * apply that to two fixed package names. createShareImageFile flattens an ImageView's bitmap into
 * a JPEG in the share folder, so its path can then be handed to sendImageViaLine. Most launch
 * methods catch ActivityNotFoundException and either show a toast or return false instead of
 * throwing.
 */
package jp.elbeza.sharelib;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.elbeza.android.common.util.CommonServiceLocator;
import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.common.COCO_Variables;
import jp.elbeza.ccnmsg.service.stamp.StampModel;
import jp.elbeza.ccnmsg.service.stamp.StampUtility;
import jp.elbeza.ccnmsg.utility.Flurry;
import jp.elbeza.sharelib.kakao.KakaoLink;

/**
 * Stateless holder of static helpers; each method takes the Context it launches from, so nothing
 * is kept between calls.
 */
public class ShareUtility
{
	private static final String CV_PACKAGE_NAME_LINE = "jp.naver.line.android";
	private static final String CV_PACKAGE_NAME_KAKAO_TALK = "com.kakao.talk";

	private static final String MIMETYPE = "text/plain";
	private static final String ENCODING_TYPE = "UTF-8";

	/**
	 * Finds an app by listing every activity that answers MAIN with the LAUNCHER category and
	 * comparing package names exactly. An installed app with no launcher entry counts as absent.
	 */
	public static boolean isInstalledApplication(Context context, String CV_PACKAGE_NAME) {
		boolean chk_installed = false;
		List<ResolveInfo> packList = new ArrayList<ResolveInfo>();

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		packList = context.getPackageManager().queryIntentActivities(mainIntent, 0);

		// Stops at the first activity from the wanted package, since one match is enough.
		for (ResolveInfo resolveInfo : packList) {
			ActivityInfo activityInfo = resolveInfo.activityInfo;
			if (activityInfo.packageName.equals(CV_PACKAGE_NAME)) {
				chk_installed = true;
				break;
			}
		}

		return chk_installed;
	}

	/**
	 * Open Email client to send an email
	 *
	 * @param context
	 * @param content
	 *            content of email
	 */
	@Deprecated
	public static void inviteViaEmail(Context context, String content, String stamp_path){
		Flurry.rec(Flurry.Event.INVITE_MAIL);

		Intent mailer = new Intent(android.content.Intent.ACTION_SEND);
		mailer.setType("message/rfc822");
		mailer.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.m_invitation_subject_for_email));
		mailer.putExtra(Intent.EXTRA_TEXT, content);
		if(stamp_path != null){
			Uri stampLocation = Uri.parse("file://" + stamp_path);
			mailer.putExtra(Intent.EXTRA_STREAM, stampLocation);
		}
		context.startActivity(Intent.createChooser(mailer, context.getString(R.string.l_common_send_email_title)));
	}

	/**
	 * Opens a mail client directly, with no chooser. The recipient is filled only when
	 * emailAddress is non-empty, and a missing mail app shows a toast instead of throwing.
	 */
	public static void inviteViaEmal(Context context, String content, String emailAddress)
	{
		Flurry.rec(Flurry.Event.INVITE_MAIL);

		String subject = context.getString(R.string.m_invitation_subject_for_email);

		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		emailIntent.setType("message/rfc822");

		if (!TextUtils.isEmpty(emailAddress))
			emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { emailAddress });

		emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(Intent.EXTRA_TEXT, content);

		try {
			context.startActivity(emailIntent);
		} catch (ActivityNotFoundException ne) {
			Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Same flow with no recipient, so the user fills in the address.
	 */
	public static void inviteViaEmal(Context context, String content)
	{
		inviteViaEmal(context, content, null);
	}

	/**
	 * Uses SENDTO with an sms: URI. A null or empty address gives a bare "sms:" so the messaging
	 * app opens with no recipient, and the body goes in "sms_body" only when non-empty.
	 */
	public static void inviteViaSMS(Context context, String body, String destinationAddress)
	{
		Flurry.rec(Flurry.Event.INVITE_SMS);

		Intent intent = new Intent(Intent.ACTION_SENDTO);
		Uri smsNumber = Uri.parse("sms:" + (TextUtils.isEmpty(destinationAddress) ? "" : destinationAddress));
		intent.setData(smsNumber);

		if (!TextUtils.isEmpty(body)) {
			intent.putExtra("sms_body", body);
		}

		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_SHORT).show();
		}
	}

	public static void inviteViaSMS(Context context, String body)
	{
		inviteViaSMS(context, body, null);
	}

	/**
	 * Answers from the device's declared system feature list rather than by probing the sensor.
	 */
	public static boolean supportAccelerometer(Context context)
	{
		PackageManager PM = context.getPackageManager();
		return PM.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
	}

	public static boolean hasLine(Context context) {
		return isInstalledApplication(context, CV_PACKAGE_NAME_LINE);
	}

	public static boolean inviteViaLine(Context context, String content)
	{
		boolean result = false;

		try
		{
			Intent it = new Intent();
			// The text is URI-encoded, so characters such as '/', '?' or '#' in content are sent
			// as part of the message.
			it.setData(Uri.parse("line://msg/text/"+Uri.encode(content)));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			Flurry.rec(Flurry.Event.INVITE_LINE);

			context.startActivity(it);

			result = true;
		}
		catch (ActivityNotFoundException e) {
		}

		return result;
	}

	/**
	 * The path is appended as given, without the encoding used for text. A NullPointerException is
	 * also caught, so any failure shows only as a false result.
	 */
	public static boolean sendImageViaLine(Context context, String filepath)
	{
		boolean result = false;

		try
		{
			Intent it = new Intent();
			it.setData(Uri.parse("line://msg/image/"+filepath));
			it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(it);

			result = true;
		}
		catch (ActivityNotFoundException e) {
		} catch (NullPointerException ne) {
		}

		return result;
	}

	/**
	 * Returns the absolute path of a JPEG named after the stamp's UUID, or null when the view has
	 * no bitmap or the file can't be opened. An existing file with that name is reused as is, so
	 * later calls for the same stamp skip encoding. The cast requires the view's drawable to be a
	 * BitmapDrawable.
	 */
	public static String createShareImageFile(ImageView imgview, StampModel data)
	{
		// Passed to compress as 80 on its 0–100 quality scale.
		final float CV_JPEG_QUALITY = 80.0f;

		BitmapDrawable dr = (BitmapDrawable)imgview.getDrawable();
		Bitmap bmp = dr.getBitmap();
		if (bmp != null)
		{
			// Draw onto a white background so transparent areas don't turn black in the JPEG
			Bitmap target = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(target);
			// Opaque white fill under the stamp.
			canvas.drawColor(0xFFFFFFFF);
			canvas.drawBitmap(bmp, 0, 0, null);

			try
			{
				File folder = COCO_Variables.getShareFolder();
				String filename = StampUtility.extractStampUUID(data.skey) + ".jpg";
				File filepath = new File(folder, filename);

				if (filepath.exists())
				{
					return filepath.getAbsolutePath();
				}
				else
				{
					FileOutputStream out = new FileOutputStream(filepath);
					target.compress(Bitmap.CompressFormat.JPEG, (int) (CV_JPEG_QUALITY), out);
					// Frees only the flattened copy; the original bitmap still belongs to the
					// view.
					target.recycle();

					return filepath.getAbsolutePath();
				}
			}
			catch (FileNotFoundException e) {
				return null;
			}
		}

		return null;
	}

	public static boolean hasKakao(Context context) {
		return isInstalledApplication(context, CV_PACKAGE_NAME_KAKAO_TALK);
	}

	public static boolean inviteViaKakao(Context context, String text, String market_link)
	{
		boolean success = false;

		String appid = context.getPackageName();

		// One map per platform; only Android is added here.
		ArrayList<Map<String, String>> mMetaInfo = new ArrayList<Map<String, String>>();

		Map<String, String> metaInfoAndroid = new HashMap<String, String>();
		metaInfoAndroid.put("os", "android");
		metaInfoAndroid.put("devicetype", "phone");
		metaInfoAndroid.put("installurl", market_link);
		metaInfoAndroid.put("executeurl", "coco://exec");
		mMetaInfo.add(metaInfoAndroid);

		try
		{
			KakaoLink link = new KakaoLink.BuilderV2(context)
					.setAppId(appid)
					.setAppName(context.getString(R.string.app_name))
					.setAppVersion(context.getPackageManager().getPackageInfo(appid, 0).versionName)
					.setEncoding(ENCODING_TYPE)
					.setMessage(text)
					.setMetadata(mMetaInfo)
					.build();

			if (link != null && link.isAvailable()) {
				Intent share_intent = link.getIntent();
				// NEW_TASK lets the launch work from a non-Activity context.
				share_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(share_intent);
				success = true;
			}
		} catch (Exception ne) {
			ne.printStackTrace();
		}

		return success;
	}

	/**
	 * Restricting ACTION_SEND to one package skips the chooser; if that app is absent, a long
	 * toast is shown.
	 */
	public static void inviteViaFacebook(Context context, String content) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, content);
		intent.setPackage("com.facebook.katana");
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ne) {
			Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
		}
	}

	public static void inviteViaTwitter(Context context, String content) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		// The content is URI-encoded into the text query parameter, so spaces and '&' don't split
		// or cut the message.
		intent.setData(Uri.parse("http://twitter.com/intent/tweet?text=" + Uri.encode(content)));
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException ne) {
			Toast.makeText(context, R.string.application_not_found, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Does nothing when context is null. Otherwise it fills the subject and body from string
	 * resources with the device model, OS version, app version and the id from
	 * CommonServiceLocator.
	 */
	public static void sendContactUsEmail(Context context) {

		if (context != null) {
			final String phone_model = Build.MODEL;
			final String OS = "Android OS";
			// For example, RELEASE "13" with SDK_INT 33 gives "13 (API 33)".
			final String OS_version = Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
			String app_version = "";
			final String cust_code = CommonServiceLocator.getInstance().getUcid();

			// If the version lookup fails, app_version stays empty and the mail is still composed.
			try {
				PackageInfo version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				app_version = version.versionName;
			} catch (android.content.pm.PackageManager.NameNotFoundException ne) {
				ne.printStackTrace();
			}

			Intent mailer = new Intent(android.content.Intent.ACTION_SEND);
			mailer.setType("message/rfc822");
			mailer.putExtra(Intent.EXTRA_EMAIL, new String[] { context.getString(R.string.l_about_contact_email) });
			mailer.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.l_about_contact_subject, app_version));
			// These arguments fill the body resource's placeholders by position, so their order
			// must match that string.
			mailer.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.l_about_contact_body,
					phone_model,
					OS,
					OS_version,
					app_version,
					cust_code));

			context.startActivity(Intent.createChooser(mailer, context.getString(R.string.l_common_send_email_title)));
		}
	}
}
