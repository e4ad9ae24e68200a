/*
 * Shows FAQ entries fetched from the server page by page, grouped by category in an expandable
 * list whose groups are all kept open. onActivityCreated adds a footer and requests the first page
 * with cursor 0. Each successful reply is merged on the UI thread into faqlist by sortByCategory,
 * and the adapter reads faqlist directly. If the reply says more pages exist, tapping the footer
 * requests the next page; otherwise the footer is removed. A failed request is retried up to
 * FETCH_RETRY_COUNT times before a toast is shown, but only while nothing has loaded yet.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.setting.FaqData;
import jp.elbeza.ccnmsg.service.setting.FaqData.FaqCategoryModel;
import jp.elbeza.ccnmsg.service.setting.FaqData.FaqModel;
import jp.elbeza.ccnmsg.service.setting.SettingThread;

public class FragmentHelp extends Fragment{

	/**
	 * Page size sent to the server as "count".
	 */
	private static final int BASE_FAQ_PAGE_COUNT = 30;
	/**
	 * Number of retries allowed for a failed load; retry_count is compared against it.
	 */
	private static final int FETCH_RETRY_COUNT = 3;	
	
	private LinearLayout footer;
	private ExpandableListView i_lst_help_list;
	
	/**
	 * Categories in the order first seen, each holding its FAQs. Stays null until the first
	 * successful page, which the failure path uses to tell whether anything has loaded.
	 */
	private ArrayList<FaqCategoryModel> faqlist = null;
	private FaqListAdapter adapter = null;
	private int retry_count = 0;	
	
    private IFragmentLoadListener mIFragmentLoadListener;
    public static FragmentHelp newInstance(){
    	FragmentHelp frag = new FragmentHelp();
    	return frag;
    }
    
    @Override
    public void onAttach(Activity activity){
    	super.onAttach(activity);
        if( activity instanceof IFragmentLoadListener ){
            mIFragmentLoadListener = (IFragmentLoadListener)activity;
        }
    }

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

		View root = inflater.inflate(R.layout.fragment_help, container, false);		
		
		return root;
	}
	
	@Override
	public void onViewCreated( View view, Bundle savedInstanceState ){
		
		super.onViewCreated(view, savedInstanceState);

		i_lst_help_list = (ExpandableListView)view.findViewById(R.id.i_lst_help_list);
		i_lst_help_list.setEmptyView(view.findViewById(R.id.i_txt_getting_list));
	}
	
	@Override
	public void onActivityCreated( Bundle savedInstanceState ) {
		
		super.onActivityCreated(savedInstanceState);
	
        if( mIFragmentLoadListener != null ){
            mIFragmentLoadListener.onFragmentLoad(this);
        }
        
        createFooter();
        // The footer is attached before any adapter is set, because older platform versions reject
        // addFooterView after setAdapter.
        i_lst_help_list.addFooterView(footer);        
        getFaqFromServer(0);
	}
	
	private void createFooter(){
		
		footer = (LinearLayout)LayoutInflater.from(getActivity()).inflate(R.layout.fragment_help_list_footer, null);
	}
	
	/**
	 * last is the paging cursor sent as "minfaqno": 0 for the first page, otherwise the faqid of
	 * the last entry of the previous page.
	 */
	private void getFaqFromServer(long last){
					
		SettingThread t = new SettingThread("/rpc/setting/faq");
		t.addParam("minfaqno",	last);
		t.addParam("count",		BASE_FAQ_PAGE_COUNT);
		
		// Kept so a retry repeats the same page request.
		final long lastFaqNo = last;
		t.setCompleteListener(new CocoCompleteListener(){

			@Override
			public void onComplete(CocoResultModel result, Object obj) {
				
				if( result.isSuccess() && obj != null ){
					
					final FaqData faqData = (FaqData)obj;									
					Activity activity = getActivity();

					if( activity != null && faqData.faqlist != null ){
						
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								// Runs on the UI thread, so faqlist does not change while the
								// adapter is reading it.
								sortByCategory(faqData.faqlist);
								
								// The adapter is created on the first page only. Later pages just
								// notify it, since it reads the grown faqlist in place.
								if( adapter == null ){
									adapter = new FaqListAdapter();
									i_lst_help_list.setAdapter(adapter);
								}else{
									adapter.notifyDataSetChanged();
								}
								
								if( faqData.hasnext == false ){
									i_lst_help_list.removeFooterView(footer);
								}else{
									footer.setOnClickListener(new View.OnClickListener(){
										@Override
										public void onClick( View v ) {
													
											// The next cursor is the faqid of the last entry in
											// this reply; for example, a page ending with faqid 57
											// requests the next page with minfaqno 57.
											getFaqFromServer(faqData.faqlist.get(faqData.faqlist.size()-1).faqid);
										}
									});
								}								
							}	
						});
					}
				}else{	
					
					// Once any page has loaded, a failed later page is dropped silently. The
					// footer keeps its earlier listener, so tapping it requests the same page
					// again.
					if( faqlist != null ){
						return;
					}
					
					// Trace: the first failure finds retry_count 0, retries and sets it to 1;
					// later failures raise it to 2 and then 3; the next failure sees 3 and shows
					// the toast, after four attempts in all.
					if( retry_count == FETCH_RETRY_COUNT ){
						final Activity activity = getActivity();
						if( activity == null ){
							return;
						}
						activity.runOnUiThread(new Runnable(){
							@Override
							public void run() {
								Toast.makeText(activity, R.string.e_help_faq_get_failed, Toast.LENGTH_LONG).show();
							}							
						});						
					}else{
						getFaqFromServer(lastFaqNo);
						retry_count += 1;
					}
				}
			}		
		});
		t.start();
	}
	
	/**
	 * Each new FAQ is placed in the first category whose title equals its category string, or in a
	 * new category appended at the end. A category that spans several pages therefore stays one
	 * group, and FAQs keep their server order within it.
	 */
	private void sortByCategory(ArrayList<FaqModel> new_faqs){
		
		// Groups the new FAQs into their categories.
		
		if( faqlist == null ){
			faqlist = new ArrayList<FaqData.FaqCategoryModel>();
		}		
		
		for( FaqModel faq : new_faqs ){
			
			String category = faq.category;
			boolean isNewCate = true;
			for( FaqCategoryModel cat : faqlist ){
				if( cat.title.equals(category) ){
					
					if( cat.faqs == null ){
						cat.faqs = new ArrayList<FaqData.FaqModel>();
					}
					cat.faqs.add(faq);
					isNewCate = false; break;
				}
			}
			
			if( isNewCate ){
				FaqCategoryModel new_cat = new FaqCategoryModel();
				new_cat.faqs = new ArrayList<FaqModel>();
				new_cat.faqs.add(faq);
				new_cat.title = category;
				faqlist.add(new_cat);
			}
		}
	}	
	
	/**
	 * Reads the outer faqlist on each call instead of holding its own copy, so
	 * notifyDataSetChanged after sortByCategory is enough to show new pages.
	 */
	private class FaqListAdapter extends BaseExpandableListAdapter{
	
		private LayoutInflater inflater;
		
		public FaqListAdapter(){
			
			inflater = LayoutInflater.from(getActivity());
		}
		
		/*
		 * This method check index whether valid or not.
		 */
		private boolean isInvalidIndex( int groupPosition, int childPosition ){
			
			if( faqlist == null || faqlist.size() <= groupPosition ){
				return true;
			}
			
			FaqCategoryModel cat = faqlist.get(groupPosition);
			if( cat == null || cat.faqs == null || cat.faqs.size() <= childPosition ){
				return true;
			}
			
			return false;
		}		
		
		@Override
		public Object getChild(int groupPosition, int childPosition) {
			
			if( isInvalidIndex(groupPosition, childPosition) ){
				return null;
			}
			
			return faqlist.get(groupPosition).faqs.get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// The id is built from the positions: group 2, child 5 gives 205.
			return groupPosition*100 + childPosition;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getChildView( final int groupPosition, final int childPosition, boolean isLastChild, View convertView, final ViewGroup parent ) {
			
			if( convertView == null ){
				convertView = inflater.inflate(R.layout.fragment_help_list_item_child, null);
			}
			
			final FaqModel faq = faqlist.get(groupPosition).faqs.get(childPosition);
			
			TextView i_txt_title = (TextView)convertView.findViewById(R.id.i_txt_title);
			i_txt_title.setText(faq.title);
			
			final TextView i_txt_content = (TextView)convertView.findViewById(R.id.i_txt_content);
			final ImageView i_img_arrow  = (ImageView)convertView.findViewById(R.id.i_img_arrow);
			
			i_txt_content.setText(faq.content);			
			// The open state lives on the FaqModel rather than the view, so a recycled row shows
			// the right state for whichever FAQ it is bound to.
			if( faq.opened ){
				i_txt_content.setVisibility(View.VISIBLE);
				i_img_arrow.setImageResource(R.drawable.ico_n_faq_open);
			}else{
				i_txt_content.setVisibility(View.GONE);
				i_img_arrow.setImageResource(R.drawable.ico_n_faq_closed);
			}
			
			// The listener is set again on every bind so that it closes over this row's FAQ and
			// views, not those from an earlier use of a recycled view.
			convertView.findViewById(R.id.i_lay_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick( View v ) {
					if( faq.opened == true ){
						i_txt_content.setVisibility(View.GONE);
						i_img_arrow.setImageResource(R.drawable.ico_n_faq_closed);
					}else{
						i_txt_content.setVisibility(View.VISIBLE);
						i_img_arrow.setImageResource(R.drawable.ico_n_faq_open);
						
						// scrolls selected item to visible zone.
						((ExpandableListView)parent).setSelectedChild(groupPosition, childPosition, false);
					}
					
					// The flag is flipped after the views change, so each branch above tests the
					// state from before the tap.
					faq.opened = !faq.opened;				
				}
			});
			
			return convertView;
		}

		@Override
		public int getChildrenCount( int groupPosition) {
			
			if( faqlist == null || faqlist.size() <= groupPosition || faqlist.get(groupPosition).faqs == null ){
				return 0;
			}
			return faqlist.get(groupPosition).faqs.size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			
			if( faqlist == null ){
				return null;
			}
			return faqlist.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			
			return faqlist == null ? 0 : faqlist.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			
			return groupPosition*100;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		
			// Every group is expanded as soon as it is drawn, so categories act as fixed headings
			// above questions that are always listed.
			if( isExpanded == false ){
				((ExpandableListView)parent).expandGroup(groupPosition);
			}

			if( convertView == null ){
				convertView = inflater.inflate(R.layout.fragment_help_list_item_group, null);
			}
			
			FaqCategoryModel sub = faqlist.get(groupPosition);
			TextView i_txt_title = (TextView)convertView.findViewById(R.id.i_txt_title);
			i_txt_title.setText(sub.title);
			
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows are not selectable as list items; opening and closing happens through the title
			// click listener set in getChildView.
			return false;
		}	
	}
}
