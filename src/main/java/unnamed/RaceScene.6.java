package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public final class RaceScene extends BaseScreen {
    private static final int[] lanePoints = new int[4];
    private static final int[] laneDirs = new int[4];
    private static final int[] camVecA = new int[4];
    private static final int[] camVecB = new int[4];
    private static int lapCounter;
    private static int alertLevel = 0x41;
    private static int turnCounter;
    private static int brakeForce = 0x32;
    private static int boostLimit = 0x41;
    public boolean autoScroll;
    private static int finishCount;

    private int state;
    private int phase;
    private int mode;
    private boolean armed;
    private int cursorY;

    private short[] itemIds;
    private short[] actionIds;

    private Transform transform;
    private Group[] groups;
    private Node rootNode;
    private Image2D icon;
    private int clearColor;

    public int sceneType;

    private int cameraYaw;
    private int boostTimer;
    private int nitroCount;
    private int cursorX;
    private int baseY;
    private int pageIndex;
    private int hitPoints;

    private Group rootGroup;
    private Group[] layerGroups = new Group[2];
    private Node brakeNode;

    public RaceCar player;
    private RaceCar[] objects;

    private int boostCount;
    private boolean inputLocked;
    private int activeSpawns;

    private int baseSpeed = 0x00460000;

    private int raceTick;
    private int comboTimer;

    private short[] slotTypes;
    private TextBuffer[] effects;
    private short extraSlots;

    private static int timeStamp;
    private int menuDepth;
    private int slowTimer;

    private byte lastKey = -1;

    private boolean inRace;
    private boolean dragging;
    private boolean finishing;
    private boolean collisionFlag;

    private int messageId;
    private int detailsTitle;

    private int[][] menuEntries;

    /**
     * The state picks the base layer. paint follows for every state except 0, the panel overlay is
     * drawn last when phase is non-zero, and clearFlag(-1) runs after every frame.
     */
    public final void render(Graphics g) {
        switch (state) {
        case 0:
            screen.drawFrame(g, super.background, timeStamp);
            drawMain(g);
            break;
        case 2:
            drawMain(g);
            break;
        case 3:
            drawBackground(g);
            if (RaceScene.this.inRace) {
                drawMarker(g);
            }
            break;
        case 4:
        case 7:
        case 11:
            drawBackground(g);
            if (RaceScene.this.phase == 0) {
                drawDialogue(g);
            }
            break;
        case 5:
            drawBackground(g);
            break;
        case 6:
            drawBackground(g);
            if (RaceScene.this.inRace) {
                drawMarker(g);
            }
            // The message bar needs scene type 8, a messageId other than -1, and no open panel.
            if (RaceScene.this.sceneType == 8 && RaceScene.this.messageId != -1 && RaceScene.this.phase == 0) {
                drawMessageBar(g);
            }
            break;
        case 8:
        case 9:
        case 10:
        case 12:
            drawBackground(g);
            if (RaceScene.this.inRace) {
                drawMarker(g);
            }
            break;
        case 13:
            drawDetails(g);
            break;
        case 14:
            drawSelection(g);
        }
        
        if (state != 0) {
            paint(g);
        }
        
        if (phase != 0) {
            screen.setClip(g, true);
            screen.resetClip(g);
            drawPanel(g);
        }
        
        clearFlag(-1);
        return;
    }

    private void updateSoftKeys() {
        // The soft key row sits two rows past the last entry. With four entries it is row 6.
        int row = 2 + menuEntries.length;
        screen.setSoftKeys(true, 160, row, 1);
    }

    /**
     * Each menuEntries row holds a label id at [0] and its value at [1]. Labels go at the left
     * edge plus 5 and values right-aligned at the right edge minus 5.
     */
    private final void drawDetails(Graphics g) {
        GameCanvas gc = screen;
        int[][] entries = menuEntries;
        int font = gc.fontSize;
        int lineHeight = GameCanvas.getStringWidth(font);
        int x = gc.getHalfWidth() - 80;
        int y = gc.getHalfHeight() - (gc.getPanelHeight() >> 1);
        
        drawBackground(g);
        gc.setClip(g, true);
        gc.drawSprite(g, 129, x, y, 3);
        
        int valueX = gc.listX + gc.getPanelWidth() - 5;
        int labelX = gc.listX + 5;
        int centerX = gc.getHalfWidth();
        
        gc.drawText(g, detailsTitle, 2, centerX, gc.listY - 2, 17);
        
        // Rows start two line heights below listY. With a line height of 12 that is 24 pixels,
        // which leaves room for the title.
        int startY = gc.listY + (lineHeight << 1);
        
        TextBuffer valBuf = GameCanvas.acquireBuffer();
        for (int i = 0, curY = startY, iCount = entries.length; i < iCount; i++, curY += lineHeight) {
            gc.drawText(g, entries[i][0], font, labelX, curY, 20);
            
            switch (entries[i][0]) {
            case 72:
            case 154:
                // For labels 72 and 154 a value of -1 shows symbol 78 instead of a time.
                if (entries[i][1] == -1) {
                    gc.appendSymbol(valBuf, 78);
                } else {
                    gc.formatTime(entries[i][1], 1, valBuf);
                }
                break;
            case 152:
                gc.formatNumber(entries[i][1], valBuf);
                break;
            case 157:
                gc.formatNumber(entries[i][1], valBuf);
                break;
            case 159:
            case 160:
            case 161:
            case 162:
            case 163:
            case 164:
            case 165:
            case 250:
                gc.formatInt(entries[i][1], false, valBuf);
                GameCanvas.appendText(valBuf, " ");
                gc.appendChar(valBuf, 91);
                break;
            default:
                gc.formatInt(entries[i][1], false, valBuf);
            }
            
            GameCanvas.drawTextFont(valBuf, font, valueX, curY, 24);
        }
        GameCanvas.releaseBuffer(valBuf);
    }

    private final void drawSelection(Graphics g) {
        GameCanvas gc = screen;
        
        drawBackground(g);
        gc.setClip(g, true);
        drawIconAt(g, 7);
    }

    private void drawBackground(Graphics g) {
        drawScene3D(g);
    }

    private void drawPanel(Graphics g) {
        switch (phase) {
        case 1:
            drawItemList(g);
            break;
        case 4:
            drawActionList(g);
            break;
        case 6:
            drawIconAt(g, 8);
            break;
        case 5:
            drawIconAt(g, 14);
            break;
        case 2:
        case 3:
            screen.drawHint(g);
        }
    }

    private void drawItemList(Graphics g) {
        GameCanvas gc = screen;
        short[] items = itemIds;
        
        gc.drawLabel(g, 23, gc.getHalfWidth(), gc.getHalfHeight(), 3);
        
        int font = gc.fontSize;
        int itemX = gc.listX + 4;
        int itemY = gc.listY;
        int arrowX = gc.listX;
        // The cursor bar sits 2 pixels above row cursorY. The selected row is drawn in font 3,
        // raised by 1 pixel.
        int arrowY = gc.listY - 2 + cursorY * GameCanvas.getStringWidth(font);
        int arrowWidth = gc.getPanelWidth() - 2;
        gc.drawCursorAt(g, arrowX, arrowY, arrowWidth);
        
        for (int i = 0; i < items.length; i++, itemY += GameCanvas.getStringWidth(font)) {
            short id = items[i];
            int fontSize = font;
            int dy = 0;
            if (i == cursorY) {
                fontSize = 3;
                dy = -1;
            }
            gc.drawText(g, id, fontSize, itemX, itemY + dy, 20);
        }
    }

    private void drawActionList(Graphics g) {
        GameCanvas gc = screen;
        short[] actions = actionIds;
        gc.drawSprite(g, 22, gc.getHalfWidth() - (gc.getPanelWidth() >> 1), gc.getHalfHeight() - (gc.getPanelHeight() >> 1), 3);
        
        int font = gc.fontSize;
        int labelX = gc.listX + 4;
        int indicatorX = labelX + gc.getTextWidth() - 8;
        int listStartY = gc.listY;
        int arrowX = gc.listX;
        int arrowY = listStartY - 2 + cursorY * GameCanvas.getStringWidth(font);
        int arrowWidth = gc.getPanelWidth() - 2;
        gc.drawCursorAt(g, arrowX, arrowY, arrowWidth);
        
        for (int i = 0, curY = listStartY; i < actions.length; i++, curY += GameCanvas.getStringWidth(font)) {
            short actionId = actions[i];
            int actionFont = font;
            int actionDy = 0;
            if (i == cursorY) {
                actionFont = 3;
                actionDy = -1;
            }
            gc.drawText(g, actionId, actionFont, labelX, curY + actionDy, 20);
            
            // Only actions 60 to 62 show an indicator, 65 when on and 66 when off, right-aligned
            // at indicatorX.
            int toggleImg = -1;
            if (actions[i] == 60) {
                toggleImg = gc.input.toggled ? 65 : 66;
            } else if (actions[i] == 61) {
                toggleImg = GameCanvas.isVibrationEnabled() ? 65 : 66;
            } else if (actions[i] == 62) {
                toggleImg = GameCanvas.isSoundOn() ? 65 : 66;
            }
            
            if (toggleImg != -1) {
                gc.drawText(g, toggleImg, 1, indicatorX, curY, 24);
            }
        }
    }

    private void drawIconAt(Graphics g, int iconId) {
        GameCanvas gc = screen;
        gc.drawLabel(g, iconId, gc.getHalfWidth(), gc.getHalfHeight(), 3);
        GameCanvas.drawLayout(1, gc.getHalfWidth(), gc.listY, 17);
    }

    /**
     * Picks the slot label table by the screen's scene type. Types outside 0 to 7 leave slotTypes
     * as it was.
     */
    private final void loadSlots() {
        GameCanvas gc = screen;
        
        switch (screen.getSceneType()) {
        case 0:
            slotTypes = GameCanvas.soundFlags;
            break;
        case 1:
            slotTypes = GameCanvas.slotIcons;
            break;
        case 2:
            slotTypes = GameCanvas.slotLabels;
            break;
        case 3:
            slotTypes = GameCanvas.slotFlags;
            break;
        case 4:
            slotTypes = GameCanvas.slotCounts;
            break;
        case 5:
            slotTypes = GameCanvas.slotOrder;
            break;
        case 6:
            slotTypes = GameCanvas.slotBonus;
            break;
        case 7:
            slotTypes = GameCanvas.slotExtra;
        }
        
        // lives, ammo and gauge are decoded once from extraSlots, and a value of zero or less
        // shows symbol 78. Each slot gets its own buffer, kept in effects at the same index as
        // slotTypes for drawDetailPanel and not released here.
        if (slotTypes != null) {
            TextBuffer[] buffers = new TextBuffer[slotTypes.length];
            int extra = gc.extraSlots;
            int lives = GameCanvas.extractLives(extra);
            int ammo = GameCanvas.extractAmmo(extra);
            int gauge = GameCanvas.extractGauge(extra);
            int iterator = 0;
            int count = buffers.length;
            while (iterator < count) {
                buffers[iterator] = GameCanvas.acquireBuffer();
                switch (slotTypes[iterator]) {
                case 72:
                    if (lives > 0) {
                        gc.formatTime(lives, 1, buffers[iterator]);
                    } else {
                        gc.appendSymbol(buffers[iterator], 78);
                    }
                    break;
                case 73:
                case 77:
                    if (ammo > 0) {
                        gc.formatTime(ammo, 1, buffers[iterator]);
                    } else {
                        gc.appendSymbol(buffers[iterator], 78);
                    }
                    break;
                case 74:
                    if (gauge > 0) {
                        gc.setText(buffers[iterator], "");
                        gc.setTextColor(buffers[iterator], gauge);
                    } else {
                        gc.appendSymbol(buffers[iterator], 78);
                    }
                    break;
                case 75:
                    if (ammo > 0) {
                        gc.formatInt(ammo, false, buffers[iterator]);
                    } else {
                        gc.appendSymbol(buffers[iterator], 78);
                    }
                    break;
                case 76:
                    if (ammo > 0) {
                        gc.formatNumber(ammo, buffers[iterator]);
                    } else {
                        gc.appendSymbol(buffers[iterator], 78);
                    }
                }
                iterator++;
            }
            
            effects = buffers;
        }
        
        // Scene type 8 puts the soft keys on row 0, others three rows past the slot count.
        if (sceneType == 8) {
            screen.setSoftKeys(true, 160, 0, 1);
        } else { 
            screen.setSoftKeys(true, 160, 3 + slotTypes.length, 1);
        }
    }

    private final void drawMain(Graphics g) {
        if (sceneType == 8) {
            drawAltMain(g);
        } else {
            drawDetailPanel(g);
        }
    }

    private final void drawAltMain(Graphics g) {
        GameCanvas gc = screen;
        
        int lineHeight = GameCanvas.getStringWidth(3) + 8;
        // x = halfWidth - 80 with the 160-wide bar centres it horizontally. A halfWidth of 120
        // spans 40 to 200. The bar is also raised by HudRenderer.scaled(64, 0).
        int x = gc.getHalfWidth() - 80;
        int y = gc.getHalfHeight() - (gc.getPanelHeight() >> 1);
        y -= HudRenderer.scaled(64, 0);
        
        // From menuDepth 12 onward, the whole screen is filled with color 0 before the bar.
        if (menuDepth >= 12) {
            HudRenderer.setDrawColor(g, 0);
            g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
        }
        
        HudRenderer.setDrawColor(g, 115);
        g.fillRect(x, y, 160, lineHeight);
        HudRenderer.setDrawColor(g, 114);
        g.fillRect(x, y, 160, 1);
        g.fillRect(x, y + lineHeight - 1, 159, 1);
        
        int rectX2 = x + 160;
        int rectY2 = y + lineHeight;
        GameCanvas.drawRect(g, x - 1, y - 1, rectX2 + 1, rectY2 + 1);
        
        gc.drawText(g, 34, 3, x + 80, y + 4, 17);
    }

    private final void drawDetailPanel(Graphics g) {
        GameCanvas gc = screen;
        int font = gc.fontSize;
        int lineHeight = GameCanvas.getStringWidth(font);
        int panelX = gc.getHalfWidth() - 80;
        int panelY = gc.getHalfHeight() - (gc.getPanelHeight() >> 1);
        panelY -= HudRenderer.scaled(64, 0);
        
        if (menuDepth >= 12) {
            HudRenderer.setDrawColor(g, 0);
            g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
        }
        
        gc.drawSprite(g, 71, panelX, panelY, 3);
        
        int labelX = gc.listX + 5;
        int panelTopY = gc.listY;
        int valueX = gc.listX + gc.getPanelWidth() - 5;
        int centerX = gc.getHalfWidth();
        
        gc.drawText(g, gc.getIconId(gc.itemBase), 2, centerX, panelTopY - 2, 17);
        
        gc.drawText(g, GameCanvas.sceneLabel(sceneType), 2, centerX, panelTopY - 2 + GameCanvas.getStringWidth(2), 17);
        
        // Slot rows begin three line heights below listY, below the item name and scene label.
        // With a line height of 12 that is 36 pixels.
        int startY = panelTopY + lineHeight + (lineHeight << 1);
        
        for (int i = 0, curY = startY, iCount = slotTypes.length; i < iCount; i++, curY += lineHeight) {
            gc.drawText(g, slotTypes[i], font, labelX, curY, 20);
            GameCanvas.drawTextFont(effects[i], font, valueX, curY, 24);
        }
    }

    private void initArrays() {
        // These ids match the cases in handleStateKey. In actionIds, 5 closes the options list
        // back to the item list.
        itemIds = new short[] { 6, 22, 25, 24, 7, 14 };
        actionIds = new short[] { 60, 61, 62, 5 };
    }

    /**
     * Input is ignored while a fade runs. While a panel phase is open, every key goes to
     * handleStateKey, so race controls receive nothing.
     */
    public final void handlePointer(int peek, int action) {
        if (screen.isFadeActive()) {
            return;
        }
        
        if (phase != 0) {
            handleStateKey(peek, action);
            return;
        }

        // This is checked before the state switch, so this key opens the item panel in every
        // state, including 0 and 1, which otherwise ignore input.
        if (keyHit(peek, action, 0, 1)) { 
            
            setSubState(1);
            return;
        }

        switch (state) {
        case 0:
            return;
        case 1:
            return;
        case 2:
            if (keyHit(peek, action, 4128, 8)) { 
                advanceState();
            }
            return;
        case 4:
        case 7:
        case 11:
            handlePointer2(peek, action);
            return;
        case 5:
        case 6:
            // In scene type 8, handleSpecialKey runs after whichever branch was taken, including
            // the one that opens the panel.
            if (action == 1) {

                setSubState(1);
            } else if (dragging) {

                handleKeys(peek, action);
            } else {

                handleKeyInput(peek, action);
            }
            if (sceneType == 8) {

                handleSpecialKey(peek);
            }
            return;
            
		// States 3, 8 to 10 and 12 take no input besides the panel key above.
		case 3:
            break;
            
        case 13:
            if (keyHit(peek, action, 4128, 2)) { 
                advanceState();
            }
            return;
            
        case 14:
            if (keyHit(peek, action, 4128, 128)) {
            
                setPending(1);
            } else if (keyHit(peek, action, 524288, 256)) {
            
                setPending(15);
            }
            return;
            
        case 8:
        case 9:
        case 10:
        case 12:
            break;
        }
    }

    private void handleStateKey(int peek, int action) {
        GameCanvas gc = screen;
        
        switch (phase) {
        case 1:
            if (keyHit(peek, action, 8196, 0)) { 
                
                // Adding the length before the modulo keeps the operand non-negative, since Java's
                // % keeps the sign of the dividend. From row 0 of six, (0 + 6 - 1) % 6 = 5, the
                // last row.
                cursorY = (cursorY + itemIds.length - 1) % itemIds.length;
            } else if (keyHit(peek, action, 16640, 0)) { 
                
                GameCanvas.clearFlags(16640);
                cursorY = (cursorY + 1) % itemIds.length;
            } else if (keyHit(peek, action, 0, 4)) { 
                
                setSubState(0);
            } else if (keyHit(peek, action, 4128, 16)) { 
            
                switch (itemIds[cursorY]) {
                case 6: { 
                
                    setSubState(0);
                    break;
                }
                case 7: { 
            
                    setSubState(6);
                    break;
                }
                case 10:
                case 14: { 
                
                    setSubState(5);
                    break;
                }
                case 22: { 
                    
                    setSubState(4);
                    break;
                }
                case 24: { 
                    
                    // Keys are released and pendingAction set before entering the phase. On back,
                    // phases 2 and 3 read that flag to send notifyKeyUp once.
                    gc.notifyAllKeysUp();

                    GameCanvas.pendingAction = true;

                    setSubState(3);
                    break;
                }
                case 25: { 
                
                    gc.notifyAllKeysUp();

                    GameCanvas.pendingAction = true;

                    setSubState(2);
                }
                }
            }
            break;
        case 4:
            if (keyHit(peek, action, 8196, 0)) { 
                
                cursorY = (cursorY + actionIds.length - 1) % actionIds.length;
            } else if (keyHit(peek, action, 16640, 0)) { 
            
                cursorY = (cursorY + 1) % actionIds.length;
            } else if (keyHit(peek, action, 0, 4)) { 
            
                // Leaving the options list resets the cursor, so the item list opens on its first
                // row. Backing out of phase 1 keeps cursorY.
                cursorY = 0;

                setSubState(1);
            } else {
                short actionId = actionIds[cursorY];
                switch (actionId) {
                case 5:
                    if (keyHit(peek, action, 4128, 16)) { 
                    
                        cursorY = 0;

                        setSubState(1);
                    }
                    break;
                case 60:
                case 61:
                case 62:
                    if (keyHit(peek, action, 102512, 16)) { 
                    
                        if (actionId == 60) {
                            MenuOptions input = gc.input;
                            // Off becomes on, and the break leaves the action switch, so
                            // setToggle(false) is reached only when the toggle was already on.
                            if (!input.toggled) {
                                input.setToggle(true);
                                break;
                            }
                            
                            input.setToggle(false);
                        } else if (actionId == 61) {
                            GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
                            gc.vibrate2(400);
                        } else if (actionId == 62) {
                            GameCanvas.setSoundOn(!GameCanvas.isSoundOn());
                        }
                    }
                }
            }
            break;
        case 5:
            // Confirm queues screen 28 through setPendingScreen instead of switching at once.
            // Back, with mask 260, returns to the item panel.
            if (keyHit(peek, action, 4128, 128)) { 
            
                GameCanvas.setPendingScreen(0, 28);
            } else if (keyHit(peek, action, 0, 260)) { 
            
                setSubState(1);
            }
            break;
        case 6:
            if (keyHit(peek, action, 4128, 128)) { 
            
                // Same as phase 5, but the queued screen is 29.
                GameCanvas.setPendingScreen(0, 29);
            } else if (keyHit(peek, action, 0, 260)) { 
        
                setSubState(1);
            }
            break;
        case 2:
            gc.handleSoftKey(peek);
            if (keyHit(peek, action, 0, 4)) { 
            
                // notifyKeyUp(computeTilt()) is sent only if pendingAction is still set. The flag
                // is cleared on every back, so a second back does not repeat it.
                if (GameCanvas.pendingAction) {
                    gc.notifyKeyUp(computeTilt());
                }

                GameCanvas.pendingAction = false;

                setSubState(1);
            }
            break;
        case 3:
            gc.handleSoftKey(peek);
            if (keyHit(peek, action, 0, 4)) { 
            
                if (GameCanvas.pendingAction) {
                    gc.notifyKeyUp(computeTilt());
                }

                GameCanvas.pendingAction = false;

                setSubState(1); 
            }
        }
    }

    private final boolean isStandardMode() {
        // Scene types 0, 1, 2, 6 and 7 count as standard. Every other value, including unknown
        // ones, does not.
        switch (sceneType) {
        case 0:
        case 1:
        case 2:
        case 6:
        case 7:
            return true;
        case 3:
        case 4:
        case 5:
        default:
            return false;
        }
    }

    private static boolean testFlags(int keys, int mask) {
        if ((keys & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Nitro on, boost off and comboTimer cleared on every call, then rebuilt from the keys held
     * now. None of them carry over from earlier input.
     */
    private void handleKeyInput(int peek, int action) {
        RaceCar car = player;
        car.setNitro(true);
        car.setBoost(false);
        comboTimer = 0;
        
        // testFlags only ANDs its two arguments, so passing the mask first gives the same result.
        // Bit 0 and bit 1 of comboTimer mark the two key groups.
        if (testFlags(32784, peek)) { 
            
            comboTimer |= 1;
        }
        if (testFlags(65600, peek)) { 
            
            comboTimer |= 2;
        }
        
        // A spin needs all of these: the key hit, not finishing, boostCount above 1310720, a
        // positive slowTimer, state 6 and an unstunned car. It also clears autoScroll, and sets
        // armed only in scene type 8 with mode 7.
        if (keyHit(peek, action, 8196, 0) && !finishing && boostCount > 1310720 && slowTimer > 0
                && state == 6 && !car.isStunned()) {
            car.setSpun(true);

            autoScroll = false;
            if (sceneType == 8 && mode == 7) {
                armed = true;
            }
        }
        
        if (testFlags(16640, peek)) {

            car.setBoost(true);
        }
        
        if (keyHit(peek, action, 4128, 0)) {
            updateRaceState();
        }
    }

    /**
     * Each active car without flag 16 is tested against the next three active cars in list order,
     * wrapping past the end, and then may search for rivals if it has flag 1. Cars with flag 16
     * only get their transform and highlight updated.
     */
    private void resolveCollisions() {
    	GameCanvas gc = screen;
		RaceCar[] objs = objects; 
		RaceCar car;
		int n = objs.length; 
		
		for (int i = 0, i_n = n; i < i_n; i++) { 
			if ((car = objs[i]).isActive()) { 
                
				if (!car.testFlag(16)) { 
				    
                    // check up to three active cars ahead of this one, wrapping around the list
					for (int j_i = 0, checked = 0; checked < 3; j_i++) { 
                        
                        int j = i + j_i + 1;
                        if (j >= n) {
                            j -= n;
                        }
                        // Wrapping back to the car itself ends the scan, so a list with fewer than
                        // three other active cars cannot loop forever. In a short list one pair
                        // can be tested from both ends; with three active cars, car 0 tests car 1
                        // and car 1 tests car 0.
                        if (j == i) {
                            break;
                        }
                        
						if (objs[j].isActive()) { 
                            checked++;
                            
                            if (collidesWith(car, objs[j])) { 
                                
                                // Any contact involving the player sends notifyKeyDown(10) and a
                                // 250 vibration, once for each overlapping pair tested in this
                                // pass.
                                if (car.isPlayer() || objs[j].isPlayer())
                                {
                                    gc.notifyKeyDown(10);
                                    gc.vibrate2(250);
                                }
                                
                                // A partner with flag 16 is handled as a wall and any other pair
                                // goes through resolveCollision. Both cars get onPhaseChange
                                // either way.
                                if (objs[j].testFlag(16)) { 
                                    
                                    collideWithWall(car, objs[j]); 
                                } else {
                                    resolveCollision(car, objs[j]); 
                                }
                                
                                car.onPhaseChange(); 
                                objs[j].onPhaseChange(); 
                            }
                            
                            // This is checked apart from collidesWith, so a touch sets
                            // collisionFlag even when no collision is resolved. This method never
                            // clears it.
                            if (car.isPlayer() && touches(car, objs[j])) { 
                                
                                collisionFlag = true; 
                            }
						}
					}

                    // These hold the smallest absolute height difference seen so far for each
                    // rival slot. A later candidate replaces a rival only when it is strictly
                    // closer. Both reset for every car.
                    int closestLeft = 0; 
                    int closestRight = 0; 
                    
					if (car.testFlag(1)) { 
                        
						// The search runs only while getBrakeForce is below 196608 and at least
						// one rival slot is empty.
						if (car.getBrakeForce() < 196608) {
							if(car.leftRival == null || car.rightRival == null) { 
                                
                                if (car.testFlag(14)) { 
                                    
                                    if (car.raceMode == 0) { 
                                        
                                        // search forward until a left rival is found (or the whole list is scanned)
                                        for (int j_i = 0; !car.testFlag(2) || car.leftRival == null; j_i++) {
        
                                            // The loop stays true until the car has flag 2 and a
                                            // left rival. Otherwise only the j == i check stops
                                            // it, after at most n - 1 candidates.
                                            int j = i + j_i + 1;
                                            if (j >= n) {
                                                j -= n;
                                            }
                                            
                                            if(j == i) {
                                                break;
                                            }
                                            
        									if (objs[j].testFlag(1)) {
        										int d = car.getSegmentGap(objs[j]); 
        										int dy = Math.abs(objs[j].compareHeight(car)); 
                                                
        										// Forward candidates need a gap strictly between
        										// -58982 and 419430 and a height difference under
        										// 52428. The backward search below requires a
        										// strictly positive gap instead.
        										if (d > -58982 && d < 419430 && dy < 52428) { 
        											
        											// With flag 12, flag-12 cars and the player fill the
        											// left rival by closeness, and other flag-2 cars
        											// fill the right rival. Without flag 12, any flag-2
        											// car in range becomes the left rival, replacing an
        											// earlier one.
        											if (car.testFlag(12)) { 
        												
        												if (objs[j].testFlag(12) || objs[j].isPlayer()) { 
        													
        													if (car.leftRival == null) {
        														car.setLeftRival(objs[j]);
                                                                closestLeft = dy;
        													} else if (dy < closestLeft) { 
        														car.setLeftRival(objs[j]);
                                                                closestLeft = dy;
        													}
        												} else if (objs[j].testFlag(2)) { 
        												    
        													int h = Math.abs(car.compareHeight(objs[j])); 
                                                            
        													if (car.rightRival == null) { 
        														
        													    car.setRightRival(objs[j]); 
                                                                closestRight = h;
        													} else if (h < closestRight) { 
        														
        														car.setRightRival(objs[j]); 
                                                                closestRight = h;
        													}
        												}
        											} else if(car.testFlag(2)) { 
        												car.setLeftRival(objs[j]);
        											}
                                                }
        									}
                                        }
    								} else { 

                                        // search backward through up to three candidates
                                        for (int j_i = 0, found = 0; found < 3; j_i++) { 
                                            
                                            // In any other raceMode the scan walks backward and
                                            // counts only flag-1 cars. It stops after three of
                                            // them or at the first match, and only sets the left
                                            // rival. The gap is measured from the candidate to
                                            // this car.
                                            int j = i - (j_i + 1);
                                            if (j < 0) {
                                                j += n;
                                            }
                                            
                                            if(j == i) {
                                                break;
                                            }
                                            
									        if (objs[j].testFlag(1)) { 
                                                found++;
                                                
									            int d = objs[j].getSegmentGap(car); 
									            int dy = Math.abs(objs[j].compareHeight(car)); 
                                                
									            if (d > 0 && d < 419430 && dy < 52428) { 
                                                    
									                car.setLeftRival(objs[j]);
                                                    break;
                                                }
                                            } 
   								        }
                                    }
								}
							}
						}
					}

	                // A scanning car applies its transform here only when it is not the player. A
	                // flag-16 car always does. updateHighlight runs for every active car.
	                if (!car.isPlayer()) { 
	                
	                    car.applyTransform();
                    }
                } else {
					car.applyTransform(); 
                }
                car.updateHighlight();
            }
        }
    }
}
