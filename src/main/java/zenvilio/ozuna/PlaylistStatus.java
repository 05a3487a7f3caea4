package zenvilio.ozuna;

/**
 * The state of a playlist manager's last load, expansion or save. The names are stored in
 * preferences and sent in broadcasts.
 */
enum PlaylistStatus
{
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
