/*
 * A Volley request like ParamJsonRequest but without parameters. It declares a JSON content type,
 * decodes the response with the charset from its headers, and converts it into T with an optional
 * JsonParser before the listener receives it.
 */
package unnamed;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selnofen.volley.Request;

import java.io.UnsupportedEncodingException;

public final class ParsedJsonRequest<T> extends Request<T>
{

    private final Response.Listener<T> listener;
    private JsonParser<T> parser;
    
	public ParsedJsonRequest(int method, String url, 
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
			// The platform default charset is used when the declared one is unsupported.
			jsonString = new String(response.data);
		}
		
		Response<T> result = null;
		if (parser != null) {
			result = Response.success(parser.parse(jsonString), HttpHeaderParser.parseCacheHeaders(response));
		} else {
			// Without a parser the decoded string itself is delivered, so T must then be String.
			result = (Response) Response.success(jsonString, HttpHeaderParser.parseCacheHeaders(response));
		}
		return result;
	}

}
