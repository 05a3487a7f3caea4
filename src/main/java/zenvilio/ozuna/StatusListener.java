/*
 * Callback that receives the new cache state of the entry with the given key.
 */
package zenvilio.ozuna;

interface StatusListener
{
	void onStatusChanged(String key, CacheItem.CacheState status);
}
