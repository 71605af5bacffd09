package id.norlavan.jaipongoffline;

/**
 * Outcome of a background task, delivered on the UI thread. The metadata tasks pass a
 * StreamMetadata on success, and on failure a message that may be null.
 */
public interface AsyncResult {

    void onAsyncSuccess(Object result);

    /**
     * The message may be null, so receivers must not rely on it.
     */
    void onAsyncFailure(String message);
}
