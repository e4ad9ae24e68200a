/*
 * Plain holders for FAQ data: a list of entries with a hasnext flag, and categories, each with an
 * id, title and entry list.
 */
package jp.elbeza.ccnmsg.service.setting;

import java.util.ArrayList;

public class FaqData {
	
	public ArrayList<FaqModel> faqlist;
	public boolean hasnext;
	
	public static class FaqModel{
		public long faqid;
		public String category;
		public String title;
		public String content;
		public boolean opened;
	}
	
	public static class FaqCategoryModel{
		public long id;
		public String title;
		public ArrayList<FaqModel> faqs;
	}

}
