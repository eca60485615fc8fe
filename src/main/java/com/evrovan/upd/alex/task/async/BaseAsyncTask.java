package com.evrovan.upd.alex.task.async;

import android.os.AsyncTask;

/**
 * Base of the library's background tasks (AsyncRequest, ImageDownloadTask): doInBackground runs on
 * the executor given to executeOnExecutor (or AsyncTask's serial one for execute), onPreExecute and
 * onPostExecute run on the main thread.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
