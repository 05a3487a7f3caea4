package zenvilio.ozuna;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted.
 */
class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	interface FileDeleteCallback
	{
		void onComplete(boolean success);
	}

	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for (String path : paths)
			deleted &= new File(path).delete();
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		if (callback != null)
			callback.onComplete(deleted);
	}
}
