/*
 * Reads the player type stored as "player_type" in the default preferences, STREAM when none is
 * stored.
 */
package zenvilio.ozuna;

import android.content.Context;
import android.preference.PreferenceManager;

final class PodcastPreferences
{
	static PlayerType playerType(Context context)
	{
		return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name()));
	}
}
