// A Volley request whose JSON body Gson turns into the given class.
package in.torrefen.gogarages.sync;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Volley calls getHeaders and getParams while sending, then parseNetworkResponse on a worker
 * thread, then deliverResponse with the parsed object. A failed parse goes to the error listener
 * instead of listener.
 */
public class GsonRequest<T> extends Request<T> {

    /**
     * Each request gets its own Gson, and only parseNetworkResponse uses it.
     */
    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> params;
    private final Map<String, String> headers;
    private final Response.Listener<T> listener;

    /**
     * params are sent as the form body (POST); pass null when there are none, as for a GET.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Map<String, String> params,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.clazz = clazz;
        this.params = params;
        // With null headers, getHeaders falls back to Volley's own.
        this.headers = null;
        this.listener = listener;
    }

    /**
     * A GET with extra headers; null headers keeps Volley's defaults.
     */
    public GsonRequest(String url, Class<T> clazz, Map<String, String> headers,
                       Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.clazz = clazz;
        // With no params, Volley builds no body, so the GET carries only the URL.
        this.params = null;
        this.headers = headers;
        this.listener = listener;
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

    @Override
    protected Map<String, String> getParams() {
        // Volley form-encodes this map into the body. Null gives no body.
        return params;
    }

    @Override
    protected void deliverResponse(T response) {
        // Runs on Volley's delivery thread, which is the main thread by default, and only after a
        // successful parse.
        listener.onResponse(response);
    }

    /**
     * An empty body gives a null result; a body Gson can't read into clazz is a ParseError.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, and UTF-8 is used when the header
            // names none. For example, "text/html; charset=ISO-8859-1" decodes the bytes as
            // Latin-1.
            String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "UTF-8"));
            // The cache entry built from the reply's headers lets Volley's cache serve the same
            // URL again as the server's cache headers allow.
            return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JsonParseException e) {
            // The error listener gets this ParseError with the original exception as its cause.
            return Response.error(new ParseError(e));
        }
    }
}
