/*
 * Stand-in for the Nokia UI API's FullCanvas, whose jar no registry serves: a MIDP 2.0 Canvas
 * that fills the whole screen, which is all GameCanvas takes from it.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
