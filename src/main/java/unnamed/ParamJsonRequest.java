/*
 * A Volley request that declares a JSON content type, sends parameters taken from a map, and turns
 * the response into T with an optional JsonParser. parseNetworkResponse decodes the body with the
 * charset named in the response headers and attaches cache headers; deliverResponse then passes
 * the result to the listener.
 */
package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selnofen.volley.Request;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public final class ParamJsonRequest<T> extends Request<T>
{

    private final Response.Listener<T> listener;
    private JsonParser<T> parser;
    private Map<String, Object> params;

	public ParamJsonRequest(int method, String url, 
			Response.Listener<T> listener, Response.ErrorListener errorListener,
			JsonParser<T> parser) {
		super(method, url, errorListener);
		this.listener = listener;
		this.parser = parser;
	}

	@Override
	protected final void deliverResponse(T response)
	{
		if (this.listener != null)
        {
			this.listener.onResponse(response);
        }
	}
	
	/**
	 * 设置请求参数
	 */
	public final void setParams(Map<String, Object> params) {
		this.params = params;
	}
	
	@Override
	public final Map<String, String> getParams()
			throws AuthFailureError {
		// setParams must be called before this runs. Entries with a null key or value are dropped,
		// and the rest become strings, e.g. Integer 3 becomes "3".
		Map<String, String> paramStrs = new HashMap<String, String>();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			if (entry.getKey() == null || entry.getValue() == null) {
				continue;
			}
			paramStrs.put(entry.getKey(), String.valueOf(entry.getValue()));
		}
		return paramStrs;
	}

	@Override
	public final String getBodyContentType() {
		return String.format("application/json; charset=%s", 
                "utf-8");
	}

	@Override
	protected final Response<T> parseNetworkResponse(NetworkResponse response)
	{
		String jsonString;
		
		try {
			jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
		} catch (UnsupportedEncodingException e) {
			// An unknown charset falls back to the platform default.
			jsonString = new String(response.data);
		}
		
		Response<T> result = null;
		if (parser != null) {
			result = Response.success(parser.parse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} else {
			// Without a parser the raw string is returned through an unchecked cast, so T has to
			// be String in that case.
			result = (Response) Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
		}
		return result;
	}

}
