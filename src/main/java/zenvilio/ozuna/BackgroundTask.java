package zenvilio.ozuna;

import android.os.AsyncTask;

/**
 * A lookup that runs off the main thread, answers on it, and can be cancelled by the screen.
 */
abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
}
