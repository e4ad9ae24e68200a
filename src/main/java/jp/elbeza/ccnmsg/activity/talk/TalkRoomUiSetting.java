/*
 * Parses two XML resources into in-memory lists held by one shared instance: theme entries from
 * bg_theme tags and background entries from bg tags. Each public lookup first makes sure its list
 * is loaded, then searches it by id or by position. A failure while loading is printed and turned
 * into a null return. A background entry's theme_id can be passed to getBubbleColorTheme, and its
 * id also yields the image and thumbnail file names.
 */
package jp.elbeza.ccnmsg.activity.talk;

import android.content.Context;
import android.content.res.XmlResourceParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import jp.elbeza.ccnmsg.R;

import org.xmlpull.v1.XmlPullParserException;

/**
 * 会話の詳細情報のUI関連のデータを提供
 */
public class TalkRoomUiSetting
{
	/** シングルトンインスタンス */
	private static final TalkRoomUiSetting instance = new TalkRoomUiSetting();


	/**
	 * 会話の背景リスト
	 * 背景画像の色や文字の色などの色々の設定やデータ
	 */
	private ArrayList<BubbleColorTheme> settings = null;

	/**
	 * Background entries from the bg tags; stays null until getBgList first succeeds, then is
	 * reused by every later call.
	 */
	private ArrayList<BgListItem> bg_list = null;

	/**
	 * Private, so the static field is the only instance.
	 */
	private TalkRoomUiSetting(){}

	public static TalkRoomUiSetting getInstance()
	{
		return instance;
	}

	/**
	 * Names come back in XML order, so position i matches getBubbleColorThemeByIndex(context, i);
	 * an entry is null when its tag had no usable name resource.
	 */
	public String[] getBubbleColorThemeNames(Context context)
	{
		try
		{
			this.loadSettingXml(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		String[] result = new String[settings.size()];

		for (int i = 0; i < this.settings.size(); i++)
		{
			BubbleColorTheme th = this.settings.get(i);
			result[i] = th.name;
		}

		return result;
	}

	/**
	 * Linear search by the value read from the id attribute; returns the first match, or null when
	 * none matches or loading failed. For example, themes with ids 5 and 7 and theme 7 give the
	 * second entry.
	 */
	public BubbleColorTheme getBubbleColorTheme(Context context, int theme)
	{
		try
		{
			this.loadSettingXml(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		BubbleColorTheme set = null;

		Iterator<BubbleColorTheme> iterator = this.settings.iterator();
		while(iterator.hasNext())
		{
			set = iterator.next();
			// The else clears set so that running off the end without a match returns null rather
			// than the last entry seen.
			if (set.id == theme) break;
			else set = null;
		}

		return set;
	}

	public BubbleColorTheme getBubbleColorThemeByIndex(Context context, int index)
	{
		try
		{
			this.loadSettingXml(context);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}

		BubbleColorTheme set = null;

		// An index at or past the list size gives null.
		if (this.settings.size() > index)
		{
			set = this.settings.get(index);
		}

		return set;
	}

	private void loadSettingXml(Context context)
			throws XmlPullParserException, IOException
	{
		// Parses only while settings is still null, so the resource is read once for this shared
		// instance and later calls reuse the list.
		if (this.settings == null)
		{
			this.settings = new ArrayList<BubbleColorTheme>();

			XmlResourceParser parser = context.getResources().getXml(R.xml.talk_bg_theme);

			int type = parser.getEventType();
			while (type != XmlResourceParser.END_DOCUMENT)
			{
				// Only start tags named bg_theme create entries; every other event just advances
				// the parser.
				if (type == XmlResourceParser.START_TAG && parser.getName().contentEquals("bg_theme"))
				{
					BubbleColorTheme set = new BubbleColorTheme();
					// id, disp_m and disp_o are read as resource references with -1 when absent,
					// while the fields below are read as plain ints defaulting to 0.
					set.id = parser.getAttributeResourceValue(null, "id", -1);

					int name_id = parser.getAttributeResourceValue(null, "name", 0);
					// The name stays null unless the attribute is a resource reference above zero.
					if (name_id > 0)
						set.name = context.getString(name_id);

					set.disp_m = parser.getAttributeResourceValue(null, "disp_m", -1);
					set.disp_o = parser.getAttributeResourceValue(null, "disp_o", -1);

					set.name_c_m = parser.getAttributeIntValue(null, "name_c_m", 0);
					set.name_c_o = parser.getAttributeIntValue(null, "name_c_o", 0);
					set.name_s_m = parser.getAttributeIntValue(null, "name_s_m", 0);
					set.name_s_o = parser.getAttributeIntValue(null, "name_s_o", 0);
					set.text_m = parser.getAttributeIntValue(null, "text_m", 0);
					set.text_o = parser.getAttributeIntValue(null, "text_o", 0);

					this.settings.add(set);
				}

				// The event type is re-read after each step; the loop ends at END_DOCUMENT.
				parser.next();
				type = parser.getEventType();
			}

			parser.close();
		}
	}

	/**
	 * Cached after the first successful parse; on an exception the trace is printed and null
	 * returned.
	 */
	public ArrayList<BgListItem> getBgList(Context context)
	{
		if (this.bg_list != null) return bg_list;

		try
		{
			XmlResourceParser parser = context.getResources().getXml(R.xml.talk_bg_list);

			int type = parser.getEventType();
			this.bg_list = new ArrayList<BgListItem>();

			while (type != XmlResourceParser.END_DOCUMENT)
			{
				if (type == XmlResourceParser.START_TAG && parser.getName().contentEquals("bg"))
				{
					BgListItem bg = new BgListItem();
					bg.id = parser.getAttributeIntValue(null, "id", -1);
					bg.theme_id = parser.getAttributeResourceValue(null, "theme", -1);

					this.bg_list.add(bg);
				}

				parser.next();
				type = parser.getEventType();
			}

			parser.close();

			return this.bg_list;
		}
		catch (Exception e) { e.printStackTrace(); return null; }
	}

	/**
	 * Returns the first entry whose id equals bg_id, or null when the list could not be loaded or
	 * no entry matches.
	 */
	public BgListItem getBgData(Context context, int bg_id)
	{
		ArrayList<BgListItem> list = this.getBgList(context);
		if (list == null) return null;

		Iterator<BgListItem> iterator = list.iterator();
		BgListItem item = null;

		while (iterator.hasNext())
		{
			item = iterator.next();
			if (item.id == bg_id) return item;
		}

		return null;
	}

	/**
	 * 会話の背景のvoを表す構造体
	 */
	public static class BgListItem
	{
		/** 画像ID */
		public int id;

		/** テーマID */
		public int theme_id;

		/**
		 * 背景画像のファイル名を取得
		 * @return ファイル名
		 */
		public String getFullname()
		{
			// For example, id 3 gives "bg_3.png".
			return String.format("bg_%d.png", this.id);
		}

		/**
		 * サムネのファイル名を取得
		 * @return ファイル名
		 */
		public String getThumbname()
		{
			return String.format("bg_thumb_%d.png", this.id);
		}
	}

	/**
	 * 会話部屋の色々の設定やデータを表す構造体
	 */
	public static class BubbleColorTheme
	{
		/* ID */
		public int id;

		/* 名前 テキスト*/
		public String name;

		/** 対象の吹き出し色「自分」*/
		public int disp_m;

		/** 対象の吹き出し色「他人」*/
		public int disp_o;

		/** 対象の名前色「自分」*/
		public int name_c_m;

		/** 対象の名前色「他人」*/
		public int name_c_o;

		/** 対象の影色「自分」*/
		public int name_s_m;

		/** 対象の影色「他人」*/
		public int name_s_o;

		/** 対象の文字色「自分」*/
		public int text_m;

		/** 対象の文字色「他人」*/
		public int text_o;
	}
}
