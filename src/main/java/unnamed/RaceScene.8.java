package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class RaceScene extends BaseScreen {
   private static final int[] bodyBoundsA = new int[]{-32768, -32768, 32768, 32768};
   private static final int[] lanePoints = new int[4];
   private static final int[] laneDirs = new int[4];
   private static final int[] camVecA = new int[4];
   private static final int[] camVecB = new int[4];
   private static int elapsedTicks = 0;
   private static int leftY;
   private static int iconOffsetX;
   private static int iconOffsetY;
   private static int brakeForce = 50;
   private static int frameCounter2 = 0;
   private static int boostLimit2 = 1310720;
   private static int baseAngle = 212321;
   private static int angleStep = 154415;
   private static int gaugeWidth = 84;
   private static int gaugeHeight = 5;
   private static int originX = 0;
   private static int originY = 0;
   private static int viewWidth;
   private static int clipH;
   private static int cameraHeight;
   private int pendingState;
   private boolean paused = false;
   private int phase;
   private int mode;
   private int hitPoints;
   private World world;
   private Transform cameraTransform;
   private Transform viewTransform;
   private Group rootGroup;
   public int sceneType;
   private int cursorY;
   private int[] linkIndices;
   private int[] linkStates;
   private int[] histogramData;
   private int hitCount;
   public RaceCar player;
   private RaceCar[] actors;
   private RaceCar[] frameList;
   private int boostCount;
   private byte maxPages;
   private int deployPos;
   private int countLabel;
   private int activeSpawns;
   private int[] gearTable;
   private int[] gearScale;
   private short extraSlots;
   private int flags;
   private short animSpeed;
   private TextBuffer cameraRig2;
   private int checkpointCount;
   private int activeSlots;
   private int pitchAngle;
   private int cameraShake;
   private int[] leftPos = new int[4];
   private int[] centerPos = new int[4];
   private int[] rectBottom = new int[4];
   private static int hudMargin;
   private static int hudBottom;
   private static int hudRight;
   private TextBuffer headSprite;
   private int bonusTimer;
   private int pendingEvent;
   private int phaseTimer2;
   private int powerupValue;
   private int powerupMeter;
   private int powerupAccum;
   private int pickupMode;
   private boolean finishing;

   private final void drawCounterBox(Graphics g) {
      GameCanvas canvas = this.canvas;
      RaceCar p = this.player;
      TextBuffer topLine = GameCanvas.acquireBuffer();
      TextBuffer bottomLine = GameCanvas.acquireBuffer();
      TextBuffer timeBuf = GameCanvas.acquireBuffer();
      canvas.formatTime(this.deployPos, 1, timeBuf);
      // This is the lap to display. Equal to maxPages shows symbol 70 alone; beyond maxPages shows
      // symbol 84 in place of a number.
      int lapNow = p.lastLap + 1;
      boolean atFinish;
      if (atFinish = lapNow == this.maxPages) {
         canvas.appendSymbol(topLine, 70);
      } else {
         canvas.appendSymbol(topLine, 86);
         GameCanvas.appendText(topLine, " ");
         if (lapNow < this.maxPages) {
            canvas.appendNumber(topLine, lapNow);
         } else {
            canvas.appendSymbol(topLine, 84);
         }
      }

      canvas.appendSymbol(bottomLine, 68);
      GameCanvas.appendBuffer(bottomLine, timeBuf);
      int anchorY = brakeForce;
      int h = GameCanvas.getLineHeight(1);
      int topW = GameCanvas.measure(topLine, 1);
      int botW = GameCanvas.measure(bottomLine, 1);
      // The wider of the two lines plus 12 pixels of padding, but never under 80.
      int contentW = (topW > botW ? topW : botW) + 12;
      int boxH = h + 2;
      int boxW = 80 > contentW ? 80 : contentW;
      // Two rows with a 1-pixel divider. The borders drawn below sit at topY - 1, topY + boxH and
      // topY + totalH.
      int totalH = boxH + 1 + boxH;
      // The subtraction binds before the shift, so this centres the box: width 176 and boxW 80
      // give 48.
      int cx = (((Displayable)canvas).getWidth() - boxW >> 1);
      // The box pair is centred vertically on the static brakeForce.
      int topY = anchorY - (totalH >> 1);
      HudRenderer.selectColor(g, 88);
      g.fillRect(cx, topY, boxW, boxH);
      HudRenderer.selectColor(g, 108);
      g.fillRect(cx, topY + boxH + 1, boxW, boxH);
      HudRenderer.selectColor(g, 0);
      g.fillRect(cx, topY - 1, boxW, 1);
      g.fillRect(cx, topY + boxH, boxW, 1);
      g.fillRect(cx, topY + totalH, boxW, 1);
      GameCanvas.drawTextFont(topLine, 1, cx + (boxW - topW >> 1), topY + 1, 20);
      GameCanvas.drawTextFont(bottomLine, 1, cx + (boxW - botW >> 1), topY + totalH - 1, 68);
      GameCanvas.releaseBuffer(topLine);
      GameCanvas.releaseBuffer(bottomLine);
      GameCanvas.releaseBuffer(timeBuf);
   }

   private final void drawSeparator(Graphics g) {
      HudRenderer.selectColor(g, 0);
      // An 18-pixel black band starts at the bottom edge of the clip area, followed by three
      // coloured lines at its top.
      g.fillRect(0, originY + clipH, ((Displayable)this.canvas).getWidth(), 18);
      HudRenderer.selectColor(g, 103);
      g.drawLine(0, originY + clipH, ((Displayable)this.canvas).getWidth(), originY + clipH);
      HudRenderer.selectColor(g, 88);
      g.drawLine(0, originY + clipH + 1, ((Displayable)this.canvas).getWidth(), originY + clipH + 1);
      g.drawLine(0, originY + clipH + 2, ((Displayable)this.canvas).getWidth(), originY + clipH + 2);
   }

   private final void drawPageNumber(Graphics g) {
      GameCanvas canvas = this.canvas;
      int cur = this.player.lastLap;
      // When lastLap is -1, cur + 1 is 0, which also passes the next test and would show 0, so
      // this branch must come first to show 1. Past maxPages the value is left as lastLap, e.g.
      // maxPages 3 and lastLap 3 give "3/3".
      if (cur + 1 == 0) {
         cur = 1;
      } else if (cur + 1 <= this.maxPages) {
         cur++;
      }

      TextBuffer buf = GameCanvas.acquireBuffer();
      GameCanvas.appendText(buf, " ");
      canvas.appendNumber(buf, cur);
      GameCanvas.appendText(buf, "/");
      canvas.appendNumber(buf, this.maxPages);
      int labelW = canvas.measureText(86, 1);
      boolean isRight;
      int px;
      int py;
      // sceneType 2 puts the counter at the top right; every other type puts it at hudMargin and
      // hudBottom.
      if (isRight = this.sceneType == 2) {
         px = viewWidth - hudRight;
         py = 2;
      } else {
         px = hudMargin;
         py = hudBottom;
      }

      canvas.drawText(g, 86, 1, px, py, 20);
      GameCanvas.drawTextFont(buf, 1, px + labelW, py, 20);
      GameCanvas.releaseBuffer(buf);
   }

   private final void drawDial(Graphics g) {
      // Only the integer part of cameraShake shifts the dial sideways. The HUD icons use the
      // integer part of pitchAngle the same way.
      int rx = 0 + (this.cameraShake >> 16);
      HudRenderer.selectColor(g, 108);
      g.fillArc(rx, 0, 45, 45, 0, 360);
      HudRenderer.selectColor(g, 107);
      // MIDP drawArc covers width + 1 pixels, so a 44 outline matches the 45-pixel fill. The
      // minimap is inset 2 pixels inside it.
      g.drawArc(rx, 0, 44, 44, 0, 360);
      this.drawMinimap(g, rx + 2, 2, 41, 41);
   }

   private final void drawTimerIcon(Graphics g) {
      int tx = this.centerPos[0] + (this.pitchAngle >> 16);
      HudRenderer.drawSprite(g, 53, 0, tx, this.centerPos[1]);
   }

   private final void drawLevelCounter(Graphics g) {
      GameCanvas canvas = this.canvas;
      // Shows pitTicks + 1 out of the number of frames in frameList.
      int lv = this.player.pitTicks + 1;
      int total = this.frameList.length;
      TextBuffer buf = GameCanvas.acquireBuffer();
      GameCanvas.appendText(buf, " ");
      canvas.appendNumber(buf, lv);
      GameCanvas.appendText(buf, "/");
      canvas.appendNumber(buf, total);
      int labelW = canvas.measureText(86, 1);
      canvas.drawText(g, 87, 1, hudMargin, hudBottom, 20);
      GameCanvas.drawTextFont(buf, 1, hudMargin + labelW, hudBottom, 20);
      GameCanvas.releaseBuffer(buf);
   }

   private final void drawStageCounter(Graphics g) {
      GameCanvas canvas = this.canvas;
      TextBuffer buf = GameCanvas.acquireBuffer();
      canvas.appendSymbol(buf, 34);
      buf.append(" ");
      canvas.appendNumber(buf, this.mode);
      buf.append("/");
      // The denominator is always 7, whatever mode holds.
      canvas.appendNumber(buf, 7);
      GameCanvas.drawTextFont(buf, 1, hudMargin, hudBottom, 20);
      GameCanvas.releaseBuffer(buf);
   }

   private final void drawStatusIcons(Graphics g) {
      int cx = this.rectBottom[0] + (this.pitchAngle >> 16);
      int cy = this.rectBottom[1];
      HudRenderer.drawSprite(g, 59, 0, cx, cy);
      if (this.hasFlag(32)) {
         // needle angle grows with the speed above the current lane's threshold
         int spd = 0;
         int playerSpd;
         if ((playerSpd = this.player.speed) > this.gearTable[this.player.laneIndex]) {
            spd = MathUtil.scaleFixed(playerSpd - this.gearTable[this.player.laneIndex], this.gearScale[this.player.laneIndex]);
         }

         // Capping the scaled speed bounds the needle's sweep at baseAngle plus angleStep scaled
         // by 72089.
         if (spd > 72089) {
            spd = 72089;
         }

         // At zero excess speed the needle rests at baseAngle.
         int animAngle = baseAngle + MathUtil.scaleFixed(angleStep, spd);
         int sinVal = MathUtil.sinOf(animAngle);
         int cosVal = MathUtil.cosOf(animAngle);
         // The addition binds before the shift, so this rounds to the nearest pixel: 98304 + 32768
         // = 131072, and 131072 >> 16 = 2.
         int px = MathUtil.scaleFixed(sinVal, boostLimit2) + 32768 >> 16;
         int py = MathUtil.scaleFixed(cosVal, boostLimit2) + 32768 >> 16;
         HudRenderer.selectColor(g, 81);
         // The needle's pivot is offset from the icon position by the statics elapsedTicks and
         // leftY.
         int ox = cx + elapsedTicks;
         int oy = cy + leftY;
         g.drawLine(ox, oy, ox + px, oy + py);
      }

      if (this.hasFlag(64)) {
         HudRenderer.drawSprite(g, 60, 0, cx, cy);
      }

      if (this.hasFlag(128)) {
         TextBuffer spdBuf = GameCanvas.acquireBuffer();
         // Speed is shown shifted down by 12 bits, e.g. 8192 shows as 2.
         this.canvas.appendNumber(spdBuf, this.player.speed >> 12);
         GameCanvas.drawTextFont(spdBuf, 5, cx + iconOffsetX, cy + iconOffsetY, 24);
         GameCanvas.releaseBuffer(spdBuf);
      }

      if (this.hasFlag(1024)) {
         int meter;
         // The shift is applied before the minus one, and boostCount is capped at 6553600 before
         // scaling. A scaled result of 0 gives -1, and then no sprite is drawn.
         if ((meter = (MathUtil.scaleFixed(655360, MathUtil.minOf(this.boostCount, 6553600)) >> 16) - 1) >= 0) {
            HudRenderer.drawSprite(g, 39, meter, cx, cy);
         }
      }
   }

   private final void drawPauseIcon(Graphics g) {
      int px = this.leftPos[0] + (this.pitchAngle >> 16);
      if (!this.finishing && this.player.getCurve() != 0) {
         HudRenderer.drawSprite(g, 58, 0, px, this.leftPos[1]);
      } else {
         HudRenderer.drawSprite(g, 58, 1, px, this.leftPos[1]);
      }
   }

   private final void drawTopPanel(Graphics g) {
      GameCanvas canvas = this.canvas;
      int lineH = GameCanvas.getLineHeight(0);
      int margin = 1;
      int boxW = 105;
      int rowH = lineH + 3;
      int boxH = lineH + 2;
      int barHeight = rowH + 2;
      int leftX = viewWidth - boxW - margin;
      int iconX = leftX + HudRenderer.getSpriteWidth(50, 0) + 1;
      int barX = iconX - 1;
      int barW = iconX + 52 - 3;
      int rightX = viewWidth - 3;
      int lineTwoY = barHeight + 1;
      HudRenderer.selectColor(g, 120);
      g.fillRect(leftX, margin, boxW, rowH);
      HudRenderer.drawSprite(g, 50, 0, iconX - 1, barHeight);
      // Only a positive flags value whose low byte is above 100 switches the frame to colour 81.
      if (this.flags > 0 && (this.flags & 255) > 100) {
         HudRenderer.selectColor(g, 81);
      } else {
         HudRenderer.selectColor(g, 122);
      }

      // MIDP drawRect covers width + 1 pixels, so this frame spans leftX - 1 through leftX + boxW
      // and encloses the fill drawn at leftX.
      g.drawRect(leftX - 1, 0, boxW + 1, barHeight + boxH);
      g.fillRect(leftX - 1, barHeight - 1, boxW + 1, 1);
      g.fillRect(iconX - 1, barHeight, 1, boxH);
      HudRenderer.selectColor(g, 0);
      g.fillRect(iconX, barHeight, barX, boxH);
      TextBuffer buf = GameCanvas.acquireBuffer();
      canvas.drawText(g, 88, 1, barW, 2, 24);
      canvas.formatNumber(canvas.getFrameIndex(), buf);
      GameCanvas.drawTextFont(buf, 1, rightX, 2, 24);
      canvas.drawText(g, 89, 0, barW, lineTwoY, 24);
      GameCanvas.drawTextFont(this.cameraRig2, 0, rightX, lineTwoY, 24);
      GameCanvas.releaseBuffer(buf);
   }

   private final void drawBottomPanel(Graphics g) {
      GameCanvas canvas = this.canvas;
      int iconW = HudRenderer.getSpriteWidth(50, 0);
      int labelW = HudRenderer.getSpriteWidth(40, 0);
      int lineH = GameCanvas.getLineHeight(0);
      int rightMargin = 1;
      int boxW = 183;
      int rowH = lineH + 3;
      int boxH = lineH + 2;
      int barH = rowH + 2;
      int leftX = viewWidth - boxW - rightMargin;
      int labelX = leftX + labelW;
      int iconL = labelX + 1;
      int iconR = viewWidth - rightMargin;
      int barX = iconL + iconW;
      int barEndX = iconR - rightMargin - labelW;
      int barW = barEndX - barX - iconW - 2;
      int textX = leftX + 3;
      int barTextX = barEndX - (iconW << 1);
      int lineTwoY = barH + 1;
      int scaled;
      // This reads actors[1], so at least two actors must exist. A positive value swaps sprites 40
      // and 41 between the two end slots.
      boolean left = (scaled = this.actors[1].getBrakeForce()) > 0;
      HudRenderer.selectColor(g, 122);
      g.drawRect(barX - iconW - 1, barH - 1, iconW + 1, boxH + 1);
      g.drawRect(barEndX - iconW - 1, barH - 1, iconW + 1, boxH + 1);
      g.drawRect(leftX - 1, 0, boxW + 1, barH + boxH);
      g.fillRect(leftX, barH - 1, boxW, 1);
      HudRenderer.selectColor(g, 120);
      g.fillRect(leftX, rightMargin, boxW, rowH);
      HudRenderer.selectColor(g, 0);
      g.fillRect(barX + 1, barH, barW, boxH);
      HudRenderer.drawSprite(g, 41, 0, left ? labelX : iconR, barH);
      HudRenderer.drawSprite(g, 40, 0, left ? iconR : labelX, barH);
      HudRenderer.drawSprite(g, 50, 0, barX, barH);
      HudRenderer.drawSprite(g, 49, 0, barEndX, barH);
      TextBuffer buf = GameCanvas.acquireBuffer();
      canvas.drawText(g, 88, 1, textX, 2, 20);
      canvas.formatInt(50, false, buf);
      GameCanvas.appendText(buf, " ");
      canvas.appendGlyph(buf, 247);
      GameCanvas.drawTextFont(buf, 1, barTextX, 2, 24);
      canvas.formatInt(MathUtil.scaleFixed(scaled, 71670) >> 16, false, buf);
      GameCanvas.appendText(buf, " ");
      canvas.appendGlyph(buf, 247);
      GameCanvas.drawTextFont(buf, 0, barTextX, lineTwoY, 24);
      GameCanvas.releaseBuffer(buf);
   }

   private final void drawListPanel(Graphics g) {
      int iconW = HudRenderer.getSpriteWidth(51, 0);
      int labelW = HudRenderer.getSpriteWidth(40, 0);
      int lineH = GameCanvas.getLineHeight(0);
      int rightMargin = 1;
      int boxW = iconW + labelW + rightMargin;
      int leftX = viewWidth - boxW - rightMargin;
      int rowH = lineH + 3;
      int itemH = lineH + 2;
      int midX = viewWidth - 1 - labelW - 1;
      int rightX = viewWidth - 1;
      int listY = rowH + 2;
      HudRenderer.selectColor(g, 120);
      g.fillRect(leftX, rightMargin, boxW, rowH);
      RaceCar[] list = this.frameList;
      int count = list.length;

      for(int i = 0; i < count; i++) {
         // Each row steps by one item height plus a 1-pixel separator; with lineH 10, itemH is 12
         // and row i sits at listY + 13 * i.
         int rowY = listY + i * (itemH + 1);
         int leftIcon;
         int rightIcon;
         // Rows at or past activeSlots are drawn as empty slots. Of the filled rows, rows 1 to 4
         // get their own icons, and row 0 and rows from 5 on share icon 44.
         if (i >= this.activeSlots) {
            leftIcon = 51;
            rightIcon = 43;
         } else {
            switch(i) {
            case 1:
               leftIcon = 45;
               break;
            case 2:
               leftIcon = 46;
               break;
            case 3:
               leftIcon = 47;
               break;
            case 4:
               leftIcon = 48;
               break;
            default:
               leftIcon = 44;
            }

            // Rows list the frames in reverse order, so row 0 shows the last entry of frameList.
            if (list[count - 1 - i] == this.player) {
               rightIcon = 41;
            } else {
               rightIcon = 40;
            }
         }

         HudRenderer.drawSprite(g, leftIcon, 0, midX, rowY);
         HudRenderer.drawSprite(g, rightIcon, 0, rightX, rowY);
         if (rightIcon == 41) {
            HudRenderer.drawSprite(g, 52, 0, leftX - 2, rowY + (itemH >> 1) + 1);
            HudRenderer.selectColor(g, 118);
            // The width iconW - 1 makes the outline cover exactly iconW pixels.
            g.drawRect(midX - iconW, rowY, iconW - 1, itemH - 1);
         }

         HudRenderer.selectColor(g, 122);
         g.fillRect(leftX, rowY + itemH, boxW, 1);
      }

      // These verticals cover all rows, including empty ones, so their height follows the row
      // count and not activeSlots.
      g.fillRect(leftX - 1, listY, 1, count * (itemH + 1));
      g.fillRect(midX, listY, 1, count * (itemH + 1));
      g.fillRect(rightX, listY, 1, count * (itemH + 1));
      g.drawRect(leftX - 1, 0, boxW + 1, rowH + 1);
      // Flag 256 is set on every call that draws this panel.
      this.setFlag(256);
   }

   private final void drawAltListPanel(Graphics g) {
      GameCanvas canvas = this.canvas;
      int iconW = HudRenderer.getSpriteWidth(51, 0);
      int labelW = HudRenderer.getSpriteWidth(40, 0);
      int lineH = GameCanvas.getLineHeight(0);
      int rightMargin = 1;
      int boxW = iconW + labelW + rightMargin;
      int leftX = viewWidth - boxW - rightMargin;
      int rowH = lineH + 3;
      int itemH = lineH + 2;
      int midX = viewWidth - 1 - labelW - 1;
      int rightX = viewWidth - 1;
      int listY = rowH + 2;
      int listX = viewWidth - 1 - 4;
      HudRenderer.selectColor(g, 120);
      g.fillRect(leftX, rightMargin, boxW, rowH);
      int total = this.checkpointCount;

      for(int i = 0; i < total; i++) {
         int rowY = listY + i * (itemH + 1);
         int leftIcon;
         int rightIcon;
         // The last extraSlots rows are drawn empty. If extraSlots is at least total, every row is
         // empty.
         if (i >= total - this.extraSlots) {
            leftIcon = 51;
            rightIcon = 43;
         } else {
            switch(i) {
            case 1:
               leftIcon = 45;
               break;
            case 2:
               leftIcon = 46;
               break;
            case 3:
               leftIcon = 47;
               break;
            case 4:
               leftIcon = 48;
               break;
            default:
               leftIcon = 44;
            }

            rightIcon = 42;
         }

         HudRenderer.drawSprite(g, leftIcon, 0, midX, rowY);
         HudRenderer.drawSprite(g, rightIcon, 0, rightX, rowY);
         HudRenderer.selectColor(g, 122);
         g.fillRect(leftX, rowY + itemH, boxW, 1);
      }

      g.fillRect(leftX - 1, listY, 1, total * (itemH + 1));
      g.fillRect(midX, listY, 1, total * (itemH + 1));
      g.fillRect(rightX, listY, 1, total * (itemH + 1));
      g.drawRect(leftX - 1, 0, boxW + 1, rowH + 1);
      TextBuffer buf = GameCanvas.acquireBuffer();
      canvas.formatTime(this.countLabel, 1, buf);
      GameCanvas.drawTextFont(buf, 1, listX, 2, 24);
      GameCanvas.releaseBuffer(buf);
   }

   private final int sumPoints() {
      int result = 0;

      // The loop length comes from linkIndices but reads linkStates, so linkStates must be at
      // least as long as linkIndices.
      for(int i = this.linkIndices.length - 1; i >= 0; --i) {
         result += this.linkStates[i];
      }

      return result;
   }

   private final void drawHistogram(Graphics g) {
      GameCanvas canvas = this.canvas;
      int[] tmp = this.histogramData;
      int barCount = tmp.length;
      int lineH = GameCanvas.getStringWidth(1) - 1;
      int padding = 1;
      int rowH = lineH + 2;
      // The layout stacks a header row, an 11-pixel box strip and a footer row, with 1 pixel of
      // padding around each.
      int totalH = padding + rowH + padding + 11 + padding + rowH + padding;
      int fillRow1 = padding + rowH + padding;
      int footerY = fillRow1 + 11 + padding;
      // Each checkbox is 9 pixels wide plus a 1-pixel gap, and the trailing gap is dropped: 5
      // boxes give 49.
      int barW = barCount * 10 - 1;
      int boxW = barW + 2 + 2;
      // The box never gets narrower than 80 pixels, even for few boxes, and it is right-aligned to
      // the canvas.
      if (boxW < 80) {
         boxW = 80;
      }

      int boxX = ((Displayable)canvas).getWidth() - boxW;
      HudRenderer.selectColor(g, 131);
      g.fillRect(boxX, 0, boxW, totalH);
      HudRenderer.selectColor(g, 132);
      g.fillRect(boxX + padding, padding, boxW - padding * 2, rowH);
      canvas.drawText(g, 88, 1, boxX + padding + padding, 2, 20);
      TextBuffer buf = GameCanvas.acquireBuffer();
      canvas.appendNumber(buf, canvas.getFrameIndex());
      GameCanvas.drawTextFont(buf, 1, boxX + boxW - padding - padding, 2, 24);
      GameCanvas.releaseBuffer(buf);
      int bx = boxX + (boxW - barW >> 1);
      int by = 0 + fillRow1 + 1;
      HudRenderer.selectColor(g, 124);
      g.fillRect(bx - 1, 0 + fillRow1, barW + 2, 11);
      int fillIndex = this.findNearestDelta();
      int fillRatio;
      // Integer.MAX_VALUE is what findNearestDelta returns when no active car is in state 39.
      // Negative deltas also leave fillRatio at 0, so no slot can be highlighted.
      if (fillIndex < 2147483647 && fillIndex >= 0) {
         fillRatio = (fillIndex >> 13) + 220;
      } else {
         fillRatio = 0;
      }

      int total = 0;
      boolean sawFirst = false;

      for(int i = 0; i < barCount; i++) {
         int state;
         if (tmp[i] != 0) {
            state = 1;
            total += tmp[i];
         } else if (sawFirst) {
            state = 0;
         } else {
            // only the first empty slot may be drawn highlighted
            state = fillRatio > 0 && 7000 % (fillRatio << 1) > fillRatio ? 2 : 0;
            sawFirst = true;
         }

         drawCheckbox(g, bx, by, state);
         bx += 10;
      }

      HudRenderer.selectColor(g, 133);
      g.fillRect(boxX + padding, 0 + footerY, boxW - padding * 2, rowH);
      canvas.drawText(g, 90, 1, boxX + padding + padding, 0 + footerY + padding, 20);
      TextBuffer buf2 = GameCanvas.acquireBuffer();
      canvas.appendNumber(buf2, total);
      GameCanvas.drawTextFont(buf2, 1, boxX + boxW - padding - padding, 0 + footerY + padding, 24);
      GameCanvas.releaseBuffer(buf2);
   }

   private static void drawCheckbox(Graphics g, int x, int y, int state) {
      HudRenderer.selectColor(g, 125);
      g.fillRect(x, y, 9, 9);
      HudRenderer.selectColor(g, 126);
      g.fillRect(x + 1, y + 1, 7, 7);
      switch(state) {
      case 0:
         HudRenderer.selectColor(g, 127);
         g.fillRect(x + 2, y + 2, 5, 5);
         HudRenderer.selectColor(g, 128);
         g.fillRect(x + 3, y + 3, 3, 3);
         break;
      case 1:
         HudRenderer.selectColor(g, 129);
         g.fillRect(x + 2, y + 2, 5, 5);
         break;
      case 2:
         HudRenderer.selectColor(g, 130);
         g.fillRect(x + 2, y + 2, 5, 5);
      }

   }

   private final int findNearestDelta() {
      int nearestDelta = Integer.MAX_VALUE;
      RaceCar[] cars = this.actors;

      for(int i = 0; i < cars.length; i++) {
         RaceCar car;
         if ((car = cars[i]).isActive()) {
            if (car.state == 39) {
               int delta = -car.getBrakeForce();
               // The i == 0 test only seeds the search when car 0 itself qualifies; otherwise
               // Integer.MAX_VALUE is the seed and any qualifying car beats it. Ties keep the
               // earlier car.
               if (i == 0 || Math.abs(delta) < Math.abs(nearestDelta)) {
                  nearestDelta = delta;
               }
            }
         }
      }

      return nearestDelta;
   }

   private final void reduceCooldown(int amount) {
      this.bonusTimer -= amount;
      // The cooldown is clamped so it never goes below zero.
      if (this.bonusTimer < 0) {
         this.bonusTimer = 0;
      }

   }

   private final void drawMessageBox(Graphics g) {
      Displayable canvas = this.canvas;
      TextBuffer buf = this.headSprite;
      int lineH = GameCanvas.getLineHeight(1);
      int litemH = GameCanvas.measure(buf, 1);
      int boxW = litemH + 12;
      // The message box is at least 90 pixels wide and centred vertically on y 65.
      if (boxW < 90) {
         boxW = 90;
      }

      int boxH = lineH + 2;
      int bx = (canvas.getWidth() - boxW >> 1);
      int by = 65 - (boxH >> 1);
      HudRenderer.selectColor(g, 108);
      g.fillRect(bx, by, boxW, boxH);
      HudRenderer.selectColor(g, 0);
      g.fillRect(bx, by - 1, boxW, 1);
      g.fillRect(bx, by + boxH, boxW, 1);
      GameCanvas.drawTextFont(buf, 1, bx + (boxW - litemH >> 1), by + 1, 20);
   }

   /**
    * Repeating the current kind adds to the stored value; a different kind replaces it.
    */
   private final void scheduleTransition(int amount, int kind) {
      if (kind != this.pickupMode) {
         this.startTransition(amount, kind);
      } else {
         this.startTransition(this.powerupValue + amount, kind);
      }

   }

   /**
    * Every start resets the meter, marks event 1 as pending and sets the timer to 300, whatever
    * was running.
    */
   private final void startTransition(int value, int kind) {
      this.powerupValue = value;
      this.pickupMode = kind;
      this.powerupMeter = 4915200;
      this.pendingEvent = 1;
      this.phaseTimer2 = 300;
   }

   private final void finishTransition() {
      // This only acts while an event is pending; it then moves to event 3 with a 400 timer and
      // clears the accumulator.
      if (this.pendingEvent != 0) {
         this.pendingEvent = 3;
         this.phaseTimer2 = 400;
         this.powerupAccum = 0;
      }
   }

}
