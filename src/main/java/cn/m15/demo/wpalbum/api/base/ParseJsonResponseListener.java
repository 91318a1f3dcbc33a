/*
 * Turns a status and body into one callback: the parsed value goes to the result listener on 200,
 * and otherwise an ApiError goes to the error listener, tagged with the request name. Subclasses
 * supply only parse.
 */
package cn.m15.demo.wpalbum.api.base;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.HttpURLConnection;

/** Hands an API answer to the listeners, parsed as T or as an ApiError. */
public abstract class ParseJsonResponseListener<T> {

    private final String mTag;
    private final ResultListener<T> mResultListener;
    private final ApiErrorListener mErrorListener;

    public ParseJsonResponseListener(String tag, ResultListener<T> resultListener, ApiErrorListener errorListener) {
        mTag = tag;
        mResultListener = resultListener;
        mErrorListener = errorListener;
    }

    protected abstract T parse(JSONObject json) throws JSONException;

    /** Called on the main thread with the status (-1 for no answer) and the body or failure. */
    public void onResponse(int statusCode, String body) {
        if (statusCode != HttpURLConnection.HTTP_OK) {
            // Example: status 500 with body Internal Server Error gives the message "500 Internal
            // Server Error".
            mErrorListener.onError(mTag, new ApiError(statusCode + " " + body));
            return;
        }
        try {
            mResultListener.onResult(parse(new JSONObject(body)));
        } catch (JSONException e) {
            // Both bad JSON, such as an empty body or "not json", and failures inside parse land
            // here with the exception's message.
            mErrorListener.onError(mTag, new ApiError(e.getMessage()));
        }
    }

    public interface ResultListener<T> {
        void onResult(T result);
    }

    public interface ApiErrorListener {
        void onError(String tag, ApiError error);
    }
}
