package unnamed;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.selnofen.volley.Request;

/**
 * 取图片的原始字节(GET; 有JSON请求体时POST).
 */
public class ImageRequest extends Request<byte[]> {
    private final Response.Listener<byte[]> listener;

    public ImageRequest(String url, Response.Listener<byte[]> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
    }

    @Override
    public int getMethod() {
        try {
            return getBody() != null ? Method.POST : Method.GET;
        } catch (AuthFailureError e) {
            return Method.GET;
        }
    }

    @Override
    protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
        return Response.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(byte[] response) {
        if (listener != null) {
            listener.onResponse(response);
        }
    }
}
