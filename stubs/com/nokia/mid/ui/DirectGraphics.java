/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui): polygon fills with an ARGB colour, drawn on
 * the wrapped Graphics. The polygon is split into a fan of triangles; a colour whose alpha is
 * below half is taken as see-through and blended by drawing every other scan line.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillPolygon(int[] xs, int xOffset, int[] ys, int yOffset, int n, int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        if (alpha == 0) {
            return;
        }
        int oldColor = g.getColor();
        g.setColor(argb & 0xFFFFFF);
        if (alpha >= 128) {
            for (int i = 1; i < n - 1; i++) {
                g.fillTriangle(xs[xOffset] , ys[yOffset], xs[xOffset + i], ys[yOffset + i],
                        xs[xOffset + i + 1], ys[yOffset + i + 1]);
            }
        } else {
            int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
            for (int i = 0; i < n; i++) {
                minY = Math.min(minY, ys[yOffset + i]);
                maxY = Math.max(maxY, ys[yOffset + i]);
                minX = Math.min(minX, xs[xOffset + i]);
                maxX = Math.max(maxX, xs[xOffset + i]);
            }
            int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
            for (int y = minY; y <= maxY; y += 2) {
                g.setClip(minX, y, maxX - minX + 1, 1);
                g.clipRect(cx, cy, cw, ch);
                for (int i = 1; i < n - 1; i++) {
                    g.fillTriangle(xs[xOffset], ys[yOffset], xs[xOffset + i], ys[yOffset + i],
                            xs[xOffset + i + 1], ys[yOffset + i + 1]);
                }
            }
            g.setClip(cx, cy, cw, ch);
        }
        g.setColor(oldColor);
    }
}
