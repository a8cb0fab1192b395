/*
 * Simulates one pooled race car whose type makes it the player, a chaser, an AI racer, police,
 * traffic, a sideways obstacle or a prop. enterState resets the car for a type and takes a scene
 * counter, setNodes and the gear setters follow, and despawn returns that counter and frees the
 * car with type -1. Each update measures the gap to the player, moves the car along the shared
 * NavGrid, lets the type's logic set targetSpeed and targetLateral, then eases speed and lateral
 * toward them and plays hit spins. updateTransform sends the result to the M3G nodes, and blockers
 * set from outside last for one update only.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;

public final class RaceCar
        implements Steerable, Drivable, Collidable, Renderable, Updatable, Trackable, Scorable, ResourceIds, Overtakable {
    /**
     * Scratch vectors shared by every instance; each updatePosition call overwrites them, and only
     * entries 0 and 1 hold the flattened track direction and its perpendicular.
     */
    private static final int[] tmpDirection = new int[4];
    private static final int[] tmpNormal = new int[4];
    public int slot;
    private RaceScene scene;
    private RaceCar player;
    /**
     * Car kind chosen in enterState; -1 marks a free pooled car, and type 5 is stored as 4.
     */
    public int type;
    /**
     * Bitfield read through the accessors: 1 drives with gears, wheels and steering, 2 despawns by
     * distance, 4 counts damage hits, 8 counts as on-road, 16 despawns when a keyframed spin ends,
     * 64 visible, 128 steers toward targetLateral, 256 start boost, 512 throttle, 1024 brake, 2048
     * and 4096 lane drag, 8192 stunned, 16384 timer paused, 32768 blocked, 65536 steering locked,
     * 131072 off track, 262144 spinning, 524288 recovering, 2097152 registered chaser, 8388608
     * sways, 67108864 spin plays as an animation. enterState sets several at once, such as 137 =
     * 128 | 8 | 1.
     */
    private int flags;
    /**
     * Per-type phase set through setState: police use 1 to 7, while traffic and chasers use 6 once
     * halted or finished; state 6 also stops gear shifting in updateSpeed.
     */
    public short state;
    /**
     * stateTime restarts at 0 on each setState and grows by dt in update; lifeTime counts from
     * enterState and ends a type 10 car after 2500.
     */
    private int stateTime;
    private int lifeTime;
    /**
     * Extra animation advanced each update and finished on despawn; a type 34 car lives only while
     * it plays.
     */
    public AnimState attachedAnim;
    /**
     * Scene nodes in fixed slots: 1 and 3 take transforms, 13 to 17 the stun and key effects, 24
     * the animation target; null while the car is free, which makes updateTransform do nothing.
     */
    public Node[] nodes;
    public int modelId;
    private int width;
    private int length;
    /**
     * Counts down in update; while positive the car is shown only when blinkTime % 360 exceeds
     * 180, so visibility flips every 180, and reaching 0 shows it again.
     */
    private int blinkTime;
    private int wheelAngle;
    /**
     * The track handle comes from addCar once, in the constructor, and is kept through every reuse
     * of this pooled car.
     */
    public NavGrid track;
    private int trackHandle;
    private int[] position;
    private int[] direction;
    /**
     * Forward speed, with 65536 as one as in the other speed factors; non-player cars may go
     * negative, and braking or spin deceleration then pushes them back up to 0.
     */
    public int speed;
    private int targetSpeed;
    private int acceleration;
    /**
     * Brake model: brakeDecel is -1 while not braking; on the first braking step it starts at
     * brakeStart and then grows by brakeRamp per unit step, so braking gets harder the longer it
     * is held.
     */
    private int brakeStart;
    private int brakeRamp;
    private int brakeDecel;
    private int chaseBrakeStart;
    private int chaseBrakeRamp;
    public int stunTime;
    /**
     * Set by setGearUpSpeeds to 65536 divided by the top gear's upper speed, so speedRatio gives
     * 65536 at that speed.
     */
    private int speedScale;
    public int heading;
    public int trackPos;
    /**
     * Signed offset across the track, applied along the track normal in updatePosition;
     * targetLateral is where steerToTarget heads.
     */
    public int lateral;
    private int targetLateral;
    public int lateralSpeed;
    private int steerRate;
    /**
     * Sideways push added to lateral each step; it bleeds toward 0 by 524288 per unit step and,
     * while non-zero, suspends steerToTarget.
     */
    public int lateralImpulse;
    /**
     * One-shot clamp for non-player cars: updateLateral pulls lateral inside it once and then
     * resets both back to ±111409.
     */
    public int minLateral;
    public int maxLateral;
    public int prevLateral;
    private int wanderLateral;
    public int gear;
    public int gearCount;
    /**
     * Per-gear tables indexed by gear; setGear copies the entries for the new gear into
     * acceleration, gearDownSpeed and gearUpSpeed, so all three must be set before a car shifts.
     */
    private int[] gearAccel;
    private int[] gearDownSpeeds;
    private int[] gearUpSpeeds;
    private int gearDownSpeed;
    private int gearUpSpeed;
    /**
     * Step time spent held at gearUpSpeed before the next shift up.
     */
    private int shiftDelay;
    public int driveTime;
    public int score;
    public int lap;
    public int combo;
    public int distance;
    /**
     * Countdown whose meaning depends on type: lane change period for traffic, hold time in police
     * state 4 and escape time in state 5.
     */
    private int stateTimer;
    /**
     * -1 means idle; it counts down only while flag 128 is set and the car is neither spinning nor
     * recovering, and a negative value triggers the next choice.
     */
    private int decisionTimer;
    /**
     * Racer skill from 0 to 65536; computeThresholds blends every AI threshold field by it.
     */
    private int skill;
    private int startBoostTime;
    /**
     * Time during which a racer keeps updating its speed target but skips lane choice: 2000 to
     * 3000 at spawn and 500 after each collision.
     */
    private int reactionDelay;
    /**
     * 0 for no side, 1 to pass at a lower lateral than the blocker, 2 at a higher one, as
     * sideLateral computes them.
     */
    private int passSide;
    private int hitFlashCount;
    private int hitFlashTimer;
    /**
     * Cars in the way, set through setBlockerA and setBlockerB and cleared at the end of every
     * update; lastBlocker lets choosePassLateral keep its side while the nearest blocker stays the
     * same.
     */
    public RaceCar blockerA;
    public RaceCar blockerB;
    private RaceCar lastBlocker;
    private RaceCar passTarget;
    public int hits;
    /**
     * Police damage: hits counts blows and maxHits is the count that knocks the car out;
     * hitCooldown leaves 1000 of time between counted blows.
     */
    public int maxHits;
    private int hitCooldown;
    /**
     * Row of SPIN_KEYS being played, or -1.
     */
    private int spinType;
    private int spinAngle;
    public int pitch;
    public int roll;
    public int heightOffset;
    private int spinTime;
    /**
     * Speed lost per unit step while spinning, chosen by hit from the kind; spinBrakeStart and
     * spinBrakeEnd add a further brake to 0 between those spin times, an end of -1 meaning none.
     */
    private int spinDecel;
    private int spinBrakeStart;
    private int spinBrakeEnd;
    /**
     * 0 mirrors keyframed yaw, roll and drift so the same row spins either way.
     */
    private int spinSide;
    private int swayAngle;
    /**
     * Sway velocity for cars with flag 8388608; updateSway adds it to swayAngle and decays it to
     * 0.
     */
    public int swaySpeed;
    public int steerBase;
    public int steerCurveFactor;
    public int steerInput;
    public int lean;
    /**
     * Visual yaw lag: updateYaw moves yawLag toward a target set by sideways speed, and
     * updateTransform adds it to the drawn yaw only.
     */
    private int targetYawLag;
    private int yawLag;
    /**
     * Lead that police aim to keep over the player in chasePlayer.
     */
    private int passMargin;
    public short tag;
    /**
     * Heading 4 uses it as the yaw angle; updateTransform for cars without flag 1 also subtracts
     * it from the yaw in degrees.
     */
    public int headingOffset;
    public MapMarker marker = new MapMarker();
    /**
     * Thresholds derived from skill by computeThresholds: the behind and ahead pairs bound the
     * gaps in which a racer eases its speed, the factor pairs scale cruiseSpeed, and the margins
     * pull the racing line in from 72089 on curves.
     */
    private int steerRateNormal;
    private int steerRatePass;
    private int minBehind;
    private int maxBehind;
    private int slowFactorMin;
    private int slowFactorMax;
    private int minAhead;
    private int maxAhead;
    private int fastFactorMin;
    private int fastFactorMax;
    private int startAccel;
    private int catchUpFactor;
    private int curveMarginFast;
    private int curveMarginSlow;
    private int cruiseSpeed;
    /**
     * stunCooldown blocks a new racer stun for 10000 after one ends; stunCheckTimer spaces random
     * stun tries by 3000.
     */
    private int stunCooldown;
    private int stunCheckTimer;
    /**
     * Animation player bound to nodes[24] in setNodes; enterState does not reset it, and it stays
     * null for car types that never get one.
     */
    private AnimState anim;
    private static final int[] TRAFFIC_MODELS = {13, 11, 10, 12};
    /**
     * Indexed by the magnitude of a non-zero curvature in effectiveSpeed.
     */
    private static final int[] CURVE_FACTORS = {2621, 5242, 7864, 9830};
    // Keyframes of six values each: duration, pitch, spin angle, roll, lateral drift, height;
    // a single value is the id of an animation to play instead.
    private static final int[][] SPIN_KEYS = {{9096, 0, -8000, -8000, -10000, 0, 4096, 0, -8000, -8000, -10000, 0, 9000, 0,
            -4000, 0, 0, 0, 9000, 0, 0, 4000, 0, 0, 10000, 0, 0, 0, 0, 0},
            {9096, 0, -28000, -12000, -100000, 0, 4096, 0, -28000, -12000, -50000, 0, 9000, 0, -14000, 0, 0, 0, 9000, 0,
            0, 8000, 0, 0, 10000, 0, 0, 0, 0, 0},
            {10096, 0, -38000, -10000, -100000, 0, 10096, 0, -38000, 0, -100000, 0, 15192, 0, -2000, 0, 0, 0, 13768, 0,
            40000, 10000, -50000, 0, 15768, 0, 48000, 10000, 0, 0, 12096, 0, 40000, 10000, 0, 0, 28000, 0, 0, -10000, 0,
            0, 10000, 0, 0, 0, 0, 0}, {21}, {20},
            {4096, 9000, -28000, 0, 0, 0, 9096, 9000, -56000, 0, -90000, 0, 5000, 0, -70000, 0, -70000, 0, 14096, 0,
            -100000, 0, -40000, 0, 5000, 0, -100000, 0, -30000, 0, 50000, 0, -100000, 0, -20000, 0},
            {5096, 5000, 0, 0, 0, 0, 5096, 5000, 0, 0, 0, 0, 10000, 0, 0, 0, 0, 0},
            {4096, 4000, 0, 0, 0, 0, 9096, 4000, 0, 0, 0, 0, 5000, 0, 0, 0, 0, 0, 14096, 0, 0, 0, 0, 0, 5000, 0, 0, 0,
            0, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 14096, 0,
            -30000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 20000, 0, 0, 0, 0, 0},
            {4096, 4000, -28000, 0, 0, 0, 9096, 4000, -56000, 0, -10000, 0, 5000, 0, -60000, 0, -10000, 0, 14096, 0,
            -60000, 0, -10000, 0, 5000, 0, -30000, 0, -10000, 0, 100000, 0, 0, 0, 0, 0},
            {20000, 100000, -50000, 0, 0, 25000, 1000, 100000, -50000, 0, -20000, 25000, 20000, 100000, -50000, 0,
            -20000, 0}, {16}, {18}};
    /**
     * Police marker blink: cycles down from 300, and updateMarker uses the first colour below 150.
     */
    private int flashTimer;
    /**
     * Race standing, 0 for the leader, as sortStandings assigns it.
     */
    public int standing;
    public int totalTime;
    public int bodyTilt;
    public int displayMode;
    public int[] baseStats;
    public int engineTuning;
    public int steerTuning;
    public int brakeTuning;
    /**
     * Plain booleans kept outside the flags bitfield; enterState resets finished only.
     */
    private boolean finished;
    private boolean drafting;
    private boolean handbrake;
    private boolean colliding;

    /**
     * True when any bit of mask is set.
     */
    public final boolean hasFlag(int mask) {
        if ((flags & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * True only when every bit of mask is clear, so lacksFlag(786432) needs both spin and recovery
     * off.
     */
    private boolean lacksFlag(int mask) {
        if ((flags & mask) == 0) {
            return true;
        }
        return false;
    }

    public final void setFlag(int mask) {
        flags |= mask;
    }

    public final void clearFlag(int mask) {
        flags &= ~mask;
    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean on) {
        finished = on;
    }

    public final boolean isDrafting() {
        return drafting;
    }

    public final void setDrafting(boolean on) {
        drafting = on;
    }

    public final void setHandbrake(boolean on) {
        handbrake = on;
    }

    public final void setColliding(boolean on) {
        colliding = on;
    }

    /**
     * 655 is 1% of 65536.
     */
    public final boolean isNearlyStopped() {
        return Math.abs(speed) < 655;
    }

    /**
     * Creates the animation player only for the player, on-road cars and flag 4 cars, posing
     * nodes[24]; enterState must run first to set type and flags, and spin rows of one value and
     * playAnim need this player.
     */
    public final void setNodes(Node[] nodes) {
        this.nodes = nodes;
        if (isOnRoad() || isPlayer() || hasFlag(4)) {
            anim = GameCanvas.getInstance().hud.createAnim();
            anim.target = this.nodes[24];
            anim.setPose(0);
        }
    }

    public final void setVisible(boolean on) {
        if (on) {
            setFlag(64);
            return;
        }
        clearFlag(64);
    }

    public final boolean isVisible() {
        return hasFlag(64);
    }

    public final int getX() {
        return position[0];
    }

    public final int getY() {
        return position[1];
    }

    public final int getZ() {
        return position[2];
    }

    public final int getDirectionX() {
        return direction[0];
    }

    public final int getDirectionZ() {
        return direction[2];
    }

    /**
     * Flag 512 is the player's throttle in updateSpeed; police state 2 also sets it.
     */
    public final void setAccelerating(boolean on) {
        if (on) {
            setFlag(512);
            return;
        }
        clearFlag(512);
    }

    public final void setBraking(boolean on) {
        if (on) {
            setFlag(1024);
            return;
        }
        clearFlag(1024);
    }

    public final boolean isBraking() {
        return hasFlag(1024);
    }

    /**
     * lap starts at -1 after enterState, so the first call makes it 0.
     */
    public final void nextLap() {
        lap++;
    }

    /**
     * Sets bit 0x8000000, which enterState gives to type 5 before it becomes a type 4 police car.
     */
    public final void setMarked() {
        flags |= 0x8000000;
    }

    public final void setTimerPaused(boolean on) {
        if (on) {
            setFlag(16384);
            return;
        }
        clearFlag(16384);
    }

    public final boolean isTimerPaused() {
        return hasFlag(16384);
    }

    /**
     * The distance field with its sign flipped.
     */
    public final int distanceAhead() {
        return -distance;
    }

    public final int lateralToPlayer() {
        return lateralGapTo(player);
    }

    /**
     * Positive when other sits at a higher lateral than this car.
     */
    public final int lateralGapTo(RaceCar other) {
        return other.lateral - this.lateral;
    }

    public final boolean isOffTrack() {
        return hasFlag(131072);
    }

    public final boolean isStunned() {
        return hasFlag(8192);
    }

    /**
     * Turning on needs stunTime above 0 and plays effect 13; turning off, or on with no stun time
     * left, goes through clearStunned, which refills stunTime to 196608.
     */
    public final void setStunnedState(boolean on) {
        if (on && stunTime > 0) {
            setStunned();
            scene.canvas.playEffect(13);
            return;
        }
        clearStunned();
    }

    public final void setSteeringLocked(boolean on) {
        if (on) {
            setFlag(65536);
            return;
        }
        clearFlag(65536);
    }

    public final void resetLean() {
        lean = 0;
    }

    /**
     * Clamps to 0..65536 and recomputes thresholds; enterState zeroes skill without recomputing,
     * so a racer keeps the previous life's thresholds until this runs.
     */
    public final void setSkill(int value) {
        skill = value;
        skill = Math.max(0, skill);
        skill = Math.min(skill, 65536);
        computeThresholds();
    }

    /**
     * Width and length come from the model, so they are refreshed here.
     */
    public final void setModelId(int modelId) {
        this.modelId = modelId;
        resolveLaneOffsets();
    }

    public final boolean isPlayer() {
        if (type == 0) {
            return true;
        }
        return false;
    }

    public final boolean isOnRoad() {
        if (!isPlayer() && !hasFlag(8)) {
            return false;
        }
        return true;
    }

    /**
     * True for types 6, 7 and 10, the same three that use the alert and blink counters.
     */
    public static final boolean onTrack(int carType) {
        if (carType != 6 && carType != 10 && carType != 7) {
            return false;
        }
        return true;
    }

    /**
     * At the top gear's upper speed this gives 65536; at half that speed, 32768.
     */
    public final int speedRatio() {
        return MathUtil.mul(speed, speedScale);
    }

    public final boolean isSpinning() {
        return hasFlag(262144);
    }

    /**
     * Starts inactive with type -1 and takes its track handle once; enterState readies it for use.
     */
    public RaceCar(RaceScene scene) {
        slot = 0;
        this.scene = scene;
        type = -1;
        state = 0;
        stateTime = 0;
        lifeTime = 0;
        attachedAnim = null;
        nodes = null;
        track = scene.track;
        trackHandle = track.addCar();
        position = new int[3];
        direction = new int[3];
    }

    /**
     * Reuses this pooled car for a new type and resets the per-life fields. skill thresholds,
     * stunCooldown, stunCheckTimer, hitFlashTimer and blockerB keep values from the previous life.
     * An unknown type returns false; flags are already 0 by then, so that despawn changes no scene
     * counter.
     */
    public final boolean enterState(int newType) {
        GameCanvas game = GameCanvas.getInstance();
        type = newType;
        state = 0;
        stateTime = 0;
        lifeTime = 0;
        nodes = null;
        modelId = -1;
        width = 0;
        length = 0;
        speed = 0;
        targetSpeed = 0;
        acceleration = 0;
        // Defaults before the type switch: brakeDecel -1 means no braking in progress, and
        // stunTime starts at 196608 as clearStunned restores it.
        brakeStart = 393216;
        brakeDecel = -1;
        brakeRamp = 65536;
        stunTime = 196608;
        speedScale = 0;
        heading = 0;
        trackPos = 0;
        lateral = 0;
        targetLateral = 0;
        lateralSpeed = 0;
        steerRate = 65536;
        lateralImpulse = 0;
        minLateral = 0;
        maxLateral = 0;
        prevLateral = 0;
        gear = 0;
        gearCount = 1;
        gearAccel = null;
        gearDownSpeeds = null;
        gearUpSpeeds = null;
        gearDownSpeed = 0;
        gearUpSpeed = 0;
        shiftDelay = 0;
        driveTime = 0;
        score = 0;
        lap = -1;
        totalTime = 0;
        finished = false;
        combo = 0;
        distance = 0;
        flags = 0;
        stateTimer = 0;
        decisionTimer = -1;
        skill = 0;
        passSide = 0;
        blockerA = null;
        passTarget = null;
        hits = 0;
        maxHits = 0;
        hitCooldown = 0;
        spinType = -1;
        spinAngle = 0;
        pitch = 0;
        roll = 0;
        heightOffset = 0;
        spinTime = 0;
        spinBrakeStart = 0;
        spinBrakeEnd = 0;
        spinSide = 0;
        swayAngle = 0;
        swaySpeed = 0;
        lean = 0;
        steerBase = 0;
        steerCurveFactor = 0;
        steerInput = 0;
        targetYawLag = 0;
        yawLag = 0;
        passMargin = 0;
        tag = -1;
        headingOffset = 0;
        startBoostTime = 0;
        resetLateralLimits();
        // Chasers read player.speed, so scene.player must be set before a type 1 car spawns. The
        // player points its own player field at itself.
        this.player = scene.player;
        switch (newType) {
            case 0:
                setFlag(65);
                modelId = game.carModel;
                this.player = this;
                break;
            // Chaser: a model from the player's model class, the random index running 0 to
            // classSize - 2 with the player's model also passed to pickModel; it starts 40960
            // faster than the player.
            case 1:
                {
                    int carModel = game.carModel;
                    short modelClass = game.modelClass(carModel);
                    int classSize = game.classSize(modelClass);
                    modelId = game.pickModel(modelClass, game.randomInt(0, classSize - 2), carModel);
                    setFlag(137);
                    targetSpeed = player.speed + 40960;
                    speed = player.speed + 40960;
                    break;
                }
            case 2:
                break;
            // AI racer: flags 256 | 128 | 8 | 1 with a start boost of 2000, a reaction delay of
            // 2000 to 3000 and twice the default brakeStart.
            case 3:
                reactionDelay = game.randomInt(2000, 3000);
                setFlag(393);
                lateral = -45875;
                steerRate = 72089;
                startBoostTime = 2000;
                brakeStart = brakeStart << 1;
                break;
            // Type 5 becomes a marked type 4 and falls through to the police setup.
            case 5:
                type = 4;
                setMarked();
            // Police: flags 128 | 64 | 4 | 1 and four hits to knock out; setState(2) makes it
            // cruise at 409600 in lane 45875.
            case 4:
                modelId = 8;
                setFlag(197);
                lateral = 45875;
                targetLateral = 45875;
                steerRate = 91750;
                maxHits = 4;
                brakeStart = 425984;
                chaseBrakeStart = MathUtil.lerp(19660, 327680, 0);
                chaseBrakeRamp = MathUtil.lerp(0, 32767, 0);
                setState((short) 2);
                break;
            // Forward traffic at 409600 in lane 45875, flags 8388608 | 128 | 2 | 1, with a slow
            // steerRate of 13107.
            case 6:
                modelId = randomTrafficModel();
                setFlag(8388739);
                targetSpeed = 409600;
                speed = 409600;
                gearUpSpeed = 409600;
                acceleration = 40960;
                lateral = 45875;
                targetLateral = lateral;
                steerRate = 13107;
                stateTimer = 3000;
                brakeStart = 327680;
                brakeRamp = 524288;
                break;
            // Oncoming traffic: heading 1 makes advance move it backward along the track, and it
            // starts at 20480 on the negative side.
            case 7:
                modelId = randomTrafficModel();
                setFlag(8388739);
                targetSpeed = 20480;
                speed = 20480;
                gearUpSpeed = 409600;
                acceleration = 40960;
                heading = 1;
                lateral = -45875;
                targetLateral = lateral;
                lateralSpeed = 13107;
                stateTimer = 3000;
                break;
            // Parked types 8 and 9 lack flag 128, so they never steer; type 9 faces the other way.
            case 8:
                modelId = randomTrafficModel();
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                gearUpSpeed = 0;
                acceleration = 0;
                brakeStart = 327680;
                brakeRamp = 524288;
                break;
            case 9:
                modelId = randomTrafficModel();
                setFlag(8388611);
                targetSpeed = 0;
                speed = 0;
                gearUpSpeed = 0;
                acceleration = 0;
                heading = 1;
                brakeStart = 327680;
                brakeRamp = 524288;
                break;
            // Sideways obstacle: heading 3 with a random lateralSpeed; advance does not move it
            // along the track, and updateDrift slides it across instead.
            case 10:
                modelId = randomTrafficModel();
                setFlag(8388739);
                lateralSpeed = scene.canvas.randomInt(131072, 196608);
                heading = 3;
                break;
            // Props: stopped, with flag 16 so a keyframed spin despawns them when it ends.
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 35:
            case 39:
                speed = 0;
                setFlag(16);
                break;
            // Flag 4194304 keeps canBeHit false.
            case 34:
                setFlag(4194304);
                break;
            default:
                despawn();
                return false;
        }
        // Needs heading, which the cases above set.
        resolveLaneOffsets();
        // Each active car holds at most one scene counter: alert for types 6 and 7, blink for 10,
        // hold for other on-road cars; despawn picks the counter again from type and flag 8, so
        // both must match what was set here.
        if (type != 6 && type != 7) {
            if (type == 10) {
                scene.incrementBlinkCount();
            } else if (isOnRoad()) {
                scene.incrementHoldCount();
            }
        } else {
            scene.incrementAlertCount();
        }
        return true;
    }

    /**
     * Headings 0 and 1 lie along the track and take the model length as length; other headings are
     * turned sideways and swap the two. Call this after heading is set. With modelId -1, both
     * values stay as they were.
     */
    private final void resolveLaneOffsets() {
        GameCanvas canvas = this.scene.canvas;
        if (modelId != -1) {
            if (heading == 1 || heading == 0) {
                length = canvas.modelLength(modelId);
                width = canvas.modelWidth(modelId);
                return;
            }
            length = canvas.modelWidth(modelId);
            width = canvas.modelLength(modelId);
        }
    }

    /**
     * Clears the bits of 67446272, that is 67108864, 262144, 65536, 8192, 1024 and 512, so the
     * animation replaces any spin, stun, steering lock, brake or throttle.
     */
    public final void playAnim(int animId, int animFlags) {
        clearFlag(67446272);
        anim.playRate = animFlags;
        anim.play(animId, true, false);
    }

    /**
     * Plays the car's own animation; while a key's flags ask for it, speed follows the key and the
     * car is moved along the track here in addition to the move update makes.
     */
    public final void updateAnim(int dt) {
        AnimState anim = this.anim;
        if (anim != null && anim.isPlaying()) {
            anim.update(dt);
            int animId = anim.animId;
            if (!anim.isPlaying()) {
                // Animations 24, 22, 30 and 32 keep their last pose; others return to pose 0.
                if (animId != 24 && animId != 22 && animId != 30 && animId != 32) {
                    anim.setPose(0);
                }
                // A flag 4 car leaves the race after animation 16 or 18, the one-value SPIN_KEYS
                // rows used by hit kinds 11 and 12.
                if (hasFlag(4) && (animId == 16 || animId == 18)) {
                    despawn();
                    return;
                }
            } else {
                boolean showEffect = false;
                int key = anim.currentKey();
                if (key != -1) {
                    EffectFactory pool = GameCanvas.getInstance().hud;
                    int keyFlags = pool.keyFlags(animId, key);
                    // Bits 0x30 ramp speed linearly across the key: bit 8 starts it at 163840
                    // instead of 327680, bit 0x10 ends it at 0 instead of 614400. With both,
                    // halfway through the key speed is 163840 - 81920 = 81920.
                    if ((keyFlags & 0x30) != 0) {
                        int fromSpeed = (keyFlags & 8) != 0 ? 163840 : 327680;
                        int toSpeed = (keyFlags & 0x10) != 0 ? 0 : 614400;
                        int range = toSpeed - fromSpeed;
                        int time = anim.elapsed();
                        int keyStart = pool.keyStart(animId, key);
                        speed = Math.max(0, fromSpeed + (time - keyStart) * range / (pool.keyEnd(animId, key) - keyStart));
                    } else if ((keyFlags & 8) != 0) {
                        speed = 163840;
                    }
                    // Bits 8, 0x10 or 0x20 also move the car and turn its wheels.
                    if ((keyFlags & 0x38) != 0) {
                        advance(dt);
                        spinWheels(dt);
                    }
                    // Bit 0x40 of the current key shows nodes 16 and 17; when no key is current
                    // they are hidden.
                    showEffect = (anim.currentFlags() & 0x40) != 0;
                }
                Node[] nodes = this.nodes;
                if (nodes[16] != null) {
                    nodes[16].setRenderingEnable(showEffect);
                    nodes[17].setRenderingEnable(showEffect);
                }
            }
        }
    }

    private final void updateSway(int dt) {
        // The step scales with swaySpeed over a full turn, so swayAngle moves in the direction of
        // swaySpeed while swaySpeed shrinks by the same step and stops at 0 instead of crossing
        // it.
        int rate = MathUtil.mul(823550, MathUtil.div(swaySpeed, MathUtil.FULL_TURN));
        int step = MathUtil.mul(rate, dt << 6);
        swayAngle += step;
        if (swaySpeed > 0) {
            swaySpeed -= step;
            if (swaySpeed < 0) {
                swaySpeed = 0;
                return;
            }
        } else {
            swaySpeed -= step;
            if (swaySpeed > 0) {
                swaySpeed = 0;
            }
        }
    }

    public static final int randomTrafficModel() {
        int index = GameCanvas.getInstance().randomInt(0, TRAFFIC_MODELS.length - 1);
        return TRAFFIC_MODELS[index];
    }

    private final void updateYaw(int dt) {
        int step = dt << 6;
        // The target lag is proportional to sideways speed over steerRate, with the opposite sign;
        // yawLag then moves toward it by 32768 per unit step and stops on it.
        targetYawLag = -MathUtil.mul(12868, MathUtil.div(lateralSpeed + lateralImpulse, steerRate));
        int delta = MathUtil.mul(32768, step);
        if (targetYawLag < yawLag) {
            yawLag -= delta;
            if (yawLag < targetYawLag) {
                yawLag = targetYawLag;
                return;
            }
        } else {
            yawLag += delta;
            if (yawLag > targetYawLag) {
                yawLag = targetYawLag;
            }
        }
    }

    /**
     * Base yaw for the heading; heading 4 uses headingOffset and any other heading gives 0.
     */
    public final int headingAngle() {
        switch (heading) {
            case 0:
                return 0;
            case 1:
                return MathUtil.HALF_TURN;
            case 2:
                return 102944;
            case 3:
                return 308831;
            case 4:
                return headingOffset;
            default:
                return 0;
        }
    }

    /**
     * Sets both lateral and targetLateral so the car does not steer away from the new spot.
     */
    public final void placeAt(int trackPosition, int lateral) {
        track.setPosition(trackHandle, trackPosition);
        this.lateral = lateral;
        targetLateral = lateral;
    }

    /**
     * Uses the magnitude of the signed spinAngle: between 51472 and 102944, or 257359 and 308831,
     * the car reports its length as its width, and footprintLength does the reverse.
     */
    private int footprintWidth() {
        int abs = Math.abs(spinAngle);
        if (abs > 51472 && abs < 102944 || abs > 257359 && abs < 308831) {
            return length;
        }
        return width;
    }

    /**
     * Doubled extent across the track of the box turned by yawOffset, plus the scene's yaw for the
     * player, shrunk by 55705 once the angle passes 6553. Halving and doubling drop the lowest bit
     * of the result.
     */
    public final int boundingWidth() {
        int halfWidth = width >> 1;
        int halfLength = length >> 1;
        int angle = yawOffset();
        if (isPlayer()) {
            angle += scene.yawOffset;
        }
        int abs = Math.abs(angle);
        int scale = 65536;
        if (abs > 6553) {
            scale = 55705;
        }
        int cos = MathUtil.cos(abs);
        int sin = MathUtil.sin(abs);
        int extent = MathUtil.mul(MathUtil.mul(halfWidth, cos) + MathUtil.mul(halfLength, sin), scale);
        return Math.abs(extent) << 1;
    }

    public final int footprintLength() {
        int abs = Math.abs(spinAngle);
        if (abs > 51472 && abs < 102944 || abs > 257359 && abs < 308831) {
            return width;
        }
        return length;
    }

    /**
     * Same projection along the track, without the 55705 shrink.
     */
    public final int boundingLength() {
        int halfWidth = width >> 1;
        int halfLength = length >> 1;
        int angle = yawOffset();
        if (isPlayer()) {
            angle += scene.yawOffset;
        }
        int abs = Math.abs(angle);
        int sin = MathUtil.sin(abs);
        int cos = MathUtil.cos(abs);
        int extent = -MathUtil.mul(halfWidth, sin) + MathUtil.mul(halfLength, cos);
        return Math.abs(extent) << 1;
    }

    /**
     * AI car moving forward on the track faster than 368640; update uses it to start a scene run.
     */
    private boolean isFastRacer() {
        if (hasFlag(1) && type != 0 && speed > 368640 && heading == 0) {
            return true;
        }
        return false;
    }

    /**
     * Releases the same scene counter that enterState took, so it must run before type is reset.
     * Clearing nodes turns updateTransform into a no-op.
     */
    public final void despawn() {
        if (attachedAnim != null) {
            attachedAnim.finish(0);
        }
        if (type != 6 && type != 7) {
            if (type == 10) {
                scene.decrementBlinkCount();
            } else if (isOnRoad()) {
                scene.decrementHoldCount();
            }
        } else {
            scene.decrementAlertCount();
        }
        // type -1 makes isActive false, so update and the pool see the car as free.
        type = -1;
        state = 0;
        clearFlag(64);
        scene.detachVehicle(this);
        nodes = null;
    }

    public final boolean isActive() {
        if (type != -1) {
            return true;
        }
        return false;
    }

    public final void resetBlink() {
        blinkTime = 0;
        setVisible(true);
    }

    /**
     * Type logic runs before updateMotion because it sets the targets that updateMotion eases
     * toward, and every step after the type switch is skipped if that logic despawned the car.
     */
    public final void update(int dt) {
        if (type == 0) {
            distance = 0;
        } else {
            // The player's distance is 0; others measure from the player through
            // player.trackDistanceTo.
            distance = player.trackDistanceTo(this);
        }
        updateAnim(dt);
        advance(dt);
        lifeTime += dt;
        stateTime += dt;
        if (blinkTime > 0) {
            setVisible(blinkTime % 360 > 180);
            blinkTime -= dt;
            if (blinkTime <= 0) {
                blinkTime = 0;
                setVisible(true);
            }
        }
        if (attachedAnim != null) {
            attachedAnim.update(dt);
        }
        switch (type) {
            case 0:
                updatePlayer(dt);
                break;
            case 1:
                updateChaser(dt);
                updateYaw(dt);
                break;
            case 3:
                updateRacerAi(dt);
                updateYaw(dt);
                // Racers with skill under 26214 get no random stuns while the game restricts
                // boosts.
                if (skill < 26214 && scene.canvas.boostsRestricted()) {
                    break;
                }
                updateStun(dt);
                break;
            case 4:
                // During knockout kinds 11 and 12 the police AI stops, leaving the animation in
                // charge.
                if (spinType != 11 && spinType != 12) {
                    updatePolice(dt);
                    updateYaw(dt);
                }
                break;
            case 6:
            case 7:
                updateTraffic(dt);
                break;
            case 10:
                updateDrift(dt);
                break;
            case 34:
                // Type 34 relies on attachedAnim being set and despawns once it stops playing.
                if (!attachedAnim.isPlaying()) {
                    attachedAnim = null;
                    nodes = null;
                    despawn();
                }
                heightOffset = 6553;
                break;
            default:
                break;
        }
        if (!isActive()) {
            return;
        }
        if (hasFlag(128) && isSteady() && decisionTimer > -1) {
            decisionTimer -= dt;
        }
        updateMotion(dt);
        updateSpin(dt);
        if (hitFlashTimer > 0) {
            updateHitFlash(dt);
        }
        // Sway runs only for cars with flag 8388608.
        if (hasFlag(8388608) && swaySpeed != 0) {
            updateSway(dt);
        }
        if (isPlayer()) {
            updatePlayerLean(dt);
        }
        // onPassed fires for a fast, forward-facing AI car whose distance lies between 0 and
        // 262144 and that is within 26214 laterally of the player. It does not fire while the
        // player spins or the scene is locked.
        if (!scene.isRunning() && !player.hasFlag(262144) && isFastRacer()) {
            int ahead = distance;
            int abs = Math.abs(lateralToPlayer());
            if (ahead > 0 && ahead < 262144 && abs < 26214) {
                scene.startRun(this);
            }
        }
        // Flag 2 cars despawn when the distance field is over 1245184 or below -458752 for type 6
        // and -262144 for others; parked types 8 and 9 drop only on the lower bound.
        if (hasFlag(2)) {
            int ahead = distance;
            int limit = type == 6 ? -458752 : -262144;
            if (type != 8 && type != 9) {
                if (ahead > 1245184 || ahead < limit) {
                    despawn();
                    return;
                }
            } else if (ahead < limit) {
                despawn();
                return;
            }
        }
        if (hasFlag(1)) {
            spinWheels(dt);
        }
        // Blockers last one update; they must be set again before the next update for the passing
        // logic to see them.
        clearBlockers();
    }

    private void spinWheels(int dt) {
        // Wheel angle grows with speed scaled by 13107 and by dt << 16, then wraps.
        wheelAngle = MathUtil.wrapAngle(wheelAngle + MathUtil.mul(MathUtil.mul(speed, 13107), dt << 16));
        GameCanvas.rotateWheels(wheelAngle, nodes);
    }

    /**
     * Player lean: the target comes from the curve's magnitude, steerCurveFactor and steerBase,
     * scaled by speedRatio with the sign opposite to the curve's, plus steerInput for key 1 or
     * minus it for key 2; at speed 0 it is 0.
     */
    private final void updatePlayerLean(int dt) {
        int step = dt << 6;
        int input = steerInput;
        int curve = curvature();
        boolean left = this.scene.isKeyPressed(1);
        boolean right = this.scene.isKeyPressed(2);
        int target = 0;
        int current = lean;
        if (speed > 0) {
            if (curve != 0) {
                target = MathUtil.mul(-(MathUtil.mul(Math.abs(curve) << 16, steerCurveFactor) + steerBase), speedRatio());
                if (curve < 0) {
                    target = -target;
                }
            }
            if (left) {
                target += input;
            } else if (right) {
                target -= input;
            }
        }
        int rate;
        // Moving toward a non-zero target uses the fast rate 19660; overshooting it or easing back
        // to 0 uses 6553.
        if (target > 0 && current > target || target < 0 && current < target) {
            rate = 6553;
        } else if (target != 0) {
            rate = 19660;
        } else {
            rate = 6553;
        }
        int delta = MathUtil.mul(rate, step);
        if (target > current) {
            current += delta;
        } else if (target < current) {
            current -= delta;
        }
        // A fast approach stops on the target; when easing to 0, a step that crosses zero, found
        // by comparing with the previous lean, snaps to 0.
        if (rate != 6553 && (target > 0 && current > target || target < 0 && current < target)) {
            current = target;
        } else if (rate == 6553 && target == 0 && (current > 0 && lean < 0 || current < 0 && lean > 0)) {
            current = 0;
        }
        lean = current;
    }

    /**
     * Each threshold blends between two values by skill; maxAhead, curveMarginFast,
     * curveMarginSlow and startAccel fall as skill rises, while fastFactorMin and fastFactorMax
     * are equal at both ends.
     */
    private final void computeThresholds() {
        int level = skill;
        steerRateNormal = MathUtil.lerp(26214, 65536, level);
        steerRatePass = MathUtil.lerp(78643, 131072, level);
        minBehind = MathUtil.lerp(65536, 294912, level);
        maxBehind = MathUtil.lerp(1310720, 1900544, level);
        slowFactorMin = MathUtil.lerp(58982, 63569, level);
        slowFactorMax = MathUtil.lerp(55705, 57671, level);
        minAhead = MathUtil.lerp(393216, 498073, level);
        maxAhead = MathUtil.lerp(1966080, 655360, level);
        fastFactorMin = MathUtil.lerp(66191, 66191, level);
        fastFactorMax = MathUtil.lerp(77987, 77987, level);
        startAccel = MathUtil.lerp(104857, 99614, level);
        catchUpFactor = MathUtil.lerp(65536, 68812, level);
        curveMarginFast = MathUtil.lerp(52428, 6553, level);
        curveMarginSlow = MathUtil.lerp(91750, 26214, level);
        cruiseSpeed = MathUtil.lerp(516096, 786432, level);
    }

    private final void updateRacerAi(int dt) {
        GameCanvas game = GameCanvas.getInstance();
        int gap = distanceAhead();
        int abs = Math.abs(gap);
        // near covers a gap inside minAhead on the positive side or minBehind on the negative
        // side, and in scene mode 6 any negative gap; there closeness is 0, elsewhere it grows
        // with the gap between the min and max bounds.
        boolean near = gap > 0 && abs < minAhead || gap < 0 && abs < minBehind || scene.mode == 6 && gap < 0;
        int closeness;
        if (near) {
            closeness = 0;
        } else if (gap > 0) {
            closeness = MathUtil.fraction(minAhead, maxAhead, abs);
        } else {
            closeness = MathUtil.fraction(minBehind, maxBehind, abs);
        }
        int lateralGap = Math.abs(lateralToPlayer());
        targetSpeed = cruiseSpeed;
        if (startBoostTime > 0) {
            startBoostTime -= dt;
            if (startBoostTime <= 0) {
                clearFlag(256);
            }
        }
        // Away from the player cruiseSpeed is scaled by a fast factor above 65536 for a positive
        // gap or a slow factor below it for a negative one; with fastFactorMin 66191 a car near
        // the bound runs about 1% over cruise.
        if (!near) {
            int base = targetSpeed;
            int factor;
            if (gap > 0) {
                factor = MathUtil.lerp(fastFactorMin, fastFactorMax, closeness);
            } else {
                factor = MathUtil.lerp(slowFactorMin, slowFactorMax, closeness);
            }
            targetSpeed = MathUtil.mul(base, factor);
        } else if (gap > 0 && !player.isStunned() && skill >= 6553 && lacksFlag(32768) && lateralGap > 32768) {
            targetSpeed = MathUtil.mul(targetSpeed, catchUpFactor);
        }
        // While the reaction delay runs, speed targets update but the lane target keeps its old
        // value.
        if (reactionDelay > 0) {
            reactionDelay -= dt;
            return;
        }
        int curve = curvature();
        int margin = 0;
        if (curve != 0) {
            // mid lies halfway between the two margins; with a negative gap the margin moves
            // toward curveMarginSlow, otherwise toward curveMarginFast, by closeness.
            int mid = curveMarginFast + (curveMarginSlow - curveMarginFast >> 1);
            if (gap < 0) {
                margin = MathUtil.lerp(mid, curveMarginSlow, closeness);
            } else {
                margin = MathUtil.lerp(mid, curveMarginFast, closeness);
            }
        }
        // Curves pull the racer toward 72089 on the curve's side, less the margin; straights pick
        // a random lane within ±39321 and keep it until decisionTimer, set to 1000 to 4000, runs
        // out.
        if (curve > 0) {
            clearFlag(33554432);
            targetLateral = 72089 - margin;
        } else if (curve < 0) {
            clearFlag(33554432);
            targetLateral = -72089 + margin;
        } else {
            if (!hasFlag(33554432) || decisionTimer < 0) {
                wanderLateral = game.randomInt(-39321, 39321);
                setFlag(33554432);
                decisionTimer = game.randomInt(1000, 4000);
            }
            targetLateral = wanderLateral;
        }
        steerRate = steerRateNormal;
        clearFlag(1024);
        // Within 196608 of a blocker, the pass lane wins only if it lies further toward the pass
        // side than the current target, and then the quicker steerRatePass applies.
        if (hasFlag(32768) && gap < 196608) {
            int passLateral = choosePassLateral();
            if (passSide == 1 && targetLateral > passLateral || passSide == 2 && targetLateral < passLateral) {
                targetLateral = passLateral;
                steerRate = steerRatePass;
            }
        }
    }

    /**
     * Racer stun: while stunned, nodes 14 and 15 animate with the scene's effect frame and
     * stunTime, set to 4000, counts down by dt; afterward a 10000 cooldown runs, then every 3000 a
     * 10% roll may stun again while the distance field lies between 0 and 262144 or is negative.
     */
    private final void updateStun(int dt) {
        if (hasFlag(8192)) {
            int time = scene.getEffectFrame();
            nodes[14].animate(time);
            nodes[15].animate(time);
            stunTime -= dt;
            if (stunTime <= 0) {
                hideStunEffect();
            }
            return;
        }
        if (stunCooldown <= 0) {
            int ahead = -distance;
            if (ahead < 0 && ahead > -262144 || ahead > 0) {
                if (stunCheckTimer <= 0) {
                    if (GameCanvas.getInstance().randomInt(0, 99) < 10) {
                        showStunEffect();
                        return;
                    }
                    stunCheckTimer = 3000;
                    return;
                }
                stunCheckTimer -= dt;
            }
            return;
        }
        stunCooldown -= dt;
    }

    private final void showStunEffect() {
        nodes[13].setRenderingEnable(true);
        setFlag(8192);
        stunTime = 4000;
    }

    private final void hideStunEffect() {
        nodes[13].setRenderingEnable(false);
        clearFlag(8192);
        stunCooldown = 10000;
    }

    /**
     * Chaser gear: the lowest gear whose upper speed exceeds the current speed, or the top gear.
     */
    private final void updateChaser(int dt) {
        int playerSpeed = player.speed;
        if (state != 6) {
            int index;
            for (index = 0; index < gearCount; index++) {
                if (gearTopSpeed(index) > this.speed) {
                    setGear(index);
                    break;
                }
            }
            if (index == gearCount) {
                setGear(gearCount - 1);
            }
            // lead shifts distanceAhead by 262144. A positive lead blends from the player's speed
            // toward 40960 over it across the first 131072: a lead of 65536 gives a blend of
            // 32768, so the player's speed plus 20480. A lead at or below 0 aims 40960 under the
            // player, and 634880 caps every target.
            int lead = distanceAhead() + 262144;
            if (lead > 0) {
                targetSpeed = MathUtil.lerp(playerSpeed, playerSpeed + 40960, MathUtil.div(Math.min(lead, 131072), 131072));
            } else {
                targetSpeed = playerSpeed - 40960;
            }
            targetSpeed = Math.min(targetSpeed, 634880);
        } else {
            // After markFinished the chaser aims 81920 below the player's speed and despawns once
            // distanceAhead passes 196608.
            targetSpeed = playerSpeed - 81920;
            if (distanceAhead() > 196608) {
                despawn();
                return;
            }
        }
        // Lane 19661 unless passing; passSide resets when no blocker is set.
        targetLateral = 19661;
        clearFlag(1024);
        if (hasFlag(32768)) {
            int passLateral = choosePassLateral();
            if (passSide == 1 && targetLateral > passLateral || passSide == 2 && targetLateral < passLateral) {
                targetLateral = passLateral;
            }
            return;
        }
        passSide = 0;
    }

    public final void markFinished() {
        setState((short) 6);
    }

    /**
     * Each 300 of time adds one flash; the timer is re-armed until 4 flashes, then left at or
     * below 0, which ends the flashing in update and drawDamage.
     */
    private final void updateHitFlash(int dt) {
        hitFlashTimer -= dt;
        if (hitFlashTimer <= 0) {
            hitFlashCount++;
            if (hitFlashCount < 4) {
                hitFlashTimer += 300;
            }
        }
    }

    /**
     * Slides across the track at lateralSpeed, toward higher lateral for heading 3 and lower
     * otherwise, and lives for 2500.
     */
    private final void updateDrift(int dt) {
        int step = dt << 6;
        if (heading == 3) {
            lateral += MathUtil.mul(lateralSpeed, step);
        } else {
            lateral -= MathUtil.mul(lateralSpeed, step);
        }
        if (lifeTime > 2500) {
            despawn();
        }
    }

    private final boolean isSteady() {
        return lacksFlag(786432);
    }

    /**
     * Only flag 1 cars change speed and lane here; type 10 moves in updateDrift instead.
     */
    private void updateMotion(int dt) {
        if (hasFlag(1) && type != 10) {
            updateSpeed(dt);
            updateLateral(dt);
        }
    }

    /**
     * The player follows throttle and brake up to the gear's upper speed; other cars ease toward
     * targetSpeed.
     */
    private void updateSpeed(int dt) {
        int step = dt << 6;
        if (isPlayer()) {
            int accel = acceleration;
            int topSpeed = gearUpSpeed;
            // A stunned player gets 3 times the acceleration and 1.2 times the top speed (78643),
            // both scaled by stunFactor unless the scene auto-scrolls; a finishing player gets the
            // same without stunFactor.
            if (hasFlag(8192)) {
                if (scene.autoScroll) {
                    accel = MathUtil.mul(acceleration, 196608);
                    topSpeed = MathUtil.mul(topSpeed, 78643);
                } else {
                    int level = GameCanvas.getInstance().stunFactor;
                    int factor = MathUtil.mul(196608, level);
                    accel = MathUtil.mul(acceleration, factor);
                    topSpeed = MathUtil.mul(topSpeed, MathUtil.mul(78643, level));
                }
            } else if (scene.isFinishing()) {
                accel = MathUtil.mul(acceleration, 196608);
                topSpeed = MathUtil.mul(topSpeed, 78643);
            }
            if (hasFlag(1024)) {
                if (brakeDecel == -1) {
                    brakeDecel = brakeStart;
                }
                // With dt 16 the step is 1024: brakeDecel grows by brakeRamp / 64 each frame and
                // speed drops by brakeDecel / 64.
                brakeDecel += MathUtil.mul(brakeRamp, step);
                speed -= MathUtil.mul(brakeDecel, step);
                if (speed < 0) {
                    speed = 0;
                }
            } else if (hasFlag(512) && speed < topSpeed) {
                speed += MathUtil.mul(accel, step);
                if (speed > topSpeed) {
                    speed = topSpeed;
                }
            }
            if (!hasFlag(1024)) {
                brakeDecel = -1;
            }
            // Flag 2048 drags the player down, never below 327680.
            if (hasFlag(2048) && speed > 327680) {
                speed -= MathUtil.mul(131072, step);
                if (speed < 327680) {
                    speed = 327680;
                }
            }
            if (hasFlag(262144)) {
                speed -= MathUtil.mul(spinDecel, step);
                if (speed < 0) {
                    speed = 0;
                }
            }
            // Above the top speed, as after a boost ends, speed falls by 65536 per unit step
            // rather than snapping down.
            if (speed > topSpeed) {
                speed -= MathUtil.mul(65536, step);
            }
        } else {
            int accel = acceleration;
            int topSpeed = targetSpeed;
            // Flag 256 scales acceleration by startAccel; otherwise a stunned AI car gets twice
            // the acceleration and a target 1.1 times higher (72089).
            if (hasFlag(256)) {
                accel = MathUtil.mul(acceleration, startAccel);
            } else if (hasFlag(8192)) {
                topSpeed = MathUtil.mul(targetSpeed, 72089);
                accel = MathUtil.mul(acceleration, 131072);
            }
            // Braking pulls speed toward 0 from either sign without crossing it.
            if (hasFlag(1024)) {
                if (brakeDecel == -1) {
                    brakeDecel = brakeStart;
                }
                brakeDecel += MathUtil.mul(brakeRamp, step);
                if (speed > 0) {
                    speed -= MathUtil.mul(brakeDecel, step);
                    if (speed < 0) {
                        speed = 0;
                    }
                } else {
                    speed += MathUtil.mul(brakeDecel, step);
                    if (speed > 0) {
                        speed = 0;
                    }
                }
            } else if (speed > topSpeed) {
                speed -= MathUtil.mul(acceleration, step);
                if (speed < topSpeed) {
                    speed = topSpeed;
                }
            } else {
                speed += MathUtil.mul(accel, step);
                if (speed > topSpeed) {
                    speed = topSpeed;
                }
            }
            if (!hasFlag(1024)) {
                brakeDecel = -1;
            }
            // Lane drag: 131072 per unit step with flag 2048, twice that with 4096, never taking
            // speed below 163840.
            if (hasFlag(6144) && speed > 163840) {
                int drag = hasFlag(4096) ? 262144 : 131072;
                speed -= MathUtil.mul(drag, step);
                if (speed < 163840) {
                    speed = 163840;
                }
            }
            if (hasFlag(262144)) {
                if (speed > 0) {
                    speed -= MathUtil.mul(spinDecel, step);
                    if (speed < 0) {
                        speed = 0;
                    }
                } else {
                    speed += MathUtil.mul(spinDecel, step);
                    if (speed > 0) {
                        speed = 0;
                    }
                }
            }
        }
        // Shifting skips flag 2 cars and state 6. At gearUpSpeed the car is held there until
        // shiftDelay reaches 16384, or 3276 when stunned; with dt 16 each step adds 1024, so 16
        // frames are held before the shift. Below gearDownSpeed it drops one gear at once.
        if (state != 6 && !hasFlag(2)) {
            if (speed >= gearUpSpeed && gear < gearCount - 1) {
                int delay = isStunned() ? 3276 : 16384;
                if (shiftDelay < delay) {
                    speed = gearUpSpeed;
                    shiftDelay += step;
                    return;
                }
                shiftUp();
                shiftDelay = 0;
            } else if (speed < gearDownSpeed && gear > 0) {
                shiftDown();
            }
        }
    }

    /**
     * Player stun counts down in step units, 196608 being three units, then clearStunned runs.
     */
    private void updateStunTimer(int dt) {
        int step = dt << 6;
        if (hasFlag(8192)) {
            stunTime -= step;
            if (stunTime <= 0) {
                stunTime = 196608;
                clearStunned();
            }
        }
    }

    /**
     * Order: the one-shot AI clamp, steering when allowed, impulse drift and decay, then the hard
     * edge at ±91749 for the player and ±111409 for others, lifted while off track.
     */
    private void updateLateral(int dt) {
        int step = dt << 6;
        if (!isPlayer()) {
            if (lateral < minLateral) {
                lateral = minLateral;
                resetLateralLimits();
            } else if (lateral > maxLateral) {
                lateral = maxLateral;
                resetLateralLimits();
            }
        }
        // Steering waits while an impulse is active, so the push is not fought.
        if (hasFlag(128) && isSteady() && lateralImpulse == 0) {
            steerToTarget(dt);
        }
        lateral += MathUtil.mul(lateralImpulse, step);
        if (lateralImpulse != 0) {
            if (lateralImpulse > 0) {
                lateralImpulse -= MathUtil.mul(524288, step);
                if (lateralImpulse < 0) {
                    lateralImpulse = 0;
                }
            } else {
                lateralImpulse += MathUtil.mul(524288, step);
                if (lateralImpulse > 0) {
                    lateralImpulse = 0;
                }
            }
        }
        if (lacksFlag(131072)) {
            int limit = isPlayer() ? 91749 : 111409;
            if (lateral < -limit) {
                lateral = -limit;
                return;
            }
            if (lateral > limit) {
                lateral = limit;
            }
        }
    }

    /**
     * Player upkeep: drive time unless paused, vibration while off track, and the player's stun
     * timer.
     */
    private void updatePlayer(int dt) {
        if (lacksFlag(16384)) {
            driveTime += dt;
        }
        if (isOffTrack()) {
            scene.canvas.vibrate(250);
        }
        updateStunTimer(dt);
        // Beyond ±72089 during a lock or boost, the scene handles the player as off-road.
        if ((lateral < -72089 || lateral > 72089) && (scene.isRunning() || scene.isFinishing())) {
            scene.stopRun();
        }
    }

    public final void startEscape() {
        setState((short) 5);
    }

    /**
     * Police may chase only when the scene allows it and the gap is at most 557056 either way.
     */
    private final boolean isInRange() {
        int gap = distanceAhead();
        if (scene.isChaseEnabled() && Math.abs(gap) <= 557056) {
            return true;
        }
        return false;
    }

    /**
     * Police states: 1 waits stopped, 2 cruises at 409600, 3 chases, 4 holds during the finish, 5
     * escapes, 6 is knocked out, 7 stops and despawns. Flag 16777216 is cleared each frame and set
     * again only by state 4's side move.
     */
    private final void updatePolice(int dt) {
        clearFlag(16777216);
        steerRate = 91750;
        switch (state) {
            // State 1 zeroes speed and then falls through into state 2's logic.
            case 1:
                speed = 0;
                if (isInRange()) {
                    setState((short) 3);
                }
            case 2:
                // Over 409600, or while blocked, the car brakes; under 409600 and clear it
                // accelerates; at exactly 409600 and clear the bits stay as they were.
                if (speed <= 409600 && !hasFlag(32768)) {
                    if (speed < 409600 && lacksFlag(32768)) {
                        setFlag(512);
                        clearFlag(1024);
                    }
                } else {
                    clearFlag(512);
                    setFlag(1024);
                }
                if (isInRange()) {
                    setState((short) 3);
                }
                break;
            case 3:
                avoidCars();
                // passMargin rises from 45875 with a stopped player to 131072 once the player
                // reaches 368640.
                passMargin = MathUtil.lerp(45875, 131072, Math.min(MathUtil.div(player.speed, 368640), 65536));
                chasePlayer(131072);
                if (hasFlag(32768)) {
                    int passLateral = choosePassLateral();
                    if (passSide == 1 && targetLateral > passLateral || passSide == 2 && targetLateral < passLateral) {
                        targetLateral = passLateral;
                    }
                }
                // With a negative gap the police car is held to 204800 above the player, and a
                // finishing scene sends it to state 4; otherwise decisionTimer is refreshed to
                // 3500.
                if (distanceAhead() < 0) {
                    if (speed > player.speed + 204800) {
                        speed = player.speed + 204800;
                    }
                    if (scene.isFinishing()) {
                        setState((short) 4);
                    }
                    break;
                }
                decisionTimer = 3500;
                break;
            case 4:
                // Brakes with the chase brake values while the distance field is positive;
                // setState restores the normal ones on leaving state 4.
                if (distance > 0) {
                    brakeStart = chaseBrakeStart;
                    brakeRamp = chaseBrakeRamp;
                    setFlag(1024);
                }
                if (hasFlag(32768)) {
                    int passLateral = choosePassLateral();
                    if (passSide == 1 && targetLateral > passLateral || passSide == 2 && targetLateral < passLateral) {
                        targetLateral = passLateral;
                    }
                }
                // After stateTimer (5000 from setState) the car swings to the player's lane at
                // steerRate 52428 and raises flag 16777216; a collision while that flag is set
                // resets the timer.
                stateTimer -= dt;
                if (stateTimer < 0) {
                    setFlag(16777216);
                    targetLateral = player.lateral;
                    steerRate = 52428;
                }
                if (decisionTimer < 0) {
                    setState((short) 3);
                }
                break;
            case 5:
                targetLateral = player.lateral;
                avoidCars();
                // The lead to keep shrinks from 131072 to 0 over the first 2000 of state time.
                passMargin = MathUtil.lerp(131072, 0, Math.min(MathUtil.div(stateTime, 2000), 65536));
                chasePlayer(131072);
                if (hasFlag(32768)) {
                    int passLateral = choosePassLateral();
                    if (passSide == 1 && targetLateral > passLateral || passSide == 2 && targetLateral < passLateral) {
                        targetLateral = passLateral;
                    }
                }
                // While the player has flag 2048 the escape timer is held at 2000; otherwise the
                // escape lasts until stateTimer runs out or distanceAhead turns positive, then the
                // car chases again and the scene's off-track report is cleared.
                if (player.hasFlag(2048)) {
                    stateTimer = 2000;
                    break;
                }
                stateTimer -= dt;
                if (stateTimer >= 0 && distanceAhead() <= 0) {
                    break;
                }
                setState((short) 3);
                scene.clearOffTrackReport();
                break;
            case 6:
                // A knocked-out car waits for its spin to end, then stops in state 7 and despawns
                // 2000 later.
                if (lacksFlag(262144)) {
                    setState((short) 7);
                }
                break;
            case 7:
                if (stateTime >= 2000) {
                    despawn();
                }
                break;
            default:
                return;
        }
        // The blink timer runs in every state that reaches this point.
        flashTimer -= dt;
        if (flashTimer < 0) {
            flashTimer = 300;
        }
    }

    /**
     * Sets targetSpeed and targetLateral to close on the player, horizon being the time over which
     * the lead should be made up.
     */
    private final void chasePlayer(int horizon) {
        int gap = distanceAhead();
        int playerSpeed = player.speed;
        int speedDiff = playerSpeed - this.speed;
        int lead = gap + passMargin;
        // Time to close the lead; with no closing speed it counts as never.
        int catchTime = speedDiff > 0 ? MathUtil.div(lead, speedDiff) : Integer.MAX_VALUE;
        int target = targetLateral;
        clearFlag(1024);
        int desiredSpeed;
        // A braking player with the police car's gap negative makes it brake to a stop.
        if (player.hasFlag(1024) && gap < 0) {
            desiredSpeed = 0;
            setFlag(1024);
        } else {
            if (Math.abs(lead) < 13107) {
                desiredSpeed = playerSpeed;
            } else if (lead > 0) {
                if (catchTime > horizon) {
                    // Both branches give the player's speed plus lead / horizon: with lead 65536
                    // and horizon 131072, 32768 over the player.
                    desiredSpeed = playerSpeed + MathUtil.div(lead, horizon);
                } else {
                    desiredSpeed = playerSpeed + MathUtil.div(lead, horizon);
                }
            } else {
                // With a negative lead it aims under the player; when speedDiff is 0 or less,
                // catchTime is Integer.MAX_VALUE and the car also brakes, while a positive
                // speedDiff makes catchTime negative and no brake follows.
                desiredSpeed = MathUtil.div(lead, horizon) + playerSpeed;
                if (catchTime > 98304) {
                    setFlag(1024);
                }
            }
            // Outside state 4, when the player is over 81920 faster and the gap is negative within
            // 557056, the car pulls to ±72089 on its own side if the player's lateral is positive,
            // or otherwise holds its own lateral.
            if (state != 4 && gap < 0 && -gap < 557056 && speedDiff > 81920) {
                if (player.lateral > 0) {
                    if (lateral > 0) {
                        target = 72089;
                    } else {
                        target = -72089;
                    }
                } else {
                    target = lateral;
                }
            }
        }
        // Clamped between 0 and the top gear's upper speed.
        targetSpeed = Math.max(Math.min(desiredSpeed, gearTopSpeed(gearCount - 1)), 0);
        targetLateral = target;
    }

    /**
     * Straight-line distance on the ground plane; y is ignored.
     */
    private int distanceTo(RaceCar other) {
        int dx = Math.abs(position[0] - other.position[0]);
        int dz = Math.abs(position[2] - other.position[2]);
        return MathUtil.sqrt(MathUtil.mul(dx, dx) + MathUtil.mul(dz, dz));
    }

    /**
     * The closer of the two blockers by distanceTo, or the only one set.
     */
    private final RaceCar nearestBlocker() {
        RaceCar nearest;
        if (blockerA != null && blockerB != null) {
            if (distanceTo(blockerA) > distanceTo(blockerB)) {
                nearest = blockerB;
            } else {
                nearest = blockerA;
            }
        } else if (blockerA != null) {
            nearest = blockerA;
        } else {
            nearest = blockerB;
        }
        return nearest;
    }

    /**
     * Picks the lateral at which to pass the nearest blocker, keeping the side while that blocker
     * stays nearest; it may also lower targetSpeed or set the brake flag.
     */
    private final int choosePassLateral() {
        RaceCar nearest = nearestBlocker();
        RaceCar other = nearest == blockerA ? blockerB : blockerA;
        if (nearest != lastBlocker) {
            this.passSide = 0;
        }
        lastBlocker = nearest;
        int dist = trackDistanceTo(nearest);
        int offset = lateralGapTo(nearest);
        int absOffset = Math.abs(offset);
        int otherOffset = other != null ? lateralGapTo(other) : 0;
        int speedDiff = nearest.speed - this.speed;
        int halfWidths = width + nearest.footprintWidth() >> 1;
        int side = this.passSide;
        boolean flipped = false;
        // A heading 0 blocker that is not slower and over 196608 away needs no side; side then
        // stays 0 and sideLateral returns this car's own lateral.
        boolean pullingAway = nearest.heading == 0 && speedDiff >= 0 && dist > 196608;
        if (side == 0 && !pullingAway) {
            // Side choice: for a type 10 blocker by its heading; within 19660 of it laterally at
            // random; otherwise away from the blocker's offset, so a blocker at lower lateral is
            // passed at higher lateral. A second blocker on the chosen side flips it.
            if (nearest.type == 10) {
                if (nearest.heading == 2) {
                    side = 2;
                } else {
                    side = 1;
                }
            } else if (absOffset < 19660) {
                if (GameCanvas.getInstance().randomPercent() >= 50) {
                    side = 2;
                } else {
                    side = 1;
                }
            } else if (offset < 0) {
                side = 2;
            } else {
                side = 1;
            }
            if (other != null && (otherOffset < 0 && side == 1 || otherOffset > 0 && side == 2)) {
                side = otherSide(side);
                flipped = true;
            }
        }
        int sideLateral;
        // When the pass lane lies beyond ±52428: after a flip the car matches the blocker's speed
        // and brakes; further than 131072 it takes the other side if that lane lies within; when
        // close it slows to 0.7 (45875) of the blocker's speed.
        if (nearest.type != 10 && ((sideLateral = sideLateral(nearest, side)) < -52428 || sideLateral > 52428)) {
            if (flipped) {
                targetSpeed = nearest.speed;
                setFlag(1024);
            } else if (dist > 131072) {
                int opposite = otherSide(side);
                int check = sideLateral(nearest, opposite);
                if (check > -52428 && check < 52428) {
                    side = opposite;
                }
            } else {
                targetSpeed = MathUtil.mul(nearest.speed, 45875);
            }
        }
        int ownSpeed = this.speed;
        // Emergency brake: above 204800 and overlapping the blocker, the car brakes when time to
        // contact is under 32768. Blockers with a different heading add their speed to the closing
        // speed: 409600 against 204800 gives 614400.
        if (ownSpeed > 204800 && Math.abs(offset) < halfWidths) {
            int closing = ownSpeed - (oppositeHeading(this, nearest) ? -nearest.speed : nearest.speed);
            if (closing > 0 && MathUtil.div(dist, closing) < 32768) {
                setFlag(1024);
            }
        }
        int result = sideLateral(nearest, side);
        this.passSide = side;
        return result;
    }

    private static int otherSide(int side) {
        if (side == 2) {
            return 1;
        }
        return 2;
    }

    /**
     * Side 1 is the blocker's lateral minus its footprint width and 26214, side 2 plus them: with
     * the blocker at 0 and a width of 40000 the lanes are -66214 and 66214, both beyond ±52428.
     */
    private final int sideLateral(RaceCar other, int side) {
        int otherLateral = other.lateral;
        int otherWidth = other.footprintWidth();
        int result;
        switch (side) {
            case 1:
                result = otherLateral - otherWidth - 26214;
                break;
            case 2:
                result = otherLateral + otherWidth + 26214;
                break;
            default:
                result = this.lateral;
                break;
        }
        return result;
    }

    /**
     * Aims at the player's lateral (own lateral plus the gap to it), pushed away from other
     * chasers whose distanceAhead is negative and that sit within 32768 sideways. One such car
     * 16384 higher adds -16384, which times 262144 moves the target 65536 lower.
     */
    private final void avoidCars() {
        int offset = lateralGapTo(player);
        int push = 0;
        RaceCar[] cars = scene.chaserSlots;
        for (int i = 0; i < cars.length; i++) {
            RaceCar car = cars[i];
            if (car != null && car != this && car.distanceAhead() < 0) {
                int carOffset = lateralGapTo(car);
                int abs = Math.abs(carOffset);
                if (abs < 32768) {
                    int overlap = 32768 - abs;
                    int weight = overlap < 0 ? 0 : overlap;
                    if (carOffset < 0) {
                        push += weight;
                    } else {
                        push -= weight;
                    }
                }
            }
        }
        int shift = offset + MathUtil.mul(push, 262144);
        targetLateral = lateral + shift;
    }

    /**
     * Bit 2097152 makes the scene register a chaser only once.
     */
    private void registerChase() {
        if (lacksFlag(2097152)) {
            scene.addChaser(this);
        }
        setFlag(2097152);
    }

    /**
     * Traffic: state 6 only brakes. Otherwise forward cars aim at 409600 and oncoming ones at
     * 20480, both 409600 while the player runs under 163840.
     */
    private void updateTraffic(int dt) {
        if (state == 6) {
            setFlag(1024);
            return;
        }
        targetSpeed = type == 6 ? 409600 : 20480;
        if (player.speed < 163840) {
            targetSpeed = 409600;
        }
        clearFlag(1024);
        // On segments with flag bit 2 traffic brakes: type 6 with 327680 and ramp 524288, oncoming
        // cars at 409600 with 196608 and 131072, slow oncoming cars from 0 with a ramp of only
        // 131.
        if ((segmentFlags() & 2) != 0) {
            if (type == 6) {
                brakeStart = 327680;
                brakeRamp = 524288;
            } else if (targetSpeed == 409600) {
                brakeStart = 196608;
                brakeRamp = 131072;
            } else {
                brakeStart = 0;
                brakeRamp = 131;
            }
            setFlag(1024);
            return;
        }
        brakeStart = 327680;
        brakeRamp = 524288;
        stateTimer -= dt;
        if (type == 6) {
            // A forward car blocked by a slower player moves to lane 19661 if the space between
            // 19661 and the player's near edge is wider than itself, or to 72089 if the space past
            // the far edge is: a player at 60000 with width 30000 leaves 25339. A blocker at
            // positive lateral that is not a slower player makes it brake.
            if (hasFlag(32768)) {
                RaceCar nearest = nearestBlocker();
                if (nearest.type == 0 && nearest.speed < speed) {
                    int nearestLateral = nearest.lateral;
                    int leftEdge = nearestLateral - (nearest.footprintWidth() >> 1);
                    int rightEdge = nearestLateral + (nearest.footprintWidth() >> 1);
                    if (type == 6 && nearest.heading == 0) {
                        int roadEdge = 72089;
                        if (leftEdge - 19661 > footprintWidth()) {
                            targetLateral = 19661;
                            passTarget = nearest;
                            steerRate = 52428;
                        } else if (roadEdge - rightEdge > footprintWidth()) {
                            targetLateral = roadEdge;
                            passTarget = nearest;
                            steerRate = 52428;
                        }
                    }
                } else if (nearest.lateral > 0) {
                    setFlag(1024);
                }
            }
        } else if (hasFlag(32768) && blockerA.lateral < 0) {
            setFlag(1024);
        }
        // Every 3000, unless overtaking, a new lane: forward cars between 19661 and 72089,
        // oncoming ones between -72089 and -19661.
        if (stateTimer <= 0 && passTarget == null) {
            int lane = 72089;
            int jitter = GameCanvas.getInstance().randomInt(0, 52428);
            if (type == 6) {
                lane = 72089 - jitter;
            } else if (type == 7) {
                lane = -72089 + jitter;
            }
            targetLateral = lane;
            stateTimer = 3000;
        }
        // The overtake ends when the track distance to the target turns negative or the target
        // becomes faster, and steering returns to the slow 13107.
        if (passTarget != null && (trackDistanceTo(passTarget) < 0 || passTarget.speed > speed)) {
            passTarget = null;
            steerRate = 13107;
        }
    }

    /**
     * Both setters raise flag 32768 so the passing logic runs in this car's next update.
     */
    public final void setBlockerA(RaceCar blockerA) {
        setFlag(32768);
        this.blockerA = blockerA;
    }

    public final void setBlockerB(RaceCar blockerB) {
        setFlag(32768);
        this.blockerB = blockerB;
    }

    private void clearBlockers() {
        clearFlag(32768);
        blockerA = null;
        blockerB = null;
    }

    /**
     * Steers toward targetLateral at steerRate times the gap scaled by 187250, reaching the full
     * rate once the gap is about 22937: a gap of 11469 steers at half rate. Below speed 16384
     * nothing moves and the zone flags stay as they were.
     */
    private void steerToTarget(int dt) {
        int step = dt << 6;
        int diff = Math.abs(targetLateral - lateral);
        if (speed < 16384) {
            return;
        }
        if (lateral < targetLateral) {
            // A sideways speed in the wrong direction is zeroed for one step before steering
            // begins.
            if (lateralSpeed < 0) {
                lateralSpeed = 0;
            } else {
                int ratio = MathUtil.mul(diff, 187250);
                int clamped = ratio > 65536 ? 65536 : ratio;
                lateralSpeed = MathUtil.mul(steerRate, clamped);
                if (hasFlag(131072)) {
                    lateralSpeed -= MathUtil.mul(1966, step);
                }
            }
            // With the steering lock the speed is still computed, so the yaw lag follows it, but
            // lateral does not move.
            if (lacksFlag(65536)) {
                lateral += MathUtil.mul(lateralSpeed, step);
                if (lateral > targetLateral) {
                    lateral = targetLateral;
                }
            }
        } else if (lateral > targetLateral) {
            if (lateralSpeed > 0) {
                lateralSpeed = 0;
            } else {
                int ratio = MathUtil.mul(diff, 187250);
                int clamped = ratio > 65536 ? 65536 : ratio;
                lateralSpeed = -MathUtil.mul(steerRate, clamped);
                if (hasFlag(131072)) {
                    lateralSpeed += MathUtil.mul(1966, step);
                }
            }
            if (lacksFlag(65536)) {
                lateral += MathUtil.mul(lateralSpeed, step);
                if (lateral < targetLateral) {
                    lateral = targetLateral;
                }
            }
        }
        // Zones after steering: within ±72089 clears the lane drag flags, up to ±91749 sets 2048,
        // beyond that sets 4096.
        if (lateral >= -72089 && lateral <= 72089) {
            clearFlag(6144);
            return;
        }
        if (lateral >= -91749 && lateral <= 91749) {
            setFlag(2048);
            return;
        }
        setFlag(4096);
    }

    /**
     * On curves the speed along the centre line scales with lateral, added when lateral shares the
     * curve's sign and subtracted otherwise. Curve 1 (factor 5242) at lateral 65536 gives about
     * 3744, so 409600 becomes 409600 + 23400.
     */
    private int effectiveSpeed() {
        int result = this.speed;
        int curve = curvature();
        if (curve != 0) {
            int lateral = this.lateral;
            int ratio = MathUtil.mul(Math.abs(lateral), 46812);
            int delta = MathUtil.mul(result, MathUtil.mul(CURVE_FACTORS[Math.abs(curve)], ratio));
            if (curve > 0 && lateral > 0 || curve < 0 && lateral < 0) {
                result += delta;
            } else {
                result -= delta;
            }
        }
        return result;
    }

    /**
     * Only the bit; setStunnedState adds the sound.
     */
    private void setStunned() {
        setFlag(8192);
    }

    /**
     * Refills stunTime for the next stun; for the player the scene then checks its special action.
     */
    private void clearStunned() {
        stunTime = 196608;
        clearFlag(8192);
        if (isPlayer()) {
            scene.checkSpecialAction();
        }
    }

    /**
     * The player car's top speed in gear index, from the race's data; the speed dial reads it
     * while the race loads, before any car is placed.
     */
    public static int getLanePos(int index) {
        return GameCanvas.getInstance().playerTopSpeed[index];
    }

    /**
     * Upper speed of a gear, from the table set by setGearUpSpeeds.
     */
    public final int gearTopSpeed(int index) {
        return gearUpSpeeds[index];
    }

    private int getLastLane() {
        return gearUpSpeeds[gearCount - 1];
    }

    /**
     * Each setter copies the current gear's entry at once, so gear must be a valid index into each
     * array.
     */
    public final void setGearAccel(int[] gearAccel) {
        this.gearAccel = gearAccel;
        acceleration = gearAccel[gear];
    }

    public final void setGearDownSpeeds(int[] gearDownSpeeds) {
        this.gearDownSpeeds = gearDownSpeeds;
        gearDownSpeed = gearDownSpeeds[gear];
    }

    /**
     * Also sets gearCount and speedScale; speedScale divides by the last entry.
     */
    public final void setGearUpSpeeds(int[] gearUpSpeeds) {
        this.gearUpSpeeds = gearUpSpeeds;
        gearCount = gearUpSpeeds.length;
        gearUpSpeed = gearUpSpeeds[gear];
        speedScale = MathUtil.div(65536, getLastLane());
    }

    private void shiftUp() {
        if (gear < gearCount - 1) {
            setGear(gear + 1);
        }
    }

    private void shiftDown() {
        if (gear > 0) {
            setGear(gear - 1);
        }
    }

    /**
     * Needs all three gear tables.
     */
    private void setGear(int index) {
        gearDownSpeed = gearDownSpeeds[index];
        gearUpSpeed = gearUpSpeeds[index];
        acceleration = gearAccel[index];
        gear = index;
    }

    /**
     * Leaving state 4 restores police braking. Entering 3 registers a chaser with 7000 before the
     * next decision, entering 4 sets 5000 and 4000, and entering 7 clears every flag, including 1
     * and 64, so the car stops driving and is hidden.
     */
    public final void setState(short newState) {
        stateTime = 0;
        switch (this.state) {
            case 4:
                brakeStart = 425984;
                brakeRamp = 65536;
                break;
            default:
                break;
        }
        switch (newState) {
            case 2:
                targetSpeed = 409600;
                targetLateral = 45875;
                break;
            case 3:
                registerChase();
                decisionTimer = 7000;
                break;
            case 4:
                stateTimer = 5000;
                decisionTimer = 4000;
                break;
            case 7:
                speed = 0;
                flags = 0;
                targetLateral = lateral;
                break;
            default:
                break;
        }
        this.state = newState;
    }

    /**
     * Releases the chaser registration if held, then tells the scene the target was hit in every
     * case.
     */
    private final void unregisterChase() {
        if (hasFlag(2097152)) {
            scene.removeChaser(this);
        }
        clearFlag(2097152);
        scene.onTargetHit(this);
    }

    public final void resetLateralLimits() {
        minLateral = -111409;
        maxLateral = 111409;
    }

    /**
     * Spinning with keyframe rows 2, 3 or 4.
     */
    public final boolean isSpunOut() {
        if (hasFlag(262144) && (spinType == 3 || spinType == 4 || spinType == 2)) {
            return true;
        }
        return false;
    }

    /**
     * Sway adds to the spin angle only for flag 8388608 cars.
     */
    public final int yawOffset() {
        if (hasFlag(8388608)) {
            return spinAngle + swayAngle;
        }
        return spinAngle;
    }

    /**
     * Repeating the current kind is ignored except for kinds 0 and 1. A flag 4 car with
     * distanceAhead under 65536 and no cooldown counts kinds 1 to 4 and 6; at maxHits, with no
     * animation playing, the hit becomes knockout kind 11 or 12 at even odds.
     */
    public final void hit(int kind, int side) {
        int brakeFrom = 0;
        int brakeTo = -1;
        spinDecel = 0;
        if (spinType == kind) {
            switch (kind) {
                case 0:
                case 1:
                    break;
                default:
                    return;
            }
        }
        if (hasFlag(4) && hitCooldown <= 0 && distanceAhead() < 65536) {
            switch (kind) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 6:
                    hits++;
                    hitFlashTimer = 300;
                    hitFlashCount = 0;
                    break;
                default:
                    break;
            }
            if (hits >= maxHits && !anim.isPlaying()) {
                kind = scene.canvas.randomPercent() < 50 ? 11 : 12;
            }
        }
        // Kind 1 slows by 32768 per unit step, kind 2 by 98304 with effect 11; kinds 3 and 4
        // multiply speed by 1.3 (85196) and then brake it to 0 by spin time 98304. Kinds 11 and 12
        // clear the stun and have a brake end of 1800, below its start, so past spin time 131072
        // speed drops straight to 0.
        switch (kind) {
            case 1:
                spinDecel = 32768;
                break;
            case 2:
                spinDecel = 98304;
                scene.canvas.playEffect(11);
                break;
            case 3:
            case 4:
                spinDecel = 98304;
                brakeFrom = 0;
                brakeTo = 98304;
                speed = MathUtil.mul(speed, 85196);
                break;
            case 11:
            case 12:
                setStunnedState(false);
                brakeFrom = 131072;
                brakeTo = 1800;
                if (hasFlag(4)) {
                    unregisterChase();
                }
                break;
            default:
                break;
        }
        startSpin(kind, side, brakeFrom, brakeTo);
        hitCooldown = 1000;
    }

    /**
     * Clears the recovery and animation-spin bits before starting; a one-value row plays that
     * animation at rate 128 and sets flag 67108864 instead of keyframes.
     */
    private void startSpin(int spinType, int spinSide, int spinBrakeStart, int spinBrakeEnd) {
        clearFlag(67633152);
        setFlag(262144);
        spinTime = 0;
        this.spinType = spinType;
        this.spinSide = spinSide;
        this.spinBrakeStart = spinBrakeStart;
        this.spinBrakeEnd = spinBrakeEnd;
        if (SPIN_KEYS[spinType].length == 1) {
            setFlag(67108864);
            anim.playRate = 128;
            anim.play(SPIN_KEYS[spinType][0], true, false);
        }
    }

    /**
     * Plays a keyframe row while flag 67108864 is clear, or otherwise waits for the animation to
     * stop; the spin brake follows in both cases.
     */
    private final void updateSpinKeys(int step) {
        int keyStart = 0;
        int elapsed = 0;
        int fromYaw = 0;
        int fromPitch = 0;
        int fromRoll = 0;
        int fromHeight = 0;
        if (!hasFlag(67108864)) {
            int[] keys = SPIN_KEYS[spinType];
            int index = 0;
            // Walks the keys summing durations until the one containing spinTime; the from-values
            // come from the last finished key, or 0 before the first. In row 0, spinTime 4548 is
            // halfway through the first 9096 key, so yaw moves from 0 toward -8000 and reaches
            // -4000.
            while (index < keys.length) {
                if ((elapsed += keys[index]) <= spinTime) {
                    keyStart = elapsed;
                    fromYaw = keys[index + 2];
                    fromPitch = keys[index + 1];
                    fromRoll = keys[index + 3];
                    fromHeight = keys[index + 5];
                    index += 6;
                    continue;
                }
                int toYaw = keys[index + 2];
                int toPitch = keys[index + 1];
                int toRoll = keys[index + 3];
                int drift = keys[index + 4];
                int toHeight = keys[index + 5];
                // spinSide 0 mirrors yaw, roll and drift; pitch and height keep their sign.
                if (spinSide == 0) {
                    toYaw *= -1;
                    toRoll *= -1;
                    drift *= -1;
                    fromYaw *= -1;
                    fromRoll *= -1;
                }
                int progress = MathUtil.div(spinTime - keyStart, keys[index]);
                spinAngle = MathUtil.lerp(fromYaw, toYaw, progress);
                pitch = MathUtil.lerp(fromPitch, toPitch, progress);
                roll = MathUtil.lerp(fromRoll, toRoll, progress);
                heightOffset = MathUtil.lerp(fromHeight, toHeight, progress);
                // Drift is a lateral speed applied per step, reversed for heading 1.
                int shift = MathUtil.mul(drift, step);
                if (heading == 1) {
                    shift *= -1;
                }
                lateral += shift;
                break;
            }
            // Past the last key: flag 16 props despawn; other cars hold the last key's pose,
            // mirrored for side 0, and start recovery.
            if (index == keys.length) {
                if (hasFlag(16)) {
                    despawn();
                } else {
                    int last = keys.length - 6;
                    spinAngle = keys[last + 2];
                    pitch = keys[last + 1];
                    roll = keys[last + 3];
                    heightOffset = keys[last + 5];
                    if (spinSide == 0) {
                        spinAngle *= -1;
                        pitch *= -1;
                        roll *= -1;
                    }
                    clearFlag(262144);
                    startRecovery();
                }
                spinType = -1;
                return;
            }
        } else if (!anim.isPlaying()) {
            clearFlag(262144);
            startRecovery();
            if (isPlayer() && (spinType == 3 || spinType == 4)) {
                blinkTime = 1080;
            }
            if ((spinType == 11 || spinType == 12) && hasFlag(4)) {
                setState((short) 6);
            }
            spinType = -1;
            clearFlag(67108864);
            return;
        }
        // Spin brake: each step removes step / remaining of the speed, so it reaches 0 at
        // spinBrakeEnd. For kind 3 at spin time 49152 with step 1024, remaining is 49152 and speed
        // loses 1/48; past the end speed is set to 0.
        if (spinTime > spinBrakeStart && spinBrakeEnd != -1 && speed > 0) {
            int remaining = spinBrakeEnd - spinTime;
            if (remaining > 0) {
                speed -= MathUtil.mul(speed, MathUtil.div(step, remaining));
                if (speed >= 0) {
                    return;
                }
            }
            speed = 0;
        }
    }

    /**
     * Recovery reuses spinTime from 0.
     */
    private final void startRecovery() {
        setFlag(524288);
        spinTime = 0;
    }

    private final void updateRecovery(int dt) {
        int step = dt << 6;
        boolean done = false;
        // Coming off the track, the car first blinks for 1080 and clears the off-track bit;
        // turning starts on the next step.
        if (hasFlag(131072)) {
            blinkTime = 1080;
            clearFlag(131072);
            return;
        }
        // spinAngle is folded into 0..FULL_TURN and turned toward the nearer of 0 or FULL_TURN at
        // a rate proportional to speed, so a stopped car stays turned. Near 102944 or 308831 the
        // car also slides sideways, reversed for heading 1.
        if (spinAngle != 0) {
            spinAngle %= MathUtil.FULL_TURN;
            if (spinAngle < 0) {
                spinAngle = MathUtil.FULL_TURN + spinAngle;
            }
            int goal;
            int dir;
            if (spinAngle > MathUtil.HALF_TURN) {
                goal = MathUtil.FULL_TURN;
                dir = 1;
            } else {
                goal = 0;
                dir = -1;
            }
            int turn = MathUtil.mul(MathUtil.mul(MathUtil.FULL_TURN, MathUtil.mul(speed, 8192)), step) * dir;
            spinAngle += turn;
            if (dir == -1 && Math.abs(spinAngle - 102944) < 102944 || dir == 1 && Math.abs(spinAngle - 308831) < 102944) {
                int shift = MathUtil.mul(MathUtil.mul(196608, MathUtil.mul(speed, 8192)), step) * dir;
                if (heading == 1) {
                    shift *= -1;
                }
                lateral += shift;
            }
            // Done once the goal is reached or passed; both the spin and recovery bits then clear.
            if (dir == 1 && spinAngle >= goal || dir == -1 && spinAngle <= goal) {
                done = true;
            }
        } else {
            done = true;
        }
        if (done) {
            spinAngle = 0;
            clearFlag(786432);
        }
    }

    /**
     * Hittable when none of bits 4194304, 131072 and 16384 is set, the car is active, is not type
     * 35 or 39, is not in state 7, and is not a flag 16 prop already spinning.
     */
    public final boolean canBeHit() {
        if (!hasFlag(4341760) && type != -1 && type != 39 && type != 35 && state != 7 && (!hasFlag(16) || !hasFlag(262144))) {
            return true;
        }
        return false;
    }

    /**
     * Zeroes the pose and marks the car off track, then hits with side 1 and plays effect 12.
     */
    public final void knockOff(int kind) {
        pitch = 0;
        spinAngle = 0;
        roll = 0;
        setFlag(131072);
        hit(kind, 1);
        scene.canvas.playEffect(12);
    }

    /**
     * Per-type reaction: the player stops a finishing run, a racer pauses 500 before choosing
     * lanes, police in a side move reset their hold timer, and traffic stops hard in state 6,
     * hinting in scene mode 4 unless already stopped. Position is then recomputed from the current
     * lateral.
     */
    public final void onCollision() {
        switch (type) {
            case 0:
                if (scene.isFinishing()) {
                    scene.stopRun();
                }
                break;
            case 3:
                reactionDelay = 500;
                break;
            case 4:
                if (hasFlag(16777216)) {
                    clearFlag(16777216);
                    stateTimer = 5000;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
                if (scene.mode == 4 && state != 6 && state != 7) {
                    scene.resendHint();
                }
                targetSpeed = 0;
                brakeStart = 655360;
                brakeRamp = 524288;
                setFlag(1024);
                setState((short) 6);
                break;
            default:
                break;
        }
        updatePosition();
    }

    /**
     * Kind 10 plays keyframe row 10, the row that also changes height.
     */
    public final void crash(int side) {
        hit(10, side);
    }

    /**
     * Advances the spin clock and hit cooldown each step; a spinning driving car that has gone
     * negative with no brake end switches straight to recovery. Roll damps back to 0 only when not
     * spinning, and recovery and keyframes never run in the same step.
     */
    private final void updateSpin(int dt) {
        int step = dt << 6;
        hitCooldown -= dt;
        if (hitCooldown < 0) {
            hitCooldown = 0;
        }
        spinTime += step;
        boolean driving = hasFlag(1);
        if (driving && hasFlag(262144) && speed < 0 && spinBrakeEnd == -1) {
            clearFlag(262144);
            setFlag(524288);
        }
        if (lacksFlag(262144) && driving) {
            dampRoll(dt);
        }
        if (hasFlag(524288)) {
            updateRecovery(dt);
            return;
        }
        if (hasFlag(262144)) {
            updateSpinKeys(step);
        }
    }

    private final void dampRoll(int dt) {
        int step = dt << 6;
        if (roll != 0) {
            if (roll < 0) {
                roll += MathUtil.mul(65536, step);
                if (roll > 0) {
                    roll = 0;
                    return;
                }
            } else if (roll > 0) {
                roll -= MathUtil.mul(65536, step);
                if (roll < 0) {
                    roll = 0;
                }
            }
        }
    }

    /**
     * Moves the track handle by the curve-adjusted speed times 58982 (0.9) and the step. At 409600
     * on a straight with dt 16, 409600 × 0.9 is about 368638, and a step of 1024 moves about 5760.
     */
    private final void advance(int dt) {
        int step = dt << 6;
        int handle = trackHandle;
        int trackLength = track.trackLength;
        trackPos = trackPosition();
        prevLateral = lateral;
        int move = MathUtil.mul(step, MathUtil.mul(effectiveSpeed(), 58982));
        if (heading == 1) {
            move = -move;
        }
        if (type == 10) {
            move = 0;
        }
        // With level option bit 2 the move stops at the track's ends instead of passing them.
        if ((this.scene.levelOptions & 2) != 0) {
            if (trackPos + move > trackLength) {
                move = trackLength - trackPos;
            } else if (trackPos + move < 0) {
                move = -trackPos;
            }
        }
        track.move(handle, move);
        updatePosition();
    }

    /**
     * World position is the track point plus lateral times the unit normal of the track direction
     * flattened to x and z; y follows the track, and direction keeps the raw track direction.
     */
    public final void updatePosition() {
        int handle = trackHandle;
        int[] pos = track.getPosition(handle);
        int[] dir = track.getDirection(handle);
        int[] flat = tmpDirection;
        flat[0] = dir[0];
        flat[1] = dir[2];
        MathUtil.normalize(flat);
        int[] normal = tmpNormal;
        MathUtil.perpendicular(flat, normal);
        int y = pos[1];
        int lateral = this.lateral;
        int x;
        int z;
        if (lateral != 0) {
            x = pos[0] + MathUtil.mul(normal[0], lateral);
            z = pos[2] + MathUtil.mul(normal[1], lateral);
        } else {
            x = pos[0];
            z = pos[2];
        }
        position[0] = x;
        position[1] = y;
        position[2] = z;
        direction[0] = dir[0];
        direction[1] = dir[1];
        direction[2] = dir[2];
    }

    /**
     * Flag 1 cars rotate and place group node 1 by yaw and ground position and put height, pitch,
     * then roll on body node 3; other cars get one transform on node 1. Roll includes the player's
     * lean, and yaw includes heading, spin, sway and yaw lag.
     */
    public final void updateTransform() {
        Node[] nodes = this.nodes;
        if (nodes == null) {
            return;
        }
        int baseYaw = MathUtil.atan2(getDirectionX(), getDirectionZ());
        int lean = this.lean;
        int yaw = baseYaw + headingAngle() + yawOffset();
        int pitchAngle = pitch;
        int rollAngle = lean + roll;
        int finalYaw = yaw + yawLag;
        int offset = headingOffset;
        Transform transform = RaceScene.tempTransform;
        transform.setIdentity();
        if (hasFlag(1)) {
            Group group = (Group) nodes[1];
            GameCanvas.setNodeRotation(group, MathUtil.toDegrees(finalYaw), 0, 65536, 0);
            GameCanvas.setNodeTranslation(group, getX(), 0, getZ());
            Transformable body = nodes[3];
            GameCanvas.translateTransform(transform, 0, getY() + heightOffset, 0);
            GameCanvas.rotateTransform(transform, MathUtil.toDegrees(pitchAngle), 65536, 0, 0);
            GameCanvas.rotateTransform(transform, MathUtil.toDegrees(rollAngle), 0, 0, 65536);
            body.setTransform(transform);
            return;
        }
        Transformable body = nodes[1];
        GameCanvas.translateTransform(transform, getX(), getY() + heightOffset, getZ());
        GameCanvas.rotateTransform(transform, MathUtil.toDegrees(finalYaw) - offset, 0, 65536, 0);
        GameCanvas.rotateTransform(transform, MathUtil.toDegrees(pitchAngle), 65536, 0, 0);
        GameCanvas.rotateTransform(transform, MathUtil.toDegrees(rollAngle), 0, 0, 65536);
        body.setTransform(transform);
    }

    public final void updateMarker() {
        int[] pos = track.getPosition(trackHandle);
        // Police markers alternate colours every 150 of flashTimer; chasers and racers use the
        // first colour, type 39 its own, the player is hidden but kept in place, and all others
        // are hidden.
        int flashColor = flashTimer < 150 ? 16711680 : 437970;
        MapMarker marker = this.marker;
        if (type != 4 && type != 1 && type != 3) {
            if (type == 0) {
                marker.visible = false;
                marker.setPosition(pos[0], pos[2]);
                return;
            }
            if (type == 39) {
                marker.setPosition(pos[0], pos[2]);
                marker.visible = true;
                marker.color = 13369599;
                return;
            }
            marker.visible = false;
            return;
        }
        marker.visible = true;
        marker.color = type == 4 ? flashColor : 16711680;
        marker.setPosition(pos[0], pos[2]);
    }

    /**
     * Gap along the track between the two handles, as the NavGrid measures it.
     */
    public final int trackDistanceTo(RaceCar other) {
        return track.distance(trackHandle, other.trackHandle);
    }

    public final int segment() {
        return track.segmentAt(trackHandle);
    }

    private int segmentFlags() {
        return track.segmentFlags(segment());
    }

    public final int segmentType() {
        return track.laneOf(segment());
    }

    /**
     * Signed curvature of the segment under the car; effectiveSpeed indexes CURVE_FACTORS with its
     * magnitude.
     */
    public final int curvature() {
        int index = track.segmentAt(trackHandle);
        return track.segmentCurve(index);
    }

    public final int trackPosition() {
        return track.positionOf(trackHandle);
    }

    public final void setTrackPosition(int trackPosition) {
        track.setPosition(trackHandle, trackPosition);
    }

    /**
     * Any differing heading counts as opposite, sideways ones included.
     */
    public static boolean oppositeHeading(RaceCar first, RaceCar second) {
        if (first.heading != second.heading) {
            return true;
        }
        return false;
    }

    /**
     * Draws a gauge of maxHits bars two pixels apart above the point: with maxHits 4 the frame is
     * 11 high and the bars start 3 below its top. Bars below hits use one colour and the rest
     * another, while during hitFlashTimer the newest hit's bar switches colour every 150.
     */
    public final void drawDamage(Graphics graphics, int x, int y) {
        int maxHits = this.maxHits;
        int height = 2 + maxHits * 2 + 1;
        int barsHeight = maxHits * 2 + 1;
        int left = x - 5;
        int top = y - height;
        HudRenderer.drawSprite(graphics, 5, 0, x - 1, y + 5);
        graphics.setColor(12910592);
        graphics.fillRect(left, top, 10, height);
        graphics.setColor(0);
        graphics.fillRect(left + 1, top + 2, 8, barsHeight);
        int hits = this.hits;
        if (hitFlashTimer > 0) {
            hits--;
        }
        int barY = top + 3;
        for (int i = 0; i < maxHits; i++) {
            if (i >= hits) {
                if (hitFlashTimer > 0 && i == hits) {
                    if (hitFlashTimer < 150) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(5570560);
                    }
                } else {
                    graphics.setColor(60928);
                }
            } else {
                graphics.setColor(5570560);
            }
            graphics.fillRect(left + 2, barY, 6, 1);
            barY += 2;
        }
    }
}
