package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

    public final class RaceScene extends BaseScreen
    {
        // --- Constants ---
        private static final int STEER_RATE_BASE = 45875;

        private static final int[] lanePoints = new int[4];
        private static final int[] laneDirs = new int[4];
        private static final int[] camVecA = new int[4];
        private static final int[] camVecB = new int[4];
        public static final Transform tempTransform = new Transform();

        private static int baseSpeed2 = 34;
        private static int frameCounter;
        private static int alertLevel = 65;
        private static int lapCounter;
        private static int brakeForce = 50;
        private static int boostLimit = 65;
        private static int frameCounter2;
        private static int boostLimit2 = 1310720;
        private static int angleStep = 154415;
        private static int gaugeWidth = 84;
        private static int gaugeHeight = 5;

        // --- Viewport ---
        private static int originX, originY, viewWidth, clipH, cameraHeight;

        // --- Game State ---
        private int state;
        private boolean paused = false;
        private int phase;
        private int hitPoints;
        private int wheelDamp;

        // --- World/scene graph ---
        private World world;
        private Transform cameraTransform;
        private Group rootGroup;
        private Node rootNode;
        private int baseY;
        private int cameraAngle;
        private int smoothedHeading;
        private int headingTarget;
        private Group rootGroup2;
        private int[] shakeOffset = {0, 0, 0};

        // --- Vehicles ---
        public RaceCar player;
        private RaceCar[] actors;
        private RaceCar[] drawList;
        private int baseSpeed = 4587520;

        // --- Navigation ---
        public NavGrid track;

        private int maxLaps;
        public int playerOffset;
        private int totalNodes;
        private int lateralOffset;
        private static int[][] polyCache = new int[4][4];
        private int boostTime;

        // --- Start lights ---
        private byte lastKey = -1;
        private Cursor animator;
        private int countdownValue;
        private Node carRoot;
        private Node hudNode;
        private Node[] lightNodes;

        // Body bounding boxes
        private static final int[] bodyBoundsA = {-32768, -32768, 32768, 32768}; // type 11
        private static final int[] bodyBoundsB = {-9830, -9830, 9830, 9830};     // type 12
        private static final int[] bodyBoundsC = {-22937, -22937, 22937, 22937};   // other

        // --- Camera ---
        private RaceCar focusActor;
        private boolean jumpActive;
        private int phase2;
        private int phaseTimer;
        private int cameraY = 9830;
        private int holdTime;
        private int soundId = 806092;

        // --- Fade / transition ---
        private int fadeTimer;

        // --- Game flow flags ---
        private boolean playSound;
        private boolean inRace;
        private boolean paused2;
        private int messageTimer2;
        private int messageTimerMax;
        private Node leftWheelNode;
        private Node rightWheelNode;
        private Node frontNode;
        private AnimState background;

        // --- Scene request ---
        private int forcedFocusPos;

        private int shakeTimer;
        private int shakeAmount;

        private void updateStartLights(int deltaMs)
        {
            switch(lastKey)
            {
                case 0:
                    // Intro — HUD sweeps in
                    countdownValue += deltaMs;
                    if(countdownValue > 1250)
                    {
                        countdownValue = 1250;
                        lastKey = 1;
                    }
                    break;

                case 1:
                    // Lights cycle while the animator runs
                    if(animator.running)
                    {
                        animator.tick(deltaMs);
                        break;
                    }
                    // When the light animator stops, the race state is entered, and the same call
                    // goes on to show light 2.
                    lastKey = 2;
                    setState(6);
                    break;

                case 2:
                    // Release — HUD sweeps out, then is hidden
                    countdownValue -= deltaMs;
                    // Once the sweep-out passes zero the HUD is hidden and the method returns,
                    // leaving the lights untouched.
                    if(countdownValue >= 0) break;
                    countdownValue = 0;
                    carRoot.setRenderingEnable(false);
                    lastKey = -1;
                    return;

                default:
                    break;
            }

            // Evaluate intro/release tween
            int tween = MathUtil.clamp(0, 1250, countdownValue);

            // HUD translate Y
            int hudZ = 2808685 + MathUtil.mul(tween, -2059703);

            // Pick active light (-1 = none)
            int arrowAlpha = -1;
            int hudRotY = 0;

            switch(lastKey)
            {
                case 0:
                    // Intro — HUD rotation
                    arrowAlpha = -1;
                    hudRotY = -6553600 + MathUtil.mul(tween, 6553600);
                    break;
                case 1:
                    arrowAlpha = animator.index;
                    break;
                case 2:
                    arrowAlpha = 2;
                    break;
                default:
                    break;
            }

            // At most one of the three lights is shown; -1 shows none.
            for(int i = 0; i < 3; ++i)
            {
                lightNodes[i].setRenderingEnable(i == arrowAlpha);
            }

            GameCanvas.setNodeTranslation(hudNode, 0, hudZ, 3744914);
            GameCanvas.setNodeRotation(hudNode, hudRotY, 65536, 0, 0);
            carRoot.setRenderingEnable(true);
        }

        private void buildQuad(RaceCar car, Rect quad)
        {
            int heading = MathUtil.headingOf(car.getDirX(), car.getDirZ());

            int[] bounds;
            if(car.hasFlag(1))
            {
                bounds = canvas.getBodyBounds(car.modelId);
            }
            else
            {
                switch(car.kind)
                {
                    case 11:
                        bounds = bodyBoundsA;
                        break;
                    case 12:
                        bounds = bodyBoundsB;
                        break;
                    default:
                        bounds = bodyBoundsC;
                        break;
                }
            }

            // Copy the 4 corners into the reusable cache
            polyCache[0][0] = bounds[0];
            polyCache[0][1] = 0;
            polyCache[0][2] = bounds[3];
            polyCache[0][3] = 65536;
            polyCache[1][0] = bounds[2];
            polyCache[1][1] = 0;
            polyCache[1][2] = bounds[3];
            polyCache[1][3] = 65536;
            polyCache[2][0] = bounds[2];
            polyCache[2][1] = 0;
            polyCache[2][2] = bounds[1];
            polyCache[2][3] = 65536;
            polyCache[3][0] = bounds[0];
            polyCache[3][1] = 0;
            polyCache[3][2] = bounds[1];
            polyCache[3][3] = 65536;

            // Body angle relative to the heading
            int latG = 0;
            if(car == player)
            {
                latG = playerOffset + car.getSlipAngle();
            }
            else
            {
                latG = car.getSteerAngle() + car.getSlipAngle();
                if(car.hasFlag(16))
                {
                    latG -= MathUtil.sinOfAngle(car.turnAngle);
                }
            }

            // Narrow the body when the angle exceeds 0.1
            int bodyScale = 65536;
            // 55705 of 65536 narrows the body to about 85% of its width while it is angled.
            if(Math.abs(latG) > 6553) bodyScale = 55705;

            // Compute rotated collision quad
            Transform xf = tempTransform;
            xf.setIdentity();
            GameCanvas.scaleTransform(xf, bodyScale, 65536, 65536);
            GameCanvas.rotateTransform(xf, MathUtil.angleToRadians(latG), 0, 65536, 0);

            for(byte i = 0; i < 4; ++i)
            {
                GameCanvas.transformVertex(xf, polyCache[i]);
            }

            // Compute AABB relative to chassis origin
            int minX = Integer.MAX_VALUE;
            int maxX = Integer.MIN_VALUE;
            int minZ = Integer.MAX_VALUE;
            int maxZ = Integer.MIN_VALUE;

            for(int i = 0; i < 4; i++)
            {
                if(polyCache[i][0] < minX) minX = polyCache[i][0];
                if(polyCache[i][0] > maxX) maxX = polyCache[i][0];
                if(polyCache[i][2] < minZ) minZ = polyCache[i][2];
                if(polyCache[i][2] > maxZ) maxZ = polyCache[i][2];
            }

            // Write axis-aligned AABB footprint
            polyCache[0][0] = minX;
            polyCache[0][1] = 0;
            polyCache[0][2] = maxZ;
            polyCache[0][3] = 65536;
            polyCache[1][0] = maxX;
            polyCache[1][1] = 0;
            polyCache[1][2] = maxZ;
            polyCache[1][3] = 65536;
            polyCache[2][0] = maxX;
            polyCache[2][1] = 0;
            polyCache[2][2] = minZ;
            polyCache[2][3] = 65536;
            polyCache[3][0] = minX;
            polyCache[3][1] = 0;
            polyCache[3][2] = minZ;
            polyCache[3][3] = 65536;

            // Translate and rotate by heading for final world-space quad
            xf.setIdentity();
            GameCanvas.translateTransform(xf, car.getX(), 0, car.getZ());
            GameCanvas.rotateTransform(xf, MathUtil.angleToRadians(heading), 0, 65536, 0);

            for(byte i = 0; i < 4; ++i)
            {
                GameCanvas.transformVertex(xf, polyCache[i]);
                quad.setCorner(i, polyCache[i]);
            }
        }

        private final void resetFade()
        {
            fadeTimer = 1000;
        }

        private final void decayFade(int deltaMs)
        {
            fadeTimer -= deltaMs;
        }

        private final void drawFade(Graphics g)
        {
            // Brightness follows the time left: fadeTimer 500 gives 127, drawn as 0xFF7F7FCF
            // because blue gets 80 more, capped at 255.
            int val = MathUtil.mul(255, MathUtil.div(fadeTimer, 1000));
            GameCanvas.drawText(g, 65, 0xFF000000 | (val << 16) | (val << 8) | Math.min(255, val + 80), originX, originY, viewWidth, clipH);
        }

        /**
         * Type 1 skips the opening delay, holds 3000 ms and plays no tween. Other types wait 1000
         * ms and hold 1200 ms, a full run of 1000+800+1200+400+200 = 3600 ms.
         */
        private void startPhase(RaceCar target, int type)
        {
            soundId      = 806092;
            int duration = 1000;
            int holdMs   = 1200;
            boolean doSound = true;

            if(type == 1)
            {
                duration = 0;
                holdMs   = 3000;
                doSound  = false;
            }

            holdTime    = holdMs;
            focusActor   = target;
            phaseTimer   = duration;
            phase2     = 0;
            jumpActive   = true;
            playSound    = doSound;
        }

        private void updatePhases(int deltaMs)
        {
            // When a phase ends, its timer is reset to a constant, so time that ran past zero is
            // not carried into the next phase.
            phaseTimer -= deltaMs;

            // focusActor must be non-null while jumpActive is set, because it is read here every
            // tick.
            cameraY = 9830 + focusActor.height;

            switch(phase2)
            {
                case 0: // Delay before moving to the focus actor
                    if(phaseTimer <= 0)
                    {
                        if(playSound) startTween(soundId, 800);
                        phase2   = 1;
                        phaseTimer = 800;
                    }
                    break;

                case 1: // Move to the focus actor
                    if(phaseTimer <= 0)
                    {
                        phase2   = 2;
                        phaseTimer = holdTime;
                    }
                    break;

                case 2: // Hold on the focus actor
                    if(phaseTimer <= 0)
                    {
                        if(playSound) startTween(4587520, 400);
                        phase2   = 3;
                        phaseTimer = 400;
                    }
                    break;

                case 3: // Return to the chase camera
                    if(phaseTimer <= 0)
                    {
                        phase2   = 4;
                        phaseTimer = 200;
                    }
                    break;

                case 4: // Settle, then done
                    if(phaseTimer <= 0)
                    {
                        jumpActive  = false;
                        focusActor  = null;
                    }
                    break;

                default:
                    break;
            }
        }

        private void onAction(int action)
        {
            int animState = -1;
            boolean isStrafe = false;
            int animPlayTime = 128;

            switch(action)
            {
                case 14:
                    animState = 15;
                    break;

                case 17:
                    player.startDrift(11);
                    break;

                case 19:
                    player.startDrift(12);
                    break;

                case 23:
                    animState = 22;
                    isStrafe = true;
                    break;

                case 25:
                    animState = 24;
                    isStrafe = true;
                    break;

                case 27:
                    animState = 28;
                    break;

                case 31:
                    animState = 30;
                    isStrafe = true;
                    animPlayTime = 77;
                    break;

                case 33:
                    animState = 32;
                    isStrafe = true;
                    animPlayTime = 77;
                    break;

                case 34:
                    animState = 35;
                    break;

                default:
                    break;
            }

            if(animState != -1)
            {
                player.playAnimation(animState, animPlayTime);
            }

            if(isStrafe)
            {
                RaceCar groundVehicle = null;

                for(int i = 0; i < actors.length; i++)
                {
                    groundVehicle = actors[i];
                    // Strafe actions send every other active car with flag 1 back to idle.
                    if(groundVehicle == player || !groundVehicle.isActive() || !groundVehicle.hasFlag(1)) continue;

                    groundVehicle.resetToIdle();
                }
            }

            if(action == 31)
            {
                spawnPair();
            }

            inRace = true;
            paused2 = false;
            background.playRate = animPlayTime;
            // The action id is used as the animation id, and updateMessage2 switches on it when
            // the animation ends.
            background.start(action, true, false);
            forcedFocusPos = -1;
        }

        private void spawnPair()
        {
            // laneOffset is cleared so a forced track camera is centred on the track line.
            player.laneOffset = 0;
            // Spawn one car to each side of the player
            int trackPos = player.getTrackPos();
            int leftPos = track.wrapPos(trackPos + 340786);
            int rightPos = track.wrapPos(trackPos + 327679);

            // Left lane
            RaceCar mobiusRoad = acquireVehicle(4, -1, leftPos, -22937);
            mobiusRoad.raceMode = 4;
            mobiusRoad.turnAngle = -51472;
            mobiusRoad.initPosition();
            mobiusRoad.initOrientation();
            mobiusRoad.setEnabled(true);

            // Right lane
            RaceCar penroseLoop = acquireVehicle(4, -1, rightPos, 22937);
            penroseLoop.raceMode = 4;
            penroseLoop.turnAngle = 102944;
            penroseLoop.initPosition();
            penroseLoop.initOrientation();
            penroseLoop.setEnabled(true);
        }

        private void updateMessage2(int deltaMs)
        {
            if(!player.isFinished())
            {
                // Tick the player's node timer
                player.update(deltaMs);

                updateSteering2(deltaMs);

                updateNodeVisibility();
            }

            // Tick the animation state
            AnimState anim = background;

            if(anim.isPlaying())
            {
                anim.tick(deltaMs);
                if(!anim.isPlaying())
                {
                    // Animation ended — determine follow-up
                    switch(anim.animId)
                    {
                        case 14:  //0x0e
                        case 26:  //0x1a
                        case 27: //0x1b
                        case 29: //0x1d
                        case 36: //0x24
                            // These ids do not finish at once. messageTimer2 starts a delay that
                            // the else branch below counts down before finishMessage runs.
                            messageTimer2 = 250;
                            break;

                        case 17: //0x11
                            messageTimer2 = 750;
                            break;
                        case 23: // 0x17
                        case 25: // 0x19
                        case 33: // 0x21
                            // Cases 23, 25 and 33 set paused2 and then fall through into default
                            // on purpose, so they finish like any other animation but keep the
                            // animated camera pose held in blendPose.
                            paused2 = true;
                        default:
                            // Animation done — return to racing
                            finishMessage();
                            break;
                        // Case 31 comes after default but ends in its own break. It does not call
                        // finishMessage; it leaves racing mode with paused2 set and shows text 139
                        // instead.
                        case 31: //0x1f
                        {
                            paused2 = true;
                            inRace = false;
                            TextBuffer buf = GameCanvas.acquireBuffer();
                            canvas.fillBuffer(buf, 139);
                            showHead(buf);
                            GameCanvas.releaseBuffer(buf);
                            break;
                        }
                    }

                    // The delay's starting length is recorded so blendPose can turn the time left
                    // into a 0..1 blend weight.
                    messageTimerMax = messageTimer2;
                    return;
                }

                // Still animating — update steering target
                int animId = anim.getStateFlags();

                // Only animation frames with state flag 4 drive the camera along the track.
                // Otherwise the forced focus is dropped and the camera follows the player again.
                if((animId & 4) == 0)
                {
                    forcedFocusPos = -1;
                    return;
                }

                // -1 means no forced focus. The first animated frame seeds it from the player's
                // track position; later frames move it forward and wrap it around the track.
                if(forcedFocusPos == -1)
                {
                    forcedFocusPos = player.getTrackPos();
                }
                else
                {
                    // The forced focus point advances along the track at 163840 per fixed-point
                    // second. A 16 ms frame gives 1024 << 0 scaled by 2.5, which is 2560.
                    int moveAmount = MathUtil.mul(deltaMs << 6, 163840);
                    forcedFocusPos = track.wrapPos(forcedFocusPos + moveAmount);
                }
            }
            else
            {
                // Waiting for post-animation delay
                messageTimer2 -= deltaMs;
                if(messageTimer2 <= 0)
                {
                    messageTimer2 = -1;
                    finishMessage();
                }
            }
        }

        private void applyPose(int[] pos, int[] rot)
        {
            GameCanvas.setVector(pos, 0);
            pos[3] = 65536;
            GameCanvas.transformPoint(frontNode, leftWheelNode, pos);

            GameCanvas.setVector(rot, 0);
            rot[3] = 65536;
            GameCanvas.transformPoint(rightWheelNode, leftWheelNode, rot);

            for(int i = 0; i < 3; i++)
            {
                pos[i] = MathUtil.mul(pos[i], 838);
                rot[i] = MathUtil.mul(rot[i], 838);
            }
        }

        // Finish message mode
        private void finishMessage()
        {
            inRace = false;
            AnimState anim = background;

            // Animation 17 ends message mode without advancing the game state.
            if(anim.animId != 17)
            {
                advanceState();
            }
        }

        private void drawMarker(Graphics g)
        {
            AnimState anim = background;
            int animId = anim.getFrame();

            if(animId == -1) return;

            EffectFactory hud = canvas.hud;
            int frame = anim.getPlayTime();
            int curAnim = anim.animId;

            int worldFlags = hud.getFlags(curAnim, animId);

            if((worldFlags & 0x3) != 0)
            {
                int animStart = hud.getStart(curAnim, animId);
                int animEnd = hud.getEnd(curAnim, animId);

                if((worldFlags & 0x2) != 0) animEnd -= 3;

                int duration = animEnd - animStart;
                int progress = frame - animStart;
                // Brightness falls from 255 at animStart to 0 at animEnd and is clamped at 0 after
                // that. Flag 2 ends the fade 3 frames early.
                int complete = 255 - ((progress * 255) / duration);
                int alpha = 0;

                alpha = Math.max(0, complete);
                complete = alpha << 16 | (alpha << 8) | alpha << 0;

                // Flag 1 draws in mode 65 with an opaque alpha byte. Otherwise mode 66 is used and
                // the colour has no alpha byte.
                if((worldFlags & 0x1) != 0)
                {
                    alpha = 65;
                    complete |= (255 << 24);
                }
                else
                {
                    alpha = 66;
                }

                GameCanvas.drawText(g, alpha, complete, originX, originY, viewWidth, frameCounter);
            }
        }

        private void updateCar(int deltaMs)
        {
            // deltaMs << 6 turns milliseconds into roughly seconds in 16.16 fixed point: 1000 ms
            // gives 64000, about 0.98 of 65536.
            int dtShifted = (deltaMs << 6);

            // Fade + shake timers
            decayFade(deltaMs);
            updateShake(deltaMs);

            int currentHeading = player.getX();
            int currentSpeed = player.getY();
            int currentTilt = player.getZ();

            // Turn the smoothed heading toward the target heading
            headingTarget = cameraAngle;
            int headingDelta = MathUtil.angleDiff(smoothedHeading, headingTarget);
            // The turn rate grows with the size of the remaining difference, so the heading eases
            // in rather than turning at a constant speed.
            int steerRate = MathUtil.mul(STEER_RATE_BASE, MathUtil.mul(Math.abs(headingDelta), 333772));
            int headingStep = MathUtil.mul(steerRate, dtShifted);

            // When target and heading sit on opposite sides of the wrap point, the heading steps
            // across the wrap in a fixed direction whatever headingDelta's sign, then wrapAngle
            // folds it back into range.
            if(headingTarget < -102944 && smoothedHeading > 102944)
            {
                smoothedHeading = MathUtil.wrapAngle(smoothedHeading + headingStep);
            }
            else if(headingTarget > 102944 && smoothedHeading < -102944)
            {
                smoothedHeading = MathUtil.wrapAngle(smoothedHeading - headingStep);
            }
            else if(headingDelta > 0)
            {
                smoothedHeading = MathUtil.wrapAngle(smoothedHeading + headingStep);
            }
            else if(headingDelta < 0)
            {
                smoothedHeading = MathUtil.wrapAngle(smoothedHeading - headingStep);
            }

            // Snap when the step overshot the target
            int remainingDelta = MathUtil.angleDiff(smoothedHeading, headingTarget);
            // If the step crossed the target, the sign of the remaining difference flips, so the
            // heading snaps to the target instead of oscillating around it.
            if(MathUtil.sign(headingDelta) != MathUtil.sign(remainingDelta))
            {
                smoothedHeading = headingTarget;
            }

            int targetHeading = smoothedHeading;

            // Pull the camera back with speed
            int targetSpeed = 0;
            int variant = player.speed;
            if(variant > 163840)
            {
                // Speeds from 163840 to 491520 map linearly to a pull-back of 0 to 11468. Speed
                // 327680 gives 5734, and anything faster is capped.
                targetSpeed = MathUtil.div(MathUtil.mul(Math.min(variant, 491520) - 163840, 11468), 327680);
            }

            int damped = targetSpeed;
            // While boostTime is positive the camera keeps at least 6553 of pull-back, even at low
            // speed.
            if(boostTime > 0)
            {
                damped = Math.max(6553, targetSpeed);
            }
            int speedDelta = lateralOffset - damped;
            // The pull-back changes by at most 19660 per fixed-point second, about 307 for a 16 ms
            // frame. Smaller differences are reached in one step.
            int speedStep = MathUtil.mul(19660, dtShifted);

            if(speedDelta > 0)
            {
                if(speedStep < speedDelta)
                {
                    damped = lateralOffset - speedStep;
                }
            }
            else if(speedDelta < 0)
            {
                if(-speedStep > speedDelta)
                {
                    damped = lateralOffset + speedStep;
                }
            }

            lateralOffset = damped;

            int cosH = MathUtil.cosOf(targetHeading);
            int sinH = MathUtil.sinOf(targetHeading);

            // The eye sits behind the player along the smoothed heading, 47185 plus the pull-back
            // away and 20971 up. The look-at point is one unit ahead.
            lanePoints[0] = -MathUtil.mul(cosH, 47185 + damped);
            lanePoints[1] = 20971;
            lanePoints[2] = -MathUtil.mul(sinH, 47185 + damped);

            laneDirs[0] = MathUtil.mul(cosH, 65536);
            laneDirs[1] = 0;
            laneDirs[2] = MathUtil.mul(sinH, 65536);

            if(!inRace && !paused2)
            {
                if(jumpActive) updatePhases(deltaMs);
                // jumpActive is checked again because updatePhases may have just cleared it and
                // set focusActor to null, and offsetPose dereferences focusActor.
                if(jumpActive) offsetPose(laneDirs);
            }
            else
            {
                blendPose(lanePoints, laneDirs);
            }

            if(forcedFocusPos != -1) applyTrackOffset(lanePoints, laneDirs);

            int lpX = lanePoints[0];
            int lpY = lanePoints[1];
            int lpZ = lanePoints[2];
            int ldX = laneDirs[0];
            int ldY = laneDirs[1];
            int ldZ = laneDirs[2];

            // Without a forced focus, the relative camera points are moved onto the player's
            // position. With one, applyTrackOffset has already added an absolute track position.
            if(forcedFocusPos == -1)
            {
                lpX += currentHeading;
                lpY += currentSpeed;
                lpZ += currentTilt;
                ldX += currentHeading;
                ldY += currentSpeed;
                ldZ += currentTilt;
            }

            // Shake is added to the eye only, so the view jitters while the look-at point and the
            // nodes below stay steady.
            GameCanvas.setCameraTransform(cameraTransform,
                    lpX + shakeOffset[0], lpY + shakeOffset[1], lpZ + shakeOffset[2],
                    ldX, ldY, ldZ);
            GameCanvas.setNodeTranslation(rootNode, lpX, lpY, lpZ);
            GameCanvas.setNodeTranslation(carRoot, lpX, lpY, lpZ);

            tickTween(deltaMs);
        }

        private void blendPose(int[] camLp, int[] camLd)
        {
            int[] ghostVec = camVecA;
            int[] ghostTarget = camVecB;
            applyPose(ghostVec, ghostTarget);

            int cosY = MathUtil.cosOf(cameraAngle);
            int sinY = MathUtil.sinOf(cameraAngle);

            // The applyPose vectors are rotated about Y by cameraAngle, turning them from the
            // wheel-node frame into offsets around the player.
            int dlX = MathUtil.mul(sinY, ghostVec[0]) + MathUtil.mul(cosY, ghostVec[2]);
            int dlY = ghostVec[1];
            int dlZ = -MathUtil.mul(cosY, ghostVec[0]) + MathUtil.mul(sinY, ghostVec[2]);
            int dtX = MathUtil.mul(sinY, ghostTarget[0]) + MathUtil.mul(cosY, ghostTarget[2]);
            int dtY = ghostTarget[1];
            int dtZ = -MathUtil.mul(cosY, ghostTarget[0]) + MathUtil.mul(sinY, ghostTarget[2]);

            // After the animation, blend back toward the current camera as the delay runs out
            AnimState anim = background;
            if(anim.isPlaying() || paused2)
            {
                camLp[0] = dlX;
                camLp[1] = dlY;
                camLp[2] = dlZ;
                camLd[0] = dtX;
                camLd[1] = dtY;
                camLd[2] = dtZ;
            }
            else
            {
                // thresh falls from 65536 to 0 as the delay runs out. With 125 ms of a 250 ms
                // delay left it is 32768, giving an even mix of the animated pose and the chase
                // pose.
                int thresh = MathUtil.div(messageTimer2, messageTimerMax);
                int inv = 65536 - thresh;

                camLp[0] = MathUtil.mul(dlX, thresh) + MathUtil.mul(camLp[0], inv);
                camLp[1] = MathUtil.mul(dlY, thresh) + MathUtil.mul(camLp[1], inv);
                camLp[2] = MathUtil.mul(dlZ, thresh) + MathUtil.mul(camLp[2], inv);

                camLd[0] = MathUtil.mul(dtX, thresh) + MathUtil.mul(camLd[0], inv);
                camLd[1] = MathUtil.mul(dtY, thresh) + MathUtil.mul(camLd[1], inv);
                camLd[2] = MathUtil.mul(dtZ, thresh) + MathUtil.mul(camLd[2], inv);
            }
        }

        private void offsetPose(int[] dir)
        {
            RaceCar player1 = player;
            RaceCar player2 = focusActor;

            int offsetX = player2.getX() - player1.getX();
            int offsetY = (player2.getY() - player1.getY()) + cameraY;
            int offsetZ = player2.getZ() - player1.getZ();

            int wStart, wEnd;
            if(phase2 == 1)
            {
                // In phase 1 the focus weight rises from 0 to 65536 over 800 ms; phaseTimer 400
                // gives 32768, half way. Phase 3 blends back over 400 ms. Phases 0 and 4 keep the
                // chase direction only.
                wStart = MathUtil.div(800 - phaseTimer, 800);
                wEnd = 65536 - wStart;
            }
            else if(phase2 == 3)
            {
                wEnd = MathUtil.div(400 - phaseTimer, 400);
                wStart = 65536 - wEnd;
            }
            else if(phase2 == 2)
            {
                wStart = 65536;
                wEnd = 0;
            }
            else
            {
                wStart = 0;
                wEnd = 65536;
            }

            dir[0] = MathUtil.mul(wEnd, dir[0]) + MathUtil.mul(wStart, offsetX);
            dir[1] = MathUtil.mul(wEnd, dir[1]) + MathUtil.mul(wStart, offsetY);
            dir[2] = MathUtil.mul(wEnd, dir[2]) + MathUtil.mul(wStart, offsetZ);
        }

        private void applyTrackOffset(int[] lp, int[] ld)
        {
            int[] sp = camVecA;
            int[] dir = camVecB;
            track.sampleTrack(forcedFocusPos, sp, dir, null);
            // The direction's z is moved into index 1 so the normalised pair is (x, z). (-z, x)
            // scaled by laneOffset then gives a sideways offset across the track.
            dir[1] = dir[2];
            MathUtil.normalizeVec(dir);
            RaceCar car = player;
            int steer = car.laneOffset;

            int dx = sp[0] + MathUtil.mul(-dir[1], steer);
            int dy = sp[1];
            int dz = sp[2] + MathUtil.mul(dir[0], steer);

            // The same offset goes to eye and target, so the camera moves without turning.
            lp[0] += dx;
            lp[1] += dy;
            lp[2] += dz;
            ld[0] += dx;
            ld[1] += dy;
            ld[2] += dz;
        }

        private void setShake(int amount)
        {
            // A new shake is ignored while one is running. Amount is clamped to 0..65536, giving
            // at most 3276 of shake.
            if(shakeTimer > 0)
            {
                return;
            }

            amount = Math.min(65536, Math.max(0, amount));
            shakeTimer = 32768;
            shakeAmount = MathUtil.mul(3276, amount);
        }

        private final void updateShake(int deltaMs)
        {
            int dtShifted = deltaMs << 6;
            if(shakeTimer > 0)
            {
                shakeTimer -= dtShifted;
                shakeTimer = Math.max(0, shakeTimer);

                // The timer starts at 32768, about 512 ms at 64 per ms. The range shrinks linearly
                // with it; a full shake starts at ±1638.
                int rate = MathUtil.clampRange(0, 32768, shakeTimer);
                int val = MathUtil.mul(rate, shakeAmount);

                for(int i = 0; i < 3; i++)
                {
                    shakeOffset[i] = canvas.randomInt(-val, val);
                }
            }
        }

        // Per-frame gameplay tick
        private void updateAll(int deltaMs)
        {
            updateComponents(deltaMs);

            updateTargets(deltaMs);

            sortByPosition();

            // Draw order is sorted only when a draw list exists. It runs after sortByPosition and
            // before collisions are resolved.
            if(drawList != null) sortDrawOrder();

            resolveCollisions();
        }

        // Per-vehicle movement tick
        private void updateComponents(int deltaMs)
        {
            RaceCar racer = player;

            updateRun(deltaMs);

            updateSpeed(deltaMs);

            updateState(deltaMs);

            updateHeading(deltaMs);

            updateSteer(deltaMs);

            applySteering(deltaMs);

            // In state 6, a stopped player without flag 1024 sends key 11 on every tick until one
            // of these changes.
            if(state == 6 && racer.speed == 0 && !racer.hasFlag(1024))
            {
                canvas.notifyKeyDown(11);
            }
        }
    }
