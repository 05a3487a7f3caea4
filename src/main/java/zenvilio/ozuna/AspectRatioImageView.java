/*
 * ImageView that takes its size from its drawable's aspect ratio along the dimensions chosen by
 * dimensionToMatch. The constructor reads the match flags, an optional ancestor id and width and
 * height ratios from XML. onMeasure caps the space from the measure specs at that ancestor's size
 * times the ratios. It then derives the other side, or both sides, from the drawable's intrinsic
 * size and passes EXACTLY specs to ImageView. Without a drawable, a match flag or a known
 * intrinsic size, it measures like a plain ImageView.
 */
package zenvilio.ozuna;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	/**
	 * Resource id of an ancestor that caps the size; -1 means none.
	 */
	private final int parentId;
	private final boolean matchWidth;
	private final boolean matchHeight;
	/**
	 * Fractions of that ancestor's width and height this view may use; both default to 1.0.
	 */
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// dimensionToMatch is a bit set: 1 matches width, 2 matches height, 3 matches both.
		matchWidth = (a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 1) == 1;
		// Example: a dimensionToMatch of 3 gives 3&1==1 and 3&2==2, so both flags are true; 0
		// leaves both false.
		matchHeight = (a.getInt(R.styleable.AspectRatioImageView_dimensionToMatch, 0) & 2) == 2;
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int modeW = MeasureSpec.getMode(widthMeasureSpec);
		int modeH = MeasureSpec.getMode(heightMeasureSpec);
		int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
		int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		// Content space is the spec size minus padding; the mode is not consulted, so AT_MOST and
		// EXACTLY are treated alike.
		double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

		// If we have a parent view set and are not 1-to-1 size, adjust available space
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			// Find the parent view that matches the id
			ViewParent parent = getParent();
			// Walks up the ancestors until one's id equals parentId; if none matches, the
			// available space stays unchanged.
			while (parent != null)
			{
				View parentView = (View) parent;
				if (parentView.getId() == parentId)
				{
					// Parent found
					ViewGroup.LayoutParams parentLayoutParams = parentView.getLayoutParams();
					if (parentLayoutParams != null)
					{
						// A fixed layout size wins; MATCH_PARENT or WRAP_CONTENT, both negative,
						// fall back to the last measured size. Example: width 400, ratio 0.5 and
						// padding 20 give a cap of 180.
						double parentWidth = parentLayoutParams.width > 0 ? parentLayoutParams.width : parentView.getMeasuredWidth();
						parentWidth = (parentWidth * widthRatio) - horizontalPadding;
						double parentHeight = parentLayoutParams.height > 0 ? parentLayoutParams.height : parentView.getMeasuredHeight();
						parentHeight = (parentHeight * heightRatio) - verticalPadding;

						// The cap can only shrink the available space and is ignored when it is
						// not positive, for example before the ancestor has been measured.
						if (parentWidth > 0 && availableWidth > parentWidth)
							availableWidth = parentWidth;
						if (parentHeight > 0 && availableHeight > parentHeight)
							availableHeight = parentHeight;
					}
					break;
				}
				parent = parentView.getParent();
			}
		}

		// Get the dimensions from the image.
		Drawable d = getDrawable();
		if (d != null)
		{
			// Intrinsic sizes don't exist initially until the image has been fully loaded.
			if (matchWidth && matchHeight)
			{
				// Match both directions.  Use best match that displays all of the image.
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				// Drawables without an intrinsic size report -1, so these fall through to normal
				// measuring.
				if (intrinsicWidth > 0 && intrinsicHeight > 0)
				{
					// Each scale fits the image to one available side, and the smaller one keeps
					// the whole image visible. Example: a 300x200 space and a 100x100 image give 3
					// and 2, so the content box is 200x200 plus padding.
					double heightScale = Math.abs(availableWidth / intrinsicWidth);
					double widthScale = Math.abs(availableHeight / intrinsicHeight);
					double scale = Math.min(heightScale, widthScale);

					// Adding 0.5 before the int cast rounds positive sizes to the nearest pixel.
					int width = (int) (intrinsicWidth * scale + 0.5) + horizontalPadding;
					int height = (int) (intrinsicHeight * scale + 0.5) + verticalPadding;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchWidth)
			{
				// Match the width.
				double intrinsicWidth = d.getIntrinsicWidth();

				if (intrinsicWidth > 0)
				{
					double intrinsicHeight = d.getIntrinsicHeight();
					// Height follows the width through the image ratio: 200 px available and a
					// 400x100 image give 50 px plus vertical padding. The width spec passes
					// through unchanged.
					double calculatedHeight = availableWidth * intrinsicHeight / intrinsicWidth;

					int width = widthMeasureSpec;
					int height = (int) (calculatedHeight + 0.5) + verticalPadding;
					super.onMeasure(width, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else if (matchHeight)
			{
				// Match the height.
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicHeight > 0)
				{
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirrors width matching: 90 px of height and a 300x150 image give 180 px plus
					// horizontal padding. The height spec passes through unchanged.
					double calculatedWidth = availableHeight * intrinsicWidth / intrinsicHeight;

					int width = (int) (calculatedWidth + 0.5) + horizontalPadding;
					int height = heightMeasureSpec;
					super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), height);
				}
				else
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
