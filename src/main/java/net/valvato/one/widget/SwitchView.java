/*
 * Draws a two-state slider switch from three bitmaps and drives it from its own touch listener.
 * Touch events update nowX and onSlip, and each handled event calls invalidate. onDraw then picks
 * the on or off background by comparing nowX with half the background width, and places the
 * slider. On release the state is decided, nowX snaps to an end and the listener is told the
 * state. setChecked sets the state and position without notifying.
 */
package net.valvato.one.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;

import net.valvato.framework.tools.DEBUG;
import net.ellabex.www.R;

public class SwitchView extends View implements OnTouchListener {

	private Bitmap bg_on, bg_off, slipper_btn;

	/**
	 * downX is where the current gesture started; nowX is the finger position or the snapped
	 * slider position, in view pixels.
	 */
	private float downX, nowX;

	private boolean onSlip = false;

	private boolean nowStatus = false;

	private OnChangedListener listener;
	private Matrix matrix = new Matrix();

	private Paint paint = new Paint();
	/**
	 * Inset in pixels between the slider and the background edges, also used as the slider's top
	 * offset.
	 */
	private final int slider_offset = 4;
	public SwitchView(Context context) {
		super(context);
		init();
	}

	public SwitchView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();

	}

	public SwitchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public void init() {
		bg_on = BitmapFactory.decodeResource(getResources(), R.drawable.slider_background_open);
		bg_off = BitmapFactory.decodeResource(getResources(), R.drawable.slider_background_close);
		slipper_btn = BitmapFactory.decodeResource(getResources(), R.drawable.slider);
		setOnTouchListener(this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float x = 0;

		if (nowX < (bg_on.getWidth() / 2)) {
			canvas.drawBitmap(bg_off, matrix, paint);
		} else {
			canvas.drawBitmap(bg_on, matrix, paint);
		}

		// While dragging, the slider is centered under the finger and pinned near the right edge
		// once nowX reaches the background width. Otherwise it sits at the end that nowStatus
		// selects.
		if (onSlip) {
			if (nowX >= bg_on.getWidth()) {
				x = bg_on.getWidth() - slipper_btn.getWidth() / 2;
			} else {
				x = nowX - slipper_btn.getWidth() / 2;
			}
		} else {
			if (nowStatus) {
				x = bg_on.getWidth() - slipper_btn.getWidth();
			} else {
				x = 0;
			}
		}

		// Clamps the slider to the insets. Example: with a background 100 wide and a slider 40
		// wide, any x below 4 becomes 4 and any x above 56 becomes 55.
		if (x < slider_offset) {
			x = slider_offset;
		} else if (x > bg_on.getWidth() - slipper_btn.getWidth() - slider_offset) {
			x = bg_on.getWidth() - slipper_btn.getWidth() - slider_offset - 1;
		}
		canvas.drawBitmap(slipper_btn, x, slider_offset, paint);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A press outside the background bitmap returns false, so the gesture is not consumed
			// and the switch keeps its state.
			if (event.getX() > bg_off.getWidth() || event.getY() > bg_off.getHeight()) {
				return false;
			}
			onSlip = true;
			downX = event.getX();
			nowX = downX;
			DEBUG.d("===ACTION_DOWN====");
			break;
		case MotionEvent.ACTION_MOVE:
			nowX = event.getX();
			DEBUG.d("===ACTION_MOVE====" + nowX + "  width:" + bg_on.getWidth());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			DEBUG.d("===ACTION_UP====");
			onSlip = false;
			// Example with a 100-pixel background: a drag released at x 60 turns the switch on,
			// and one released at x 30 turns it off.
			if (event.getActionMasked() == MotionEvent.ACTION_UP) {
				// 点击切换，拖动则看松手在哪一边；取消的手势不改
				nowStatus = Math.abs(event.getX() - downX) < ViewConfiguration.get(getContext()).getScaledTouchSlop() ? !nowStatus : event.getX() >= (bg_on.getWidth() / 2);
			}
			if (nowStatus) {
				nowX = bg_on.getWidth() - slipper_btn.getWidth();// 滑块移到控件右边
			} else {
				nowX = 0;// 滑块移到控件左边
			}
			// The listener is called for both UP and CANCEL, with the current state even when it
			// did not change.
			if (listener != null) {
				listener.OnChanged(SwitchView.this, nowStatus);
			}
			break;
		default:
			break;
		}

		invalidate();
		return true;
	}

	/**
	 * 为滑动或点击事件状态改变设置监听器
	 * 
	 * @param listener
	 */
	public void setOnChangedListener(OnChangedListener listener) {
		this.listener = listener;
	}

	/**
	 * Moves nowX to the full background width or to 0, so onDraw shows the matching background and
	 * end; the listener is not called.
	 */
	public void setChecked(boolean isChecked) {
		if (isChecked) {
			nowX = bg_off.getWidth();
		} else {
			nowX = 0;
		}
		nowStatus = isChecked;
		invalidate();
	}

	public interface OnChangedListener {
		public void OnChanged(SwitchView switchView, boolean checkState);
	}
}
