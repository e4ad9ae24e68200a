/*
 * Base adapter that filters rows by a search string; subclasses test each row with isVisible.
 */
package jp.elbeza.ccnmsg.activity.simplelist;

import android.widget.BaseAdapter;

import jp.elbeza.ccnmsg.utility.KoreanChosungSearchUtility;

public abstract class SearchableAdapter extends BaseAdapter {	

	protected String searchString;

	public void setSearchString(String searchString)
	{
		this.searchString = searchString;		
		notifyDataSetChanged();
	}

	/**
	 * A null search string shows everything; otherwise a substring or Korean initial-consonant
	 * match.
	 */
	public boolean isVisible(String searchTarget){
		return searchString == null || 
				searchTarget.contains(searchString) || 
				KoreanChosungSearchUtility.matchString(searchTarget, searchString);	
	}
}
