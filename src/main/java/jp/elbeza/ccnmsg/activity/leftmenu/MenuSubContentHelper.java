/*
 * Base for sliding-menu sub screens. getView inflates the subclass layout on first call and then
 * returns the same view. It also walks the view tree so that every Button, ImageButton and
 * FrameLayout with an id sends clicks to handleButtons with its view id. If the layout has an
 * i_btn_hidden_menu view, that view opens the sliding menu instead.
 */
package jp.elbeza.ccnmsg.activity.leftmenu;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.slidingmenu.lib.SlidingMenu;

import jp.elbeza.ccnmsg.R;

/**
 * Slide Menu 의 서브 컨텐츠
 *
 */
public abstract class MenuSubContentHelper {
	
	private Activity	activity;
	private SlidingMenu	menu;
	private View		view;
	
	public MenuSubContentHelper(Activity activity, SlidingMenu menu) {
		this.activity	= activity;
		this.menu		= menu;
	}
	
	public abstract void 	onViewInitialized();
	
	public abstract void 	onViewFinalized();
	
	protected abstract int getLayoutResourceId();
	
	protected abstract void handleButtons(View button, int id);
	
	/**
	 * getLayoutResourceId is consulted only on the first call, when view is still null.
	 */
	public View getView() {
		if ( view == null ) {
			view = LayoutInflater.from(activity).inflate(this.getLayoutResourceId(), null);
			registerButtons((ViewGroup)view);
		
			//	메뉴 열기 버튼이 있다면
			{
				// This listener is set after registerButtons, so it replaces the shared handler if
				// this view is a button, and the view opens the menu instead of reaching
				// handleButtons.
				final View menubase = view.findViewById(R.id.i_btn_hidden_menu);
				if ( menubase != null )
					menubase.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							menu.showMenu();
						}
					});
				}
		}
		return view;
	}
	
	
	private View.OnClickListener buttonHandler = new View.OnClickListener() {
		public void onClick(View v) {
			handleButtons(v, v.getId());
		}
	};
	
	/**
	 * A FrameLayout with an id gets the listener and its children are not searched. A FrameLayout
	 * without an id, and any other ViewGroup, is searched recursively.
	 */
	private void registerButtons(View v) {
		if ( 	v instanceof Button
			||	v instanceof ImageButton
			|| (	v instanceof FrameLayout && v.getId() != View.NO_ID )				
			)
			v.setOnClickListener(this.buttonHandler);
		else if (v instanceof ViewGroup) {
			ViewGroup parent	= (ViewGroup)v;
			int nCount			= parent.getChildCount();
			
			for ( int i=0; i< nCount; ++i)
				this.registerButtons(parent.getChildAt(i));
		}
	}
	
	protected Activity getActivity() {
		return this.activity;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

}
