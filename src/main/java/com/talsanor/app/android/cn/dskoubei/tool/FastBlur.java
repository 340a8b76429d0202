/*
 * Blurs a bitmap by scaling it down by 8 and averaging each pixel of the small copy with its
 * neighbours up to 2 away. The result stays at the reduced size.
 */
package com.talsanor.app.android.cn.dskoubei.tool;

import android.graphics.Bitmap;

/**
 * 头像背景的模糊效果：先缩小，再对小图做均值模糊
 */
public class FastBlur {

    private static final int SCALE = 8;
    private static final int RADIUS = 2;

    public static Bitmap blur(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        // Each side is at least 1 px, so a 400 by 300 bitmap becomes 50 by 37, and a side under 8
        // px becomes 1.
        int w = Math.max(1, bitmap.getWidth() / SCALE);
        int h = Math.max(1, bitmap.getHeight() / SCALE);
        Bitmap small = Bitmap.createScaledBitmap(bitmap, w, h, true);
        int[] pix = new int[w * h];
        small.getPixels(pix, 0, w, 0, 0, w, h);
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int a = 0, r = 0, g = 0, b = 0, n = 0;
                for (int dy = -RADIUS; dy <= RADIUS; dy++) {
                    int yy = y + dy;
                    if (yy < 0 || yy >= h) {
                        continue;
                    }
                    for (int dx = -RADIUS; dx <= RADIUS; dx++) {
                        int xx = x + dx;
                        if (xx < 0 || xx >= w) {
                            continue;
                        }
                        int c = pix[yy * w + xx];
                        // The unsigned shift keeps alpha in the range 0 to 255.
                        a += c >>> 24;
                        r += (c >> 16) & 0xff;
                        g += (c >> 8) & 0xff;
                        b += c & 0xff;
                        // n counts only neighbours inside the image: 25 in the interior and 9 at a
                        // corner, so edge pixels are not darkened.
                        n++;
                    }
                }
                out[y * w + x] = (a / n) << 24 | (r / n) << 16 | (g / n) << 8 | (b / n);
            }
        }
        return Bitmap.createBitmap(out, w, h, Bitmap.Config.ARGB_8888);
    }
}
