/*
 * Static helpers turn a URL, parameters or a JSON body, listeners and a parser into a Volley
 * request and add it to the single RequestQueue from CacheHolder. Volley runs the request later
 * and passes the parsed result or the error to the listeners. The overloads differ in whether they
 * set a tag, the shared static context, or retry behaviour. setContext should be called first,
 * because the overloads that call setContext pass whatever the static field holds at that moment.
 */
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
        // Kept in a static field for the life of the process; until this runs, the requests
        // receive a null context.
        context = mcontext;
    }

    /**
     * Builds a parsed JSON request with form parameters and the given method; the tag lets callers
     * cancel the whole group through Volley's cancelAll(tag).
     */
    public static <T> void getDataFromNet(String url, int method,
            Map<String, Object> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener, boolean shouldCache,
            JsonParser<T> parser, String tag) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> request = new ParsedJsonRequest<T>(method, url,
                listener, errorListener, parser);
        // 添加要传的参数
        request.setParams(params);
        request.setTag(tag);
        request.setContext(context);
        request.setShouldCache(shouldCache);
        queue.add(request);
    }

    /**
     * Uses ParamJsonRequest instead and hands the same params map to both setParams and
     * setRequestParams.
     */
    public static <T> void getDataFromNetForUser(String url, int method,
            Map<String, Object> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener, boolean shouldCache,
            JsonParser<T> parser, String tag) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParamJsonRequest<T> request = new ParamJsonRequest<T>(method, url,
                listener, errorListener, parser);
        // 添加要传的参数
        request.setParams(params);
        request.setTag(tag);
        request.setContext(context);
        request.setShouldCache(shouldCache);
        request.setRequestParams(params);
        queue.add(request);
    }

    /**
     * Same as the tagged overload, but it sets neither a tag nor the context, so these requests
     * cannot be cancelled by tag.
     */
    public static <T> void getDataFromNet(String url, int method,
            Map<String, Object> params, Response.Listener<T> listener,
            Response.ErrorListener errorListener, boolean shouldCache,
            JsonParser<T> parser) {
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> request = new ParsedJsonRequest<T>(method, url,
                listener, errorListener, parser);
        // 添加要传的参数
        request.setParams(params);
        request.setShouldCache(shouldCache);
        queue.add(request);
    }

    /**
     * 使用post请求
     */
    public static <T> void getDataFromNetWithPost(String url, JSONObject jsonBody,
            Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache, boolean shouldRetry,
            JsonParser<T> parser, String tag) {
        // The method is fixed to POST and the JSONObject is sent as the body; shouldRetry switches
        // the request's retry behaviour on or off.
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> request = new ParsedJsonRequest<T>(Request.Method.POST, url,
                listener, errorListener, parser);
        // 添加要传的参数
        request.setBody(jsonBody);
        request.setTag(tag);
        request.setContext(context);
        // 是否重新请求
        request.setRetryEnabled(shouldRetry);
        // 是否进行缓存
        request.setShouldCache(shouldCache);
        queue.add(request);
    }

    /**
     * 使用post请求
     */
    public static <T> void getDataFromNetWithPost(String url, JSONObject jsonBody,
            Response.Listener<T> listener, Response.ErrorListener errorListener, boolean shouldCache, boolean shouldRetry,
            JsonParser<T> parser) {
        // The untagged POST variant: no tag or context is set, but the retry and cache flags are
        // still applied.
        RequestQueue queue = CacheHolder.getInstance();
        // 创建请求
        ParsedJsonRequest<T> request = new ParsedJsonRequest<T>(Request.Method.POST, url,
                listener, errorListener, parser);
        // 添加要传的参数
        request.setBody(jsonBody);
        // 是否重新请求
        request.setRetryEnabled(shouldRetry);
        // 是否进行缓存
        request.setShouldCache(shouldCache);
        queue.add(request);
    }

    /**
     * 获取图片bytes数组
     */
    public static void getImageByteFromNet(String url, JSONObject jsonBody,
            Response.Listener<byte[]> listener, Response.ErrorListener errorListener,
            boolean shouldCache) {
        // ImageRequest passes the raw response bytes to the listener with no parser step, and it
        // still accepts a JSON body.
        RequestQueue queue = CacheHolder.getInstance();
        ImageRequest request = new ImageRequest(url, listener,
                errorListener);
        // 添加要传的参数
        request.setBody(jsonBody);
        request.setShouldCache(shouldCache);
        queue.add(request);
    }
}
