// Stand-in for the phone's own Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry
// serves.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
