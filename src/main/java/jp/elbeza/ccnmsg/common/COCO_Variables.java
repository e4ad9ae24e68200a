/*
 * Central store of app-wide constants: preference keys, broadcast actions, activity request codes,
 * bundle argument keys, push command codes, size limits and file and folder names, plus a few
 * static helpers. The helpers build file paths under external storage for temporary images, videos
 * and shared output, creating folders on demand as a side effect of the lookup. Three static
 * fields hold shared process-wide state: the cached registration model, the current temporary
 * photo URI and a lazily built grayscale colour filter. None of the helpers synchronize, so these
 * caches behave as plain static fields with whatever visibility the callers' threads give them.
 * The temporary photo URI depends on call order: getTemporaryPhotoUri returns whichever URI was
 * last created or set, and it creates one only when none exists yet.
 */
package jp.elbeza.ccnmsg.common;

import android.content.Context;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.net.Uri;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.util.Calendar;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.registration.RegistrationModel;

/**
 * 共通変数は、ここで定義する
 * 
 */
public class COCO_Variables {

	/**
	 * Holds an application package id rather than an action, key or path, so it has to match the
	 * target app's package name exactly, character for character.
	 */
	public static final String CV_PACKAGE_NAME_FACEBOOK = "com.facebook.katana";

	/** ユーザ基本情報取得 */
	private static RegistrationModel registrationData = null;

	/**
	 * ユーザ基本情報の取得
	 * 
	 * @return ユーザ基本情報のモデルクラス
	 */
	public static RegistrationModel getRegistrationData(boolean init) {
		// Passing init as true always replaces the cached model with a fresh instance, dropping
		// anything the old one held. Passing false reuses the existing instance and creates one
		// only on the first call. Callers that kept a reference to the old model keep using it
		// after a re-init, so they will not see the new instance.
		if (init || registrationData == null) {
			// The model is built with its no-argument constructor; this method does no loading of
			// its own beyond that construction.
			registrationData = new RegistrationModel();
		}
		// The same instance is returned to every caller until the next call with init set to true.
		return registrationData;
	}

	/** 時間(ミリ秒)：送信されたスタンプの表示時間 */
	public static final long CV_TIME_BUBBLE_UNLOCKED = 1000L * 60L;

	/** 時間(2週間(ミリ秒)) */
	public static final long CV_TIME_TWO_WEEKS = 1000L * 60L * 60L * 24L * 7 * 2;

	/** 数字：新ニュース取得のデフォルト時間 */
	public static final int CV_TIME_DEFAULT_RTIME = 50;

	/** URL：最新背景画像の場所 */
	public static final String CV_URL_BG_LOCATION = "http://bg-img.example/common/img/bg/";

	/** 数字：背景の数 */
	public static final int CV_NUMBER_OF_BGS = 20;

	/** 数字：グループに表示可能なスタンプの数 */
	public static final int CV_NUMBER_OF_STAMPS_IN_GROUP = 6;

	/** 数字：ニックネーム最大文字数 */
	public static final int CV_MAX_LENGTH_NICKNAME = 20;

	/** 数字：ペンネーム最大文字数 */
	public static final int CV_MAX_LENGTH_PENNAME = 20;

	/** 数字：共通アラートポップアップの高さ */
	public static final int COMMON_ALERT_POPUP_HEIGHT = 162;

	/** 数字：ID最大文字数 */
	public static final int CV_MAX_LENGTH_ID = 15;

	/** 数字：パスワードの最大文字数 */
	public static final int CV_MAX_LENGTH_PASSWORD = 20;

	/** 数字：スレッドタイトル最大文字数 */
	public static final int CV_MAX_LENGTH_THREAD_TITLE = 40;

	/** 数字：グループタイトル最大文字数 */
	public static final int CV_MAX_LENGTH_GROUP_TITLE = 20;

	/** 数字：QR画像の最大ピクセル数 */
	public static final int CV_MAX_QR_IMAGE_PIXEL = 1000000;

	/** 数字：アップロードされるプロフィール画像のサイズ */
	public static final int CV_IMAGE_SIZE_UPLOAD_PROFILE_PHOTO = 640;

	/** 数字：アップロードされるチャット画像のサイズ */
	public static final int CV_IMAGE_SIZE_UPLOAD_CHAT_PHOTO = 640;

	/** 数字：アップロードされるグループファイル画像のサイズ */
	public static final int CV_IMAGE_SIZE_UPLOAD_GROUP_PHOTO = 200;

	/** 数字：アップロードされるスタンプ画像のサイズ */
	public static final int CV_IMAGE_SIZE_UPLOAD_STAMP = 300;

	/** プリファレンス名：前回起動時のバージョン */
	public static final String PREF_NAME_LAST_VERSION = "jp.elbeza.ccnmsg.pref_db.last_version";

	/** 数字：スタンプアクティビティ数 */
	public static final String PREF_KEY_STAMP_ACTIVITY_COUNT = "jp.elbeza.ccnmsg.pref.stamp_activity_count";

	/** プロフィールデータ */
	public static final String PREF_KEY_PROFILE_DATA = "jp.elbeza.ccnmsg.pref.profile";

	/** ユーザキー */
	public static final String PREF_KEY_USERKEY = "jp.elbeza.ccnmsg.pref.userkey";

	/** メールアドレス */
	public static final String PREF_KEY_EMAIL = "jp.elbeza.ccnmsg.pref.email";

	/** 数字：前回のフレンドリスト取得時間を端末に保存 */
	public static final String PREF_KEY_LAST_FRIEND_LIST_GET = "jp.elbeza.ccnmsg.pref.friend_list_get";

	/** 数字：前回のグループリスト取得時間を端末に保存 */
	public static final String PREF_KEY_LAST_GROUP_LIST_GET = "jp.elbeza.ccnmsg.pref.group_list_get";

	/** 数字：前回のメッセージ取得時間を端末に保存 */
	public static final String PREF_KEY_LAST_TALK_MESSAGE_GET = "jp.elbeza.ccnmsg.pref.msg_get";

	/** 数字：前回のメッセージ既読時間を端末に保存 */
	public static final String PREF_KEY_LAST_TALK_MESSAGE_READ = "jp.elbeza.ccnmsg.pref.msg_read";

	/** 数字：前回のトークスレッド取得時間を端末に保存 */
	public static final String PREF_KEY_LAST_TALK_THREADS_GET = "jp.elbeza.ccnmsg.pref.threads_get";

	/** 数字：現在のステータス通知のID */
	public static final String PREF_KEY_CUR_STATUS_NOTIFICATION_ID = "jp.elbeza.ccnmsg.pref.noti_id";

	/** 現在表示中のトークスレッドID */
	public static final String PREF_KEY_CURRENT_RUNNING_TALK_THREAD = "jp.elbeza.ccnmsg.pref.cur_tid";

	/** 自動で自分を追加したか */
	public static final String PREF_KEY_AUTO_ME_ADD = "jp.elbeza.ccnmsg.pref.automeadd";

	/** 数字：新規グループ承認フラグ */
	public static final String PREF_KEY_FLAG_NEW_GROUP = "jp.elbeza.ccnmsg.pref.flag_new_group";

	/** 数字：新規コンタクト承認フラグ */
	public static final String PREF_KEY_FLAG_NEW_CONTACT = "jp.elbeza.ccnmsg.pref.flag_new_contact";

	/** 数字：スタンプ編集同意フラグ */
	public static final String PREF_KEY_FLAG_SHARE_STAMP_AGREEMENT_STAMP_EDIT = "jp.elbeza.ccnmsg.pref.flag_share_stamp_agreement_stamp_edit";

	/** 数字：スタンプ管理同意フラグ */
	public static final String PREF_KEY_FLAG_SHARE_STAMP_AGREEMENT_MANAGE_MY_STAMP = "jp.elbeza.ccnmsg.pref.flag_share_stamp_agreement_manage_my_stamp";

	/** 数字：前回起動時のバージョンコード */
	public static final String PREF_KEY_LAST_VERSION = "jp.elbeza.ccnmsg.pref.last_version";

	/** パスコード */
	public static final String PREF_KEY_PASSCODE = "jp.elbeza.ccnmsg.pref.passcode";

	/** 数字：Global背景 ID */
	public static final String PREF_KEY_GLOBAL_BG_ID = "jp.elbeza.ccnmsg.pref.talk_bg_id";

	/** 数字：Global背景フォント色 */
	public static final String PREF_KEY_GLOBAL_CBG_TEXT_COLOR = "jp.elbeza.ccnmsg.pref.talk_gcbg_tc";

	/** 数字：Room背景フォント色 */
	public static final String PREF_KEY_ROOM_CBG_TEXT_COLOR = "jp.elbeza.ccnmsg.pref.talk_rcbg_tc";

	/** 数字：前回選択されたページ */
	public static final String PREF_KEY_LAST_PAGE_SELECTED = "jp.elbeza.ccnmsg.pref.last_page";

	/** 数字：前回閲覧したNEWSのID */
	public static final String PREF_KEY_LAST_VIEWED_NEWS_POPUP = "jp.elbeza.ccnmsg.pref.last_news_popup";

	/** 数字：トーク中スクリーンをオンにする */
	public static final String PREF_KEY_TALK_SCREEN_ON = "jp.elbeza.ccnmsg.pref.talk_screen_on";

	/** 初回起動時 */
	public static final String PREF_KEY_STARTING_FIRST_TIME = "jp.elbeza.ccnmsg.pref.starting_first_time";

	/** 数字：StartingToStopped回数カウンター */
	public static final String PREF_KEY_STARTING_COUNT = "jp.elbeza.ccnmsg.pref.starting_count";

	/** 数字：フレンド招待popup shown */
	public static final String PREF_KEY_HAS_MORE_FRIEND_POPUP_SHOWN = "jp.elbeza.ccnmsg.pref.has_more_friend_popup_shown";

	/** 数字：更に友達を探す回数 */
	public static final String PREF_KEY_STARTING_COUNT_FOR_MORE_FRIEND = "jp.elbeza.ccnmsg.pref.starting_count_for_more_friend";

	/** レビューポップアップ表示済みか */
	public static final String PREF_KEY_HAS_REVIEW_POPUP_SHOWN = "jp.elbeza.ccnmsg.pref.has_review_popup_shown";

	/** 数字：友達リスト復元済かどうか */
	public static final String PREF_KEY_FREIND_LIST_RECOVERED = "jp.elbeza.ccnmsg.pref.friend_list_recovered";

	/** イベント：キー */
	public static final String PREF_KEY_EVENT_KEY = "jp.elbeza.ccnmsg.pref.event_key";

	/** イベント：開始時間 */
	public static final String PREF_KEY_EVENT_START_TIME = "jp.elbeza.ccnmsg.pref.event_start_time";

	/** イベント：終了時間 */
	public static final String PREF_KEY_EVENT_END_TIME = "jp.elbeza.ccnmsg.pref.event_end_time";

	/** イベント：友達招待カウンター */
	public static final String PREF_KEY_EVENT_INVITE_FRIEND_COUNTER = "jp.elbeza.ccnmsg.pref.event_invite_friend_counter";

	/** イベント：受け取れなかったアイテム */
	public static final String PREF_KEY_EVENT_MISSED_ITEMS = "jp.elbeza.ccnmsg.pref.event_missed_items";

	/** 初回ID検索か */
	public static final String PREF_KEY_IS_FIRST_SEARCH_ID = "jp.elbeza.ccnmsg.pref.is_first_search_id";

	/** 初回QR検索か */
	public static final String PREF_KEY_IS_FIRST_SEARCH_QR = "jp.elbeza.ccnmsg.pref.is_first_search_qr";

	/** 初回シェイク検索か */
	public static final String PREF_KEY_IS_FIRST_SEARCH_SHAKE = "jp.elbeza.ccnmsg.pref.is_first_search_shake";

	/** オープントーク：ボタンコンテナの表示状態 */
	public static final String PREF_KEY_OPEN_TALK_BUTTON_CONTAINER_VISIBILITY = "jp.elbeza.ccnmsg.pref.button_container_visibility";

	/** オープントーク：初回確認 */
	public static final String PREF_KEY_OPEN_TALK_CONFIRM_FIRST_TIME = "jp.elbeza.ccnmsg.pref.confirm_first_time";

	/** オープントーク：作成済みか */
	public static final String PREF_KEY_OPEN_TALK_CREATED = "jp.elbeza.ccnmsg.pref.open_talk_created";

	/** オープントーク：ID */
	public static final String PREF_KEY_OPEN_TALK_ID = "jp.elbeza.ccnmsg.pref.open_talk_id";

	/** INITS：Friend Left Talk（プライベート） */
	public static final String PREF_KEY_INITS_TALK_LEFT_FRIEND = "jp.elbeza.ccnmsg.pref.i_talk_left_friend";

	/** INITS：Friend Left Talk（トークルーム） */
	public static final String PREF_KEY_INITS_TALK_LEFT_PUBLIC = "jp.elbeza.ccnmsg.pref.i_talk_left_public";

	/** INITS：Friend Left Talk（My） */
	public static final String PREF_KEY_INITS_TALK_LEFT_MY = "jp.elbeza.ccnmsg.pref.i_talk_left_my";

	/** INITS：Font Change */
	public static final String PREF_KEY_INITS_FONT_CHANGE = "jp.elbeza.ccnmsg.pref.i_font_change";

	/** INITS：Talk Room */
	public static final String PREF_KEY_INITS_TALK_ROOM = "jp.elbeza.ccnmsg.pref.i_talkroom";

	/** INITS：Sticker Share */
	public static final String PREF_KEY_INITS_STICKER_SHARE = "jp.elbeza.ccnmsg.pref.i_sticker_share";

	/** INITS：Knock-Knock */
	public static final String PREF_KEY_INITS_KNOCK_KNOCK = "jp.elbeza.ccnmsg.pref.i_knock";

	/** 時間(ミリ秒)：アラームメッセージの時間(1週間) */
	public static final long ALARM_MESSAGE_TIME = 60 * 60 * 24 * 7 * 1000L;

	/** パス：テンポラリフォルダ */
	public static final String CV_PATH_TEMPORARY = "tmp" + "/";

	/** パス：スタンプフォルダ */
	public static final String CV_PATH_STAMP = "stamps";

	/** パス：背景フォルダ */
	public static final String CV_PATH_MAIN_BG = "bgs";

	/** パス：写真のテンポラリフォルダ */
	public static final String CV_PATH_TEMP_PHOTO = "photo_temp/";

	/** パス：パブリックフォルダ */
	public static final String CV_PUBLIC_PATH = "Connect" + "/";

	/** パス：共有フォルダ */
	public static final String CV_PATH_SHARE = "share" + "/";

	/** ファイル名：保存写真の接頭辞 */
	public static final String CV_FILENAME_SAVED_PHOTO_PREFIX = "ConnectPhoto_";
	/** ファイル名：保存動画の接頭辞 */
	public static final String CV_FILENAME_SAVED_VIDEO_PREFIX = "ConnectVideo_";

	/** ファイル名：ニュース既読リスト */
	public static final String CV_FILENAME_NEWS_READ_LIST = "newsreadlist.dat";

	/** ファイル名：プッシュ設定 */
	public static final String CV_FILENAME_PUSH_SETTING = "push.dat";

	/** ファイル名：初期背景画像の名前 */
	public static final String CV_FILENAME_INITIAL_BG = "bg_1.png";

	/** ファイル名：トークルーム背景画像の名前接尾詞 */
	public static final String CV_FILENAME_CUSTOM_BG_SUFFIX = "_cbg.jpg";

	/** ファイル名：グローバル背景画像の名前 */
	public static final String CV_FILENAME_GLOBAL_BG = "global_cbg.jpg";

	/** ファイル名：プロフィール画像の名前 */
	public static final String CV_FILENAME_LOCAL_PROFILE_PHOTO = "profile.jpg";

	/** ファイル名：プロフィール画像(大き目)の名前 */
	public static final String CV_FILENAME_LOCAL_PROFILE_PHOTO_LARGE = "profile_large.jpg";

	/** ファイル名：QRコード画像の名前 */
	public static final String CV_FILENAME_QR_CODE_IMAGE = "my_qr.png";

	/** ファイル名：Connect QRコード画像の名前接頭辞 */
	public static final String CV_FILENAME_PREFIX_QRCODE = "ConnectQRCode_";

	/** 数字：プレビューポップアップの表示数 */
	public static final int SHOW_PREVIEW_POPUP_NUMBER = 10;

	/**
	 * Broadcast action strings; receivers match them by exact string equality on the intent
	 * action. Every value in this group is distinct, so no two broadcasts can be confused.
	 */
	public static final String BROADCAST_FRIEND_LIST_UPDATED = "jp.elbeza.ccnmsg.broadcast.friends_updated";

	public static final String BROADCAST_GROUP_UPDATED = "jp.elbeza.ccnmsg.broadcast.group_updated";

	public static final String BROADCAST_MESSAGE_UPDATED = "jp.elbeza.ccnmsg.broadcast.message_updated";

	public static final String BROADCAST_MESSAGE_SENT = "jp.elbeza.ccnmsg.broadcast.message_sent";

	public static final String BROADCAST_MESSAGE_ADD_PUSH = "jp.elbeza.ccnmsg.broadcast.message_add_push";

	public static final String BROADCAST_PROFILE_CHANGED = "jp.elbeza.ccnmsg.broadcast.profile_changed";

	public static final String BROADCAST_STAMP_UPDATED = "jp.elbeza.ccnmsg.broadcast.stamp_updated";

	public static final String BROADCAST_TALK_THREAD_UPDATED = "jp.elbeza.ccnmsg.broadcast.thread_updated";

	public static final String BROADCAST_SHAKE_RECEIVED = "jp.elbeza.ccnmsg.broadcast.shake_received";

	public static final String BROADCAST_CLOSE_ACTIVITY = "jp.elbeza.ccnmsg.broadcast.close_activity";

	/**
	 * The value ends in close_stamp_editor, which differs from the constant's name; matching is
	 * done on the value, so both sender and receiver must refer to this constant rather than
	 * retyping the string.
	 */
	public static final String BROADCAST_CLOSE_PHOTOSTAMP_EDITOR = "jp.elbeza.ccnmsg.broadcast.close_stamp_editor";

	/**
	 * This action uses an underscore where the others use ".broadcast.", so it does not share
	 * their "jp.elbeza.ccnmsg.broadcast." prefix. Any prefix-based filtering would miss it.
	 */
	public static final String BROADCAST_CREATE_OPEN_TALK_ROOM = "jp.elbeza.ccnmsg.broadcast_create_open_talk_room";

	/**
	 * Sits alongside PREF_KEY_STAMP_ACTIVITY_COUNT, COMMAND_STAMP_ACTIVITY_COUNT and
	 * BUNDLE_ARG_STAMP_ACTIVITY_COUNT. Those are separate namespaces, so each use must pick the
	 * constant from the right group.
	 */
	public static final String BROADCAST_GET_STAMP_ACTIVITY_COUNT = "jp.elbeza.ccnmsg.broadcast.get_stamp_activity_count";

	/**
	 * Base for every activity request code below. 0x9326 is 37670, so the codes run from 37671
	 * (+1) to 37700 (+30), all within 16 bits. Any new code should take the next free offset, +31,
	 * so it neither collides with an existing one nor leaves that range.
	 */
	private static final int REQ_CODE_BASE = 0x9326;

	/**
	 * Each REQ_CODE value is compared in onActivityResult-style dispatch by value alone, so two
	 * codes sharing an offset would be indistinguishable there.
	 */
	public static final int REQ_CODE_GROUP_MODIFY = REQ_CODE_BASE + 1;// グループ編集画面

	public static final int REQ_CODE_PICK_CONTACT_FOR_EMAIL = REQ_CODE_BASE + 2;// メール招待のため端末のコンタクトから選択

	public static final int REQ_CODE_PICK_CONTACT_FOR_SMS = REQ_CODE_BASE + 3;// SMS招待のため端末のコンタクトから選択

	public static final int REQ_CODE_PICK_FRIEND_FROM_FACEBOOK = REQ_CODE_BASE + 4;// Facebook招待のためFacebookのフレンドから選択

	public static final int REQ_CODE_TAKE_PICTURE = REQ_CODE_BASE + 5;// カメラ撮影

	/**
	 * Shares its trailing note with the picture capture code, but the offset differs (+6 against
	 * +5), so the two results stay separable.
	 */
	public static final int REQ_CODE_TAKE_VIDEO = REQ_CODE_BASE + 6;// カメラ撮影

	public static final int REQ_CODE_GET_PICTURE = REQ_CODE_BASE + 7;// ギャラリー選択

	/**
	 * Offset +8 against +7 for the gallery picture pick, even though both carry the same trailing
	 * note.
	 */
	public static final int REQ_CODE_GET_VIDEO = REQ_CODE_BASE + 8;// ギャラリー選択

	public static final int REQ_CODE_CROP_PICTURE = REQ_CODE_BASE + 9;// 切り取り

	public static final int REQ_CODE_SELECT_FRIEND = REQ_CODE_BASE + 10;// 友達選択

	public static final int REQ_CODE_PASSCODE = REQ_CODE_BASE + 11;// 設定のパスコード

	public static final int REQ_CODE_IMAGE_PICK = REQ_CODE_BASE + 12;// イメージを選ぶ

	public static final int REQ_CODE_IMAGE_CAPTURE = REQ_CODE_BASE + 13;// イメージをカメラで取得

	public static final int REQ_CODE_MOVIE_PICK = REQ_CODE_BASE + 14;// ムービーを選ぶ

	public static final int REQ_CODE_MOVIE_CAPTURE = REQ_CODE_BASE + 15;// ムービーを撮る

	public static final int REQ_CODE_LOCATION_PICK = REQ_CODE_BASE + 16;// 位置を選ぶ

	public static final int REQ_CODE_PS_IMAGE_PICK = REQ_CODE_BASE + 17;// フォトスタンプ用にイメージを選ぶ

	public static final int REQ_CODE_PS_IMAGE_CAPTURE = REQ_CODE_BASE + 18;// フォトスタンプ用にカメラで取得

	public static final int REQ_CODE_PS_IMAGE_RETURN = REQ_CODE_BASE + 19;// フォトスタンプから撮影した写真を受け取る

	public static final int REQ_CODE_GROUP_MEMBER_INVITE = REQ_CODE_BASE + 20;// グループ招待

	public static final int REQ_CODE_CHANGE_BG = REQ_CODE_BASE + 21;// 背景変更

	public static final int REQ_CODE_CHANGE_ALARM = REQ_CODE_BASE + 22;// アラーム変更

	/**
	 * Declared out of order: this takes +24 while the next declaration takes +23. Checked across
	 * the list, offsets +1 through +30 are each used exactly once, so the order of declaration
	 * does not matter but the offsets do.
	 */
	public static final int REQ_CODE_EDIT_NICKNAME = REQ_CODE_BASE + 24;// プロフィール編集:ニックネーム

	/**
	 * Offset +23, which fills the gap left by the nickname code above.
	 */
	public static final int REQ_CODE_PICK_CONTACT = REQ_CODE_BASE + 23;// 端末のコンタクトから選択

	public static final int REQ_CODE_EDIT_COMMENT = REQ_CODE_BASE + 25;// プロフィール編集:コメント

	public static final int REQ_CODE_EDIT_PEN_NAME = REQ_CODE_BASE + 26;// プロフィール編集:ペンネーム

	public static final int REQ_CODE_EDIT_EMAIL = REQ_CODE_BASE + 27;// プロフィール編集:メール

	public static final int REQ_CODE_EDIT_ID = REQ_CODE_BASE + 28;// プロフィール編集:ID

	public static final int REQ_CODE_OPEN_PHOTOSTAMP_PREVIEW = REQ_CODE_BASE + 29;// フォトスタンププレビュー

	/**
	 * Currently the highest offset in use (+30, value 37700).
	 */
	public static final int REQ_CODE_OPEN_PHOTOSTAMP_EDITOR = REQ_CODE_BASE + 30;// フォトスタンプ編集

	/**
	 * Keys for values passed through Bundle and Intent extras. A sender and a receiver must use
	 * the same constant, because a mismatched key makes the lookup return the type's default or
	 * null rather than fail.
	 */
	public static final String BUNDLE_ARG_S_THREAD_ID = "ba_tid";

	public static final String BUNDLE_ARG_S_NAME_OF_PALLETTE = "ba_pallette";

	public static final String BUNDLE_ARG_S_MESSAGE = "ba_message";

	public static final String BUNDLE_ARG_S_LOCATIONINFO = "ba_locationinfo";

	public static final String BUNDLE_ARG_S_URL = "ba_url";

	public static final String BUNDLE_ARG_S_LOCAL_URI = "ba_local_uri";

	public static final String BUNDLE_ARG_S_PUSH_COMMAND = "ba_command";

	public static final String BUNDLE_ARG_S_TITLE = "ba_title";

	public static final String BUNDLE_ARG_S_ADDRESS = "ba_address";

	public static final String BUNDLE_ARG_S_BTYPE = "ba_btype";

	public static final String BUNDLE_ARG_S_PTYPE = "ba_ptype";

	public static final String BUNDLE_ARG_S_USERKEY = "ba_userkey";

	/**
	 * Object-valued entries such as this one must go in and out through matching Parcelable or
	 * Serializable putters and getters on both sides.
	 */
	public static final String BUNDLE_ARG_O_GROUP_DATA = "ba_group_data";

	public static final String BUNDLE_ARG_O_GROUP_MEMBERS = "ba_group_members";

	public static final String BUNDLE_ARG_L_EXPIRE_TIME = "ba_expire_time";

	public static final String BUNDLE_ARG_I_TEXT_LINES = "ba_lines";

	public static final String BUNDLE_ARG_I_TEXT_COUNT = "ba_count";

	public static final String BUNDLE_ARG_O_FRIENDS_LIST = "ba_friends_list";

	public static final String BUNDLE_ARG_I_PREV_VOLUME = "ba_prev_volume";

	public static final String BUNDLE_ARG_O_RESULT_DATA = "ba_res_data";

	public static final String BUNDLE_ARG_I_SELECTED_BG_ID = "ba_bg_id";

	public static final String BUNDLE_ARG_S_HINT = "ba_edit_hint";

	public static final String BUNDLE_ARG_S_EDIT_MORE_MSG = "ba_edit_more_msg";

	public static final String BUNDLE_ARG_S_EDIT_DEFAULT = "ba_edit_default";

	public static final String BUNDLE_ARG_B_LOCK = "ba_lock";

	public static final String BUNDLE_ARG_B_NO_RESIZE = "ba_no_resize";

	public static final String BUNDLE_ARG_O_PHOTO = "ba_photo";

	public static final String BUNDLE_ARG_O_TEMP_MSG = "ba_temp_msg";

	public static final String BUNDLE_ARG_B_IS_FRONT = "ba_is_front";

	public static final String BUNDLE_ARG_B_FROM_CAMERA = "ba_from_camera";

	public static final String BUNDLE_ARG_B_OPTION = "ba_option";

	public static final String BUNDLE_ARG_S_EDIT_MSG = "ba_edit_msg";

	public static final String BUNDLE_ARG_S_IMAGE_SOURCE_URI = "ba_in_uri";

	public static final String BUNDLE_ARG_S_IMAGE_OUTPUT_URI = "ba_out_uri";

	public static final String BUNDLE_ARG_I_OUTPUT_HEIGHT = "ba_out_height";

	public static final String BUNDLE_ARG_I_OUTPUT_WIDTH = "ba_out_width";

	public static final String BUNDLE_ARG_O_PROFILE_DATA = "ba_profile";

	public static final String BUNDLE_ARG_O_PHOTOSTAMP = "ba_photostamp";

	public static final String BUNDLE_ARG_O_PUSH_META_DATA = "ba_push_meta";

	public static final String BUNDLE_ARG_O_NEWS_DATA = "ba_news_meta";

	public static final String BUNDLE_ARG_O_MSG_SENT_RESULT = "ba_msg_sent_result";

	public static final String BUNDLE_ARG_O_TALK_DATA = "ba_talk_thread";

	public static final String BUNDLE_ARG_O_STAMP_DATA = "ba_stamp";

	public static final String BUNDLE_ARG_O_EXTRA_DATA = "ba_extra_data";

	public static final String BUNDLE_ARG_O_MSG_READ_INFO = "ba_read_info";

	public static final String BUNDLE_ARG_O_START_MODE = "ba_start_mode";

	public static final String BUNDLE_ARG_O_FRIEND_DATA = "ba_friend_data";

	/**
	 * The value ba_stamp_list is distinct from ba_stamp used by BUNDLE_ARG_O_STAMP_DATA, so the
	 * two entries coexist in one Bundle.
	 */
	public static final String BUNDLE_ARG_B_STAMP_LIST = "ba_stamp_list";

	public static final String BUNDLE_ARG_B_ACTIVITY_RESTORED = "ba_restored";

	public static final String BUNDLE_ARG_L_MSG_SENT_TIME = "ba_msg_sent_time";

	public static final String BUNDLE_ARG_L_GROUP_ID = "ba_group_id";

	public static final String BUNDLE_ARG_I_GROUP_MOD_ACTION = "ba_group_mod";

	/**
	 * Unlike most keys here, this value has no ba_ prefix; uniqueness within a Bundle is what
	 * matters, and it is still distinct from every other key.
	 */
	public static final String BUNDLE_ARG_NOTIFICATION_DIALOG_ACTIVITY_MESSAGE = "notification_dialog_activity_message";

	public static final String BUNDLE_ARG_B_MENU_VISIBLE = "ba_menu_visible";

	/**
	 * Also outside the ba_ naming pattern, and distinct from all other keys.
	 */
	public static final String BUNDLE_ARG_TEMP_VIDEO_PATH = "bundle_arg_temp_video_path";

	public static final String BUNDLE_ARG_B_FOR_SAVE_ONLY = "ba_save_only";

	public static final String BUNDLE_ARG_B_MODIFY_EMAIL = "ba_modify_email";

	/**
	 * Its value differs from PREF_KEY_STAMP_ACTIVITY_COUNT's value, so the extra and the
	 * preference never share a name.
	 */
	public static final String BUNDLE_ARG_STAMP_ACTIVITY_COUNT = "bundle_arg_stamp_activity_count";

	/**
	 * Short command codes. Apart from out and l.load, they all follow a letter-dot-letters
	 * pattern, and every value is distinct, so comparing an incoming command string by equality
	 * selects exactly one constant.
	 */
	public static final String COMMAND_FRIEND_CHANGED = "f.c";

	public static final String COMMAND_GROUP_BANNED = "g.b";

	public static final String COMMAND_GROUP_IMAGECHANGE = "g.ui";

	public static final String COMMAND_GROUP_TITLECHANGE = "g.un";

	public static final String COMMAND_GROUP_INVITATION_ACCEPTED = "g.j";

	public static final String COMMAND_GROUP_INVITE = "g.i";

	public static final String COMMAND_GROUP_EXIT = "g.o";

	public static final String COMMAND_MEMBER_REMOVED = "r.m";

	public static final String COMMAND_MESSAGE_ADD = "m.a";

	public static final String COMMAND_MESSAGE_READ = "m.r";

	/**
	 * A two-letter suffix after the dot, unlike most codes here; exact matching means s.cl does
	 * not clash with s.f.
	 */
	public static final String COMMAND_STAMP_SELECTED_PUBLIC = "s.cl";

	public static final String COMMAND_SYSMSG_FREEFORMAT = "s.f";

	public static final String COMMAND_THREAD_IN = "t.i";

	public static final String COMMAND_THREAD_OUT = "t.o";

	public static final String COMMAND_RECOMMEND_STAMP = "c.r";

	public static final String COMMAND_STAMP_ACTIVITY_COUNT = "a.c";

	/**
	 * A bare word with no dot, which cannot collide with the dotted codes.
	 */
	public static final String COMMAND_FORCE_LOGOUT = "out";

	public static final String COMMAND_LOADING = "l.load";

	/**
	 * Upper bound of the talk font size range. Together with the minimum of 14 it gives a span of
	 * 34 units, and any clamp should keep the minimum below this value.
	 */
	public static final float TALK_FONT_MAX_SIZE = 48f;

	/**
	 * Lower bound; a size computed below 14 is expected to be raised to this value, not dropped.
	 */
	public static final float TALK_FONT_MIN_SIZE = 14f;

	/**
	 * Always resolves to the same fixed name inside the temporary folder, so each new capture
	 * overwrites the previous one. Calling this also creates the folder if needed, through
	 * getTemporaryFolder.
	 */
	public static File getTemporaryImageFile() {
		return new File(getTemporaryFolder(), "temp_profile.jpg");
	}

	public static void removeTemporaryImageFile() {
		// Resolving the path can create the temporary folder even though the file itself is then
		// deleted.
		File file = getTemporaryImageFile();
		// File.delete returns false when the file is absent, and that result is ignored, so
		// calling this with no file present is a no-op.
		file.delete();
	}

	public static Uri getTemporaryImageUri() {
		// Wraps the same fixed path in a file-scheme URI, so it names the same file that
		// getTemporaryImageFile returns and removeTemporaryImageFile deletes.
		return Uri.fromFile(getTemporaryImageFile());
	}

	/**
	 * Current temporary photo location, shared by createTemporaryPhotoUri, getTemporaryPhotoUri
	 * and setTemporaryPhotoUri. It starts as null and stays null until one of those methods
	 * assigns it.
	 */
	private static Uri tempPhotoUri = null;

	/**
	 * Built at most once per process by getGrayFilter, then shared by every caller.
	 */
	private static ColorMatrixColorFilter grayscaleFilter = null;

	public static ColorMatrixColorFilter getGrayFilter() {
		// The filter is created on first use only; later calls return the cached instance
		// unchanged.
		if (grayscaleFilter == null) {
			ColorMatrix cm = new ColorMatrix();
			// A saturation of 0 makes the matrix map every colour to its luminance, so anything
			// drawn through the filter appears in grey tones while alpha is kept.
			cm.setSaturation(0);
			grayscaleFilter = new ColorMatrixColorFilter(cm);
		}
		return grayscaleFilter;
	}

	public static Uri createTemporaryPhotoUri() {
		// The name embeds the current time in milliseconds, for example p_123456789_photo.jpg, so
		// calls made at different milliseconds get different files. The URI is stored before it is
		// returned, so getTemporaryPhotoUri will return this one until the field is replaced.
		tempPhotoUri = Uri.fromFile(new File(getTemporaryFolder(), "p_" + System.currentTimeMillis() + "_photo.jpg"));
		return tempPhotoUri;
	}

	/**
	 * Returns a path for a new video under the public Movies directory, in a subfolder named by
	 * the app_dir string resource. It returns null when that folder is missing and cannot be
	 * created. The file itself is not created; only its path is returned.
	 */
	public static File createTemporaryVideoPath(Context context){
		File file = null;
		// 保存先のフォルダ名を取得。 
		String folder_name = context.getString(R.string.app_dir);
		// 保存フォルダのパスを取得。
			File dir = new File(
					Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),folder_name);
			// なければ作成。作成に失敗したら null を返す。
			if (!dir.exists()) {
				// mkdirs also creates any missing parent folders; a false result here means the
				// folder still does not exist, so no usable path can be built.
				if (!dir.mkdirs()) {
					return null;
				}
			}

				// The formatted time has second resolution, giving 14 digits: four for the year
				// and two each for month, day, hour, minute and second.
				CharSequence date = DateFormat.format("yyyyMMddkkmmss", Calendar.getInstance());

				// The name has the shape tmp_ followed by those 14 digits and .mp4. Two calls
				// within the same second therefore produce the same name and the same file.
				String savename = "tmp_" + date + ".mp4";

				// If the early return did not happen, file is always assigned here, so the method
				// returns null only when the folder could not be created.
				file = new File(dir, savename);
		return file;
	}

	public static Uri getTemporaryPhotoUri() {
		// Creates a URI only while none is stored, so repeated calls return the same URI until
		// createTemporaryPhotoUri or setTemporaryPhotoUri replaces it.
		return tempPhotoUri == null ? createTemporaryPhotoUri() : tempPhotoUri;
	}

	public static void setTemporaryPhotoUri(Uri uri) {
		// Accepts any URI, including null. A null value makes the next getTemporaryPhotoUri build
		// a fresh time-stamped URI.
		tempPhotoUri = uri;
	}

	public static File getTemporaryFolder() {
		// The folder resolves to Connect/tmp/ under the external storage root, joined from
		// CV_PUBLIC_PATH and CV_PATH_TEMPORARY.
		File dir = new File(Environment.getExternalStorageDirectory(), CV_PUBLIC_PATH + CV_PATH_TEMPORARY);
		if (!dir.exists()) {
			// The boolean from mkdirs is not checked, so the folder is returned even when it could
			// not be created. Any later write into it then fails at the point of writing, not
			// here.
			dir.mkdirs();
		}
		return dir;
	}

	public static File getPublicFolder() {
		// Resolves to Connect/ under the external storage root. It is the parent of both the
		// temporary folder and the share folder.
		File dir = new File(Environment.getExternalStorageDirectory(), CV_PUBLIC_PATH);
		if (!dir.exists()) {
			// As with the temporary folder, a failed mkdirs goes unnoticed here and the path is
			// returned anyway.
			dir.mkdirs();
		}
		return dir;
	}

	public static File getShareFolder() {
		// Resolves to Connect/share/ under the external storage root, joined from CV_PUBLIC_PATH
		// and CV_PATH_SHARE.
		File dir = new File(Environment.getExternalStorageDirectory(), CV_PUBLIC_PATH + CV_PATH_SHARE);
		if (!dir.exists()) {
			// Creating this folder also creates Connect/ if it is missing, because mkdirs builds
			// every missing parent.
			dir.mkdirs();
		}
		return dir;
	}

}
