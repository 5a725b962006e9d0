// Stand-in for the phone's own Nokia UI API type com.nokia.mid.ui.DirectGraphics, which no
// registry serves. Only drawPixels with 4444 pixels, the one member the game calls.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    private Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    /**
     * Turns 4444 ARGB pixels into 8888 ARGB and draws them as an ARGB image, which MicroEmulator
     * blends (its drawRGB does not). Each 4-bit channel n becomes n * 17, so 15 gives 255. Without
     * transparency every pixel is opaque.
     */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength, int x, int y, int width, int height, int manipulation, int format) {
        int[] argb = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col] & 0xFFFF;
                int a = transparency ? (p >> 12) * 17 : 255;
                argb[row * width + col] = a << 24 | ((p >> 8) & 15) * 17 << 16 | ((p >> 4) & 15) * 17 << 8 | (p & 15) * 17;
            }
        }
        g.drawImage(Image.createRGBImage(argb, width, height, transparency), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
