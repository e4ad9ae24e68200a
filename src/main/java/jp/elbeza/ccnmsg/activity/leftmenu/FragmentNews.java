/*
 * Shows a paged list of news items whose rows expand in place to show their contents in one shared
 * web view. onActivityCreated builds the adapter and asks CocoDirector for the news list. Once a
 * list is at hand, the updateNewsList runnable collapses every item, adds a next-page footer when
 * the page is full, and binds the adapter. The adapter records in read_list the items opened while
 * marked new, and onPause hands that list back to CocoDirector. new_list_loading, guarded by the
 * fragment's monitor, lets only one page fetch run at a time.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.main.IFragmentLoadListener;
import jp.elbeza.ccnmsg.common.CocoDirector;
import jp.elbeza.ccnmsg.service.CocoCompleteListener;
import jp.elbeza.ccnmsg.service.common.CocoResultModel;
import jp.elbeza.ccnmsg.service.setting.NewsData;
import jp.elbeza.ccnmsg.service.setting.NoticeModel;
import jp.elbeza.ccnmsg.utility.DateFormatUtility;

public class FragmentNews extends Fragment {
	
	/**
	 * Items shown by the adapter; replaced by the first fetch and extended in place by each later
	 * page.
	 */
	private ArrayList<NewsData> news_list = null;
	/**
	 * seq values of items the user opened while they were marked new; created on the first such
	 * tap if it is null.
	 */
	private ArrayList<Integer> read_list = null;
	private IFragmentLoadListener mIFragmentLoadListener;
	private ListView mListView;
	private NewsAdapter adapter = null;
	private LayoutInflater inflater;
	
	/**
	 * True while a next-page fetch is running; read and written only inside blocks synchronized on
	 * the fragment, so repeated footer taps start one request.
	 */
	private boolean new_list_loading = false;
		
    public static FragmentNews newInstance() {
        FragmentNews fragment = new FragmentNews();
        return fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	if(activity instanceof IFragmentLoadListener) {
    		mIFragmentLoadListener = (IFragmentLoadListener) activity;
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_news, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListView = (ListView) view.findViewById(R.id.i_lst_news_list); // we need mListView in handler
        mListView.setEmptyView(view.findViewById(R.id.i_txt_empty_view));
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The host is told the fragment is ready only if onAttach found that it implements the
		// listener.
		if(mIFragmentLoadListener != null){
			mIFragmentLoadListener.onFragmentLoad(this);
		}

		// Kept in a field because the adapter and the footer inflate rows long after this method
		// returns.
		inflater = LayoutInflater.from(getActivity());
		final CocoDirector director = CocoDirector.getInstance();
		adapter = new NewsAdapter();
		// The cached list is returned at once, or null if there is none; the listener takes the
		// fetched list and reposts the update on the UI thread once fetching completes, and is
		// skipped if the fragment has lost its activity.
		news_list = director.getNewsList(new CocoCompleteListener() {
			@Override
			public void onComplete(CocoResultModel result, Object data) {
				news_list = (ArrayList<NewsData>) data;
				Activity activity = getActivity();
				if(activity != null)
					activity.runOnUiThread(updateNewsList);
			}
		});

		read_list = director.getNewsReadList();
		
	    // With no cached list, the list shows its empty view with a loading message until the
	    // listener's runnable binds the adapter.
	    if(news_list == null) {
			mListView.setAdapter(null); // clear cache
			((TextView)getView().findViewById(R.id.i_txt_empty_view)).setText(R.string.m_news_loading_news);
		} else {
			// The handler belongs to the main thread, so the update runs after the current
			// lifecycle call returns, on the same thread the listener path reaches through
			// runOnUiThread.
			Handler handler = new Handler();
			handler.post(updateNewsList);
		}
	    new_list_loading = false;
	}
	
	@Override
	public void onPause() {
		// Saves the read seq list each time the fragment leaves the foreground; the list is passed
		// as it stands.
		CocoDirector.getInstance().saveNewsReadList(read_list);
		super.onPause();
	}

	/**
	 * Binds NewsData rows to recycled views. Expanding a row collapses the one expanded before it,
	 * because content_view is a single view that getContentView detaches before reusing it.
	 */
	private class NewsAdapter extends BaseAdapter {

		private ViewGroup last_opened_news_view = null;
		private NewsData last_opened_news = null;
		private LinearLayout content_view = null;

		@Override
		public int getCount() {
			return news_list == null ? 0 : news_list.size();
		}

		@Override
		public Object getItem(int position) {
			return news_list == null ? null : news_list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// The row root must be a LinearLayout, since the content view is added as its
				// second child and later reached with getChildAt(1).
				convertView = inflater.inflate(R.layout.itm_n_news, null);
			}

			final NewsData news = news_list.get(position);
			final ImageView i_img_arrow = (ImageView) convertView.findViewById(R.id.i_img_arrow);
			final LinearLayout this_layout = (LinearLayout)convertView;
			final TextView newTextView = (TextView) convertView.findViewById(R.id.news_badge_text_view);
			// A recycled row may still show another item's badge, so the badge is hidden before
			// this item's state is applied.
			newTextView.setVisibility(View.GONE);

			((TextView)convertView.findViewById(R.id.i_txt_title)).setText(news.title);
			((TextView)convertView.findViewById(R.id.i_txt_time)).setText(DateFormatUtility.getTimeForNewsDay(news.starttime));

			// ui_visibility marks the expanded item; rebinding it moves the shared content view
			// into this row.
			if(news.ui_visibility) {
				i_img_arrow.setImageResource(R.drawable.ico_n_faq_open);
				View content = getContentView(news.contents);
				content.setVisibility(View.VISIBLE);
				this_layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				if(news.ui_new) {
					newTextView.setVisibility(View.VISIBLE);
				} else {
					i_img_arrow.setImageResource(R.drawable.ico_n_faq_closed);
				}
				// A recycled row can still hold a content view appended earlier as child 1, so it
				// is hidden for a collapsed item.
				if(this_layout.getChildCount() > 1) {
					this_layout.getChildAt(1).setVisibility(View.GONE);
				}
			}

			// The listener is set again on each bind so that it captures the current item and this
			// row's views.
			convertView.findViewById(R.id.i_lay_title).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An item marked new is counted as read on its first tap, before the expand or
					// collapse branch; the contains check stores each seq only once.
					if(news.ui_new) {
						if (read_list == null) {
							read_list = new ArrayList<Integer>();
						}
						if (!read_list.contains(news.seq)) {
							read_list.add(news.seq);
						}
					}

					if(news.ui_visibility) { // close
						i_img_arrow.setImageResource(R.drawable.ico_n_faq_closed);
						newTextView.setVisibility(View.GONE);
						removeContentView();
						news.ui_visibility = false;
					} else {
						// Resets the arrow on the previously expanded row and clears its item's
						// flag, so only the tapped item stays marked as expanded.
						if(last_opened_news_view != null) {
							ImageView lin = (ImageView) last_opened_news_view.findViewById(R.id.i_img_arrow);
							lin.setImageResource(R.drawable.ico_n_faq_closed);
							newTextView.setVisibility(View.GONE);
						}
						last_opened_news_view = null;

						if(last_opened_news != null) {
							last_opened_news.ui_visibility = false;
						}
						last_opened_news = null;

						i_img_arrow.setImageResource(R.drawable.ico_n_faq_open);
						// getContentView detaches the shared view from the previously expanded row
						// before it is added here.
						View content = getContentView(news.contents);
						content.setVisibility(View.VISIBLE);
						content.setBackgroundResource(R.color.base_background);
						this_layout.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
						// Clearing ui_new keeps the badge hidden when this row is bound again.
						news.ui_new = false;
						news.ui_visibility = true;

						last_opened_news = news;
						last_opened_news_view = this_layout;
					}
				}
			});

			return convertView;
		}

		/**
		 * Builds a vertical layout of a 1-pixel divider and a WebView on the first call and reuses
		 * it afterwards; each call loads the given content into the same WebView.
		 */
		private View getContentView(String content) {
			if (content_view == null) {
				content_view = new LinearLayout(getActivity());
				content_view.setOrientation(LinearLayout.VERTICAL);

				View line = new View(getActivity());
				line.setBackgroundColor(getResources().getColor(R.color.c_base_text_gray));
				content_view.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));

				WebView webview = new WebView(getActivity());
				webview.setBackgroundColor(getResources().getColor(R.color.c_base_text_light_gray));
				content_view.addView(webview, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
			} else {
				// detach the shared content view from its previous row
				removeContentView();
			}

			// Index 1 is the WebView, because the divider was added first.
			WebView webview = (WebView) content_view.getChildAt(1);
			webview.reload();
			WebSettings setting = webview.getSettings();
			setting.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
			setting.setDefaultTextEncodingName("UTF-8");
			if (content.startsWith("http")) {
				webview.loadUrl(content);
			} else {
				webview.loadData(content, "text/html; charset=UTF-8", null);
			}
			return content_view;
		}
		
		/**
		 * Does nothing if the view was never built or is not attached to any row.
		 */
		private void removeContentView() {
			if(content_view != null) {
				ViewGroup parent = (ViewGroup)content_view.getParent();
				if(parent != null)
					parent.removeView(content_view);
			}
		}

	}
	
	/**
	 * Runs on the UI thread each time a list becomes available, whether from the cache or from the
	 * fetch listener.
	 */
	private Runnable updateNewsList = new Runnable() {
		@Override
		public void run() {
			((TextView)getView().findViewById(R.id.i_txt_empty_view)).setText(R.string.m_news_no_news);
			final CocoDirector director = CocoDirector.getInstance();
			
			if(news_list != null) {
				// Every item starts collapsed, so no row shows content when the fresh adapter
				// first binds.
				for(NewsData news : news_list) {
					news.ui_loaded = false;
					news.ui_visibility = false;
				}
			}
			
			// A full page means more items may exist, so a footer offers the next page; with 20
			// per page, 20 items add a footer and 19 do not.
			if(news_list != null && news_list.size() >= director.getNewsCountsPerPage()) {
				final View footer = inflater.inflate(R.layout.itm_n_news_footer, null);
				footer.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						synchronized (FragmentNews.this) {
							if (new_list_loading) {
								return;
							} else {
								new_list_loading = true;
							}
						}
						
						// The current size is the offset of the next page; with 20 items already
						// shown, the request starts at index 20.
						CocoDirector.getInstance().fetchNewsList(news_list.size(), new CocoCompleteListener() {
							@Override
							public void onComplete(CocoResultModel result,final Object data) {
								
								// On failure the guard is cleared so the footer can be tapped
								// again; the toast is shown only while an activity is attached.
								if(!result.isSuccess()) {
									final Activity failedActivity = getActivity();
									if(failedActivity != null) {
										failedActivity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												Toast.makeText(failedActivity,
														R.string.e_news_news_get_failed,
														Toast.LENGTH_LONG).show();
											}
										});
									}
									synchronized (FragmentNews.this) {
										new_list_loading = false;
									}
									return;
								}

								NoticeModel notice = (NoticeModel)data;
								final ArrayList<NewsData> list = notice != null ? notice.list : null;

								// The fetched page goes through director.addNewTag before it is
								// appended on the UI thread.
								director.addNewTag(list);
								final Activity activity = getActivity();
								if(activity != null) {
									activity.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											if(list != null) {
												news_list.addAll(list);
											}
											// A short or missing page ends paging: with 20 per
											// page, a page of 7 items removes the footer.
											if(list == null || list.size() < director.getNewsCountsPerPage()) {
												mListView.removeFooterView(footer);
											}
											adapter.notifyDataSetChanged();
											synchronized (FragmentNews.this) {
												new_list_loading = false;
											}
										}
									});
								} else {
									// With no activity the page is not appended, but the guard is
									// still cleared.
									synchronized (FragmentNews.this) {
										new_list_loading = false;
									}
								}
							}
						});
					}
				});
				mListView.addFooterView(footer);
			}
			
			// The footer is added before setAdapter, which ListView on older platform levels
			// requires for footers.
			mListView.setAdapter(adapter);
		}
	};
}
