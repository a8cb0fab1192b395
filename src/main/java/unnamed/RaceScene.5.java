package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Race screen. It owns the pooled cars, spawns traffic around the player, tracks laps and
 * standings, and switches track lanes on and off. Distances and speeds are 16.16 fixed point, so
 * (int)(19.0f * (1 << 16)) is 19.0 and 1 << 17 is 2.0.
 */
public final class RaceScene extends BaseScreen {
    private static final int[] laneDirs = new int[4];
    private static final int[] camVecB = new int[4];
    private static int elapsedTicks;
    private static int sceneCounter;
    private static int alertLevel = 65;
    private static int lapCounter;
    private static int frameCounter;
    private static int sceneOffset;
    private static int cameraAspect;
    private int viewWidth;
    private boolean paused = false;
    private int cameraHeight;
    private int originY;
    private int mode;
    private World world;
    private Camera camera;
    private Transform cameraTransform;
    private Group[] groups;
    private Image2D icon;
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
    private int[] linkIndices;
    private int[] linkStates;
    private Node frontLeftNode;
    private Group rootGroup2;
    public RaceCar player;
    private RaceCar[] actors;
    private RaceCar[] objects;
    private RaceCar[] frameList;
    private RaceCar frontUnit;
    private RaceCar rearUnit;
    private RaceCar frontAlly;
    private RaceCar farRival;
    private boolean dirty;
    private int tweenTarget;
    private int tweenSpan;
    private int tweenElapsed;
    /**
     * 4587520 is 70 << 16, so the tween value starts at 70.0 in 16.16.
     */
    private int baseSpeed = 4587520;
    private int tweenStart;
    private int minUnitPos;
    private byte maxPages;
    private int lapBannerTime;
    private int lastLapTime;
    public NavGrid track;
    private int[] spawnIds;
    private int[] spawnPositions;
    private short[] spawnScales;
    private short[] spawnLayers;
    private byte[] rawTrackData;
    private boolean[] spawnDone;
    private int activeSpawns;
    private short deployDelay;
    private short targetScore;
    private RaceCar focusActor;
    private boolean crashed;
    private int forcedFocusPos;
    private int timerWide;
    private int maxActive;
    private int jitterScale;
    private int flagBits;
    private int cooldownA;
    private int cooldownB;
    private int cooldownC;
    private int budgetA;
    private int budgetB;
    private int budgetC;
    private boolean leftBlocked;
    private boolean rightBlocked;
    private int pendingLane;
    private int laneTimerA;
    private int laneTimerB;
    private int checkpointCount;
    private int activeCount;
    private int blinkCount;
    private int activeSlots;
    private int[] rectBottom = new int[4];
    private int displayFlags;
    private int bonusTimer;
    private int pendingEvent;
    private int mode2;
    private boolean eventFired;

    /**
     * Both entries are bare groups: nodes[0] is the outer group and nodes[1] is the inner group
     * nested in it, with no model attached.
     */
    private static void attachNodePair(RaceCar car) {
        Node[] nodes = new Node[2];
        Group group = new Group();
        Group group1 = new Group();
        group.addChild(group1);
        nodes[0] = group;
        nodes[1] = group1;
        car.setNodes(nodes);
    }

    /**
     * Same outer/inner layout as attachNodePair. The model picked by car.state hangs under the
     * inner group, is textured with icon and scaled to a tenth. State 39 also gets a second
     * textured node in the same inner group.
     */
    private void attachNodeWithIcon(RaceCar car) {
        GameCanvas canvas = this.canvas;
        Node[] nodes = new Node[2];
        int modelIndex = canvas.getModelIndex(car.state);
        Node node = canvas.assets.getNodeInGroup(modelIndex);
        Group group = new Group();
        Group group1 = new Group();

        group1.addChild(node);
        group.addChild(group1);
        GameCanvas.applyTexture(node, icon);

        nodes[3 - 3] = group;
        nodes[3 - 2] = group1;
        if (car.state == 39) {
            Node node1 = canvas.assets.getNodeInGroup(0x516);
            GameCanvas.applyTexture(node1, icon);
            group1.addChild(node1);
        }
        node.setScale(0.1f, 0.1f, 0.1f);
        car.setNodes(nodes);
    }

    /**
     * Releases every active pooled car, then places the player and the opponents for
     * this.sceneType and seeds the traffic timers.
     */
    private void initLevel() {
        GameCanvas canvas = this.canvas;
        RaceCar[] actors = this.actors;

        for (int i = 0; i < 20; i++) {
            if (actors[i].isActive()) {
                actors[i].resetToIdle();
            }
        }

        int sceneType = this.sceneType;
        timerWide = canvas.getTrackFlags();
        maxActive = canvas.getSpawnLimit();
        flagBits = canvas.getFlagMask();
        int typeA = 0x1a;
        int typeB = 0x17;
        int typeC = 0x19;

        // The default branch is written before cases 0 to 2, but those cases still keep the
        // initial 0x1a, 0x17 and 0x19. Only values outside 0 to 7 get 0x22.
        switch (sceneType) {
            case 5: {
                typeA = 0xe;
                break;
            }
            case 4: {
                // Setting both flag bits turns off the traffic countdowns and the pit spawns in
                // updateSpawners.
                flagBits = 3;
                typeA = 0x1b;
                typeB = 0x21;
                break;
            }
            case 3: {
                typeA = 0x1b;
                typeB = 0x21;
                typeC = 0x1f;
                break;
            }
            case 6: {
                typeA = 0x24;
                break;
            }
            case 7: {
                typeA = 0x1d;
                break;
            }
            default: {
                typeA = 0x22;
                break;
            }
            case 0:
            case 1:
            case 2: {
                break;
            }
        }
        introState = (byte) typeA;
        levelTypeB = (byte) typeB;
        levelTypeC = (byte) typeC;

        int[] spawnTypes = canvas.getSpawnTable();
        int arrayLen = spawnTypes.length;
        // Every car starts 1.0 behind cursorX. The player's 19661 is 0.3 in 16.16.
        int camOffset = cursorX - (0x10000);
        player = acquireVehicle(0, -1, camOffset, 19661);

        if ((debugFlags & 2) != 0) player.addLap();
        if (arrayLen > 0) {
            int[] positions = new int[arrayLen];
            int[] assignedStates = new int[arrayLen];

            if (arrayLen > 1) {
                int i = 0;

                for (; i < arrayLen; i++) {
                    positions[i] = -1;
                }

                int stateA = canvas.getSpawnMin();
                int stateB = canvas.getSpawnMax();
                // Spacing is chosen so the arrayLen positions span stateA to stateB inclusive. For
                // example, 3 cars over 0..10 land on 0, 5 and 10.
                int step = MathUtil.divFixed((stateB - stateA), ((arrayLen - 1) << 16));

                int rngLen = 0;
                int cur = stateA;

                // spread the opponents evenly over the start range in random order
                for (; rngLen < arrayLen; rngLen++) {
                    i = canvas.randomInt(0, arrayLen - 1);
                    // Linear probe with wrap to the next free slot. It always ends, because
                    // exactly arrayLen values are placed into arrayLen slots.
                    for (; positions[i] != -1; ) {
                        if (++i == arrayLen) {
                            i = 0;
                        }
                    }
                    positions[i] = cur;
                    assignedStates[i] = spawnTypes[rngLen];
                    cur += step;
                }
            } else {
                // A single opponent goes straight to the far end of the start range.
                positions[0] = canvas.getSpawnMax();
                assignedStates[0] = spawnTypes[0];
            }

            // Values per opponent are 0.9, -0.3, -0.9, -1.5 and so on: the first step subtracts
            // 1.2 and each later step subtracts 0.6.
            int ramp = (int) (0.9f * (1 << 16));

            for (int k = 0; k < arrayLen; k++) {
                if (k != 0) {
                    if (k == 1) ramp -= ((int) (0.6f * (1 << 16)));
                    ramp -= ((int) (0.6f * (1 << 16)));
                }
                RaceCar car = acquireVehicle((byte) 3, assignedStates[k], camOffset, ramp);
                if (car != null) car.setThrottle(positions[k]);
                if (car != null && (debugFlags & 2) != 0) car.addLap();
            }

            // Sized for the opponents plus the player. It is allocated only once, so later calls
            // reuse the first size.
            if (frameList == null) frameList = new RaceCar[arrayLen + 1];
        }

        NavGrid trackRef = this.track;
        cursorY = trackRef.laneOf(trackRef.cellOf(cursorX));
        boostTimer = trackRef.laneOf(trackRef.cellOf(baseY));
        {
            if (timerWide > 0) {
                // The guard keeps divFixed away from zero. jitterScale is 1/timerWide, so with
                // timerWide 2.0 a 1500..10000 cooldown becomes 750..5000.
                jitterScale = MathUtil.divFixed(1 << 16, timerWide);

                cooldownA = randomScaled(0x5dc, 0x2710);
                // Distance budget before scaling runs from 12.0 (0xc0000) to 81.25.
                budgetA = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));

                cooldownB = randomScaled(0x5dc, 0x2710);
                budgetB = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));

                cooldownC = randomScaled(0x5dc, 0x2710);
                budgetC = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));

                laneTimerA = randomScaled(0x2bc, 0x5dc);
                laneTimerB = randomScaled(0x2bc, 0x5dc);
            } else {
                flagBits = 3;
            }
        }
        resetCounter();
    }

    /**
     * Random value in [min, max] multiplied by jitterScale. randomScaledWide gives the same
     * result.
     */
    private final int randomScaled(int min, int max) {
        int randVal = canvas.randomInt(min, max);
        int scaledVal = MathUtil.mulFixed(randVal, jitterScale);
        return scaledVal;
    }

    private final int randomScaledWide(int min, int max) {
        int randVal = canvas.randomInt(min, max);
        int scaledVal = MathUtil.mulFixed(randVal, jitterScale);
        return scaledVal;
    }

    private final void updateTargets(int dt) {
        RaceCar nearObject = null;
        RaceCar farObject = null;
        RaceCar nearBg = null;
        RaceCar farBg = null;

        // The null checks let the first candidate win even against these extreme start values.
        int nearObjDist = 2147483647;
        int farObjDist = 0x80000000;
        int nearBgDist = 2147483647;
        int farBgDist = 0x80000000;

        leftBlocked = false;
        rightBlocked = false;

        for (int i = 0; i < actors.length; i++) {
            RaceCar actor = actors[i];
            if (!actor.isActive()) continue;
            // Position is read before update and again after it, so handleCrossing sees only this
            // frame's movement. An update can also deactivate the car.
            int trackPos = actor.getLaneHeight();
            actor.update(dt);

            if (!actor.isActive()) continue;

            int newPos = actor.getLaneHeight();
            handleCrossing(actor, trackPos, newPos);

            if (!actor.isPlayer()) {
                int relative = actor.signedSpeed;
                // Cars within 10.0 of the player, either side, get the handbrake.
                actor.setHandbrake(Math.abs(relative) < (int) (10.0f * (1 << 16)));

                if (actor.testFlag(4)) {
                    if (relative >= 0 && (relative < nearObjDist || nearObject == null)) {
                        nearObject = actor;
                        nearObjDist = relative;
                    } else if (relative < 0 && (relative > farObjDist || farObject == null)) {
                        farObject = actor;
                        farObjDist = relative;
                    }
                }
                if (actor.isOnRoad()) {
                    if (relative >= 0 && (relative < nearBgDist || nearBg == null)) {
                        nearBg = actor;
                        nearBgDist = relative;
                    } else if (relative < 0 && (relative > farBgDist || farBg == null)) {
                        farBg = actor;
                        farBgDist = relative;
                    }
                }

                if (actor.testFlag(1)) {
                    if (relative > 0) {
                        // 19.0 ahead and 7.0 behind are the points where updateSpawners places
                        // traffic. A flag-1 car within 2.0 of either point blocks spawning there.
                        // A relative value of zero counts as behind.
                        if (Math.abs(relative - (int) (19.0f * (1 << 16))) < (1 << 17))
                            leftBlocked = true;
                    } else {
                        if (Math.abs((int) (7.0f * (1 << 16)) + relative) < (1 << 17))
                            rightBlocked = true;
                    }
                }
            }

            if (actor.isPlayer()) {
                if (this.linkIndices != null) {
                    int[] linkStates = this.linkStates;
                    for (int k = 0; k < linkStates.length; k++) {
                        int state = linkStates[k];
                        if (state > 0) continue;
                        int idx = this.linkIndices[k];
                        int targetPos = this.spawnPositions[idx];
                        // Fires only on the frame the player crosses a checkpoint forward, and
                        // only for entries whose state is not positive.
                        if (trackPos < targetPos && newPos >= targetPos) {
                            pushSample(k, actor.speed);
                        }
                    }
                }

                updateSteering2(dt);
                actor.updateHighlight();

                if (this.sceneType == 3 && this.deployDelay == this.checkpointCount && this.bonusTimer == 0 && !this.crashed) {
                    this.mode2 = 1;
                    advanceState();
                }
            }
            // Cleared for every car that is still active, so the flag lasts one frame unless it is
            // set again.
            actor.setInPit(false);
        }

        // Written only after the loop, so during the loop these fields still hold last frame's
        // values.
        frontUnit = nearObject;
        rearUnit = farObject;
        frontAlly = nearBg;
        farRival = farBg;
    }

    /**
     * prevPos > newPos means the position wrapped past the end of the track. Debug bit 1 counts
     * laps on that wrap. Bit 2 instead ends the run when the car reaches baseY.
     */
    private final void handleCrossing(RaceCar car, int prevPos, int newPos) {
        if (maxPages > 0 && car.isOnRoad() && !car.isDrafting()
                && ((((debugFlags & 1) != 0) && (prevPos > newPos))
                   || (((debugFlags & 2) != 0) && (newPos >= baseY))))
            processUnitArrival(car);
        if ((prevPos > newPos) || ((debugFlags & 2) != 0))
            car.markFinished();
    }

    /**
     * These counter pairs must stay balanced. blinkCount below 1 allows pit spawns, and
     * activeSlots is shown when a car is removed in scene type 2.
     */
    public final void incrementAlertCount() {
        activeCount++;
    }

    public final void decrementAlertCount() {
        activeCount--;
    }

    public final void incrementBlinkCount() {
        blinkCount++;
    }

    public final void decrementBlinkCount() {
        blinkCount--;
    }

    public final void incrementHoldCount() {
        activeSlots++;
    }

    public final void decrementHoldCount() {
        activeSlots--;
    }

    private final void updateSpawners(int dt) {
        // scaledDt is speed * dt / 1024. For example, speed 4.0 with dt 16 gives 0.0625.
        int shiftedDt = dt << 6;
        GameCanvas canvas = this.canvas;
        RaceCar refCar = this.player;
        boolean timerFlag = (flagBits & 1) != 0;
        boolean exitFlag = (flagBits & 2) != 0;
        int posRef = refCar.getLaneHeight();
        int absSpeed = refCar.speed;
        int scaledDt = MathUtil.mulFixed(absSpeed, shiftedDt);
        NavGrid trackRef = refCar.body;

        int frontIdx = trackRef.cellAt(posRef + (int) (19.0f * (1 << 16)));
        int rearIdx = trackRef.cellAt(posRef - (int) (7.0f * (1 << 16)));
        int outerIdx = trackRef.cellAt(posRef + (int) (10.0f * (1 << 16)));

        int frontFlags = trackRef.flagsAt(trackRef.cellOf(frontIdx));
        boolean spawnFront = !leftBlocked && (frontFlags & 2) == 0;
        int rearFlags = trackRef.flagsAt(trackRef.cellOf(rearIdx));
        boolean spawnRear = !rightBlocked && (rearFlags & 2) == 0;
        int outerFlags = trackRef.flagsAt(trackRef.cellOf(outerIdx));
        boolean shouldSpawnPit = blinkCount < 1 && (outerFlags & 2) != 0;

        // slow cars count down by time, fast cars by distance travelled
        if (!timerFlag) {
            if (spawnFront) {
                if (absSpeed < (int) (2.5f * (1 << 16))) cooldownA -= dt;
                else budgetA -= scaledDt;
                if (cooldownA <= 0 || budgetA <= 0) {
                    // Front spawn of type 7 at a value between -1.1 and -0.3. Type 6 spawns use
                    // 0.3 to 1.1.
                    acquireVehicle(7, -1, frontIdx, -(int) (1.1f * (1 << 16)) + canvas.randomInt(0, (int) (0.8f * (1 << 16))));
                    cooldownA = randomScaled(0x5dc, 0x2710);
                    // Both the timer and the distance budget are re-rolled, whichever one
                    // triggered.
                    budgetA = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));
                }
                if (absSpeed > (int) (6.25f * (1 << 16))) {
                    // This is inside the check for speed above 6.25, so budgetB only counts down
                    // by distance.
                    if (absSpeed < (int) (2.5f * (1 << 16))) cooldownB -= dt;
                    else budgetB -= scaledDt;
                    if (cooldownB <= 0 || budgetB <= 0) {
                        acquireVehicle(6, -1, frontIdx, (int) (1.1f * (1 << 16)) - canvas.randomInt(0, (int) (0.8f * (1 << 16))));
                        cooldownB = randomScaled(0x5dc, 0x2710);
                        budgetB = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));
                    }
                }
            }
            // Rear traffic appears only while the player is slower than 6.25.
            if (spawnRear && absSpeed < (int) (6.25f * (1 << 16))) {
                if (absSpeed < (int) (2.5f * (1 << 16))) cooldownC -= dt;
                else budgetC -= scaledDt;
                if (cooldownC <= 0 || budgetC <= 0) {
                    acquireVehicle(6, -1, rearIdx, (int) (1.1f * (1 << 16)) - canvas.randomInt(0, (int) (0.8f * (1 << 16))));
                    cooldownC = randomScaled(0x5dc, 0x2710);
                    budgetC = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));
                }
            }
        }
        if (shouldSpawnPit) {
            int normLane = track.cellOf(outerIdx);
            pendingLane = track.laneOf(normLane);
            // Pit timers run only while the cell 10.0 ahead has flag 2 and no blink is active.
            laneTimerA -= dt;
            laneTimerB -= dt;
        }
        // The pit lane stops being pending once the player is in it.
        if (this.player.getSegmentWidth() == pendingLane) pendingLane = -1;
        if (!exitFlag && pendingLane >= 0) {
            int baseX = track.laneBase(pendingLane);
            if (laneTimerA <= 0) {
                RaceCar pitCar = acquireVehicle(10, -1, baseX + (int) (5.5f * (1 << 16)),
                        -(int) (3.1f * (1 << 16)));
                if (pitCar != null) pitCar.raceMode = 3;
                laneTimerA = randomScaled(0x2bc, 0x5dc);
            }
            if (laneTimerB <= 0) {
                RaceCar pitCar = acquireVehicle(10, -1, baseX + (int) (7.0f * (1 << 16)),
                        (int) (2.1f * (1 << 16)));
                if (pitCar != null) pitCar.raceMode = 2;
                laneTimerB = randomScaled(0x2bc, 0x5dc);
            }
        }
    }

    /**
     * lap is read after addLap. lapShown clamps lap + 1 to 1..maxPages.
     */
    private void processUnitArrival(RaceCar car) {
        car.addLap();
        int sceneType = this.sceneType;
        int lap = car.lastLap;
        RaceCar player = this.player;
        boolean isPlayer = car == player;
        if (sceneType == 2) {
            if (lap > 0) {
                RaceCar[] frameList = this.frameList;
                int slot = frameList.length - lap;
                // In scene type 2, when this car's pitTicks equals frameList.length - lap - 1, the
                // car at frameList[lap - 1] is removed. If that car is the player, the race ends
                // with mode2 2.
                if (car.pitTicks == slot - 1 && slot < frameList.length) {
                    RaceCar ahead = frameList[lap - 1];
                    if (ahead.isPlayer()) {
                        mode2 = 2;
                        advanceState();
                    } else {
                        ahead.resetToIdle();
                        if (activeSlots > 1) {
                            TextBuffer text = GameCanvas.newTextBuffer();
                            canvas.appendNumber(text, activeSlots);
                            GameCanvas.appendString(text, " ");
                            canvas.appendText(text, 238);
                            showMessage(text);
                            GameCanvas.releaseBuffer(text);
                        }
                    }
                }
            }
        }
        int lapShown = lap + 1;
        if (lapShown == 0) {
            lapShown = 1;
        } else if (lapShown > maxPages) {
            lapShown = maxPages;
        }
        // Covers lap values -1 and 0. It only plays the effect and returns early, so lapTime is
        // not reset here.
        if (lapShown == 1) {
            GameCanvas.playEffect(0, 28);
            return;
        }
        if (sceneType != 0 && sceneType != 2 || lap > 0) {
            car.totalTime += car.lapTime;
        }
        if (lap >= maxPages) {
            car.setFinished(true);
        }
        if (isPlayer && lap != 0) {
            // -1 means no best lap has been recorded yet.
            if (minUnitPos == -1 || car.lapTime < minUnitPos) {
                minUnitPos = car.lapTime;
            }
            if (sceneType == 0 || sceneType == 2) {
                lapBannerTime = lapShown == maxPages ? 1000 : 1500;
                lastLapTime = car.lapTime;
            }
            if (car.isDrafting()) {
                pendingEvent = 0;
                switch (sceneType) {
                    case 0:
                    case 1:
                        // pitTicks 0 is the leader, as assigned in sortDrawOrder. Scene types 0 to
                        // 2 set mode2 without calling advanceState.
                        if (player.pitTicks == 0) {
                            mode2 = 1;
                            break;
                        }
                        mode2 = 2;
                        break;
                    case 2:
                        mode2 = 1;
                        break;
                    case 4:
                        // Scene type 4 judges by targetScore, while type 5 uses getScore.
                        if (targetScore < canvas.getGoal()) {
                            mode2 = 2;
                            advanceState();
                            break;
                        }
                        mode2 = 1;
                        advanceState();
                        break;
                    case 5: {
                        int score = getScore();
                        if (score >= canvas.getGoal()) {
                            mode2 = 1;
                            advanceState();
                            break;
                        }
                        mode2 = 2;
                        advanceState();
                        break;
                    }
                    case 7:
                        if (player.pitTicks == 0) {
                            mode2 = 1;
                            advanceState();
                            break;
                        }
                        mode2 = 2;
                        advanceState();
                        break;
                    default:
                        break;
                }
            }
        }
        if (lap > 0) {
            car.lapTime = 0;
        }
    }

    /**
     * objects gets every actor in reverse order. frameList gets only the on-road ones, in the same
     * order, and must have room for all of them.
     */
    private void rebuildReverseOrder() {
        int k = 0;
        RaceCar[] actors = this.actors;
        for (int i = 0; i < actors.length; i++) {
            RaceCar car = actors[actors.length - i - 1];
            objects[i] = car;
            if (this.frameList != null && car.isOnRoad()) frameList[k++] = car;
        }
    }

    /**
     * Bubble sort by ascending lane height. Each pass fixes the last element in place, so the
     * range shrinks. The strict comparison keeps equal cars in their order.
     */
    private void sortByPosition() {
        RaceCar[] objects = this.objects;
        int len = objects.length;
        int count = len - 1;
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < count; i++) {
                int height = (objects[i]).getLaneHeight();
                int nextHeight = (objects[i + 1]).getLaneHeight();
                if (nextHeight < height) {
                    RaceCar tempObj = objects[i];
                    objects[i] = objects[i + 1];
                    objects[i + 1] = tempObj;
                    sorted = false;
                }
            }
            count--;
        }
    }

    /**
     * Every frameList slot must be filled. Sorting is ascending by position, so the car furthest
     * ahead ends last.
     */
    private void sortDrawOrder() {
        RaceCar[] frames = this.frameList;
        int n = frames.length;
        int m = n - 1;
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < m; i++) {
                int aPos = frames[i].getLaneHeight();
                int bPos = frames[i + 1].getLaneHeight();
                int aLastLap = frames[i].lastLap;
                int bLastLap = frames[i + 1].lastLap;
                if (shouldSwap(aLastLap, aPos, bLastLap, bPos)) {
                    RaceCar temp = frames[i];
                    frames[i] = frames[i + 1];
                    frames[i + 1] = temp;
                    sorted = false;
                }
            }
            m--;
        }

        int prevPos = this.player.pitTicks;
        for (int i = 0; i < n; i++) {
            // With n = 4 the values are 3, 2, 1, 0, so the last car gets 0.
            frames[i].pitTicks = n - i - 1;
        }
        if (prevPos != this.player.pitTicks) setFlag(this.displayFlags);
    }

    /**
     * With debug bit 1, lap count decides first and position only breaks ties. Otherwise position
     * alone decides.
     */
    private final boolean shouldSwap(int aLastLap, int aPos, int bLastLap, int bPos) {
        if ((this.debugFlags & 1) != 0) {
            if (bLastLap < aLastLap) return true;
            if (aLastLap == bLastLap && bPos < aPos) return true;
        } else {
            if (bPos < aPos) return true;
        }
        return false;
    }

    private void updateNodeVisibility() {
        NavGrid trackRef = this.track;
        int focusPos = this.player.getLaneHeight();
        if (this.forcedFocusPos != -1) focusPos = this.forcedFocusPos;
        int behind = (1 << 18);
        // While crashed and the focus car is moving backward, the window reaches 12.0 behind
        // instead of 4.0.
        if (crashed && this.focusActor.signedSpeed < 0) behind = (int) (12.0f * (1 << 16));
        int minIdx = trackRef.cellAt(focusPos - behind);
        int maxIdx = trackRef.cellAt(focusPos + (int) (20.0f * (1 << 16)));
        int minLaneIdx = trackRef.cellOf(minIdx);
        int maxLaneIdx = trackRef.cellOf(maxIdx);
        int minLayer = trackRef.laneOf(minLaneIdx);
        int maxLayer = trackRef.laneOf(maxLaneIdx);
        // the visible range may wrap around the end of the track
        boolean enabled = maxLayer < minLayer;
        Group[] groups = this.groups;
        // With 10 lanes, minLayer 8 and maxLayer 1, lanes 0, 1, 8 and 9 end up enabled. Nodes are
        // shown or hidden only when a lane's state changes.
        for (int i = 0; i < laneCount; i++) {
            if (i == minLayer) enabled = true;
            if (enabled != (groups[i]).isRenderingEnabled()) {
                (groups[i]).setRenderingEnable(enabled);
                if (enabled) showLayerNodes(i);
                else hideLayerNodes(i);
            }
            if (i == maxLayer) enabled = false;
        }
    }

    private void showLayerNodes(int layer) {
        GameCanvas canvas = this.canvas;
        int len = spawnIds.length;
        int j = 0;
        for (; j < len; j++) {
            if (spawnLayers[j] != layer) continue;
            if ((canvas.getTypeFlags(rawTrackData[j]) & 16) != 0) continue;
            if (rawTrackData[j] == 4 || rawTrackData[j] == 5) {
                // Types 4 and 5 spawn once per level. The other types respawn every time their
                // lane is shown.
                if (spawnDone[j]) continue;
            }
            RaceCar car = acquireVehicle(rawTrackData[j],
                    -1, spawnPositions[j], spawnIds[j]);
            if (car == null) continue;
            // The spawn index is stored so that hideLayerNodes can find the car's lane. -1 is
            // treated as not spawned from the table.
            car.penalty = (short) j;
            // The spawn scale is converted from an integer to 16.16.
            car.bodyTilt = (spawnScales[j] << 16);
            spawnDone[j] = true;
        }
        int dir = -1;
        // A type 35 car goes at cursorX, only in scene types 0 and 2 once lastLap is at least 0,
        // or otherwise at baseY. baseY equal to cellCount means no car is placed at baseY.
        if (cursorY == layer && (sceneType == 0 || sceneType == 2) && player.lastLap >= 0)
            dir = cursorX;
        else if (boostTimer == layer && baseY != track.cellCount) dir = baseY;
        if (dir != -1) acquireVehicle(35, -1, dir, 0);
    }

    private void hideLayerNodes(int layer) {
        RaceCar[] actors = this.actors;
        for (int i = 0; i < actors.length; i++) {
            RaceCar car = actors[i];
            int ebody = car.penalty;
            if (!car.isActive()) continue;
            // Removes cars spawned from this lane's table, and cars with flag 4194304 that are
            // currently in this lane.
            if (car.testFlag(16) && ebody >= 0 && spawnLayers[ebody] == layer)
                car.resetToIdle();
            else if (car.testFlag(4194304) && car.getSegmentWidth() == layer)
                car.resetToIdle();
        }
    }

    private void startTween(int target, int duration) {
        // Interrupting a running tween first snaps to its target, so the new tween starts from
        // that target rather than from the current value.
        if (this.dirty) this.baseSpeed = this.tweenTarget;
        this.dirty = true;
        this.tweenTarget = target;
        this.tweenStart = this.baseSpeed;
        this.tweenSpan = duration;
        this.tweenElapsed = 0;
    }

    private void tickTween(int dt) {
        if (this.dirty) {
            this.tweenElapsed += dt;
            int t = MathUtil.lerp(0, this.tweenSpan, this.tweenElapsed);
            // baseSpeed = start + (target - start) * t, and the camera is updated on every tick of
            // the tween.
            this.baseSpeed = this.tweenStart + MathUtil
                    .mulFixed(this.tweenTarget - this.tweenStart, t);
            GameCanvas.applyCamera(this.camera, this.baseSpeed, cameraAspect,
                    (int) (0.1f * (1 << 16)), (int) (75.0f * (1 << 16)));
            if (this.tweenElapsed >= this.tweenSpan) this.dirty = false;
        }
    }

}
