/*
 * Arranges views in left-to-right rows that wrap, inside a vertical scroller. Each row is an inner
 * horizontal layout. addView appends a view to the last row and opens a new row when the view's
 * natural width no longer fits. removeChild deletes one view, and rearrangeBoxes then pulls views
 * from later rows back up to close the gaps. The margin value is both the space between boxes in a
 * row and the space between rows, and the gravity from setGravity is written into the layout
 * params of each view as it is added.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.FriendModel;

public class MultiLineLinearLayout extends ScrollView {
	private float margin;
	private LinearLayout main_layout;
	private int base_gravity = Gravity.NO_GRAVITY;

	public MultiLineLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		main_layout = new LinearLayout(context);
		main_layout.setOrientation(LinearLayout.VERTICAL);
		// This wrapper layout is the scroller's only direct child, and every row is added to it
		// rather than to the scroller.
		this.addView(main_layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.MultiLineLinearLayout);
		margin = context.getResources().getDimension(R.dimen.cv_margin_multiline_layout);
		if (attrArray != null) {
			// Attribute index 0 of the MultiLineLinearLayout styleable overrides the default
			// margin dimension.
			margin = attrArray.getDimension(0, margin);
			
			attrArray.recycle();
		}
	}

	//addViewよりも前に設定しないと意味なし
	public void setGravity(int gravity){
		base_gravity = gravity;
	}
	
	public void clearViews(){
		main_layout.removeAllViews();
	}
	
	@Override
	public void addView(View child) {
		//最終段を取得
		BoxFrameLine line = (BoxFrameLine)main_layout.getChildAt(main_layout.getChildCount() - 1);
		// getChildAt returns null for index -1, so an empty layout gets its first row here.
		if(line == null)
			line = addNewLine();
		
		// A child wider than a whole row is placed alone on the fresh row.
		if(line.addViewToLine(child) == false){
			line = addNewLine();
			line.addViewToLine(child);
		}
	}
	
	public void removeChild(View target){
		boolean break_triple = false;
		int lines = main_layout.getChildCount();
		// Only the first matching view is removed, and the flag carries the inner break out of the
		// outer loop.
		for(int l = 0; l < lines; ++l){
			BoxFrameLine line = (BoxFrameLine)main_layout.getChildAt(l);
			for(int i = 0; i < line.getChildCount(); ++i){
				View item = line.getChildAt(i);
				if(item == target){
					line.removeViewAt(i);
					break_triple = true;
					break;
				}
			}
			if(break_triple)
				break;
		}
		rearrangeBoxes();
	}
	public void removeChild(FriendModel target){
		boolean break_triple = false;
		int lines = main_layout.getChildCount();
		for(int l = 0; l < lines; ++l){
			BoxFrameLine line = (BoxFrameLine)main_layout.getChildAt(l);
			for(int i = 0; i < line.getChildCount(); ++i){
				View item = line.getChildAt(i);
				// Every child's tag must be a non-null FriendModel, and it is matched by equals
				// rather than by identity.
				FriendModel child = (FriendModel)item.getTag();
				if(child.equals(target)){
					line.removeViewAt(i);
					break_triple = true;
					break;
				}
			}
			if(break_triple)
				break;
		}
		rearrangeBoxes();
	}
	
	/**
	 * 表示内容と隙間を詰める…
	 */
	private void rearrangeBoxes(){
		int lines = main_layout.getChildCount();
		int i = 0;
		// Views move from the head of the next row into the current row while they fit, and a row
		// is removed once it empties. i advances only when the next view does not fit, so one row
		// can take several views. For example, with rows [A,B] [C] [D], removing B lets C move up,
		// the empty second row is dropped, and D is then tried against the first row.
		while(i < lines - 1){
			BoxFrameLine line = (BoxFrameLine)main_layout.getChildAt(i);
			BoxFrameLine nextline = (BoxFrameLine)main_layout.getChildAt(i + 1);
			while(true){
				View view = nextline.getChildAt(0);
				if(view == null){
					//空になった行を削除
					main_layout.removeView(nextline);
					lines--;
					break;
				}
				if(!line.isPossibleToAdd(view)){
					i++;
					break;
				}
				nextline.removeView(view);
				line.addViewToLine(view);
			}
		}
	}
	
	public int getItemCount(){
		int lines = main_layout.getChildCount(), count = 0;
		for(int i = 0; i < lines; ++i){
			count += ((LinearLayout)main_layout.getChildAt(i)).getChildCount();
		}
		return count;
	}
	
	private BoxFrameLine addNewLine(){
		BoxFrameLine new_line = new BoxFrameLine(getContext());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT);
		if(main_layout.getChildCount() > 0)
			lp.topMargin = (int) margin;
		
		main_layout.addView(new_line, lp);
		// The row is measured at once to the scroller's current width, because isPossibleToAdd
		// compares against this measured width before any layout pass runs.
		new_line.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), 0);
		
		return new_line;
	}
	

	private class BoxFrameLine extends LinearLayout{
		public BoxFrameLine(Context context){
			super(context);
			init();
		}
		
		public BoxFrameLine(Context context, AttributeSet attrs) {
			super(context, attrs);
			init();
		}
		
		private void init(){
			setOrientation(LinearLayout.HORIZONTAL);
		}
		
		public boolean isPossibleToAdd(View tv){
			boolean possible = false;
			
			// A MeasureSpec of 0 is UNSPECIFIED, so the view reports its natural width.
			tv.measure(0, 0);
			int child_count = this.getChildCount(), child_width_sum = 0;
			for(int i = 0; i < child_count; ++i){
				View ctv = this.getChildAt(i);
				child_width_sum += ctv.getMeasuredWidth() + margin;
			}
			
			child_width_sum += tv.getMeasuredWidth();
			// Each existing box counts its width plus one margin. With margin 10 and a row 300
			// wide holding boxes 100 and 120 wide, 110 + 130 + a new 60 = 300, which still fits.
			if(child_width_sum <= this.getMeasuredWidth())
				possible = true;
			
			return possible;
		}
		
		public boolean addViewToLine(View tv){
			boolean added;
			
			// An empty row accepts any view, even one wider than the row, so a fresh row never
			// refuses.
			if(isPossibleToAdd(tv) || this.getChildCount() == 0){
				LinearLayout parent;
				// A view may have only one parent, so it is first detached from its current row.
				if((parent = (LinearLayout) tv.getParent()) != null)
					parent.removeView(tv);
				
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT, 
						LinearLayout.LayoutParams.WRAP_CONTENT);
				lp.gravity = base_gravity;
				// Only boxes after the first get a left margin.
				if(this.getChildCount() > 0)
					lp.leftMargin = (int) margin;
				
				BoxFrameLine.this.addView(tv, lp);
				
				added = true;
			}else{
				added = false;
			}
			
			return added;
		}
		
	}	
}
