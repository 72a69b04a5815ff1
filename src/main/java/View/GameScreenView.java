/*
 * Draws the game's screens onto a MIDP Graphics from state held in the shared GameController: the
 * splash and title overlay, shop and item grids, dialogue, battle, map scene, status menu, help
 * tabs, loading bar, intro animation, volume and options screens. Each public render method reads
 * controller fields, lays its screen out with the inherited layout fields (boxH, lineH and the
 * others), which every method overwrites as scratch, and draws through helpers inherited from
 * BaseScreen. Several methods also write back to the controller (scrollY, slideY, bannerX,
 * overlayX, introStartMillis), so drawing advances animations. Calling a method more than once per
 * frame would speed those animations up.
 */
package View;

import Controller.Character;
import Controller.GameController;
import Controller.ListItem;
import Controller.XConnection;
import Model.GameText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stateless apart from the controller reference held by BaseScreen; the screen that is shown is
 * picked by whichever render method the caller invokes.
 */
public final class GameScreenView extends BaseScreen {
    public GameScreenView(GameController controller) {
        super(controller);
    }

    /**
     * Picks exactly one layer by checking flags in a fixed order: splash A, splash B, splash C,
     * main menu, then options menu. Each earlier branch returns, so when several flags are set the
     * first one wins. When no flag is set, only the intro timestamp is touched.
     */
    @Override
    public final void renderOverlay(Graphics g) {
        // Latches the intro start time on the first call only, so later frames can measure elapsed
        // time against a fixed instant.
        if (!this.controller.introStarted) {
            this.controller.introStartMillis = System.currentTimeMillis();
            this.controller.introStarted = true;
        }
        if (this.controller.showSplashA) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.controller.splashImageA != null) {
                // Anchor 3 is HCENTER|VCENTER, so the image is centred on the screen midpoint, for
                // example (88, 104) on a 176×208 screen. If the image is null, only the white fill
                // shows.
                g.drawImage(this.controller.splashImageA, screenWidth >> 1, screenHeight >> 1, 3);
                return;
            }
            return;
        }
        if (this.controller.showSplashB) {
            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.controller.splashImageB != null) {
                g.drawImage(this.controller.splashImageB, screenWidth >> 1, screenHeight >> 1, 3);
                return;
            }
            return;
        }
        if (this.controller.showSplashC) {
            // Splash C uses a black background, unlike the white backgrounds of the first two
            // splashes.
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            if (this.controller.splashImageC != null) {
                g.drawImage(this.controller.splashImageC, screenWidth >> 1, screenHeight >> 1, 3);
                return;
            }
            return;
        }
        if (this.controller.showMainMenu) {
            // The animated intro is drawn first so that the menu sprites at the bottom sit on top
            // of it.
            renderScrollingIntro(g);
            controller.sprites.drawFrame(g, screenWidth >> 1, screenHeight - 27, 77);
            // Publishes the full-width strip to the controller as overlayX and overlayWidth, so
            // the title layer is recorded as spanning the whole screen.
            this.controller.overlayX = 0;
            this.controller.overlayWidth = screenWidth;
            controller.sprites.drawFrame(g, 1, screenHeight - 1, 75);
            controller.sprites.drawFrame(g, screenWidth - 1, screenHeight - 1, 76);
            return;
        }
        if (this.controller.showOptionsMenu) {
            // The quit prompt replaces the whole options layer and returns before the intro is
            // drawn.
            if (this.controller.showQuitConfirm) {
                g.setColor(0x000000);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0xFFFFFF);
                // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT, which pins the two
                // answers to the lower corners with a 4-pixel margin.
                g.drawString("是", 4, screenHeight - 4, 36);
                g.drawString("否", screenWidth - 4, screenHeight - 4, 40);
                // Shift binds more loosely than subtraction, so the y value is (screenHeight −
                // fontHeight) >> 1. Anchor 17 is TOP|HCENTER, so with height 208 and font height
                // 12 the line starts at y 98.
                g.drawString("是否退出游戏？", screenWidth >> 1, screenHeight - fontHeight >> 1, 17);
                return;
            }
            renderScrollingIntro(g);
            // useSelected decides which index chooses the menuSprites frame: selectedIndex or
            // currentIndex. Whichever index is used must be within menuSprites.
            if (this.controller.useSelected) {
                controller.sprites.drawFrame(g, screenWidth >> 1, screenHeight - 27, this.controller.menuSprites[this.controller.selectedIndex]);
            } else {
                controller.sprites.drawFrame(g, screenWidth >> 1, screenHeight - 27, this.controller.menuSprites[this.controller.currentIndex]);
            }
            this.controller.overlayX = 0;
            this.controller.overlayWidth = screenWidth;
        }
    }

    /**
     * Lays out the buy/sell shop: a header with the gold total, a 6×4 grid of slots, a blinking
     * cursor box, and an auto-scrolling description panel below the grid. tradeMode 0 is buying
     * (shopId 11 gets its own header); any other mode is selling, and only selling shows
     * quantities.
     */
    public final void renderShop(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight);
        System.out.println("========================================测试代码");
        x = 10;
        w = 34;
        boxH = 35;
        // The small box in the bottom-right corner is 34 wide and 24 tall; it sits 2 pixels above
        // the bottom band that boxH (35) reserves.
        drawBox(g, screenWidth - 8 - w, screenHeight - boxH - 2, w, 24, 0x5195, 0xF86A9);
        // The main panel leaves a 35-pixel band at the top and another at the bottom, so its
        // height is screenHeight − 70.
        drawBox(g, 6, boxH, screenWidth - 12, screenHeight - (boxH * 2), 0x5195, 0x6FDAF3);
        controller.sprites.drawFrame(g, (screenWidth - 11), screenHeight - 15, 16);
        g.setColor(0x000000);
        if (this.controller.tradeMode == 0) {
            if (this.controller.shopId == 11) {
                this.controller.cursor.drawFrame(g, x + 10, boxH - 17, 9);
                XConnection.drawOutlinedText(g, new StringBuffer().append("金钱：").append(this.controller.gold).toString(), 0xFFFF00, 0x000000, x + 75, boxH, 36, 1);
            } else {
                XConnection.drawOutlinedText(g, new StringBuffer().append("[ 购买物品 ]      拥有金钱:").append(this.controller.gold).toString(), 0xFFFF00, 0x000000, x, boxH, 36, 1);
            }
        } else {
            XConnection.drawOutlinedText(g, new StringBuffer().append("[ 卖出物品 ]      拥有金钱:").append(this.controller.gold).toString(), 0xFFFF00, 0x000000, x, boxH, 36, 1);
        }
        lineH = 18;
        // Centres a six-column grid of 18-pixel cells. On a 176-wide screen the left edge is (176
        // − 108) >> 1 = 34.
        x = (screenWidth - (lineH * 6)) >> 1;
        // The grid top is computed while boxH still holds 35, giving 35 + 15 − 10 = 40. This line
        // must stay before boxH is reassigned on the next lines.
        y = (boxH + 15) - 10;
        w = screenWidth;
        boxH = screenHeight;
        // Always draws the 24 empty slot frames, whether or not shopItems is loaded, so an empty
        // shop still shows its grid.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 6; j++) {
                controller.sprites.drawFrame(g, x + (j * lineH), y + (i * lineH), 8);
            }
        }
        if (this.controller.shopItems != null) {
            // Row 0 of shopItems supplies the icon ids and row 1 the numbers shown when selling.
            // Both rows must have the same length. Index i goes to column i % 6 and row i / 6; for
            // example, item 8 lands at column 2, row 1.
            for (int i = 0; i < this.controller.shopItems[0].length; i++) {
                drawItemIcon(g, x + ((i % 6) * lineH) + 1, y + ((i / 6) * lineH) + 1, this.controller.shopItems[0][i]);
            }
            if (this.controller.tradeMode == 1) {
                for (int i = 0; i < this.controller.shopItems[0].length; i++) {
                    String str = new StringBuffer().append(";").append(this.controller.shopItems[1][i]).toString();
                    // Right-aligns the text at the cell's right edge by assuming 5 pixels per
                    // character. For example, a 3-character string starts 18 − 15 = 3 pixels into
                    // the cell.
                    drawText(g, str, (x + ((i % 6) * lineH) + 18) - (str.length() * 5), y + 12 + ((i / 6) * lineH), 0);
                }
            }
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        // The cursor colour cycles through the palette, one entry per frame, which produces the
        // blink.
        g.setColor(palette[this.controller.frame % palette.length]);
        // Two nested outlines, 15×15 and 17×17 offset by one pixel, make a 2-pixel-thick highlight
        // around the cell at shopCursor. The same % 6 and / 6 mapping is used as for the icons.
        g.drawRect(x + ((this.controller.shopCursor % 6) * lineH), y + ((this.controller.shopCursor / 6) * lineH), 15, 15);
        g.drawRect((x + ((this.controller.shopCursor % 6) * lineH)) - 1, (y + ((this.controller.shopCursor / 6) * lineH)) - 1, 17, 17);
        lineH = fontHeight + 2;
        // The description panel starts below three text rows plus 31 pixels of spacing under the
        // grid top. For example, with font height 12: 40 + 3 × 14 + 31 = 113.
        y = y + (lineH * 3) + 16 + 15;
        w = screenWidth - (x * 2);
        // The panel height leaves 45 pixels at the bottom. On a 208-tall screen with font height
        // 12, this gives 208 − 113 − 45 = 50.
        boxH = (screenHeight - y) - 35 - 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBox(g, x, y, w, boxH, 0x51B8D0, 0x92E3F6);
        // If the text fits (line count × lineH plus 4 of padding ≤ panel height), it is pinned 2
        // pixels below the top. Otherwise it scrolls up 2 pixels per call.
        if ((this.controller.scrollBox.lineCount * lineH) + 4 <= boxH) {
            this.controller.scrollY = y + 2;
        } else {
            this.controller.scrollY -= 2;
            // Once the text has scrolled fully above the panel top, it restarts from the panel's
            // bottom edge. Any scrollY left below the panel by another screen is also clamped back
            // to the bottom edge.
            if (this.controller.scrollY < y - (this.controller.scrollBox.lineCount * lineH)) {
                this.controller.scrollY = y + boxH;
            } else if (this.controller.scrollY > y + boxH) {
                this.controller.scrollY = y + boxH;
            }
        }
        // The clip is inset by 2 pixels top and bottom so scrolling lines are cut off inside the
        // panel border.
        g.setClip(0, y + 2, screenWidth, boxH - 4);
        this.controller.scrollBox.drawLines(g, x + 4, this.controller.scrollY, lineH, y, boxH);
    }

    /**
     * Draws a speaker's portrait, name, dialogue box and text. When dialogueState is 5 and input
     * is not locked, it also draws a three-way choice row. The portrait image is cached in the
     * controller under a key made of the speaker and variant codes.
     */
    public final void renderDialogue(Graphics g) {
        lineH = this.controller.lineHeight;
        boxH = this.controller.headerHeight + 6;
        y = screenHeight - boxH;
        // Speaker codes are letters counted from 'a'; subtracting 'a' gives the index into
        // GameText.characterNames, so code 'c' selects name 2.
        char speakerCode = this.controller.headCodes[0][this.controller.headIndex];
        char variantCode = this.controller.headCodes[1][this.controller.headIndex];
        // Half the name width plus 4 sets the horizontal distance of the name/portrait centre from
        // the box edge. It is widened to half the portrait width when the portrait is wider.
        int w = (font.stringWidth(GameText.characterNames[speakerCode - 'a']) >> 1) + 4;
        // The portrait is reloaded only when the speaker+variant key changes, so an unchanged
        // speaker does not load the image again on every frame.
        if (!this.controller.headKey.equals(new StringBuffer().append("").append(speakerCode).append(variantCode).toString())) {
            this.controller.headKey = new StringBuffer().append("").append(speakerCode).append(variantCode).toString();
            // Variant 'z' always maps to the single image "head/zz", whatever the speaker code.
            if (variantCode == 'z') {
                this.controller.headImage = XConnection.loadImage("head/zz");
            } else {
                // A failed load is ignored, so a missing portrait file does not stop the dialogue
                // from drawing.
                try {
                    this.controller.headImage = XConnection.loadImage(new StringBuffer().append("head/").append(this.controller.headKey).toString());
                } catch (Exception ex) {
                }
            }
        }
        if (this.controller.headImage != null && w < (this.controller.headImage.getWidth() >> 1)) {
            w = this.controller.headImage.getWidth() >> 1;
        }
        // By default the box slides left by headOffset and the portrait is centred w pixels from
        // the right edge. Speaker 'a' is mirrored: the box slides right and the portrait is
        // centred w pixels from the left.
        int x1 = -this.controller.headOffset;
        int x2 = x1 + screenWidth - w;
        if (speakerCode == 'a') {
            x1 = this.controller.headOffset;
            x2 = x1 + w;
        }
        if (this.controller.headImage != null) {
            // Anchor 33 is BOTTOM|HCENTER, so the portrait stands on top of the dialogue box,
            // centred on x2.
            g.drawImage(this.controller.headImage, x2, y, 33);
        }
        XConnection.drawOutlinedText(g, GameText.characterNames[speakerCode - 'a'], 0xFFFFFF, 0x000000, x2, y, 33, 1);
        drawBox(g, x1, y, screenWidth, boxH);
        // The clip limits the text to visibleRows lines starting 6 pixels into the box; lines
        // scrolled outside that band are hidden.
        g.setClip(0, y + 6, screenWidth, this.controller.lineHeight * this.controller.visibleRows);
        // headIndex picks both the portrait codes and the matching scroll box, so headCodes and
        // scrollBoxes must be indexed in parallel.
        this.controller.scrollBoxes[this.controller.headIndex].drawLines(g, x1 + 15, y + this.controller.textOffsetY, lineH, y, boxH);
        if (this.controller.dialogueState == 5 && !this.controller.inputLocked) {
            int gapW = 176;
            int firstX = 40;
            if (screenWidth == 176) {
                firstX = 30;
                gapW = 136;
            }
            // Columns start at firstX and are spaced gapW / 3 apart. On a 176-wide screen they fall
            // at 30, 75 and 120; otherwise at 40, 98 and 157.
            for (int i = 0; i < 3; i++) {
                g.drawString(this.controller.choiceLabels[i], firstX + ((gapW * i) / 3) + x1, y + this.controller.textOffsetY + lineH, 0);
            }
            // tradeMode doubles as the chosen column (0–2). The arrow sits 5 pixels left of that
            // column's label and moves 1 pixel on odd frames.
            this.controller.sprites.drawFrame(g, (firstX + ((gapW * this.controller.tradeMode) / 3)) - 5 + x1 + (this.controller.frame % 2), y + this.controller.textOffsetY + lineH + 8, 6);
        }
    }

    /**
     * Anchor 17 (TOP|HCENTER) centres the message horizontally, 20 pixels from the top of a black
     * screen.
     */
    public final void renderDefeat(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(0xFFFFFF);
        g.drawString("战斗失败", screenWidth / 2, 20, 17);
    }

    /**
     * Draws the battle: the background, the units in draw order with a damage number, the current
     * menu or target cursor, the enemy status bar at the top and the party status bar at the
     * bottom. offsetX and offsetY shift the whole scene, which lets it shake.
     */
    public final void renderBattle(Graphics g) {
        // While shifted, the screen is cleared to black first so that the edges uncovered by the
        // offset background show black.
        if (this.controller.offsetX != 0 || this.controller.offsetY != 0) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // The background starts 50 pixels down, under the 50-pixel top status bar drawn later.
        g.drawImage(this.controller.backgroundImage, this.controller.offsetX, 50 + this.controller.offsetY, 0);
        // Units are drawn in the order unitOrder lists them, so later entries paint over earlier
        // ones.
        for (int i = 0; i < this.controller.unitOrder.length; i++) {
            this.controller.units[this.controller.unitOrder[i]].draw(g);
            // The damage text is drawn right after the active unit, so that unit never covers it.
            // A zero damageValue hides the text.
            if (this.controller.damageValue != 0 && this.controller.unitOrder[i] == this.controller.activeIndex) {
                drawText(g, new StringBuffer().append("-").append(this.controller.damageValue).toString(), this.controller.damageX, this.controller.damageY, 2);
            }
        }
        // menuState selects the overlay: 1 is the command menu (unless hidden), 2 the skill list,
        // 3 a cursor on the active unit, and 4 a cursor on the target unit.
        if (this.controller.menuState == 1) {
            if (!this.controller.menuHidden) {
                lineH = 20;
                w = 90;
                x = (screenWidth - w) >> 1;
                // The window grows 20 pixels per item plus 20 of padding and is centred
                // vertically. For example, 4 items give a height of 100, and on a 208-tall screen
                // the window top is 54.
                boxH = (this.controller.menuItemCount * lineH) + 20;
                y = (screenHeight - boxH) >> 1;
                XConnection.drawOutlinedText(g, new StringBuffer().append("[ ").append(GameText.characterNames[this.controller.activeUnit]).append(" ]行动中").toString(), 0xFFFF00, 0x000000, screenWidth >> 1, y - fontHeight, 17, 1);
                drawWindow(g, x, y, w, boxH);
                // Moves to the first row's position inside the window: 10 of padding, plus half of
                // (20 − 13), which is 3, plus 7.
                y = y + 10 + ((lineH - 13) >> 1) + 7;
                for (int i = 0; i < this.controller.menuItemCount; i++) {
                    this.controller.cursor.drawFrame(g, screenWidth >> 1, y + (i * lineH), i);
                }
                // The selector sits 20 pixels left of centre on cursorRow and moves one pixel on
                // odd frames.
                this.controller.cursor.drawFrame(g, (screenWidth / 2) - 20 - (this.controller.frame % 2), y + (this.controller.cursorRow * lineH), 5);
            }
        } else if (this.controller.menuState == 2) {
            lineH = 20;
            w = 110;
            x = (screenWidth - w) >> 1;
            // The skill window height is skillCounts × 20 plus 37, leaving room for the two corner
            // sprites drawn at its bottom.
            boxH = (this.controller.skillCounts[this.controller.activeUnit] * lineH) + 10 + 27;
            y = (screenHeight - boxH) >> 1;
            drawWindow(g, x, y, w, boxH);
            // The clip keeps skill labels inside the window's 3-pixel border.
            g.setClip(x + 3, y + 3, w - 6, boxH - 6);
            for (int i = 0; i < this.controller.skillCounts[this.controller.activeUnit]; i++) {
                this.controller.skillFont.drawFrame(g, screenWidth / 2, y + 15 + (i * lineH), this.controller.skillIds[this.controller.activeUnit][i]);
            }
            this.controller.cursor.drawFrame(g, x + 4, y + boxH - 4, 6);
            this.controller.cursor.drawFrame(g, (x + w) - 4, y + boxH - 4, 7);
            this.controller.cursor.drawFrame(g, ((screenWidth / 2) - 26) - (this.controller.frame % 2), y + 16 + (this.controller.skillRow * lineH), 5);
        } else if (this.controller.menuState == 3) {
            // The cursor is placed at the active unit's right edge and raised by half its height.
            // It moves 2 pixels on odd frames.
            this.controller.cursor.drawFrame(g, ((this.controller.units[this.controller.activeIndex].x + this.controller.units[this.controller.activeIndex].width) - (this.controller.frame % 2) * 2), this.controller.units[this.controller.activeIndex].y - (this.controller.units[this.controller.activeIndex].height / 2), 10);
        } else if (this.controller.menuState == 4) {
            // The target cursor is mirrored to the left side, at x − width, of units[targetIndex].
            this.controller.cursor.drawFrame(g, (this.controller.units[this.controller.targetIndex].x - this.controller.units[this.controller.targetIndex].width) - (this.controller.frame % 2) * 2, this.controller.units[this.controller.targetIndex].y - (this.controller.units[this.controller.targetIndex].height / 2), 5);
        }
        g.setColor(0x000000);
        // The top 50-pixel band is blacked out and boxed before the enemy bars are drawn, so it
        // covers the battle scene beneath it.
        g.fillRect(this.controller.offsetX, this.controller.offsetY, screenWidth, 50);
        drawBox(g, this.controller.offsetX, this.controller.offsetY + 1, screenWidth, 48);
        // Splits the usable width into leftCount equal slots, so leftCount must be non-zero. For
        // example, 176 wide with 2 slots gives 82 pixels each.
        lineH = (screenWidth - 12) / this.controller.leftCount;
        for (int i = 0; i < this.controller.leftCount; i++) {
            x = 6 + (i * lineH) + this.controller.offsetX;
            w = this.controller.leftCount == 1 ? 48 : 36;
            g.setClip(x, 6 + this.controller.offsetY, w, 36);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xFFFFFF);
            w = 50;
            // A 50-wide bar is right-aligned in a narrow slot (less than 38 spare pixels). A
            // single wide slot puts it at 60; otherwise it goes 44 into the slot. For example,
            // with slots 82 wide, slot 0 gets 6 + 82 − 2 − 50 = 36.
            if (lineH - w < 38) {
                x = (6 + ((i + 1) * lineH)) - 2 - w;
            } else if (this.controller.leftCount == 1) {
                x = 60;
            } else {
                x = 44 + (i * lineH);
            }
            x += this.controller.offsetX;
            // Units from index rightCount onward belong to this top bar, so units must hold
            // rightCount + leftCount entries.
            drawStatBar(g, x, 21 + this.controller.offsetY, w, 0xFFFFFF, 0xFF9999, 0xFF0000, this.controller.units[this.controller.rightCount + i].hp, this.controller.units[this.controller.rightCount + i].maxHp, 2);
            // The action gauge is scaled against a fixed maximum of 500, so a gauge value of 250
            // fills half the bar.
            drawStatBar(g, x, 30 + this.controller.offsetY, w, 13434828, 6750054, 65280, this.controller.units[this.controller.rightCount + i].actionGauge, 500, -1);
        }
        g.setColor(0x000000);
        g.fillRect(this.controller.offsetX, (screenHeight - 50) + this.controller.offsetY, screenWidth, 50);
        drawBox(g, this.controller.offsetX, (screenHeight - 48) + this.controller.offsetY, screenWidth, 48);
        // The same slot split is applied to the bottom bar, with a 26-pixel margin, so rightCount
        // must be non-zero.
        lineH = (screenWidth - 26) / this.controller.rightCount;
        // Only two portrait positions exist, fixed at x 13 and 88 and y 166 plus the shake offset,
        // so the loop below relies on rightCount being at most 2.
        int[][] portraitPos = {new int[]{this.controller.offsetX + 13, this.controller.offsetY + 166}, new int[]{this.controller.offsetX + 88, this.controller.offsetY + 166}};
        for (int i = 0; i < this.controller.rightCount; i++) {
            x = 6 + (i * lineH) + this.controller.offsetX;
            g.setClip(x, (screenHeight - 42) + this.controller.offsetY, 48, 36);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(this.controller.portraits[i], portraitPos[i][0], portraitPos[i][1], 0);
            // The bar is 60 wide for a lone party member and 50 for two. Both start 27 pixels into
            // the slot.
            if (this.controller.rightCount == 1) {
                x = 27;
                w = 60;
            } else {
                x = 27;
                w = 50;
            }
            x += (i * lineH) + this.controller.offsetX;
            // units[0..rightCount−1] are the party members shown here with action, HP and MP bars
            // stacked at 38, 23 and 11 pixels above the bottom.
            drawStatBar(g, x, (screenHeight - 38) + this.controller.offsetY, w, 13434828, 6750054, 65280, this.controller.units[i].actionGauge, 500, -1);
            drawStatBar(g, x, (screenHeight - 23) + this.controller.offsetY, w, 0xFFFFFF, 0xFF9999, 0xFF0000, this.controller.units[i].hp, this.controller.units[i].maxHp, 2);
            drawStatBar(g, x, (screenHeight - 11) + this.controller.offsetY, w, 13434879, 6737151, 26316, this.controller.units[i].mp, this.controller.units[i].maxMp, 3);
        }
    }

    /**
     * A seven-column variant of the shop grid. The cursor is drawn before the icons so the icons
     * paint over it, quantities are always shown, and the same auto-scrolling description panel
     * sits below.
     */
    public final void renderItemGrid(Graphics g) {
        System.out.println("===========================================================\u7e6a\u88fd\u6230\u9b25\u5834\u666f2");
        int i;
        drawBox(g, 0, 0, screenWidth, screenHeight);
        x = 10;
        w = 34;
        boxH = 35;
        drawBox(g, screenWidth - 8 - w, screenHeight - boxH - 2, w, 24, 20885, 1017513);
        drawBox(g, 6, boxH, screenWidth - 12, screenHeight - (boxH * 2), 20885, 7330547);
        controller.sprites.drawFrame(g, (screenWidth - 11), screenHeight - 15, 16);
        this.controller.cursor.drawFrame(g, x + 10, boxH - 17, 8);
        lineH = 18;
        // Centres 7 cells of 18 pixels; on a 176-wide screen the left edge is (176 − 126) >> 1 =
        // 25.
        x = (screenWidth - (lineH * 7)) >> 1;
        // Unlike the shop, the grid starts at boxH + 15 = 50 because there is no −10 adjustment.
        y = boxH + 15;
        w = screenWidth;
        boxH = screenHeight;
        for (i = 0; i < 4; i++) {
            for (int j = 0; j < 7; j++) {
                controller.sprites.drawFrame(g, x + (j * lineH), y + (i * lineH), 8);
            }
        }
        if (this.controller.shopGrid != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(palette[this.controller.frame % palette.length]);
            // Cursor cells are mapped with % 7 and / 7, so shopCursor 9 highlights column 2 of row
            // 1.
            g.drawRect(x + ((this.controller.shopCursor % 7) * lineH), y + ((this.controller.shopCursor / 7) * lineH), 15, 15);
            g.drawRect((x + ((this.controller.shopCursor % 7) * lineH)) - 1, (y + ((this.controller.shopCursor / 7) * lineH)) - 1, 17, 17);
            // shopGrid row 0 holds icon ids and row 1 holds the numbers printed beside them. Both
            // rows are indexed by the same i.
            for (i = 0; i < this.controller.shopGrid[0].length; i++) {
                drawItemIcon(g, x + ((i % 7) * lineH) + 1, y + ((i / 7) * lineH) + 1, this.controller.shopGrid[0][i]);
            }
            for (i = 0; i < this.controller.shopGrid[0].length; i++) {
                String str = new StringBuffer().append(";").append(this.controller.shopGrid[1][i]).toString();
                drawText(g, str, (x + ((i % 7) * lineH) + 18) - (str.length() * 5), y + 12 + ((i / 7) * lineH), 0);
            }
        }
        lineH = fontHeight + 2;
        // Positions the description panel under three text rows plus 31 pixels, measured from this
        // grid's top.
        y = y + (lineH * 3) + 16 + 15;
        w = screenWidth - (x * 2);
        boxH = (screenHeight - y) - 35 - 10;
        g.setClip(0, 0, screenWidth, screenHeight);
        drawBox(g, x, y, w, boxH, 0x51B8D0, 0x92E3F6);
        // This is the same fit-or-scroll rule as the shop panel: the text is pinned when it fits
        // and otherwise scrolls up 2 pixels per call, wrapping to the bottom edge.
        if ((this.controller.scrollBox.lineCount * lineH) + 4 <= boxH) {
            this.controller.scrollY = y + 2;
        } else {
            this.controller.scrollY -= 2;
            if (this.controller.scrollY < y - (this.controller.scrollBox.lineCount * lineH)) {
                this.controller.scrollY = y + boxH;
            } else if (this.controller.scrollY > y + boxH) {
                this.controller.scrollY = y + boxH;
            }
        }
        g.setClip(0, y + 2, screenWidth, boxH - 4);
        this.controller.scrollBox.drawLines(g, x + 4, this.controller.scrollY, lineH, y, boxH);
    }

    /**
     * Draws one of four modes, chosen in priority order: the loading state, the scrolling
     * prologue, a text list, or the map with its objects and debug aids.
     */
    public final void renderScene(Graphics g) {
        // Small maps do not cover the whole screen, so the screen is cleared to black first to
        // hide the previous frame around the map.
        if (this.controller.mapSmallerThanScreen) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        // A non-zero loadState shows the background. States 1–2 add a centred "loading" band, and
        // higher even states flash the screen white.
        if (this.controller.loadState != 0) {
            g.drawImage(this.controller.background, 0, 0, 0);
            if (this.controller.loadState <= 2) {
                if (this.controller.loadState > 0 && this.controller.loadState <= 2) {
                    g.setColor(0x000000);
                    // The black band is the font height plus 4 pixels, centred on the screen's
                    // middle, so the text has 2 pixels of margin above and below.
                    g.fillRect(0, (screenHeight / 2) - (fontHeight / 2) - 2, screenWidth, fontHeight + 4);
                    g.setColor(0xFFFFFF);
                    g.drawString("加载资源中，请稍候！", screenWidth >> 1, (screenHeight / 2) - (fontHeight / 2), 17);
                }
            } else if (this.controller.loadState % 2 == 0) {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else if (this.controller.showPrologue) {
            g.setColor(0x000000);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // The list is clipped to a band starting two rows down and prologueHeight tall.
            g.setClip(0, this.controller.rowHeight * 2, screenWidth, this.controller.prologueHeight);
            this.controller.listItem.drawAnchoredLines(g, screenWidth >> 1, this.controller.prologueY, this.controller.rowHeight, this.controller.rowHeight * 2, this.controller.prologueHeight, 17);
            controller.sprites.drawFrame(g, screenWidth - 4, screenHeight - 4, 90);
        } else if (this.controller.showList) {
            drawBox(g, 0, 0, screenWidth, screenHeight);
            x = 15;
            w = screenWidth - (x * 2);
            // The list area starts at listTop and stops 28 pixels above the bottom, where the
            // sprites at the screen's lower edge are drawn.
            boxH = (screenHeight - this.controller.listTop) - 28;
            g.setClip(x, this.controller.listTop, w, boxH);
            // A list shorter than its area is centred vertically and does not scroll. Otherwise it
            // is drawn from listY, and an extra sprite (frame 51) is shown at the bottom centre.
            if (this.controller.listItem.lineCount * this.controller.rowHeight < boxH) {
                // For example, 5 rows of 16 pixels on a 208-tall screen start at (208 − 80) >> 1 =
                // 64.
                y = (screenHeight - (this.controller.listItem.lineCount * this.controller.rowHeight)) >> 1;
                this.controller.listItem.drawLines(g, 15, y, this.controller.rowHeight, y, boxH);
                controller.sprites.drawFrame(g, screenWidth - 4, screenHeight - 4, 49);
            } else {
                this.controller.listItem.drawLines(g, 15, this.controller.listY, this.controller.rowHeight, this.controller.listTop, boxH);
                controller.sprites.drawFrame(g, screenWidth - 4, screenHeight - 4, 49);
                controller.sprites.drawFrame(g, screenWidth >> 1, screenHeight - 14, 51);
            }
        } else {
            this.controller.camera.draw(g);
            // Objects are drawn in drawOrder order, and each is placed at its map position plus
            // the camera offset, turning map coordinates into screen coordinates.
            for (int i = 0; i < this.controller.objectCount; i++) {
                this.controller.objects[this.controller.drawOrder[i]].draw(g, this.controller.objects[this.controller.drawOrder[i]].mapX + this.controller.camera.offsetX, this.controller.objects[this.controller.drawOrder[i]].mapY + this.controller.camera.offsetY);
            }
            // The overlay is drawn after the objects so it covers them.
            this.controller.overlay.draw(g);
            // On stages 13 and 14, character 0 is drawn again after the overlay so it stays
            // visible on top.
            if (this.controller.stageId == 13 || this.controller.stageId == 14) {
                this.controller.characters[0].draw(g, this.controller.characters[0].mapX + this.controller.camera.offsetX, this.controller.characters[0].mapY + this.controller.camera.offsetY);
            }
            if (this.controller.flagA || this.controller.flagB) {
                // In this mode each character of runText is drawn at its own entry in
                // textPositions, so textPositions needs at least runText.length() rows.
                for (int i = 0; i < this.controller.runText.length(); i++) {
                    XConnection.drawOutlinedText(g, new StringBuffer().append("").append(this.controller.runText.substring(i, i + 1)).toString(), 0xFFFF00, 0x000000, this.controller.textPositions[i][0], this.controller.textPositions[i][1], 0, 1);
                }
            } else {
                System.out.println(new StringBuffer().append("controller.runString    \t").append(this.controller.runText).toString());
                XConnection.drawOutlinedText(g, this.controller.runText, 0xFFFF00, 0x000000, screenWidth - 5, 5, 24, 1);
            }
            // The prompt appears only while confirmPending is set and field 5 of event zone 23 is
            // below 7.
            if (this.controller.confirmPending && this.controller.eventZones[23][5] < 7) {
                XConnection.drawOutlinedText(g, "按确认磕头", 0xFFFF00, 0x000000, screenWidth >> 1, screenHeight - 2, 33, 1);
            }
            // The corner sprites are shown only on the MAP screen and are hidden while a dialog is
            // active.
            if (this.controller.screenId == GameController.MAP && !this.controller.dialogActive) {
                controller.sprites.drawFrame(g, screenWidth - 4, screenHeight - 4, 84);
                controller.sprites.drawFrame(g, 4, screenHeight - 4, 85);
            }
            if (this.controller.showHitboxes) {
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x0000FF);
                // Event zone rows hold the map id in field 0, the tile x and y in fields 1–2, the
                // length in tiles in field 3, and the orientation in field 4 (below 2 is
                // horizontal, otherwise vertical). Field 5 picks the colour: red for 0, magenta
                // for anything else.
                for (int i = 0; i < this.controller.eventZones.length; i++) {
                    if (this.controller.eventZones[i][0] == this.controller.currentMap) {
                        if (this.controller.eventZones[i][5] == 0) {
                            g.setColor(0xFF0000);
                        } else {
                            g.setColor(0xFF00FF);
                        }
                        if (this.controller.eventZones[i][4] < 2) {
                            // Tiles are 8 pixels, so a zone at tile (3, 5) with length 4 lying
                            // horizontally fills 32×8 pixels at (24, 40) plus the camera offset.
                            g.fillRect((this.controller.eventZones[i][1] * 8) + this.controller.camera.offsetX, (this.controller.eventZones[i][2] * 8) + this.controller.camera.offsetY, this.controller.eventZones[i][3] * 8, 8);
                        } else {
                            g.fillRect((this.controller.eventZones[i][1] * 8) + this.controller.camera.offsetX, (this.controller.eventZones[i][2] * 8) + this.controller.camera.offsetY, 8, this.controller.eventZones[i][3] * 8);
                        }
                    }
                }
                g.setColor(0xFF0000);
                g.setClip(0, 0, screenWidth, screenHeight);
                // Outlines every 8-pixel cell whose mapData value is 1. The loop takes the column
                // count from row 0, so all rows must be at least that long.
                for (int i = 0; i < this.controller.mapData.length; i++) {
                    for (int j = 0; j < this.controller.mapData[0].length; j++) {
                        g.setColor(0xFF0000);
                        if (this.controller.mapData[i][j] == 1) {
                            g.drawRect((this.controller.camera.offsetX + (j * 8)), (this.controller.camera.offsetY + (i * 8)), 8, 8);
                        }
                    }
                }
                g.setColor(65280);
                for (int i = 0; i < this.controller.doorData.length; i++) {
                    g.setColor(65280);
                    if (this.controller.doorData[i][0] == this.controller.currentMap) {
                        // Door field 9 is a direction from 0 to 3. Directions 0–1 draw a box of
                        // length × 8 by 16 pixels; directions 2–3 draw it 16 by length × 8.
                        if (this.controller.doorData[i][9] < 2) {
                            g.drawRect((this.controller.doorData[i][1] * 8) + this.controller.camera.offsetX, (this.controller.doorData[i][2] * 8) + this.controller.camera.offsetY, this.controller.doorData[i][3] * 8, 16);
                        } else {
                            g.drawRect((this.controller.doorData[i][1] * 8) + this.controller.camera.offsetX, (this.controller.doorData[i][2] * 8) + this.controller.camera.offsetY, 16, this.controller.doorData[i][3] * 8);
                        }
                        g.setColor(0xFF0000);
                        // Arrow showing the door's direction
                        if (this.controller.doorData[i][9] == 0) {
                            // The arrow is centred along the door: half of length × 8 is length ×
                            // 4. For direction 0 the head is at the top and the shaft runs 16
                            // pixels down, so the arrow points up.
                            int ax = (((this.controller.doorData[i][1] * 8) + (this.controller.doorData[i][3] * 4)) + this.controller.camera.offsetX);
                            int ay = (this.controller.doorData[i][2] * 8) + this.controller.camera.offsetY;
                            g.drawLine(ax, ay, ax, ay + 16);
                            g.drawLine(ax, ay, ax - 4, ay + 4);
                            g.drawLine(ax, ay, ax + 4, ay + 4);
                        } else if (this.controller.doorData[i][9] == 1) {
                            int ax = (((this.controller.doorData[i][1] * 8) + (this.controller.doorData[i][3] * 4)) + this.controller.camera.offsetX);
                            // For direction 1 the arrow starts 16 pixels lower and its shaft runs
                            // back up, so it points down.
                            int ay = ((this.controller.doorData[i][2] * 8) + 16) + this.controller.camera.offsetY;
                            g.drawLine(ax, ay, ax, ay - 16);
                            g.drawLine(ax, ay, ax - 4, ay - 4);
                            g.drawLine(ax, ay, ax + 4, ay - 4);
                        } else if (this.controller.doorData[i][9] == 2) {
                            // For direction 2 the head is at the left edge with the shaft running
                            // right, so the arrow points left.
                            int ax = (this.controller.doorData[i][1] * 8) + this.controller.camera.offsetX;
                            int ay = ((this.controller.doorData[i][2] * 8) + (this.controller.doorData[i][3] * 4)) + this.controller.camera.offsetY;
                            g.drawLine(ax, ay, ax + 16, ay);
                            g.drawLine(ax, ay, ax + 4, ay - 4);
                            g.drawLine(ax, ay, ax + 4, ay + 4);
                        } else {
                            // The remaining directions put the head 16 pixels right, with the
                            // shaft running left, so the arrow points right.
                            int ax = (((this.controller.doorData[i][1] * 8) + 16) + this.controller.camera.offsetX);
                            int ay = ((this.controller.doorData[i][2] * 8) + (this.controller.doorData[i][3] * 4)) + this.controller.camera.offsetY;
                            g.drawLine(ax, ay, ax - 16, ay);
                            g.drawLine(ax, ay, ax - 4, ay - 4);
                            g.drawLine(ax, ay, ax - 4, ay + 4);
                        }
                    }
                }
            }
            // The toggle hint is shown only in debug mode, outside the prologue and dialogs. Its
            // look (outlined or plain red) reflects whether the hitboxes are currently visible.
            if (!this.controller.showPrologue && !this.controller.dialogActive && XConnection.debugMode) {
                g.setClip(0, 0, screenWidth, screenHeight);
                if (this.controller.showHitboxes) {
                    XConnection.drawOutlinedText(g, "*键隐藏检测框", 0xFFFFFF, 0x00FF00, 10, 10, 0, 1);
                } else {
                    g.setColor(0xFF0000);
                    g.drawString("*键显示检测框", 10, 10, 0);
                }
            }
            g.setColor(0xFF0000);
            // The encounter hint appears only when encounters can be toggled. The label follows
            // encounterOn, centred on hintWidth just above hintY; anchor 33 is BOTTOM|HCENTER.
            if (GameController.encounterEnabled) {
                if (GameController.encounterOn) {
                    g.drawString("#键开启遇怪", this.controller.hintWidth / 2, this.controller.hintY - 5, 33);
                } else {
                    g.drawString("#键关闭遇怪", this.controller.hintWidth / 2, this.controller.hintY - 5, 33);
                }
            }
        }
    }

    /**
     * Draws the six-tab status menu. The tab strip and content panel are shared, and tabIndex
     * selects one of six contents: stats, a two-option page, skills, inventory, an info list, or a
     * list of options. Most branches return as soon as their content is drawn.
     */
    public final void renderStatusMenu(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight);
        w = 34;
        boxH = 35;
        drawBox(g, screenWidth - 8 - w, screenHeight - boxH - 2, w, 24, 0x5195, 0xF86A9);
        controller.sprites.drawFrame(g, (screenWidth - 11), screenHeight - 15, 16);
        lineH = 28;
        // Centres six 28-pixel tabs and shifts them one pixel left. On a 176-wide screen the strip
        // starts at x 3.
        x = ((screenWidth - (lineH * 6)) >> 1) - 1;
        y = 0;
        for (int tab = 0; tab < 6; tab++) {
            if (tab == this.controller.tabIndex) {
                // The active tab is filled with the same colour as the content panel, and the
                // others are darker.
                drawBox(g, x + (tab * lineH) + 3, boxH - 22, lineH - 2, boxH, 0x5195, 0x6FDAF3);
            } else {
                drawBox(g, x + (tab * lineH) + 3, boxH - 22, lineH - 2, boxH, 0x5195, 0xF86A9);
            }
            controller.sprites.drawFrame(g, x + 4 + (tab * lineH), (boxH - 22) + 5, 31 + tab);
        }
        // The switch-character hint and marker are shown only when partyState is 1 and one of the
        // first three tabs is open.
        if (this.controller.partyState == 1 && this.controller.tabIndex < 3) {
            g.setColor(0xFF0000);
            g.drawString("5键切换角色", 88, 200, 33);
            controller.sprites.drawFrame(g, screenWidth >> 1, y + boxH - 2, 30);
        }
        drawBox(g, 6, boxH, screenWidth - 12, screenHeight - (boxH * 2), 0x5195, 0x6FDAF3);
        g.setColor(0x6FDAF3);
        // A line in the panel's fill colour is drawn across the active tab's bottom edge, erasing
        // the border there so the tab merges into the panel below.
        g.drawLine(x + (this.controller.tabIndex * lineH) + 4, boxH, ((x + (this.controller.tabIndex * lineH)) + lineH) - 1, boxH);
        x = 0;
        y = 0;
        if (this.controller.tabIndex == 0) {
            int contentH = boxH - 44;
            boxH = 60;
            w = 47;
            lineH = (contentH / 2 - boxH) / 2;
            x = 28;
            y = 71;
            lineH = 120;
            // With selectedChar 0 the first portrait is drawn. When partyState is 1, the selected
            // member's portrait is drawn again over the same spot.
            if (this.controller.selectedChar == 0) {
                g.drawImage(this.controller.portraits[0], 15, 50, 20);
            }
            if (this.controller.partyState == 1) {
                if (this.controller.selectedChar == 1) {
                    g.drawImage(this.controller.portraits[1], 15, 50, 20);
                } else {
                    g.drawImage(this.controller.portraits[0], 15, 50, 20);
                }
            }
            x = 30;
            y = 35;
            lineH = 16;
            for (int i = 0; i < 4; i++) {
                controller.sprites.drawFrame(g, x + 7, (y + (i * lineH)) + 2, i);
            }
            String str;
            Character character = this.controller.characters[this.controller.selectedChar];
            // Level is drawn against maxLevel, and the number is centred at x + 43 assuming
            // 7-pixel digits. A 2-digit level therefore starts 7 pixels left of x + 43.
            drawStatBar(g, x + 62, y + 7, 32, 0xFFF1A7, 0xFFD800, 0x6D5C00, character.level, this.controller.maxLevel);
            str = new StringBuffer().append(character.level).append("").toString();
            drawText(g, str, (x + 43) - ((str.length() * 7) / 2), y + 5, 1);
            drawStatBar(g, x + 41, (y + 7) + (lineH * 1), 54, 0xA7FFC1, 65357, 27937, character.exp, character.maxExp);
            // The "current:max" text is centred at x + 68 assuming 5-pixel characters. For
            // example, "30:120" (6 characters) starts 15 pixels left of that point.
            str = new StringBuffer().append(character.exp).append(":").append(character.maxExp).toString();
            drawText(g, str, (x + 68) - ((str.length() * 5) / 2), y + (lineH * 1), 0);
            drawStatBar(g, x + 41, (y + 7) + (lineH * 2), 54, 0xFFA7A7, 0xFF0000, 0x6D0000, character.hp, character.maxHp);
            str = new StringBuffer().append(character.hp).append(":").append(character.maxHp).toString();
            drawText(g, str, (x + 68) - ((str.length() * 5) / 2), y + (lineH * 2), 0);
            drawStatBar(g, x + 41, (y + 7) + (lineH * 3), 54, 0xA7D3FF, 32767, 13933, character.mp, character.maxMp);
            str = new StringBuffer().append(character.mp).append(":").append(character.maxMp).toString();
            drawText(g, str, (x + 68) - ((str.length() * 5) / 2), y + (lineH * 3), 0);
            y += 70;
            lineH = 18;
            int[] labelIds = new int[]{4, 5, 42, 43, 44};
            x = 15;
            controller.sprites.drawFrame(g, x, (y + (0 * lineH)) + 2, labelIds[0]);
            controller.sprites.drawFrame(g, x + 73, (y + (0 * lineH)) + 2, labelIds[1]);
            controller.sprites.drawFrame(g, x, (y + (1 * lineH)) + 2, labelIds[2]);
            controller.sprites.drawFrame(g, x + 73, (y + (1 * lineH)) + 2, labelIds[3]);
            controller.sprites.drawFrame(g, x, (y + (2 * lineH)) + 2, labelIds[4]);
            drawText(g, new StringBuffer().append(character.power).append("").toString(), x + 55, y + 6, 1);
            int attack = character.attack;
            // An attack buff is active unless field 0 is −1. Field 1 is a scale in tenths, applied
            // by multiplying before dividing, so attack 40 with factor 15 shows 60.
            if (this.controller.attackBuffs[0][this.controller.selectedChar] != -1) {
                attack = (attack * this.controller.attackBuffs[1][this.controller.selectedChar]) / 10;
            }
            drawText(g, new StringBuffer().append(attack).append("").toString(), (x + 73) + 55, (y + 6) + (lineH * 0), 2);
            int defense = character.defense;
            // An equipped accessory (anything other than −1) adds column 1 of its itemStats row to
            // the displayed defense.
            if (this.controller.equippedAccessory[this.controller.selectedChar] != -1) {
                defense += this.controller.itemStats[this.controller.equippedAccessory[this.controller.selectedChar]][1];
            }
            drawText(g, new StringBuffer().append(defense).append("").toString(), x + 55, (y + 6) + (lineH * 1), 3);
            // Both cells show half of power; integer division drops the remainder, so power 25
            // shows 12.
            drawText(g, new StringBuffer().append(character.power / 2).append(":").toString(), (x + 73) + 55, (y + 6) + (lineH * 1), 4);
            drawText(g, new StringBuffer().append(character.power / 2).append(":").toString(), x + 55, (y + 6) + (lineH * 2), 4);
            return;
        } else if (this.controller.tabIndex == 1) {
            x = 20;
            y = 45;
            w = 47;
            boxH = 60;
            // Tab 1 shows the selected portrait and two option boxes. The selectedRow arrow moves
            // between them at 22-pixel steps.
            g.drawImage(this.controller.portraits[this.controller.selectedChar], 15, 50, 0);
            x = 45;
            w = 110;
            boxH = 20;
            lineH = 22;
            for (int i = 0; i < 2; i++) {
                drawBox(g, x, y + (i * lineH), w, boxH, 0x51B8D0, 0x92E3F6);
                controller.sprites.drawFrame(g, (x + (w / 2)) - 13, (y + (i * lineH)) + (boxH / 2) - 7, 9 + i);
            }
            controller.sprites.drawFrame(g, (x + 25) + ((this.controller.frame % 2) * 2), (y + (lineH * this.controller.selectedRow)) + (boxH / 2), 6);
            // The description panel below the boxes is drawn only when a scroll box exists. It
            // uses the same fit-or-scroll rule as elsewhere, inside a fixed 136×70 rounded area.
            if (this.controller.scrollBox != null) {
                y += 45;
                lineH = fontHeight + 2;
                x = 20;
                w = 136;
                boxH = 70;
                g.fillRoundRect(x, y, w, boxH, 10, 10);
                if ((this.controller.scrollBox.lineCount * lineH) + 4 <= boxH) {
                    this.controller.scrollY = y + 2;
                } else {
                    this.controller.scrollY -= 2;
                    if (this.controller.scrollY < y - (this.controller.scrollBox.lineCount * lineH)) {
                        this.controller.scrollY = y + boxH;
                    } else if (this.controller.scrollY > y + boxH) {
                        this.controller.scrollY = y + boxH;
                    }
                }
                g.setClip(0, y + 2, screenWidth, boxH - 4);
                this.controller.scrollBox.drawLines(g, x + 10, this.controller.scrollY, lineH, y, boxH);
                return;
            }
            return;
        } else if (this.controller.tabIndex == 2) {
            x = 20;
            y = 45;
            w = 47;
            boxH = 60;
            g.drawImage(this.controller.portraits[this.controller.selectedChar], 15, 50, 0);
            x = 45;
            w = 110;
            boxH = 20;
            lineH = 22;
            // At most three skills are shown, starting at skillScroll, and the loop stops early at
            // skillCounts for the selected character.
            for (int row = this.controller.skillScroll; row < 3 + this.controller.skillScroll && row < this.controller.skillCounts[this.controller.selectedChar]; row++) {
                drawBox(g, x, y + ((row - this.controller.skillScroll) * lineH), w, boxH, 0x51B8D0, 0x92E3F6);
                this.controller.skillFont.drawFrame(g, x + (w / 2), y + ((row - this.controller.skillScroll) * lineH) + boxH / 2, this.controller.skillIds[this.controller.selectedChar][row]);
            }
            // The cursor row is measured from skillScroll, so skillCursor must stay within the three
            // visible rows.
            controller.sprites.drawFrame(g, (x + 25) + ((this.controller.frame % 2) * 2), (y + (lineH * (this.controller.skillCursor - this.controller.skillScroll))) + (boxH / 2), 6);
            // The up marker appears when rows are hidden above, and the down marker when more than
            // three rows remain. For example, with 5 skills and skillScroll 1, rows 1–3 are shown
            // and both markers appear.
            if (this.controller.skillScroll > 0) {
                controller.sprites.drawFrame(g, x + (w / 2), y - 8, 50);
            }
            if (this.controller.skillScroll + 3 < this.controller.skillCounts[this.controller.selectedChar]) {
                controller.sprites.drawFrame(g, x + (w / 2), (y + (lineH * 2)) + boxH + 8, 51);
            }
            y += 80;
            lineH = fontHeight + 2;
            x = 20;
            w = screenWidth - (x * 2);
            // The description panel fills the space from y down to 33 pixels above the bottom. Its
            // rounded background starts 4 pixels higher than the text clip.
            boxH = (screenHeight - y) - 33;
            g.fillRoundRect(x, y - 4, w, boxH, 10, 10);
            if ((this.controller.scrollBox.lineCount * lineH) + 4 <= boxH) {
                this.controller.scrollY = y + 2;
            } else {
                this.controller.scrollY -= 2;
                if (this.controller.scrollY < y - (this.controller.scrollBox.lineCount * lineH)) {
                    this.controller.scrollY = y + boxH;
                } else if (this.controller.scrollY > y + boxH) {
                    this.controller.scrollY = y + boxH;
                }
            }
            g.setClip(0, y + 2, screenWidth, boxH - 4);
            this.controller.scrollBox.drawLines(g, x + 14, this.controller.scrollY, lineH, y, boxH);
            return;
        } else if (this.controller.tabIndex == 3) {
            x = 18;
            y = 60;
            g.setColor(2984350);
            String gold = new StringBuffer().append("").append(this.controller.gold).toString();
            // The gold badge is 60 pixels plus 7 per digit wide, so "1250" gives 88.
            w = 60 + (gold.length() * 7);
            // This clip keeps only a 6-pixel strip above the coin row, so only the top part of the
            // rounded badge shows. The clip is reset once the badge is drawn.
            g.setClip(x - 1, y - 6, w, 6);
            g.fillRoundRect(x - 14, y - 6, w + 10, 10, 10, 10);
            drawText(g, gold, x + 46, y - 7, 6);
            controller.sprites.drawFrame(g, x, y, 62);
            g.setClip(0, 0, screenWidth, screenHeight);
            x = 10;
            lineH = 20;
            // The inventory column is visibleItemRows rows of 20 pixels, and the description panel
            // beside it uses the same height.
            boxH = this.controller.visibleItemRows * lineH;
            y = 65;
            w = 110;
            for (int row = 0; row < this.controller.visibleItemRows; row++) {
                controller.sprites.drawFrame(g, x + 8, y + (row * lineH), 8);
            }
            if (this.controller.inventory != null) {
                // The inventory reuses skillScroll as its scroll offset. itemCursor is drawn
                // relative to it, so it must stay within the visible rows.
                for (int item = this.controller.skillScroll; item < this.controller.visibleItemRows + this.controller.skillScroll && item < this.controller.inventory[0].length; item++) {
                    drawItemIcon(g, (x + 8) + 1, ((y + ((item - this.controller.skillScroll) * lineH)) + 1), this.controller.inventory[0][item]);
                    drawText(g, new StringBuffer().append(";").append(this.controller.inventory[1][item]).toString(), ((x + 8) + 1) + 18, ((y + ((item - this.controller.skillScroll) * lineH)) + 1) + 10, 0);
                }
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(palette[this.controller.frame % palette.length]);
                // Nested 17×17 and 19×19 outlines, cycling through the palette, give a blinking
                // 2-pixel border around the cursor slot.
                g.drawRect(x + 7, (y - 1) + ((this.controller.itemCursor - this.controller.skillScroll) * lineH), 17, 17);
                g.drawRect((x + 7) - 1, ((y - 1) + ((this.controller.itemCursor - this.controller.skillScroll) * lineH)) - 1, 19, 19);
            }
            lineH = fontHeight + 2;
            g.setClip(0, 0, screenWidth, screenHeight);
            drawBox(g, x + 44, y, w, boxH, 0x51B8D0, 0x92E3F6);
            if ((this.controller.scrollBox.lineCount * lineH) + 4 <= boxH) {
                this.controller.scrollY = y + 2;
            } else {
                this.controller.scrollY -= 2;
                if (this.controller.scrollY < y - (this.controller.scrollBox.lineCount * lineH)) {
                    this.controller.scrollY = y + boxH;
                } else if (this.controller.scrollY > y + boxH) {
                    this.controller.scrollY = y + boxH;
                }
            }
            g.setClip(0, y + 2, screenWidth, boxH - 4);
            this.controller.scrollBox.drawLines(g, x + 48, this.controller.scrollY, lineH, y, boxH);
            // When partyState is 1 and choosingMember is set, a centred two-row picker is drawn
            // over the inventory. Its height is two font rows plus 12 pixels, and the arrow moves
            // by rowStep for memberCursor.
            if (this.controller.choosingMember && this.controller.partyState == 1) {
                int w2 = 76;
                int rowStep = fontHeight + 4;
                int h2 = rowStep + fontHeight + 8;
                int y2 = (screenHeight - h2) >> 1;
                int x2 = (screenWidth - w2) >> 1;
                drawFramedWindow(g, x2, y2, w2, h2, 0xF86A9, 0x86378);
                g.setColor(0xFFFFFF);
                g.drawString("龙剑鸣", x2 + 38, y2 + 4, 0);
                g.drawString("木修罗", x2 + 38, y2 + 4 + rowStep, 0);
                controller.sprites.drawFrame(g, (x2 + 36) - ((this.controller.frame % 2) * 2), (y2 + 12) + (this.controller.memberCursor * rowStep), 6);
                return;
            }
            return;
        } else if (this.controller.tabIndex == 4) {
            x = 10;
            y = 60;
            // The info tab draws a framed area with a 10-pixel margin, inset 60 pixels from the
            // top and bottom. drawListItem then paints the list over the full width from y 25.
            drawBox(g, x, y, screenWidth - (x * 2), (screenHeight - (y * 2)), 0x51B8D0, 0x92E3F6);
            if (this.controller.infoList != null) {
                drawListItem(g, this.controller.infoList, 0, 25, screenWidth, screenHeight - 50);
                return;
            }
            return;
        } else if (this.controller.tabIndex == 5) {
            lineH = 22;
            boxH = 20;
            w = 160;
            // Centres the option rows vertically, then moves them down 6 pixels. For example, 3
            // rows on a 208-tall screen: (208 − 66 − 2) >> 1 = 70, and adding 6 gives 76.
            y = (screenHeight - (this.controller.optionSprites.length * lineH)) - (lineH - boxH);
            y = y >> 1;
            y += 6;
            for (int row = 0; row < this.controller.optionSprites.length; row++) {
                drawFramedWindow(g, (screenWidth - w) >> 1, y + (row * lineH), w, boxH, 0x51B8D0, 2984350);
                controller.sprites.drawFrame(g, screenWidth >> 1, (y + (lineH * row)) + (boxH / 2), this.controller.optionSprites[row]);
            }
            // Two arrows bracket the selected row 50 pixels either side of centre. They move
            // toward each other by 2 pixels on odd frames.
            controller.sprites.drawFrame(g, (screenWidth / 2) - 50 + (this.controller.frame % 2) * 2, (y + (lineH * this.controller.optionCursor)) + (boxH / 2), 6);
            controller.sprites.drawFrame(g, (screenWidth / 2) + 50 - (this.controller.frame % 2) * 2, (y + (lineH * this.controller.optionCursor)) + (boxH / 2), 7);
        }
    }

    /**
     * Draws a tabbed help-style page. On the HELP screen every icon gets a 40-pixel tab; on other
     * screens a single 84-pixel tab shows iconIds[0]. The list for selectedTab is then drawn in
     * the panel.
     */
    public final void renderTabs(Graphics g, ListItem[] items, int[] iconIds) {
        drawBox(g, 0, 0, screenWidth, screenHeight);
        w = 34;
        drawBox(g, screenWidth - 8 - w, screenHeight - 35 - 2, w, 24, 0x5195, 0xF86A9);
        controller.sprites.drawFrame(g, (screenWidth - 11), screenHeight - 15, 16);
        if (this.controller.screenId == GameController.HELP) {
            lineH = 40;
        } else {
            lineH = 84;
        }
        // The tab strip is centred: for example, three 40-pixel tabs on a 176-wide screen start at
        // 28.
        x = (screenWidth - (lineH * iconIds.length)) >> 1;
        if (this.controller.screenId == GameController.HELP) {
            for (int i = 0; i < iconIds.length; i++) {
                if (i == this.controller.selectedTab) {
                    drawBox(g, x + (i * lineH), 13, lineH - 2, 35, 0x5195, 0x6FDAF3);
                } else {
                    drawBox(g, x + (i * lineH), 13, lineH - 2, 35, 0x5195, 0xF86A9);
                }
                controller.sprites.drawFrame(g, (x + (lineH / 2)) - 1 + (i * lineH), 18, iconIds[i]);
            }
        } else {
            drawBox(g, x, 13, lineH - 2, 35, 0x5195, 0x6FDAF3);
            controller.sprites.drawFrame(g, (x + (lineH / 2)) - 1, 18, iconIds[0]);
        }
        drawBox(g, 6, 35, screenWidth - 12, screenHeight - 70, 0x5195, 0x6FDAF3);
        g.setColor(0x6FDAF3);
        // The connecting line is placed by selectedTab. Outside HELP only one tab is drawn, so
        // selectedTab must be 0 for the line and the items entry to match it.
        g.drawLine((x + (this.controller.selectedTab * lineH)), 35, ((x + (this.controller.selectedTab * lineH)) + lineH) - 3, 35);
        drawListItem(g, items[this.controller.selectedTab], 0, 0, screenWidth, screenHeight);
    }

    /**
     * Reveals the loading bar image left to right by clipping it to a width proportional to
     * progress.
     */
    public final void renderLoading(Graphics g) {
        g.drawImage(this.controller.background, 0, 0, 0);
        // Multiplying before dividing keeps precision: progress 3 of 10 gives a 49-pixel clip,
        // where 3/10 × 166 in integers would be 0. loadTotal must be non-zero.
        g.setClip(0, 0, (166 * this.controller.loadProgress) / this.controller.loadTotal, screenHeight);
        g.drawImage(this.controller.loadingBarImage, 6, 170, 0);
    }

    /**
     * Plays the title animation, with the phase chosen by introTick and a frame image drawn at the
     * top and, flipped, at the bottom. It moves slideY and bannerX on each call, so these fields
     * advance once per rendered frame.
     */
    public final void renderScrollingIntro(Graphics g) {
        w = this.controller.frameImage.getWidth();
        boxH = this.controller.frameImage.getHeight();
        // Two copies of the background are placed side by side, offset by the frame width, so a
        // horizontal scrollX leaves no gap while the image width matches the frame width.
        g.drawImage(this.controller.introImages[0], this.controller.scrollX, boxH, 0);
        g.drawImage(this.controller.introImages[0], this.controller.scrollX + w, boxH, 0);
        g.drawImage(this.controller.introImages[1], 0, screenHeight - boxH, 36);
        if (this.controller.introTick < 10) {
            this.controller.fillEffect(g, 0, boxH, screenWidth, (screenHeight - boxH) - boxH, 12);
        } else if (this.controller.introTick < 25) {
            // Between ticks 10 and 24, image 5 is shown for 3 of every 5 ticks and the fill effect
            // for the other 2, producing a blink.
            if ((this.controller.introTick - 10) % 5 < 3) {
                g.drawImage(this.controller.introImages[5], 56, 56, 0);
            } else {
                this.controller.fillEffect(g, 0, boxH, screenWidth, (screenHeight - boxH) - boxH, 12);
            }
        } else if (this.controller.introTick < 28) {
            this.controller.fillEffect(g, 0, boxH, screenWidth, (screenHeight - boxH) - boxH, 12);
        } else if (this.controller.introTick < 30) {
            // Ticks 28 to 45 clip drawing to a 50-pixel column 130 tall, centred horizontally just
            // under the top frame.
            g.setClip((screenWidth / 2) - 25, boxH, 50, 130);
            g.drawImage(this.controller.introImages[2], screenWidth >> 1, boxH, 17);
            g.drawImage(this.controller.introImages[6], screenWidth >> 1, (screenHeight - boxH) - 106, 33);
        } else if (this.controller.introTick < 40) {
            g.setClip((screenWidth / 2) - 25, boxH, 50, 130);
            g.drawImage(this.controller.introImages[2], screenWidth >> 1, boxH, 17);
            g.drawImage(this.controller.introImages[4], screenWidth >> 1, 130 + this.controller.slideY, 17);
            // Image 4 moves up by a tenth of (130 + image 3's height) per call, so over the ten
            // ticks of this phase it covers that whole distance.
            this.controller.slideY -= (130 + this.controller.introImages[3].getHeight()) / 10;
            g.drawImage(this.controller.introImages[3], screenWidth >> 1, boxH, 17);
            g.drawImage(this.controller.introImages[6], screenWidth >> 1, (screenHeight - boxH) - 106, 33);
        } else if (this.controller.introTick < 45) {
            g.setClip((screenWidth / 2) - 25, boxH, 50, 130);
            g.drawImage(this.controller.introImages[2], screenWidth >> 1, boxH, 17);
            g.drawImage(this.controller.introImages[3], screenWidth >> 1, boxH, 17);
            g.drawImage(this.controller.introImages[6], screenWidth >> 1, (screenHeight - boxH) - 106, 33);
        } else if (this.controller.introTick < 46) {
            g.setClip((screenWidth / 2) - 25, boxH, 50, 130);
            g.drawImage(this.controller.introImages[2], screenWidth >> 1, boxH, 17);
            g.drawImage(this.controller.introImages[6], screenWidth >> 1, (screenHeight - boxH) - 106, 33);
        } else {
            lineH = 30;
            int logoHeight = this.controller.introImages[7].getHeight();
            y = (screenHeight - logoHeight) >> 1;
            // Eight 17-pixel slices placed 30 pixels apart: slice i shows columns i × 17 to i × 17
            // + 16 of the logo, so the logo appears split into pieces with 13-pixel gaps. It
            // slides left 2 pixels per call.
            for (int i = 0; i < 8; i++) {
                g.setClip(this.controller.bannerX + (i * lineH), y, 17, logoHeight);
                g.drawImage(this.controller.introImages[7], (this.controller.bannerX + (i * lineH)) - (i * 17), y, 0);
            }
            this.controller.bannerX -= 2;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.drawImage(this.controller.frameImage, 0, 0, 0);
        // TRANS_MIRROR_ROT180 is a mirror followed by a 180° rotation, which is a vertical flip,
        // so the bottom border mirrors the top one.
        this.controller.drawImageRegion(g, this.controller.frameImage, 0, screenHeight, 0, 0, w, boxH, Sprite.TRANS_MIRROR_ROT180);
        controller.sprites.drawFrame(g, screenWidth - 4, screenHeight - 4, 90);
    }

    /**
     * Draws the volume screen: a titled panel, a framed gauge filled to volumeLevel, and the value
     * with arrow sprites below it.
     */
    public final void renderVolume(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight);
        w = 34;
        boxH = 35;
        drawBox(g, screenWidth - 8 - w, screenHeight - boxH - 2, w, 24, 0x5195, 0xF86A9);
        drawBox(g, 6, boxH, screenWidth - 12, screenHeight - (boxH * 2), 0x5195, 0x6FDAF3);
        controller.sprites.drawFrame(g, (screenWidth - 11), screenHeight - 15, 16);
        controller.sprites.drawFrame(g, screenWidth >> 1, ((boxH - 8) / 2) + 8, 13);
        boxH = 60;
        y = (screenHeight - boxH) >> 1;
        w = screenWidth - 128;
        drawFramedWindow(g, (screenWidth - w) >> 1, y, w, boxH, 0xF86A9, 0x86378);
        // The gauge width is rounded down to a multiple of 20 after a 16-pixel inset. On a
        // 176-wide screen, 48 becomes 20, and on 240 wide, 112 becomes 80.
        w = ((w - 16) / 20) * 20;
        boxH -= 10;
        y = (screenHeight - boxH) >> 1;
        drawGauge(g, (screenWidth - w) >> 1, y, w, boxH, this.controller.volumeLevel);
        controller.sprites.drawFrame(g, (screenWidth >> 1) + 8, y + boxH + 20, 63);
        // The displayed number is volumeLevel divided by 5 in integers, so a level of 50 shows 10.
        drawText(g, new StringBuffer().append("").append(this.controller.volumeLevel / 5).toString(), (screenWidth >> 1) + 10, y + boxH + 24, 6);
        controller.sprites.drawFrame(g, (screenWidth / 2) - 28, y + boxH + 27, 78);
        controller.sprites.drawFrame(g, (screenWidth / 2) + 28, y + boxH + 27, 79);
    }

    /**
     * Draws the three-row options screen. The sound toggle icon sits on the bottom left, and each
     * row shows a title and a value; the selected row gets the lighter frame.
     */
    public final void renderOptions(Graphics g) {
        drawBox(g, 0, 0, screenWidth, screenHeight);
        w = 34;
        boxH = 35;
        drawBox(g, 14, screenHeight - boxH - 2, w, 24, 0x5195, 0xF86A9);
        drawBox(g, screenWidth - 8 - w, screenHeight - boxH - 2, w, 24, 0x5195, 0xF86A9);
        // Frame 82 is used when soundOn is 0, and frame 81 otherwise.
        if (this.controller.soundOn == 0) {
            controller.sprites.drawFrame(g, 16, screenHeight - 15, 82);
        } else {
            controller.sprites.drawFrame(g, 16, screenHeight - 15, 81);
        }
        controller.sprites.drawFrame(g, (screenWidth - 11), screenHeight - 15, 16);
        controller.sprites.drawFrame(g, screenWidth >> 1, ((boxH - 8) / 2) + 8, 12);
        w = screenWidth - 54;
        x = (screenWidth - w) / 2;
        boxH = 44;
        lineH = 45;
        // Centres three 44-pixel rows spaced 45 apart (total height 134). The block is then raised
        // by 5 pixels, giving y = screenHeight / 2 − 67 − 5.
        int optionsY = (screenHeight / 2) - (((3 * lineH) - (lineH - boxH)) / 2);
        y = optionsY - 5;
        // The last row must end above the bottom 27 pixels. For example, on a 208-tall screen y =
        // 32 fits (32 + 134 = 166). On a 160-tall screen y is pulled up to 133 − 134 = −1.
        if (y + (2 * lineH) + boxH > (screenHeight - 27)) {
            y = ((screenHeight - 27) - (2 * lineH)) - boxH;
        }
        for (int i = 0; i < 3; i++) {
            if (i == this.controller.optionIndex) {
                drawFramedWindow(g, x - 10, y + (i * lineH), w + 20, boxH, 0xF86A9, 0x86378);
            } else {
                drawFramedWindow(g, x - 10, y + (i * lineH), w + 20, boxH, 0x51B8D0, 0x86378);
            }
            XConnection.drawOutlinedText(g, this.controller.optionLabels[i][0], 0xFFFFFF, 0x000000, x + 5, (y + (i * lineH)) + 5, 0, 1);
            // optionValueFlags 0 draws the value as outlined text. Any other flag draws it through
            // drawTextLine, 5 pixels further right.
            if (this.controller.optionValueFlags[i] == 0) {
                XConnection.drawOutlinedText(g, this.controller.optionLabels[i][1], 0xFFFFFF, 0x000000, x + 5, ((y + (i * lineH)) + 5) + fontHeight, 0, 1);
            } else {
                drawTextLine(g, this.controller.optionLabels[i][1], x + 10, (y + (i * lineH)) + 5 + fontHeight);
            }
        }
    }
}
