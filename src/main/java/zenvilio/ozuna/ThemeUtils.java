package zenvilio.ozuna;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

final class ThemeUtils
{
	/**
	 * Resolves a colour attribute of the context's theme.
	 */
	static int getColorFromAttr(Context context, int attrResId)
	{
		TypedValue value = new TypedValue();
		context.getTheme().resolveAttribute(attrResId, value, true);
		return value.data;
	}

	/**
	 * The resource an attribute of the context's theme points at, 0 when it is not set.
	 */
	static int resolveResourceId(Context context, int attrResId)
	{
		TypedValue value = new TypedValue();
		return context.getTheme().resolveAttribute(attrResId, value, true) ? value.resourceId : 0;
	}

	static Resources.Theme resolveTheme(Context context, int themeResId)
	{
		Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(themeResId, true);
		return theme;
	}

	/**
	 * The theme's primary text colour: what reads on its background.
	 */
	static int primaryColor(Resources.Theme theme)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[]{ android.R.attr.textColorPrimary });
		int color = a.getColor(0, Color.BLACK);
		a.recycle();
		return color;
	}

	/**
	 * The colour as the theme shows a disabled control: at its disabled alpha.
	 */
	static int tintedColor(Resources.Theme theme, int color)
	{
		TypedArray a = theme.obtainStyledAttributes(new int[]{ android.R.attr.disabledAlpha });
		float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		return (color & 0xFFFFFF) | (Math.round(Color.alpha(color) * alpha) << 24);
	}
}
