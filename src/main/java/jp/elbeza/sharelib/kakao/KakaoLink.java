/*
 * BuilderV2 collects the message, app fields, encoding and metadata, and build URL-encodes them
 * into the query of the link URI, wrapped in a VIEW intent. Before starting getIntent, a caller
 * asks isAvailable whether any activity takes that intent.
 */
package jp.elbeza.sharelib.kakao;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A KakaoLink v2 "app link": a VIEW intent on a kakaolink:// URI that KakaoTalk opens to send a
 * message with links back to this app.
 */
public class KakaoLink {

	private static final String KAKAOLINK_URI = "kakaolink://sendurl";
	private static final String API_VERSION = "2.0";
	private static final String LINK_TYPE_APP = "app";

	private Context context;
	private Intent intent;

	/**
	 * Private, so instances come only from BuilderV2.build.
	 */
	private KakaoLink(Context context, Uri uri) {
		this.context = context;
		this.intent = new Intent(Intent.ACTION_VIEW, uri);
	}

	/**
	 * True if an installed app (KakaoTalk) handles the link.
	 */
	public boolean isAvailable() {
		// MATCH_DEFAULT_ONLY counts only activities whose filter has CATEGORY_DEFAULT, which are
		// the ones startActivity can reach with this implicit intent.
		return !context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).isEmpty();
	}

	/**
	 * The same Intent instance is returned on every call, so a caller's changes to it show in
	 * later calls.
	 */
	public Intent getIntent() {
		return intent;
	}

	/**
	 * Builds the link URI: msg, appid, appver, appname, encoding, apiver, type and metainfo (the
	 * metadata maps as a JSON array), each value URL-encoded with the given encoding.
	 */
	public static class BuilderV2 {

		private Context context;
		private String appId;
		private String appName;
		private String appVersion;
		private String encoding;
		private String message;
		private ArrayList<Map<String, String>> metadata;

		public BuilderV2(Context context) {
			this.context = context;
		}

		public BuilderV2 setAppId(String appId) {
			this.appId = appId;
			return this;
		}

		public BuilderV2 setAppName(String appName) {
			this.appName = appName;
			return this;
		}

		public BuilderV2 setAppVersion(String appVersion) {
			this.appVersion = appVersion;
			return this;
		}

		public BuilderV2 setEncoding(String encoding) {
			this.encoding = encoding;
			return this;
		}

		public BuilderV2 setMessage(String message) {
			this.message = message;
			return this;
		}

		public BuilderV2 setMetadata(ArrayList<Map<String, String>> metadata) {
			this.metadata = metadata;
			return this;
		}

		/**
		 * Every field must be set. A null metadata list or a null string throws
		 * NullPointerException here, and an encoding name the platform doesn't know throws
		 * UnsupportedEncodingException.
		 */
		public KakaoLink build() throws UnsupportedEncodingException {
			JSONArray metainfo = new JSONArray();
			for (Map<String, String> meta : metadata) {
				// Each map becomes one JSON object, so two maps give an array of two objects, such
				// as [{"k":"v"},{"k":"w"}].
				metainfo.put(new JSONObject(meta));
			}

			StringBuilder sb = new StringBuilder(KAKAOLINK_URI);
			sb.append("?msg=").append(URLEncoder.encode(message, encoding));
			sb.append("&appid=").append(URLEncoder.encode(appId, encoding));
			sb.append("&appver=").append(URLEncoder.encode(appVersion, encoding));
			sb.append("&appname=").append(URLEncoder.encode(appName, encoding));
			// The encoding name itself is also sent, encoded with itself.
			sb.append("&encoding=").append(URLEncoder.encode(encoding, encoding));
			// apiver and type are appended unencoded; neither constant has characters that need
			// escaping.
			sb.append("&apiver=").append(API_VERSION);
			sb.append("&type=").append(LINK_TYPE_APP);
			sb.append("&metainfo=").append(URLEncoder.encode(metainfo.toString(), encoding));

			return new KakaoLink(context, Uri.parse(sb.toString()));
		}
	}
}
