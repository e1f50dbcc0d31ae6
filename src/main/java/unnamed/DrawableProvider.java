package unnamed;

import android.graphics.drawable.Drawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * 加载随代码发布的图片(类路径资源, 如 iva_close.png, mute.png).
 */
public class DrawableProvider {

    public static Drawable getDrawable(String name) {
        InputStream in = DrawableProvider.class.getResourceAsStream("/" + name);
        if (in == null) {
            return null;
        }
        try {
            return Drawable.createFromStream(in, name);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }
}
