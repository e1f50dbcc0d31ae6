package com.selnofen.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.selnofen.abs.media.ThinkoPlayerListener;
import com.selnofen.media.ThinkoEnvironment;
import com.selnofen.media.ThinkoPlayerView;
import com.selnofen.types.DChannel;

/**
 * A host app's screen: sets the SDK up, lists the channels, plays the first one.
 */
public class ExampleActivity extends Activity {

    private ThinkoPlayerView playerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThinkoEnvironment.setUp(this);

        RelativeLayout layout = new RelativeLayout(this);
        playerView = new ThinkoPlayerView(this);
        playerView.setAppPackageName(getPackageName());
        layout.addView(playerView, new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        setContentView(layout);

        playerView.setPlayerListener(new ThinkoPlayerListener() {
            public void onPrepared() {
                System.out.println("player: prepared");
            }

            public boolean onInfo(int what, int extra) {
                return false;
            }

            public boolean onError(int what, int extra) {
                System.out.println("player: error " + what + "/" + extra);
                return false;
            }

            public void onBuffer(float percent) {
            }

            public void onCompletion() {
                System.out.println("player: completed");
            }

            public void onNetworkSpeedUpdate(int speed) {
            }
        });

        ThinkoEnvironment.getChannelList(new ThinkoEnvironment.OnGetChannelsListener() {
            public void getChannelList(DChannel[] channels) {
                for (DChannel channel : channels) {
                    System.out.println("channel: " + channel.id + " " + channel.name);
                }
                if (channels.length > 0) {
                    playerView.prepareToPlay(channels[0].id);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        playerView.stop();
        playerView.release();
        ThinkoEnvironment.tearDown();
        super.onDestroy();
    }
}
