/*
 * Draws each screen and popup of the game's menus onto the shared GameState, which supplies every
 * image, the screen size, the font metrics and the current selection values. paintState is the
 * entry point: it switches on screenState and paints that screen from scratch, starting from the
 * tiled background. Where dialogResult is set, it then paints a dialog on top. The public dialog
 * and panel methods are built from the same private pieces: drawPanel for the framed body,
 * drawBarFrame and drawBarSegment for the top and bottom bars, and drawTitle and drawIcon for the
 * heading and the selection arrows. Nothing is stored between calls, so each call reflects only
 * the GameState values of that moment.
 */
import javax.microedition.lcdui.Image;

public final class ScreenPainter {

    /**
     * The only state this painter holds. Every draw call and every value read goes through it, so
     * it must be set before any paint method runs.
     */
    GameState renderer;

    public ScreenPainter(GameState gameState) {
        renderer = gameState;
    }

    /**
     * Selector icons are a horizontal strip of 11x11 cells, and frame picks the cell. For example,
     * frame 3 copies source x 33..43.
     */
    private void drawIcon(int frame, int x, int y) {
        renderer.drawClip(frame * 11, 0, 11, 11, x, y, renderer.selectorImage);
    }

    /**
     * The first copy of iconImage is drawn so it ends at x, and the second starts at x, so the
     * pair meets at the centre point. The label is drawn over them at that same x.
     */
    private void drawTitle(String label, int x, int y) {
        renderer.drawImage(renderer.iconImage, x - renderer.iconImage.getWidth(), y, 0);
        renderer.drawImage(renderer.iconImage, x, y);
        renderer.drawText(label, x, y, 9895958, 16777215, 17);
    }

    /**
     * Draws value as a row of bitmap digits cut from image, whose width holds ten equal cells.
     * Only the lowest five decimal digits can appear, because the divisor starts at 10000.
     */
    private void drawNumber(int value, int unused, Image image, int x, int y, boolean withSuffix) {
        int divisor = 10000;
        int charWidth = image.getWidth() / 10;
        int charHeight = image.getHeight();
        int length = 5;

        // Count the digits by skipping leading zeros of a five-digit number
        if (value == 0) {
            length = 1;
        } else {
            for (int i = 0; i < 5; i++) {
                int digit = value / divisor;
                if (digit != 0) {
                    break;
                }
                divisor /= 10;
                length--;
            }
        }

        // The digit strip holds 1..9 followed by 0
        for (int i = 0; i < length; i++) {
            int digit = (value / divisor) % 10;
            if (digit == 0) {
                renderer.drawClip(charWidth * 9, 0, charWidth, charHeight, x + i * charWidth, y, image);
            } else {
                renderer.drawClip((digit - 1) * charWidth, 0, charWidth, charHeight, x + i * charWidth, y, image);
            }
            divisor /= 10;
        }

        // The suffix is the first 11x11 cell of markerImage. It is placed straight after the last
        // digit.
        if (withSuffix) {
            renderer.drawClip(0, 0, 11, 11, x + length * charWidth, y, renderer.markerImage);
        }
    }

    /**
     * Paints a two-button popup. Which button looks highlighted depends on selectedTab. Apart from
     * that it matches drawChoiceDialog, which reads choiceIndex instead.
     */
    public final void drawConfirmDialog(String title, String yesText, String noText) {
        int panelY, bottomY;
        // The subtraction binds before the shift, so this is ((screenHeight - 112) / 2) - 10. On a
        // 240-pixel-high screen, panelY is 54 and bottomY is 166.
        panelY = (renderer.screenHeight - 112 >> 1) - 10;
        bottomY = panelY + 112;
        // On a 320-pixel-wide screen this gives panelX = 70. The bars below then start at x = 59.
        int panelX = (renderer.screenWidth - 160 >> 1) - 10;
        drawPanel(panelX, panelY + 10, 5, 8, renderer.panelImage, 170);
        // The top bar is tile 0 at the left, tile 1 repeated, and tile 2 at the right end. The
        // pieces at +96 and +116 overlap, so the bar spans the distance the panel needs rather
        // than a whole number of tiles.
        drawBarFrame(0, panelX - 11, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 48, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 96, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 116, panelY, 0, 0, false);
        drawBarFrame(2, panelX - 11 + 164, panelY, 0, 0, false);
        drawBarSegment(0, panelX - 11, bottomY);
        drawBarSegment(1, panelX - 11 + 48, bottomY);
        drawBarSegment(1, panelX - 11 + 96, bottomY);
        drawBarSegment(1, panelX - 11 + 116, bottomY);
        drawBarSegment(2, panelX - 11 + 164, bottomY);
        drawTitle(title, renderer.screenWidth / 2, panelY + 5);
        // The arrows sit beside the two buttons. They are shifted by the offset that leftOffsets
        // and rightOffsets hold for the current selectedOption.
        drawIcon(2, (renderer.screenWidth >> 1) - 76 + renderer.leftOffsets[renderer.selectedOption], panelY + 36 + 20);
        drawIcon(3, (renderer.screenWidth >> 1) + 76 + renderer.rightOffsets[renderer.selectedOption], panelY + 58 + 20);
        // Two colour pairs for drawText: entries 0 and 1 are one pair, and entries 2 and 3 the
        // other. A colour index of 0 or 2 selects a pair, and the index plus one gives its second
        // colour.
        int[] textColors = new int[]{9895958, 16777215, 3289650, 10395294};
        int frameWidth = 58;
        int frameHeight = 52;
        int yesFrameX = 0;
        int noFrameX = 0;
        int yesTextColorIndex = 0;
        int noTextColorIndex = 0;
        // The button sheet holds two 58x52 frames, at source x 0 and 58. When selectedTab is 0,
        // the first button gets the frame at 58 and colour pair 0. The second button gets frame 0
        // and pair 2. Any non-zero selectedTab swaps both choices.
        if (renderer.selectedTab != 0) {
            yesFrameX = 0;
            noFrameX = 58;
            yesTextColorIndex = 2;
            noTextColorIndex = 0;
        } else {
            yesFrameX = 58;
            noFrameX = 0;
            yesTextColorIndex = 0;
            noTextColorIndex = 2;
        }
        renderer.drawClip(yesFrameX, 0, frameWidth, frameHeight, (renderer.screenWidth >> 1) - 63, panelY + 36, renderer.buttonImage);
        renderer.drawClip(noFrameX, 0, frameWidth, frameHeight, (renderer.screenWidth >> 1) + 10, panelY + 58, renderer.buttonImage);
        // The text is centred inside its 58x52 frame. For example, a 20-pixel-wide label with a
        // 14-pixel font starts at frame x + 19 and frame y + 19.
        renderer.drawText(yesText, (renderer.screenWidth >> 1) - 63 + ((frameWidth - renderer.stringWidth(yesText)) >> 1), panelY + 36 + ((frameHeight - renderer.fontHeight) >> 1), textColors[yesTextColorIndex], textColors[yesTextColorIndex + 1], 0);
        renderer.drawText(noText, (renderer.screenWidth >> 1) + 10 + ((frameWidth - renderer.stringWidth(noText)) >> 1), panelY + 58 + ((frameHeight - renderer.fontHeight) >> 1), textColors[noTextColorIndex], textColors[noTextColorIndex + 1], 0);
        renderer.drawSoftKeyLeft("Xác nhận", 10061429);
        renderer.drawSoftKeyRight("Quay lại", 10061429);
    }

    /**
     * Identical in layout to drawConfirmDialog. Only the field that picks the highlighted button
     * differs.
     */
    public final void drawChoiceDialog(String title, String yesText, String noText) {
        int panelY;
        int bottomY;
        panelY = (renderer.screenHeight - 112 >> 1) - 10;
        bottomY = panelY + 112;
        int panelX = (renderer.screenWidth - 160 >> 1) - 10;
        drawPanel(panelX, panelY + 10, 5, 8, renderer.panelImage, 170);
        drawBarFrame(0, panelX - 11, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 48, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 96, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 116, panelY, 0, 0, false);
        drawBarFrame(2, panelX - 11 + 164, panelY, 0, 0, false);
        drawBarSegment(0, panelX - 11, bottomY);
        drawBarSegment(1, panelX - 11 + 48, bottomY);
        drawBarSegment(1, panelX - 11 + 96, bottomY);
        drawBarSegment(1, panelX - 11 + 116, bottomY);
        drawBarSegment(2, panelX - 11 + 164, bottomY);
        drawTitle(title, renderer.screenWidth / 2, panelY + 5);
        drawIcon(2, (renderer.screenWidth >> 1) - 76 + renderer.leftOffsets[renderer.selectedOption], panelY + 36 + 20);
        drawIcon(3, (renderer.screenWidth >> 1) + 76 + renderer.rightOffsets[renderer.selectedOption], panelY + 58 + 20);
        int[] textColors = new int[]{9895958, 16777215, 3289650, 10395294};
        int frameWidth = 58;
        int frameHeight = 52;
        int yesFrameX = 0;
        int noFrameX = 0;
        int yesTextColorIndex = 0;
        int noTextColorIndex = 0;
        // choiceIndex plays the role selectedTab plays in drawConfirmDialog: 0 highlights the
        // first button, and any other value highlights the second.
        if (renderer.choiceIndex != 0) {
            yesFrameX = 0;
            noFrameX = 58;
            yesTextColorIndex = 2;
            noTextColorIndex = 0;
        } else {
            yesFrameX = 58;
            noFrameX = 0;
            yesTextColorIndex = 0;
            noTextColorIndex = 2;
        }
        renderer.drawClip(yesFrameX, 0, frameWidth, frameHeight, (renderer.screenWidth >> 1) - 63, panelY + 36, renderer.buttonImage);
        renderer.drawClip(noFrameX, 0, frameWidth, frameHeight, (renderer.screenWidth >> 1) + 10, panelY + 58, renderer.buttonImage);
        renderer.drawText(yesText, (renderer.screenWidth >> 1) - 63 + ((frameWidth - renderer.stringWidth(yesText)) >> 1), panelY + 36 + ((frameHeight - renderer.fontHeight) >> 1), textColors[yesTextColorIndex], textColors[yesTextColorIndex + 1], 0);
        renderer.drawText(noText, (renderer.screenWidth >> 1) + 10 + ((frameWidth - renderer.stringWidth(noText)) >> 1), panelY + 58 + ((frameHeight - renderer.fontHeight) >> 1), textColors[noTextColorIndex], textColors[noTextColorIndex + 1], 0);
        renderer.drawSoftKeyLeft("Xác nhận", 10061429);
        renderer.drawSoftKeyRight("Quay lại", 10061429);
    }

    /**
     * Uses the same panel and bars as the two-button dialogs, but shows one message instead of
     * buttons.
     */
    public final void drawMessageBox(String message, boolean showExtras) {
        int panelY, bottomY;
        panelY = (renderer.screenHeight - 112 >> 1) - 10;
        bottomY = panelY + 112;
        int panelX = (renderer.screenWidth - 160 >> 1) - 10;
        drawPanel(panelX, panelY + 10, 5, 8, renderer.panelImage, 170);
        drawBarFrame(0, panelX - 11, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 48, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 96, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 11 + 116, panelY, 0, 0, false);
        drawBarFrame(2, panelX - 11 + 164, panelY, 0, 0, false);
        drawBarSegment(0, panelX - 11, bottomY);
        drawBarSegment(1, panelX - 11 + 48, bottomY);
        drawBarSegment(1, panelX - 11 + 96, bottomY);
        drawBarSegment(1, panelX - 11 + 116, bottomY);
        drawBarSegment(2, panelX - 11 + 164, bottomY);

        // With showExtras, messageIcon and the text are placed at fixed screen coordinates rather
        // than relative to panelY. Without it, the text is centred horizontally at panelY + 56.
        if (showExtras) {
            renderer.drawImage(renderer.messageIcon, 55, 125, 0);
            renderer.drawText(message, 92, 138, 13022110, 2621440, 0);
        } else {
            renderer.drawText(message, renderer.screenWidth >> 1, panelY + 56, 13022110, 2621440, 17);
        }

        // While hideExtras is false, a 27x27 frame is drawn over the right end of the bottom bar,
        // with one 8x12 digit-sheet region inside it.
        if (!renderer.hideExtras) {
            renderer.drawRegion(panelX - 11 + 144 + 27, bottomY - 6, 27, 27, 0, renderer.frameImage);
            renderer.drawRegion(panelX - 11 + 144 + 35, bottomY, 8, 12, 4, renderer.digitImage);
        }
    }

    /**
     * Draws one third of barImage, with tile 0, 1 or 2 chosen by frame. Only frame, x, y and gap
     * affect the output.
     */
    private void drawBarFrame(int frame, int x, int y, int spare, int gap, boolean spareFlag) {
        int tileWidth = renderer.barImage.getWidth() / 3;
        int tileHeight = renderer.barImage.getHeight();
        // With gap 0 the whole tile is copied.
        if (gap == 0) {
            renderer.drawClipFlags(frame * tileWidth, 0, tileWidth, tileHeight, x, y, renderer.barImage, 0);
        } else {
            // Draw the top and bottom halves with the middle rows cut out
            renderer.drawClipFlags(frame * tileWidth, 0, tileWidth, (tileHeight / 2) - gap, x, y, renderer.barImage, 0);
            int halfHeight = tileHeight / 2;
            renderer.drawClipFlags(frame * tileWidth, halfHeight + gap, tileWidth, halfHeight - gap, x, y + (tileHeight / 2) - gap, renderer.barImage, 0);
        }
    }

    /**
     * Takes its tile size from barImage but copies the pixels from barTileImage, using the same
     * three-frame indexing as drawBarFrame.
     */
    private void drawBarSegment(int frame, int x, int y) {
        int tileWidth = renderer.barImage.getWidth() / 3;
        int tileHeight = renderer.barImage.getHeight();
        renderer.drawClipFlags(frame * tileWidth, 0, tileWidth, tileHeight, x, y, renderer.barTileImage, 0);
    }

    /**
     * Builds a framed box from a 40x24 sheet. Source x 0..9 is the left edge, 10..29 the repeated
     * fill and 30..39 the right edge. The right edge always sits at x + 170, which lines up with
     * the fill when columns is 8 (10 + 8*20). The image and reserved parameters do not move it.
     */
    private void drawPanel(int x, int y, int rows, int columns, Image image, int reserved) {
        int rowOffset = 0;
        for (int r = 0; r < rows; r = r + 1) {
            // The last row is pulled up 5 pixels so the box is shorter than rows*24. With 5 rows
            // the row tops fall at y, y+24, y+48, y+72 and y+91.
            if (r == (rows - 1)) {
                rowOffset = -5;
            }
            renderer.drawClip(0, 0, 10, 24, x, y + (r * 24) + rowOffset, image);
            renderer.drawClip(30, 0, 10, 24, x + 170, y + (r * 24) + rowOffset, image);
        }
        for (int c = 0; c < columns; c = c + 1) {
            rowOffset = 0;
            for (int r = 0; r < rows; r = r + 1) {
                rowOffset = 0;
                if (r == (rows - 1)) {
                    rowOffset = -5;
                }
                renderer.drawClip(10, 0, 20, 24, x + 10 + (c * 20), y + (r * 24) + rowOffset, image);
            }
        }
    }

    /**
     * Paints a fixed panel with three label lines, a value image after the first label, a
     * four-piece top bar and bottom bar, and a centred heading. The dialogs in paintState are
     * drawn on top of it.
     */
    public final void drawStatusScreen() {
        int[] palette;
        int panelY, bottomY;
        palette = new int[]{9895958, 16777215, 13022110, 2621440, 3289650, 10395294, 9533014, 2621440};
        // Same centring as the dialogs, but for a 110-high panel. On a 240-high screen, panelY is
        // 55.
        panelY = (renderer.screenHeight - 110 >> 1) - 10;
        bottomY = panelY + 110;
        int panelX = (renderer.screenWidth - 160 >> 1) - 10;
        // The highlighted 58x52 button frame is drawn first, above and left of the panel, so the
        // panel and bars are painted over it.
        renderer.drawClip(58, 0, 58, 52, panelX - 20, panelY - 13, renderer.buttonImage);
        drawPanel(panelX, panelY + 20, 4, 8, renderer.panelImage, 170);
        String[] labels = {"Cấp độ: ", "Thời gian: ", "Địa điểm: "};
        for (int i = 0; i < 3; i++) {
            // Lines are spaced fontHeight + 2 apart. The third is two spacings down, which is why
            // that spacing is shifted left by one.
            renderer.drawText(labels[0], panelX + 10, panelY + 45, palette[2], palette[3], 0);
            renderer.drawText(labels[1], panelX + 10, panelY + 45 + renderer.fontHeight + 2, palette[2], palette[3], 0);
            renderer.drawText(labels[2], panelX + 10, panelY + 45 + ((renderer.fontHeight + 2) << 1), palette[2], palette[3], 0);
        }
        for (int i = 0; i < 1; i++) {
            // The first value image is placed directly after the first label's measured width.
            renderer.drawImage(renderer.valueImages[0], panelX + 10 + renderer.stringWidth(labels[0]), panelY + 45, 20);
        }
        // Only four bar pieces here, offset from panelX - 8, because this panel is narrower than
        // the dialogs' five-piece bar.
        drawBarFrame(0, panelX - 8, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 8 + 48, panelY, 0, 0, false);
        drawBarFrame(1, panelX - 8 + 96, panelY, 0, 0, false);
        drawBarFrame(2, panelX - 8 + 144, panelY, 0, 0, false);
        drawBarSegment(0, panelX - 8, bottomY);
        drawBarSegment(1, panelX - 8 + 48, bottomY);
        drawBarSegment(1, panelX - 8 + 96, bottomY);
        drawBarSegment(2, panelX - 8 + 144, bottomY);
        renderer.drawImage(renderer.iconImage, (renderer.screenWidth / 2) - renderer.iconImage.getWidth(), panelY + 2, 0);
        renderer.drawImage(renderer.iconImage, renderer.screenWidth / 2, panelY + 2);
        renderer.drawText("Tải tiến trình", renderer.screenWidth / 2, panelY + 2, palette[0], palette[1], 17);
        renderer.drawSoftKeyLeft("Xác nhận", 10061429);
        renderer.drawSoftKeyRight("Quay lại", 10061429);
    }

    /**
     * Paints a scrolling list inside a 9-row panel, with fixed coordinates for every element. It
     * reads the visible page from the overlay paginator's view.
     */
    public final void drawMissionScreen(String title) {
        drawPanel(70, 18, 9, 8, renderer.panelImage, 170);
        int lineY = 33;
        Paginator pager = renderer.overlay;
        int firstIndex = pager.view.firstIndex;
        // The last visible index is clamped to count. For example, with firstIndex 6, pageSize 5
        // and count 9, entries 6, 7 and 8 are drawn.
        int lastIndex = (pager.view.firstIndex + pager.view.pageSize >= pager.view.count)
                ? pager.view.count
                : (pager.view.firstIndex + pager.view.pageSize);

        pager.view.setPaused(false);
        // The row position comes from the entry's offset within the page, not from its absolute
        // index. So the first visible entry always lands at y 33, and each next row is rowHeight +
        // 2 lower.
        for (int i = firstIndex; i < lastIndex; i++) {
            // view.entry is set to the entry being drawn before drawEntry is called with it, so
            // the view's current entry ends up as the last one painted.
            pager.view.entry = pager.view.entries[i];
            pager.view.drawEntry(pager.view.entry, 80, lineY + ((i - firstIndex) * (pager.view.rowHeight + 2)), 13022110, 0);
        }

        drawBarFrame(0, 57, 3, 0, 0, false);
        drawBarFrame(1, 105, 3, 0, 0, false);
        drawBarFrame(1, 153, 3, 0, 0, false);
        drawBarFrame(1, 173, 3, 0, 0, false);
        drawBarFrame(2, 221, 3, 0, 0, false);
        drawBarSegment(0, 57, 222);
        drawBarSegment(1, 105, 222);
        drawBarSegment(1, 153, 222);
        drawBarSegment(1, 173, 222);
        drawBarSegment(2, 221, 222);
        // The title, its icon pair and the close frame are drawn after the list and the bars, so
        // they appear above them.
        drawTitle(title, renderer.screenWidth / 2, 5);
        renderer.drawClip(0, 0, 27, 27, 230, 217, renderer.frameImage);
        renderer.drawClip(0, 0, 9, 9, 239, 227, renderer.closeImage);
        renderer.drawSoftKeyLeft("Xác nhận", 10061429);
        renderer.drawSoftKeyRight("Quay lại", 10061429);
    }

    /**
     * Paints the whole screen for the current screenState. States with no case get only the shared
     * top-right header.
     */
    public final void paintState() {
        switch (renderer.screenState) {
            // The loading text is centred by hand. Half of the free width and height is taken with
            // >> 1, which again applies after the subtraction.
            case -2:
                String label = "Đang tải...";
                int labelX = renderer.screenWidth - renderer.font.stringWidth(label) >> 1;
                int labelY = renderer.screenHeight - renderer.fontHeight >> 1;
                renderer.drawLabel(label, labelX, labelY, 0, 16777215);
                break;
            case -1:
                drawBackground();
                renderer.setColor(10584176);
                renderer.fillRect(0, 0, renderer.screenWidth, renderer.screenHeight);
                // The tile loops step by a fixed 24 pixels, not by the tile image's size.
                int rows = (renderer.screenWidth / renderer.tileImage.getWidth()) - 1;
                int cols = (renderer.screenWidth / renderer.tileImage.getWidth()) + 1;
                for (int i = 0; i < rows; i++) {
                    for (int j = 0; j < cols; j++) {
                        renderer.drawImage(renderer.tileImage, j * 24, 30 + (i * 24), 20);
                    }
                }
                // One more bar tile than fits is drawn, so a partial tile covers the right edge.
                int barTileWidth = renderer.barTileImage.getWidth() / 3;
                int totalTiles = (renderer.screenWidth / barTileWidth) + 1;
                for (int i = 0; i < totalTiles; i++) {
                    renderer.drawRegion(i * barTileWidth, 20, barTileWidth, renderer.barTileImage.getHeight(), 1, renderer.barTileImage);
                    // Subtracting -6 adds 6, so the lower strip starts at screenHeight + 6 -
                    // height and runs 6 pixels past the bottom of the screen.
                    renderer.drawRegion(i * barTileWidth, renderer.screenHeight - -6 - renderer.barTileImage.getHeight(), barTileWidth, renderer.barTileImage.getHeight(), 1, renderer.barTileImage);
                }
                renderer.drawSprite(renderer.graphics, renderer.logoImage, renderer.logoFrame, (renderer.screenWidth >> 1) - 17, 122);
                // The 29 in each slot position is half of the 58-pixel button. The given offsets
                // therefore place each slot's centre: 0 at top centre, 1 and 4 at ±70 at y 90, and
                // 2 and 3 at ±45 at y 170.
                int centerX = renderer.screenWidth >> 1;
                drawSlot(0, centerX - 29, 40);
                drawSlot(1, centerX + 70 - 29, 90);
                drawSlot(2, centerX + 45 - 29, 170);
                drawSlot(3, centerX - 45 - 29, 170);
                drawSlot(4, centerX - 70 - 29, 90);
                renderer.drawSoftKeyLeft("Xác nhận", 10061429);
                renderer.drawSoftKeyRight("Quay lại", 10061429);
                break;
            case 0:
                drawBackground();
                // The header image is drawn four times around (x, y), with different transform
                // arguments, to form one larger frame. The anchor 24 copy is placed with its
                // top-right corner at the point.
                int x = renderer.screenWidth >> 1;
                int y = (renderer.screenHeight >> 1) - 16;
                GameState.drawTransformed(renderer.graphics, renderer.headerImage, x - 66, y - 51, 1);
                GameState.drawTransformed(renderer.graphics, renderer.headerImage, x, y - 51, 3);
                renderer.drawImage(renderer.headerImage, x, y, 24);
                GameState.drawTransformed(renderer.graphics, renderer.headerImage, x, y, 2);
                renderer.drawRegion(x - 50, y - 10, 24, 19, 0, renderer.iconImage);
                for (int i = 0; i < 2; i++) {
                    renderer.drawRegion((x - 50) + ((i + 1) * 24), y - 10, 24, 19, 1, renderer.iconImage);
                }
                renderer.drawTile(renderer.graphics, renderer.iconImage, (x - 50) + 72, y - 10, 24, 19, 0, 0, 2);
                renderer.drawLabel(renderer.tabTitles[renderer.selectedTab], 999, y - 8, 0, 16777215);
                // Each of the eight stage items is unlocked when the player's level is at least
                // that stage's entry in ScreenController.STAGE_LEVELS. The item at the same index
                // as selectedTab is highlighted.
                drawMenuItem((renderer.screenWidth >> 1) - 82 - 31, 10, 0, renderer.player.level >= ScreenController.STAGE_LEVELS[0]);
                drawMenuItem((renderer.screenWidth >> 1) - 31, 20, 1, renderer.player.level >= ScreenController.STAGE_LEVELS[1]);
                drawMenuItem((renderer.screenWidth >> 1) + 82 - 31, 10, 2, renderer.player.level >= ScreenController.STAGE_LEVELS[2]);
                drawMenuItem((renderer.screenWidth >> 1) - 95 - 31, 85, 3, renderer.player.level >= ScreenController.STAGE_LEVELS[3]);
                drawMenuItem((renderer.screenWidth >> 1) + 95 - 31, 85, 4, renderer.player.level >= ScreenController.STAGE_LEVELS[4]);
                drawMenuItem((renderer.screenWidth >> 1) - 66 - 31, 156, 5, renderer.player.level >= ScreenController.STAGE_LEVELS[5]);
                drawMenuItem((renderer.screenWidth >> 1) - 31, 146, 6, renderer.player.level >= ScreenController.STAGE_LEVELS[6]);
                drawMenuItem((renderer.screenWidth >> 1) + 66 - 31, 156, 7, renderer.player.level >= ScreenController.STAGE_LEVELS[7]);
                // The bottom bar has four 48-wide pieces at x 95, 143, 191 and 219. The last one
                // overlaps the third because it is placed at 219 instead of 239.
                for (int i = 0; i < 4; i++) {
                    if (i == 0) {
                        renderer.drawRegion(95, 218, 48, 26, 0, renderer.barImage);
                    } else if (i == 3) {
                        renderer.drawRegion(219, 218, 48, 26, 2, renderer.barImage);
                    } else {
                        renderer.drawRegion(95 + (i * 48), 218, 48, 26, 1, renderer.barImage);
                    }
                }
                renderer.drawRegion(52, 202, 58, 52, 0, renderer.buttonImage);
                // skillImages[0] always goes inside the button frame. The detail for the selected
                // tab uses skillImages[selectedTab + 1]. Tabs 0 to 3 draw it at x 120 and tabs 4
                // and 5 at x 140. Tabs 6 and 7 show a text line instead.
                renderer.drawSprite(renderer.graphics, renderer.skillImages[0], 0, 66, 217);
                if (renderer.selectedTab <= 3) {
                    renderer.drawSprite(renderer.graphics, renderer.skillImages[renderer.selectedTab + 1], 0, 120, 210);
                } else if (renderer.selectedTab <= 5) {
                    renderer.drawSprite(renderer.graphics, renderer.skillImages[renderer.selectedTab + 1], 0, 140, 210);
                } else if (renderer.selectedTab == 6) {
                    renderer.drawLabel("*Kích hoạt +4 phím ngẫu nhiên", 120, 220, 0, 16777215);
                } else if (renderer.selectedTab == 7) {
                    renderer.drawLabel("Kích hoạt +4 phím ngẫu nhiên", 120, 220, 0, 16777215);
                }
                renderer.drawSoftKeyRight("Quay lại", 10061429);
                break;
            case 1:
                drawBackground();
                renderer.drawSprite(renderer.graphics, renderer.headIcon, 0, -10, 20);
                // Hp, Mp and Sp pass index 1 as the current value and index 0 as the maximum, and
                // draw a fill bar. Lv and Exp draw no bar, and Lv also has no maximum (-1).
                drawStatBar("Hp", renderer.player.hp[1], renderer.player.hp[0], -1, true, 16711680, 8716288, 94, 42);
                drawStatBar("Mp", renderer.player.mana[1], renderer.player.mana[0], 3, true, 1678746, 873040, renderer.screenWidth - 144 + 23, 73);
                drawStatBar("Sp", renderer.player.gauge[1], renderer.player.gauge[0], 3, true, 11307346, 5916459, renderer.screenWidth - 144 + 23, 103);
                drawStatBar("Lv", renderer.player.level, -1, 2, false, 0, 0, renderer.screenWidth - 96 - 20, 133);
                drawStatBar("Exp", renderer.player.exp[1], renderer.player.exp[0], -1, false, 0, 0, -5, 155);
                int[] colors = {4989696, 13022110, 13022110, 0};
                // The four stat tiles are drawn in coordinates shifted by (20, 20). The translate
                // is undone afterwards so later drawing is not offset.
                renderer.graphics.translate(20, 20);
                String[] labels = {"Tấn công", "Phòng ngự", "Né tránh", "Bạo kích"};
                for (int i = 0; i < labels.length; i++) {
                    // A 2x2 grid. i % 2 picks the column (x 15 or 115) and i / 2 the row (y 186 or
                    // 220). Each stat's icon is the 16-pixel-wide cell i of statIcons.
                    renderer.drawClip(0, 0, 27, 27, 15 + ((i % 2) * 100), 186 + ((i / 2) * 34), renderer.frameImage);
                    renderer.drawClip(i << 4, 0, 16, 17, 15 + ((i % 2) * 100) + 5, 186 + ((i / 2) * 34) + 5, renderer.statIcons);
                    renderer.drawLabel(labels[i], 15 + ((i % 2) * 100) + 27, 186 + ((i / 2) * 34) + 6, colors[2], colors[3]);
                    if (i == 0) {
                        drawNumber(renderer.player.attack, 1, renderer.numberImage, 15 + ((i % 2) * 100) + 27 + renderer.stringWidth(labels[i]) + 3, 186 + ((i / 2) * 34) + 6 + 2, false);
                    } else if (i == 1) {
                        drawNumber(renderer.player.defense, 1, renderer.numberImage, 15 + ((i % 2) * 100) + 27 + renderer.stringWidth(labels[i]) + 3, 186 + ((i / 2) * 34) + 6 + 2, false);
                    } else if (i == 2) {
                        // Evade and crit are divided by 10 and shown with the suffix marker. For
                        // example, an evade of 155 shows as 15 followed by the marker.
                        drawNumber(renderer.player.evade / 10, 1, renderer.numberImage, 15 + ((i % 2) * 100) + 27 + renderer.stringWidth(labels[i]) + 3, 186 + ((i / 2) * 34) + 6 + 2, true);
                    } else if (i == 3) {
                        drawNumber(renderer.player.crit / 10, 1, renderer.numberImage, 15 + ((i % 2) * 100) + 27 + renderer.stringWidth(labels[i]) + 3, 186 + ((i / 2) * 34) + 6 + 2, true);
                    }
                }
                renderer.graphics.translate(-20, -20);
                // The clip is set back to the full screen before the soft keys are drawn.
                renderer.graphics.setClip(0, 0, renderer.screenWidth, renderer.screenHeight);
                renderer.drawSoftKeyLeft("Xác nhận", 10061429);
                renderer.drawSoftKeyRight("Quay lại", 10061429);
                break;
            case 2:
                drawBackground();
                drawStatusScreen();
                // Each overlay tiles the background again before painting its dialog. Since the
                // tiles cover the whole screen, the status panel beneath is hidden.
                switch (renderer.dialogResult) {
                    case 1:
                        drawBackground();
                        drawConfirmDialog("Có tải không?", "Có", "Không");
                        break;
                    case 2:
                        drawBackground();
                        drawMessageBox("Chưa lưu", false);
                        break;
                }
                break;
            case 3:
                drawBackground();
                // Positions of the three option buttons. The 58x52 highlight frame is drawn 18
                // left and 10 above the selected one.
                int[] btnX = {66, 124, 70};
                int[] btnY = {50, 93, 149};
                renderer.drawClip(58, 0, 58, 52, btnX[renderer.selectedButton] - 18, btnY[renderer.selectedButton] - 10, renderer.buttonImage);
                String[] menuLabels = {"Cài đặt âm thanh", "Hướng dẫn chơi", "Về menu chính"};
                renderer.drawImage(renderer.barImage, btnX[0], btnY[0], 0);
                renderer.drawImage(renderer.barImage, btnX[1], btnY[1], 0);
                renderer.drawImage(renderer.barImage, btnX[2], btnY[2], 0);
                // Unselected labels use plain colours. The selected label is drawn with the
                // heading style of drawTitle.
                for (int i = 0; i < 3; i++) {
                    if (i != renderer.selectedButton) {
                        renderer.drawText(menuLabels[i], btnX[i] + 70, btnY[i] + 2, 3289650, 10395294, 17);
                    } else {
                        drawTitle(menuLabels[i], btnX[i] + 70, btnY[i] + 2);
                    }
                }
                // The arrows bracket the selected label. Here frame 3 is on the left and frame 2
                // on the right, the opposite of the dialogs. For the third button they move 20
                // pixels further apart on each side.
                drawIcon(3, btnX[renderer.selectedButton] + 30 + (renderer.selectedButton == 2 ? -20 : 0) + renderer.leftOffsets[renderer.selectedOption], btnY[renderer.selectedButton] + 5);
                drawIcon(2, btnX[renderer.selectedButton] + 102 + (renderer.selectedButton == 2 ? 20 : 0) + renderer.rightOffsets[renderer.selectedOption], btnY[renderer.selectedButton] + 5);
                renderer.drawSoftKeyLeft("Xác nhận", 10061429);
                renderer.drawSoftKeyRight("Quay lại", 10061429);
                switch (renderer.dialogResult) {
                    case 1:
                        drawBackground();
                        drawConfirmDialog("Cài đặt âm thanh", "Bật", "Tắt");
                        break;
                    case 2:
                        drawBackground();
                        drawMissionScreen("Hướng dẫn chơi");
                        break;
                }
                break;
            case 4:
                drawBackground();
                drawPanel(60, 55, 6, 9, renderer.panelImage, 170);
                renderer.drawProgress(67, 74, 180);
                // A gap of 2 makes every top bar piece 4 pixels shorter than the tile.
                drawBarFrame(0, 56, 47, 0, 2, false);
                drawBarFrame(1, 104, 47, 0, 2, false);
                drawBarFrame(1, 152, 47, 0, 2, false);
                drawBarFrame(1, 176, 47, 0, 2, false);
                drawBarFrame(2, 216, 47, 0, 2, false);
                drawBarSegment(0, 54, 192);
                drawBarSegment(1, 102, 192);
                drawBarSegment(1, 150, 192);
                drawBarSegment(1, 170, 192);
                drawBarSegment(2, 218, 192);
                renderer.drawClip(0, 0, 27, 27, 227, 188, renderer.frameImage);
                renderer.drawClip(0, 0, 9, 9, 236, 198, renderer.closeImage);
                int[] detailColors = {9895958, 16777215, 3289650, 10395294};
                renderer.drawImage(renderer.iconImage, (renderer.screenWidth / 2) - renderer.iconImage.getWidth(), 49, 0);
                renderer.drawImage(renderer.iconImage, renderer.screenWidth / 2, 49);
                renderer.drawText("Nhiệm  Vụ", renderer.screenWidth / 2, 49, detailColors[0], detailColors[1], 17);
                renderer.drawSoftKeyLeft("Xác nhận", 10061429);
                renderer.drawSoftKeyRight("Quay lại", 10061429);
                break;
            case 6:
                // Unlike state 2, the background is not tiled before the status panel.
                drawStatusScreen();
                switch (renderer.dialogResult) {
                    case 1:
                        drawBackground();
                        drawConfirmDialog("Có lưu không?", "Có", "Không");
                        break;
                    case 2:
                        drawBackground();
                        drawMessageBox("Bạn đã lưu thành công", true);
                        break;
                }
                break;
        }
        // Every state except the loading and main-menu states gets the header at the top-right,
        // anchored to the screen's right edge. It shows the menu-icon frame for selectedMenu.
        if (renderer.screenState != -2 && renderer.screenState != -1) {
            renderer.drawImage(renderer.headerImage, renderer.screenWidth, 0, 24);
            renderer.drawRegion(renderer.screenWidth - 45, 5, 40, 21, renderer.selectedMenu, renderer.menuIcons);
        }
    }

    /**
     * One extra row and column are drawn so a screen size that is not a multiple of the tile still
     * gets covered. For example, 240 / 24 + 1 = 11 rows covers 264 pixels.
     */
    public final void drawBackground() {
        int tileWidth = renderer.tileImage.getWidth();
        int tileHeight = renderer.tileImage.getHeight();
        int rows = (renderer.screenHeight / tileHeight) + 1;
        int cols = (renderer.screenWidth / tileWidth) + 1;
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < cols; j++) {
                renderer.drawImage(renderer.tileImage, j * tileWidth, i * tileHeight, 20);
            }
        }
    }

    /**
     * The selected slot uses button frame 1 and icon frame index + 5. Others use frame 0 and icon
     * frame index, so menuIcons is indexed with normal icons first and highlighted ones five
     * frames later.
     */
    private void drawSlot(int index, int x, int y) {
        if (index == renderer.selectedMenu) {
            renderer.drawRegion(x, y, 58, 52, 1, renderer.buttonImage);
            renderer.drawRegion(x + 11, y + 15, 40, 21, index + 5, renderer.menuIcons);
            return;
        }
        renderer.drawRegion(x, y, 58, 52, 0, renderer.buttonImage);
        renderer.drawRegion(x + 11, y + 15, 40, 21, index, renderer.menuIcons);
    }

    /**
     * Draws a labelled stat with an optional backing bar, an optional fill bar and its numbers.
     * style -1 draws the plain barImage, 3 draws three overlapping pieces, and 2 draws two pieces.
     * Any other style draws no backing.
     */
    private void drawStatBar(String label, int value, int max, int style, boolean showBar, int fillColor, int trackColor, int x, int y) {
        if (style == -1) {
            renderer.drawImage(renderer.barImage, x, y, 0);
        } else if (style == 3) {
            drawBarFrame(0, x, y, 0, 0, false);
            drawBarFrame(1, (x + 48) - 23, y, 0, 0, false);
            drawBarFrame(2, (x + 96) - 23, y, 0, 0, false);
        } else if (style == 2) {
            drawBarFrame(0, x, y, 0, 0, false);
            drawBarFrame(2, x + 48, y, 0, 0, false);
        }
        // The fill bar is 84 pixels wide and 3 high, placed after the label. The filled width is
        // value * 84 / max. For example, 30 of 120 fills 21 pixels of the track.
        if (showBar) {
            int innerX = x + 6 + renderer.stringWidth(label) + 10;
            int innerY = y + 6 + 12;
            renderer.setColor(trackColor);
            renderer.fillRect(innerX, innerY, 84, 3);
            renderer.setColor(fillColor);
            renderer.fillRect(innerX, innerY, (value * 84) / max, 3);
        }
        // Exp moves 2 pixels left and 1 down, and Lv is indented 3 instead of 6. These shifts also
        // carry into where the digits start.
        if (label.equals("Exp")) {
            x -= 2;
            y++;
        }
        if (label.equals("Lv")) {
            x += 3;
            renderer.drawLabel(label, x, y + 5, 4989696, 13022110);
        } else {
            x += 6;
            renderer.drawLabel(label, x, y + 5, 4989696, 13022110);
        }
        // drawDigits returns the width it used, which decides where the separator and the maximum
        // go. When max is -1, only the value is drawn and digitX stays at its start.
        int digitX = x + (renderer.stringWidth(label) + 13);
        int digitWidth = renderer.drawDigits(renderer.digitImage, value, digitX, y + 5, 8, 12);
        if (max != -1) {
            digitX += digitWidth + 1;
            renderer.drawClip(11, 0, 5, 11, digitX, y + 5, renderer.markerImage);
            digitX += 6;
            renderer.drawDigits(renderer.digitImage, max, digitX, y + 5, 8, 12);
        }
        // At level 30 a note is drawn after the value. Since Lv passes no maximum, digitX +
        // digitWidth + 2 is just past the value's digits.
        if (label.equals("Lv") && value == 30) {
            renderer.setColor(16711680);
            renderer.drawText("(Đã tối đa)", digitX + (digitWidth + 2), y + 5, 20);
        }
    }

    /**
     * Paints one stage item: a slot frame, a selection arrow and highlight when slot equals
     * selectedTab, and the slot's icon.
     */
    private void drawMenuItem(int x, int y, int slot, boolean unlocked) {
        renderer.drawImage(renderer.slotImage, x, y, 20);
        if (slot == renderer.selectedTab) {
            renderer.drawRegion(x + 31 - 5, y - 8, 11, 11, 1, renderer.selectorImage);
            renderer.drawImage(renderer.highlightImage, x, y, 20);
        }
        // Each iconTable row gives the source x, y, width and height, then the x and y offset
        // inside the slot. Unlocked items copy from iconOn and locked ones from iconOff.
        if (unlocked) {
            renderer.drawClip(renderer.iconTable[slot][0], renderer.iconTable[slot][1], renderer.iconTable[slot][2], renderer.iconTable[slot][3], x + renderer.iconTable[slot][4], y + renderer.iconTable[slot][5], renderer.iconOn);
        } else {
            renderer.drawClip(renderer.iconTable[slot][0], renderer.iconTable[slot][1], renderer.iconTable[slot][2], renderer.iconTable[slot][3], x + renderer.iconTable[slot][4], y + renderer.iconTable[slot][5], renderer.iconOff);
        }
        // Locked items also get cursorImage over the icon, at (21, 14) inside the slot.
        if (!unlocked) {
            renderer.drawImage(renderer.cursorImage, x + 21, y + 14, 20);
        }
    }
}
