package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Race screen. It builds the track scene from a resource pack and drives the per-frame race state
 * machine. All values are 16.16 fixed point, where 65536 is 1.0.
 */
public final class RaceScene extends BaseScreen {

    private static final int[] pointBuffer = new int[4];
    private static final int[] pointBufferB = new int[4];
    private static final int[] pointBufferC = new int[4];
    public static final Transform tempTransform = new Transform();
    private static int tick;
    private static int alertLevel = 65;
    private static int lapCounter;
    private static int boostLimit = 65;
    private static int boostLimit2 = 1310720;
    private static int gaugeHeight = 5;
    public boolean autoScroll;
    private static int originX;
    private static int originY;
    private static int viewWidth;
    private static int cameraHeight;
    private int state;
    private int pendingState;
    private boolean paused = false;
    private boolean triggered = false;
    private int phase;
    private int hitPoints;
    private World world;
    private Group rootGroup;
    private Group[] groups;
    private Image2D icon;
    private Image2D[] frameImages;
    private int[] roadTextureIds;
    public int sceneType;
    private byte laneCount;
    public byte debugFlags;
    private int cursorX;
    private int cursorY;
    private int baseY;
    private int boostTimer;
    private int[] linkIndices;
    private int[] linkStates;
    private int[] histogramData;
    private int cameraAngle;
    private int cameraTilt;
    private int cameraYaw;
    private int checkpoint;
    private Node frontLeftNode;
    private Node frontRightNode;
    private Group rootGroup2;
    private Animator effectHandle;
    private Node[] shadowNodes = new Node[2];
    private Node[] fxNodes = new Node[2];
    private Animator[] leftEffects = new Animator[2];
    private Animator[] rightEffects = new Animator[2];
    private Node boostNode;
    private Node brakeNode;
    private Animator boostSound;
    private Node sideNode;
    private Node rearNode;
    private int phaseTimer2;
    private int[] shakeOffset = {0, 0, 0};
    public RaceCar player;
    private RaceCar[] actors;
    private int boostCount;
    private boolean boostActive;
    private boolean boostLocked;
    private int boostTarget;
    private int baseBoostTarget = 4587520;
    private byte maxPages;
    private int deployDelay;
    public NavGrid track;
    private TrackBounds[] trackBounds;
    private int[] spawnIds;
    private int[] spawnPositions;
    private short[] spawnScales;
    private short[] spawnLayers;
    private byte[] rawTrackData;
    private boolean[] spawnDone;
    private int countLabel;
    private int speedAccum;
    public int playerOffset;
    private int yawOffset;
    private int steerMaxLimit;
    private int tractionBase;
    private int speedLimit;
    private int accelRate;
    private int brakeRate;
    private int[] gearTable;
    private int[] gearScale;
    private int comboTimer;
    private static int[][] cornerBuffer = new int[4][4];
    private short extraSlots;
    private TextBuffer cameraRig2;
    private int menuDepth;
    private int slowTimer;
    private Node[][] carNodes;
    private Node dustNode;
    private Node sparkNode;
    private Node gateNode;
    private Node brakeLightNode;
    private Node ghostNode;
    private Node carNode;
    private byte sequenceMode = -1;
    private boolean dirty;
    private boolean inRace;
    private boolean paused2;
    private int shakeTimer;
    private int checkpointCount;
    private int countdown;
    private TextBuffer headSprite;
    private int bonusTimer;
    private int bonusScore;
    private boolean dragging;
    private int lastKey = -1;
    private boolean finishing;
    private int lastTargetIndex = -1;
    private int mode2;

    private void resetRace() {
        dragging = false;
        finishing = false;
        lastTargetIndex = -1;
        lastKey = -1;
        GameCanvas.resetArray(shakeOffset, 0);
        shakeTimer = 0;
        countdown = 0;
        playerOffset = 0;
        yawOffset = 0;
        // The camera yaw is reset to the base angle. Every effect node and animator is switched
        // off so that a restarted race shows none of the previous run's effects.
        cameraYaw = cameraAngle;
        checkpoint = 0;
        comboTimer = 0;
        updateSteering(0);
        player.resetSteer();
        GameCanvas.bindNodes(0, player.nodes);
        frontLeftNode.setRenderingEnable(false);
        frontRightNode.setRenderingEnable(false);
        if (rootGroup2 != null) {
            ((Node) rootGroup2).setRenderingEnable(false);
        }
        leftEffects[1].setActive(false);
        leftEffects[0].setActive(false);
        shadowNodes[1].setRenderingEnable(false);
        shadowNodes[0].setRenderingEnable(false);
        rightEffects[1].setActive(false);
        rightEffects[0].setActive(false);
        fxNodes[1].setRenderingEnable(false);
        fxNodes[0].setRenderingEnable(false);
        boostNode.setRenderingEnable(false);
        brakeNode.setRenderingEnable(false);
        sideNode.setRenderingEnable(false);
        rearNode.setRenderingEnable(false);
    }

    private void loadTrack(short trackId) throws IOException {
        GameCanvas game = this.game;
        ResourceLoader loader = game.loader;
        track.clearGrid();
        InputStream stream = loader.openResource(trackId);
        DataInputStream pack;
        // Every listed image is loaded, but only the last one becomes sharedImage for all lane
        // nodes. With a count of zero the nodes are assigned null.
        byte imageCount = (pack = new DataInputStream(stream)).readByte();
        Image2D sharedImage = null;
        for (byte n = 0; n < imageCount; n++) {
            sharedImage = loader.loadImage2D(IndexTable.primaryIds[pack.readShort()]);
        }
        // These are static scratch buffers shared by every instance. point2 below aliases the same
        // array, which is only safe because the lane loop is finished by then.
        int[] point = pointBuffer;
        int[][] corners = cornerBuffer;
        // readByte is signed, so a lane count above 127 becomes negative and the array allocation
        // below throws.
        laneCount = pack.readByte();
        rootGroup = new Group();
        groups = new Group[laneCount];
        ((Group) world).addChild(rootGroup);
        trackBounds = new TrackBounds[laneCount];
        Transform xf = tempTransform;
        for (int i = 0; i < laneCount; i++) {
            int posX = pack.readInt();
            int posY = pack.readInt();
            short angle = pack.readShort();
            byte flagByte = pack.readByte();
            // bit 0 marks a mirrored segment
            boolean mirror = (flagByte & 1) != 0;
            short segmentId = IndexTable.primaryIds[pack.readShort()];
            xf.setIdentity();
            GameCanvas.translateTransform(xf, posX, 0, posY);
            if (mirror) {
                // A scale of -1.0 on X mirrors the segment. Its nodes are flagged with 4 below to
                // match.
                GameCanvas.scaleTransform(xf, -65536, 65536, 65536);
            }
            GameCanvas.rotateTransform(xf, -(angle << 16), 0, 65536, 0);
            Group group;
            ((Transformable) (group = new Group())).setTransform(xf);
            ((Node) group).setRenderingEnable(false);
            byte nodeCount = pack.readByte();
            // Reads exactly nodeCount node ids. A negative count reads none.
            while (nodeCount-- > 0) {
                Node node;
                ((Transformable) (node = loader.getNodeInGroup(IndexTable.primaryIds[pack.readShort()]))).setScale(0.1f, 0.1f, 0.1f);
                if (mirror) {
                    GameCanvas.setNodeFlag(node, 4);
                }
                GameCanvas.setNodeFlag(node, 2);
                GameCanvas.assignImage(node, sharedImage);
                group.addChild(node);
            }
            rootGroup.addChild(group);
            groups[i] = group;
            int[][] segments = game.getTrackSegments(segmentId);
            for (int s = 0; s < segments.length; s++) {
                System.arraycopy(segments[s], 0, point, 0, 3);
                // A w of 1.0 (65536) makes the matrix apply its translation as well as rotation
                // and mirroring.
                point[3] = 65536;
                GameCanvas.applyMatrix(xf, point);
                int dir = segments[s][3];
                // A mirrored block flips its X axis, so the stored direction changes sign to stay
                // consistent with it.
                if (mirror) dir = -dir;
                track.addNode(point[0], point[1], point[2], dir,
                        flagByte | 0, i);
            }
            // the four corners of the block's bounding rectangle, in homogeneous coordinates
            int[] bounds = game.getTrackBlock(segmentId);
            corners[0][0] = bounds[0];
            corners[0][1] = 0;
            corners[0][2] = bounds[1];
            corners[0][3] = 65536;
            corners[1][0] = bounds[0];
            corners[1][1] = 0;
            corners[1][2] = bounds[3];
            corners[1][3] = 65536;
            corners[2][0] = bounds[2];
            corners[2][1] = 0;
            corners[2][2] = bounds[1];
            corners[2][3] = 65536;
            corners[3][0] = bounds[2];
            corners[3][1] = 0;
            corners[3][2] = bounds[3];
            corners[3][3] = 65536;
            GameCanvas.applyMatrix(xf, corners[0]);
            GameCanvas.applyMatrix(xf, corners[1]);
            GameCanvas.applyMatrix(xf, corners[2]);
            GameCanvas.applyMatrix(xf, corners[3]);
            trackBounds[i] = new TrackBounds();
            int minX = Math.min(Math.min(corners[0][0], corners[1][0]), Math.min(corners[2][0], corners[3][0]));
            int minZ = Math.min(Math.min(corners[0][2], corners[1][2]), Math.min(corners[2][2], corners[3][2]));
            int maxX = Math.max(Math.max(corners[0][0], corners[1][0]), Math.max(corners[2][0], corners[3][0]));
            int maxZ = Math.max(Math.max(corners[0][2], corners[1][2]), Math.max(corners[2][2], corners[3][2]));
            trackBounds[i].set(minX, minZ, maxX, maxZ);
        }
        loader.releaseAll(4);
        loader.releaseAll(3);
        // Debug bit 2 both disables the grid and limits the run to the spans between marker bytes
        // 36 and 37, with a single page.
        track.setGridEnabled((debugFlags & 2) == 0);
        short count = pack.readShort();
        int[] point2 = pointBuffer;
        int[] ids = new int[count];
        int[] positions = new int[count];
        byte[] raw = new byte[count];
        short[] scales = new short[count];
        short[] layers = new short[count];
        boolean[] done = new boolean[count];
        for (int i = 0; i < count; i++) {
            int cellX = pack.readInt();
            int cellY = pack.readInt();
            scales[i] = pack.readShort();
            // Only the low 8 bits of the table entry are kept as the spawn's type byte.
            raw[i] = (byte) IndexTable.primaryIds[pack.readShort()];
            byte regionType = regionAt(cellX, cellY);
            layers[i] = regionType;
            track.fillCell(point2, cellX, cellY, regionType);
            ids[i] = point2[0];
            positions[i] = point2[1];
            done[i] = false;
        }
        spawnIds = ids;
        spawnPositions = positions;
        spawnScales = scales;
        spawnLayers = layers;
        rawTrackData = raw;
        spawnDone = done;
        int startPos = 0;
        int endPos = track.gridSize;
        if ((debugFlags & 2) != 0) {
            int startIdx = GameCanvas.findByteIndex(36, rawTrackData);
            startPos = spawnPositions[startIdx];
            int endIdx = GameCanvas.findByteIndex(37, rawTrackData);
            endPos = spawnPositions[endIdx];
            maxPages = 1;
        }
        cursorX = startPos;
        baseY = endPos;
        if (sceneType == 5) {
            int slotCount = GameCanvas.countBytes(39, rawTrackData);
            if (slotCount > 0) {
                int[] indices = new int[slotCount];
                // Starting at -1 makes the first search begin at index 0. Each later search starts
                // just after the previous hit, so the indices of every byte 39 are collected in
                // ascending order.
                int cursor = -1;
                for (int i = 0; i < slotCount; i++) {
                    cursor = GameCanvas.findByteFrom(39, rawTrackData, cursor + 1);
                    indices[i] = cursor;
                }
                linkIndices = indices;
                linkStates = new int[slotCount];
                histogramData = new int[slotCount];
            }
        }
        GameCanvas.setNodeFlag(rootGroup, 8);
        checkpointCount = 0;
        // Every spawn of type 4 or 5 counts as a checkpoint.
        for (int i = 0; i < rawTrackData.length; i++) {
            if (rawTrackData[i] == 4 || rawTrackData[i] == 5) {
                checkpointCount++;
            }
        }
    }

    private final void loadRoadImages() {
        GameCanvas game = this.game;
        ResourceLoader loader = game.loader;
        roadTextureIds = new int[2];
        frameImages = new Image2D[2];
        short firstTrack = game.getTrackCode(game.defaultTrack);
        Image2D image1 = loader.getImage2D(firstTrack);
        Image2D image2 = loader.getImage2D(49);
        roadTextureIds[0] = firstTrack;
        frameImages[0] = image1;
        icon = image2;
        int[] ids = game.getTrackIds();
        for (int i = 0, length = ids.length; i < length; i++) {
            short code;
            // frameImages[1] takes the first track code that differs from the default. Later
            // distinct codes are ignored, and if there are none, slot 1 stays null and its id
            // stays 0.
            if ((code = game.getTrackCode(ids[i])) != roadTextureIds[0]
                    && frameImages[1] == null) {
                frameImages[1] = loader.getImage2D(code);
                roadTextureIds[1] = code;
            }
        }
        ghostNode = loader.getNodeInGroup(1548);
        GameCanvas.assignImage(ghostNode, image2);
        int level = this.slowTimer;
        Node node;
        // Levels other than 2, 3 and 4, including 0 and negative values, fall back to node 1543.
        switch (level) {
            case 2:
                node = loader.getNodeInGroup(1544);
                break;
            case 3:
                node = loader.getNodeInGroup(1545);
                break;
            case 4:
                node = loader.getNodeInGroup(1546);
                break;
            default:
                node = loader.getNodeInGroup(1543);
                break;
        }
        GameCanvas.assignImage(node, image2);
        carNode = node;
        dustNode = loader.getNodeInGroup(1538);
        GameCanvas.assignImage(dustNode, image2);
        sparkNode = loader.getNodeInGroup(1539);
        GameCanvas.assignImage(sparkNode, image2);
        gateNode = loader.getNodeInGroup(1536);
        GameCanvas.assignImage(gateNode, image2);
        brakeLightNode = loader.getNodeInGroup(1540);
        GameCanvas.assignImage(brakeLightNode, image2);
        int carCount = game.getTrackCount();
        carNodes = new Node[carCount][3];
        for (int i = 0; i < carCount; i++) {
            short code = game.getTrackCode(i);
            Image2D image = null;
            // Code 49 is tested first, so it uses the shared icon image even when it also matches
            // a road texture. Cars matching no loaded image get no nodes, and their rows stay
            // null.
            if (code == 49) {
                image = image2;
            } else if (code == roadTextureIds[0]) {
                image = frameImages[0];
            } else if (code == roadTextureIds[1]) {
                image = frameImages[1];
            }
            if (image != null) {
                placeCarNodes(i, image);
            }
        }
    }

    private final void placeCarNodes(int index, Image2D image) {
        GameCanvas game = this.game;
        ResourceLoader loader = game.loader;
        Node node;
        GameCanvas.assignImage(node = loader.getNodeInGroup(game.getSlotA(index)), image);
        Node node1;
        GameCanvas.assignImage(node1 = loader.getNodeInGroup(game.getSlotB(index)), image);
        Node node2;
        GameCanvas.assignImage(node2 = loader.getNodeInGroup(game.getSlotC(index)), image);
        carNodes[index][0] = node;
        carNodes[index][1] = node1;
        carNodes[index][2] = node2;
    }

    private TrackBounds getLaneBounds(int index) {
        return trackBounds[index];
    }

    private final void loadGearTables() {
        GameCanvas game = this.game;
        RaceCar player = this.player;
        steerMaxLimit = game.steerRange;
        // 1.0 divided by the steering range in 16.16. A range of 2.0 (131072) gives 32768.
        tractionBase = MathUtil.fixedDivide(65536, steerMaxLimit);
        speedLimit = game.brakeBase;
        accelRate = game.trackLength;
        brakeRate = game.laneTotal;
        int[] table = new int[game.laneTableSize()];
        table[0] = 0;
        table[1] = 0;
        // The table is shifted by two entries: entries 0 and 1 are zero, and entry i holds the
        // lane position of i - 2.
        for (int i = 2; i < table.length; i++) {
            table[i] = player.getLanePos(i - 2);
        }
        gearTable = table;
        int[] scale = new int[game.laneTableSize()];
        for (int i = 0; i < scale.length; i++) {
            // Each scale is the 16.16 reciprocal of the gap between lane position i and table
            // entry i. A gap of 2.0 (131072) gives 0.5 (32768). The gaps must be nonzero.
            scale[i] = MathUtil.fixedDivide(65536, player.getLanePos(i) - gearTable[i]);
        }
        gearScale = scale;
    }

    public final void onFire() {
        // Fire is accepted only when phase is 0 and the state is 3, 5, 6, 8 or 9.
        if (phase == 0 && (state == 6 || state == 3
                || state == 5 || state == 8 || state == 9)) {
            setSubState(1);
        }
    }

    public final void onRelease() {
        setFlag(-1);
        updateTimers(0);
        if (state == 0 && menuDepth != 12) {
            setState(0);
        }
    }

    public final void onPause() {
        GameCanvas game = this.game;
        game.loader.releaseAll(2);
        game.loader.releaseAll(1);
        game.loader.releaseAll(5);
        GameCanvas.loadSounds(-4L);
        stopEffects();
        GameCanvas.attachText(headSprite);
        GameCanvas.attachText(cameraRig2);
        game.setPaused(false);
    }

    public final void update(int delta) {
        // A queued state is applied only once a fade is reported. Until then the whole frame,
        // including timers, is skipped.
        if (pendingState != -1) {
            if (GameCanvas.isFading()) {
                int pending = pendingState;
                pendingState = -1;
                GameCanvas.setFadeBlack();
                setState(pending);
            }
            return;
        }
        GameCanvas game = this.game;
        if (phase != 0) {
            updateTimers(delta);
            return;
        }
        switch (state) {
            case 0:
            case 2:
                if (super.loadProgress < 100) {
                    updateScene(delta);
                }
                GameCanvas.advanceClock((long) delta);
                break;
            case 3:
                updateCars(delta);
                if (inRace) {
                    updateMessage2(delta);
                }
                updateCar(delta);
                updateNodeVisibility();
                break;
            case 4:
            case 7:
            case 11:
                updateCars(delta);
                updateStartLights(delta);
                break;
            case 5:
                updateRace(delta);
                break;
            case 6:
                if (sceneType == 8) {
                    updateTransition(delta);
                }
                updateRace(delta);
                break;
            case 8:
            case 9:
            case 10:
                updateCars(delta);
                if (inRace) {
                    updateMessage2(delta);
                }
                updateCar(delta);
                updateSlots();
                // A break here leaves only the switch, so deployDelay and the timers below still
                // run while the bonus counts down.
                if (state == 10) {
                    if (bonusTimer > 0) {
                        reduceCooldown(delta);
                        break;
                    }
                    if (paused2) {
                        advanceState();
                    }
                }
                break;
            case 12:
                if (!game.isFadeActive()) {
                    if (sceneType == 8) {
                        setState(15);
                        break;
                    }
                    setState(13);
                }
                break;
            case 14:
                GameCanvas.advanceClock((long) delta);
                break;
            case 15:
                game.notifyAllKeysUp();
                if (game.atListEnd()) {
                    GameCanvas.setPendingScreen(0, 6);
                    break;
                }
                if (game.atListStart()) {
                    if (sceneType == 7 && paused) {
                        GameCanvas.setPendingScreen(0, 22);
                        break;
                    }
                    if (triggered) {
                        GameCanvas.setPendingScreen(0, 23);
                        break;
                    }
                    GameCanvas.setPendingScreen(0, 21);
                    break;
                }
                GameCanvas.setPendingScreen(0, 6);
                break;
            default:
                break;
        }
        if (deployDelay > 0) {
            deployDelay -= delta;
        }
        updateTimers(delta);
    }

    private void updateRace(int delta) {
        int rawDelta = delta;
        // slow motion while dirty or finishing
        if (dirty || finishing) {
            // Slow motion runs at a quarter of delta, but never below 1. A delta of 50 becomes 12,
            // and a delta of 0 becomes 1. rawDelta is kept so the sequence, turbo and car updates
            // still run at full rate.
            delta = Math.max(delta >> 2, 1);
        }
        boolean playerBoost = player.isBoost();
        frontLeftNode.setRenderingEnable(playerBoost);
        frontRightNode.setRenderingEnable(playerBoost);
        // While a sequence is running, and not in mode 2, only the car animations advance.
        if (sequenceMode != -1) {
            updateSequence(rawDelta);
            if (sequenceMode != 2) {
                updateCars(delta);
                return;
            }
        }
        // In scene types 0, 1, 2 and 7 a nonzero mode2 advances the state on every call, and the
        // rest of the update still runs afterwards.
        if (mode2 != 0) {
            switch (sceneType) {
                case 0:
                case 1:
                case 2:
                case 7:
                    advanceState();
                    break;
                default:
                    break;
            }
        }
        if (sceneType == 3 && state == 6) {
            countLabel -= delta;
            if (countLabel <= 0) {
                countLabel = 0;
                // When extraSlots already reaches checkpointCount, the label stays at zero and the
                // race continues.
                if (extraSlots < checkpointCount) {
                    mode2 = 2;
                    advanceState();
                    return;
                }
            }
        } else if (sceneType == 6) {
            int side;
            // 71670 is about 1.0936 in 16.16, so either limit of plus or minus 50.0 is crossed at
            // a progress of about plus or minus 2996000 raw. A positive crossing sets mode2 to 1
            // and a negative one sets it to 2.
            if ((side = MathUtil.fixedMultiply(actors[1].getProgress(), 71670)) > 3276800) {
                mode2 = 1;
                advanceState();
                return;
            }
            if (side < -3276800) {
                mode2 = 2;
                advanceState();
                return;
            }
        }
        if (bonusTimer > 0) {
            reduceCooldown(delta);
        }
        if (player.isDrafting()) {
            player.setDrafting(false);
        }
        updateSteering2(delta);
        if (phaseTimer2 > 0) {
            phaseTimer2 -= delta;
        }
        updateAll(delta);
        tickTimers(delta);
        updateTurbo(rawDelta);
        if (inRace) {
            updateMessage2(delta);
        }
        updateCar(rawDelta);
        updateNodeVisibility();
    }

    private void updateCars(int delta) {
        for (int i = 0; i < actors.length; i++) {
            RaceCar car;
            if ((car = actors[i]).isActive() && car.checkFlag(4)) {
                car.animator.step(delta);
            }
        }
    }

    private void updateSpeed(int delta) {
        int scaled = delta << 6;
        effectHandle.step(delta);
        // The tween to 90.0 (5898240) starts once, when the stun begins with slowTimer above zero.
        // Release tweens back to 70.0, the same value as baseBoostTarget.
        if (player.isStunned() && !boostActive && slowTimer > 0) {
            boostActive = true;
            startTween(5898240, 1000);
        } else if (!player.isStunned()) {
            autoScroll = false;
            if (boostActive) {
                boostActive = false;
                for (int i = 0; i < 3; i++) {
                    shakeOffset[i] = 0;
                }
                startTween(4587520, 3000);
            }
            int current = boostCount;
            // The gain per call is 36044 * (delta * 64) / 65536, about 35.2 * delta. For a delta
            // of 50 that adds 1760, so filling from 0 to the 100.0 cap takes about 186000 delta
            // units in total.
            int target = current + MathUtil.fixedMultiply(36044, scaled);
            if (target >= 6553600) {
                target = 6553600;
            }
            // With fixedMultiply as a 16.16 product, this limit is 1091829 * 3.0 = 3275487, just
            // under 50.0. Crossing 20.0 (1310720), crossing this limit, or first reaching the
            // 100.0 cap (6553600) restarts the 3000 countdown.
            int limit = MathUtil.fixedMultiply(1091829, 196608);
            if ((boostCount < 1310720 && target > 1310720)
                    || (boostCount < limit && target > limit)
                    || (boostCount < 6553600 && target == 6553600)) {
                countdown = 3000;
            }
            boostCount = target;
        } else if (!autoScroll) {
            // The drain is 1091829 * (delta * 64) / 65536, about 1066 * delta, roughly thirty
            // times the gain rate. Reaching zero also clears drafting.
            boostCount -= MathUtil.fixedMultiply(1091829, scaled);
            if (boostCount < 0) {
                boostCount = 0;
                player.setDrafting(false);
            }
        }
        int traction = player.getTractionFactor();
        boolean stunned = player.isStunned() && !autoScroll;
        // autoScroll forces the boost effect on but never the high variant. Otherwise the effect
        // needs stun, traction above 0.6 (39321), and not being locked at the base target 4587520.
        // The high variant needs traction above 0.9 (58982).
        boolean speedVictory = stunned && (!boostLocked || boostTarget != 4587520) && traction > 39321 || autoScroll;
        boolean speedVictoryHigh = speedVictory && traction > 58982 && !autoScroll;
        // rootGroup2 is cast and used without a null check here, so it must be set before this
        // method runs.
        if (stunned && !((Node) rootGroup2).isRenderingEnabled()) {
            ((Node) rootGroup2).setRenderingEnable(true);
        } else if (!stunned && ((Node) rootGroup2).isRenderingEnabled()) {
            ((Node) rootGroup2).setRenderingEnable(false);
        }
        // The sound starts only on the frame the node turns on and stops on the frame it turns
        // off. It is stepped only on frames between those edges.
        if (speedVictory && !boostNode.isRenderingEnabled()) {
            boostNode.setRenderingEnable(true);
            boostSound.start(9, true, true);
        } else if (!speedVictory && boostNode.isRenderingEnabled()) {
            boostNode.setRenderingEnable(false);
            boostSound.setActive(false);
        } else if (speedVictory) {
            boostSound.step(delta);
        }
        brakeNode.setRenderingEnable(speedVictoryHigh);
        if (stunned) {
            // The shake amplitude is speedLevel * 64, clamped to 0..192.0, times about 0.03
            // (1966). Its largest value is about 377487 raw, and each axis gets an independent
            // random offset in plus or minus that amount.
            int shake = MathUtil.fixedMultiply(MathUtil.clamp(0, 12582912, player.speedLevel << 6), 1966);
            for (int i = 0; i < 3; i++) {
                shakeOffset[i] = game.randomInt(-shake, shake);
            }
        }
        if (effectHandle.isPlaying()) {
            int frame = effectHandle.frame;
            Node[] nodes;
            ((Object3D) (nodes = player.nodes)[14]).animate(frame);
            ((Object3D) nodes[15]).animate(frame);
        }
        if (boostSound.isPlaying()) {
            int frame = boostSound.frame;
            ((Object3D) boostNode).animate(frame);
            ((Object3D) brakeNode).animate(frame);
        }
    }

    public final int getEffectFrame() {
        return effectHandle.frame;
    }
}
