package com.selnofen.networkutils;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;

import java.util.Map;

import org.json.JSONObject;

import unnamed.CacheHolder;
import unnamed.ImageRequest;
import unnamed.JsonParser;
import unnamed.ParamJsonRequest;
import unnamed.ParsedJsonRequest;

public class NetworkUtils {
    // 上下文
    private static Context context;

    // 为网络访问写的上下文
    public static void setContext(Context mcontext) {
        context = mcontext;
    }

    public static <T> void getDataFromNet(String url, int method,
            Map<String, Object> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener, boolean shouldCache,
            JsonParser<T> parser, String tag) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> json = new ParsedJsonRequest<T>(method, url,
                listener, errorListener, parser);
        // 添加要传的参数
        json.setParams(params);
        json.setTag(tag);
        json.setContext(context);
        json.setShouldCache(shouldCache);
        queue.add(json);
    }

    public static <T> void getDataFromNetForUser(String url, int method,
            Map<String, Object> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener, boolean shouldCache,
            JsonParser<T> parser, String tag) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParamJsonRequest<T> json = new ParamJsonRequest<T>(method, url,
                listener, errorListener, parser);
        // 添加要传的参数
        json.setParams(params);
        json.setTag(tag);
        json.setContext(context);
        json.setShouldCache(shouldCache);
        json.setRequestParams(params);
        queue.add(json);
    }

    public static <T> void getDataFromNet(String url, int method,
            Map<String, Object> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener, boolean shouldCache,
            JsonParser<T> parser) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> json = new ParsedJsonRequest<T>(method, url,
                listener, errorListener, parser);
        // 添加要传的参数
        json.setParams(params);
        json.setShouldCache(shouldCache);
        queue.add(json);
    }

    /**
     * 使用post请求
     */
    public static <T> void getDataFromNetWithPost(String url, JSONObject jsonBody,
            Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache, boolean shouldRetry,
            JsonParser<T> parser, String tag) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> json = new ParsedJsonRequest<T>(Request.Method.POST, url,
                listener, errorListener, parser);
        // 添加要传的参数
        json.setBody(jsonBody);
        json.setTag(tag);
        json.setContext(context);
        // 是否重新请求
        json.setRetryEnabled(shouldRetry);
        // 是否进行缓存
        json.setShouldCache(shouldCache);
        queue.add(json);
    }

    /**
     * 使用post请求
     */
    public static <T> void getDataFromNetWithPost(String url, JSONObject jsonBody,
            Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache, boolean shouldRetry,
            JsonParser<T> parser) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> json = new ParsedJsonRequest<T>(Request.Method.POST, url,
                listener, errorListener, parser);
        // 添加要传的参数
        json.setBody(jsonBody);
        // 是否重新请求
        json.setRetryEnabled(shouldRetry);
        // 是否进行缓存
        json.setShouldCache(shouldCache);
        queue.add(json);
    }

    /**
     * 获取图片bytes数组
     */
    public static void getImageByteFromNet(String url, JSONObject jsonBody,
            Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
            boolean shouldCache) {
        RequestQueue queue = CacheHolder.getInstance();
        ImageRequest json = new ImageRequest(url, listener,
                errorListener);
        // 添加要传的参数
        json.setBody(jsonBody);
        json.setShouldCache(shouldCache);
        queue.add(json);
    }
}
