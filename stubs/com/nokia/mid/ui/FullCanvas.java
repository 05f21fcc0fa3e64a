/*
 * Stand-in for Nokia's UI API class com.nokia.mid.ui.FullCanvas, which no package registry
 * serves. It holds only what PuzzleCanvas uses: a Canvas that covers the whole screen, soft-key
 * area included, so the game draws its own soft-key labels.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
