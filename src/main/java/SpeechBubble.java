import javax.microedition.lcdui.Graphics;

/**
 * Simple dialog box renderer for the story system.
 * Renders plain text or an icon + text window with optional tile border.
 */
public final class SpeechBubble {
    private int style, bgColor;
    private int fontSize;

    private String[] lines;
    private int firstLine;

    /**
     * mode is still 0 when the constructor's switch runs, so it always takes the case 0 branch.
     */
    private int mode = 0;
    public SpeechBubble(int styleId, String text, int width, int height, int fontId, boolean closable) {
        this.width = width;
        this.height = height;
        this.fontSize = 1;

        this.closable = closable;
        // This is the same 44 px base line GameScreen2 uses, and the lower decoration tile is
        // drawn there.
        this.bottomY = height - 44;

        // '#' separates an optional icon id from the actual text.
        int sep = text.indexOf('#');
        rowHeight = 5 * Settings.fontHeight(1);

        switch (mode) {
            case 0:
            case 3:
                if (sep > 0) {
                    // Parse icon id + message body.
                    iconId = Integer.parseInt(text.substring(0, sep));
                    text = text.substring(sep + 1);

                    // Compact dialog variant with icon on side.
                    scrollOffset = 0;
                    textLeft = 7;
                    // The icon layout sits at the bottom. For example, height 208 and a 12 px font
                    // give rowHeight 60 and textTop 148.
                    textTop = height - rowHeight;
                    textX = width;
                } else {
                    // Fallback.
                    this.mode = 1;
                    resetLayout();
                }

                lines = ImageLoader.wrapText(text, width - 21, 1);
                if (mode == 1) {
                    // The full panel's height fits up to three lines, replacing resetLayout's 30.
                    // For example, a 12 px font gives 3*14+14=56.
                    int lines = this.lines.length < 3 ? this.lines.length : 3;
                    rowHeight = lines * (Settings.fontHeight(1) + 2) + 14;
                }
                return;

            case 1:
                // Full-width text panel without icon.
                resetLayout();
                lines = ImageLoader.wrapText(text, width - 21, 1);
                break;
            case 2:
                String messageText = text.substring(sep + 1);
                textLeft = 7;
                textTop = (height - rowHeight) >> 2;
                textX = width - (textLeft << 1) - 7;
                lines = ImageLoader.wrapText(messageText, textX, 1);
                break;
            default:
                return;
        }

    }

    /**
     * Applies defaults used by "mode 1" dialog box.
     */
    private void resetLayout() {
        iconId = -1;
        scrollOffset = 0;
        textLeft = 7;
        // Example: height 208 gives 86+9=95.
        textTop = ((height - 36) >> 1) + 9;
        textX = width;
        rowHeight = 30;
    }

    /**
     * Advances to the next page of wrapped text.
     *
     * @return true if the dialog reached the end (caller typically closes it)
     */
    public final boolean advancePage() {
        // Pages are 3 lines, except mode 2, which uses rowHeight as its line count. With 7 lines,
        // firstLine goes 0, 3, 6 and then reports the end.
        int step = (mode == 2) ? rowHeight : 3;
        if (lines.length > firstLine + step) {
            firstLine += step;
            return false;
        }
        return true;
    }

    /**
     * Goes back one page of wrapped text.
     *
     * @return true if already at the first page
     */
    public final boolean retreatPage() {
        int step = (mode == 2) ? rowHeight : 3;
        // firstLine only moves in whole steps, so it returns to exactly 0 and never goes below it.
        if (firstLine == 0) {
            return true;
        }
        firstLine -= step;
        return false;
    }

    /**
     * Draws background tiles (if any), the border tiles, text lines, and page arrows.
     */
    public final void paint(Graphics g, DataStore ds) {
        // The background and decoration are drawn only for styles above 0. GameScreen2 always sets
        // style 0.
        if (style > 0) {
            g.setColor(bgColor);
            g.fillRect(0, 0, width, height);

            // Tiles 0/1 are used as a top/bottom decoration strip.
            ds.drawTile(g, style, 0, 0, width >> 1, 0);
            ds.drawTile(g, style, 1, 0, width >> 1, bottomY);
        }

        if (mode == 2) {
            // Plain multi-line panel.
            int lineH = Settings.fontHeight(fontSize) + 2;
            g.setColor(16776960);
            for (int i = 0; i < rowHeight && firstLine + i < lines.length; i++) {
                ImageLoader.drawText(g, lines[firstLine + i], textLeft, textTop + i * lineH, 20, fontSize);
            }
        } else {
            // Tiled border panel (uses sprite tiles for corners/edges).
            g.setColor(16776960);

            int x;
            int y;

            // Top edge.
            g.setClip(16, textTop, textX - 32, 16);
            for (x = 16; x < textX - 16; x += 16) {
                DataStore.getInstance().drawTile(g, 6, 4, 0, x, textTop);
            }

            // Bottom edge.
            g.setClip(16, textTop + rowHeight - 16, textX - 32, 16);
            for (x = 16; x < textX - 16; x += 16) {
                DataStore.getInstance().drawTile(g, 6, 5, 0, x, textTop + rowHeight - 16);
            }

            // Left edge.
            g.setClip(0, textTop + 16, 16, rowHeight - 32);
            for (y = 16; y < rowHeight - 16; y += 16) {
                DataStore.getInstance().drawTile(g, 6, 6, 0, 0, textTop + y);
            }

            // Right edge.
            g.setClip(textX - 16, textTop + 16, 16, rowHeight - 32);
            for (y = 16; y < rowHeight - 16; y += 16) {
                DataStore.getInstance().drawTile(g, 6, 7, 0, textX - 16, textTop + y);
            }

            // Fill center.
            g.setClip(16, textTop + 16, textX - 32, rowHeight - 32);
            for (x = 16; x < textX - 16; x += 16) {
                for (y = 16; y < rowHeight - 16; y += 16) {
                    DataStore.getInstance().drawTile(g, 6, 8, 0, x, textTop + y);
                }
            }

            // Restore clip.
            // The full-screen clip is restored before the corners are drawn, so they are not cut
            // by the last clip.
            g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);

            // Corners on top of the edges.
            DataStore.getInstance().drawTile(g, 6, 0, 0, 0, textTop);
            DataStore.getInstance().drawTile(g, 6, 1, 0, textX - 16, textTop);
            DataStore.getInstance().drawTile(g, 6, 2, 0, 0, textTop + rowHeight - 16);
            DataStore.getInstance().drawTile(g, 6, 3, 0, textX - 16, textTop + rowHeight - 16);

            // Text lines.
            int lineH = Settings.fontHeight(fontSize) + 2;
            // At most 3 lines are drawn, starting 7 px below the box top.
            for (int i = 0; i < 3 && firstLine + i < lines.length; i++) {
                ImageLoader.drawText(g, lines[firstLine + i], textLeft, textTop + i * lineH + 7, 20, fontSize);
            }

            // Optional small icon (left or right side) with a frame.
            if (mode == 0) {
                // closable puts the icon from bank 7 on the right. Otherwise the icon from bank 23
                // goes on the left. Either way its frame sits 36 px above the box.
                if (closable) {
                    ds.drawTile(g, 7, iconId, 0, width - 30, textTop);
                    g.drawRect(width - 30, textTop - 36, 29, 36);
                } else {
                    ds.drawTile(g, 23, iconId, 0, 30, textTop);
                    g.drawRect(0, textTop - 36, 30, 36);
                }
            }
        }

        // Page arrows depending on whether more text exists forward/back.
        int step = (mode == 2) ? rowHeight : 3;
        int arrowX = textX - 9;
        if (firstLine + step < lines.length) {
            GameScreen.drawArrow(g, arrowX, textTop + rowHeight - 10, false);
        }
        if (firstLine > 0) {
            GameScreen.drawArrow(g, arrowX, textTop + 6, true);
        }
    }

    /**
     * Sets the style id and its matching background color.
     */
    public final void setStyle(int style) {
        this.style = style;
        if (this.style == 10) {
            bgColor = 11861758;
            return;
        }
        if (this.style == 12) {
            bgColor = 11376248;
            return;
        }
        if (this.style == 25) {
            bgColor = 11861758;
            return;
        }
        bgColor = 0;
    }

    public final int getStyle() {
        return style;
    }

    private int height, width;
    private int textTop, textLeft, iconId, textX, rowHeight, scrollOffset;
    private boolean closable;
    private int bottomY;
}
