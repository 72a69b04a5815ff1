/*
 * Draws each game screen onto a MIDP Graphics from the state held in the GameController. It uses
 * the box, frame, text, gauge and stat-bar helpers inherited from BaseScreen, plus sprite-sheet
 * frames from game.spriteFont, game.cursorFont and game.skillFont. renderOverlay picks between a
 * black screen, the main menu and the options menu, and draws the animated title through
 * renderScrollingIntro; the other public methods each draw one screen, such as options, volume,
 * tab pages, loading, map scene, status menu, dialogue, battle, item grid and shop. The status,
 * item-grid and shop screens share one auto-scrolling description routine that keeps its position
 * in game.descScroll between paints. Colours are 24-bit RGB ints, and anchors are Graphics anchor
 * bit sums.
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
 * Paints every screen from the state held in GameController. The layout scratch fields (boxWidth,
 * boxHeight, originX, originY, rowHeight) are shared across all painters, so each method sets them
 * before reading them. Several painters also advance state (descScroll, slideY, bannerX,
 * headKey, introStartMillis), so animation speed follows the repaint rate.
 */
public final class GameView extends BaseScreen {

   /**
    * Hands the controller to BaseScreen; this class keeps no reference of its own, so every method
    * reads state through inherited fields such as game, width, height, font and fontHeight.
    */
   public GameView(GameController gc) {
     super(gc);
   }

   public final void renderOverlay(Graphics g) {
      // introStartMillis is recorded on the first paint only; later paints leave it untouched.
      if (!game.introStarted) {
         game.introStartMillis = System.currentTimeMillis();
         game.introStarted = true;
      }
      // blackScreen takes priority over both menu flags and returns at once. If none of the three
      // flags is set, this method draws nothing beyond the first-paint bookkeeping.
      if (game.blackScreen) {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         return;
      }
      if (game.showMainMenu) {
         // The title animation is the backdrop; the menu frames are drawn after it so they sit on
         // top. overlayX and overlayWidth are reset to span the whole screen on every main-menu
         // paint.
         renderScrollingIntro(g);
         game.spriteFont.drawFrame(g, width >> 1, height - 27, 77);
         game.overlayX = 0;
         game.overlayWidth = width;
         // Corner frames sit 1 px inside the bottom-left and bottom-right corners.
         game.spriteFont.drawFrame(g, 1, height - 1, 75);
         game.spriteFont.drawFrame(g, width - 1, height - 1, 76);
         return;
      }
      if (game.showOptionsMenu) {
         // The quit confirmation replaces the title animation with a black screen and plain white
         // text.
         if (game.showQuitConfirm) {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            g.setColor(16777215);
            // Anchor 36 is LEFT|BOTTOM and anchor 40 is RIGHT|BOTTOM, so the two answers sit in
            // opposite bottom corners, 4 px in from each edge.
            g.drawString("是", 4, height - 4, 36);
            g.drawString("否", width - 4, height - 4, 40);
            // The shift binds after the subtraction, so y is (height - fontHeight) / 2 with anchor
            // 17 (HCENTER|TOP), which centres one text line vertically; height 320 and fontHeight
            // 16 give y 152.
            g.drawString("是否退出遊戲？", width >> 1, height - fontHeight >> 1, 17);
         } else {
            renderScrollingIntro(g);
            // useSelected chooses which index picks the frame from menuSprites; whichever index is
            // used must be within menuSprites' bounds.
            if (game.useSelected) {
               game.spriteFont.drawFrame(g, width >> 1, height - 27, game.menuSprites[game.selectedIndex]);
            } else {
               game.spriteFont.drawFrame(g, width >> 1, height - 27, game.menuSprites[game.currentIndex]);
            }
            game.overlayX = 0;
            game.overlayWidth = width;
         }

      }
   }

   /**
    * Options screen: header, two soft-key boxes, a central panel and three option rows, with the
    * row at game.optionIndex highlighted. Each row shows two label lines from game.rowLabels[i].
    */
   public final void renderOptions(Graphics g) {
   
      fillBox(g, 0, 0, width, height);
   
      // 34 is the soft-key box width and 35 the header height. The central panel runs from y 35
      // down to 35 px above the bottom.
      boxWidth = 34;
      boxHeight = 35;
   
      drawBox(g, 14, height - boxHeight - 2, boxWidth, 24, 20885, 1017513);
      drawBox(g, width - 8 - boxWidth, height - boxHeight - 2, boxWidth, 24, 20885, 1017513);
      drawBox(g, 6, boxHeight, width - 12, height - boxHeight * 2, 20885, 7330547);
   
      // The left soft-key icon follows soundOn: one frame for 0 and another for any other value.
      if (game.soundOn == 0) {
         game.spriteFont.drawFrame(g, 16, height - 15, 82);
      } else {
         game.spriteFont.drawFrame(g, 16, height - 15, 81);
      }
      game.spriteFont.drawFrame(g, width - 11, height - 15, 16);
      // Centres the title frame in the header: (35 - 8) / 2 + 8 = 21.
      game.spriteFont.drawFrame(g, width >> 1, (boxHeight - 8) / 2 + 8, 12);
   
      // Rows are 54 px narrower than the screen and centred, so originX is 27 whatever the width;
      // width 240 gives 186-px rows. Frames extend 10 px further on each side.
      boxWidth = width - 54;
   
      originX = (width - boxWidth) / 2;
      boxHeight = 44;
      rowHeight = 63;
   
      // three rows centred vertically, kept above the soft-key bar
      originY = (height / 2) - ((3 * rowHeight - (rowHeight - boxHeight)) / 2);

      // If the third row's bottom would pass 27 px above the screen bottom, the block is pushed up
      // so it ends exactly there. Height 320 gives originY 160 - 85 = 75 and a bottom of 245, so
      // nothing moves. Height 208 gives 19 and a bottom of 189 > 181, so originY becomes 181 - 126
      // - 44 = 11.
      if (originY + 2 * rowHeight + boxHeight > height - 27) {
         originY = (height - 27) - 2 * rowHeight - boxHeight;
      }
   
      for (int i = 0; i < 3; i++) {

         // Only the frame's first colour changes for the selected row; the second colour is
         // shared.
         if (i == game.optionIndex) {
            drawFrame(g, originX - 10, originY + i * rowHeight, boxWidth + 20, boxHeight, 1017513, 549752);
         } else {
            drawFrame(g, originX - 10, originY + i * rowHeight, boxWidth + 20, boxHeight, 5355728, 549752);
         }
      
         // The first label line is inset 5 px from the row's left and top.
         XConnection.drawBorderedText(g, game.rowLabels[i][0], 16777215, 0, originX + 5, originY + i * rowHeight + 5, 0, 1);

         // A zero flag draws the second label line as plain bordered text. Any other value goes
         // through drawTextLine, indented 5 px further.
         if (game.optionValueFlags[i] == 0) {
            XConnection.drawBorderedText(g, game.rowLabels[i][1], 16777215, 0, originX + 5, originY + i * rowHeight + 5 + fontHeight, 0, 1);
         } else {
            drawTextLine(g, game.rowLabels[i][1], originX + 10, originY + i * rowHeight + 5 + fontHeight);
         }
      }
   }

   /**
    * Volume screen: header, a right soft-key box and panel, a framed gauge for game.volumeLevel,
    * and its number below with a frame on each side.
    */
   public final void renderVolume(Graphics g) {
   
      fillBox(g, 0, 0, width, height);
      boxWidth = 34;
      boxHeight = 35;
      drawBox(g, width - 8 - boxWidth, height - boxHeight - 2, boxWidth, 24, 20885, 1017513);
      drawBox(g, 6, boxHeight, width - 12, height - boxHeight * 2, 20885, 7330547);
   
      game.spriteFont.drawFrame(g, width - 11, height - 15, 16);
      game.spriteFont.drawFrame(g, width >> 1, (boxHeight - 8) / 2 + 8, 13);
   
      // The shift binds after the subtraction: originY = (height - 60) / 2 centres the 60-px
      // frame.
      boxHeight = 60;
      originY = height - boxHeight >> 1;
   
      // The frame is 128 px narrower than the screen and centred; width 240 gives a 112-px frame
      // at x 64.
      boxWidth = width - 128;
      drawFrame(g, width - boxWidth >> 1, originY, boxWidth, boxHeight, 1017513, 549752);
      // gauge width rounded down to whole 20-pixel steps
      boxWidth = (boxWidth - 16) / 20 * 20;
      boxHeight = boxHeight - 10;
      originY = height - boxHeight >> 1;
      drawGauge(g, width - boxWidth >> 1, originY, boxWidth, boxHeight, game.volumeLevel);
      // The label frame and the number sit 20 and 24 px below the gauge, just right of centre.
      game.spriteFont.drawFrame(g, (width >> 1) + 8, originY + boxHeight + 20, 63);
   
      // The number shown is volumeLevel divided by 5, truncated.
      drawText(g, new StringBuffer().append("").append(game.volumeLevel / 5).toString(), (width >> 1) + 10, originY + boxHeight + 24, 6);
      // These two frames sit 28 px left and right of centre, 27 px below the gauge.
      game.spriteFont.drawFrame(g, (width / 2) - 28, originY + boxHeight + 27, 78);
      game.spriteFont.drawFrame(g, (width / 2) + 28, originY + boxHeight + 27, 79);
   }

   /**
    * Tab page: a row of tabs across the top, one content panel, and the entry of descriptions for
    * the selected tab. iconFrames is indexed in step with the tabs, and descriptions by
    * game.selectedTab.
    */
   public final void renderTabs(Graphics g, ListItem[] descriptions, int[] iconFrames) {
      fillBox(g, 0, 0, width, height);
   
      boxWidth = 34;
   
      drawBox(g, width - 8 - boxWidth, height - 35 - 2, boxWidth, 24, 20885, 1017513);
   
      game.spriteFont.drawFrame(g, width - 11, height - 15, 16);
   
      // HELP tabs are 40 px apart, so several fit; other menu types use one 84-px tab.
      if (game.menuType == GameController.HELP) {
         rowHeight = 40;
      } else {
         rowHeight = 84;
      }
   
      // Centres the row of tabs: width 240 with three HELP tabs gives (240 - 120) >> 1 = 60.
      // Outside HELP the width is still taken from iconFrames.length, even though only one tab is
      // drawn.
      originX = width - rowHeight * iconFrames.length >> 1;
   
      if (game.menuType == GameController.HELP) {
         for (int idx = 0; idx < iconFrames.length; idx++) {
            if (idx == game.selectedTab) {
               // The selected tab is filled with the same final drawBox colour as the content
               // panel drawn below; the others use a different one.
               drawBox(g, originX + idx * rowHeight, 13, rowHeight - 2, 35, 20885, 7330547);
            } else {
               drawBox(g, originX + idx * rowHeight, 13, rowHeight - 2, 35, 20885, 1017513);
            }
            // Each icon is centred in its tab, 1 px left of the tab's middle, 5 px below the tab
            // top.
            game.spriteFont.drawFrame(g, originX + (rowHeight >> 1) - 1 + idx * rowHeight, 18, iconFrames[idx]);
         }
      } else {
         // Outside menu type 4 only iconFrames[0] is shown, but the underline below still uses
         // selectedTab, so selectedTab must stay 0 there.
         drawBox(g, originX, 13, rowHeight - 2, 35, 20885, 7330547);
         game.spriteFont.drawFrame(g, originX + (rowHeight >> 1) - 1, 18, iconFrames[0]);
      }
   
      drawBox(g, 6, 35, width - 12, height - 70, 20885, 7330547);
   
      // The line is drawn at y 35, on the panel's top edge under the selected tab, in the colour
      // that tab and the panel share, so the selected tab appears joined to the panel.
      g.setColor(7330547);
      g.drawLine(originX + game.selectedTab * rowHeight, 35, originX + game.selectedTab * rowHeight + rowHeight - 3, 35);
   
      // selectedTab must be a valid index into descriptions.
      drawListItem(g, descriptions[game.selectedTab], 0, 0, width, height);
   }

   public final void renderLoading(Graphics g) {
      // Draws the background, then the loading bar image under a clip that reveals only its filled
      // part, then the name of game.currentLocation centred under the bar.
      g.drawImage(game.background, 0, 0, 0);
      {
         // The clip width is the filled fraction of a 166 px bar. Multiplying before dividing
         // keeps small fractions from truncating to 0: value 50 of max 100 gives 83 px.
         // loadTotal must be non-zero or the division throws.
         g.setClip(40, 0, 166 * game.loadProgress / game.loadTotal, height);
      }
   
      // The bar image is always drawn whole; the clip set just above decides how much of it shows.
      g.drawImage(game.loadingBarImage, 40, 279, 0);
   
      // Restores the full-screen clip so the location name below is not cut by the progress clip.
      g.setClip(0, 0, width, height);
   
      // currentLocation must be a valid index into GameText.locationNames.
      XConnection.drawBorderedText(g, GameText.locationNames[game.currentLocation], 16777215, 0, 125, 296 - fontHeight / 2, 17, 1);
   }

   /**
    * Title animation. A scrolling strip and a bottom image are drawn, then the middle band shows a
    * stage chosen by game.titleStep, and the scene image is drawn as top and bottom bars last.
    * This method reads titleStep but changes only slideY and bannerX, one step per paint.
    */
   public final void renderScrollingIntro(Graphics g) {
      // boxWidth and boxHeight hold the scene image size. Its height is both the top bar's height
      // and the offset of the middle band from the top and bottom.
      boxWidth = game.sceneImage.getWidth();
      boxHeight = game.sceneImage.getHeight();
   
      // The strip image is drawn twice, one scene-image width apart, so a second copy fills the
      // gap as scrollX moves left.
      g.drawImage(game.titleImages[0], game.scrollX, boxHeight, 0);
      g.drawImage(game.titleImages[0], game.scrollX + boxWidth, boxHeight, 0);
   
      // Anchor 36 (LEFT|BOTTOM) puts this image's bottom edge exactly at the top of the bottom
      // bar.
      g.drawImage(game.titleImages[1], 0, height - boxHeight, 36);
   
      // Steps 0 to 9 fill the middle band with the effect. That is the band between the two bars,
      // height - 2 * boxHeight tall.
      if (game.titleStep < 10) {
   
         game.fillEffect(g, 0, boxHeight, width, height - (boxHeight * 2), 12);
      } else if (game.titleStep < 25) {
   
         // Steps 10 to 24 blink: image 5 shows for 3 steps of every 5. Steps 10, 11 and 12 show
         // it, and 13 and 14 show the fill.
         if ((game.titleStep - 10) % 5 < 3) {
            g.drawImage(game.titleImages[5], 56, 56, 0);
         } else {
            game.fillEffect(g, 0, boxHeight, width, height - (boxHeight * 2), 12);
         }
      } else if (game.titleStep < 28) {
            game.fillEffect(g, 0, boxHeight, width, height - (boxHeight * 2), 12);
      } else if (game.titleStep < 30) {
         // From step 28 the middle drawing is clipped to a 50 x 130 window centred horizontally
         // just under the top bar. Image 6 is bottom-anchored (anchor 33) 106 px above the bottom
         // bar.
         g.setClip(width / 2 - 25, boxHeight, 50, 130);
         g.drawImage(game.titleImages[2], width >> 1, boxHeight, 17);
         g.drawImage(game.titleImages[6], width >> 1, (height - boxHeight) - 106, 33);
      } else if (game.titleStep < 40) {
         g.setClip(width / 2 - 25, boxHeight, 50, 130);
         g.drawImage(game.titleImages[2], width >> 1, boxHeight, 17);
         // Image 4 is drawn before image 3, so image 3 covers it as it slides up. slideY drops by
         // a tenth of (130 + image 3's height) each paint; with a 70-px image 3 that is 20 px per
         // paint, so ten paints cover the whole distance.
         g.drawImage(game.titleImages[4], width >> 1, 130 + game.slideY, 17);
         game.slideY = game.slideY - ((130 + game.titleImages[3].getHeight()) / 10);
         g.drawImage(game.titleImages[3], width >> 1, boxHeight, 17);
         g.drawImage(game.titleImages[6], width >> 1, (height - boxHeight) - 106, 33);
      } else if (game.titleStep < 45) {
         // Steps 40 to 44 hold the end of the slide, without image 4.
         g.setClip(width / 2 - 25, boxHeight, 50, 130);
         g.drawImage(game.titleImages[2], width >> 1, boxHeight, 17);
         g.drawImage(game.titleImages[3], width >> 1, boxHeight, 17);
         g.drawImage(game.titleImages[6], width >> 1, (height - boxHeight) - 106, 33);
      } else if (game.titleStep < 46) {
         // Step 45 alone drops image 3, leaving images 2 and 6.
         g.setClip(width / 2 - 25, boxHeight, 50, 130);
         g.drawImage(game.titleImages[2], width >> 1, boxHeight, 17);
         g.drawImage(game.titleImages[6], width >> 1, (height - boxHeight) - 106, 33);
      } else {
         // From step 46 the logo is shown as eight strips, placed 30 px apart on screen.
         rowHeight = 30;
      
         int logoHeight = game.titleImages[7].getHeight();
         originY = (height - logoHeight) >> 1;
    	   
         // eight 17-pixel strips of the logo, each shifted by the strip spacing
         for (int idx = 0; idx < 8; idx++) {
            g.setClip(game.bannerX + idx * rowHeight, originY, 17, logoHeight);
            // The image shifts by idx * 13 while the clip starts at idx * 30, so strip idx shows
            // logo columns idx * 17 to idx * 17 + 16. This spreads the logo out with 13-px gaps.
            // bannerX then drops 2 px per paint to scroll the strips left.
            g.drawImage(game.titleImages[7], game.bannerX + (idx * rowHeight) - (idx * 17), originY, 0);
         }
         game.bannerX = game.bannerX - 2;
      }
      // The clip is restored before the bars are drawn, so the bars cover the full width. They are
      // drawn last, so they sit above anything drawn in the middle band.
      g.setClip(0, 0, width, height);
      g.drawImage(game.sceneImage, 0, 0, 0);
      // TRANS_MIRROR_ROT180 flips the scene image vertically for the bottom bar.
      game.drawImageRegion(g, game.sceneImage, 0, height, 0, 0, boxWidth, boxHeight, Sprite.TRANS_MIRROR_ROT180);
      game.spriteFont.drawFrame(g, width - 4, height - 4, 90);
   }

   /**
    * Map-screen painter. The branches run in priority order: loading (loadState non-zero),
    * prologue text, a text list, and otherwise the map with its sprites, on-screen text and
    * optional debug outlines. A black clear comes first whenever mapSmallerThanScreen is set,
    * whichever branch follows.
    */
   public final void renderScene(Graphics g) {
      if (game.mapSmallerThanScreen) {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
      }
      // A negative loadState shows only the background, because neither inner branch accepts it.
      if (game.loadState != 0) {
         g.drawImage(game.background, 0, 0, 0);
         // Above 2, even values cover the screen in white and odd values show the background.
         // Stepping loadState therefore flashes the screen; 3 shows the background, 4 white, 5 the
         // background again.
         if (game.loadState > 2) {
            if (game.loadState % 2 == 0) {
               g.setColor(16777215);
               g.fillRect(0, 0, width, height);
            }
         } else if (game.loadState > 0 && game.loadState <= 2) {
            // For loadState 1 or 2, a black band 4 px taller than one text line is drawn across
            // the vertical middle, and the loading message is centred in it.
            g.setColor(0);
            g.fillRect(0, (height / 2 - fontHeight / 2) - 2, width, fontHeight + 4);
            g.setColor(16777215);
            g.drawString("加載資源中，請稍候！", width >> 1, height / 2 - fontHeight / 2, 17);
         }
      } else if (game.showPrologue) {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
         {
            // The prologue is clipped to a band starting two item heights from the top,
            // prologueHeight tall. game.prologueY places the text within it, centred on the
            // screen's midline by anchor 17.
            g.setClip(0, game.itemSize * 2, width, game.prologueHeight);
         }
         game.scrollList.drawAnchoredLines(g, width >> 1, game.prologueY, game.itemSize, game.itemSize * 2, game.prologueHeight, 17);
         game.spriteFont.drawFrame(g, width - 4, height - 4, 90);
      } else if (game.showList) {
         fillBox(g, 0, 0, width, height);
         // The list panel keeps 15-px side margins and stops 28 px above the bottom, starting at
         // game.listTop.
         originX = 15;
         boxWidth = width - (originX << 1);
         boxHeight = height - game.listTop - 28;
         {
            g.setClip(originX, game.listTop, boxWidth, boxHeight);
         }
         // Text shorter than the box is centred, at y = (height - lineCount * itemSize) / 2, and
         // has no scroll hint. Longer text scrolls from listY and gets the down marker.
         if (game.scrollList.lineCount * game.itemSize < boxHeight) {
            // short text is centred and not scrolled
            originY = height - game.scrollList.lineCount * game.itemSize >> 1;
            game.scrollList.draw(g, originX, originY, game.itemSize, originY, boxHeight);
            game.spriteFont.drawFrame(g, width - 4, height - 4, 49);
         } else {
            game.scrollList.draw(g, originX, game.listY, game.itemSize, game.listTop, boxHeight);
            game.spriteFont.drawFrame(g, width - 4, height - 4, 49);
            game.spriteFont.drawFrame(g, width >> 1, height - 14, 51);
         }
      } else {
         // The camera is drawn first, then each object at its map position plus the camera offset.
         // Each drawOrder entry must index into game.objects.
         game.camera.draw(g);
         // Sprites are drawn in drawOrder sequence, so later entries cover earlier ones.
         // objectCount must not exceed drawOrder's length.
         for (int idx = 0; idx < game.objectCount; idx++) {
            game.objects[game.drawOrder[idx]].draw(g, game.objects[game.drawOrder[idx]].mapX + game.camera.offsetX, game.objects[game.drawOrder[idx]].mapY + game.camera.offsetY);
         }
         // game.overlay is drawn over all objects.
         game.overlay.draw(g);
         // On stages 13 and 14, characters[0] is drawn a second time, after the overlay, so it is
         // not hidden by it.
         if (game.stageId == 13 || game.stageId == 14) {
            game.characters[0].draw(g, game.characters[0].mapX + game.camera.offsetX, game.characters[0].mapY + game.camera.offsetY);
         }
         // When flagA or flagB is set, each character is drawn at its own textPositions
         // entry, so textPositions needs at least keyString.length() rows. Otherwise the whole
         // string is right-aligned at the top (anchor 24, TOP|RIGHT).
         if (game.flagA || game.flagB) {
            for (int idx = 0; idx < game.keyString.length(); idx++) {
               XConnection.drawBorderedText(g, new StringBuffer().append("").append(game.keyString.substring(idx, idx + 1)).toString(), 16776960, 0, game.textPositions[idx][0], game.textPositions[idx][1], 0, 1);
            }
         } else {
            XConnection.drawBorderedText(g, game.keyString, 16776960, 0, width - 5, 5, 24, 1);
         }
         // Reads a fixed entry, row 23, so tileMap must have at least 24 rows whenever the
         // confirmPending is set.
         if (game.confirmPending && game.tileMap[23][5] < 7) {
            XConnection.drawBorderedText(g, "按確認鍵磕頭", 16776960, 0, width >> 1, height - 2, 33, 1);
         }
         if (game.menuType == GameController.MAP && !game.dialogActive) {
            // These two bottom-corner frames are only shown on the MAP menu type while no dialog
            // is open.
            game.spriteFont.drawFrame(g, width - 4, height - 4, 84);
            game.spriteFont.drawFrame(g, 4, height - 4, 85);
         }
         // Debug outlines in three passes: tileMap rows for the current location, collisionMap
         // cells, then doorMap rows with direction arrows. All coordinates are in 8-px tiles
         // shifted by the camera offset.
         if (game.showHitboxes) {
            {
               g.setClip(0, 0, width, height);
            }
            g.setColor(255);
            for (int idx = 0; idx < game.tileMap.length; idx++) {
               if (game.tileMap[idx][0] == game.currentLocation) {
                  // Columns: [1] and [2] give the start tile, [3] the length in tiles, and [4]
                  // below 2 means horizontal, otherwise vertical. [5] picks red for 0 and magenta
                  // otherwise. The row {loc, 3, 5, 4, 0, 0} fills a red 32 x 8 bar at (24, 40)
                  // plus the offset.
                  if (game.tileMap[idx][5] == 0) {
                     g.setColor(16711680);
                  } else {
                     g.setColor(16711935);
                  }
                  if (game.tileMap[idx][4] < 2) {
                     g.fillRect(game.tileMap[idx][1] * 8 + game.camera.offsetX, game.tileMap[idx][2] * 8 + game.camera.offsetY, game.tileMap[idx][3] * 8, 8);
                  } else {
                     g.fillRect(game.tileMap[idx][1] * 8 + game.camera.offsetX, game.tileMap[idx][2] * 8 + game.camera.offsetY, 8, game.tileMap[idx][3] * 8);
                  }
               }
            }
            g.setColor(16711680);
            g.setClip(0, 0, width, height);
            // Cells equal to 1 are outlined. Every row is walked to the length of row 0, so
            // collisionMap rows must be at least that long.
            for (int row = 0; row < game.collisionMap.length; row++) {
               for (int col = 0; col < game.collisionMap[0].length; col++) {
                  g.setColor(16711680);
                  if (game.collisionMap[row][col] == 1) {
                     g.drawRect(game.camera.offsetX + col * 8, game.camera.offsetY + row * 8, 8, 8);
                  }
               }
            }
            g.setColor(65280);
            for (int idx = 0; idx < game.doorMap.length; idx++) {
               g.setColor(65280);
               if (game.doorMap[idx][0] == game.currentLocation) {
                  // Door rectangles are 16 px thick; column 9 below 2 lays the door horizontally,
                  // otherwise vertically.
                  if (game.doorMap[idx][9] < 2) {
                     g.drawRect(game.doorMap[idx][1] * 8 + game.camera.offsetX, game.doorMap[idx][2] * 8 + game.camera.offsetY, game.doorMap[idx][3] * 8, 16);
                  } else {
                     g.drawRect(game.doorMap[idx][1] * 8 + game.camera.offsetX, game.doorMap[idx][2] * 8 + game.camera.offsetY, 16, game.doorMap[idx][3] * 8);
                  }
                  // arrow showing the exit direction
                  g.setColor(16711680);
                  // Column 9 also sets the arrow. 0 points up from the door's top edge, 1 down
                  // from its bottom, 2 left from its left edge, and any other value right from its
                  // right edge. Each arrow starts at the middle of the door's length, half of [3]
                  // tiles = [3] * 4 px.
                  if (game.doorMap[idx][9] == 0) {
                     int arrowX = game.doorMap[idx][1] * 8 + game.doorMap[idx][3] * 4 + game.camera.offsetX;
                     int arrowY = game.doorMap[idx][2] * 8 + game.camera.offsetY;
                     g.drawLine(arrowX, arrowY, arrowX, arrowY + 16);
                     g.drawLine(arrowX, arrowY, arrowX - 4, arrowY + 4);
                     g.drawLine(arrowX, arrowY, arrowX + 4, arrowY + 4);
                  } else if (game.doorMap[idx][9] == 1) {
                     int arrowX = game.doorMap[idx][1] * 8 + game.doorMap[idx][3] * 4 + game.camera.offsetX;
                     int arrowY = game.doorMap[idx][2] * 8 + 16 + game.camera.offsetY;
                     g.drawLine(arrowX, arrowY, arrowX, arrowY - 16);
                     g.drawLine(arrowX, arrowY, arrowX - 4, arrowY - 4);
                     g.drawLine(arrowX, arrowY, arrowX + 4, arrowY - 4);
                  } else if (game.doorMap[idx][9] == 2) {
                     int arrowX = game.doorMap[idx][1] * 8 + game.camera.offsetX;
                     int arrowY = game.doorMap[idx][2] * 8 + game.doorMap[idx][3] * 4 + game.camera.offsetY;
                     g.drawLine(arrowX, arrowY, arrowX + 16, arrowY);
                     g.drawLine(arrowX, arrowY, arrowX + 4, arrowY - 4);
                     g.drawLine(arrowX, arrowY, arrowX + 4, arrowY + 4);
                  } else {
                     int arrowX = game.doorMap[idx][1] * 8 + 16 + game.camera.offsetX;
                     int arrowY = game.doorMap[idx][2] * 8 + game.doorMap[idx][3] * 4 + game.camera.offsetY;
                     g.drawLine(arrowX, arrowY, arrowX - 16, arrowY);
                     g.drawLine(arrowX, arrowY, arrowX - 4, arrowY - 4);
                     g.drawLine(arrowX, arrowY, arrowX - 4, arrowY + 4);
                  }
               }
            }
         }
         // The hint follows showHitboxes: the filled label offers to hide the collision boxes, and
         // the plain red one offers to show them.
         if (!game.showPrologue && !game.dialogActive && XConnection.debugMode) {
            {
               g.setClip(0, 0, width, height);
            }
            if (game.showHitboxes) {
               XConnection.drawBorderedText(g, "*鍵隱藏檢測框", 16777215, 65280, 10, 10, 0, 1);
            } else {
               g.setColor(16711680);
               g.drawString("*鍵顯示檢測框", 10, 10, 0);
            }
         }
      }

   }

   /**
    * Status menu with six tabs across the top and a content area chosen by game.tabIndex. Tab 0
    * shows stats, 1 two choices with a description, 2 a skill list, 3 gold and inventory, 4 an
    * info list, and 5 a list of menu labels. Any other tabIndex draws only the header.
    */
   public final void renderStatusMenu(Graphics g) {
      fillBox(g, 0, 0, width, height);

      boxWidth = 34;
      boxHeight = 35;

      drawBox(g, width - 8 - boxWidth, height - boxHeight - 2, boxWidth, 24, 20885, 1017513);
      game.spriteFont.drawFrame(g, width - 11, height - 15, 16);

      // Six 36-px tabs centred: width 240 gives (240 - 216) >> 1 = 12. Tabs start at y 13 (35 -
      // 22) and are 35 tall, so they reach below the panel's top at y 35.
      rowHeight = 36;
      originX = width - rowHeight * 6 >> 1;
      originY = 0;

      for (int idx = 0; idx < 6; idx++) {
         if (idx == game.tabIndex) {
            drawBox(g, originX + idx * rowHeight, boxHeight - 22, rowHeight - 2, boxHeight, 20885, 7330547);
         } else {
            drawBox(g, originX + idx * rowHeight, boxHeight - 22, rowHeight - 2, boxHeight, 20885, 1017513);
         }
         game.spriteFont.drawFrame(g, originX + 4 + idx * rowHeight, boxHeight - 22 + 5, 31 + idx);
      }
      // Tabs 3 and 5 add a frame at the header's left. With partyMode 1, tabs 0 to 2 add one
      // centred at the header's bottom.
      if (game.tabIndex == 3 || game.tabIndex == 5) {
         game.spriteFont.drawFrame(g, originX + 4, originY + boxHeight - 2, 19);
      }
      if (game.partyMode == 1 && game.tabIndex < 3) {
         game.spriteFont.drawFrame(g, width >> 1, originY + boxHeight - 2, 30);
      }
      drawBox(g, 6, boxHeight, width - 12, height - boxHeight * 2, 20885, 7330547);

      g.setColor(7330547);
      // As in renderTabs, the line at y 35 under the selected tab uses the colour shared by that
      // tab and the panel.
      g.drawLine(originX + game.tabIndex * rowHeight, boxHeight, originX + game.tabIndex * rowHeight + rowHeight - 3, boxHeight);
      // localX and localY start at 0; only tab 3 later sets them, to remember the list origin for
      // its scroll markers.
      originX = 0;
      originY = 0;
      int localX = originX;
      int localY = originY;

      if (game.tabIndex == 0) {
         int contentH = boxHeight - 44;

         // Portrait boxes are 47 x 60 at (28, 71); the second party member's box is 120 px lower
         // and only appears with partyMode 1.
         boxHeight = 60;
         boxWidth = 47;

         rowHeight = ((contentH / 2) - boxHeight) / 2;
         originX = 28;
         originY = 71;
         rowHeight = 120;

         // The selected member gets a frame; the other gets a box drawn 1 px larger all round.
         if (game.partyIndex == 0) {
            drawFrame(g, originX, originY, boxWidth, boxHeight, 1017513, 549752);
         } else {
            drawBox(g, originX - 1, originY - 1, boxWidth + 2, boxHeight + 2, 5355728, 9626614);
         }
         game.spriteFont.drawFrame(g, originX, originY, 60);
         if (game.partyMode == 1) {
            if (game.partyIndex == 1) {
               drawFrame(g, originX, originY + rowHeight, boxWidth, boxHeight, 1017513, 549752);
            } else {
               drawBox(g, originX - 1, originY + rowHeight - 1, boxWidth + 2, boxHeight + 2, 5355728, 9626614);
            }
            game.spriteFont.drawFrame(g, originX, originY + rowHeight, 61);
         }

         // Four stat rows, 25 px apart, at x 107 from y 54: level, HP, MP and experience, each a
         // bar with its value over it.
         originX = 107;
         originY = 54;
         rowHeight = 25;

         for (int idx1 = 0; idx1 < 4; idx1++) {
            drawBox(g, originX, originY + idx1 * rowHeight, 108, 19, 5355728, 5355728);
            game.spriteFont.drawFrame(g, originX + 7, originY + idx1 * rowHeight + 2, idx1);
         }

         Character member = game.characters[game.partyIndex];
         drawStatBar(g, originX + 62, originY + 7, 32, 16773543, 16766976, 7166976, member.level, game.maxLevel);
         String levelText = new StringBuffer().append(member.level).append("").toString();
         // Text is centred by guessing 7 px per level digit and 5 px per character elsewhere.
         // Level 12 starts at originX + 43 - 7 = 36, and "120:150" at originX + 68 - 17 = 51.
         drawText(g, levelText, originX + 43 - (levelText.length() * 7) / 2, originY + 5, 1);
         drawStatBar(g, originX + 41, originY + 7 + rowHeight * 1, 54, 11009985, 65357, 27937, member.hp, member.maxHp);
         String hpText = new StringBuffer().append(member.hp).append(":").append(member.maxHp).toString();
         drawText(g, hpText, originX + 68 - (hpText.length() * 5) / 2, originY + rowHeight * 1, 0);
         drawStatBar(g, originX + 41, originY + 7 + rowHeight * 2, 54, 16754599, 16711680, 7143424, member.mp, member.maxMp);
         String mpText = new StringBuffer().append(member.mp).append(":").append(member.maxMp).toString();
         drawText(g, mpText, originX + 68 - (mpText.length() * 5) / 2, originY + rowHeight * 2, 0);
         drawStatBar(g, originX + 41, originY + 7 + rowHeight * 3, 54, 10998783, 32767, 13933, member.exp, member.maxExp);
         String expText = new StringBuffer().append(member.exp).append(":").append(member.maxExp).toString();
         drawText(g, expText, originX + 68 - (expText.length() * 5) / 2, originY + rowHeight * 3, 0);

         // A second panel, 103 px tall, starts at y 171 with five 20-px rows of labels and values.
         originY += 117;
         rowHeight = 20;

         drawBox(g, originX, originY, 108, 103, 5355728, 5355728);

         int[] labelIDs = {
            4,
            5,
            42,
            43,
            44
         };

         for (int idx2 = 0; idx2 < 5; idx2++) {
            game.spriteFont.drawFrame(g, originX + 7, originY + idx2 * rowHeight + 2, labelIDs[idx2]);
         }
         drawText(g, new StringBuffer().append(member.power).append("").toString(), originX + 65, originY + 6, 1);
         int attack = member.attack;

         // Row 0 of attackBuffs holds -1 when no buff applies; otherwise row 1 is a multiplier in
         // tenths. Attack 45 with 12 shows 45 * 12 / 10 = 54; the multiply comes first so the
         // tenths are not lost.
         if (game.attackBuffs[0][game.partyIndex] != -1) {
            attack = attack * game.attackBuffs[1][game.partyIndex] / 10;
         }
         drawText(g, new StringBuffer().append(attack).append("").toString(), originX + 65, originY + 6 + rowHeight * 1, 2);
         int defense = member.defense;

         // An equipped item adds column 1 of its itemStats row to defense. -1 means nothing is
         // equipped.
         if (game.equippedAccessory[game.partyIndex] != -1) {
            defense = defense + game.itemStats[game.equippedAccessory[game.partyIndex]][1];
         }
         drawText(g, new StringBuffer().append(defense).append("").toString(), originX + 65, originY + 6 + rowHeight * 2, 3);
         // The last two rows both show half of power, truncated.
         drawText(g, new StringBuffer().append(member.power / 2).append(":").toString(), originX + 65, originY + 6 + rowHeight * 3, 4);
         drawText(g, new StringBuffer().append(member.power / 2).append(":").toString(), originX + 65, originY + 6 + rowHeight * 4, 4);
      } else if (game.tabIndex == 1) {
         // Choice page: the member's portrait, two option boxes 22 px apart, and a cursor on
         // game.selectedRow.
         originX = 20;
         originY = 55;
         boxWidth = 47;
         boxHeight = 60;

         drawFrame(g, originX, originY, boxWidth, boxHeight, 1017513, 549752);
         game.spriteFont.drawFrame(g, originX, originY, 20 + game.partyIndex);

         originX = 90;
         boxWidth = 110;
         boxHeight = 20;
         rowHeight = 22;

         for (int idx3 = 0; idx3 < 2; idx3++) {
            drawBox(g, originX, originY + idx3 * rowHeight, boxWidth, boxHeight, 5355728, 9626614);
            game.spriteFont.drawFrame(g, originX + (boxWidth >> 1) - 13, originY + idx3 * rowHeight + (boxHeight >> 1) - 7, 9 + idx3);
         }
         // The cursor moves 2 px right on odd frames ((frame % 2) << 1 is 0 or 2), which makes it
         // bob.
         game.spriteFont.drawFrame(g, originX + 25 + ((game.frame % 2) << 1), originY + rowHeight * game.selectedRow + (boxHeight >> 1), 6);
         // The description panel starts 80 px below the options, keeps 20-px side margins and ends
         // 55 px above the bottom.
         if (game.descriptionList != null) {
            originY += 80;
            rowHeight = fontHeight + 2;
            originX = 20;
            boxWidth = width - (originX << 1);
            boxHeight = height - originY - 55;
            g.fillRoundRect(originX, originY, boxWidth, boxHeight, 10, 10);
            // If the text fits with 4 px to spare, it is pinned 2 px under the panel top.
            // Otherwise it rises 2 px per paint and restarts at the panel bottom once fully above
            // the top. With originY 135, boxHeight 130, 18-px rows and 10 lines (184 > 130),
            // descScroll falls from 265 until below -45 and then returns to 265. A value below the
            // panel is also snapped back to its bottom.
            if (game.descriptionList.lineCount * rowHeight + 4 <= boxHeight) {
               game.descScroll = originY + 2;
            } else {
               game.descScroll = game.descScroll - 2;
               if (game.descScroll < originY - game.descriptionList.lineCount * rowHeight) {
                  game.descScroll = originY + boxHeight;
               } else if (game.descScroll > originY + boxHeight) {
                  game.descScroll = originY + boxHeight;
               }
            }
            // The clip stays set after this method returns; it trims 2 px from the panel's top and
            // bottom.
            g.setClip(0, originY + 2, width, boxHeight - 4);

            game.descriptionList.draw(g, originX + 14, game.descScroll, rowHeight, originY, boxHeight);
         }
      } else if (game.tabIndex == 2) {
         // Skill page: the same portrait and box layout as the choice page, listing the member's
         // skills three at a time from game.scrollTop.
         originX = 20;
         originY = 55;
         boxWidth = 47;
         boxHeight = 60;

         drawFrame(g, originX, originY, boxWidth, boxHeight, 1017513, 549752);
         game.spriteFont.drawFrame(g, originX, originY, 20 + game.partyIndex);

         originX = 90;
         boxWidth = 110;
         boxHeight = 20;
         rowHeight = 22;

         // at most three skills are visible at a time
         for (int idx4 = game.scrollTop; idx4 < 3 + game.scrollTop && idx4 < game.skillCounts[game.partyIndex]; idx4++) {

            drawBox(g, originX, originY + (idx4 - game.scrollTop) * rowHeight, boxWidth, boxHeight, 5355728, 9626614);
            game.skillFont.drawFrame(g, originX + (boxWidth >> 1), originY + (idx4 - game.scrollTop) * rowHeight + (boxHeight >> 1), game.skillIds[game.partyIndex][idx4]);
         }
         // The cursor row is relative to scrollTop, so skillCursor must lie within the three
         // visible rows.
         game.spriteFont.drawFrame(g, originX + 25 + ((game.frame % 2) << 1), originY + rowHeight * (game.skillCursor - game.scrollTop) + (boxHeight >> 1), 6);

         // An up marker shows when skills are hidden above; a down marker shows when more than
         // three remain from scrollTop.
         if (game.scrollTop > 0) {
            game.spriteFont.drawFrame(g, originX + (boxWidth >> 1), originY - 8, 50);
         }

         if (game.scrollTop + 3 < game.skillCounts[game.partyIndex]) {
            game.spriteFont.drawFrame(g, originX + (boxWidth >> 1), originY + rowHeight * 2 + boxHeight + 8, 51);
         }

         originY += 80;
         rowHeight = fontHeight + 2;
         originX = 20;
         boxWidth = width - (originX << 1);
         boxHeight = height - originY - 55;
         g.fillRoundRect(originX, originY, boxWidth, boxHeight, 10, 10);
         // Same scrolling rule as the choice page; here descriptionList must not be null.
         if (game.descriptionList.lineCount * rowHeight + 4 <= boxHeight) {
            game.descScroll = originY + 2;
         } else {
            game.descScroll -= 2;
            if (game.descScroll < originY - game.descriptionList.lineCount * rowHeight) {
               game.descScroll = originY + boxHeight;
            } else if (game.descScroll > originY + boxHeight) {
               game.descScroll = originY + boxHeight;
            }
         }
         g.setClip(0, originY + 2, width, boxHeight - 4);
         game.descriptionList.draw(g, originX + 14, game.descScroll, rowHeight, originY, boxHeight);
      } else if (game.tabIndex == 3) {
         // Inventory page: gold in a tab-like strip, a column of item slots with icons and counts,
         // a description box to their right, and an optional member-choice popup.
         originX = 24;
         originY = 60;

         g.setColor(2984350);

         String gold = new StringBuffer().append("").append(game.gold).toString();
         boxWidth = 60 + gold.length() * 7;

         // The clip limits the next draws to a 6-px band just above y 60, 60 px plus 7 per digit
         // wide; gold 1500 gives 88 px.
         g.setClip(originX - 1, originY - 6, boxWidth, 6);
         g.fillRoundRect(originX - 14, originY - 6, boxWidth + 10, 10, 10, 10);
         drawText(g, gold, originX + 46, originY - 7, 6);
         game.spriteFont.drawFrame(g, originX, originY, 62);
         g.setClip(0, 0, width, height);
         originX = 15;

         rowHeight = 20;
         // The slot column is visibleItemRows rows of 20 px from y 65; that height is reused for
         // the description box.
         boxHeight = rowHeight * game.visibleItemRows;
         originY = 65;
         localX = originX;
         localY = originY;
         boxWidth = 160;

         for (int idx5 = 0; idx5 < game.visibleItemRows; idx5++) {
            game.spriteFont.drawFrame(g, originX + 8, originY + idx5 * rowHeight, 8);
         }

         if (game.inventory != null) {
            // Row 0 of inventory holds item ids and row 1 the counts, read from scrollTop for up
            // to visibleItemRows entries.
            for (int idx6 = game.scrollTop; idx6 < game.visibleItemRows + game.scrollTop && idx6 < game.inventory[0].length; idx6++) {
               int cellX = originX + 8 + 1;
               int cellY = originY + (idx6 - game.scrollTop) * rowHeight + 1;
               drawItemIcon(g, cellX, cellY, game.inventory[0][idx6]);
               drawText(g, new StringBuffer().append(";").append(game.inventory[1][idx6]).toString(), cellX + 18, cellY + 10, 0);
            }
            {
               g.setClip(0, 0, width, height);
            }
            // The cursor is two nested squares whose colour cycles through palette with
            // game.frame; it sits on itemCursor relative to scrollTop.
            g.setColor(palette[game.frame % palette.length]);
            g.drawRect(originX + 7, originY - 1 + (game.itemCursor - game.scrollTop) * rowHeight, 17, 17);
            g.drawRect(originX + 7 - 1, (originY - 1 + (game.itemCursor - game.scrollTop) * rowHeight) - 1, 19, 19);
            if (game.scrollTop > 0) {
               game.spriteFont.drawFrame(g, localX + 16, localY - 8, 50);
            }
            if (game.scrollTop + game.visibleItemRows < game.inventory[0].length) {
               game.spriteFont.drawFrame(g, localX + 16, localY + game.visibleItemRows * rowHeight - 1, 51);
            }
         }

         rowHeight = fontHeight + 2;
         {
            g.setClip(0, 0, width, height);
         }
         // The description box sits right of the slot column at originX + 44, is 160 px wide and
         // as tall as the slot column. It scrolls by the same rule as the other pages.
         drawBox(g, originX + 44, originY, boxWidth, boxHeight, 5355728, 9626614);
         if (game.descriptionList.lineCount * rowHeight + 4 <= boxHeight) {
            game.descScroll = originY + 2;
         } else {
            game.descScroll -= 2;
            if (game.descScroll < originY - game.descriptionList.lineCount * rowHeight) {
               game.descScroll = originY + boxHeight;
            } else if (game.descScroll > originY + boxHeight) {
               game.descScroll = originY + boxHeight;
            }
         }
         {
            g.setClip(0, originY + 2, width, boxHeight - 4);
         }
         game.descriptionList.draw(g, originX + 48, game.descScroll, rowHeight, originY, boxHeight);
         // The popup only shows while choosing a member in partyMode 1. It is 76 px wide and
         // centred, and its height is one line step plus one text line plus 8; fontHeight 16 gives
         // 20 + 16 + 8 = 44.
         if (game.choosingMember && game.partyMode == 1) {
            // two-line popup choosing which party member uses the item
            int lineStep = fontHeight + 4;
            int panelHeight = lineStep + fontHeight + 8;
            int panelY = height - panelHeight >> 1;
            int panelX = width - 76 >> 1;
            drawFrame(g, panelX, panelY, 76, panelHeight, 1017513, 549752);
            {
               g.setColor(16777215);
            }
            g.drawString("龍劍鳴", panelX + 38, panelY + 4, 0);
            g.drawString("木修羅", panelX + 38, panelY + 4 + lineStep, 0);
            // The cursor sits on memberCursor's line and moves 2 px left on odd frames.
            game.spriteFont.drawFrame(g, panelX + 36 - game.frame % 2 * 2, panelY + 12 + game.memberCursor * lineStep, 6);
         }
      } else if (game.tabIndex == 4) {
         originX = 10;
         originY = 60;
         // Info page: a panel with 10-px side margins and 60 px top and bottom; the list is drawn
         // only when infoList is set.
         drawBox(g, originX, originY, width - (originX << 1), height - originY * 2, 5355728, 9626614);
         if (game.infoList != null) {
            drawListItem(g, game.infoList, 0, 25, width, height - 50);
         }
      } else if (game.tabIndex == 5) {
         rowHeight = 30;
         boxHeight = 20;
         boxWidth = 160;

         // Centres the rows with the last row's 10-px gap removed: height 320 with four labels
         // gives (320 - 120 - 10) >> 1 = 95.
         originY = (height - (game.menuLabels.length * rowHeight) - (rowHeight - boxHeight)) >> 1;

         for (int idx7 = 0; idx7 < game.menuLabels.length; idx7++) {
            drawFrame(g, width - boxWidth >> 1, originY + idx7 * rowHeight, boxWidth, boxHeight, 5355728, 2984350);
            game.spriteFont.drawFrame(g, width >> 1, originY + rowHeight * idx7 + (boxHeight >> 1), game.menuLabels[idx7]);
         }

         // Two cursors sit 50 px either side of centre on optionCursor's row and bob 2 px toward
         // each other on odd frames.
         game.spriteFont.drawFrame(g, (width / 2) - 50 + ((game.frame % 2) << 1), originY + rowHeight * game.optionCursor + (boxHeight >> 1), 6);
         game.spriteFont.drawFrame(g, (width / 2) + 50 - ((game.frame % 2) << 1), originY + rowHeight * game.optionCursor + (boxHeight >> 1), 7);
      }
   }

   /**
    * Dialogue box along the bottom. The speaker comes from the two key letters in headCodes at
    * keyIndex; the portrait and name sit above the box, and the text comes from
    * scrollBoxes[keyIndex]. In dialogueState 5, when input is not locked, three choices and a
    * cursor are added.
    */
   public final void renderDialogue(Graphics g) {
      // The box is the header height plus 6 px tall and touches the bottom edge.
      rowHeight = game.lineHeight;
      boxHeight = game.headerHeight + 6;
      originY = height - boxHeight;
      char first = game.headCodes[0][game.keyIndex];
      char second = game.headCodes[1][game.keyIndex];
      // Names are indexed by the key letter's offset from 'a', so headCodes entries must be
      // lowercase letters at or above 'a'. The half-width plus 4 px is the distance kept between
      // the name's centre and the screen edge.
      int textW = font.stringWidth(GameText.characterNames[first - 'a']) / 2 + 4;

      // The two key letters form the portrait key; headKey caches it across paints.
      String keyHead = new StringBuffer().append("").append(first).append(second).toString();

      // reload the portrait only when the speaker changes
      if (!game.headKey.equals(keyHead)) {
         game.headKey = keyHead;

         // A second letter 'z' always loads the shared "head/zz" image. Other keys load "head/"
         // plus the key, and a failed load is ignored: headImage keeps its previous image, and no
         // retry happens while the key stays the same.
         if (second == 'z') {
            game.headImage = XConnection.loadImage("head/zz");
         } else {
            try {
               game.headImage = XConnection.loadImage(new StringBuffer().append("head/").append(game.headKey).toString());
            } catch (Exception e) {
            }
         }
      }
   	
      // textW is at least half the portrait's width, so a wide portrait is also kept clear of the
      // edge.
      if (game.headImage != null && textW < game.headImage.getWidth() / 2) {
         textW = game.headImage.getWidth() / 2;
      }

      int shift = -game.headOffset;
      // The portrait sits right of centre by default (x = width - headOffset - textW); a speaker
      // whose first key letter is 'a' is mirrored to the left (x = headOffset + textW). The same
      // shift also slides the text box and its lines.
      int drawX = shift + width - textW;

      if (first == 'a') {
         shift = game.headOffset;
         drawX = shift + textW;
      }
      if (game.headImage != null) {
         g.drawImage(game.headImage, drawX, originY, 33);
      }

      XConnection.drawBorderedText(g, GameText.characterNames[first - 'a'], 16777215, 0, drawX, originY, 33, 1);
      // The box is filled from the shift onward, so it slides with the portrait. The text is
      // clipped to visibleRows lines starting 6 px below the box top.
      fillBox(g, shift, originY, width, boxHeight);
      {
         g.setClip(0, originY + 6, width, game.lineHeight * game.visibleRows);
      }
      game.scrollBoxes[game.keyIndex].draw(g, shift + 15, originY + game.keyTextOffset, rowHeight, originY, boxHeight);

      if (game.dialogueState == 5 && !game.inputLocked) {
         // Choices sit at firstX plus thirds of gapW. On a 176-px screen that is x 30, 75 and 120;
         // otherwise 40, 98 and 157. The cursor uses game.shopMode as the chosen index, 5 px left
         // of its label.
         int gapW = 176;
         int firstX = 40;
         if (width == 176) {
            firstX = 30;
            gapW = 136;
         }

         for (int label = 0; label < 3; label++) {
            g.drawString(game.choiceLabels[label], label * gapW / 3 + firstX + shift, (originY + game.keyTextOffset) + rowHeight, 0);
         }
         game.spriteFont.drawFrame(g, ((game.shopMode * gapW / 3 + firstX) - 5) + shift + game.frame % 2, (originY + game.keyTextOffset) + rowHeight + 8, 6);
      }
   }

   /**
    * Defeat screen: black, with the message centred 20 px from the top (anchor 17).
    */
   public final void renderDefeat(Graphics g) {

      g.setColor(0);
      g.fillRect(0, 0, width, height);
      g.setColor(16777215);
      g.drawString("戰鬥失敗", width / 2, 20, 17);
   }

   /**
    * Battle screen: the background and units in turn order, an optional popup chosen by popupType,
    * then an enemy bar on top and a party bar at the bottom. Everything is shifted by battleX and
    * battleY.
    */
   public final void renderBattle(Graphics g) {
      // With a non-zero shift the background no longer covers the screen, so the exposed edge is
      // cleared to black first.
      if (game.battleX != 0 || game.battleY != 0) {
         g.setColor(0);
         g.fillRect(0, 0, width, height);
      }
   	
      g.drawImage(game.backgroundImage, game.battleX, 50 + game.battleY, 0);
   	
      // Units are drawn in turnOrder sequence. The damage number is drawn with the active unit, as
      // "-" plus damageValue, and only while that value is non-zero.
      for (int idx = 0; idx < game.turnOrder.length; idx++) {
         game.units[game.turnOrder[idx]].draw(g);
         if (game.damageValue != 0 && game.turnOrder[idx] == game.activeIndex) {
            drawText(g, new StringBuffer().append("-").append(game.damageValue).toString(), game.damageX, game.damageY, 2);
         }
      }
   	
      // Type 1 is the command menu: 90 px wide, 20 px per item plus 20, and centred. Four items
      // give a 100-px window. The actor's name sits just above it.
      if (game.popupType == 1) {
         if (!game.menuHidden) {
            rowHeight = 20;
            boxWidth = 90;
   		
            originX = width - boxWidth >> 1;
            boxHeight = game.menuItemCount * rowHeight + 20;
            originY = height - boxHeight >> 1;
   		
            XConnection.drawBorderedText(g, new StringBuffer().append("[ ").append(GameText.characterNames[game.actorIndex]).append(" ]行动中").toString(), 16776960, 0, width >> 1, originY - fontHeight, 17, 1);
   			
            drawWindow(g, originX, originY, boxWidth, boxHeight);
            // The first item row starts 10 + (20 - 13) / 2 + 7 = 20 px below the window top; the
            // cursor sits 20 px left of centre on cursorRow.
            originY += 10 + (rowHeight - 13) / 2 + 7;
            for (int idx = 0; idx < game.menuItemCount; idx++) {
               game.cursorFont.drawFrame(g, width >> 1, originY + idx * rowHeight, idx);
            }
            game.cursorFont.drawFrame(g, (width / 2) - 20 - game.frame % 2, originY + game.cursorRow * rowHeight, 5);
         }
      } else if (game.popupType == 2) {
         // Type 2 is the skill list: 110 px wide and 20 px per skill plus 37, so three skills give
         // 97. It is clipped 3 px inside the window, and that clip holds until the enemy loop
         // below sets its own.
         rowHeight = 20;
         boxWidth = 110;
   		
         originX = width - boxWidth >> 1;
         boxHeight = game.skillCounts[game.actorIndex] * rowHeight + 10 + 27;
         originY = height - boxHeight >> 1;
   		
         drawWindow(g, originX, originY, boxWidth, boxHeight);
         {
            g.setClip(originX + 3, originY + 3, boxWidth - 6, boxHeight - 6);
         }
   		
         for (int idx = 0; idx < game.skillCounts[game.actorIndex]; idx++) {
            game.skillFont.drawFrame(g, width / 2, originY + 15 + idx * rowHeight, game.skillIds[game.actorIndex][idx]);
         }
         game.cursorFont.drawFrame(g, originX + 4, (originY + boxHeight) - 4, 6);
         game.cursorFont.drawFrame(g, (originX + boxWidth) - 4, (originY + boxHeight) - 4, 7);
         game.cursorFont.drawFrame(g, (width / 2) - 26 - game.frame % 2, originY + 16 + game.skillRow * rowHeight, 5);
      } else if (game.popupType == 3) {
         // Type 3 points at the active unit from its right side and type 4 at the target from its
         // left, each bobbing 2 px by frame parity.
         game.cursorFont.drawFrame(g, game.units[game.activeIndex].x + game.units[game.activeIndex].width - game.frame % 2 * 2, game.units[game.activeIndex].y - game.units[game.activeIndex].height / 2, 10);
      } else if (game.popupType == 4) {
         game.cursorFont.drawFrame(g, game.units[game.targetIndex].x - game.units[game.targetIndex].width - game.frame % 2 * 2, game.units[game.targetIndex].y - game.units[game.targetIndex].height / 2, 5);
      }
      // The top 50 px are blacked out and filled 1 px in from top and bottom, covering anything
      // drawn above into that band.
      g.setColor(0);
      g.fillRect(game.battleX, game.battleY, width, 50);
   	
      fillBox(g, game.battleX, game.battleY + 1, width, 48);
   	
      // enemy portraits and bars along the top
      rowHeight = (width - 12) / game.enemyCount;
      for (int idx = 0; idx < game.enemyCount; idx++) {
         originX = 6 + rowHeight * idx + game.battleX;
   		
         boxWidth = game.enemyCount == 1 ? 48 : 36;
   		
         g.setClip(originX, 6 + game.battleY, boxWidth, 36);
         // Enemies follow the party in units, so enemy idx is units[partyCount + idx]. Anchor 3
         // centres the image, lowered by column 6 of its unitOffsets row.
         g.drawImage(game.unitImages[game.units[game.partyCount + idx].imageIndex], originX + boxWidth / 2, (24 + game.battleY) + game.unitOffsets[game.units[game.partyCount + idx].imageIndex][6], 3);
         {
            g.setClip(0, 0, width, height);
         }
         g.setColor(16777215);
         g.drawRect(originX, 6 + game.battleY, boxWidth, 36);
   		
         boxWidth = 60;
         // Bars are 60 px wide. When the slot leaves less than 38 px beside them, they are
         // right-aligned in the slot; 76 - 60 = 16 puts enemy 0's bars at x 20. A single enemy
         // gets x 60; otherwise x 44 plus the slot offset (two enemies give 44 and 158).
         if (rowHeight - boxWidth < 38) {
            originX = 6 + rowHeight * (idx + 1) - 2 - boxWidth;
         } else if (game.enemyCount == 1) {
            originX = 60;
         } else {
            originX = 44 + rowHeight * idx;
         }
         originX = originX + game.battleX;

         drawStatBar(g, originX, 21 + game.battleY, boxWidth, 16777215, 16751001, 16711680, game.units[game.partyCount + idx].hp, game.units[game.partyCount + idx].maxHp, 2);
         // The action gauge is drawn against a fixed maximum of 500.
         drawStatBar(g, originX, 30 + game.battleY, boxWidth, 13434828, 6750054, 65280, game.units[game.partyCount + idx].actionGauge, 500, -1);

      }
   	
      g.setColor(0);
      g.fillRect(game.battleX, height - 50 + game.battleY, width, 50);
   	
      // The bottom bar's fill stops 45 px short of the right edge; the cursorFont drawing follows
      // at the bottom-right corner.
      fillBox(g, game.battleX, height - 48 + game.battleY, width - 45, 48);
   	
      game.cursorFont.draw(g, width + game.battleX, height + game.battleY);

      // party portraits and bars along the bottom
      rowHeight = (width - 48) / game.partyCount;
      for (int idx = 0; idx < game.partyCount; idx++) {
         originX = 6 + rowHeight * idx + game.battleX;
   		
         g.setClip(originX, (height - 42) + game.battleY, 48, 36);
         g.drawImage(game.unitImages[game.units[idx].imageIndex], originX + 24, (height - 27) + game.battleY + game.unitOffsets[game.units[idx].imageIndex][6], 3);
         {
            g.setClip(0, 0, width, height);
         }
         g.setColor(16777215);
         g.drawRect(originX, (height - 42) + game.battleY, 48, 36);
   		
         // A single member gets 60-px bars at x 60; otherwise 50-px bars at x 45 plus the slot
         // offset. Bars from top: action gauge, HP, MP.
         if (game.partyCount == 1) {
            originX = 60;
            boxWidth = 60;
         } else {
            originX = 45;
            boxWidth = 50;
         }
         originX = (originX + (rowHeight * idx)) + game.battleX;

         drawStatBar(g, originX, (height - 38) + game.battleY, boxWidth, 13434828, 6750054, 65280, game.units[idx].actionGauge, 500, -1);
         drawStatBar(g, originX, (height - 23) + game.battleY, boxWidth, 16777215, 16751001, 16711680, game.units[idx].hp, game.units[idx].maxHp, 2);
         drawStatBar(g, originX, (height - 11) + game.battleY, boxWidth, 13434879, 6737151, 26316, game.units[idx].mp, game.units[idx].maxMp, 3);

      }
   }

   /**
    * Item grid: 4 rows of 10 slots, 18 px apart, showing the ids and numbers in game.shopGrid,
    * with a colour-cycling cursor on cursorCell and a scrolling description box below.
    */
   public final void renderItemGrid(Graphics g) {
      fillBox(g, 0, 0, width, height);

      originX = 10;
      boxWidth = 34;
      boxHeight = 35;

      drawBox(g, width - 8 - boxWidth, height - boxHeight - 2, boxWidth, 24, 20885, 1017513);
      drawBox(g, 6, boxHeight, width - 12, height - boxHeight * 2, 20885, 7330547);

      game.spriteFont.drawFrame(g, width - 11, height - 15, 16);
      game.cursorFont.drawFrame(g, originX + 10, boxHeight - 17, 8);

      rowHeight = 18;
      // Centres ten 18-px columns: width 240 gives (240 - 180) >> 1 = 30.
      originX = width - rowHeight * 10 >> 1;
      originY = boxHeight + 15;
      boxWidth = width;
      boxHeight = height;

      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 10; col++) {
            game.spriteFont.drawFrame(g, originX + col * rowHeight, originY + row * rowHeight, 8);
         }
      }

      if (game.shopGrid != null) {

         for (int idx = 0; idx < game.shopGrid[0].length; idx++) {
            // Entry idx goes to column idx % 10 and row idx / 10; idx 23 lands in column 3, row 2.
            // Entries past 39 fall below the four drawn slot rows.
            drawItemIcon(g, originX + (idx % 10) * rowHeight + 1, originY + (idx / 10) * rowHeight + 1, game.shopGrid[0][idx]);
         }

         for (int idx = 0; idx < game.shopGrid[0].length; idx++) {
            String price = new StringBuffer().append(";").append(game.shopGrid[1][idx]).toString();
            // Each number is right-aligned in its cell at 5 px per character, 12 px below the cell
            // top.
            drawText(g, price, originX + (idx % 10) * rowHeight + 18 - price.length() * 5, originY + 12 + (idx / 10) * rowHeight, 0);
         }
         {
            g.setClip(0, 0, width, height);
         }
         g.setColor(palette[game.frame % palette.length]);
         g.drawRect(originX + game.cursorCell % 10 * rowHeight, originY + (game.cursorCell / 10) * rowHeight, 15, 15);
         g.drawRect(originX + game.cursorCell % 10 * rowHeight - 1, (originY + (game.cursorCell / 10) * rowHeight) - 1, 17, 17);
      }

      rowHeight = fontHeight + 2;

      // The description box starts three text lines plus 31 px below the grid's top; fontHeight 12
      // gives 50 + 42 + 31 = 123.
      originY += rowHeight * 3 + 16 + 15;

      // originX is still the grid's, so the box spans the same width as the grid. It ends 45 px
      // above the bottom.
      boxWidth = width - (originX << 1);

      boxHeight = height - originY - 35 - 10;

      {
         g.setClip(0, 0, width, height);
      }
      drawBox(g, originX, originY, boxWidth, boxHeight, 5355728, 9626614);

      // Same scrolling rule as the status pages; descriptionList must not be null.
      if (game.descriptionList.lineCount * rowHeight + 4 <= boxHeight) {
         game.descScroll = originY + 2;
      } else {
         game.descScroll -= 2;
         if (game.descScroll < originY - game.descriptionList.lineCount * rowHeight) {
            game.descScroll = originY + boxHeight;
         } else if (game.descScroll > originY + boxHeight) {
            game.descScroll = originY + boxHeight;
         }
      }

      {
         g.setClip(0, originY + 2, width, boxHeight - 4);
      }

      game.descriptionList.draw(g, originX + 4, game.descScroll, rowHeight, originY, boxHeight);
   }

   /**
    * Shop: the same grid and description layout as renderItemGrid, fed from game.shopGrid2, with a
    * header chosen by shopMode and shopId.
    */
   public final void renderShop(Graphics g) {
      fillBox(g, 0, 0, width, height);

      originX = 10;
      boxWidth = 34;
      boxHeight = 35;

      drawBox(g, width - 8 - boxWidth, height - boxHeight - 2, boxWidth, 24, 20885, 1017513);
      drawBox(g, 6, boxHeight, width - 12, height - boxHeight * 2, 20885, 7330547);

      game.spriteFont.drawFrame(g, width - 11, height - 15, 16);
      {
         g.setColor(0);
      }
      // In buy mode (shopMode 0), shop 11 shows a frame plus a gold line; other shops show a
      // combined buy-and-gold line. Any other shopMode shows the sell header.
      if (game.shopMode == 0) {

         if (game.shopId == 11) {
            game.cursorFont.drawFrame(g, originX + 10, boxHeight - 17, 9);
            XConnection.drawBorderedText(g, new StringBuffer().append("金錢:").append(game.gold).toString(), 16776960, 0, originX + 75, boxHeight, 36, 1);
         } else {
            XConnection.drawBorderedText(g, new StringBuffer().append("[ 購買物品 ]").append("      ").append("擁有金錢:").append(game.gold).toString(), 16776960, 0, originX, boxHeight, 36, 1);
         }
      } else {
         XConnection.drawBorderedText(g, new StringBuffer().append("[ 賣出物品 ]").append("      ").append("擁有金錢:").append(game.gold).toString(), 16776960, 0, originX, boxHeight, 36, 1);
      }

      rowHeight = 18;
      originX = width - rowHeight * 10 >> 1;
      originY = boxHeight + 15;
      boxWidth = width;
      boxHeight = height;

      for (int row = 0; row < 4; row++) {
         for (int col = 0; col < 10; col++) {
            game.spriteFont.drawFrame(g, originX + col * rowHeight, originY + row * rowHeight, 8);
         }
      }

      if (game.shopGrid2 != null) {
         for (int idx = 0; idx < game.shopGrid2[0].length; idx++) {
            drawItemIcon(g, originX + (idx % 10) * rowHeight + 1, originY + (idx / 10) * rowHeight + 1, game.shopGrid2[0][idx]);
         }
         // quantities are only shown when selling
         if (game.shopMode == 1) {
            for (int idx = 0; idx < game.shopGrid2[0].length; idx++) {
               String price = new StringBuffer().append(";").append(game.shopGrid2[1][idx]).toString();
               drawText(g, price, (originX + (idx % 10) * rowHeight) + 18 - price.length() * 5, originY + 12 + (idx / 10) * rowHeight, 0);
            }
         }
      }

      {
         g.setClip(0, 0, width, height);
      }
      // Unlike renderItemGrid, the cursor is drawn even when shopGrid2 is null.
      g.setColor(palette[game.frame % palette.length]);
      g.drawRect(originX + game.cursorCell % 10 * rowHeight, originY + (game.cursorCell / 10) * rowHeight, 15, 15);
      g.drawRect(originX + game.cursorCell % 10 * rowHeight - 1, (originY + (game.cursorCell / 10) * rowHeight) - 1, 17, 17);

      rowHeight = fontHeight + 2;

      originY += rowHeight * 3 + 16 + 15;

      boxWidth = width - (originX << 1);

      boxHeight = height - originY - 35 - 10;

      {
         g.setClip(0, 0, width, height);
      }
      drawBox(g, originX, originY, boxWidth, boxHeight, 5355728, 9626614);

      // Same scrolling rule as the other description boxes; descriptionList must not be null.
      if (game.descriptionList.lineCount * rowHeight + 4 <= boxHeight) {
         game.descScroll = originY + 2;
      } else {
         game.descScroll -= 2;
         if (game.descScroll < originY - game.descriptionList.lineCount * rowHeight) {
            game.descScroll = originY + boxHeight;
         } else if (game.descScroll > originY + boxHeight) {
            game.descScroll = originY + boxHeight;
         }
      }

      {
         g.setClip(0, originY + 2, width, boxHeight - 4);
      }

      game.descriptionList.draw(g, originX + 4, game.descScroll, rowHeight, originY, boxHeight);
   }

}
