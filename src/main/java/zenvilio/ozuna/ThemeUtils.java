package zenvilio.ozuna;

import android.content.Context;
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
}
