package com.selnofen.volley;

import android.content.Context;
import android.net.Uri;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.DeviceInfo;

/**
 * SDK请求的基类: 在Volley的Request上加入上下文(User-Agent), JSON请求体, 重试开关和请求参数.
 * GET/DELETE请求的参数拼在url的查询串里, 其他请求的参数作为表单发送(没有JSON请求体时).
 */
public abstract class Request<T> extends com.android.volley.Request<T> {
    private Context context;
    private JSONObject body;
    private Map<String, Object> requestParams;

    public Request(int method, String url, Response.ErrorListener errorListener) {
        super(method, url, errorListener);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setBody(JSONObject body) {
        this.body = body;
    }

    public void setRetryEnabled(boolean enabled) {
        setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS,
                enabled ? 1 : 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    public void setParams(Map<String, Object> params) {
        this.requestParams = params;
    }

    public void setRequestParams(Map<String, Object> params) {
        this.requestParams = params;
    }

    @Override
    public String getUrl() {
        String url = super.getUrl();
        int method = getMethod();
        if (requestParams == null || (method != Method.GET && method != Method.DELETE)) {
            return url;
        }
        Uri.Builder builder = Uri.parse(url).buildUpon();
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                builder.appendQueryParameter(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return builder.build().toString();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        if (requestParams == null) {
            return null;
        }
        Map<String, String> params = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : requestParams.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                params.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
        return params;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (body == null) {
            return super.getBody();
        }
        try {
            return body.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return body.toString().getBytes();
        }
    }

    @Override
    public String getBodyContentType() {
        return body != null ? "application/json; charset=utf-8" : super.getBodyContentType();
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        if (context == null) {
            return super.getHeaders();
        }
        Map<String, String> headers = new HashMap<String, String>();
        headers.put("User-Agent", context.getPackageName() + "/" + DeviceInfo.getVersionName(context));
        return headers;
    }
}
