package app.update;

/**
 * state 0 is success, -1 a failure (data is then the message) and 2 means there is nothing newer.
 */
public interface ResultCallback {
    void onResult(int state, Object data);
}
