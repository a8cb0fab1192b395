package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public final class RaceScene extends BaseScreen {

    private static final int[] lanePoints = new int[4];
    private static final int[] laneDirs = new int[4];
    private static final int[] camVecA = new int[4];
    private static final int[] camVecB = new int[4];
    public static final Transform tempTransform = new Transform();
    private static int hudArrowHeight = 34;
    private static int viewHeight;
    private static int driftBarY = 65;
    private static int driftBarX;
    private static int turboBarY = 65;
    private static int turboBarX;
    private static int gaugeWidth = 84;
    private static int gaugeHeight = 5;
    public boolean autoScroll;
    private static int originX;
    private static int originY;
    private static int viewWidth;
    private static int clipH;
    private static int baseX;
    private int state;
    private int pendingState;
    private boolean paused = false;
    private int phase;
    private int mode;
    private boolean armed;
    private int hitPoints;
    private short[] itemIds;
    private short[] actionIds;
    private World world;
    private Camera camera;
    private Transform cameraTransform;
    private Transform viewTransform;
    private Group[] groups;
    private int clearColor;
    private byte introState;
    private byte levelTypeB;
    private byte levelTypeC;
    public int sceneType;
    private byte laneCount;
    public byte debugFlags;
    private int cursorX;
    private int cursorY;
    private int baseY;
    private int boostTimer;
    private LabelStyle sceneRenderer;
    private AffineMatrix cameraRig;
    private int boostCount;
    private int cameraAngle;
    private int lastPosition;
    private int fuel;
    private int checkpoint;
    private int maxCombo;
    private Group rootGroup;
    private int pendingStep;
    public RaceCar player;
    private RaceCar[] actors;
    private RaceCar frontUnit;
    private RaceCar rearUnit;
    private RaceCar frontAlly;
    private RaceCar farRival;
    private int comboTimer;
    private int raceTimer;
    private int lapTimer;
    private int lapCount;
    private int fieldOfView = 4587520;
    private int tweenValue;
    private int bestDrift;
    private int tweenTime;
    public NavGrid track;
    private int scrollOffset;
    private int scrollSpeed;
    private TextBuffer[] effects;
    private int totalDrift;
    private short extraSlots;
    private TextBuffer infoText;
    private int insideTrackX;
    private int addSide;
    private int menuDepth;
    private byte lastKey = -1;
    private AnimState animator;
    private int countdownValue;
    private Node carRoot;
    private boolean crashed;
    private Background background;
    private static int offsetX;
    private static int offsetY;
    private static int radiusPx;
    private int cameraShake;
    private int displayFlags;
    private int hudFlags;
    private TextBuffer headSprite;
    private int bonusTimer;
    private int pendingEvent;
    private int eventTimer;
    private int powerupValue;
    private int powerupMeter;
    private int powerupAccum;
    private int pickupMode;
    private boolean dragging;
    private int flashTimer = -1;
    private int blinkTimer;
    private int blinkDelay;
    private int reverseAngle;
    private int driftDirection;
    private boolean turningLeft;
    private boolean turningRight;
    private boolean steerCentered;
    private int driftScore;
    private boolean turboActive;
    private boolean wallHit;
    private boolean collisionFlag;
    private int turboCooldown = -1;
    private int turboBar = 6553600;
    private int turboScale;
    private int mode2;
    private boolean eventFired;

    private void tickPowerup(int ticks) {
        eventTimer -= ticks;
        switch (pendingEvent) {
            case 2:
                // Case 2 moves the text up 40 per unit of step; 1000 ticks (64000, about 0.98)
                // lift it about 39 pixels. Case 3 accelerates it, with the speed growing by 400
                // per unit.
                powerupMeter -= FixedMath.multiply(0x280000, ticks << 6);
                break;
            case 3:
                powerupAccum += FixedMath.multiply(0x1900000, ticks << 6);
                powerupMeter += FixedMath.multiply(powerupAccum, ticks << 6);
                break;
        }
        // Phase 1 only waits, then phase 2 runs for 1500 ticks. The movement above used the old
        // phase, so the switching tick does not move.
        if (eventTimer <= 0)
            switch (pendingEvent) {
                case 1:
                    pendingEvent = 2;
                    eventTimer = 1500;
                    break;
                case 2:
                case 3:
                    pendingEvent = 0;
                    eventTimer = 0;
                    powerupValue = 0;
                    break;
            }
    }

    private void drawPowerupHud(Graphics graphics) {
        GameCanvas screen = this.screen;
        TextBuffer buf = GameCanvas.acquireBuffer();
        TextBuffer shown = null;
        switch (pickupMode) {
            case 0:
                screen.appendNumber(buf, powerupValue);
                shown = buf;
                break;
            case 1:
                screen.appendSymbol(buf, 239);
                shown = buf.tail(powerupValue);
                break;
            case 2:
                screen.appendText(buf, "+");
                screen.appendNumber(buf, powerupValue);
                shown = buf;
                break;
        }
        // Centred horizontally at the meter's integer part; 17 matches Graphics.HCENTER | TOP.
        GameCanvas.drawTextFont(shown, 4, ((Displayable) screen).getWidth() >> 1, powerupMeter >> 16, 17);
        // Released only after drawing, because shown is buf or taken from it.
        GameCanvas.releaseBuffer(buf);
    }

    // Builds the minimap: the track outline plus crosswise marker lines.
    private void buildTrackModels() {
        int extra = (debugFlags & 2) != 0? 1 : 0;
        short[][] parts = new short[extra != 0? 3 : 2][];
        int[] colors = new int[extra != 0? 3 : 2];
        NavGrid track = this.track;
        int[] points = lanePoints;
        int[] dirs = laneDirs;
        // Without the extra marker, the outline gets one more point, a copy of the first, so it
        // closes into a loop.
        parts[0] = new short[(track.pointCount + (extra != 0? 0 : 1)) << 1];
        colors[0] = 3487029;
        int i = 0;

        int idx = 0;
        for (; idx < track.pointCount; idx++) {
            track.samplePoint(track.getPoint(idx), points, null, null);
            parts[0][i + 0] = (short)(points[0] >> 16);
            parts[0][i + 1] = (short)(points[2] >> 16);
            i += 2;
        }

        if (extra == 0) {
            parts[0][i + 0] = parts[0][0];
            parts[0][i + 1] = parts[0][1];
        }

        // The marker at cursorX is the unit direction turned 90° in x/z and scaled by 3.5, giving
        // a 7-unit line across the track.
        parts[1] = new short[4];
        colors[1] = 0xffffff;
        track.samplePoint(cursorX, points, dirs, null);
        FixedMath.normalize(dirs);
        idx = 0;
        parts[1][idx++] = (short)(points[0] + FixedMath.multiply(dirs[2], -229376) >> 16);
        parts[1][idx++] = (short)(points[2] - FixedMath.multiply(dirs[0], -229376) >> 16);
        parts[1][idx++] = (short)(points[0] + FixedMath.multiply(dirs[2], 229376) >> 16);
        parts[1][idx++] = (short)(points[2] - FixedMath.multiply(dirs[0], 229376) >> 16);

        if (extra != 0) {
            parts[2] = new short[4];
            colors[2] = 0xffffff;
            track.samplePoint(baseY, points, dirs, null);
            FixedMath.normalize(dirs);
            idx = 0;
            parts[2][idx++] = (short)(points[0] + FixedMath.multiply(dirs[2], -229376) >> 16);
            parts[2][idx++] = (short)(points[2] - FixedMath.multiply(dirs[0], -229376) >> 16);
            parts[2][idx++] = (short)(points[0] + FixedMath.multiply(dirs[2], 229376) >> 16);
            parts[2][idx++] = (short)(points[2] - FixedMath.multiply(dirs[0], 229376) >> 16);
        }

        sceneRenderer = new LabelStyle();
        sceneRenderer.setShapes(parts, colors);
        cameraRig = new AffineMatrix();
        RaceCar[] list = actors;

        // Every actor's label joins the minimap, hidden at first.
        for (int i2 = 0; i2 < list.length; i2++) {
            LabelStyle label = list[i2].label;
            sceneRenderer.addLabel(label);
            label.setStyle(3);
            label.visible = false;
        }
        int angle;
        int sq;
        // radiusPx is the side of the square that fits in a 45-pixel circle. With a 16.16 sqrt,
        // 22.5 · 22.5 / 2 = 253.125 and its root is about 15.91. Doubling that while dropping the
        // fraction (>> 15) gives 31, and ((45 − 31) >> 1) + 1 = 8 centres the square.
        sq = FixedMath.sqrt(angle = FixedMath.multiply(1474560, 1474560) >> 1);
        offsetX = offsetY = (0 + ((45 - (radiusPx = sq >> 15)) >> 1)) + 1;
    }

    private void drawMinimap(Graphics graphics, int left, int top, int width, int height) {
        int spd;
        int scale;
        // the map scale shrinks as the player speeds up
        if ((spd = player.speed) < 480 << 10) {
            // The scale is 16.16: 1.5 minus speed · 0.1333 · 0.7. At the 7.5 threshold (480 << 10)
            // this reaches 0.8, the same as 52428 below, so the zoom has no jump.
            scale = (96 << 10) + FixedMath.multiply(FixedMath.multiply(spd, 8738), -45876);
        }
        else {
            scale = 52428;
        }

        int labelX = player.label.posX;
        int labelY = player.label.posY;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        cameraRig.setIdentity();
        // Order matters here: move to the box centre, rotate, offset by the scaled player
        // position, then flip both axes. The player's own position maps to −scale·p + scale·p = 0,
        // so it sits exactly at the centre.
        cameraRig.translate((left << 16) + ((width >> 1) << 16), (top << 16) + ((height >> 1) << 16));
        cameraRig.rotate(cameraAngle);
        cameraRig.translate(FixedMath.multiply(labelX, scale), FixedMath.multiply(labelY, scale));
        cameraRig.scale(-scale, -scale);
        sceneRenderer.setTransform(cameraRig);
        int halfSpan;
        // cameraShake moves the map sideways only, by its integer part.
        graphics.setClip(offsetX + (cameraShake >> 16), offsetY, radiusPx, radiusPx);
        renderScene(graphics);
        int shift;
        // A second pass through a narrower, taller clip; together the two rectangles cut the
        // square's corners into a cross. shift is about 0.18 of radiusPx, so with 31 pixels it is
        // 5 and this clip is 21 wide by 41 high.
        graphics.setClip(offsetX + (shift = (halfSpan = FixedMath.multiply(radiusPx << 16, 11796)) >> 16) + (cameraShake >> 16), offsetY - shift, radiusPx - (shift << 1), radiusPx + (shift << 1));
        renderScene(graphics);
        graphics.setColor(0xffff00);
        graphics.fillRect(left + (width >> 1) - 1, top + (width >> 1) - 1, 3, 3);
        // Restore the caller's clip so later HUD drawing is not cut off.
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void renderScene(Graphics graphics) {
        sceneRenderer.draw(graphics, null);
    }

    private void drawRivals(Graphics graphics) {
        if (GameCanvas.isSoundOn()) {
            // Tags appear only with sound on: an ally below 20.0 speed, a far rival below 8.0.
            if (frontAlly != null && Math.abs(frontAlly.signedSpeed) < 20 << 16) {
                drawRivalTag(graphics, frontAlly);
            }
            if (farRival != null && Math.abs(farRival.signedSpeed) < 8 << 16) {
                drawRivalTag(graphics, farRival);
            }
        }
        // Units show only while nearly stopped (below 3.0), flagged 0x200000, under their overtake
        // limit and not crashed.
        if (frontUnit != null && !crashed && Math.abs(frontUnit.signedSpeed) < 3 << 16 && frontUnit.isFlagSet(0x200000) && frontUnit.overtakes < frontUnit.maxOvertakes) {
            projectRival(lanePoints, frontUnit);
            frontUnit.render(graphics, lanePoints[0], lanePoints[1]);
        }
        if (rearUnit != null && !crashed && Math.abs(rearUnit.signedSpeed) < 3 << 16 && rearUnit.isFlagSet(0x200000) && rearUnit.overtakes < rearUnit.maxOvertakes) {
            projectRival(lanePoints, rearUnit);
            rearUnit.render(graphics, lanePoints[0], lanePoints[1]);
        }
    }

    // Projects a car to screen space, clamped to the view; cars behind the camera go to the bottom edge.
    private void projectRival(int[] out, RaceCar car) {
        int[] dirs;
        (dirs = laneDirs)[0] = car.getPosX();
        dirs[1] = car.getPosY() + 29491;
        dirs[2] = car.getPosZ();
        GameCanvas.projectPoint(out, dirs, viewWidth, viewHeight, viewTransform);
        int bottom = originY + clipH - hudArrowHeight - 18;
        int rawY;
        int rawX = out[0];
        // Integer.MAX_VALUE marks a point that could not be projected. x then comes from the
        // heading difference: half the view width per 1.0, rounded by adding 0.5 before the shift.
        // y is pinned above the HUD arrow.
        if (rawX == Integer.MAX_VALUE) {
            int dh = car.heading - player.heading;
            out[0] = baseX + (FixedMath.multiply(viewWidth << 15, dh) + 32768 >> 16);
            out[1] = bottom;
        }
        else {
            out[0] = rawX + originX;
            out[1] = (rawY = out[1]) + originY;
        }

        // Clamp to the view so off-screen cars still show at the nearest edge.
        out[0] = Math.min(originX + viewWidth, Math.max(originX, out[0]));
        out[1] = Math.min(originY + viewHeight, Math.max(originY, out[1]));
    }

    private void drawRivalTag(Graphics graphics, RaceCar car) {
        // lanePoints is shared scratch as well, and projectRival overwrites it.
        int[] pos = lanePoints;
        projectRival(pos, car);
        int px = pos[0];
        int py = pos[1];
        HudRenderer.drawIcon(graphics, 5, 0, px, py);
        if (sceneType != 8) {
            // pitTicks shows plus one, so 0 shows as 1.
            int pit = car.pitTicks + 1;
            TextBuffer buf = GameCanvas.acquireBuffer();
            screen.formatInt(pit, false, buf);
            GameCanvas.drawTextFont(buf, 1, px, py - 2, 33);
            GameCanvas.releaseBuffer(buf);
        }
    }

    private byte regionAt(int px, int py) {
        return findRegion(px, py, -1);
    }

    private byte findRegion(int px, int py, int exclude) {
        // exclude is tried first, so it wins over a lower id that also contains the point.
        // Otherwise the lowest matching id wins, and -1 means none.
        if (exclude != -1 && getLaneBounds(exclude).contains(px, py)) {
            return (byte)exclude;
        }

        byte id2 = 0;
        while (id2 < laneCount) {
            if (getLaneBounds(id2).contains(px, py)) {
                return id2;
            }

            id2++;
        }

        return -1;
    }

    private void onSpecialAction() {
        // One key toggles. With nothing active it starts a drift if steering at 2.5 speed or more.
        // Otherwise it starts a turbo if faster than 2.5 with the bar above 25.0 of 100.0. With
        // one active, it ends that one, so drift and turbo never overlap.
        if (!turboActive && !dragging) {
            int speed = player.speed;
            if (player.getSteering() != 0 && speed >= 163840) {
                beginDrift();
            }
            else if (speed > 163840 && turboBar > 1638400) {
                beginTurbo();
            }
        }
        else if (turboActive) {
            endTurbo();
        }
        else if (dragging) {
            finishDrift();
        }
        setFlag(hudFlags);
    }

    private void beginDrift() {
        // Scene type 8 in mode 4 does not allow drifting; that mode fires triggerEvent from
        // endTurbo.
        if (sceneType == 8 && mode == 4) {
            return;
        }
        dragging = true;
        // The first lean side is random, split evenly.
        driftDirection = screen.randomPercent() < 50 ? -1 : 1;
        reverseAngle = 0;
        turningLeft = false;
        turningRight = false;
        // The needle stays still for an 800-tick grace while the bar blinks on a 300-tick cycle.
        blinkDelay = 800;
        blinkTimer = 300;
        steerCentered = true;
        driftScore = 0;
        flashTimer = 0;
        player.setNitro(false);
        player.setInputEnabled(false);
        scrollSpeed = 0;
        scrollOffset = 0;
        turboCooldown = -1;
        screen.playEffect(11);
        if (sceneType == 8 && mode == 5 && !eventFired) {
            showTutorial(188);
        }
    }

    private void stopDrift() {
        dragging = false;
        player.setInputEnabled(true);
        flashTimer = 0;
    }

    private void finishDrift() {
        stopDrift();
        int score;
        // driftScore is 16.16, so >> 12 gives 16 per whole unit. Only scores above 200 count;
        // lower ones go to onDriftFailed.
        if ((score = driftScore >> 12) > 200) {
            showPopup(score, 2);
            if (score > bestDrift) {
                bestDrift = score;
            }
            totalDrift += score;
            if (score > 100) {
                player.setNitro(true);
                // The boost is score · 111 in 16.16: a score of 300 gives 33300, about 0.51.
                player.boostAmount = FixedMath.multiply(score << 16, 111);
                autoScroll = true;
            }
            if (sceneType == 8 && mode == 5) {
                triggerEvent();
                return;
            }
        }
        else {
            onDriftFailed();
        }
    }

    private void updateDrift(int ticks) {
        if (dragging) {
            blinkTimer -= ticks;
            if (blinkTimer <= 0) {
                blinkTimer = 300;
            }
            if (blinkDelay > 0) {
                blinkDelay -= ticks;
                return;
            }
            steerDrift(ticks);
            return;
        }
        // After a drift ends, flashTimer counts from 0 to 1000 ticks, then -1 turns it off.
        if (flashTimer >= 0) {
            flashTimer += ticks;
            if (flashTimer >= 1000) {
                flashTimer = -1;
            }
        }
    }

    // Balance drift: the needle leans away from centre and the player counter-steers.
    private final void steerDrift(int ticks) {
        // step is ticks << 6, about ticks/1000 in 16.16; 100 ticks give 6400, about 0.098.
        int step = ticks << 6;
        RaceCar player = this.player;
        int balance = this.reverseAngle;
        int direction = this.driftDirection;
        // The lean always pushes away from centre: once the needle crosses zero, the direction
        // flips to follow it.
        if (balance < 0 && direction == 1) {
            direction = -1;
        }
        else if (balance > 0 && direction == -1) {
            direction = 1;
        }
        // The lean rate grows with distance from centre, at 0.5 + 0.45·|balance| per unit of step.
        // From centre, 100 ticks move about 0.049, while a held turn key counters with 1.75 per
        // unit, about 0.17.
        int next = balance + direction * FixedMath.multiply(32768 + FixedMath.multiply(29491, Math.abs(balance)), step);
        if (turningLeft) {
            next -= FixedMath.multiply(114688, step);
        }
        else if (turningRight) {
            next += FixedMath.multiply(114688, step);
        }
        // Within ±0.5 counts as centred, and that doubles the score gain (131072 = 2.0).
        steerCentered = Math.abs(next) <= 32768;
        int gain = FixedMath.multiply(player.speed, step);
        if (steerCentered) {
            driftScore += FixedMath.multiply(131072, gain);
        }
        else {
            driftScore += gain;
        }
        showPopup(driftScore >> 12, 2);
        // The drift fails at ±1.0, below 2.5 speed, or on a crash. Flag 262144 suppresses the
        // failure animation.
        if (Math.abs(next) >= 65536 || player.speed < 163840 || player.isCrashed()) {
            stopDrift();
            onDriftFailed();
            if (!player.isFlagSet(262144)) {
                player.playAnimation(direction == 1 ? 3 : 4, 0);
            }
        }
        // These are written back even after a failure; beginDrift resets both.
        this.reverseAngle = next;
        this.driftDirection = direction;
    }

    private void handleKeys(int keys, int kind) {
        if (matchesKeys(keys, kind, 0x1020, 0)) {
            finishDrift();
            return;
        }
        // Turn keys are ignored during the grace, so the flags stay as beginDrift cleared them.
        if (blinkDelay <= 0) {
            turningLeft = (keys & 0x8010) != 0;
            turningRight = (keys & 0x10040) != 0;
        }
        // Boost lasts only while a 0x4100 key is held.
        if ((keys & 0x4100) == 0 && player.isBoost()) {
            player.setBoost(false);
        }
    }

    private void drawDriftBar(Graphics graphics) {
        // During the grace the bar hides whenever blinkTimer is 150 or less, which makes it blink.
        if (dragging && (blinkDelay <= 0 || blinkTimer > 150)) {
            int icon = steerCentered ? 3 : 2;
            int upright = 1;
            int w = HudRenderer.getIconWidth(upright, 0);
            HudRenderer.drawIcon(graphics, upright, 0, driftBarX, driftBarY);
            // The needle offset is half the bar width times reverseAngle, so at the ±1.0 failure
            // limit it reaches the bar's edge.
            HudRenderer.drawIcon(graphics, icon, 0, (FixedMath.multiply(w << 15, reverseAngle) >> 16) + driftBarX, driftBarY);
        }
    }

    private void beginTurbo() {
        turboActive = true;
        wallHit = false;
        collisionFlag = false;
        turboCooldown = 0;
        player.setNitro(false);
        flashTimer = -1;
        // The tween runs to 50 over 1000 ticks; endTurbo returns it to 70 over 500.
        startTween(50 << 16, 1000);
    }

    private void endTurbo() {
        turboActive = false;
        turboCooldown = 0;
        startTween(70 << 16, 500);
        if (sceneType == 8 && mode == 4) {
            triggerEvent();
        }
    }

    private void updateTurbo(int ticks) {
        if (turboActive) {
            // The drain is 1835 per tick (0.028), so a full bar of 100.0 lasts about 3571 ticks.
            turboBar -= FixedMath.multiply(1835, ticks << 16);
            if (turboBar <= 0) {
                turboBar = 0;
                endTurbo();
            }
            return;
        }
        // A turbo start or end sets the cooldown to 0, and recharge waits until it has counted to
        // 1000.
        if (turboCooldown >= 0) {
            turboCooldown += ticks;
            if (turboCooldown >= 1000) {
                turboCooldown = -1;
            }
        }
        else {
            // The recharge is 3276 per tick (0.05): 0 to 100.0 takes 2000 ticks, and reaching the
            // 25.0 needed for a turbo takes 500.
            turboBar += FixedMath.multiply(3276, ticks << 16);
            if (turboBar >= 6553600) {
                turboBar = 6553600;
            }
        }
    }

    private void drawTurboBar(Graphics graphics) {
        HudRenderer.drawIcon(graphics, 56, 0, turboBarX, turboBarY);
        HudRenderer.drawIcon(graphics, 57, 0, turboBarX, turboBarY + 6);
        HudRenderer.applyColor(graphics, 81);
        // The fill starts half the gauge width left of turboBarX, and the knob icon sits at the
        // end of the fill.
        int half = -(gaugeWidth >> 1);
        int ratio;
        int fillW = FixedMath.multiply(ratio = FixedMath.multiply(turboBar, turboScale), gaugeWidth);
        graphics.fillRect(turboBarX + half, turboBarY + 7, fillW, gaugeHeight);
        HudRenderer.drawIcon(graphics, 55, 0, turboBarX + (half + fillW), turboBarY + 1);
    }

    public final void onTargetHit(RaceCar car) {
        extraSlots++;
        appendStatusText();
        startPhase(car, 1);
    }

    private final void resetScene() {
        menuDepth = -1;
        super.screenState = 0;
        addSide = 0;
        insideTrackX = 0;
        camera = null;
        cameraTransform = null;
        viewTransform = null;
        background = null;
        world = null;

        // Pooled buffers are returned and nulled, so a second reset skips them.
        if (headSprite != null) {
            GameCanvas.releaseBuffer(headSprite);
            headSprite = null;
        }

        if (infoText != null) {
            GameCanvas.releaseBuffer(infoText);
            infoText = null;
        }

        if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
                if (effects[i] != null) {
                    GameCanvas.releaseBuffer(effects[i]);
                }

                effects[i] = null;
            }
        }

        screen.setPaused(true);
    }

    private void setState(int newState) {
        GameCanvas screen = this.screen;
        this.state = newState;
        switch (newState) {
            case 0:
                GameCanvas.setScreenOffsets(0, 0);
                resetScene();
                loadSlots();
                GameCanvas.setFadeBlack();
                break;
            case 1:
                resetGame();
                break;
            case 2:
                GameCanvas.setScreenOffsets(0, 8);
                break;
            case 3:
                GameCanvas.setScreenOffsets(1, 0);
                setFlag(0x40000);
                onAction(introState);
                break;
            case 4:
                loadSceneScript(0);
                break;
            case 5:
                GameCanvas.setScreenOffsets(1, 0);
                lastKey = 0;
                countdownValue = 0;
                carRoot.setRenderingEnable(false);
                animator.play(4, true, false);
                break;
            case 6:
                GameCanvas.setScreenOffsets(1, 0);
                setFlag(0x20000);
                if (sceneType == 8 && mode == 0) {
                    showHint(1);
                    break;
                }
                break;
            case 7:
                GameCanvas.setScreenOffsets(0, 8);
                break;
            case 8:
                GameCanvas.setScreenOffsets(0, 0);
                applyAction(true);
                resetRace();
                onAction(levelTypeB);
                break;
            case 9:
            case 10:
                applyAction(false);
                resetRace();
                onAction(levelTypeC);
                break;
            case 11:
                {
                    short[][] data;
                    int idx = 0;
                    // Script 1 takes precedence; otherwise mode2 chooses script 2 or 3, and any
                    // other value script 0.
                    if ((data = getTrackData(1)) == null) {
                        switch (mode2) {
                            case 1:
                                idx = 2;
                                break;
                            case 2:
                                idx = 3;
                                break;
                            default:
                        }

                        data = getTrackData(idx);
                    }

                    if (data != null) {
                        startScript(data);
                    }
                    else if (mode2 == 2) {
                        this.setState(14);
                    }
                    else {
                        setPending(15);
                    }
                }
                break;
            case 12:
                GameCanvas.setFadeWhite();
                break;
            case 13:
                updateSoftKeys();
                GameCanvas.setScreenOffsets(0, 2);
                screen.notifyKeyUp(5);
                break;
            case 14:
                screen.layoutText(85, 1, 145);
                screen.startLoad(true, 145, GameCanvas.getLayoutLines(), 1);
                GameCanvas.setScreenOffsets(256, 128);
                break;
        }
    }

    private void setPending(int pending) {
        // The target state is kept while the screen fades to white.
        pendingState = pending;
        GameCanvas.setFadeWhite();
    }

    private void advanceState() {
        switch (state) {
            case 0:
                if (sceneType == 8) {
                    setPending(1);
                    break;
                }
                else {
                    this.setState(2);
                }
                break;
            case 2:
                for (int i = 0; i < effects.length; i++) {
                    GameCanvas.releaseBuffer(effects[i]);
                }
                setPending(1);
                break;
            case 3:
                {
                    short[][] data;
                    // Script 0 plays only if it exists and loading is complete or pending.
                    // Otherwise scene types 8 and 3 skip intro state 5.
                    if ((data = getTrackData(0)) != null && (screen.isLoadComplete() || screen.isLoadPending())) {
                        this.setState(4);
                    }
                    else if (sceneType != 8 && sceneType != 3) {
                        this.setState(5);
                    }
                    else {
                        this.setState(6);
                    }
                }
                break;
            case 4:
                if (isStandardMode()) {
                    this.setState(5);
                    break;
                }
                else {
                    this.setState(6);
                }
                break;
            case 5:
                this.setState(6);
                break;
            case 6:
                // Any mode2 other than 1 or 2 stays in state 6.
                switch (mode2) {
                    case 1:
                        setState(8);
                        break;
                    case 2:
                        GameCanvas.setPendingScreen(0, 28);
                }
                break;
            case 7:
                this.setState(6);
                if (sceneType == 8) {
                    resendHint();
                    break;
                }
                break;
            case 8:
            case 9:
            case 10:
                GameCanvas.setPendingScreen(0, 28);
                break;
            case 11:
                if (sceneType == 8) {
                    this.setState(12);
                }
                else if (mode2 == 2) {
                    this.setState(14);
                }
                else {
                    setPending(15);
                }
                break;
            case 13:
                if (!screen.isLoadComplete() && !screen.isLoadPending()) {
                    setPending(15);
                }
                else {
                    this.setState(11);
                }
        }
    }

    private short[][] getTrackData(int index) {
        short[][][] tables;
        // This returns null when no tables exist or the slot is empty.
        if ((tables = screen.getTrackTables()) != null && tables[index] != null) {
            return tables[index];
        }

        return null;
    }

    private void setPhase(int next) {
        GameCanvas screen;
        int prev;
        screen = this.screen;
        prev = phase;
        phase = next;

        switch (next) {
            case 0:
                GameCanvas.setScreenOffsets(1, 0);
                MenuOptions.active = false;
                setFlag(0x60000 | displayFlags);
                break;
            case 1:
                GameCanvas.setScreenOffsets(4, 16);
                // Arrays are built only when coming from phase 0.
                if (prev == 0) {
                    initArrays();
                }

                screen.startLoad(true, 122, itemIds.length, 1);
                // The flush keeps the key that opened this phase from acting in it.
                screen.input.flush();
                MenuOptions.active = true;
                break;
            case 2:
                GameCanvas.setScreenOffsets(4, 0);
                screen.showLayer(25, 31);
                break;
            case 3:
                GameCanvas.setScreenOffsets(4, 0);
                screen.showLayer(24, 30);
                break;
            case 4:
                screen.startLoad(true, 152, actionIds.length, 1);
                GameCanvas.setScreenOffsets(4, 16);
                hitPoints = 0;
                break;
            case 5:
                screen.layoutText(36, 1, 145);
                GameCanvas.setScreenOffsets(256, 128);
                screen.startLoad(true, 145, GameCanvas.getLayoutLines(), 1);
                break;
            case 6:
                screen.layoutText(9, 1, 145);
                GameCanvas.setScreenOffsets(256, 128);
                screen.startLoad(true, 145, GameCanvas.getLayoutLines(), 1);
                break;
        }
    }

    private void showHead(TextBuffer buf) {
        screen.copyBuffer(headSprite, buf);
        bonusTimer = 1500;
    }
}
