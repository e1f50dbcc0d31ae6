package unnamed;

import android.content.Context;

import java.util.Random;

/**
 * 尺寸换算和序号生成.
 */
public class IdGenerator {
    private static int counter = new Random().nextInt(10000);

    public static int dpToPx(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * 下一个四位序号(与时间字串拼成唯一的id).
     */
    public static synchronized String next() {
        counter = (counter + 1) % 10000;
        String text = String.valueOf(counter);
        while (text.length() < 4) {
            text = "0" + text;
        }
        return text;
    }
}
