package zenvilio.ozuna;

/**
 * How the screens hand tracks to the player.
 */
enum PlayerType
{
	STREAM
}
