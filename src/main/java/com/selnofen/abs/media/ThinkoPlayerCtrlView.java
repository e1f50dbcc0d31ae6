package com.selnofen.abs.media;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RelativeLayout;

public class ThinkoPlayerCtrlView extends RelativeLayout{

    private int seekPosition = 0;
    private AbsractPlayerView player;
    private SharedPreferences preferences;
    private SharedPreferences.Editor editor;
    
    private String videoUrl;
    
    public ThinkoPlayerCtrlView(Context context) {
        super(context);
        preferences = context.getSharedPreferences(
                "VOD_VIDEO_SETTING", Context.MODE_PRIVATE);
        editor = preferences.edit();
    }

    public void setPlayer(AbsractPlayerView player){
        this.player = player;
    }
    
    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

}
