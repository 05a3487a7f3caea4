package zenvilio.ozuna;

import android.content.Context;

import java.util.Locale;

final class ColorUtils
{
	/**
	 * The theme's accent colour.
	 */
	static int themeAccent(Context context)
	{
		return ThemeUtils.getColorFromAttr(context, R.attr.colorAccent);
	}

	/**
	 * A colour's name as #RRGGBB.
	 */
	static String accentName(Context context, int color)
	{
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}
}
