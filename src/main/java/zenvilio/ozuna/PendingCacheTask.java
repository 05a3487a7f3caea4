package zenvilio.ozuna;

/**
 * Marks a service that runs cache work (downloads, loads and saves) handed to other services.
 */
interface PendingCacheTask
{
}
