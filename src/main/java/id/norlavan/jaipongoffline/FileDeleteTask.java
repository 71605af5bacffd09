package id.norlavan.jaipongoffline;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells the callback, on the main thread, whether every one
 * of them is gone. A file that did not exist counts as deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
    public interface DeleteCallback {
        void onResult(boolean ok);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean ok = true;
        for (String path : paths) {
            File file = new File(path);
            // The &= always evaluates its right side, so every path is tried even after a failure.
            // An empty list gives true.
            ok &= file.delete() || !file.exists();
        }
        return ok;
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        // The callback may be null, in which case the files are deleted without reporting.
        if (callback != null) {
            callback.onResult(ok);
        }
    }
}
