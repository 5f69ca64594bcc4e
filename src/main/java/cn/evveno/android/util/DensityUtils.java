package cn.evveno.android.util;

import android.content.Context;

/**
 * 密度工具类
 */
public class DensityUtils {

    /**
     * 将dp值转换为像素值
     * @param context 上下文
     * @param dp dp值
     * @return 相应的像素值
     */
    public static int dpToPx(Context context, float dp) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding ±0.5 before the truncating cast rounds half away from zero. With density 1.5, dp
        // 3 gives 5 and dp -3 gives -5.
        return (int) (dp * scale + ((dp >= 0) ? 0.5f : -0.5f));
    }
}
