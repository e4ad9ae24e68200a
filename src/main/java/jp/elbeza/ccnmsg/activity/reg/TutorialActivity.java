/*
 * Shows a three-page swipeable tutorial with a row of page indicators and reveals the start button
 * only on the last page. Pressing start shows a waiting dialog and runs an EventThread for the
 * INFO module. When its handler calls onHandleFinish, the dialog is hidden and the main screen
 * opens with FLAG_ACTIVITY_CLEAR_TOP. Each page fragment receives its index as an argument and
 * looks up its image and two texts by resource name at runtime.
 */
package jp.elbeza.ccnmsg.activity.reg;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.activity.CocoBaseActivities;
import jp.elbeza.ccnmsg.activity.dialog.WaitingDialog;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;
import jp.elbeza.ccnmsg.service.event.EventThread;

/**
 * チュートリアル画面
 */
public class TutorialActivity extends CocoBaseActivities.CocoBaseFragmentActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, EventThread.EventInfoThreadHander.OnHandleFinishListener {

	private static final String TAG = TutorialActivity.class.getSimpleName();

	private TutorialAdapter   mTutorialAdapter;
	private ViewGroup         mPagerIndicatorContainer;
	private Button            mStartButton;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.scr_n_oth_tutorial);

		mPagerIndicatorContainer = (ViewGroup) findViewById(R.id.i_lay_page);
		// The first indicator is marked by hand because onPageSelected is not called for the
		// initial page.
		mPagerIndicatorContainer.getChildAt(0).setSelected(true);

		mStartButton = (Button) findViewById(R.id.i_btn_start);
		mStartButton.setOnClickListener(this);
		// Stays hidden until onPageSelected reaches the last page.
		mStartButton.setVisibility(View.GONE);

		mTutorialAdapter = new TutorialAdapter(getSupportFragmentManager());

		ViewPager viewPager = (ViewPager) findViewById(R.id.i_image_pager);
		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(mTutorialAdapter);

	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
			case R.id.i_btn_start:

				String message = getString(R.string.l_common_loading);

				WaitingDialog.showMe(getSupportFragmentManager(), message);

				// The activity serves as both the handler's context and its finish listener.
				EventThread.EventInfoThreadHander hander = new EventThread.EventInfoThreadHander(this, this);
				EventThread eventThread = new EventThread(EventThread.Module.INFO, hander);
				eventThread.start();

				break;
			default:
				break;
		}
	}

	@Override
	public void onHandleFinish() {
		WaitingDialog.hideMe(getSupportFragmentManager());

		Intent intent = new Intent(this, MainScreenWithPager.class);
		// CLEAR_TOP drops any activities stacked above an existing main screen instance.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		// Assumes the indicator container has at least as many children as there are pages; child
		// i is selected only when i equals position.
		int count = mTutorialAdapter.getCount();
		View child;
		for (int i = 0; i < count; i++) {
			boolean selected = (i == position);
			child = mPagerIndicatorContainer.getChildAt(i);
			child.setSelected(selected);
		}

		// With 3 pages, only position 2 shows the start button; swiping back to 0 or 1 hides it
		// again.
		if (position == count - 1) {
			mStartButton.setVisibility(View.VISIBLE);
		} else {
			mStartButton.setVisibility(View.GONE);
		}

	}

	private static class TutorialAdapter extends FragmentStatePagerAdapter {

		public static final String TAG = TutorialAdapter.class.getSimpleName();

		/**
		 * TODO 番号リソースのリストにしたほうが良いかも
		 * 下記リソースのIDを連です。スライド画像／メイン／サブ文章
		 * img_n_tutorial_1,  l_tutorial_text_main_1,  m_tutorial_text_sub_1
		 * img_n_tutorial_2,  l_tutorial_text_main_2,  m_tutorial_text_sub_2
		 * img_n_tutorial_3,  l_tutorial_text_main_3,  m_tutorial_text_sub_3
		 */
		private static final int PAGE_NUM = 3;

		/**
		 * Built once in the constructor; getItem returns these same instances instead of creating
		 * new ones.
		 */
		List<PageFragment> mPages;

		{
			mPages = new ArrayList<>();
		}

		public TutorialAdapter(FragmentManager fm) {
			super(fm);

			PageFragment pageFragment;
			// Creates PAGE_NUM fragments with indices 0 to PAGE_NUM - 1, matching their list
			// positions.
			for (int i = 0; i < PAGE_NUM; i++) {
				pageFragment = PageFragment.newInstance(i);
				mPages.add(pageFragment);
			}

		}

		@Override
		public Fragment getItem(int position) {
			return mPages.get(position);
		}

		@Override
		public int getCount() {
			return mPages.size();
		}
	}

	public static class PageFragment extends Fragment {

		private static final String TAG = PageFragment.class.getSimpleName();

		private static final String ARG_PARAM_ITEM_ID = "arg_param_item_id";

		private int       mItemId;

		private ImageView mImageView;
		private TextView  mMainTextView;
		private TextView  mSubTextView;

		/**
		 * 初期化
		 * @param itemId アイテムID。画像選択に利用される
		 * @return フラグメントインスタンス。
		 */
		public static PageFragment newInstance(int itemId) {

			Bundle args = new Bundle();
			// The index is kept in the arguments bundle, so it is still available when the
			// framework recreates the fragment.
			args.putInt(ARG_PARAM_ITEM_ID, itemId);

			PageFragment pageFragment = new PageFragment();
			pageFragment.setArguments(args);

			return pageFragment;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			Bundle args = getArguments();
			if (args != null) {
				// Falls back to index 0 when the argument is missing.
				mItemId = args.getInt(ARG_PARAM_ITEM_ID, 0);
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			// Inflated without a parent, so the root's layout parameters from XML are not applied.
			View view = inflater.inflate(R.layout.itm_n_tutorial_page, null);

			return view;
		}

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			mImageView = (ImageView) view.findViewById(R.id.i_img_image);
			mMainTextView = (TextView) view.findViewById(R.id.i_txt_main_text);
			mSubTextView = (TextView) view.findViewById(R.id.i_txt_sub_text);

		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			Context context = getActivity();
			Resources resources = context.getResources();

			// For mItemId 1 this builds "img_n_tutorial_2", "l_tutorial_text_main_2" and
			// "m_tutorial_text_sub_2". getIdentifier returns 0 when a name does not exist.
			int resourceId = mItemId + 1;   // 画像 / 文章は１から始まるので、インデックスを加算するIDを補正する

			String imgResourceIdAsString = "img_n_tutorial_" + resourceId;
			String mainTextResourceIdAdString = "l_tutorial_text_main_" + resourceId;
			String subTextResourceIdAdString = "m_tutorial_text_sub_" + resourceId;
			String packageName = context.getPackageName();

			int imgResourceId = resources.getIdentifier(imgResourceIdAsString, "drawable", packageName);
			int mainTextResourceId = resources.getIdentifier(mainTextResourceIdAdString, "string", packageName);
			int subTextResourceId = resources.getIdentifier(subTextResourceIdAdString, "string", packageName);

			mImageView.setImageResource(imgResourceId);
			mMainTextView.setText(mainTextResourceId);
			mSubTextView.setText(subTextResourceId);

		}
	}

}
