/*
 * Shows the selected list item full size between three smaller holders on each side and lets the
 * user drag the strip to change the selection. All seven holders sit in an inner pane whose left
 * margin slides the row. A drag moves that margin, trades scale between the centre holder and its
 * neighbour, and steps center_index each time it passes baseDistance. On release, AnimationHandler
 * eases to the nearest slot, adds the step count to selectedIndex and calls reset, which rebinds
 * data and restores the resting layout. Subclasses supply the sizes, the holder array and
 * setImage.
 */
package jp.elbeza.ccnmsg.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.List;

public abstract class ScaledImageScrollerView<T extends ScalableImageView> extends LinearLayout {

	private final static float MIN_DRAG_LENGTH = 10.0f;
	private final static float SMALL_SCALE = 0.5f;
	private final static float SCALE_DIFF = 0.5f;
	protected final static int SIDE_IMAGE_COUNT = 3;
	private boolean lock_touch = false;
	/**
	 * These initializers call the subclass size getters before any subclass field is assigned, so
	 * overrides must not read subclass fields.
	 */
	private final int margin = getBaseMarginSize();
	private final int base_image_size = getBaseImageSize();
	/**
	 * Resting pane margin is half a small image plus two small slots; size 100 and margin 0 give
	 * -(25 + 100) = -125.
	 */
	private final float baseMargin = -(base_image_size * SMALL_SCALE / 2 + (base_image_size * SMALL_SCALE + margin) * 2);
	/**
	 * Drag length for one step is half a full image plus half a small one plus the gap; size 100
	 * and margin 0 give 75.
	 */
	private final float baseDistance = margin + (base_image_size + base_image_size * SMALL_SCALE) / 2; 
	/**
	 * Holder treated as the centre during a drag; each press sets it back to SIDE_IMAGE_COUNT.
	 */
	private int center_index;
	private float dx_ratio;
	private int selectedIndex;
	protected T[] images;
	private float initialTouchX;
	private LinearLayout pane;
	private List list;
	private float max_sticky_scale;
	/**
	 * Only events that reach the end of onTouchEvent update this, so moves below MIN_DRAG_LENGTH
	 * leave it at ACTION_DOWN and the release still counts as a tap.
	 */
	private int lastAction;
	private boolean onScrollCalled;
	
	private OnSelectionChangeListener listener;

	public ScaledImageScrollerView(Context context) {
		super(context);
		init(context);
	}

	public ScaledImageScrollerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		initImageHolders();
		
		setOrientation(HORIZONTAL);
		
		// 画像を並べるペインを作る(レイアウト位置調整用)
		pane = new LinearLayout(context);
		pane.setOrientation(HORIZONTAL);
		LayoutParams lp1 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp1.gravity = Gravity.CENTER_VERTICAL;
		lp1.leftMargin = (int) baseMargin;
		addView(pane, lp1);
		
		// 左側
		for (int i=0; i<SIDE_IMAGE_COUNT; i++) {
			// レイアウト調整用
			images[i] = newImageView(context);			
			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.gravity = Gravity.CENTER_VERTICAL;
			if (i > 0)
				lp.leftMargin = margin;
			images[i].setImageScale(SMALL_SCALE);
			pane.addView(images[i], lp);
		}
		
		// 中央
		images[SIDE_IMAGE_COUNT] = newImageView(context);
		
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_VERTICAL;
		lp.leftMargin = lp.rightMargin = margin;
		pane.addView(images[SIDE_IMAGE_COUNT], lp);
		
		// 右側
		for (int i=SIDE_IMAGE_COUNT + 1; i<2 * SIDE_IMAGE_COUNT + 1; i++) {
			// レイアウト調整用
			images[i] = newImageView(context);			
			LayoutParams lp2 = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp2.gravity = Gravity.CENTER_VERTICAL;
			if (i < 2 * SIDE_IMAGE_COUNT)
				lp2.rightMargin = margin;
			images[i].setImageScale(SMALL_SCALE);
			pane.addView(images[i], lp2);
		}
	}
	
	/**
	 * Holder i shows list index selectedIndex - SIDE_IMAGE_COUNT + i and is hidden when that index
	 * is out of range; selectedIndex 1 hides holders 0 and 1. Every call notifies
	 * onSelectionChanged.
	 */
	private void reset() {
		LayoutParams lp = (LayoutParams) pane.getLayoutParams();
		lp.leftMargin = (int) baseMargin;
		pane.setLayoutParams(lp);
		
		int data_index = selectedIndex - SIDE_IMAGE_COUNT;
		for (int i=0; i<2 * SIDE_IMAGE_COUNT + 1; i++) {
			images[i].setImageScale(SMALL_SCALE);
			if (data_index < 0) {
				images[i].setVisibility(INVISIBLE);
			} else if (data_index >= list.size()) {
				images[i].setVisibility(INVISIBLE);
			} else {
				images[i].setVisibility(VISIBLE);				
				setImage(images[i], data_index);
			}
			data_index++;
		}
		images[SIDE_IMAGE_COUNT].setImageScale(1.0f);
		
		if (listener != null)
			listener.onSelectionChanged(selectedIndex);
	}
	
	/*
	 * 画面幅をセット。
	 */
	public void setScreenWidth(int width) {
		// Divisor that damps drags past the list ends; width 600 with baseDistance 75 gives 16.
		max_sticky_scale = width / baseDistance * 2.0f;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int totalWidth = (int) (baseDistance * 2.0f);
		super.onMeasure(MeasureSpec.makeMeasureSpec(totalWidth, MeasureSpec.EXACTLY), 
				MeasureSpec.makeMeasureSpec(base_image_size, MeasureSpec.EXACTLY));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		synchronized (this) {
			if (lock_touch)
				return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			initialTouchX = event.getX();
			center_index = SIDE_IMAGE_COUNT;
			onScrollCalled = false;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release right after the press is a tap: onItemClicked fires only inside the centre
			// band one image wide, and reset follows either way.
			if (lastAction == MotionEvent.ACTION_DOWN) {
				float x = event.getX();
				float min_x = (getWidth() - base_image_size) / 2;
				float max_x = (getWidth() + base_image_size) / 2;
				if (x >= min_x && x < max_x) {
					if (listener != null)
						listener.onItemClicked(selectedIndex);
				}
				reset();
			} else {
				new AnimationHandler().startAnimation();
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (list == null || list.size() == 1)
				return true; // 移動できないなら何もしない。
			
			float dx = event.getX() - initialTouchX;
			
			if (dx < MIN_DRAG_LENGTH && dx > -MIN_DRAG_LENGTH) {
				// ドラッグにあたらない程度なら無視
				return true;
			}
			
			if (!onScrollCalled && listener != null) {
				listener.onScrollStart();
			}
			onScrollCalled = true;
			
			// 両端の時は引っかかるようにする。
			if (dx > 0 && selectedIndex + (center_index - SIDE_IMAGE_COUNT) == 0
					|| dx < 0 && selectedIndex + (center_index - SIDE_IMAGE_COUNT) == list.size() - 1) {
				// The holder under the finger shows the first item while dragging right, or the
				// last item while dragging left, so the drag is damped.
				dx /= max_sticky_scale;
			}
			// Capping dx at one step near the array ends keeps center_index within 1 to 5, so the
			// neighbour indexes below stay in range.
			if (dx < -baseDistance && center_index >= 2 * SIDE_IMAGE_COUNT - 1)
				dx = -baseDistance;
			else if (dx > baseDistance && center_index <= 1)
				dx = baseDistance;
			
			////////////////////////////////////////////////////
			// 画像の大きさを変更する
			
			dx_ratio = dx / baseDistance;
			// 拡大するscale
			float decreaseScale = Math.abs(dx_ratio * SMALL_SCALE);
			// 無理やりマージンつける
			float offset = base_image_size * decreaseScale / 2;
			
			// 起点となる中心からの隙間？
			float offset_to_remove = (base_image_size * SMALL_SCALE + margin) * (SIDE_IMAGE_COUNT - center_index);
			
			// With size 100, margin 0 and centre 3, dx -30 gives decreaseScale 0.2 and offset 10,
			// so the margin becomes -145, the centre scale 0.8 and the right neighbour 0.7.
			LayoutParams lp1 = (LayoutParams) pane.getLayoutParams();
			if (dx < 0) { // 負の方向
				lp1.leftMargin = (int) (baseMargin + offset_to_remove + offset + dx);
				images[center_index+1].setImageScale(SMALL_SCALE + decreaseScale);
			} else { // 正の方向
				lp1.leftMargin = (int) (baseMargin + offset_to_remove - offset + dx);
				images[center_index-1].setImageScale(SMALL_SCALE + decreaseScale);
			}
			images[center_index].setImageScale(1.0f - decreaseScale);
				
			pane.setLayoutParams(lp1);
			
			// Passing a full step makes the neighbour the new centre; moving initialTouchX by the
			// same step keeps later dx measured from it.
			if (dx < -baseDistance) {
				// 左に大幅にスクロールしたので一つ進んだものとする。
				dx += baseDistance;
				initialTouchX -= baseDistance;
				center_index++; // 中心を移す
				dx_ratio = dx / baseDistance;
			} else if (dx > baseDistance) {
				// 右に大幅にスクロールしたので一つ進んだものとする。
				dx -= baseDistance;
				initialTouchX += baseDistance;
				center_index--; // 中心を移す
				dx_ratio = dx / baseDistance;
			}

			
            break;
			
		default:
			return super.onTouchEvent(event);
		}
		
		lastAction = event.getAction();
		return true;
	}
	
	/**
	 * Snaps to the neighbour once the magnitude of dx_ratio exceeds half a step. It returns the
	 * offset from the resulting centre to the holder that must shrink back: ratio 0.7 moves the
	 * centre left and returns 1, while ratio 0.3 keeps it and returns -1.
	 */
	private int adjustCenterIndex() {
		int d = 1;
		
		if (dx_ratio > SCALE_DIFF) {
			center_index--;
		} else if (dx_ratio < -SCALE_DIFF) {
			center_index++;
			d = -1;
		} else if (dx_ratio > 0) {
			d = -1;
		}
		
		return d;
	}
	
	/**
	 * reset calls setImage at once, so anything the subclass's setImage needs must be set before
	 * this call.
	 */
	public void setList(List list, int selected) {
		this.list = list;
		selectedIndex = selected;
		reset();
	}
	
	protected abstract void setImage(ScalableImageView imageView, int position);

	protected Object getData(int position) {
		return list.get(position);
	}

	public void setOnSelectionChangeListener(OnSelectionChangeListener listener) {
		this.listener = listener;
	}

	protected abstract int getBaseMarginSize();

	protected abstract int getBaseImageSize();

	public static interface OnSelectionChangeListener {
		abstract void onSelectionChanged(int position);
		abstract void onItemClicked(int position);
		abstract void onScrollStart();
	}
	
	
	
	private class AnimationHandler extends Handler {
		
		private final static long ANIMTION_DURATION = 200L;
		private long startTime;
		private int decreaser_index;
		private int current_margin;
		private float base_dscale;
		private float dtx;
		
		public AnimationHandler() {
			base_dscale = Math.abs(dx_ratio * SMALL_SCALE);
			// Scale the new centre still lacks: ratio 0.8 gives 0.4, which is over 0.25, so 0.1
			// remains; the neighbour goes from 0.9 to 1.0 and the old centre from 0.6 to 0.5.
			if (base_dscale > SMALL_SCALE / 2)
				base_dscale = SMALL_SCALE - base_dscale;
			decreaser_index = adjustCenterIndex();
			
			LayoutParams lp1 = (LayoutParams) pane.getLayoutParams();
			current_margin = lp1.leftMargin;
			float new_margin = -(base_image_size * SMALL_SCALE / 2 + (base_image_size * SMALL_SCALE + margin) * (center_index - 1));
			dtx = new_margin - current_margin;
		}
		
		public void startAnimation() {
			// The message runs later on this thread's looper, so startTime is set before the first
			// frame.
			sendEmptyMessage(1);
			startTime = System.currentTimeMillis();
		}
		
		@Override
		public void handleMessage(Message msg) {
			synchronized (ScaledImageScrollerView.this) {
				lock_touch = true;
			}
			long dt = System.currentTimeMillis() - startTime;
			if (dt > ANIMTION_DURATION) {
				synchronized (ScaledImageScrollerView.this) {
					lock_touch = false;
				}
				// Adds the net step count to selectedIndex, clamped to the list, and reset then
				// restores the centre holder.
				selectedIndex +=  (center_index - SIDE_IMAGE_COUNT);
				if (selectedIndex < 0)
					selectedIndex = 0;
				else if (selectedIndex >= list.size())
					selectedIndex = list.size() - 1;
				ScaledImageScrollerView.this.reset();
			} else {
				float p = dt / (float)ANIMTION_DURATION;
				images[center_index].setImageScale(1 - base_dscale + base_dscale * p);
				images[center_index + decreaser_index].setImageScale(SMALL_SCALE + base_dscale - base_dscale * p);
				
				LayoutParams lp1 = (LayoutParams) pane.getLayoutParams();
				lp1.leftMargin = (int) (current_margin + dtx * p);
				pane.setLayoutParams(lp1);
				
				// Reposts with no delay, stepping frames until 200 ms have passed.
				sendEmptyMessage(1);
			}
		}
		
	}
	
	protected abstract void initImageHolders();
	protected abstract T newImageView(Context context);

}
