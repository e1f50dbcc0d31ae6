package unnamed;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.selnofen.media.ThinkoEnvironment;
import com.selnofen.networkutils.NetworkUtils;
import com.selnofen.types.DChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 频道管理: 从服务器加载频道列表(AppConfig.channelListUrl), 回答频道和链接的查询.
 */
public final class ChannelManager {
    private static final String TAG = "ChannelManager";
    private static ChannelManager instance;

    private List<ChannelInfo> channels;
    private HashMap<Integer, VideoLinks> linksById = new HashMap<Integer, VideoLinks>();
    private ThinkoEnvironment.OnGetChannelsListener channelListener;
    private ChannelInfoCallback channelInfoListener;

    public interface ChannelInfoCallback {
        public void onChannelInfo(VideoLinks playlist);
    }

    public static synchronized ChannelManager getInstance(Context context) {
        if (instance == null) {
            instance = new ChannelManager();
        }
        return instance;
    }

    public void setChannelListener(ThinkoEnvironment.OnGetChannelsListener listener) {
        channelListener = listener;
    }

    public void setChannelInfoListener(ChannelInfoCallback listener) {
        channelInfoListener = listener;
    }

    /**
     * 加载频道列表(含广告用的channelId, sourceId), 播放器查询时即可回答.
     */
    public void loadAllAds() {
        loadChannels(null);
    }

    /**
     * 重新加载频道列表, 交给OnGetChannelsListener.
     */
    public void loadChannelsAndEpg() {
        loadChannels(new Runnable() {
            public void run() {
                if (channelListener != null) {
                    List<ChannelInfo> list = channels != null ? channels : new ArrayList<ChannelInfo>();
                    channelListener.getChannelList(list.toArray(new DChannel[list.size()]));
                }
            }
        });
    }

    public ChannelInfo getChannelById(int id) {
        if (channels != null) {
            for (ChannelInfo info : channels) {
                if (info.id == id) {
                    return info;
                }
            }
        }
        return null;
    }

    public ChannelInfo getChannelByName(String name) {
        if (channels != null && name != null) {
            for (ChannelInfo info : channels) {
                if (name.equals(info.name)) {
                    return info;
                }
            }
        }
        return null;
    }

    public void loadVideoUrlById(final int id) {
        if (channels != null) {
            answerChannelInfo(getChannelById(id));
        } else {
            loadChannels(new Runnable() {
                public void run() {
                    answerChannelInfo(getChannelById(id));
                }
            });
        }
    }

    public void loadVideoUrlByName(final String name) {
        if (channels != null) {
            answerChannelInfo(getChannelByName(name));
        } else {
            loadChannels(new Runnable() {
                public void run() {
                    answerChannelInfo(getChannelByName(name));
                }
            });
        }
    }

    private void answerChannelInfo(ChannelInfo info) {
        if (channelInfoListener != null) {
            channelInfoListener.onChannelInfo(info != null ? linksById.get(info.id) : null);
        }
    }

    private void loadChannels(final Runnable onLoaded) {
        NetworkUtils.getDataFromNet(AppConfig.channelListUrl, Request.Method.GET, null,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            parseChannels(response);
                        } catch (JSONException e) {
                            Logger.log(TAG, "bad channel list: " + e.getMessage());
                        }
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                    }
                }, new Response.ErrorListener() {
                    public void onErrorResponse(VolleyError error) {
                        Logger.log(TAG, "channel list not loaded: " + error);
                        if (onLoaded != null) {
                            onLoaded.run();
                        }
                    }
                }, false, null);
    }

    // [{"id":1,"name":"…","type":0,"channelId":11,"sourceId":101,"links":["http://…","p2p://…"]}]
    private void parseChannels(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<ChannelInfo> list = new ArrayList<ChannelInfo>();
        HashMap<Integer, VideoLinks> links = new HashMap<Integer, VideoLinks>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            ChannelInfo info = new ChannelInfo();
            info.id = obj.optInt("id");
            info.name = obj.optString("name");
            info.type = obj.optInt("type");
            info.channelId = obj.optInt("channelId");
            info.sourceId = obj.optInt("sourceId");
            VideoLinks videoLinks = new VideoLinks();
            JSONArray urls = obj.optJSONArray("links");
            for (int j = 0; urls != null && j < urls.length(); j++) {
                StreamUrl streamUrl = new StreamUrl();
                streamUrl.url = urls.getString(j);
                videoLinks.links.add(streamUrl);
            }
            list.add(info);
            links.put(info.id, videoLinks);
        }
        channels = list;
        linksById = links;
    }
}
