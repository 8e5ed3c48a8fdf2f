/*
 * Measures each visible child at its own size, capping the width at the inner width, then sizes
 * itself and later positions the children with the same walk, place. Because onMeasure and
 * onLayout share it, both see the same line breaks. Children run left to right with gap pixels
 * between them and between lines. A child that does not fit starts a new line, unless it is
 * already the first on its line.
 */
package net.melterex.tongtongtongv5.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Flow layout: children at their own size, left to right, wrapping to a new line at the width.
 * TextViews added get a little padding inside their tag background.
 */
public class WordWrapView extends ViewGroup {

	/**
	 * 8 dp in pixels, used as the space between children and between lines, and as the base for
	 * TextView padding.
	 */
	int gap;

	public WordWrapView(Context context) {
		super(context);
		init();
	}

	public WordWrapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init(){
		gap = (int)(8 * getResources().getDisplayMetrics().density);
	}

	@Override
	public void addView(View child, int index, LayoutParams params) {
		if(child instanceof TextView){
			// For example, at density 2 gap is 16 px, giving 24 px left and right and 8 px top and
			// bottom.
			child.setPadding(gap + gap / 2, gap / 2, gap + gap / 2, gap / 2);
		}
		super.addView(child, index, params);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// With no width limit, place never wraps, and every child lands on one line.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ?
				Integer.MAX_VALUE : MeasureSpec.getSize(widthMeasureSpec);
		int hSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int wSpec = width == Integer.MAX_VALUE ? hSpec : MeasureSpec.makeMeasureSpec(
				Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.AT_MOST);
		for(int i = 0 ; i < getChildCount() ; i++){
			View c = getChildAt(i);
			if(c.getVisibility() != GONE) c.measure(wSpec, hSpec);
		}
		int[] size = place(width, false);
		setMeasuredDimension(resolveSize(size[0], widthMeasureSpec), resolveSize(size[1], heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		place(r - l, true);
	}

	/**
	 * Walks the children line by line; returns the used width and height.
	 */
	private int[] place(int width, boolean layout){
		int left = getPaddingLeft(), right = width - getPaddingRight();
		int x = left, y = getPaddingTop(), lineH = 0, maxX = 0;
		for(int i = 0 ; i < getChildCount() ; i++){
			View c = getChildAt(i);
			if(c.getVisibility() == GONE) continue;
			int cw = c.getMeasuredWidth(), ch = c.getMeasuredHeight();
			// The x > left test keeps an over-wide child on its own line instead of leaving an
			// empty line before it.
			if(x > left && x + cw > right){
				x = left;
				y += lineH + gap;
				lineH = 0;
			}
			if(layout) c.layout(x, y, x + cw, y + ch);
			x += cw;
			// maxX is taken before the gap is added, so the trailing gap is not counted in the
			// width.
			maxX = Math.max(maxX, x);
			x += gap;
			lineH = Math.max(lineH, ch);
		}
		// The height covers the last line's tallest child; the gap is only added between lines.
		return new int[]{maxX + getPaddingRight(), y + lineH + getPaddingBottom()};
	}
}
