package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

// Race scene: car-to-car collision responses, HUD layout and the
// dirty-flag driven drawing of the HUD.
public final class RaceScene extends BaseScreen
{
    // Fixed-point (16.16) value equal to 1.0.
    private static final int ONE = 65536;

    private static final int[] lanePoints = new int[4];
    private static final int[] laneDirs = new int[4];
    private static final int[] cornerA = new int[4];
    private static final int[] cornerB = new int[4];

    public static final Transform tempTransform = new Transform();

    private static int elapsedTicks;
    private static int leftY;
    private static int iconOffsetX;
    private static int iconOffsetY;
    private static int frameCounter;
    private static int lapCounter;
    private static int scrollOffset = 65;
    private static int frameCounter2;
    private static int speedLimit = 1310720;
    private static int turnAngle = 154415;
    private static int panelWidth = 84;
    private static int panelRows = 5;
    private static int originX;
    private static int originY;
    private static int viewWidth;
    private static int clipH;
    private static int baseX;
    private static int cameraHeight;

    private int state;
    private int subState;
    private boolean ready = false;
    private int phase;
    private int mode;
    private boolean active;
    private int fade;
    private Transform viewTransform;
    private Image2D backgroundImage;
    private Image2D[] frameImages;
    private int frameIndex;
    public int sceneType;
    private int playerSpeedTarget;
    private int colour;
    private int selection;
    private int scrollPos;
    private int menuIndex;
    private int itemCount;
    private Group sceneRoot;
    private Group[] carGroups = new Group[2];
    private Rect leftEdges = new Rect(4);
    private Rect nodePool = new Rect(4);
    public RaceCar player;
    private int boostCount;
    private int deployDelay;
    public Track track;
    private int lapIndex;
    private int flags;
    private short animSpeed;
    private CameraRig cameraRig2;
    private int animTime;
    private static int timeStamp;
    private int slowTimer;
    private byte lastKey = -1;
    private boolean crashed;
    private int bumpTimer;
    private int bounceForce;
    private int pitchAngle;
    private int cameraShake;
    private int[] leftPos = new int[4];
    private int[] centerPos = new int[4];
    private int[] rectBottom = new int[4];
    private int phaseCounter = 4000;
    private static int hudMargin;
    private static int hudBottom;
    private static int hudRight;
    private int stateFlags;
    private HudAnimation hud;
    private int countdown;
    private int displayFlags;
    private int cameraStep;
    private int bonusTimer;
    private int pendingEvent;
    private boolean dragging;
    private int flashTimer = -1;
    private boolean crashed2;
    private int lastTargetIndex = -1;


    /**
     * Collision test between two active cars.
     * @param car1 First car in the pair.
     * @param car2 Second car in the pair.
     * @return {@code true} if the two cars are colliding.
     */
    private boolean collidesWith(RaceCar car1, RaceCar car2)
    {
        if (!car1.isActiveInRace() || !car2.isActiveInRace()) {
            return false;
        }
        // 196608 is 3.0; a car braking harder than that never collides.
        if (car1.getBrakeForce() > 196608 || car2.getBrakeForce() > 196608) {
            return false;
        }
        // States 3 and 10 never collide with each other.
        if ((car1.state == 3 && car2.state == 10) ||
            (car2.state == 3 && car1.state == 10)) {
            return false;
        }
        int sd = car1.getSegmentGap(car2);
        // Only a gap from 0 to 58982 counts, so a pair passes only when car2 is the one on the
        // non-negative side of car1.
        if (sd > 58982 || sd < 0) {
            return false;
        }
        int hd = car1.compareHeight(car2);
        if (Math.abs(hd) > 58982) {
            return false;
        }
        // Precise test on the outlines of both cars.
        buildQuad(car1, leftEdges);
        buildQuad(car2, nodePool);
        return Rect.overlaps(leftEdges, nodePool);
    }

    private final void resolveCollision(RaceCar car1, RaceCar car2)
    {
        RaceCar player = this.player;

        int spd1 = car1.getSpeedMagnitude();
        int force1 = car1.getLateralForce();
        final int lp1 = car1.lateralPos;
        final int hd1 = car1.heading;
        final int pcl1 = car1.prevHeading;

        int spd2 = car2.getSpeedMagnitude();
        final int force2 = car2.getLateralForce();
        final int lp2 = car2.lateralPos;
        final int hd2 = car2.heading;
        final int pcl2 = car2.prevHeading;

        int halfSpd = (spd1 + spd2) >> 1;
        int halfForce = (force1 + force2) >> 1;
        int sd = pcl2 - pcl1;
        int trackLen = track.trackLength;
        int hd = lp2 - lp1;
        // Wrap hd on the looped track: use the shortest path around the loop.
        if (Math.abs(hd) > (trackLen >> 1)) {
            if (hd > 0) hd -= trackLen;
            else hd += trackLen;
        }

        boolean playerInvolved = (car1 == player || car2 == player);

        // Both cars are marked before either response branch runs, so the strike path marks them
        // too.
        car1.setInPit(true);
        car2.setInPit(true);

        if (playerInvolved) {
            crashed2 = true;
        }

        // The strike path returns early, so it never resets steerRate and never separates the
        // headings.
        if (Math.abs(sd) < halfSpd && Math.abs(hd) > halfForce) {
            applyStrikeSides(car1, car2);
            applyBounce(car1, car2);
            return;
        }

        resolveSideBounce(car1, car2);

        computeSpinBias(car1, car2);

        // Separate the headings; the player (or the car nearer to the
        // player) keeps its heading and the other one is moved.
        int margin1 = spd1 >> 1;
        int margin2 = spd2 >> 1;

        // goHigher is true exactly when the car that stays has the smaller heading. Between two
        // other cars, the one closer to the player's heading stays; on a tie car2 stays.
        if (hd1 < hd2) {
            if (car1 == player) {
                separateSprites(car1, hd1, margin1, car2, margin2, true);
            } else if (car2 == player) {
                separateSprites(car2, hd2, margin2, car1, margin1, false);
            } else {
                int playerHd = player.heading;
                int dist1 = Math.abs(playerHd - hd1);
                int dist2 = Math.abs(playerHd - hd2);
                if (dist1 < dist2) {
                    separateSprites(car1, hd1, margin1, car2, margin2, true);
                } else {
                    separateSprites(car2, hd2, margin2, car1, margin1, false);
                }
            }
        } else {
            if (car1 == player) {
                separateSprites(car1, hd1, margin1, car2, margin2, false);
            } else if (car2 == player) {
                separateSprites(car2, hd2, margin2, car1, margin1, true);
            } else {
                int playerHd = player.heading;
                int dist1 = Math.abs(playerHd - hd1);
                int dist2 = Math.abs(playerHd - hd2);
                if (dist1 < dist2) {
                    separateSprites(car1, hd1, margin1, car2, margin2, false);
                } else {
                    separateSprites(car2, hd2, margin2, car1, margin1, true);
                }
            }
        }

        car1.steerRate = 0;
        car2.steerRate = 0;
    }
    
    /**
     * Moves the second car's heading away from the first car's heading.
     * @param aDist Heading of the car that stays.
     * @param aHalf Half width of the car that stays.
     * @param bHalf Half width of the car that is moved.
     * @param goHigher When true the moved car is placed at a higher
     *   heading value; otherwise at a lower one.
     */
    private static void separateSprites(
        RaceCar car1, int aDist, int aHalf,
        RaceCar car2, int bHalf,
        boolean goHigher)
        {
        // Example: aDist 100, aHalf 20, bHalf 30 give 150 when goHigher, else 50. The steer limits
        // fence both cars on their own side of the gap.
        int separation = bHalf + aHalf;

        int result;

        if (goHigher) {
            result = aDist + separation;
        } else {
            result = aDist - separation;
        }

        if (goHigher) {
            car1.steerMax = aDist;
            car2.steerMin = result;
        } else {
            car1.steerMin = aDist;
            car2.steerMax = result;
        }
        car2.heading = result;
    }
    
    /**
     * Exchanges the speeds of two colliding cars and turns them apart.
     * When the player is the first car, either the result is shown or
     * the camera is shaken.
     */
    private final void applyBounce(
        RaceCar car1, RaceCar car2)
    {
        // Speeds before the collision.
        int speedA = car1.speed;
        int speedB = car2.speed;
        final RaceCar player = this.player;

        if (car1 == player) {
            if (isSpecialTarget(car2)) {
                showResult();
            } else {
                int shake;
                if (RaceCar.sameType(car1, car2)) {
                    // The shake is the closing speed times about 0.133. A closing speed of 7.5 ONE
                    // gives 65535, which is nearly full shake; only the upper end is clamped.
                    shake = speedA + speedB;
                } else {
                    shake = speedA - speedB;
                }
                setShake(
                    Math.min(
                        ONE,
                        MathUtil.mul(shake, 8738)
                    )
                );
            }
        }
        if (car1.hasFlag(8388608) || car2.hasFlag(8388608)) {
            // One car carries flag 8388608: it gets the other car's
            // speed reaction and a turn away from it.
            RaceCar cruiser, obstacle;
            int ospeed;
            if (car1.hasFlag(8388608)) {
                cruiser = car1; obstacle = car2; ospeed = speedB;
            } else {
                cruiser = car2; obstacle = car1; ospeed = speedA;
            }

            // residual is 0.8 and obstacleSpeed 0.55 of the other car's speed. A cruiser of a
            // different type ends at 0.8 + 0.3 * 0.55 = 0.965 of it.
            int residual = MathUtil.mul(ospeed, 52428);
            int obstacleSpeed = MathUtil.mul(ospeed, 36044);

            int cruiserSpeed = RaceCar.sameType(cruiser, obstacle)
                ? -residual
                : residual + MathUtil.mul(obstacleSpeed, 19660);

            int h1 = cruiser.heading, h2 = obstacle.heading;
            // The drift is 2.2 * 0.16 = 0.352 of ospeed, signed away from the obstacle.
            int vx = MathUtil.mul(
                144179,
                MathUtil.mul(ospeed, 10485)
            );
            if (h1 > h2) {
                cruiser.driftCarry = vx;
            } else {
                cruiser.driftCarry = -vx;
            }
            if (car1 == cruiser) {
                speedA = cruiserSpeed;
                speedB = obstacleSpeed;
            } else {
                speedA = obstacleSpeed;
                speedB = cruiserSpeed;
            }
        }
        else if (RaceCar.sameType(car1, car2)) {
            // Returning here leaves both speeds and car2's body index unchanged.
            if (car2 == this.player) {
                return;
            }
            // Both new speeds come from car1's speed. car2 gets minus the full speedA, and car2's
            // own speed is dropped.
            int obstacleA = MathUtil.mul(speedA, 19660);   // 0.30
            int obstacleB = -MathUtil.mul(speedA, 65536);  // -1.00
            speedA = obstacleA;
            speedB = obstacleB;
        } else {
            if (car1 == player) {
                int shake = speedA - speedB;
                setShake(
                    Math.min(
                        ONE,
                        MathUtil.mul(shake, 8738)
                    )
                );
            }
            // car1 keeps 0.9 of car2's speed and car2 gains 0.05 of car1's; negative products
            // become 0.
            int leftReac = Math.max(
                0,
                MathUtil.mul(
                    speedB,
                    58982
                )
            );
            speedB = speedB + Math.max(0, MathUtil.mul(speedA, 3276));
            speedA = leftReac;
            // Turn the second car away, more strongly the farther apart
            // the headings are.
            if (car2 != player) {
                int h1 = car1.heading;
                int h2 = car2.heading;
                int hDiff = Math.abs(h1 - h2);
                // A heading gap of 19660 (0.3) or more gives the full turn of 216268. A gap of
                // 9830 gives about half of it.
                int expTurn = MathUtil.div(hDiff, 19660);
                expTurn = Math.min(expTurn, ONE);
                if (h1 > h2) {
                    car2.driftCarry = -MathUtil.mul(216268, expTurn);
                } else {
                    car2.driftCarry = MathUtil.mul(216268, expTurn);
                }
            }
        }
        car1.speed = speedA;
        car2.speed = speedB;

        // Placed after the speed writes; 6553 is 0.1 above car1's lane height plus offset.
        car2.setBodyIndex(car1.getLaneHeight() + car1.getOtherOffset() + 6553);
    }

    /**
     * Checks whether hitting the given car ends the player's run.
     * @param car The car the player hit.
     * @return true if the result is to be shown.
     */
    private final boolean isSpecialTarget(RaceCar car)
    {
        // States 8 and 9 and phases 6 and 7 rule a car out before dragging is looked at.
        if (car.state == 8 || car.state == 9) return false;

        if (car.phase == 6 || car.phase == 7) {
            return false;
        }

        if (dragging) return true;

        if (car.raceMode == 1) {
            // Thresholds are 7.5 (491520) and 6.25 (409600) in 16.16.
            if (player.speed > 491520) {
                return true;
            }
        }

        if (car.state == 10) {
            if (player.speed > 409600) {
                return true;
            }
        }

        return false;
    }

    /**
     * Sets the sideways bounce force of the player after a collision.
     * @param car1 First car.
     * @param car2 Second car.
     */
    private final void computeSpinBias(
        RaceCar car1, RaceCar car2)
    {
        int h1 = car1.heading;
        int h2 = car2.heading;

        RaceCar player = this.player;
        if (car1 == player || car2 == player) {
            if ((car1.hasFlag(4)
                    || car1.hasFlag(4))) {
                RaceCar other = (car1 == player) ? car2 : car1;
                int playerSpeed = player.speed;
                int bias;
                // Bias is 1.5, or about 1.8 (117964) when the other car carries both flags 4 and
                // 16777216.
                bias = 98304;
                if (other.hasFlag(4)) {
                    if (other.hasFlag(16777216))
                        bias = 117964;
                }
                // Player's heading and the other car's heading.
                int higherHd, lowerHd;
                if (car1 == player) {
                    higherHd = h1;
                    lowerHd = h2;
                } else {
                    higherHd = h2;
                    lowerHd = h1;
                }
                // Push the player away from the other car.
                if ((playerSpeed > 122880)) {
                    if (higherHd > lowerHd) {
                        bounceForce = bias;
                    } else {
                        bounceForce = -bias;
                    }
                }
            }
        }
    }

    /**
     * Coarse collision test: same bounds as {@link #collidesWith} but
     * without the brake, state and outline checks.
     * @param car1 The first car.
     * @param car2 The second car.
     * @return true if the cars are close enough.
     */
    private static boolean touches(RaceCar car1, RaceCar car2)
    {
        if (!car1.isActiveInRace() || !car2.isActiveInRace()) return false;
        int sd = car1.getSegmentGap(car2);
        if (sd > 58982 || sd < 0) return false;
        int hd = car1.compareHeight(car2);
        if (Math.abs(hd) > 58982) return false;
        return true;
    }

    /**
     * Starts the hit maneuvers of both cars; a car carrying flag 8388608
     * is pushed aside instead.
     */
    private final void applyStrikeSides(
        RaceCar car1, RaceCar car2)
    {
        int h1 = car1.heading, h2 = car2.heading;
        int codeA, codeB;
        int sideA, sideB;
        if (RaceCar.sameType(car1, car2)) {
            codeA = 6;
            // codeB is 5 in about 40 percent of hits, otherwise 6.
            if (canvas.randomPercent() < 40) {
                codeB = 5;
            } else {
                codeB = 6;
            }
            sideA = (h2 > h1) ? 1 : 0;
            if (car2.state == 10) {
                if (car2.raceMode == 2) {
                    sideB = 0;
                } else {
                    sideB = 1;
                }
            } else {
                sideB = sideA;
            }
            if (car1.hasFlag(4)) {
                codeA = 11;
            }
        } else {
            codeA = 6;
            codeB = 7;
            // Cars of different type always get opposite sides.
            sideA = (h2 < h1) ? 1 : 0;
            sideB = sideA == 0 ? 1 : 0;
        }
        if ((car1.hasFlag(8388608) || car2.hasFlag(8388608))) {
            if (car1.hasFlag(8388608)) {
                pushApart(car1, car2);
                // -1 marks a car that pushApart has already sent into maneuver 0, so no second
                // maneuver is started for it.
                codeA = -1;
            }
            if (car2.hasFlag(8388608)) {
                pushApart(car2, car1);
                codeB = -1;
            }
        }
        if (codeA != -1) car1.startManeuver(codeA, sideA);
        if (codeB != -1) car2.startManeuver(codeB, sideB);
    }

    /**
     * Starts sideways maneuvers of both cars, strength chosen by the sum
     * of their steering rates.
     * @param car1 One of the two colliding cars.
     * @param car2 The other car.
     */
    private final void resolveSideBounce(
        RaceCar car1, RaceCar car2)
    {
        final int hde = car1.getCurve();
        int h1 = car1.heading, h2 = car2.heading;
        int pd1 = car1.steerRate, pd2 = car2.steerRate;
        final int sd = Math.abs(pd1) + Math.abs(pd2);

        // "higher" is the car with the smaller heading.
        RaceCar higher, lower;
        if (h1 > h2) { higher = car2; lower = car1; }
        else        { higher = car1; lower = car2; }
        RaceCar inv = null;
        if (hde > 0) inv = higher;
        else if (hde < 0) inv = lower;

        // Strength level 0, 1 or 2; the car that steered less gets one less.
        int sdh = sd < 65536 ? 0 : (sd < 131072 ? 1 : 2);
        int codeA = sdh;
        int codeB = sdh;
        if (Math.abs(pd1) > Math.abs(pd2)) {
            codeA -= 1;
        } else if (Math.abs(pd2) > Math.abs(pd1)) {
            codeB -= 1;
        }
        if (inv != null) {
            int srl2 = canvas.randomPercent();
            // 327680 is 5.0. The override applies to the car picked by the curve sign, and only
            // when the level is below 2.
            if (srl2 < 40 && inv.speed > 327680 && sdh < 2) {
                if (car1 == inv) {
                    codeA = 2;
                } else {
                    codeB = 2;
                }
            }
        }

        // These checks come after the codes are chosen. A pushed car ends the method, so the other
        // car starts no maneuver here.
        if (car1.hasFlag(8388608)) {
            pushApart(car1, car2);
            return;
        }
        if (car2.hasFlag(8388608)) {
            pushApart(car2, car1);
            return;
        }

        // On equal headings car1 counts as higher and gets side 1.
        int invertCar1 = (car1 == higher) ? 1 : 0;
        int reacCar1   = 1 - invertCar1;
        if (codeA != -1) car1.startManeuver(codeA, invertCar1);
        if (codeB != -1) car2.startManeuver(codeB, reacCar1);
    }

    /**
     * Gives the first car a yaw velocity away from the second car, scaled
     * by the closing speed, and restarts its maneuver.
     * @param car1 Car that is pushed.
     * @param car2 Car it collided with.
     */
    private static void pushApart(
        RaceCar car1, RaceCar car2)
    {
        int amt = 229376;
        int h1 = car1.heading, h2 = car2.heading;
        int spd = car2.speed;
        if (!RaceCar.sameType(car1, car2)) spd -= car1.speed;
        // The closing speed is capped at 614400, so rate never exceeds ONE and the push never
        // exceeds 229376 (3.5).
        int clipped = Math.min(spd, 614400);
        int rate = MathUtil.div(clipped, 614400);
        int push = MathUtil.mul(amt, rate);

        // On equal headings yawVel is left unchanged.
        if (h1 > h2) {
            car1.yawVel = -push;
        } else if (h1 < h2) {
            car1.yawVel = push;
        }
        int bb = MathUtil.sign(car1.getEffectiveAngle());
        if (bb < 0) {
        }
        car1.startManeuver(0, 0);
    }

    /**
     * Slows both cars by the grip of the second car's state.
     * @param car1 One of the two colliding cars.
     * @param car2 The other car.
     */
    private void collideWithWall(RaceCar car1, RaceCar car2)
    {
        car1.setInPit(true);
        car2.setInPit(true);
        int bf = canvas.getGrip(car2.state);
        // Example: grip 0.25 leaves car1 at 0.75 of its speed and car2 at 1.1 of that, 0.825. A
        // grip above ONE drives both speeds to 0.
        int carRate = 65536 - bf;
        final RaceCar player = this.player;
        if (car1 == player) setShake(bf);
        int newCar = Math.max(0, MathUtil.mul(car1.speed, carRate));
        int newBar = Math.max(0, MathUtil.mul(newCar, 72089)); // 1.1
        car1.speed = newCar;
        car2.speed = newBar;
        // Only a grip above 0.5 starts car1's maneuver.
        if (bf > 32768) car1.startManeuver(6, 1);
        car2.setSteerInput(1);
        if (car1 == player && sceneType == 4) {
            addDistance(car2.state);
        }
    }

    /**
     * Adds the step of the given obstacle state to the counters and
     * schedules the transition.
     * @param obstState The obstacle state index.
     */
    public final void addDistance(int obstState)
    {
        int distAdd = canvas.getStep(obstState);
        animTime++;
        // animSpeed is a short; the compound += narrows silently, so totals past 32767 wrap.
        animSpeed += distAdd;
        scheduleTransition(distAdd, 1);
        canvas.playEffect(animSpeed, cameraRig2);
        // flags counts down by delta in updateTimers for scene types 3, 4, 5 and 8.
        flags = 1530;
    }

    /**
     * Computes the viewport, HUD layout, and panel metrics.
     */
    private void initViewport()
    {
        originX = 0;
        originY = 0;
        viewWidth = ((Displayable)canvas).getWidth();
        // 18 pixels at the bottom are left out of the clip height. Example: 240x320 gives clipH
        // 302 and a width-to-height ratio of about 0.79.
        clipH = ((Displayable)canvas).getHeight() - 18;
        cameraHeight = MathUtil.div(viewWidth,
            clipH);
        baseX = originX + (viewWidth >> 1);
        frameCounter = clipH;
        // layoutHud reads viewWidth, so it must run after viewWidth is set above.
        layoutHud();
        timeStamp = SpriteSheet.getMetricY(64, 0) << 1;
        GameCanvas.setWidthOverride(394758);
    }

    /**
     * Recomputes fixed-position HUD panel coordinates based on screen canvas.
     */
    private final void layoutHud()
    {
        int w = ((Displayable)canvas).getWidth();
        int h = ((Displayable)canvas).getHeight();
        // Bottom panel.
        rectBottom[2] = SpriteSheet.getMetricX(59, 0);
        rectBottom[3] = SpriteSheet.getMetricY(59, 0);
        // The panels are anchored at the right edge, and their bottom sits on the screen bottom;
        // index 2 and 3 hold width and height.
        rectBottom[0] = w;
        rectBottom[1] = h - rectBottom[3];
        centerPos[2] = SpriteSheet.getMetricX(53, 0);
        centerPos[3] = SpriteSheet.getMetricY(53, 0);
        centerPos[0] = rectBottom[0];
        centerPos[1] = rectBottom[1];
        leftPos[2] = SpriteSheet.getMetricX(58, 0);
        leftPos[3] = SpriteSheet.getMetricY(58, 0);
        leftPos[0] = rectBottom[0];
        leftPos[1] = rectBottom[1];
        if (sceneType != 8) {
            // + binds before <<, so the summed widths become 16.16. The panels start slid off by
            // that width and by -45.0 (cameraShake), and updateTimers slides both back to 0. Scene
            // 8 starts with them in place.
            pitchAngle = this.rectBottom[2] + this.leftPos[2] << 16;
            cameraShake = -2949120;
        }
        SpriteSheet.readMetrics(lanePoints, 59, 0, 0);
        elapsedTicks = lanePoints[0];
        leftY = lanePoints[1];
        // lanePoints is shared scratch; the first pair is copied out before this call overwrites
        // it.
        SpriteSheet.readMetrics(lanePoints, 59, 0, 1);
        iconOffsetX = lanePoints[0];
        iconOffsetY = lanePoints[1];
        lapCounter = viewWidth >> 1;
        frameCounter2 = viewWidth >> 1;
        hudMargin = 6;
        hudBottom = h - GameCanvas.getStringWidth(1) - 2;
        hudRight = SpriteSheet.getMetricX(51, 0) + SpriteSheet.getMetricX(40, 0) + 2;
        hud = SpriteSheet.createHud();
        hud.init(54, true, true);
    }

    /**
     * OR-sets the given mask into the dirty accumulator.
     */
    private final void setFlag(int mask)
    {
        if (mask == -1) {
            // -1 stands for every bit, except 256 and 512, which pass only if displayFlags holds
            // them. The page-number and level-counter toggle keeps its own choice.
            mask &= 0xFFFFFCFF | displayFlags;
        }
        stateFlags |= mask;
    }

    /**
     * Clears the given mask from the dirty accumulator.
     */
    private final void clearFlag(int mask)
    {
        stateFlags &= ~mask;
    }

    /**
     * Tests whether the dirty accumulator contains any bit of the given mask.
     * @return true if any bit in mask is set.
     */
    private final boolean hasFlag(int mask)
    {
        return (stateFlags & mask) != 0;
    }

    /**
     * Advances the HUD timers and marks the regions to redraw.
     * @param delta Time elapsed since the last tick.
     */
    private final void updateTimers(int delta)
    {
        switch (state) {
            case 0:
            case 2:
            case 13:
            case 14:
                // These states rebuild the flags from scratch each tick and skip all timers. State
                // 5 falls into the general path with the separator already marked.
                stateFlags = 0;
                setFlag(262144);
                return;
            case 3:
            case 4:
                stateFlags = 0;
                setFlag(393216);
                return;
            case 5:
                setFlag(131072);
                break;
            case 8:
            case 12:
                stateFlags = 0;
                setFlag(131072);
                return;
            case 15:
                stateFlags = 0;
                return;
            default:
                break;
        }

        // Slide the panels back into place.
        if (phase == 0) {
            if (isStandardMode()) {
                if ((lastKey == 0 || lastKey == 1)
                    && pitchAngle > 0) {
                    // The slide speed scales with delta. Keys 0 and 1 retract pitchAngle, and no
                    // key (-1) brings cameraShake back; each is clamped at 0.
                    pitchAngle -= MathUtil.mul(70 * ONE, (delta << 6));
                    if (pitchAngle < 0) pitchAngle = 0;
                }
                if (lastKey == -1
                    && cameraShake < 0) {
                    cameraShake += MathUtil.mul(30 * ONE, (delta << 6));
                    if (cameraShake > 0) cameraShake = 0;
                }
            } else if (state == 6) {
                if (pitchAngle > 0) {
                    // State 6 slides about three to four times faster and redraws the separator
                    // while moving.
                    pitchAngle -= MathUtil.mul(230 * ONE, (delta << 6));
                    if (pitchAngle < 0) pitchAngle = 0;
                    setFlag(131072);
                }
                if (cameraShake < 0) {
                    cameraShake += MathUtil.mul(120 * ONE, (delta << 6));
                    if (cameraShake > 0) cameraShake = 0;
                }
            }
        }

        setFlag(16);
        if ((state == 6 || state == 5)
            && sceneType != 8) {
            setFlag(1);
        }
        // Cycling counter with a period of 4000.
        if (phase == 0) {
            phaseCounter -= delta;
            // Example: from 100 with delta 300 the counter becomes 3800. One wrap per tick assumes
            // delta never exceeds 4000.
            if (phaseCounter < 0) phaseCounter += 4000;
        }

        switch (sceneType) {
            case 0:
                // Alternate between the page number and the level counter.
                if (phaseCounter < 2000) {
                    if (displayFlags != 256) {
                        displayFlags = 256; setFlag(displayFlags); clearFlag(512);
                    }
                } else {
                    if (displayFlags != 512) {
                        displayFlags = 512; setFlag(displayFlags); clearFlag(256);
                    }
                }
                break;
            case 1:
            case 7:
                displayFlags = 512; clearFlag(256);
                break;
            case 3:
                // 1048576 stays set for scene 3 only; scene 8 clears it.
                setFlag(1048576);
                // falls through
            case 4:
            case 5:
            case 8:
                displayFlags = 0;
                if (mode > 0) setFlag(524288);
                else clearFlag(524288);
                if (sceneType == 8) clearFlag(1048576);
                if (flags > 0) flags -= delta;
                break;
            default:
                break;
        }
        clearFlag(2);
        if (slowTimer > 0 && countdown > 0) {
            setFlag(2);
            hud.advance(delta);
            countdown -= delta;
            if (countdown <= 0) {
                clearFlag(2);
            }
        }
        if (!((state == 6) && phase == 0)) {
            // 525056 is 256 | 512 | 524288; these counters are kept only in state 6 with phase 0.
            clearFlag(525056);
        }
        if (player != null) {
            setFlag(4);
        }
        if (pendingEvent != 0) {
            tickPowerup(delta);
        }
    }

    /**
     * Derives the dependent dirty flags from the ones already set.
     */
    private final void updateFlags()
    {
        if (hasFlag(16)) {
            // 262304 also holds bits 32 and 128, so a set 16 also sets 32, and the check below
            // then adds 64; keep this step before that check.
            setFlag(262304);
            int highContainment = (slowTimer > 0) ? 1 : 0;
            if (highContainment != 0) {
                setFlag(1024);
                // 1310720 is 20.0 in 16.16.
                if (boostCount > 1310720)
                    setFlag(8);
            }
        }
        if (hasFlag(32)) {
            setFlag(64);
        }
        if (phase != 0
            || bumpTimer > 0) {
            setFlag(262144);
        }
        if (hasFlag(displayFlags) || hasFlag(cameraStep) || hasFlag(524288)
            || phase != 0) {
            setFlag(131072);
        }
        if (hasFlag(131072)
            && !(state == 3)
            && !(state == 4)
            && phase == 0) {
            setFlag(displayFlags);
            setFlag(cameraStep);
        }
        // 0x1B800 clears bits 2048, 4096, 8192, 32768 and 65536; the steps below set them again
        // from the current timers, so they never carry over from a stale frame.
        clearFlag(0x1B800);
        // While crashed, the drift and turbo bars are not marked.
        if (!crashed) {
            if (flashTimer >= 0) setFlag(2048);
            if (lastTargetIndex >= 0) setFlag(4096);
        }
        if (bonusTimer > 0
            && deployDelay <= 0) {
            setFlag(32768);
        }
        if (bumpTimer > 0) {
            setFlag(65536);
        }
    }

    /**
     * Draws every HUD region whose dirty flag is set, then clears the flags.
     * @param g Graphics context to render into.
     */
    private final void paint(Graphics g)
    {
        // The derived flags must be in place before any region is tested. The drawing order below
        // is the layering order: fade at the back, overlay on top.
        this.updateFlags();
        if (hasFlag(65536)) {
            drawFade(g);
        }
        if (hasFlag(1)) {
            drawDial(g);
        }
        if (hasFlag(131072)) {
            drawSeparator(g);
        }
        if (hasFlag(16)) {
            drawStatusIcons(g);
        }
        if (hasFlag(4)) {
            drawPauseIcon(g);
        }
        if (hasFlag(8)) {
            drawTimerIcon(g);
        }
        if (hasFlag(2)) {
            hud.draw(g, centerPos[0], centerPos[1]);
        }
        // Scene-specific panel once the panels are in place.
        if (state == 6
            && cameraShake >= 0) {
            switch (sceneType) {
                case 2:
                    drawListPanel(g);
                    break;
                case 3:
                    drawAltListPanel(g);
                    break;
                case 4:
                    drawTopPanel(g);
                    break;
                case 5:
                    drawHistogram(g);
                    break;
                case 6:
                    drawBottomPanel(g);
                    break;
                default:
                    break;
            }
        }
        if (hasFlag(256)) {
            drawPageNumber(g);
        }
        if (hasFlag(512)) {
            drawLevelCounter(g);
        }
        if (hasFlag(524288)) {
            drawStageCounter(g);
        }
        if (hasFlag(2048)) {
            drawDriftBar(g);
        }
        if (hasFlag(4096)) {
            drawTurboBar(g);
        }
        if (hasFlag(32768)) {
            drawMessageBox(g);
        }
        if (pendingEvent != 0
            && state == 6) {
            drawPowerupHud(g);
        }
        if (deployDelay > 0) {
            drawCounterBox(g);
        }
        if (hasFlag(262144)) {
            canvas.paintOverlay(g);
        }
        // Every frame starts from an empty accumulator; updateTimers and updateFlags must build
        // the whole set again before the next paint.
        stateFlags = 0;
    }

}
