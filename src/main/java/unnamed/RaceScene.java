/*
 * Runs a whole race screen, from loading through the results rows. updateSceneStep builds the M3G
 * world over thirteen load steps. setState and advanceState then walk it through an intro
 * animation, the start lights, the race, the outro and the results. During the race, update calls
 * updateRace. That runs updateAll, which moves every actor, sorts objects and standings by track
 * position and resolves collisions, while spawners, drift, turbo, the chase camera and the
 * field-of-view tween are stepped around it. render draws the 3D scene, then paint, which redraws
 * only the HUD regions whose bits updateTimers and updateFlags set in stateFlags. The main shared
 * state is the twenty RaceCar slots in actors, the node-set pools and the 16.16 timers.
 */
package unnamed;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * Race screen. It builds the track scene from a resource pack, owns the M3G world, the player car
 * and the pools of prebuilt node sets handed to other vehicles, spawns traffic around the player,
 * tracks laps and standings, switches track lanes on and off and drives the per-frame race state
 * machine. It also runs the car-to-car collision responses, the HUD and its dirty-flag driven
 * drawing, scripted dialogue boxes, a message bar, a step sequence (mode 1 to 7) and the rows of
 * the results screen. Values pass through MathUtil as 16.16 fixed point, so 65536 is 1.0 and
 * 1 << 17 is 2.0.
 */
public final class RaceScene extends BaseScreen {
	/**
	 * Scratch vectors of {x, y, z, w} shared by the camera code, track sampling, the minimap
	 * builder, projection and HUD metric reads. Contents are only valid until the next method that
	 * reuses them, so no caller may keep a reference across calls.
	 */
	private static final int[] lanePoints = new int[4];
	private static final int[] laneDirs = new int[4];
	/**
	 * camVecA and camVecB are scratch vectors filled by applyPose and applyTrackOffset within one
	 * camera update.
	 */
	private static final int[] camVecA = new int[4];
	private static final int[] camVecB = new int[4];

	/**
	 * Scratch transform shared by loadTrack, buildQuad and updateCamera. Each use starts with
	 * setIdentity, so it carries nothing from one call to the next.
	 */
	public static final Transform tempTransform = new Transform();
	/**
	 * Pixel gap that projectRival keeps above the 18-pixel separator strip when it pins a car
	 * behind the camera to the bottom edge.
	 */
	private static int speed = 34;

	/**
	 * Needle pivot and speed-text offsets relative to the status icon, read from sprite 59's
	 * metrics in layoutHud.
	 */
	private static int needleX;
	private static int needleY;
	private static int iconOffsetX;
	private static int iconOffsetY;
	/**
	 * Height of the 3D view in pixels, equal to clipH after initViewport.
	 */
	private static int viewHeight;
	/**
	 * Screen rows for the drift balance bar, the lap banner pair and the turbo gauge. The two bar
	 * x positions are set to half the view width in layoutHud.
	 */
	private static int driftBarY = 65;
	private static int driftBarX;
	private static int counterBoxY = 50;
	private static int turboBarY = 65;
	private static int turboBarX;
	/**
	 * Needle length in 16.16, 20.0, so the needle tip lands about 20 pixels from its pivot after
	 * the >> 16 in drawStatusIcons.
	 */
	private static int needleLength = 1310720;
	/**
	 * The needle angle is baseAngle plus angleStep times a fraction that drawStatusIcons caps at
	 * 72089 (1.1).
	 */
	private static int baseAngle = 212321;
	private static int angleStep = 154415;
	/**
	 * Turbo gauge fill size in pixels: a full bar of 100.0 times turboScale (0.01) times 84 gives
	 * the whole width.
	 */
	private static int gaugeWidth = 84;
	private static int gaugeHeight = 5;
	/**
	 * Set by finishDrift after a large score. While set, updateSpeed neither drains boostCount nor
	 * hides the boost flame, and handleKeyInput clears it when a new stun starts.
	 */
	public boolean autoScroll;
	/**
	 * Viewport values written by initViewport from the canvas size. clipH leaves an 18-pixel strip
	 * below the 3D view for drawSeparator.
	 */
	private static int originX = 0;
	private static int originY = 0;
	private static int viewWidth = 0;
	private static int clipH = 0;
	private static int viewCenterX = 0;
	/**
	 * Width over height of the 3D view in 16.16, passed to every setCameraRange call.
	 */
	private static int cameraAspect = 0;

	/**
	 * Main screen state, 0 to 15, set only through setState. update, render and handleInput all
	 * switch on it.
	 */
	private int state;
	/**
	 * State to enter once the current fade allows it, or -1 for none. setPending writes it and
	 * update applies it.
	 */
	private int pendingState;
	/**
	 * Recorded by applyAction. In state 15 they pick screen 22 (scene type 7 with paused set) or
	 * screen 23 (triggered) over screen 21.
	 */
	private boolean paused = false;
	private boolean triggered = false;

	/**
	 * Pause panel sub-state: 0 means no panel, 1 the item list, 4 the action list, 2 and 3 hint
	 * layers, 5 and 6 text pages. While nonzero, update and input go only to the panel.
	 */
	private int phase;
	/**
	 * Step of the scene-type 8 sequence, 0 before it starts and 1 to 7 after setStep. updateState
	 * and triggerEvent switch on it.
	 */
	int mode;
	/**
	 * Set when a stun starts during step 7 of the sequence; checkSpecialAction then fires that
	 * step's event.
	 */
	private boolean armed;
	/**
	 * Highlighted row in the pause lists. Moves wrap with modulo the list length.
	 */
	private int cursorY;
	private short[] itemIds;
	private short[] actionIds;

	/**
	 * World that drawScene3D renders. It holds the camera, the track root group, the player's head
	 * model, the start-light group and every attached car root node.
	 */
	private World world;
	private Camera camera;
	private Transform cameraTransform;
	private Transform viewTransform;
	/**
	 * Parent of one Group per track segment; groups[i] is the segment with index i, as recorded in
	 * the nav grid nodes.
	 */
	private Group rootGroup;
	private Group[] groups;
	private Node rootNode;
	private Image2D icon;
	private Image2D[] frameImages;
	/**
	 * Texture codes loaded by loadRoadImages, index 0 for the default track and index 1 for the
	 * first different code. frameImages holds the matching images.
	 */
	private int[] roadTextureIds;
	/**
	 * Color used both as the M3G background color and for the fill drawScene3D paints before
	 * rendering.
	 */
	private int clearColor;
	/**
	 * Animation ids given to onAction when entering states 3, 8 and 9 or 10. initLevel picks them
	 * by scene type.
	 */
	private byte introState;
	private byte levelTypeB;
	private byte levelTypeC;
	public int sceneType;
	/**
	 * Number of track segments read from the track pack; it sizes groups and trackBounds.
	 */
	private byte laneCount;
	/**
	 * Bit 0 counts laps each time a car wraps past the end of the track. Bit 1 runs from a start
	 * marker to a finish marker, forces one lap and disables the nav grid.
	 */
	public byte levelOptions;
	/**
	 * Start and finish positions along the track. The lane fields hold the segment index
	 * containing each, as updateNodeVisibility and showLayerNodes compare them against segment
	 * indices.
	 */
	private int startLinePos;
	private int startLane;
	private int finishLinePos;
	private int finishLane;
	/**
	 * Vector minimap built once by buildTrackModels and transformed each frame by drawMinimap
	 * through minimapTransform.
	 */
	private LabelStyle minimap;
	private AffineMatrix minimapTransform;
	/**
	 * Scene type 5 only: the spawn indices of raw type 39, the speed recorded at each gate and the
	 * same samples in crossing order. nitroCount indexes the crossing order.
	 */
	private int[] linkIndices;
	private int[] linkStates;
	private int[] histogramData;
	private int nitroCount;
	/**
	 * Player heading from its direction vector, as a wrapped 16.16 angle. updateCamera refreshes
	 * it every update.
	 */
	private int cameraAngle;
	/**
	 * Chase camera heading that updateCar turns toward headingTarget at a rate growing with the
	 * remaining difference.
	 */
	private int smoothedHeading;
	private int headingTarget;
	private int cameraYaw;
	/**
	 * Front-wheel steer angle in 16.16 degrees that updateCamera ramps toward the held direction
	 * and passes to applySteerAngle.
	 */
	private int checkpoint;
	/**
	 * Player nodes 16 and 17, shown only while the player brakes; updateRace toggles them each
	 * frame.
	 */
	private Node frontLeftNode;
	private Node frontRightNode;
	/**
	 * Player node 13. updateSpeed shows it while the player is stunned, so it must be set before
	 * the race updates run.
	 */
	private Group stunGroup;
	/**
	 * Looping animation 8 whose frame drives player nodes 14 and 15.
	 */
	private AnimState effectHandle;
	/**
	 * Two mirrored groups, one per road edge. Each holds a wheel-effect node and a dirt node,
	 * placed by load step 7 and rotated with the body yaw in updateCamera.
	 */
	private Group[] layerGroups = new Group[2];
	private Node[] shadowNodes = new Node[2];
	private Node[] fxNodes = new Node[2];
	private AnimState[] leftEffects = new AnimState[2];
	private AnimState[] rightEffects = new AnimState[2];
	/**
	 * Boost flame and the high-speed variant. updateSpeed shows them and drives both from
	 * boostAnim's frame.
	 */
	private Node boostNode;
	private Node brakeNode;
	private AnimState boostAnim;
	/**
	 * Two effect nodes shown during a run: sideNode in both stages, rearNode from stage 2 until
	 * its animation stops.
	 */
	private Node sideNode;
	private Node rearNode;
	private AnimState leftAnim;
	private AnimState rightAnim;
	/**
	 * Five copies of a prototype effect node, each with its own animation, made in load step 6.
	 */
	private Node[] nodeList;
	private AnimState[] nodeAnims;
	/**
	 * Counts down by the slowed delta in updateRace while positive.
	 */
	private int pendingStep;
	/**
	 * Reused collision outlines that buildQuad fills for the two cars in collidesWith.
	 */
	private Rect quadA = new Rect(4);
	private Rect quadB = new Rect(4);
	/**
	 * Random camera jitter added to the camera position in updateCar. It is rewritten by
	 * updateShake and by updateSpeed while stunned.
	 */
	private int[] shakeOffset = {0, 0, 0};
	public RaceCar player;
	/**
	 * Twenty car slots created once in the constructor. acquireVehicle reuses the first inactive
	 * one.
	 */
	private RaceCar[] actors;
	/**
	 * The same cars as actors, re-sorted by track position every race update for collision
	 * neighbour searches.
	 */
	private RaceCar[] objects;
	/**
	 * The on-road cars. sortStandings orders them so the last entry leads, then gives each car
	 * standing = length - 1 - index.
	 */
	private RaceCar[] standings;
	/**
	 * Nearest flag-4 car ahead and behind, and nearest on-road car ahead and behind, found by
	 * updateTargets and drawn as tags or damage bars by drawRivals.
	 */
	private RaceCar frontUnit;
	private RaceCar rearUnit;
	private RaceCar frontAlly;
	private RaceCar farRival;
	/**
	 * Boost meter in 16.16, from 0 to 100.0 (6553600). A stun can start only above 20.0.
	 */
	private int boostCount;
	/**
	 * True while the 90.0 field-of-view tween of a stun is active, so the tween starts only once
	 * per stun.
	 */
	private boolean boostActive;
	/**
	 * Field-of-view tween: tickTween moves fieldOfView from tweenStart to tweenTarget over
	 * tweenSpan milliseconds.
	 */
	private boolean tweening;
	private int tweenTarget;
	private int tweenSpan;
	private int tweenElapsed;
	/**
	   * The camera's field of view, 70.0 in 16.16 (70 << 16, 4587520) before any tween.
	   * updateActorNode shrinks bodies only when this is below 70.0.
	   */
	private int fieldOfView = 0x00460000;
	private int tweenStart;
	/**
	 * Best lap time of the player, or the best drift score, or -1 when none. It is reported by
	 * applyAction.
	 */
	private int bestResult;
	/**
	 * Laps in the race, from the canvas, forced to 1 by loadTrack when levelOptions bit 1 is set.
	 */
	private byte lapCount;
	/**
	 * Reported to the canvas through setMax in applyAction; resetGame sets it to 0.
	 */
	private int maxCombo;
	/**
	 * Milliseconds left on the lap banner, and the lap time it shows.
	 */
	private int lapBannerTimer;
	private int lastLapTime;
	/**
	 * Navigation grid built from the segment paths in loadTrack; positions along it are 16.16
	 * distances that wrapPos keeps on the loop.
	 */
	public NavGrid track;
	/**
	 * World-space rectangle {minX, minZ, maxX, maxZ} of each segment, used by findRegion to assign
	 * spawn cells to segments.
	 */
	private TrackBounds[] trackBounds;
	/**
	 * Parallel spawn tables from the track pack, one entry per placed object: nav id, track
	 * position, scale, owning segment, raw type and whether it has been spawned.
	 */
	private int[] spawnIds;
	private int[] spawnPositions;
	private short[] spawnScales;
	private short[] spawnLayers;
	private byte[] rawTrackData;
	private boolean[] spawnDone;
	/**
	 * Milliseconds left in scene type 3, counted down by updateRace while the race runs.
	 */
	private int timeLeft;
	/**
	 * Player steering input in 16.16, limited by updateSteering. playerOffset is minus one eighth
	 * of it and becomes the body yaw target in updateCamera.
	 */
	private int steerValue;
	public int playerOffset;
	/**
	 * Smoothed body yaw that updateCamera moves toward playerOffset, or toward a fixed drift
	 * angle.
	 */
	int yawOffset;
	/**
	 * Handling values copied from the canvas in loadGearTables; grip is 1.0 divided by maxSteer.
	 */
	private int speedLimit;
	private int grip;
	private int accelRate;
	private int maxSteer;
	private int brakeRate;
	/**
	 * Steering ramp that applySteering builds while a direction is held and zeroes on release.
	 */
	private int steerOffset;
	private int wheelSpin;
	/**
	 * Per-gear speed floors and the reciprocal of each gear's span; drawStatusIcons turns the
	 * player's speed into a needle fraction with them.
	 */
	private int[] gearTable;
	private int[] gearScale;
	/**
	 * Sideways slide applied each update, easing toward the curve tilt at a rate chosen by whether
	 * the track curves.
	 */
	private int driftOffset;
	/**
	 * Slipstream-style run tracking: runCar is followed through stage 1 (2000 ms) and stage 2
	 * (3000 ms). comboTimer is the time left in the stage and elapsed the total.
	 */
	private RaceCar runCar;
	private int comboTimer;
	private int elapsed;
	private int runState;
	/**
	 * Bit 1 and bit 2 record which of the two steering key groups are held; isKeyPressed reads
	 * them.
	 */
	private int steerInputFlags;
	/**
	 * Result slot text ids for the pre-race panel and their formatted values, filled by loadSlots.
	 */
	private short[] slotTypes;
	private TextBuffer[] slotValues;
	/**
	 * Sum of counted drift scores, shown as row 166 on the results screen.
	 */
	private int lastPosition;
	/**
	 * Smoothed camera pull-back distance added behind the player in updateCar.
	 */
	private int lateralOffset;
	/**
	 * Reused 4x4 block of homogeneous corners for loadTrack bounds and buildQuad outlines.
	 */
	private static int[][] polyCache = new int[4][4];
	private int chaserCount;
	/**
	 * Checkpoint targets the player has hit in scene type 3.
	 */
	private short targetsHit;
	/**
	 * Set to 1530 on each smash and counted down in updateTimers; drawTopPanel highlights its box
	 * while the low byte is above 100.
	 */
	private int flags;
	private short smashPoints;
	/**
	 * Formatted smashPoints, kept up to date so drawTopPanel can draw it without formatting.
	 */
	private TextBuffer smashPointsText;
	private int smashCount;
	/**
	 * Vertical value passed to drawFrame while loading: twice sprite 64's height, computed in
	 * initViewport.
	 */
	private static int timeStamp;
	/**
	 * Up to four chasing cars; null entries are free. chaserCount counts the filled ones.
	 */
	public RaceCar[] chaserSlots = new RaceCar[4];
	/**
	 * Mask tested against each resourceTable entry in isLoadDone; only entries sharing a bit with
	 * it are loaded.
	 */
	private long pendingMask;
	/**
	 * Resource loading: loadDelay paces passes every 64 ms, loadIndex is the next table entry and
	 * loadStep the step of updateSceneStep.
	 */
	private int loadDelay;
	private int loadIndex;
	private int loadStep;
	/**
	 * Set in load step 5 from getMaxRows, or 1. loadRoadImages picks the car node variant from it,
	 * and a value above 0 lets stuns and the boost HUD run.
	 */
	private int slowTimer;

	/**
	 * Three nodes per car model, filled by placeCarNodes only for models whose texture was loaded;
	 * the other rows stay null.
	 */
	private Node[][] carNodes; // [carIndex][part] -> Node
	private Node dustNode;
	private Node sparkNode;
	private Node gateNode;
	private Node brakeLightNode;
	private Node ghostNode;
	private Node carNode;
	/**
	 * Start-lights phase: -1 off, 0 sweeping in, 1 lights cycling, 2 sweeping out. updateRace runs
	 * only the lights and car animations until it reaches 2.
	 */
	private byte lastKey = -1;
	private Cursor animator;
	/**
	 * Milliseconds into the start-lights sweep, clamped to 0..1250.
	 */
	private int countdownValue;
	/**
	 * Start-light HUD: carRoot is scaled to 0.0035 and follows the camera; hudNode holds the frame
	 * and the three lights, of which one is shown at a time.
	 */
	private Node carRoot;
	private Node hudNode;
	private Node[] lightNodes;
	// Body bounding boxes
	private static final int[] bodyBoundsA = {-32768, -32768, 32768, 32768}; // type 11
	private static final int[] bodyBoundsB = {-9830, -9830, 9830, 9830}; // type 12
	private static final int[] bodyBoundsC = {-22937, -22937, 22937, 22937}; // other
	/**
	 * Car the camera swings toward during a focus sequence. It must be non-null while crashed is
	 * true.
	 */
	private RaceCar focusActor;
	/**
	 * True during a focus sequence. It also makes updateRace run the simulation at a quarter of
	 * the real delta.
	 */
	private boolean crashed;
	private int focusPhase;
	private int phaseTimer;
	/**
	 * Height above the focus actor the camera aims at: 0.15 (9830) plus the actor's height offset.
	 */
	private int cameraY = 0x00002666;
	private int holdTime;
	/**
	 * Field of view to zoom to in phase 1 of a type 0 focus sequence, about 12.3 in 16.16.
	 */
	private int focusFieldOfView = 806092;
	/**
	 * Milliseconds of the screen flash; drawFade fades it from full brightness as this falls from
	 * 1000.
	 */
	private int bumpTimer;
	private boolean zoomFocus;
	/**
	 * True while cameraAnim plays an action. poseHeld keeps the animated camera pose after it
	 * ends.
	 */
	private boolean inRace;
	private boolean poseHeld;
	/**
	 * Delay after some action animations; blendPose eases back to the chase camera as messageTimer
	 * falls from messageTimerMax.
	 */
	private int messageTimer;
	private int messageTimerMax;
	/**
	 * Camera rig from loader node 2: frontNode gives the camera position and rightWheelNode the
	 * look target, both read through applyPose.
	 */
	private Node leftWheelNode;
	private Node rightWheelNode;
	private Node frontNode;
	private AnimState cameraAnim;
	/**
	 * When not -1, the camera follows this track position instead of the player, advanced in
	 * updateMessageAnim.
	 */
	private int forcedFocusPos;
	/**
	 * Remaining shake time in 16.16 seconds and its peak amplitude, set by setShake.
	 */
	private int shakeTimer;
	private int shakeAmount;
	/**
	 * Makes the first off-road excursion with chasers present start one chaser's escape;
	 * clearOffTrackReport re-arms it.
	 */
	private boolean offTrackReported;

	/**
	 * Curve tilt per absolute curvature 0 to 3, in 16.16: 0, 1.2, 1.68 and 2.15.
	 */
	private static final int[] tiltSteps = {0, 78643, 110100, 141557};

	/**
	 * Player node set, built once and reused with a reset on later races.
	 */
	private Node[] cachedNodes;
	/**
	 * Three pools of prebuilt car node sets with used flags: track sets for the listed opponents,
	 * pool sets for traffic, spare sets for flag-4 cars. releaseNodes frees them by identity.
	 */
	private Node[][] trackNodeSets;
	private boolean[] trackNodeUsed;
	private Node[][] poolNodeSets;
	private boolean[] flagArray;
	private Node[][] spareNodeSets;
	private boolean[] spareNodeUsed;
	/**
	 * Track spawn parameters from the canvas: timerWide > 0 enables the random spawn timers and
	 * sets jitterScale to 1.0 / timerWide, maxActive caps on-track cars.
	 */
	private int timerWide;
	private int maxActive;
	private int jitterScale;
	/**
	 * Bit 0 stops traffic spawning; bit 1 stops pit-lane spawning. The sequence steps rewrite it.
	 */
	private int flagBits;
	/**
	 * Traffic spawners A, B and C: each fires when its time cooldown or its distance budget runs
	 * out, then both are re-rolled.
	 */
	private int cooldownA;
	private int cooldownB;
	private int cooldownC;
	private int budgetA;
	private int budgetB;
	private int budgetC;
	/**
	 * Set by updateTargets when a flag-1 car is within 2.0 of the front spawn point (19.0 ahead)
	 * or the rear one (7.0 behind), blocking spawns there.
	 */
	private boolean leftBlocked;
	private boolean rightBlocked;
	/**
	 * Segment whose pit lane is spawning, or -1; cleared when the player reaches it. The two
	 * timers pace the two pit spawns.
	 */
	private int pendingLane;
	private int laneTimerA;
	private int laneTimerB;
	/**
	 * Number of spawn entries of raw type 4 or 5, which scene type 3 treats as targets.
	 */
	private int checkpointCount;
	/**
	 * Counters kept by the cars through the increment and decrement methods: activeCount is
	 * checked against maxActive, blinkCount gates pit spawning, and activeSlots is shown in the
	 * elimination message and list panel.
	 */
	private int activeCount;
	private int blinkCount;
	private int activeSlots;
	/**
	 * Sideways push on the player after a collision, decaying to 0 in updateLateral.
	 */
	private int sideImpulse;
	/**
	 * Minimap clip square in pixels, computed in buildTrackModels.
	 */
	private static int offsetX;
	private static int offsetY;
	private static int radiusPx;
	/**
	 * HUD slide offsets in 16.16 pixels: pitchAngle starts at the status panel widths and falls to
	 * 0, and cameraShake starts at -45.0 and rises to 0. drawDial and the panels add them to their
	 * x.
	 */
	private int pitchAngle;
	private int cameraShake;
	/**
	 * HUD anchors {x, y, width, height} from sprite metrics in layoutHud; all three share the
	 * bottom-panel x and y.
	 */
	private int[] leftPos = new int[4];
	private int[] centerPos = new int[4];
	private int[] rectBottom = new int[4];
	/**
	 * Cycles from 4000 down to 0 in updateTimers, so scene type 0 alternates the lap and position
	 * counters every 2000 ms.
	 */
	private int phaseCounter = 4000;
	private static int hudMargin;
	private static int hudBottom;
	private static int hudRight;
	/**
	 * Dirty bits for HUD regions: set by setFlag, expanded by updateFlags, consumed and zeroed by
	 * paint.
	 */
	private int stateFlags;
	/**
	 * HUD animation 54, drawn at centerPos while countdown runs after a boost threshold is
	 * crossed.
	 */
	private Cursor hud;
	private int countdown;
	/**
	 * Which counter scene type 0 shows: 256 for laps, 512 for position, 0 for none.
	 */
	private int displayFlags;
	/**
	 * Extra dirty bits onSpecialAction and updateFlags add to the redraw set.
	 */
	private int cameraStep;
	private TextBuffer headText;
	/**
	 * Milliseconds the message box with headText stays up; showHead sets it to 1500.
	 */
	private int bonusTimer;
	/**
	 * Floating score text: pendingEvent is its phase, 1 to 3 or 0 for none; eventTimer times the
	 * phase; powerupMeter is its y in 16.16; powerupAccum its fall speed; pickupMode the text
	 * style.
	 */
	private int pendingEvent;
	private int eventTimer;
	private int powerupValue;
	private int powerupMeter;
	private int powerupAccum;
	private int pickupMode;
	/**
	 * Drift balance mode, started by beginDrift. handleInput sends keys to handleKeys while it is
	 * set.
	 */
	private boolean dragging;
	/**
	 * Milliseconds since drift ended, or -1; the drift bar is redrawn while it is at least 0.
	 */
	private int flashTimer = -1;
	private int blinkTimer;
	private int blinkDelay;
	/**
	 * Drift balance from -1.0 to 1.0; reaching either end ends the drift.
	 */
	private int reverseAngle;
	private int driftDirection;
	private boolean turningLeft;
	private boolean turningRight;
	private boolean steerCentered;
	/**
	 * Accumulated 16.16 drift score; the shown score is driftScore >> 12.
	 */
	private int driftScore;
	/**
	 * True while turbo is active; it quadruples lateral moves and camera yaw response and speeds
	 * turbo bar drain.
	 */
	private boolean finishing;
	private boolean playerCollided;
	private boolean collisionFlag;
	/**
	 * Milliseconds since turbo ended, or -1 when the bar may refill.
	 */
	private int turboCooldown = -1;
	/**
	 * Turbo bar in 16.16 from 0 to 100.0; turboScale is 0.01, so the product is the fill fraction.
	 */
	private int turboBar = 0x00640000;
	private int turboScale;
	/**
	 * Race result: 0 undecided, 1 won, 2 lost.
	 */
	private int outcome;
	/**
	 * Dialogue slide phase, 0 to 4, stepped by updateTransition.
	 */
	private int transitionPhase;
	/**
	 * Dialogue script: each row is {speaker kind, text id}. Pages split the laid-out text of one
	 * row into pageHeight lines each.
	 */
	private short[][] scriptLines;
	private int lineIndex;
	private int lineCount;
	private int pageIndex;
	private int pageCount;
	private int pageHeight;
	private int textAreaHeight;
	/**
	 * Slide offsets in 16.16 pixels: slideY moves the portrait and slideX the box, each ending at
	 * 0 when shown. slideLimit is the portrait width.
	 */
	private int slideX;
	private int slideY;
	private int slideLimit;
	private int currentKind;
	private Cursor textView;
	/**
	 * Model index passed to acquireVehicle for the car of step 6.
	 */
	private static final int defaultFrame = ResourceIds.indexes[1];
	private boolean eventFired;
	private int eventDelay;
	private RaceCar subActor;
	/**
	 * One-line message bar of the sequence: messageId is shown, pendingMessage waits, and
	 * messageSlide is the bar's y in 16.16.
	 */
	private int messageId;
	private int messageSlide;
	private int messageState;
	private int pendingMessage;
	private int requestKind;
	/**
	 * Results rows {text id, value} built by sendCommandList and drawn by drawDetails.
	 */
	private int[][] menuEntries;
	/**
	 * Turn rate factor 0.7 in the camera heading smoothing of updateCar.
	 */
	private static final int STEER_RATE_BASE = 45875;
	// Fixed-point (16.16) value equal to 1.0.
	private static final int ONE = 65536;

	/**
	 * State 6 is the state in which the race runs.
	 */
	public final boolean isFinished() {
		if (state == 6)
			return true;
		return false;
	}

	/**
	 * Milliseconds shifted left by 6 give elapsed time as 16.16 seconds, counting 1024 ms as a
	 * second, so 16 ms becomes 1024. The same conversion appears throughout the update code.
	 */
	private final void applySteering(int dt) {
		dt <<= 6;
		int offset = steerOffset;
		int steerAccel;
		// Holding one direction first drops any ramp built in the other direction, then ramps 1.0
		// per second: from 0, 512 ms of key 1 gives -0.5. With no key held the ramp is zeroed at
		// once.
		if (isKeyPressed(1)) {
			if (offset > 0)
				offset = 0;
			steerAccel = offset - MathUtil.mul(65536, dt);
		} else if (isKeyPressed(2)) {
			if (offset < 0)
				offset = 0;
			steerAccel = offset + MathUtil.mul(65536, dt);
		} else {
			steerAccel = 0;
		}
		steerOffset = steerAccel;
	}

	/**
	 * Starts stage 1, 2000 ms, with the side arrow shown and its looping animation 10.
	 */
	public final void startRun(RaceCar car) {
		runCar = car;
		runState = 1;
		comboTimer = 2000;
		elapsed = 0;
		sideNode.setRenderingEnable(true);
		leftAnim.play(10, true, true);
	}

	/**
	 * In step 6 of the scene-type 8 sequence, ending a run in stage 2 fires that step's event
	 * before the run is cleared.
	 */
	public final void stopRun() {
		if (sceneType == 8 && mode == 6 && runState == 2 && elapsed > 0)
			triggerEvent();
		runCar = null;
		runState = 0;
		comboTimer = 0;
		elapsed = 0;
		sideNode.setRenderingEnable(false);
		rearNode.setRenderingEnable(false);
		leftAnim.setActive(false);
		rightAnim.setActive(false);
	}

	/**
	 * Nothing happens when no stage is timing. Stage 1 is abandoned if the followed car strays;
	 * when a stage's time runs out, stage 1 moves to stage 2 and stage 2 ends the run.
	 */
	private final void updateRun(int dt) {
		if (comboTimer <= 0)
			return;
		elapsed += dt;
		comboTimer -= dt;
		switch (runState) {
			case 1:
				int distance = runCar.distance;
				int lateralGap = Math.abs(runCar.lateralToPlayer());
				// Stage 1 is cancelled if distance is negative or above 4.0 (0x40000), or the car is
				// more than 0.4 (0x6666) to the side.
				if (distance < 0 || distance > 0x00040000 || lateralGap > 0x00006666) {
					stopRun();
					return;
				}
				break;
		}
		// The stage change returns without stepping the animations, so the new stage's animation
		// starts on the next update.
		if (comboTimer <= 0) {
			switch (runState) {
				case 1:
					runState = 2;
					comboTimer = 3000;
					rearNode.setRenderingEnable(true);
					rightAnim.play(12, true, false);
					break;
				case 2:
					stopRun();
					break;
			}
			return;
		}
		switch (runState) {
			case 1:
				leftAnim.update(dt);
				break;
			case 2:
				leftAnim.update(dt);
				rightAnim.update(dt);
				// Stage 2's rear effect plays once and is hidden when it stops, while the stage
				// itself keeps timing.
				if (!rightAnim.isPlaying())
					rearNode.setRenderingEnable(false);
				break;
		}
	}

	public final boolean isRunning() {
		if (runState != 0)
			return true;
		return false;
	}

	public final boolean isFinishing() {
		if (runState == 2)
			return true;
		return false;
	}

	/**
	 * Only keys 1 and 2 are meant: the other bit is the opposite key, so holding both counts as
	 * neither.
	 */
	public final boolean isKeyPressed(int key) {
		int inverse = (key == 1) ? 2 : 1;
		if ((steerInputFlags & key) != 0 && (steerInputFlags & inverse) == 0)
			return true;
		return false;
	}

	private void showResult() {
		sideNode.setRenderingEnable(false);
		// Actions 17 and 19 knock the player off with 11 or 12, chosen with even odds.
		onAction((canvas.randomPercent() < 50) ? 17 : 19);
	}

	/**
	 * Puts the car in the first free of the four vehicle slots. At four chasers nothing is stored or
	 * counted, but startPhase and resetFade still run.
	 */
	public final void addChaser(RaceCar car) {
		// startPhase with type 0 swings the camera to the new chaser for 1000 + 800 + 1200 + 400 +
		// 200 ms, 3600 ms in all, and resetFade starts a 1000 ms flash.
		startPhase(car, 0);
		resetFade();
		if (chaserCount < 4) {
			for (int i3 = 0; i3 < 4; i3++) {
				if (chaserSlots[i3] == null) {
					chaserSlots[i3] = car;
					break;
				}
			}
			chaserCount++;
		}
	}

	/**
	 * The counter drops only when the car was found in a slot, so removing an unknown car changes
	 * nothing.
	 */
	public final void removeChaser(RaceCar car) {
		for (int i2 = 0; i2 < 4; i2++) {
			if (chaserSlots[i2] == car) {
				chaserSlots[i2] = null;
				chaserCount--;
				break;
			}
		}
	}

	/**
	 * The fields are filled before initViewport because layoutHud reads sceneType. actors has no
	 * initializer, so this always builds twenty cars, each told its slot index.
	 */
	public RaceScene(GameCanvas canvas) {
		super(canvas);
		pendingState = -1;
		sceneType = canvas.getLevelType();
		lapCount = canvas.lapCount;
		clearColor = canvas.getClearColor();
		levelOptions = (byte) canvas.levelOptions;
		// 1.0 / 100.0, so turboBar times turboScale is the fill fraction drawTurboBar draws.
		turboScale = MathUtil.div(65536, 0x00640000);
		track = new NavGrid();
		GameCanvas.setSoundOn(false);
		if (actors == null) {
			RaceCar[] actorsTmp = new RaceCar[20];
			for (int i = 0; i < 20; i++) {
				actorsTmp[i] = new RaceCar(this);
				actorsTmp[i].slot = i;
			}
			actors = actorsTmp;
			objects = new RaceCar[20];
		}
		initViewport();
	}

	/**
	 * The argument is not read; the panel is closed and state 0 reloads the scene from load step
	 * 0.
	 */
	public final void restart(int state) {
		setSubState(0);
		setState(0);
	}

	/**
	 * Laps 1, 2 and 3 give speed levels 2, 3 and 4; any other lap count gives 1.
	 */
	private final int getSpeedLevel() {
		int rank;
		switch (canvas.lapCount) {
			case 1:
				rank = 2;
				break;
			case 2:
				rank = 3;
				break;
			case 3:
				rank = 4;
				break;
			default:
				rank = 1;
				break;
		}
		return rank;
	}

	/**
	 * The options get the speed level first and then level 10. initLevelSlots applies the same
	 * pair at race start.
	 */
	private final void applySpeedA() {
		MenuOptions options = canvas.input;
		options.setLevel(getSpeedLevel());
		options.setLevel(10);
	}

	private final void initLevelSlots() {
		MenuOptions options = canvas.input;
		options.applyLevel(getSpeedLevel());
		options.applyLevel(10);
	}

	/**
	 * Loading pauses while a fade runs, so each load step starts on a settled frame.
	 */
	private void updateScene(int dt) {
		if (!canvas.isFadeActive())
			updateSceneStep(dt);
	}

	/**
	 * One load step per call, each raising loadProgress. Step 4 repeats until the resource table
	 * has been scanned; step 12 leaves through advanceState.
	 */
	private void updateSceneStep(int dt) {
		GameCanvas game;
		ResourceLoader loader = (game = this.canvas).loader;
		EffectFactory effects = game.hud;
		switch (loadStep) {
			case 0:
				headText = GameCanvas.acquireBuffer();
				smashPointsText = GameCanvas.acquireBuffer();
				super.loadProgress = 3;
				loadStep++;
				break;
			case 1:
				{
					// Field of view 70.0, near plane 0.1 (0x1999) and far plane 75.0.
					camera = new Camera();
					GameCanvas.setCameraRange(camera, 0x00460000, cameraAspect, 0x00001999, 0x004B0000);
					cameraTransform = new Transform();
					viewTransform = new Transform();
					world = new World();
					world.addChild(camera);
					world.setActiveCamera(camera);
					Background background;
					(background = new Background()).setColor(clearColor);
					background.setColorClearEnable(false);
					background.setDepthClearEnable(true);
					world.setBackground(background);
					Node out = loader.getNode(2);
					// The rig node is wrapped in its own World so cameraAnim can animate it apart
					// from the scene; nodes 10 and 11 are the target and position points applyPose
					// reads.
					leftWheelNode = new World();
					((World) leftWheelNode).addChild(out);
					this.cameraAnim = effects.createAnim();
					this.cameraAnim.target = leftWheelNode;
					rightWheelNode = (Node) leftWheelNode.find(10);
					frontNode = (Node) leftWheelNode.find(11);
					super.loadProgress = 10;
					loadStep++;
				}
				break;
			case 2:
				try {
					loadTrack(game.readTrackId());
				} catch (IOException ignored) {
				}
				// Must follow loadTrack: it selects the resources isLoadDone loads in step 4.
				setPendingMask();
				super.loadProgress = 35;
				loadStep++;
				break;
			case 3:
				{
					loader.getNodeInGroup(1286);
					super.loadProgress = 40;
					loadStep++;
				}
				break;
			case 4:
				if (!isLoadDone(dt))
					break;
				// Parks the load timer so isLoadDone would wait indefinitely if called again.
				loadDelay = Integer.MAX_VALUE;
				loadStep++;
				break;
			case 5:
				// slowTimer must be set before loadRoadImages, which picks the car node variant
				// from it.
				slowTimer = (game.isAltLayout()) ? game.getMaxRows() : 1;
				loadRoadImages();
				super.loadProgress = 75;
				loadStep++;
				break;
			case 6:
				{
					Node sprite;
					GameCanvas.bindImage(sprite = loader.getNodeInGroup(1547), icon);
					boostAnim = effects.createAnim();
					sprite.setRenderingEnable(false);
					boostNode = sprite;

					Node out;
					GameCanvas.bindImage(out = loader.getNodeInGroup(1542), icon);
					out.setRenderingEnable(false);
					brakeNode = out;

					sprite.setScale(0.1F, 0.1F, 0.1F);
					out.setScale(0.1F, 0.1F, 0.1F);

					Node arrow;
					GameCanvas.bindImage(arrow = loader.getNodeInGroup(1549), icon);
					leftAnim = effects.createAnim();
					leftAnim.target = arrow;
					arrow.setRenderingEnable(false);
					sideNode = arrow;

					Node fx;
					GameCanvas.bindImage(fx = loader.getNodeInGroup(1550), icon);
					rightAnim = effects.createAnim();
					rightAnim.target = fx;
					fx.setRenderingEnable(false);
					rearNode = fx;

					arrow.setScale(0.1F, 0.1F, 0.1F);
					fx.setScale(0.1F, 0.1F, 0.1F);

					// Five copies of node 1541, each with its own animation, scaled to 0.01 below.
					Object3D proto = loader.getNodeInGroup(1541);
					// Instantiate pooled effect nodes by duplicating the prototype node.
					nodeList = new Node[5];
					nodeAnims = new AnimState[5];
					for (int k2 = 0; k2 < 5; k2++) {
						Node pooledNode;
						GameCanvas.bindImage(pooledNode = (Node) proto.duplicate(), icon);
						AnimState pooledAnim;
						(pooledAnim = effects.createAnim()).target = pooledNode;
						nodeAnims[k2] = pooledAnim;
						nodeList[k2] = pooledNode;
					}

					boostNode.setScale(0.1F, 0.1F, 0.1F);
					brakeNode.setScale(0.1F, 0.1F, 0.1F);
					for (int k2 = 0; k2 < nodeList.length; k2++)
						nodeList[k2].setScale(0.01F, 0.01F, 0.01F);
					super.loadProgress = 80;
					loadStep++;
				}
				break;
			case 7:
				{
					// Both lane groups share height and depth and differ only by the sign of the x
					// offset, giving one group per road side.
					int trackSeed = game.trackSeed;
					int mirrorX = game.getLaneOffset(trackSeed);
					int mirrorX2 = -game.getLaneOffset(trackSeed);
					int mirrorZ = game.getLaneSpacing(trackSeed);
					for (int lane = 0; lane < 2; lane++) {
						int laneOffset = (lane == 0) ? mirrorX : mirrorX2;
						Node shadowNode;
						GameCanvas.bindImage(shadowNode = loader.getNodeInGroup(1551), icon);
						Node fxNode;
						GameCanvas.bindImage(fxNode = loader.getNodeInGroup(1552), icon);
						shadowNodes[lane] = shadowNode;
						shadowNode.setRenderingEnable(false);
						fxNodes[lane] = fxNode;
						fxNode.setRenderingEnable(false);
						leftEffects[lane] = effects.createAnim();
						leftEffects[lane].target = shadowNode;
						rightEffects[lane] = effects.createAnim();
						rightEffects[lane].target = fxNode;
						// Scope 8 matches the world-added car and track nodes.
						GameCanvas.applyScope(shadowNode, 8);
						GameCanvas.applyScope(fxNode, 8);
						shadowNode.setScale(0.1F, 0.1F, 0.1F);
						fxNode.setScale(0.1F, 0.1F, 0.1F);
						int laneY = -game.getLaneX(trackSeed);
						Group laneNode;
						(laneNode = new Group()).addChild(shadowNode);
						laneNode.addChild(fxNode);
						GameCanvas.setNodeTranslation(laneNode, laneOffset, laneY, mirrorZ);
						layerGroups[lane] = laneNode;
					}
					super.loadProgress = 85;
					loadStep++;
				}
				break;
			case 8:
				{
					// Head model of the player's car textured with the head image; it is moved to
					// the camera position every frame in updateCar.
					Node carModel = loader.getNodeInGroup(game.getCarModelId());
					GameCanvas.bindImage(carModel, loader.getImage2D(game.getHeadModelId()));
					GameCanvas.setNodeFlag(carModel, 0x0000B333);
					carModel.setScale(0.2F, 0.2F, 0.2F);
					GameCanvas.applyScope(carModel, 1);
					world.addChild(carModel);
					rootNode = carModel;

					// carHud is the start-light group: a frame node and three light nodes under
					// hudNode, hidden until state 5.
					Group carHud = new Group();
					Group carTmp = new Group();

					Node hudPart;
					GameCanvas.bindImage(hudPart = loader.getNodeInGroup(1554), icon);
					carTmp.addChild(hudPart);

					Node[] lights = new Node[3];
					lights[0] = loader.getNodeInGroup(1557);
					lights[1] = loader.getNodeInGroup(1555);
					lights[2] = loader.getNodeInGroup(1556);
					for (int k2 = 0; k2 < 3; k2++) {
						Node light;
						GameCanvas.bindImage(light = lights[k2], icon);
						carTmp.addChild(light);
					}
					carHud.addChild(carTmp);
					hudNode = carTmp;
					lightNodes = lights;
					carHud.setRenderingEnable(false);
					carRoot = carHud;
					carHud.setScale(0.0035F, 0.0035F, 0.0035F);
					world.addChild(carHud);
					GameCanvas.applyScope(carHud, 8);
					super.loadProgress = 90;
					loadStep++;
				}
				break;
			case 9:
				// Reads this.player, so the player car must exist when step 9 runs.
				loadGearTables();
				animator = HudRenderer.createHud();
				buildTrackModels();
				super.loadProgress = 95;
				loadStep++;
				break;
			case 10:
				applySpeedA();
				game.applySpeedLevel(getSpeedLevel());
				super.loadProgress = 98;
				loadStep++;
				break;
			case 11:
				super.loadProgress = 99;
				loadStep++;
				break;
			case 12:
				super.loadProgress = 100;
				// Progress 100 stops update from calling updateScene in states 0 and 2.
				advanceState();
				break;
			// resetScene sets loadStep to -1, which lands here and restarts loading from step 0.
			default:
				loadStep = 0;
				super.loadProgress = 0;
				break;
		}
		return;
	}

	/**
	 * Stopped or inactive cars keep their last transform.
	 */
	private final void updateSlots() {
		for (int slot = 0; slot < actors.length; slot++) {
			RaceCar actor;
			if ((actor = actors[slot]).isActive() && !actor.isNearlyStopped())
				actor.updateTransform();
		}
	}

	/**
	 * Bit 6 of each resourceTable mask entry marks the resources this screen loads.
	 */
	private void setPendingMask() {
		pendingMask = 64L;
	}

	/**
	 * Each pass runs once per 64 ms and scans entries until one load succeeds or the table ends.
	 * Progress rises from 40 to 50 with the scanned fraction; with 20 entries, index 20 gives 40 +
	 * 10 * 20 / 20 = 50, which is the only way to report done.
	 */
	private boolean isLoadDone(int dt) {
		boolean done = false;
		ResourceLoader assets = canvas.loader;
		if (loadDelay <= 0) {
			int loaded = 0;
			while (loaded < 1 && loadIndex < canvas.segmentCount) {
				int index = loadIndex << 1;
				int id = (int) GameCanvas.resourceTable[index + 0];
				long trackMask = GameCanvas.resourceTable[index + 1];
				if ((trackMask & pendingMask) != 0L) {
					if (HudRenderer.loadResource(assets, id)) {
						loaded++;
					}
				}
				// A failed load is passed over, so the pass moves on.
				loadIndex++;
				super.loadProgress = 40 + 10 * loadIndex / canvas.segmentCount;
			}
			loadDelay = 64;
		} else {
			loadDelay -= dt;
		}
		if (super.loadProgress == 50)
			done = true;
		return done;
	}

	/**
	 * Rebuilds the race from loaded assets: node pools and cars, then every race value, then the
	 * visible track segments, then state 3. updateNodeVisibility must run after the segment groups
	 * are hidden so every nearby segment is re-shown and spawns its objects.
	 */
	private void resetGame() {
		GameCanvas.setSoftKeys(0, 0);
		loadCarData();
		// All segments start hidden so updateNodeVisibility treats the ones near the player as
		// newly shown.
		for (int i2 = 0; i2 < groups.length; i2++)
			groups[i2].setRenderingEnable(false);
		// Scene type 3 gets its limit in milliseconds.
		if (sceneType == 3)
			timeLeft = canvas.getTimeLimit() * 1000;
		// Cleared before the lanes are shown, so the spawns placed then count as done.
		GameCanvas.fillFlags(spawnDone, false);
		updateNodeVisibility();
		phase = 0;
		mode = 0;
		messageId = -1;
		// -35.0 in 16.16, the message bar's hidden y.
		messageSlide = -2293760;
		crashed = false;
		bumpTimer = 0;
		lateralOffset = 0;
		inRace = false;
		poseHeld = false;
		forcedFocusPos = -1;
		if (linkStates != null) {
			GameCanvas.fillArray(linkStates, 0);
			GameCanvas.fillArray(histogramData, 0);
		}
		nitroCount = 0;
		outcome = 0;
		lastKey = -1;
		// 100 << 16, the same value as turboBar.
		boostCount = 0x00640000;
		boostActive = false;
		tweening = false;
		tweenTarget = 0x00460000;
		fieldOfView = 0x00460000;
		bestResult = -1;
		maxCombo = 0;
		steerValue = 0;
		playerOffset = 0;
		yawOffset = 0;
		wheelSpin = 0;
		cameraYaw = 0;
		driftOffset = 0;
		headingTarget = 0;
		smoothedHeading = 0;
		lastPosition = 0;
		smashCount = 0;
		smashPoints = 0;
		canvas.formatNumber(0, smashPointsText);
		chaserCount = 0;
		// Clears any run from the last race and hides its effect nodes.
		stopRun();
		resetSceneShape();
		resetRace();
		resetRoad();
		// One zero-time pass through the actors places them and finds the nearest cars before the
		// camera reads the player.
		updateTargets(0);
		resetSteerFromLanes();
		resetLanes();
		if (standings != null)
			rebuildReverseOrder();
		// The camera heading snaps to the player's heading so the first frame does not turn in
		// from an old angle.
		headingTarget = cameraAngle;
		smoothedHeading = cameraAngle;
		cameraYaw = cameraAngle;
		checkpoint = 0;
		offTrackReported = false;
		pendingLane = -1;
		sideImpulse = 0;
		bonusTimer = 0;
		initLevelSlots();
		displayFlags = 0;
		// Mask -1 marks every HUD region dirty except the counter that displayFlags does not show.
		setFlag(-1);
		updateTimers(0);
		resetSceneShape();
		player.resetBlink();
		// A zero-delta camera update places the camera and head model before the first draw.
		updateCar(0);
		updateSlots();
		GameCanvas.resetTiming();
		setState(3);
		canvas.applySpeedLevel(getSpeedLevel());
	}

    /**
     * Ends drift and turbo, zeroes the shake, the lean, the steering and the body yaw, hides every
     * effect node and resets the player nodes. setState calls it again before each outro
     * animation.
     */
    private void resetRace() {
        dragging = false;
        finishing = false;
        turboCooldown = -1;
        flashTimer = -1;
        GameCanvas.fillArray(shakeOffset, 0);
        shakeTimer = 0;
        countdown = 0;
        playerOffset = 0;
        yawOffset = 0;
        cameraYaw = cameraAngle;
        checkpoint = 0;
        comboTimer = 0;
        // A zero delta only reapplies the steering limits and the player's position.
        updateSteering(0);
        player.resetLean();
        GameCanvas.resetNodes(0, player.nodes);
        frontLeftNode.setRenderingEnable(false);
        frontRightNode.setRenderingEnable(false);
        if (stunGroup != null) {
            stunGroup.setRenderingEnable(false);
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

    /**
     * Reads the track pack: the images, then for each segment its position, angle in degrees,
     * mirror flag, segment id and nodes, then a count and the spawn records. Each segment's path
     * points go into the nav grid tagged with the segment index, and its corners set its bounds.
     */
    private void loadTrack(short trackId) throws IOException {
        GameCanvas game = this.canvas;
        ResourceLoader loader = game.loader;
        track.clearGrid();
        InputStream stream = loader.openResource(trackId);
        DataInputStream pack;
        byte imageCount = (pack = new DataInputStream(stream)).readByte();
        Image2D sharedImage = null;
        // Only the last image read is kept; it textures every segment node.
        for (byte n = 0; n < imageCount; n++) {
            sharedImage = loader.loadImage2D(ResourceIds.primaryIds[pack.readShort()]);
        }
        int[] point = lanePoints;
        int[][] corners = polyCache;
        laneCount = pack.readByte();
        rootGroup = new Group();
        groups = new Group[laneCount];
        world.addChild(rootGroup);
        trackBounds = new TrackBounds[laneCount];
        Transform xf = tempTransform;
        for (int i = 0; i < laneCount; i++) {
            int posX = pack.readInt();
            int posY = pack.readInt();
            short angle = pack.readShort();
            byte flagByte = pack.readByte();
            // bit 0 marks a mirrored segment
            boolean mirror = (flagByte & 1) != 0;
            short segmentId = ResourceIds.primaryIds[pack.readShort()];
            xf.setIdentity();
            GameCanvas.translateTransform(xf, posX, 0, posY);
            if (mirror) {
                GameCanvas.scaleTransform(xf, -65536, 65536, 65536);
            }
            // The angle is read in whole degrees and shifted into 16.16 before rotating about y.
            GameCanvas.rotateTransform(xf, -(angle << 16), 0, 65536, 0);
            Group group;
            (group = new Group()).setTransform(xf);
            group.setRenderingEnable(false);
            byte nodeCount = pack.readByte();
            while (nodeCount-- > 0) {
                Node node;
                (node = loader.getNodeInGroup(ResourceIds.primaryIds[pack.readShort()])).setScale(0.1f, 0.1f, 0.1f);
                // Flag 4 marks mirrored nodes; every segment node gets flag 2.
                if (mirror) {
                    GameCanvas.setNodeFlag(node, 4);
                }
                GameCanvas.setNodeFlag(node, 2);
                GameCanvas.bindImage(node, sharedImage);
                group.addChild(node);
            }
            rootGroup.addChild(group);
            groups[i] = group;
            int[][] segments = game.getTrackSegments(segmentId);
            // Each path point is taken from segment space into world space by the same transform
            // as the group; mirrored segments flip the direction sign.
            for (int s = 0; s < segments.length; s++) {
                System.arraycopy(segments[s], 0, point, 0, 3);
                point[3] = 65536;
                GameCanvas.applyMatrix(xf, point);
                int dir = segments[s][3];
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
        // Point-to-point tracks run with the nav grid disabled.
        track.setGridEnabled((levelOptions & 2) == 0);
        short count = pack.readShort();
        int[] point2 = lanePoints;
        int[] ids = new int[count];
        int[] positions = new int[count];
        byte[] raw = new byte[count];
        short[] scales = new short[count];
        short[] layers = new short[count];
        boolean[] done = new boolean[count];
        // Each spawn record is a cell x, cell y, scale and type index. The segment is the first
        // whose bounds contain the cell, and fillCell turns the cell into a nav id and track
        // position.
        for (int i = 0; i < count; i++) {
            int cellX = pack.readInt();
            int cellY = pack.readInt();
            scales[i] = pack.readShort();
            raw[i] = (byte) ResourceIds.primaryIds[pack.readShort()];
            byte regionType = regionAt(cellX, cellY);
            layers[i] = regionType;
            track.fillCell(point2, cellX, cellY, regionType);
            ids[i] = point2[0];
            positions[i] = point2[1];
            done[i] = false;
        }
        pack.close();
        spawnIds = ids;
        spawnPositions = positions;
        spawnScales = scales;
        spawnLayers = layers;
        rawTrackData = raw;
        spawnDone = done;
        int startPos = 0;
        int endPos = track.trackLength;
        // On point-to-point tracks raw type 36 marks the start and 37 the finish; without bit 1
        // the race spans the whole loop.
        if ((levelOptions & 2) != 0) {
            int startIdx = GameCanvas.findByteIndex(36, rawTrackData);
            startPos = spawnPositions[startIdx];
            int endIdx = GameCanvas.findByteIndex(37, rawTrackData);
            endPos = spawnPositions[endIdx];
            lapCount = 1;
        }
        startLinePos = startPos;
        finishLinePos = endPos;
        // Scene type 5 collects the spawn indices of every raw type 39 entry, in table order, as
        // its speed gates.
        if (sceneType == 5) {
            int slotCount = GameCanvas.countBytes(39, rawTrackData);
            if (slotCount > 0) {
                int[] indices = new int[slotCount];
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
        // Raw types 4 and 5 are counted as targets; buildNodeSets also sizes the spare pool from
        // this.
        for (int i = 0; i < rawTrackData.length; i++) {
            if (rawTrackData[i] == 4 || rawTrackData[i] == 5) {
                checkpointCount++;
            }
        }
    }

    /**
     * Loads two road textures and image 49, then builds node triples for every car model whose
     * texture is one of them; other models keep null rows in carNodes.
     */
    private final void loadRoadImages() {
        GameCanvas game = this.canvas;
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
            // The second texture is the first code differing from the default track's code.
            if ((code = game.getTrackCode(ids[i])) != roadTextureIds[0]
                    && frameImages[1] == null) {
                frameImages[1] = loader.getImage2D(code);
                roadTextureIds[1] = code;
            }
        }
        ghostNode = loader.getNodeInGroup(1548);
        GameCanvas.bindImage(ghostNode, image2);
        int level = this.slowTimer;
        Node node;
        // slowTimer picks node 1544, 1545 or 1546 for 2, 3 or 4, and node 1543 otherwise.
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
        GameCanvas.bindImage(node, image2);
        carNode = node;
        dustNode = loader.getNodeInGroup(1538);
        GameCanvas.bindImage(dustNode, image2);
        sparkNode = loader.getNodeInGroup(1539);
        GameCanvas.bindImage(sparkNode, image2);
        gateNode = loader.getNodeInGroup(1536);
        GameCanvas.bindImage(gateNode, image2);
        brakeLightNode = loader.getNodeInGroup(1540);
        GameCanvas.bindImage(brakeLightNode, image2);
        int carCount = game.getTrackCount();
        carNodes = new Node[carCount][3];
        for (int i = 0; i < carCount; i++) {
            short code = game.getTrackCode(i);
            Image2D image = null;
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

    /**
     * The three nodes of a car model, indexed by the canvas slot ids for that model, all take the
     * same texture.
     */
    private final void placeCarNodes(int index, Image2D image) {
        GameCanvas game = this.canvas;
        ResourceLoader loader = game.loader;
        Node node;
        GameCanvas.bindImage(node = loader.getNodeInGroup(game.getSlotA(index)), image);
        Node node1;
        GameCanvas.bindImage(node1 = loader.getNodeInGroup(game.getSlotB(index)), image);
        Node node2;
        GameCanvas.bindImage(node2 = loader.getNodeInGroup(game.getSlotC(index)), image);
        carNodes[index][0] = node;
        carNodes[index][1] = node1;
        carNodes[index][2] = node2;
    }

    private TrackBounds getLaneBounds(int index) {
        return trackBounds[index];
    }

    /**
     * gearTable[i] is the player's lane position for index i - 2, with the first two entries 0;
     * gearScale[i] is 1.0 over the span from gearTable[i] to lane position i.
     */
    private final void loadGearTables() {
        GameCanvas game = this.canvas;
        RaceCar player = this.player;
        maxSteer = game.steerRange;
        // grip = 1.0 / maxSteer; updateLateral scales counter-steered drift by it.
        grip = MathUtil.div(65536, maxSteer);
        speedLimit = game.brakeBase;
        accelRate = game.trackLength;
        brakeRate = game.laneTotal;
        // A span of zero between gearTable[i] and lane position i would divide by zero in the loop
        // below.
        int[] table = new int[game.laneTableSize()];
        table[0] = 0;
        table[1] = 0;
        for (int i = 2; i < table.length; i++) {
            table[i] = player.getLanePos(i - 2);
        }
        gearTable = table;
        int[] scale = new int[game.laneTableSize()];
        for (int i = 0; i < scale.length; i++) {
            scale[i] = MathUtil.div(65536, player.getLanePos(i) - gearTable[i]);
        }
        gearScale = scale;
    }

    public final void onHide() {
        // The pause panel opens only when phase is 0 and the state is 3, 5, 6, 8 or 9.
        if (phase == 0 && (state == 6 || state == 3
                || state == 5 || state == 8 || state == 9)) {
            setSubState(1);
        }
    }

    /**
     * Marks the whole HUD dirty; if the screen was left mid-load it reloads from scratch.
     */
    public final void onShow() {
        setFlag(-1);
        updateTimers(0);
        if (state == 0 && loadStep != 12) {
            setState(0);
        }
    }

    /**
     * Releases loader groups 2, 1 and 5 and both text buffers, and stops the looping effects.
     */
    public final void onLeave() {
        GameCanvas game = this.canvas;
        game.loader.releaseAll(2);
        game.loader.releaseAll(1);
        game.loader.releaseAll(5);
        GameCanvas.loadSounds(-4L);
        stopEffects();
        GameCanvas.releaseBuffer(headText);
        GameCanvas.releaseBuffer(smashPointsText);
        game.setPaused(false);
    }

    public final void update(int delta) {
        // While a state waits, nothing else updates. It is applied on the first frame
        // GameCanvas.isFading reports true, after which the fade is set to black.
        if (pendingState != -1) {
            if (GameCanvas.isFading()) {
                int pending = pendingState;
                pendingState = -1;
                GameCanvas.setFadeBlack();
                setState(pending);
            }
            return;
        }
        GameCanvas game = this.canvas;
        // With the pause panel open only the HUD timers advance, so the race stays frozen.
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
                GameCanvas.advanceClock(delta);
                break;
            // State 3 is the intro animation: cars animate and the camera follows cameraAnim until
            // finishMessage advances the state.
            case 3:
                updateCars(delta);
                if (inRace) {
                    updateMessageAnim(delta);
                }
                updateCar(delta);
                updateNodeVisibility();
                break;
            // Dialogue states animate cars behind the script box.
            case 4:
            case 7:
            case 11:
                updateCars(delta);
                updateTransition(delta);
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
            // Outro states keep the camera animation running; state 10 also waits for the message
            // box and then for the held pose before advancing.
            case 8:
            case 9:
            case 10:
                updateCars(delta);
                if (inRace) {
                    updateMessageAnim(delta);
                }
                updateCar(delta);
                updateSlots();
                // A break here leaves only the switch, so lapBannerTimer and the timers below still
                // run while the bonus counts down.
                if (state == 10) {
                    if (bonusTimer > 0) {
                        reduceCooldown(delta);
                        break;
                    }
                    if (poseHeld) {
                        advanceState();
                    }
                }
                break;
            // Scene type 8 skips the results rows and goes straight to state 15.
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
                GameCanvas.advanceClock(delta);
                break;
            // State 15 picks the next screen from the canvas list position and the flags set by
            // applyAction.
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
        if (lapBannerTimer > 0) {
            lapBannerTimer -= delta;
        }
        updateTimers(delta);
    }

    /**
     * One race frame. The simulation uses delta, slowed during focus sequences and turbo; the
     * start lights, turbo bar and camera use rawDelta so they run at real speed.
     */
    private void updateRace(int delta) {
        int rawDelta = delta;
        // slow motion while crashed or finishing
        if (crashed || finishing) {
            // A quarter speed with a floor of 1 ms: a 40 ms frame simulates 10 ms.
            delta = Math.max(delta >> 2, 1);
        }
        boolean playerBoost = player.isBraking();
        frontLeftNode.setRenderingEnable(playerBoost);
        frontRightNode.setRenderingEnable(playerBoost);
        // Lights phases 0 and 1 animate the cars and stop there; phase 2 lets the race run while
        // the lights sweep out.
        if (lastKey != -1) {
            updateStartLights(rawDelta);
            if (lastKey != 2) {
                updateCars(delta);
                return;
            }
        }
        // In scene types 0, 1, 2 and 7 a nonzero outcome advances the state on every call, and the
        // rest of the update still runs afterwards.
        if (outcome != 0) {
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
            timeLeft -= delta;
            if (timeLeft <= 0) {
                timeLeft = 0;
                // When targetsHit already reaches checkpointCount, the label stays at zero and the
                // race continues.
                if (targetsHit < checkpointCount) {
                    outcome = 2;
                    advanceState();
                    return;
                }
            }
        } else if (sceneType == 6) {
            int side;
            // 71670 is about 1.0936 in 16.16, so either limit of plus or minus 50.0 is crossed at
            // a progress of about plus or minus 2996000 raw. A positive crossing, the player ahead,
            // sets outcome to 1 and a negative one sets it to 2.
            if ((side = MathUtil.mul(actors[1].distanceAhead(), 71670)) > 3276800) {
                outcome = 1;
                advanceState();
                return;
            }
            if (side < -3276800) {
                outcome = 2;
                advanceState();
                return;
            }
        }
        if (bonusTimer > 0) {
            reduceCooldown(delta);
        }
        // Drafting is cleared every frame; updateSpeed also clears it when boostCount empties.
        if (player.isDrafting()) {
            player.setDrafting(false);
        }
        // Places the player body from the current heading before the actors move in updateAll.
        updateCamera(delta);
        if (pendingStep > 0) {
            pendingStep -= delta;
        }
        updateAll(delta);
        updateSpawners(delta);
        updateDrift(delta);
        updateTurbo(rawDelta);
        if (inRace) {
            updateMessageAnim(delta);
        }
        updateCar(rawDelta);
        updateNodeVisibility();
    }

    /**
     * Only flag-4 cars run their animations outside the race frame.
     */
    private void updateCars(int delta) {
        for (int i = 0; i < actors.length; i++) {
            RaceCar car;
            if ((car = actors[i]).isActive() && car.hasFlag(4)) {
                car.updateAnim(delta);
            }
        }
    }

    /**
     * Drives the stun boost: the meter fills while not stunned and drains while stunned, unless
     * autoScroll holds it. It also shows the flame, body shake and stun group.
     */
    private void updateSpeed(int delta) {
        int scaled = delta << 6;
        effectHandle.update(delta);
        // The tween to 90.0 (5898240) starts once, when the stun begins with slowTimer above zero.
        // Release tweens back to 70.0, the same value as fieldOfView.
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
            // Fills at 0.55 per second up to 100.0.
            int current = boostCount;
            int target = current + MathUtil.mul(36044, scaled);
            if (target >= 6553600) {
                target = 6553600;
            }
            // limit is 16.66 times 3.0, about 49.98. Crossing 20.0, this level or reaching 100.0
            // starts a 3000 ms HUD animation.
            int limit = MathUtil.mul(1091829, 196608);
            if ((boostCount < 1310720 && target > 1310720)
                    || (boostCount < limit && target > limit)
                    || (boostCount < 6553600 && target == 6553600)) {
                countdown = 3000;
            }
            boostCount = target;
        } else if (!autoScroll) {
            // Drains 16.66 per second, so a full meter lasts about six seconds.
            boostCount -= MathUtil.mul(1091829, scaled);
            if (boostCount < 0) {
                boostCount = 0;
                player.setDrafting(false);
            }
        }
        // The flame shows when stunned and the speed ratio is above 0.6 (39321), unless the 70.0
        // release tween is running, or always under autoScroll. The bigger flame needs above 0.9
        // (58982).
        int traction = player.speedRatio();
        boolean stunned = player.isStunned() && !autoScroll;
        boolean speedVictory = stunned && (!tweening || tweenTarget != 4587520) && traction > 39321 || autoScroll;
        boolean speedVictoryHigh = speedVictory && traction > 58982 && !autoScroll;
        // stunGroup is used without a null check here, so it must be set before this
        // method runs.
        if (stunned && !stunGroup.isRenderingEnabled()) {
            stunGroup.setRenderingEnable(true);
        } else if (!stunned && stunGroup.isRenderingEnabled()) {
            stunGroup.setRenderingEnable(false);
        }
        // The animation starts only on the frame the node turns on and stops on the frame it turns
        // off. It is stepped only on frames between those edges.
        if (speedVictory && !boostNode.isRenderingEnabled()) {
            boostNode.setRenderingEnable(true);
            boostAnim.play(9, true, true);
        } else if (!speedVictory && boostNode.isRenderingEnabled()) {
            boostNode.setRenderingEnable(false);
            boostAnim.setActive(false);
        } else if (speedVictory) {
            boostAnim.update(delta);
        }
        brakeNode.setRenderingEnable(speedVictoryHigh);
        if (stunned) {
            // Shake amplitude is the speed ratio times 64, clamped to 0..192.0, times 0.03: at a
            // ratio of 1.0 this is 64.0 times 0.03, about 1.92.
            int shake = MathUtil.mul(MathUtil.clamp(0, 12582912, player.speedRatio() << 6), 1966);
            for (int i = 0; i < 3; i++) {
                shakeOffset[i] = canvas.randomInt(-shake, shake);
            }
        }
        if (effectHandle.isPlaying()) {
            int frame = effectHandle.frame;
            Node[] nodes;
            (nodes = player.nodes)[14].animate(frame);
            nodes[15].animate(frame);
        }
        if (boostAnim.isPlaying()) {
            int frame = boostAnim.frame;
            boostNode.animate(frame);
            brakeNode.animate(frame);
        }
    }

    public final int getEffectFrame() {
        return effectHandle.frame;
    }

        /**
         * Sweeps the start-light HUD in over 1250 ms, cycles the lights with animator, starts the
         * race when the animator finishes, then sweeps the HUD out and hides it.
         */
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
                    if(!animator.finished)
                    {
                        animator.update(deltaMs);
                        break;
                    }
                    lastKey = 2;
                    // The race starts here while the lights are still sweeping out.
                    setState(6);
                    break;

                case 2:
                    // Release — HUD sweeps out, then is hidden
                    countdownValue -= deltaMs;
                    if(countdownValue >= 0) break;
                    countdownValue = 0;
                    carRoot.setRenderingEnable(false);
                    lastKey = -1;
                    // Returns before the placement below so the hidden group is not re-enabled.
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

            for(int i = 0; i < 3; ++i)
            {
                // Exactly one light shows: none during the sweep-in, the animator's index while
                // cycling, the third while sweeping out.
                lightNodes[i].setRenderingEnable(i == arrowAlpha);
            }

            GameCanvas.setNodeTranslation(hudNode, 0, hudZ, 3744914);
            GameCanvas.setNodeRotation(hudNode, hudRotY, 65536, 0, 0);
            carRoot.setRenderingEnable(true);
        }

        /**
         * Builds a car's world-space collision outline. The body box is first turned by its yaw
         * relative to heading and boxed again along the heading axes, then that box is turned by
         * the heading and moved to the car, giving a rectangle aligned with the car's direction.
         */
        private void buildQuad(RaceCar car, Rect quad)
        {
            int heading = MathUtil.atan2(car.getDirectionX(), car.getDirectionZ());

            int[] bounds;
            // Flag-1 cars use their model's body box from the canvas; other cars use the fixed
            // boxes by type.
            if(car.hasFlag(1))
            {
                bounds = canvas.getBodyBounds(car.modelId);
            }
            else
            {
                switch(car.type)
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
                // The player's body yaw is its steering offset plus its own yaw; other cars add
                // their heading angle, and flag-16 cars subtract the sine of their heading offset.
                latG = playerOffset + car.yawOffset();
            }
            else
            {
                latG = car.headingAngle() + car.yawOffset();
                if(car.hasFlag(16))
                {
                    latG -= MathUtil.sin(car.headingOffset);
                }
            }

            // Narrow the body when the angle exceeds 0.1
            int bodyScale = 65536;
            // 6553 is 0.1 and 55705 is 0.85, so a yawed body is drawn in 15 percent on the x axis
            // before it is turned.
            if(Math.abs(latG) > 6553) bodyScale = 55705;

            // Compute rotated collision quad
            Transform xf = tempTransform;
            xf.setIdentity();
            GameCanvas.scaleTransform(xf, bodyScale, 65536, 65536);
            GameCanvas.rotateTransform(xf, MathUtil.toDegrees(latG), 0, 65536, 0);

            for(byte i = 0; i < 4; ++i)
            {
                GameCanvas.applyMatrix(xf, polyCache[i]);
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
            GameCanvas.rotateTransform(xf, MathUtil.toDegrees(heading), 0, 65536, 0);

            for(byte i = 0; i < 4; ++i)
            {
                GameCanvas.applyMatrix(xf, polyCache[i]);
                quad.setCorner(i, polyCache[i]);
            }
        }

        private final void resetFade()
        {
            // 1000 ms flash; decayFade lets it run below zero, where drawFade and updateFlags stop
            // drawing it.
            bumpTimer = 1000;
        }

        private final void decayFade(int deltaMs)
        {
            bumpTimer -= deltaMs;
        }

        private final void drawFade(Graphics g)
        {
            // Brightness follows the time left: bumpTimer 500 gives 127, drawn as 0xFF7F7FCF
            // because blue gets 80 more, capped at 255.
            int val = MathUtil.mul(255, MathUtil.div(bumpTimer, 1000));
            GameCanvas.drawText(g, 65, 0xFF000000 | (val << 16) | (val << 8) | Math.min(255, val + 80), originX, originY, viewWidth, clipH);
        }

        /**
         * Type 0 waits 1000 ms, zooms in and holds 1200 ms. Type 1 moves at once with no zoom and
         * holds 3000 ms: 0 + 800 + 3000 + 400 + 200 ms, 4400 ms in all.
         */
        private void startPhase(RaceCar target, int type)
        {
            focusFieldOfView      = 806092;
            int duration = 1000;
            int holdMs   = 1200;
            boolean zoom = true;

            if(type == 1)
            {
                duration = 0;
                holdMs   = 3000;
                zoom  = false;
            }

            holdTime    = holdMs;
            focusActor   = target;
            phaseTimer   = duration;
            focusPhase     = 0;
            // Sets the quarter-speed simulation in updateRace until updatePhases ends the
            // sequence.
            crashed   = true;
            zoomFocus    = zoom;
        }

        /**
         * Phases: 0 wait, 1 swing over 800 ms, 2 hold, 3 swing back over 400 ms, 4 settle 200 ms,
         * then the sequence ends. offsetPose reads phaseTimer for its blend weights.
         */
        private void updatePhases(int deltaMs)
        {
            phaseTimer -= deltaMs;

            // focusActor must be non-null while crashed is set, because it is read here every
            // tick.
            cameraY = 9830 + focusActor.heightOffset;

            switch(focusPhase)
            {
                case 0: // Delay before moving to the focus actor
                    if(phaseTimer <= 0)
                    {
                        if(zoomFocus) startTween(focusFieldOfView, 800);
                        focusPhase   = 1;
                        phaseTimer = 800;
                    }
                    break;

                case 1: // Move to the focus actor
                    if(phaseTimer <= 0)
                    {
                        focusPhase   = 2;
                        phaseTimer = holdTime;
                    }
                    break;

                case 2: // Hold on the focus actor
                    if(phaseTimer <= 0)
                    {
                        if(zoomFocus) startTween(4587520, 400);
                        focusPhase   = 3;
                        phaseTimer = 400;
                    }
                    break;

                case 3: // Return to the chase camera
                    if(phaseTimer <= 0)
                    {
                        focusPhase   = 4;
                        phaseTimer = 200;
                    }
                    break;

                case 4: // Settle, then done
                    if(phaseTimer <= 0)
                    {
                        crashed  = false;
                        focusActor  = null;
                    }
                    break;

                default:
                    break;
            }
        }

        /**
         * Starts a scripted camera animation with the same id as action, after choosing a player
         * animation for it. Actions 23, 25, 31 and 33 also clear every other flag-1 car, and
         * action 31 spawns two cars beside the player.
         */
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
                    player.knockOff(11);
                    break;

                case 19:
                    player.knockOff(12);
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
                player.playAnim(animState, animPlayTime);
            }

            if(isStrafe)
            {
                RaceCar groundVehicle = null;

                for(int i = 0; i < actors.length; i++)
                {
                    groundVehicle = actors[i];
                    // Clearing every flag-1 car except the player leaves the road free for the
                    // scripted moves.
                    if(groundVehicle == player || !groundVehicle.isActive() || !groundVehicle.hasFlag(1)) continue;

                    groundVehicle.despawn();
                }
            }

            if(action == 31)
            {
                spawnPair();
            }

            inRace = true;
            poseHeld = false;
            // Rate 128 by default and 77 for actions 31 and 33.
            cameraAnim.playRate = animPlayTime;
            // The action id is used as the animation id, and updateMessageAnim switches on it when
            // the animation ends.
            cameraAnim.play(action, true, false);
            forcedFocusPos = -1;
        }

        /**
         * Spawns two type 4 cars about 5.2 and 5.0 ahead, at laterals -0.35 and 0.35, after
         * centring the player. The headings and offsets set here turn them in from each side.
         */
        private void spawnPair()
        {
            player.lateral = 0;
            // Spawn one car to each side of the player
            int trackPos = player.trackPosition();
            int leftPos = track.wrapPos(trackPos + 340786);
            int rightPos = track.wrapPos(trackPos + 327679);

            // Left lane
            RaceCar mobiusRoad = acquireVehicle(4, -1, leftPos, -22937);
            mobiusRoad.heading = 4;
            mobiusRoad.headingOffset = -51472;
            mobiusRoad.updatePosition();
            mobiusRoad.updateTransform();
            mobiusRoad.setVisible(true);

            // Right lane
            RaceCar penroseLoop = acquireVehicle(4, -1, rightPos, 22937);
            penroseLoop.heading = 4;
            penroseLoop.headingOffset = 102944;
            penroseLoop.updatePosition();
            penroseLoop.updateTransform();
            penroseLoop.setVisible(true);
        }

        /**
         * Runs while inRace is set. It steps the player and camera, then the camera animation.
         * When the animation ends it either finishes at once or starts messageTimer, whose expiry
         * calls finishMessage from the else branch below.
         */
        private void updateMessageAnim(int deltaMs)
        {
            if(!player.isFinished())
            {
                // Tick the player's node timer
                player.update(deltaMs);

                updateCamera(deltaMs);

                updateNodeVisibility();
            }

            // Tick the animation state
            AnimState anim = cameraAnim;

            if(anim.isPlaying())
            {
                anim.update(deltaMs);
                if(!anim.isPlaying())
                {
                    // Animation ended — determine follow-up
                    switch(anim.animId)
                    {
                        case 14:
                        case 26:
                        case 27:
                        case 29:
                        case 36:
                            // These ids do not finish at once. messageTimer starts a delay that
                            // the else branch below counts down before finishMessage runs.
                            messageTimer = 250;
                            break;

                        case 17:
                            messageTimer = 750;
                            break;
                        case 23:
                        case 25:
                        case 33:
                            // Cases 23, 25 and 33 set poseHeld and then fall through into default
                            // on purpose, so they finish like any other animation but keep the
                            // animated camera pose held in blendPose.
                            poseHeld = true;
                        default:
                            // Animation done — return to racing
                            finishMessage();
                            break;
                        // Case 31 comes after default but ends in its own break. It does not call
                        // finishMessage; it leaves racing mode with poseHeld set and shows text 139
                        // instead.
                        case 31:
                        {
                            poseHeld = true;
                            inRace = false;
                            TextBuffer buf = GameCanvas.acquireBuffer();
                            canvas.fillBuffer(buf, 139);
                            showHead(buf);
                            GameCanvas.releaseBuffer(buf);
                            break;
                        }
                    }

                    // messageTimerMax keeps the starting delay so blendPose can turn the remaining
                    // time into a 0..1 weight.
                    messageTimerMax = messageTimer;
                    return;
                }

                // Still animating — update steering target
                int animId = anim.currentFlags();

                // Key bit 4 of the animation makes the camera follow a track point that starts at
                // the player and moves 2.5 per second, wrapped by the track.
                if((animId & 4) == 0)
                {
                    forcedFocusPos = -1;
                    return;
                }

                if(forcedFocusPos == -1)
                {
                    forcedFocusPos = player.trackPosition();
                }
                else
                {
                    int moveAmount = MathUtil.mul(deltaMs << 6, 163840);
                    forcedFocusPos = track.wrapPos(forcedFocusPos + moveAmount);
                }
            }
            else
            {
                // Waiting for post-animation delay
                messageTimer -= deltaMs;
                if(messageTimer <= 0)
                {
                    messageTimer = -1;
                    finishMessage();
                }
            }
        }

        /**
         * Reads the rig's position and target points in rig space and scales both by about 0.0128
         * (838) into world units.
         */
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
            AnimState anim = cameraAnim;

            // Animation 17 only ends message mode; every other id also advances the screen state.
            if(anim.animId != 17)
            {
                advanceState();
            }
        }

        /**
         * Fades the whole view toward black or additive over the current key of cameraAnim. Key
         * flag 1 uses mode 65 with full alpha, flag 2 ends the fade three frames early, and
         * neither flag draws nothing.
         */
        private void drawMarker(Graphics g)
        {
            AnimState anim = cameraAnim;
            int animId = anim.currentKey();

            if(animId == -1) return;

            EffectFactory hud = canvas.hud;
            int frame = anim.elapsed();
            int curAnim = anim.animId;

            int worldFlags = hud.keyFlags(curAnim, animId);

            if((worldFlags & 0x3) != 0)
            {
                int animStart = hud.keyStart(curAnim, animId);
                int animEnd = hud.keyEnd(curAnim, animId);

                if((worldFlags & 0x2) != 0) animEnd -= 3;

                int duration = animEnd - animStart;
                int progress = frame - animStart;
                // complete runs from 255 at the key's start to 0 at its end and is clamped at 0
                // beyond.
                int complete = 255 - ((progress * 255) / duration);
                int alpha = 0;

                alpha = Math.max(0, complete);
                complete = alpha << 16 | (alpha << 8) | alpha << 0;

                if((worldFlags & 0x1) != 0)
                {
                    alpha = 65;
                    complete |= (255 << 24);
                }
                else
                {
                    alpha = 66;
                }

                GameCanvas.drawText(g, alpha, complete, originX, originY, viewWidth, viewHeight);
            }
        }

        /**
         * Places the chase camera each frame: the heading is smoothed toward the player's, the
         * pull-back eased with speed, then either the focus sequence or the animated pose is
         * blended in, and the result goes to cameraTransform and to the head and start-light
         * nodes.
         */
        private void updateCar(int deltaMs)
        {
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
            // The turn rate grows with the remaining angle: 0.7 times the difference times about
            // 5.09, times the frame time.
            int steerRate = MathUtil.mul(STEER_RATE_BASE, MathUtil.mul(Math.abs(headingDelta), 333772));
            int headingStep = MathUtil.mul(steerRate, dtShifted);

            // 102944 is pi/2 in 16.16. When the two headings lie on opposite sides of the wrap at
            // pi, the step goes the short way across it, with wrapAngle keeping the result in
            // range.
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
            // A sign change between the difference before and after the step means it passed the
            // target, so it snaps.
            if(MathUtil.sign(headingDelta) != MathUtil.sign(remainingDelta))
            {
                smoothedHeading = headingTarget;
            }

            int targetHeading = smoothedHeading;

            // Pull the camera back with speed
            int targetSpeed = 0;
            int variant = player.speed;
            // Speed above 2.5 up to 7.5 maps linearly to a pull-back of 0 to 0.175: speed 5.0
            // gives (5.0 - 2.5) times 0.175 / 5.0, about 0.0875.
            if(variant > 163840)
            {
                targetSpeed = MathUtil.div(MathUtil.mul(Math.min(variant, 491520) - 163840, 11468), 327680);
            }

            int damped = targetSpeed;
            // While chaserCount is positive the camera keeps at least 6553 of pull-back, even at low
            // speed.
            if(chaserCount > 0)
            {
                damped = Math.max(6553, targetSpeed);
            }
            int speedDelta = lateralOffset - damped;
            // The pull-back moves toward its target by at most 0.3 per second.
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

            int cosH = MathUtil.cos(targetHeading);
            int sinH = MathUtil.sin(targetHeading);

            // Camera sits 0.72 plus the pull-back behind the player along the smoothed heading and
            // 0.32 up, looking 1.0 ahead.
            lanePoints[0] = -MathUtil.mul(cosH, 47185 + damped);
            lanePoints[1] = 20971;
            lanePoints[2] = -MathUtil.mul(sinH, 47185 + damped);

            laneDirs[0] = MathUtil.mul(cosH, 65536);
            laneDirs[1] = 0;
            laneDirs[2] = MathUtil.mul(sinH, 65536);

            if(!inRace && !poseHeld)
            {
                if(crashed) updatePhases(deltaMs);
                // crashed is checked again because updatePhases may have just cleared it and
                // set focusActor to null, and offsetPose dereferences focusActor.
                if(crashed) offsetPose(laneDirs);
            }
            else
            {
                // During and after an action animation the animated pose replaces or blends into
                // this camera.
                blendPose(lanePoints, laneDirs);
            }

            if(forcedFocusPos != -1) applyTrackOffset(lanePoints, laneDirs);

            int lpX = lanePoints[0];
            int lpY = lanePoints[1];
            int lpZ = lanePoints[2];
            int ldX = laneDirs[0];
            int ldY = laneDirs[1];
            int ldZ = laneDirs[2];

            // Positions are relative to the player unless the camera follows a forced track point,
            // which applyTrackOffset already made absolute.
            if(forcedFocusPos == -1)
            {
                lpX += currentHeading;
                lpY += currentSpeed;
                lpZ += currentTilt;
                ldX += currentHeading;
                ldY += currentSpeed;
                ldZ += currentTilt;
            }

            GameCanvas.setCameraTransform(cameraTransform,
                    lpX + shakeOffset[0], lpY + shakeOffset[1], lpZ + shakeOffset[2],
                    ldX, ldY, ldZ);
            GameCanvas.setNodeTranslation(rootNode, lpX, lpY, lpZ);
            GameCanvas.setNodeTranslation(carRoot, lpX, lpY, lpZ);

            tickTween(deltaMs);
        }

        /**
         * Turns the rig pose by cameraAngle into world space. While animating or held it replaces
         * the camera; during the post-animation delay it is weighted by messageTimer /
         * messageTimerMax, from 1.0 down to 0.
         */
        private void blendPose(int[] camLp, int[] camLd)
        {
            int[] ghostVec = camVecA;
            int[] ghostTarget = camVecB;
            applyPose(ghostVec, ghostTarget);

            int cosY = MathUtil.cos(cameraAngle);
            int sinY = MathUtil.sin(cameraAngle);

            int dlX = MathUtil.mul(sinY, ghostVec[0]) + MathUtil.mul(cosY, ghostVec[2]);
            int dlY = ghostVec[1];
            int dlZ = -MathUtil.mul(cosY, ghostVec[0]) + MathUtil.mul(sinY, ghostVec[2]);
            int dtX = MathUtil.mul(sinY, ghostTarget[0]) + MathUtil.mul(cosY, ghostTarget[2]);
            int dtY = ghostTarget[1];
            int dtZ = -MathUtil.mul(cosY, ghostTarget[0]) + MathUtil.mul(sinY, ghostTarget[2]);

            // After the animation, blend back toward the current camera as the delay runs out
            AnimState anim = cameraAnim;
            if(anim.isPlaying() || poseHeld)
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
                int thresh = MathUtil.div(messageTimer, messageTimerMax);
                int inv = 65536 - thresh;

                camLp[0] = MathUtil.mul(dlX, thresh) + MathUtil.mul(camLp[0], inv);
                camLp[1] = MathUtil.mul(dlY, thresh) + MathUtil.mul(camLp[1], inv);
                camLp[2] = MathUtil.mul(dlZ, thresh) + MathUtil.mul(camLp[2], inv);

                camLd[0] = MathUtil.mul(dtX, thresh) + MathUtil.mul(camLd[0], inv);
                camLd[1] = MathUtil.mul(dtY, thresh) + MathUtil.mul(camLd[1], inv);
                camLd[2] = MathUtil.mul(dtZ, thresh) + MathUtil.mul(camLd[2], inv);
            }
        }

        /**
         * Moves the look target toward the focus actor, relative to the player. Phase 1 ramps the
         * actor's weight 0 to 1.0 over 800 ms, phase 2 holds 1.0, phase 3 ramps back over 400 ms,
         * other phases use the chase target.
         */
        private void offsetPose(int[] dir)
        {
            RaceCar player1 = player;
            RaceCar player2 = focusActor;

            int offsetX = player2.getX() - player1.getX();
            int offsetY = (player2.getY() - player1.getY()) + cameraY;
            int offsetZ = player2.getZ() - player1.getZ();

            int wStart, wEnd;
            if(focusPhase == 1)
            {
                // Halfway through phase 1, phaseTimer 400 gives a weight of 0.5 on each.
                wStart = MathUtil.div(800 - phaseTimer, 800);
                wEnd = 65536 - wStart;
            }
            else if(focusPhase == 3)
            {
                wEnd = MathUtil.div(400 - phaseTimer, 400);
                wStart = 65536 - wEnd;
            }
            else if(focusPhase == 2)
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

        /**
         * Moves the camera to the forced track point, shifted sideways by the player's lateral.
         * The track direction's x and z turned 90 degrees give the sideways axis.
         */
        private void applyTrackOffset(int[] lp, int[] ld)
        {
            int[] sp = camVecA;
            int[] dir = camVecB;
            track.samplePoint(forcedFocusPos, sp, dir, null);
            dir[1] = dir[2];
            MathUtil.normalize(dir);
            RaceCar car = player;
            int steer = car.lateral;

            int dx = sp[0] + MathUtil.mul(-dir[1], steer);
            int dy = sp[1];
            int dz = sp[2] + MathUtil.mul(dir[0], steer);

            lp[0] += dx;
            lp[1] += dy;
            lp[2] += dz;
            ld[0] += dx;
            ld[1] += dy;
            ld[2] += dz;
        }

        /**
         * A new shake is ignored while one runs. amount is clamped to 0..1.0, lasts 0.5 s (32768),
         * and peaks at amount times 0.05.
         */
        private void setShake(int amount)
        {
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

                // Amplitude falls linearly with the time left: at the start it is 0.5 times
                // shakeAmount, so amount 1.0 gives jitter within ±0.025.
                int rate = MathUtil.clamp(0, 32768, shakeTimer);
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

            // The standings sort needs every slot of standings filled.
            if(objects != null) sortStandings();

            resolveCollisions();
        }

        // Per-vehicle movement tick
        private void updateComponents(int deltaMs)
        {
            RaceCar racer = player;

            updateRun(deltaMs);

            updateSpeed(deltaMs);

            updateState(deltaMs);

            updateLateral(deltaMs);

            updateSteering(deltaMs);

            applySteering(deltaMs);

            // A full stop during the race without flag 1024 reports key event 11 to the canvas.
            if(state == 6 && racer.speed == 0 && !racer.hasFlag(1024))
            {
                canvas.notifyKeyDown(11);
            }
        }

   /**
    * Poses the player's body: it updates cameraAngle, eases the body yaw, spins the bob phase with
    * speed, sets the body bounce, pitch and roll, ramps the front-wheel steer angle and turns the
    * road-edge effect groups with the body.
    */
   private void updateCamera(int delta) {
      int scaledDelta = delta << 6;
      RaceCar car = this.player;
      this.cameraAngle = MathUtil.wrapAngle(MathUtil.atan2(car.getDirectionX(), car.getDirectionZ()));
      int target = this.playerOffset;
      if (this.finishing) {
         target <<= 2;
      }

      // While drifting the body yaws a fixed pi/4 (51472), to the side opposite the curve.
      if (this.dragging) {
         target = 51472;
         if (car.curvature() > 0) {
            target = -target;
         }
      }

      int diff = target - this.yawOffset;
      int rate;
      // Rates are 16.16 units per millisecond: 200 moves about 3.05 per second, 400 twice as fast
      // during turbo and 80 when settling without drift.
      if (this.finishing) {
         rate = 400;
      } else if (this.yawOffset != 0 && !this.dragging) {
         rate = 80;
      } else {
         rate = 200;
      }

      if (diff < 0) {
         rate = -rate;
      }

      int step = MathUtil.mul(rate, delta << 16);
      // The step is cut to the remaining difference so the yaw lands on its target.
      if (rate > 0 && step > diff || rate < 0 && step < diff) {
         step = diff;
      }

      this.yawOffset += step;
      int heading = this.yawOffset + car.yawOffset();
      this.cameraYaw = MathUtil.wrapAngle(this.cameraAngle + heading);
      Node[] nodes = car.nodes;
      tempTransform.setIdentity();
      GameCanvas.setNodeRotation(nodes[1], MathUtil.toDegrees(this.cameraYaw), 0, 65536, 0);
      this.wheelSpin += MathUtil.mul(delta, car.speed) << 9;
      int spin = this.wheelSpin;
      // body bobbing built from three combined sine waves
      int bob = MathUtil.mul(MathUtil.mul(MathUtil.sin(spin), MathUtil.sin(spin * 3)), MathUtil.sin(spin / 5)) >> 8;
      int bounce;
      if (car.hasFlag(2048)) {
         // Off the road (flag 2048) the bob is doubled; on the road it fades as the speed ratio
         // nears 1.0.
         bounce = MathUtil.mul(bob, 131072);
      } else {
         bounce = MathUtil.mul(bob, 65536 - this.player.speedRatio());
      }

      GameCanvas.setNodeTranslation(nodes[0], car.getX(), 0, car.getZ());
      GameCanvas.translateTransform(tempTransform, 0, car.heightOffset + bounce, 0);
      GameCanvas.rotateTransform(tempTransform, MathUtil.toDegrees(car.pitch), 65536, 0, 0);
      // The roll is applied to the body only while the car is on the track.
      if (!car.isOffTrack()) {
         int roll = car.roll + car.lean;
         GameCanvas.rotateTransform(tempTransform, MathUtil.toDegrees(roll), 0, 0, 65536);
         nodes[4].setTransform(tempTransform);
      }

      int previous = this.checkpoint;
      int steer;
      if (this.dragging) {
         // While drifting the wheels follow minus half the yaw in degrees plus minus 20.0 times
         // the balance, within ±50.0.
         steer = Math.max(-3276800, Math.min(3276800, -(MathUtil.toDegrees(this.yawOffset) >> 1) + MathUtil.mul(-this.reverseAngle, 1310720)));
      } else {
         // The wheels turn 100.0 per second up to 30.0 on straights or 15.0 in curves and return
         // to 0 at the same rate when no key is held.
         int limit = this.player.curvature() == 0 ? 1966080 : 983040;
         if (this.isKeyPressed(1)) {
            if ((steer = previous + MathUtil.mul(6553600, scaledDelta)) > limit) {
               steer = limit;
            }
         } else if (this.isKeyPressed(2)) {
            if ((steer = previous - MathUtil.mul(6553600, scaledDelta)) < -limit) {
               steer = -limit;
            }
         } else if (previous > 0) {
            if ((steer = previous - MathUtil.mul(6553600, scaledDelta)) < 0) {
               steer = 0;
            }
         } else if ((steer = previous + MathUtil.mul(6553600, scaledDelta)) > 0) {
            steer = 0;
         }
      }

      GameCanvas.applySteerAngle(steer, nodes);
      this.checkpoint = steer;
      int pitch = -MathUtil.mul(0, Math.min(MathUtil.div(car.speedRatio(), 13107), 65536));
      int yaw = -MathUtil.toDegrees(heading);
      Transform transform;
      (transform = tempTransform).setIdentity();
      GameCanvas.rotateTransform(transform, yaw, 0, 65536, 0);
      GameCanvas.rotateTransform(transform, pitch, 65536, 0, 0);
      this.layerGroups[0].setTransform(transform);
      this.layerGroups[1].setTransform(transform);
      this.updateWheelEffects(delta);
   }

   /**
    * Limits and ramps the steering input. The limit is maxSteer over the speed ratio, capped at
    * eight times maxSteer, or 1.5 times that during turbo: maxSteer 1.0 at ratio 0.5 allows 2.0.
    */
   private void updateSteering(int delta) {
      int scaledDelta = delta << 6;
      int traction = this.player.speedRatio();
      int accelRate = this.accelRate;
      int brakeRate = this.brakeRate;
      int limit = this.maxSteer << 3;
      if (this.finishing) {
         limit = MathUtil.mul(limit, 98304);
      }

      int steer = this.steerValue;
      int maxValue;
      if (traction == 0) {
         maxValue = limit;
      } else {
         maxValue = Math.min(MathUtil.div(this.maxSteer, traction), limit);
      }

      // A car with flag 1024 keeps its steering while stopped.
      if (!this.player.hasFlag(1024) || this.player.speed > 0) {
         if (this.isKeyPressed(1)) {
            if ((steer -= MathUtil.mul(accelRate, scaledDelta)) < -maxValue) {
               steer = -maxValue;
            }
         } else if (this.isKeyPressed(2)) {
            if ((steer += MathUtil.mul(accelRate, scaledDelta)) > maxValue) {
               steer = maxValue;
            }
         } else if (steer != 0) {
            if (steer > 0) {
               if ((steer -= MathUtil.mul(brakeRate, scaledDelta)) < 0) {
                  steer = 0;
               }
            } else if ((steer += MathUtil.mul(brakeRate, scaledDelta)) > 0) {
               steer = 0;
            }
         }
      }

      RaceCar car = this.player;
      int lane = car.lateral;
      int minLane = car.minLateral;
      int maxLane = car.maxLateral;
      // Pushing further against a lateral limit set by a collision keeps only 0.7 of the steering
      // each call.
      if (steer > 0 && lane >= maxLane || steer < 0 && lane <= minLane) {
         steer = MathUtil.mul(steer, 45875);
      }

      this.steerValue = steer;
      // playerOffset is the body yaw target updateCamera eases toward.
      this.playerOffset = -(steer >> 3);
      car.updatePosition();
   }

   public final void clearOffTrackReport() {
      this.offTrackReported = false;
   }

   /**
    * Moves the player sideways: steering times speed, or the drift balance, plus curve drift,
    * collision impulse and sideImpulse. The result is written to lateral and lateralSpeed, and the
    * road edge is checked.
    */
   private void updateLateral(int delta) {
      RaceCar car = this.player;
      int scaledDelta = delta << 6;
      int shift;
      if (this.dragging) {
         shift = MathUtil.mul(4915, this.reverseAngle);
      } else {
         int traction = car.speedRatio();
         // Steering over maxSteer times speed ratio times 2.0 per second, quadrupled below during
         // turbo.
         shift = MathUtil.mul(MathUtil.mul(MathUtil.mul(MathUtil.div(this.steerValue, this.maxSteer), traction), 131072), scaledDelta);
      }

      if (this.finishing) {
         shift <<= 2;
      }

      int drift = 0;
      int curve = car.curvature();
      if (this.dragging) {
         // A drift ends as soon as the track straightens.
         if (curve == 0) {
            this.stopDrift();
         }
      } else {
         drift = MathUtil.mul(this.computeTilt(), scaledDelta);
      }

      // Steering into the curve cuts the drift to grip times 0.8 of itself.
      if (curve < 0 && this.isKeyPressed(1) || curve > 0 && this.isKeyPressed(2)) {
         drift = MathUtil.mul(MathUtil.mul(drift, this.grip), 52428);
      }

      int driftRate;
      if (curve == 0) {
         driftRate = 14745;
      } else {
         driftRate = 49152;
      }

      // Reversing direction drops any slide built the other way before easing.
      if (drift < 0 && this.driftOffset > 0 || drift > 0 && this.driftOffset < 0) {
         this.driftOffset = 0;
      }

      if (this.driftOffset < drift) {
         this.driftOffset += MathUtil.mul(driftRate, scaledDelta);
         if (this.driftOffset > drift) {
            this.driftOffset = drift;
         }
      } else if (this.driftOffset > drift) {
         this.driftOffset -= MathUtil.mul(driftRate, scaledDelta);
         if (this.driftOffset < drift) {
            this.driftOffset = drift;
         }
      }

      int lane = car.lateral;
      int newLane;
      // A spinning car gets half the steering shift.
      if (car.isSpinning()) {
         newLane = lane + (shift >> 1);
      } else {
         newLane = lane + shift;
      }

      newLane = newLane + this.driftOffset + MathUtil.mul(car.lateralImpulse, scaledDelta);
      if (this.sideImpulse != 0) {
         newLane += MathUtil.mul(this.sideImpulse, scaledDelta);
         if (this.sideImpulse > 0) {
            // The side push decays by 0.6 per second toward 0 from either sign.
            this.sideImpulse -= MathUtil.mul(39321, scaledDelta);
            if (this.sideImpulse < 0) {
               this.sideImpulse = 0;
            }
         } else {
            this.sideImpulse += MathUtil.mul(39321, scaledDelta);
            if (this.sideImpulse > 0) {
               this.sideImpulse = 0;
            }
         }
      }

      // Lane velocity is displacement per scaled tick, measured before lateral is
      // overwritten.
      car.lateralSpeed = MathUtil.div(newLane - lane, scaledDelta);
      car.lateral = newLane;
      // Beyond ±1.1 (72089) the car is off the road: flag 2048 is set and the first excursion with
      // chasers present sends a random chaser to escape.
      if (newLane >= -72089 && newLane <= 72089) {
         car.clearFlag(2048);
      } else {
         car.setFlag(2048);
         if (this.chaserCount > 0 && !this.offTrackReported) {
            this.offTrackReported = true;
            int index = this.canvas.randomInt(0, this.chaserCount - 1);
            RaceCar rival;
            // Starting at a random index below chaserCount, the loop walks forward through the
            // four slots to the first filled one.
            for(rival = this.chaserSlots[index]; rival == null; rival = this.chaserSlots[index]) {
               index = (index + 1) % this.chaserSlots.length;
            }

            rival.startEscape();
            return;
         }
      }
   }

   /**
    * Runs the four road-edge effects: dirt on the side past the edge and both sides when more than
    * 0.3 past, at speeds above 1.875. Each plays a start animation, then its loop, then its stop
    * animation when no longer active.
    */
   private void updateWheelEffects(int delta) {
      RaceCar car = this.player;
      car.curvature();
      int lane = car.lateral;
      int leftActive = 0;
      int rightActive = 0;
      if (!car.isOffTrack() && (lane < -72089 || lane > 72089) && car.speed > 122880) {
         if (lane < -72089) {
            int overshoot = -72089 - lane;
            leftActive = 1;
            if (overshoot > 19660) {
               rightActive = 1;
            }
         } else {
            int overshoot = lane - 72089;
            rightActive = 1;
            if (overshoot > 19660) {
               leftActive = 1;
            }
         }
      }

      Node[] dirtNodes = this.fxNodes;
      Node[] wheelNodes = this.shadowNodes;
      AnimState[] dirtAnims = this.rightEffects;
      AnimState[] wheelAnims = this.leftEffects;

      for(int i = 0; i < 4; ++i) {
         int startAnim;
         int stopAnim;
         int loopAnim;
         int active;
         AnimState anim;
         Node node;
         switch(i) {
         // Entries 2 and 3 drive the wheel nodes with active always 0, so they only play their
         // stop animation if running.
         case 2:
         case 3:
            startAnim = 2;
            stopAnim = 3;
            loopAnim = 1;
            if (i == 3) {
               active = 0;
               anim = wheelAnims[1];
               node = wheelNodes[1];
               break;
            }

            active = 0;
            anim = wheelAnims[0];
            node = wheelNodes[0];
            break;
         default:
            startAnim = 5;
            stopAnim = 6;
            loopAnim = 4;
            if (i == 1) {
               active = rightActive;
               anim = dirtAnims[1];
               node = dirtNodes[1];
               break;
            }

            active = leftActive;
            anim = dirtAnims[0];
            node = dirtNodes[0];
            break;
         }

         int current = anim.animId;
         boolean playing = anim.isPlaying();
         // An active effect plays its start animation once and then loops; an inactive one plays
         // the stop animation once, and the node shows only while an animation plays.
         if (active != 0) {
            if (!playing) {
               if (current == startAnim) {
                  anim.play(loopAnim, true, true);
               } else {
                  anim.play(startAnim, true, false);
               }
            }
         } else if (playing && current != stopAnim) {
            anim.play(stopAnim, true, false);
         }

         node.setRenderingEnable(anim.isPlaying());
         anim.update(delta);
      }
   }

   /**
    * Curve drift: the tilt for the curvature's size times speed times 0.16, pointing against the
    * curve. Curvature 2 at speed 5.0 gives 1.68 times 0.8, about 1.34, negated for a positive
    * curve.
    */
   private int computeTilt() {
      RaceCar car = this.player;
      int curve;
      if ((curve = car.curvature()) == 0) {
         return 0;
      } else {
         int factor = MathUtil.mul(car.speed, 10485);
         int tilt = MathUtil.mul(tiltSteps[Math.abs(curve)], factor);
         return curve > 0 ? -tilt : tilt;
      }
   }

   /**
    * Returns null when no slot is free, when an on-track type is at the maxActive cap, or when the
    * car refuses the type; callers must check.
    */
   private RaceCar acquireVehicle(int type, int variant, int x, int z) {
      RaceCar car = null;
      int slot = this.findFreeSlot();
      if (RaceCar.onTrack(type) && this.activeCount >= this.maxActive) {
         return null;
      }

      if (slot != -1 && this.actors[slot].enterState(type)) {
         car = this.actors[slot];
         // A variant of -1 keeps the slot's current model.
         if (variant != -1) {
            car.setModelId(variant);
         }

         this.attachVehicle(car);
         car.placeAt(x, z);
         this.applySpawnType(type, car);
      }

      return car;
   }

   /**
    * Type 5 sets car state 1 and then gets type 4's handling, which in scene type 3 sets the two
    * low bits of jitterScale.
    */
   private final void applySpawnType(int type, RaceCar car) {
      switch(type) {
      case 5:
         car.setState((short)1);
         // falls through to the shared type 4 handling
      case 4:
         if (this.sceneType == 3) {
            this.jitterScale |= 3;
         }
         break;
      default:
         break;
      }
   }

   private final int findFreeSlot() {
      for(int i = 0; i < this.actors.length; ++i) {
         if (!this.actors[i].isActive()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Chooses how a car gets its nodes, then adds its root node to the world with scope 8.
    */
   private void attachVehicle(RaceCar car) {
      if (car.isPlayer()) {
         this.setupPlayerVehicle(car);
      } else if (car.hasFlag(1)) {
         this.setupAiVehicle(car);
      } else if (car.hasFlag(4194304)) {
         attachNodePair(car);
      } else {
         this.attachNodeWithIcon(car);
      }

      Node[] nodes;
      if ((nodes = car.nodes) != null && nodes[0] != null) {
         GameCanvas.applyScope(nodes[0], 8);
         this.world.addChild(nodes[0]);
      }
   }

   /**
    * Pooled node sets go back to their pool; the player's set stays cached for the next race.
    */
   public final void detachVehicle(RaceCar car) {
      Node[] nodes;
      if ((nodes = car.nodes) != null && nodes[0] != null) {
         this.world.removeChild(nodes[0]);
         if (car.hasFlag(1) && car != this.player) {
            this.releaseNodes(nodes);
         }
      }
   }

   /**
    * The player set is built once and cached, then reset on later races. Copies of the boost,
    * brake, rear and side effects go under node 4, and copies of both road-edge groups under node
    * 7.
    */
   private void setupPlayerVehicle(RaceCar car) {
      GameCanvas gc = this.canvas;
      car.baseStats = gc.getPlayerStats();
      car.setGearAccel(gc.playerAcceleration);
      car.setGearUpSpeeds(gc.playerTopSpeed);
      car.setGearDownSpeeds(gc.playerBraking);
      EffectFactory ef = gc.hud;
      car.engineTuning = gc.playerEngineTuning;
      car.steerTuning = gc.playerSteerTuning;
      car.brakeTuning = gc.playerBrakeTuning;
      Node[] nodes;
      if (this.cachedNodes != null) {
         nodes = this.cachedNodes;
         GameCanvas.resetNodes(0, nodes);
      } else {
         int carIndex = car.modelId;
         Node modelBase = this.carNodes[carIndex][0];
         Node modelDetail = this.carNodes[carIndex][1];
         Node skin = null;
         // The skin node is used only when a skin pack is loaded and enabled.
         if (gc.isSkinPackLoaded() && gc.areSkinsEnabled()) {
            short skinId = gc.getSkinId(carIndex);
            skin = gc.loader.getNodeInGroup(skinId);
            GameCanvas.bindImage(skin, GameCanvas.getSkin(modelBase));
         }

         nodes = gc.buildCarNodes(carIndex, modelBase, modelDetail, skin, null, this.gateNode, null, this.carNode, this.ghostNode, true);
         this.cachedNodes = nodes;
      }

      this.frontLeftNode = nodes[16];
      this.frontRightNode = nodes[17];
      Group hidden = null;
      if (nodes[13] != null) {
         hidden = (Group)nodes[13];
         hidden.setRenderingEnable(false);
      }

      this.stunGroup = hidden;
      // nodes[13] stays hidden but is kept in stunGroup.
      this.effectHandle = ef.createAnim();
      this.effectHandle.play(8, true, true);
      Group group;
      (group = (Group)nodes[4]).addChild(GameCanvas.duplicateNode(this.boostNode));
      group.addChild(GameCanvas.duplicateNode(this.brakeNode));
      group.addChild(GameCanvas.duplicateNode(this.rearNode));
      group.addChild(GameCanvas.duplicateNode(this.sideNode));
      (group = (Group)nodes[7]).addChild(GameCanvas.duplicateNode(this.layerGroups[0]));
      group.addChild(GameCanvas.duplicateNode(this.layerGroups[1]));
      car.setNodes(nodes);
   }

   /**
    * Prebuilds every node set cars will take so spawning never builds models mid-race: one set per
    * spawn-table opponent (or one random model in scene type 8), spares of model 8 for targets,
    * and traffic sets of random models.
    */
   private void buildNodeSets() {
      GameCanvas gc = this.canvas;
      int[] corners = gc.getSpawnTable();
      if (this.sceneType == 8) {
         int trackIndex = gc.trackIndex;
         short trackGroup = gc.getTrackGroup(trackIndex);
         int carIndex = gc.resolveCarIndex(trackGroup, gc.randomInt(0, gc.getTrackCount(trackGroup) - 2), trackIndex);
         corners = new int[]{carIndex};
      }

      Node[][] trackSets = new Node[corners.length][];
      this.trackNodeSets = trackSets;
      this.trackNodeUsed = new boolean[this.trackNodeSets.length];

      for(int i = 0; i < corners.length; ++i) {
         int carIndex = corners[i];
         Node modelBase = this.carNodes[carIndex][0];
         Node modelDetail = this.carNodes[carIndex][1];
         Node modelExtra = this.carNodes[carIndex][2];
         Node gate = this.gateNode;
         Node skin = null;
         if (this.sceneType == 7) {
            short skinId = gc.getSkinId(carIndex);
            skin = gc.loader.getNodeInGroup(skinId);
            GameCanvas.bindImage(skin, GameCanvas.getSkin(modelBase));
         }

         trackSets[i] = gc.buildCarNodes(carIndex, modelBase, modelDetail, skin, modelExtra, gate, null, this.carNode, this.ghostNode, true);
         this.trackNodeUsed[i] = false;
      }

      int spareCount;
      if ((spareCount = this.checkpointCount) > 0) {
         // Any targets at all get at least two spare sets.
         spareCount = Math.max(2, spareCount);
      }

      Node[][] spareSets = new Node[spareCount][];
      this.spareNodeSets = spareSets;
      this.spareNodeUsed = new boolean[spareSets.length];
      Node spareBase = this.carNodes[8][0];
      Node spareDetail = this.carNodes[8][1];
      Node spareExtra = this.carNodes[8][2];

      for(int i = 0; i < spareSets.length; ++i) {
         spareSets[i] = gc.buildCarNodes(8, spareBase, spareDetail, null, spareExtra, this.gateNode, null, this.carNode, this.ghostNode, true);
         this.spareNodeUsed[i] = false;
      }

      // One traffic set per opponent plus one for each raw type 8 or 9 entry in the track.
      int poolCount = gc.getOpponentCount() + GameCanvas.countBytes(8, this.rawTrackData) + GameCanvas.countBytes(9, this.rawTrackData);
      Node[][] poolSets = new Node[poolCount][];
      this.poolNodeSets = poolSets;
      this.flagArray = new boolean[poolSets.length];

      for(int i = 0; i < poolSets.length; ++i) {
         int carIndex = RaceCar.randomTrafficModel();
         Node modelBase = this.carNodes[carIndex][0];
         Node modelDetail = this.carNodes[carIndex][1];
         Node modelExtra = this.carNodes[carIndex][2];
         Node brakeLight = this.brakeLightNode;
         poolSets[i] = gc.buildCarNodes(carIndex, modelBase, modelDetail, null, modelExtra, this.gateNode, brakeLight, this.carNode, this.ghostNode, false);
         this.flagArray[i] = false;
      }
   }

   /**
    * Takes the first free set built for the model listed in the spawn table, or null when all of
    * them are used. Scene type 8 always hands out set 0 without resetting it.
    */
   private Node[] takeTrackNodes(int cornerSet) {
      if (this.sceneType == 8) {
         this.trackNodeUsed[0] = true;
         return this.trackNodeSets[0];
      } else {
         int[] corners = this.canvas.getSpawnTable();

         for(int i = 0; i < this.trackNodeSets.length; ++i) {
            if (corners[i] == cornerSet && !this.trackNodeUsed[i]) {
               this.trackNodeUsed[i] = true;
               GameCanvas.resetNodes(0, this.trackNodeSets[i]);
               return this.trackNodeSets[i];
            }
         }

         return null;
      }
   }

   private Node[] takeSpareNodes() {
      for(int i = 0; i < this.spareNodeSets.length; ++i) {
         if (!this.spareNodeUsed[i]) {
            this.spareNodeUsed[i] = true;
            GameCanvas.resetNodes(0, this.spareNodeSets[i]);
            return this.spareNodeSets[i];
         }
      }

      return null;
   }

   private Node[] takePoolNodes() {
      for(int i = 0; i < this.poolNodeSets.length; ++i) {
         if (!this.flagArray[i]) {
            this.flagArray[i] = true;
            GameCanvas.resetNodes(0, this.poolNodeSets[i]);
            return this.poolNodeSets[i];
         }
      }

      return null;
   }

   /**
    * Looks up the set by identity in each pool in turn and frees it; a set not found in any pool
    * is left alone.
    */
   private void releaseNodes(Node[] nodes) {
      for(int i = 0; i < this.poolNodeSets.length; ++i) {
         if (nodes == this.poolNodeSets[i]) {
            this.flagArray[i] = false;
            return;
         }
      }

      for(int i = 0; i < this.trackNodeSets.length; ++i) {
         if (nodes == this.trackNodeSets[i]) {
            this.trackNodeUsed[i] = false;
            return;
         }
      }

      for(int i = 0; i < this.spareNodeSets.length; ++i) {
         if (nodes == this.spareNodeSets[i]) {
            this.spareNodeUsed[i] = false;
            return;
         }
      }

   }

   /**
    * Copies the model's stats, takes a node set by road class, then adds a looping particle effect
    * to models 8 and 9.
    */
   private void setupAiVehicle(RaceCar car) {
      GameCanvas gc = this.canvas;
      int ci = car.modelId;
      car.baseStats = gc.getCarStats(ci);
      car.setGearAccel(gc.getCarAcceleration(ci));
      car.setGearUpSpeeds(gc.getCarTopSpeed(ci));
      car.setGearDownSpeeds(gc.getCarBraking(ci));
      EffectFactory ef = gc.hud;
      car.engineTuning = gc.getCarEngineTuning(ci);
      car.steerTuning = gc.getCarSteerTuning(ci);
      car.brakeTuning = gc.getCarBrakeTuning(ci);
      int carIndex = car.modelId;
      Node[] nodes;
      if (car.isOnRoad()) {
         nodes = this.takeTrackNodes(carIndex);
      } else if (car.hasFlag(4)) {
         nodes = this.takeSpareNodes();
      } else {
         nodes = this.takePoolNodes();
         // displayMode 0 hides nodes 18 and 19, and displayMode 1 hides nodes 16 and 17.
         boolean enabled = car.displayMode != 0;
         nodes[18].setRenderingEnable(enabled);
         nodes[19].setRenderingEnable(enabled);
         enabled = car.displayMode != 1;
         nodes[16].setRenderingEnable(enabled);
         nodes[17].setRenderingEnable(enabled);
      }

      if (nodes[13] != null) {
         nodes[13].setRenderingEnable(false);
      }

      Object3D particleTemplate = null;
      if (carIndex == 8) {
         particleTemplate = this.dustNode;
      } else if (carIndex == 9) {
         particleTemplate = this.sparkNode;
      }

      if (particleTemplate != null) {
         Node particleNode = (Node)particleTemplate.duplicate();
         ((Group)nodes[4]).addChild(particleNode);
         AnimState anim;
         (anim = ef.createAnim()).target = particleNode;
         anim.play(0, true, true);
         particleNode.setScale(0.1F, 0.1F, 0.1F);
         car.attachedAnim = anim;
      }

      car.setNodes(nodes);
   }

    /**
     * Gives the car an empty root group with one child group and no model.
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
     * A root group, a child group and the type's model textured with icon. Type 39 also gets node
     * 0x516.
     */
    private void attachNodeWithIcon(RaceCar car) {
        GameCanvas canvas = this.canvas;
        Node[] nodes = new Node[2];
        int modelIndex = canvas.getModelIndex(car.type);
        Node node = canvas.loader.getNodeInGroup(modelIndex);
        Group group = new Group();
        Group group1 = new Group();

        group1.addChild(node);
        group.addChild(group1);
        GameCanvas.bindImage(node, icon);

        nodes[3 - 3] = group;
        nodes[3 - 2] = group1;
        if (car.type == 39) {
            Node node1 = canvas.loader.getNodeInGroup(0x516);
            GameCanvas.bindImage(node1, icon);
            group1.addChild(node1);
        }
        node.setScale(0.1f, 0.1f, 0.1f);
        car.setNodes(nodes);
    }

    /**
     * Despawns every car, sets the spawn parameters and animation ids by scene type, places the
     * player and the opponents at the start, then starts the spawn timers.
     */
    private void initLevel() {
        GameCanvas canvas = this.canvas;
        RaceCar[] actors = this.actors;

        for (int i = 0; i < 20; i++) {
            if (actors[i].isActive()) {
                actors[i].despawn();
            }
        }

        int sceneType = this.sceneType;
        timerWide = canvas.getTrackFlags();
        maxActive = canvas.getSpawnLimit();
        flagBits = canvas.getFlagMask();
        int typeA = 0x1a;
        int typeB = 0x17;
        int typeC = 0x19;

        switch (sceneType) {
            case 5: {
                typeA = 0xe;
                break;
            }
            case 4: {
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
        // Every car starts 1.0 behind startLinePos. The player's 19661 is 0.3 in 16.16.
        int camOffset = startLinePos - (0x10000);
        // Type 0 is the player; the car sits at startLinePos - 1.0, lateral 0.3.
        player = acquireVehicle(0, -1, camOffset, 19661);

        if ((levelOptions & 2) != 0) player.nextLap();
        if (arrayLen > 0) {
            int[] positions = new int[arrayLen];
            int[] assignedStates = new int[arrayLen];

            // Skill values are spread evenly from the spawn minimum to the maximum and dealt to
            // random slots. With three opponents, 0.5 to 1.0 gives 0.5, 0.75 and 1.0 in shuffled
            // order.
            if (arrayLen > 1) {
                int i = 0;

                for (; i < arrayLen; i++) {
                    positions[i] = -1;
                }

                int stateA = canvas.getSpawnMin();
                int stateB = canvas.getSpawnMax();
                int step = MathUtil.div((stateB - stateA), ((arrayLen - 1) << 16));

                int rngLen = 0;
                int cur = stateA;

                // spread the opponents evenly over the start range in random order
                for (; rngLen < arrayLen; rngLen++) {
                    i = canvas.randomInt(0, arrayLen - 1);
                    // A taken slot moves the pick forward, wrapping, to the next free one.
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
                positions[0] = canvas.getSpawnMax();
                assignedStates[0] = spawnTypes[0];
            }

            // Opponents stand side by side at the start: lateral 0.9, then -0.3, -0.9, -1.5, each
            // 0.6 further after the first jump of 1.2.
            int ramp = (int) (0.9f * (1 << 16));

            for (int k = 0; k < arrayLen; k++) {
                if (k != 0) {
                    if (k == 1) ramp -= ((int) (0.6f * (1 << 16)));
                    ramp -= ((int) (0.6f * (1 << 16)));
                }
                RaceCar car = acquireVehicle((byte) 3, assignedStates[k], camOffset, ramp);
                if (car != null) car.setSkill(positions[k]);
                if (car != null && (levelOptions & 2) != 0) car.nextLap();
            }

            // Sized for the opponents plus the player, anew when their number changes.
            if (standings == null || standings.length != arrayLen + 1) standings = new RaceCar[arrayLen + 1];
        }

        NavGrid trackRef = this.track;
        // Segment indices containing the start and finish, compared with shown segments in
        // showLayerNodes.
        startLane = trackRef.laneOf(trackRef.cellOf(startLinePos));
        finishLane = trackRef.laneOf(trackRef.cellOf(finishLinePos));
        {
            // Cooldowns are random from 1500 to 10000 ms and budgets from 12.0 to 81.25 in
            // distance, both scaled by jitterScale; pit timers are from 700 to 1500 ms.
            if (timerWide > 0) {
                jitterScale = MathUtil.div(1 << 16, timerWide);

                cooldownA = randomScaled(0x5dc, 0x2710);
                budgetA = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));

                cooldownB = randomScaled(0x5dc, 0x2710);
                budgetB = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));

                cooldownC = randomScaled(0x5dc, 0x2710);
                budgetC = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));

                laneTimerA = randomScaled(0x2bc, 0x5dc);
                laneTimerB = randomScaled(0x2bc, 0x5dc);
            } else {
                // Without spawn timers, both traffic and pit spawning are blocked.
                flagBits = 3;
            }
        }
        clearExtraSlots();
    }

    /**
     * A random value in [min, max] times jitterScale in 16.16; with timerWide 2.0 the range is
     * halved.
     */
    private final int randomScaled(int min, int max) {
        int randVal = canvas.randomInt(min, max);
        int scaledVal = MathUtil.mul(randVal, jitterScale);
        return scaledVal;
    }

    private final int randomScaledWide(int min, int max) {
        int randVal = canvas.randomInt(min, max);
        int scaledVal = MathUtil.mul(randVal, jitterScale);
        return scaledVal;
    }

    /**
     * Moves every active car, checks lap crossings, finds the nearest cars ahead and behind by
     * class, marks spawn points as blocked and, for the player, records gate speeds and checks the
     * scene type 3 win.
     */
    private final void updateTargets(int dt) {
        RaceCar nearObject = null;
        RaceCar farObject = null;
        RaceCar nearBg = null;
        RaceCar farBg = null;

        int nearObjDist = 2147483647;
        int farObjDist = 0x80000000;
        int nearBgDist = 2147483647;
        int farBgDist = 0x80000000;

        leftBlocked = false;
        rightBlocked = false;

        for (int i = 0; i < actors.length; i++) {
            RaceCar actor = actors[i];
            if (!actor.isActive()) continue;
            // The position before update is needed to detect crossings of laps, gates and the
            // finish.
            int trackPos = actor.trackPosition();
            actor.update(dt);

            // A car may despawn inside its own update.
            if (!actor.isActive()) continue;

            int newPos = actor.trackPosition();
            handleCrossing(actor, trackPos, newPos);

            if (!actor.isPlayer()) {
                int relative = actor.distance;
                // Cars within 10.0 of the player have the handbrake set.
                actor.setHandbrake(Math.abs(relative) < (int) (10.0f * (1 << 16)));

                if (actor.hasFlag(4)) {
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

                if (actor.hasFlag(1)) {
                    if (relative > 0) {
                        // Checks for a flag-1 car within 2.0 of the front spawn point 19.0 ahead
                        // or the rear one 7.0 behind, the same points updateSpawners spawns at.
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
                        // A gate already holding a positive speed is not sampled again.
                        int state = linkStates[k];
                        if (state > 0) continue;
                        int idx = this.linkIndices[k];
                        int targetPos = this.spawnPositions[idx];
                        if (trackPos < targetPos && newPos >= targetPos) {
                            pushSample(k, actor.speed);
                        }
                    }
                }

                updateCamera(dt);
                actor.updateMarker();

                if (this.sceneType == 3 && this.targetsHit >= this.checkpointCount && this.bonusTimer == 0 && !this.crashed) {
                    this.outcome = 1;
                    advanceState();
                }
            }
            actor.setColliding(false);
        }

        frontUnit = nearObject;
        rearUnit = farObject;
        frontAlly = nearBg;
        farRival = farBg;
    }

    /**
     * prevPos > newPos means the position wrapped past the end of the track. Debug bit 1 counts
     * laps on that wrap. Bit 2 instead ends the run when the car reaches finishLinePos.
     */
    private final void handleCrossing(RaceCar car, int prevPos, int newPos) {
        if (lapCount > 0 && car.isOnRoad() && !car.isFinished()
                && ((((levelOptions & 1) != 0) && (prevPos > newPos))
                   || (((levelOptions & 2) != 0) && (newPos >= finishLinePos))))
            processUnitArrival(car);
        if ((prevPos > newPos) || ((levelOptions & 2) != 0))
            car.setMarked();
    }

    /**
     * Counters kept by the cars themselves. activeCount caps on-track spawns against maxActive and
     * is the count step 3 of the sequence waits to reach 0.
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

    /**
     * Spawns traffic and pit cars around the player. Spawn timers count in milliseconds below
     * speed 2.5 and in distance travelled above it.
     */
    private final void updateSpawners(int dt) {
        int shiftedDt = dt << 6;
        GameCanvas canvas = this.canvas;
        RaceCar refCar = this.player;
        boolean timerFlag = (flagBits & 1) != 0;
        boolean exitFlag = (flagBits & 2) != 0;
        int posRef = refCar.trackPosition();
        int absSpeed = refCar.speed;
        int scaledDt = MathUtil.mul(absSpeed, shiftedDt);
        NavGrid trackRef = refCar.track;

        // Spawn points are 19.0 ahead, 7.0 behind and, for pit lanes, 10.0 ahead; a segment with
        // flag 2 blocks traffic at that point.
        int frontIdx = trackRef.wrapPos(posRef + (int) (19.0f * (1 << 16)));
        int rearIdx = trackRef.wrapPos(posRef - (int) (7.0f * (1 << 16)));
        int outerIdx = trackRef.wrapPos(posRef + (int) (10.0f * (1 << 16)));

        int frontFlags = trackRef.segmentFlags(trackRef.cellOf(frontIdx));
        boolean spawnFront = !leftBlocked && (frontFlags & 2) == 0;
        int rearFlags = trackRef.segmentFlags(trackRef.cellOf(rearIdx));
        boolean spawnRear = !rightBlocked && (rearFlags & 2) == 0;
        int outerFlags = trackRef.segmentFlags(trackRef.cellOf(outerIdx));
        boolean shouldSpawnPit = blinkCount < 1 && (outerFlags & 2) != 0;

        // slow cars count down by time, fast cars by distance travelled
        if (!timerFlag) {
            if (spawnFront) {
                if (absSpeed < (int) (2.5f * (1 << 16))) cooldownA -= dt;
                else budgetA -= scaledDt;
                if (cooldownA <= 0 || budgetA <= 0) {
                    // Type 7 spawns ahead on one side, lateral -1.1 to -0.3. Type 6 spawns ahead
                    // on the other side only above 6.25, lateral 0.3 to 1.1.
                    acquireVehicle(7, -1, frontIdx, -(int) (1.1f * (1 << 16)) + canvas.randomInt(0, (int) (0.8f * (1 << 16))));
                    cooldownA = randomScaled(0x5dc, 0x2710);
                    budgetA = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));
                }
                if (absSpeed > (int) (6.25f * (1 << 16))) {
                    if (absSpeed < (int) (2.5f * (1 << 16))) cooldownB -= dt;
                    else budgetB -= scaledDt;
                    if (cooldownB <= 0 || budgetB <= 0) {
                        acquireVehicle(6, -1, frontIdx, (int) (1.1f * (1 << 16)) - canvas.randomInt(0, (int) (0.8f * (1 << 16))));
                        cooldownB = randomScaled(0x5dc, 0x2710);
                        budgetB = randomScaledWide(0xc0000, (int) (81.25f * (1 << 16)));
                    }
                }
            }
            // Traffic behind spawns only while the player is slower than 6.25.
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
        // A pit segment 10.0 ahead is remembered and its timers run down; pendingLane is cleared
        // once the player enters that segment.
        if (shouldSpawnPit) {
            int normLane = track.cellOf(outerIdx);
            pendingLane = track.laneOf(normLane);
            laneTimerA -= dt;
            laneTimerB -= dt;
        }
        if (this.player.segment() == pendingLane) pendingLane = -1;
        if (!exitFlag && pendingLane >= 0) {
            int baseX = track.laneBase(pendingLane);
            if (laneTimerA <= 0) {
                // Pit cars are type 10, one 5.5 past the segment base at lateral -3.1 with heading
                // 3, one 7.0 past at lateral 2.1 with heading 2.
                RaceCar pitCar = acquireVehicle(10, -1, baseX + (int) (5.5f * (1 << 16)),
                        -(int) (3.1f * (1 << 16)));
                if (pitCar != null) pitCar.heading = 3;
                laneTimerA = randomScaled(0x2bc, 0x5dc);
            }
            if (laneTimerB <= 0) {
                RaceCar pitCar = acquireVehicle(10, -1, baseX + (int) (7.0f * (1 << 16)),
                        (int) (2.1f * (1 << 16)));
                if (pitCar != null) pitCar.heading = 2;
                laneTimerB = randomScaled(0x2bc, 0x5dc);
            }
        }
    }

    /**
     * lap is read after addLap. lapShown clamps lap + 1 to 1..lapCount.
     */
    private void processUnitArrival(RaceCar car) {
        car.nextLap();
        int sceneType = this.sceneType;
        int lap = car.lap;
        RaceCar player = this.player;
        boolean isPlayer = car == player;
        if (sceneType == 2) {
            if (lap > 0) {
                RaceCar[] standings = this.standings;
                int slot = standings.length - lap;
                // In scene type 2, when this car's standing equals standings.length - lap - 1, the
                // car at standings[lap - 1] is removed. If that car is the player, the race ends
                // with outcome 2.
                if (car.standing == slot - 1 && slot < standings.length) {
                    RaceCar ahead = standings[lap - 1];
                    if (ahead.isPlayer()) {
                        outcome = 2;
                        advanceState();
                    } else {
                        ahead.despawn();
                        if (activeSlots > 1) {
                            TextBuffer text = GameCanvas.acquireBuffer();
                            canvas.appendNumber(text, activeSlots);
                            GameCanvas.appendText(text, " ");
                            canvas.appendText(text, 238);
                            showHead(text);
                            GameCanvas.releaseBuffer(text);
                        }
                    }
                }
            }
        }
        int lapShown = lap + 1;
        if (lapShown == 0) {
            lapShown = 1;
        } else if (lapShown > lapCount) {
            lapShown = lapCount;
        }
        // Covers lap values -1 and 0. It only plays the effect and returns early, so driveTime is
        // not reset here.
        if (lapShown == 1) {
            GameCanvas.playEffect(0, 28);
            return;
        }
        // In scene types 0 and 2 the lap before the first counted lap adds no time.
        if (sceneType != 0 && sceneType != 2 || lap > 0) {
            car.totalTime += car.driveTime;
        }
        if (lap >= lapCount) {
            car.setFinished(true);
        }
        if (isPlayer && lap != 0) {
            if (bestResult == -1 || car.driveTime < bestResult) {
                bestResult = car.driveTime;
            }
            if (sceneType == 0 || sceneType == 2) {
                // The banner shows 1000 ms on the last lap and 1500 ms otherwise.
                lapBannerTimer = lapShown == lapCount ? 1000 : 1500;
                lastLapTime = car.driveTime;
            }
            if (car.isFinished()) {
                pendingEvent = 0;
                switch (sceneType) {
                    case 0:
                    case 1:
                        // standing 0 is the leader, as assigned in sortStandings. Scene types 0 to
                        // 2 set outcome without calling advanceState.
                        if (player.standing == 0) {
                            outcome = 1;
                            break;
                        }
                        outcome = 2;
                        break;
                    case 2:
                        outcome = 1;
                        break;
                    case 4:
                        // Scene type 4 judges by smashPoints, while type 5 uses sumPoints.
                        if (smashPoints < canvas.getGoal()) {
                            outcome = 2;
                            advanceState();
                            break;
                        }
                        outcome = 1;
                        advanceState();
                        break;
                    case 5: {
                        int score = sumPoints();
                        if (score >= canvas.getGoal()) {
                            outcome = 1;
                            advanceState();
                            break;
                        }
                        outcome = 2;
                        advanceState();
                        break;
                    }
                    case 7:
                        if (player.standing == 0) {
                            outcome = 1;
                            advanceState();
                            break;
                        }
                        outcome = 2;
                        advanceState();
                        break;
                    default:
                        break;
                }
            }
        }
        // The first lap's time is kept running past lap 0.
        if (lap > 0) {
            car.driveTime = 0;
        }
    }

    /**
     * objects gets every actor in reverse order. standings gets only the on-road ones, in the same
     * order, and must have room for all of them.
     */
    private void rebuildReverseOrder() {
        // standings gets the on-road actors in the same reversed order, starting at index 0.
        int k = 0;
        RaceCar[] actors = this.actors;
        for (int i = 0; i < actors.length; i++) {
            RaceCar car = actors[actors.length - i - 1];
            objects[i] = car;
            if (this.standings != null && car.isOnRoad()) standings[k++] = car;
        }
    }

    /**
     * Bubble sort by ascending track position. Each pass fixes the last element in place, so the
     * range shrinks. The strict comparison keeps equal cars in their order.
     */
    private void sortByPosition() {
        // Typically all cars are already in order, so one pass ends the loop.
        RaceCar[] objects = this.objects;
        int len = objects.length;
        int count = len - 1;
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < count; i++) {
                int position = objects[i].trackPosition();
                int nextPosition = objects[i + 1].trackPosition();
                if (nextPosition < position) {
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
     * Every standings slot must be filled. Sorting is ascending by position, so the car furthest
     * ahead ends last.
     */
    private void sortStandings() {
        RaceCar[] frames = this.standings;
        int n = frames.length;
        int m = n - 1;
        boolean sorted = false;
        while (!sorted) {
            sorted = true;
            for (int i = 0; i < m; i++) {
                int aPos = frames[i].trackPosition();
                int bPos = frames[i + 1].trackPosition();
                int aLastLap = frames[i].lap;
                int bLastLap = frames[i + 1].lap;
                if (shouldSwap(aLastLap, aPos, bLastLap, bPos)) {
                    RaceCar temp = frames[i];
                    frames[i] = frames[i + 1];
                    frames[i + 1] = temp;
                    sorted = false;
                }
            }
            m--;
        }

        // Standings count down from the back, so the last entry gets 0, the leader. A change of
        // the player's standing redraws the counter.
        int prevPos = this.player.standing;
        for (int i = 0; i < n; i++) {
            frames[i].standing = n - i - 1;
        }
        if (prevPos != this.player.standing) setFlag(this.displayFlags);
    }

    /**
     * With lap counting, a lower lap is behind regardless of position; positions are compared only
     * within the same lap.
     */
    private final boolean shouldSwap(int aLastLap, int aPos, int bLastLap, int bPos) {
        if ((this.levelOptions & 1) != 0) {
            if (bLastLap < aLastLap) return true;
            if (aLastLap == bLastLap && bPos < aPos) return true;
        } else {
            if (bPos < aPos) return true;
        }
        return false;
    }

    /**
     * Shows the segments from 4.0 behind the focus to 20.0 ahead, or 12.0 behind when the focus
     * actor is behind, and hides the rest, spawning and despawning their objects as they change.
     */
    private void updateNodeVisibility() {
        NavGrid trackRef = this.track;
        int focusPos = this.player.trackPosition();
        if (this.forcedFocusPos != -1) focusPos = this.forcedFocusPos;
        int behind = (1 << 18);
        if (crashed && this.focusActor.distance < 0) behind = (int) (12.0f * (1 << 16));
        int minIdx = trackRef.wrapPos(focusPos - behind);
        int maxIdx = trackRef.wrapPos(focusPos + (int) (20.0f * (1 << 16)));
        int minLaneIdx = trackRef.cellOf(minIdx);
        int maxLaneIdx = trackRef.cellOf(maxIdx);
        int minLayer = trackRef.laneOf(minLaneIdx);
        int maxLayer = trackRef.laneOf(maxLaneIdx);
        // the visible range may wrap around the end of the track
        boolean enabled = maxLayer < minLayer;
        Group[] groups = this.groups;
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

    /**
     * Spawns the objects of a segment that just became visible. Objects whose type has flag 16 are
     * skipped, and targets already spawned once are not spawned again.
     */
    private void showLayerNodes(int layer) {
        GameCanvas canvas = this.canvas;
        int len = spawnIds.length;
        int j = 0;
        for (; j < len; j++) {
            if (spawnLayers[j] != layer) continue;
            if ((canvas.getTypeFlags(rawTrackData[j]) & 16) != 0) continue;
            if (rawTrackData[j] == 4 || rawTrackData[j] == 5) {
                if (spawnDone[j]) continue;
            }
            RaceCar car = acquireVehicle(rawTrackData[j],
                    -1, spawnPositions[j], spawnIds[j]);
            if (car == null) continue;
            // The tag lets hideLayerNodes find the object's segment later.
            car.tag = (short) j;
            car.bodyTilt = (spawnScales[j] << 16);
            spawnDone[j] = true;
        }
        int dir = -1;
        // A type 35 car goes at startLinePos, only in scene types 0 and 2 once lap is at least 0,
        // or otherwise at finishLinePos. finishLinePos equal to cellCount means no car is placed at finishLinePos.
        if (startLane == layer && (sceneType == 0 || sceneType == 2) && player.lap >= 0)
            dir = startLinePos;
        else if (finishLane == layer && finishLinePos != track.trackLength) dir = finishLinePos;
        if (dir != -1) acquireVehicle(35, -1, dir, 0);
    }

    /**
     * Despawns tagged scenery of the segment and flag-4194304 cars currently on it.
     */
    private void hideLayerNodes(int layer) {
        RaceCar[] actors = this.actors;
        for (int i = 0; i < actors.length; i++) {
            RaceCar car = actors[i];
            int ebody = car.tag;
            if (!car.isActive()) continue;
            if (car.hasFlag(16) && ebody >= 0 && spawnLayers[ebody] == layer)
                car.despawn();
            else if (car.hasFlag(4194304) && car.segment() == layer)
                car.despawn();
        }
    }

    /**
     * A tween cut short jumps to its old target first, so the new one starts from that value.
     */
    private void startTween(int target, int duration) {
        if (this.tweening) this.fieldOfView = this.tweenTarget;
        this.tweening = true;
        this.tweenTarget = target;
        this.tweenStart = this.fieldOfView;
        this.tweenSpan = duration;
        this.tweenElapsed = 0;
    }

    /**
     * With start 70.0, target 50.0 and 1000 ms, 500 ms in gives 60.0. The camera is reset to the
     * new value each tick.
     */
    private void tickTween(int dt) {
        if (this.tweening) {
            this.tweenElapsed += dt;
            int t = MathUtil.fraction(0, this.tweenSpan, this.tweenElapsed);
            // fieldOfView = start + (target - start) * t, and the camera is updated on every tick of
            // the tween.
            this.fieldOfView = this.tweenStart + MathUtil
                    .mul(this.tweenTarget - this.tweenStart, t);
            GameCanvas.setCameraRange(this.camera, this.fieldOfView, cameraAspect,
                    (int) (0.1f * (1 << 16)), (int) (75.0f * (1 << 16)));
            if (this.tweenElapsed >= this.tweenSpan) this.tweening = false;
        }
    }

    /**
     * Draws the 3D scene or a menu for the current state, then the HUD through paint (except in
     * state 0), then the pause panel, and finally clears every dirty bit.
     */
    public final void render(Graphics g) {
        switch (state) {
        case 0:
            canvas.drawFrame(g, super.background, timeStamp);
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
            canvas.setClip(g, true);
            canvas.resetClip(g);
            drawPanel(g);
        }
        
        clearFlag(-1);
        return;
    }

    /**
     * Two rows more than the results rows.
     */
    private void updateSoftKeys() {
        int row = 2 + menuEntries.length;
        canvas.setSoftKeys(true, 160, row, 1);
    }

    /**
     * Draws the results rows: each label on the left, its value on the right. Time rows with -1
     * show text 78; some rows add character 91 after the number.
     */
    private final void drawDetails(Graphics g) {
        GameCanvas gc = canvas;
        int[][] entries = menuEntries;
        int font = gc.fontSize;
        int lineHeight = GameCanvas.getLineHeight(font);
        int x = gc.getHalfWidth() - 80;
        int y = gc.getHalfHeight() - (gc.getPanelHeight() >> 1);
        
        drawBackground(g);
        gc.setClip(g, true);
        gc.drawSprite(g, 129, x, y, 3);
        
        int valueX = gc.listX + gc.getPanelWidth() - 5;
        int labelX = gc.listX + 5;
        int centerX = gc.getHalfWidth();
        
        gc.drawText(g, messageSlide, 2, centerX, gc.listY - 2, 17);
        
        int startY = gc.listY + (lineHeight << 1);
        
        TextBuffer valBuf = GameCanvas.acquireBuffer();
        for (int i = 0, curY = startY, iCount = entries.length; i < iCount; i++, curY += lineHeight) {
            gc.drawText(g, entries[i][0], font, labelX, curY, 20);
            
            switch (entries[i][0]) {
            case 72:
            case 154:
                if (entries[i][1] == -1) {
                    gc.appendText(valBuf, 78);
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

    /**
     * The state 14 screen: the scene with label 7 and the laid-out text.
     */
    private final void drawSelection(Graphics g) {
        GameCanvas gc = canvas;
        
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
            canvas.drawHint(g);
        }
    }

    /**
     * The pause item list: the highlighted item uses font 3 one pixel higher, and a cursor bar
     * marks its row.
     */
    private void drawItemList(Graphics g) {
        GameCanvas gc = canvas;
        short[] items = itemIds;
        
        gc.drawLabel(g, 23, gc.getHalfWidth(), gc.getHalfHeight(), 3);
        
        int font = gc.fontSize;
        int itemX = gc.listX + 4;
        int itemY = gc.listY;
        int arrowX = gc.listX;
        int arrowY = gc.listY - 2 + cursorY * GameCanvas.getLineHeight(font);
        int arrowWidth = gc.getPanelWidth() - 2;
        gc.drawCursorAt(g, arrowX, arrowY, arrowWidth);
        
        for (int i = 0; i < items.length; i++, itemY += GameCanvas.getLineHeight(font)) {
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

    /**
     * The options list: items 60, 61 and 62 also show an on or off symbol (65 or 66) for the input
     * toggle, vibration and sound.
     */
    private void drawActionList(Graphics g) {
        GameCanvas gc = canvas;
        short[] actions = actionIds;
        gc.drawSprite(g, 22, gc.getHalfWidth() - (gc.getPanelWidth() >> 1), gc.getHalfHeight() - (gc.getPanelHeight() >> 1), 3);
        
        int font = gc.fontSize;
        int labelX = gc.listX + 4;
        int indicatorX = labelX + gc.getTextWidth() - 8;
        int listStartY = gc.listY;
        int arrowX = gc.listX;
        int arrowY = listStartY - 2 + cursorY * GameCanvas.getLineHeight(font);
        int arrowWidth = gc.getPanelWidth() - 2;
        gc.drawCursorAt(g, arrowX, arrowY, arrowWidth);
        
        for (int i = 0, curY = listStartY; i < actions.length; i++, curY += GameCanvas.getLineHeight(font)) {
            short actionId = actions[i];
            int actionFont = font;
            int actionDy = 0;
            if (i == cursorY) {
                actionFont = 3;
                actionDy = -1;
            }
            gc.drawText(g, actionId, actionFont, labelX, curY + actionDy, 20);
            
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
        GameCanvas gc = canvas;
        gc.drawLabel(g, iconId, gc.getHalfWidth(), gc.getHalfHeight(), 3);
        GameCanvas.drawLayout(1, gc.getHalfWidth(), gc.listY, 17);
    }

    /**
     * Picks the result slot text ids for the level type and formats each value once from
     * gc.extraSlots; soft keys are sized to the number of slots.
     */
    private final void loadSlots() {
        GameCanvas gc = canvas;
        
        switch (canvas.getLevelType()) {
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
        
        // lives, ammo and gauge are decoded once from gc.extraSlots, and a value of zero or less
        // shows symbol 78. Each slot gets its own buffer, kept in slotValues at the same index as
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
                        gc.appendText(buffers[iterator], 78);
                    }
                    break;
                case 73:
                case 77:
                    if (ammo > 0) {
                        gc.formatTime(ammo, 1, buffers[iterator]);
                    } else {
                        gc.appendText(buffers[iterator], 78);
                    }
                    break;
                case 74:
                    if (gauge > 0) {
                        gc.setText(buffers[iterator], "");
                        gc.setTextColor(buffers[iterator], gauge);
                    } else {
                        gc.appendText(buffers[iterator], 78);
                    }
                    break;
                case 75:
                    if (ammo > 0) {
                        gc.formatInt(ammo, false, buffers[iterator]);
                    } else {
                        gc.appendText(buffers[iterator], 78);
                    }
                    break;
                case 76:
                    if (ammo > 0) {
                        gc.formatNumber(ammo, buffers[iterator]);
                    } else {
                        gc.appendText(buffers[iterator], 78);
                    }
                }
                iterator++;
            }
            
            slotValues = buffers;
        }
        
        if (sceneType == 8) {
            canvas.setSoftKeys(true, 160, 0, 1);
        } else { 
            canvas.setSoftKeys(true, 160, 3 + slotTypes.length, 1);
        }
    }

    /**
     * Scene type 8 draws a single banner while loading; other scenes draw the slot panel.
     */
    private final void drawMain(Graphics g) {
        if (sceneType == 8) {
            drawAltMain(g);
        } else {
            drawDetailPanel(g);
        }
    }

    private final void drawAltMain(Graphics g) {
        GameCanvas gc = canvas;
        
        int lineHeight = GameCanvas.getLineHeight(3) + 8;
        int x = gc.getHalfWidth() - 80;
        int y = gc.getHalfHeight() - (gc.getPanelHeight() >> 1);
        y -= HudRenderer.scaled(64, 0);
        
        // From loadStep 12 onward, the whole screen is filled with color 0 before the bar.
        if (loadStep >= 12) {
            HudRenderer.selectColor(g, 0);
            g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
        }
        
        HudRenderer.selectColor(g, 115);
        g.fillRect(x, y, 160, lineHeight);
        HudRenderer.selectColor(g, 114);
        g.fillRect(x, y, 160, 1);
        g.fillRect(x, y + lineHeight - 1, 159, 1);
        
        int rectX2 = x + 160;
        int rectY2 = y + lineHeight;
        GameCanvas.drawRect(g, x - 1, y - 1, rectX2 + 1, rectY2 + 1);
        
        gc.drawText(g, 34, 3, x + 80, y + 4, 17);
    }

    /**
     * Draws the pre-race panel: track icon, scene label and one row per result slot with its value
     * from loadSlots.
     */
    private final void drawDetailPanel(Graphics g) {
        GameCanvas gc = canvas;
        int font = gc.fontSize;
        int lineHeight = GameCanvas.getLineHeight(font);
        int panelX = gc.getHalfWidth() - 80;
        int panelY = gc.getHalfHeight() - (gc.getPanelHeight() >> 1);
        panelY -= HudRenderer.scaled(64, 0);
        
        if (loadStep >= 12) {
            HudRenderer.selectColor(g, 0);
            g.fillRect(0, 0, gc.getWidth(), gc.getHeight());
        }
        
        gc.drawSprite(g, 71, panelX, panelY, 3);
        
        int labelX = gc.listX + 5;
        int panelTopY = gc.listY;
        int valueX = gc.listX + gc.getPanelWidth() - 5;
        int centerX = gc.getHalfWidth();
        
        gc.drawText(g, gc.getIconId(gc.itemBase), 2, centerX, panelTopY - 2, 17);
        
        gc.drawText(g, GameCanvas.sceneLabel(sceneType), 2, centerX, panelTopY - 2 + GameCanvas.getLineHeight(2), 17);
        
        int startY = panelTopY + lineHeight + (lineHeight << 1);
        
        for (int i = 0, curY = startY, iCount = slotTypes.length; i < iCount; i++, curY += lineHeight) {
            gc.drawText(g, slotTypes[i], font, labelX, curY, 20);
            GameCanvas.drawTextFont(slotValues[i], font, valueX, curY, 24);
        }
    }

    private void initArrays() {
        itemIds = new short[] { 6, 22, 25, 24, 7, 14 };
        actionIds = new short[] { 60, 61, 62, 5 };
    }

    /**
     * Ignores input during fades. With the panel open, keys go to handleStateKey; otherwise action
     * bit 1 opens the panel from any state, and the rest goes by state.
     */
    public final void handleInput(int peek, int action) {
        if (canvas.isFadeActive()) {
            return;
        }
        
        if (phase != 0) {
            handleStateKey(peek, action);
            return;
        }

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
            // State 2 waits for a confirm key to start the race load.
            if (keyHit(peek, action, 4128, 8)) { 
                advanceState();
            }
            return;
        case 4:
        case 7:
        case 11:
            handleDialogueKeys(peek, action);
            return;
        case 5:
        case 6:
            // In scene type 8, checkHitCombo runs after whichever branch was taken, including
            // the one that opens the panel.
            if (action == 1) {

                setSubState(1);
            } else if (dragging) {

                handleKeys(peek, action);
            } else {

                handleKeyInput(peek, action);
            }
            if (sceneType == 8) {

                checkHitCombo(peek);
            }
            return;
            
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

    /**
     * Handles the pause panel. Up and down wrap: with six items, up from row 0 goes to row 5.
     */
    private void handleStateKey(int peek, int action) {
        GameCanvas gc = canvas;
        
        switch (phase) {
        case 1:
            if (keyHit(peek, action, 8196, 0)) { 
                
                cursorY = (cursorY + itemIds.length - 1) % itemIds.length;
            } else if (keyHit(peek, action, 16640, 0)) { 
                
                // The down keys are cleared from the canvas key state after moving.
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
                // Items 24 and 25 release every key, set pendingAction and open hint layer 3 or 2.
                case 24: { 
                    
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
                    
                        // Toggling item 60 on or off; items 61 and 62 flip vibration and sound,
                        // vibrating for 400 ms when vibration is toggled.
                        if (actionId == 60) {
                            MenuOptions input = gc.input;
                            if (!input.toggled) {
                                input.setToggle(true);
                                break;
                            }
                            
                            input.setToggle(false);
                        } else if (actionId == 61) {
                            GameCanvas.setVibrationEnabled(!GameCanvas.isVibrationEnabled());
                            gc.vibrate(400);
                        } else if (actionId == 62) {
                            GameCanvas.setSoundOn(!GameCanvas.isSoundOn());
                        }
                    }
                }
            }
            break;
        case 5:
            if (keyHit(peek, action, 4128, 128)) { 
            
                GameCanvas.setPendingScreen(0, 28);
            } else if (keyHit(peek, action, 0, 260)) { 
            
                setSubState(1);
            }
            break;
        case 6:
            if (keyHit(peek, action, 4128, 128)) { 
            
                GameCanvas.setPendingScreen(0, 29);
            } else if (keyHit(peek, action, 0, 260)) { 
        
                setSubState(1);
            }
            break;
        case 2:
            gc.handleSoftKey(peek);
            if (keyHit(peek, action, 0, 4)) { 
            
                // Leaving a hint layer reports the current curve tilt when pendingAction was set.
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

    /**
     * Scene types 0, 1, 2, 6 and 7 use the start lights and the slower panel slide-in.
     */
    private final boolean isStandardMode() {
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
     * The player always accelerates; the held key groups set steering, brake and the start of a
     * stun.
     */
    private void handleKeyInput(int peek, int action) {
        RaceCar car = player;
        car.setAccelerating(true);
        car.setBraking(false);
        steerInputFlags = 0;
        
        // testFlags only ANDs its two arguments, so passing the mask first gives the same result.
        // Bit 0 and bit 1 of steerInputFlags mark the two key groups.
        if (testFlags(32784, peek)) { 
            
            steerInputFlags |= 1;
        }
        if (testFlags(65600, peek)) { 
            
            steerInputFlags |= 2;
        }
        
        // A stun needs a boost above 20.0, the race running, no turbo and a slowTimer above 0.
        if (keyHit(peek, action, 8196, 0) && !finishing && boostCount > 1310720 && slowTimer > 0
                && state == 6 && !car.isStunned()) {
            car.setStunnedState(true);

            autoScroll = false;
            if (sceneType == 8 && mode == 7) {
                armed = true;
            }
        }
        
        if (testFlags(16640, peek)) {

            car.setBraking(true);
        }
        
        if (keyHit(peek, action, 4128, 0)) {
            onSpecialAction();
        }
    }

    /**
     * For each active car, tests the next three active cars in position order for contact and
     * handles hits. Flag-1 cars near the player also look for the cars blocking them, then every
     * car's transform and marker are updated.
     */
    private void resolveCollisions() {
    	GameCanvas gc = canvas;
		RaceCar[] objs = objects; 
		RaceCar car;
		int n = objs.length; 
		
		for (int i = 0, i_n = n; i < i_n; i++) { 
			if ((car = objs[i]).isActive()) { 
                
				if (!car.hasFlag(16)) { 
				    
                    // check up to three active cars ahead of this one, wrapping around the list
					for (int j_i = 0, checked = 0; checked < 3; j_i++) { 
                        
                        // The index wraps past the end of objects, and reaching the car itself
                        // ends the loop.
                        int j = i + j_i + 1;
                        if (j >= n) {
                            j -= n;
                        }
                        if (j == i) {
                            break;
                        }
                        
						if (objs[j].isActive()) { 
                            checked++;
                            
                            if (collidesWith(car, objs[j])) { 
                                
                                if (car.isPlayer() || objs[j].isPlayer())
                                {
                                    gc.notifyKeyDown(10);
                                    gc.vibrate(250);
                                }
                                
                                // A partner with flag 16 is handled as a wall and any other pair
                                // goes through resolveCollision. Both cars get onCollision
                                // either way.
                                if (objs[j].hasFlag(16)) { 
                                    
                                    collideWithWall(car, objs[j]); 
                                } else {
                                    resolveCollision(car, objs[j]); 
                                }
                                
                                car.onCollision(); 
                                objs[j].onCollision(); 
                            }
                            
                            if (car.isPlayer() && touches(car, objs[j])) { 
                                
                                collisionFlag = true; 
                            }
						}
					}

                    int closestLeft = 0; 
                    int closestRight = 0; 
                    
					if (car.hasFlag(1)) { 
                        
						// The search runs only while the car is less than 3.0 (196608) behind the player and at least
						// one rival slot is empty.
						if (car.distanceAhead() < 196608) {
							if(car.blockerA == null || car.blockerB == null) { 
                                
                                if (car.hasFlag(14)) { 
                                    
                                    if (car.heading == 0) { 
                                        
                                        // search forward until a left rival is found (or the whole list is scanned)
                                        for (int j_i = 0; !car.hasFlag(2) || car.blockerA == null; j_i++) {
        
                                            int j = i + j_i + 1;
                                            if (j >= n) {
                                                j -= n;
                                            }
                                            
                                            if(j == i) {
                                                break;
                                            }
                                            
        									if (objs[j].hasFlag(1)) {
        										int d = car.trackDistanceTo(objs[j]); 
        										int dy = Math.abs(objs[j].lateralGapTo(car)); 
                                                
        										// A candidate counts as blocking when it is between
        										// 0.9 behind and 6.4 ahead and within 0.8 sideways;
        										// the nearest one sideways is kept.
        										if (d > -58982 && d < 419430 && dy < 52428) { 
        											
        											if (car.hasFlag(12)) { 
        												
        												if (objs[j].hasFlag(12) || objs[j].isPlayer()) { 
        													
        													if (car.blockerA == null) {
        														car.setBlockerA(objs[j]);
                                                                closestLeft = dy;
        													} else if (dy < closestLeft) { 
        														car.setBlockerA(objs[j]);
                                                                closestLeft = dy;
        													}
        												} else if (objs[j].hasFlag(2)) { 
        												    
        													int h = Math.abs(car.lateralGapTo(objs[j])); 
                                                            
        													if (car.blockerB == null) { 
        														
        													    car.setBlockerB(objs[j]); 
                                                                closestRight = h;
        													} else if (h < closestRight) { 
        														
        														car.setBlockerB(objs[j]); 
                                                                closestRight = h;
        													}
        												}
        											} else if(objs[j].hasFlag(2)) { 
        												car.setBlockerA(objs[j]);
        											}
                                                }
        									}
                                        }
    								} else { 

                                        // search backward through up to three candidates
                                        for (int j_i = 0, found = 0; found < 3; j_i++) { 
                                            
                                            // In any other heading the scan walks backward and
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
                                            
									        if (objs[j].hasFlag(1)) { 
                                                found++;
                                                
									            int d = objs[j].trackDistanceTo(car); 
									            int dy = Math.abs(objs[j].lateralGapTo(car)); 
                                                
									            if (d > 0 && d < 419430 && dy < 52428) { 
                                                    
									                car.setBlockerA(objs[j]);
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
	                // flag-16 car always does. updateMarker runs for every active car.
	                if (!car.isPlayer()) { 
	                
	                    car.updateTransform();
                    }
                } else {
					car.updateTransform(); 
                }
                car.updateMarker();
            }
        }
    }

    /**
     * Collision test between two active cars.
     * @param car1 First car in the pair.
     * @param car2 Second car in the pair.
     * @return {@code true} if the two cars are colliding.
     */
    private boolean collidesWith(RaceCar car1, RaceCar car2)
    {
        // Cars that cannot be hit never collide.
        if (!car1.canBeHit() || !car2.canBeHit()) {
            return false;
        }
        // 196608 is 3.0; a car more than that behind the player never collides.
        if (car1.distanceAhead() > 196608 || car2.distanceAhead() > 196608) {
            return false;
        }
        // States 3 and 10 never collide with each other.
        if ((car1.type == 3 && car2.type == 10) ||
            (car2.type == 3 && car1.type == 10)) {
            return false;
        }
        int sd = car1.trackDistanceTo(car2);
        // The second car must be ahead by at most 0.9 (58982) and within 0.9 sideways before the
        // outline test.
        if (sd > 58982 || sd < 0) {
            return false;
        }
        int hd = car1.lateralGapTo(car2);
        if (Math.abs(hd) > 58982) {
            return false;
        }
        // Precise test on the outlines of both cars.
        buildQuad(car1, quadA);
        buildQuad(car2, quadB);
        return Rect.overlaps(quadA, quadB);
    }

    /**
     * Resolves a contact between two cars. A nose-to-tail hit exchanges speeds; a side hit starts
     * side maneuvers, pushes the player, separates the cars sideways and stops their sideways
     * motion.
     */
    private final void resolveCollision(RaceCar car1, RaceCar car2)
    {
        RaceCar player = this.player;

        int width1 = car1.boundingWidth();
        int length1 = car1.boundingLength();
        final int pos1 = car1.trackPos;
        final int lateral1 = car1.lateral;
        final int prevLateral1 = car1.prevLateral;

        int width2 = car2.boundingWidth();
        final int length2 = car2.boundingLength();
        final int pos2 = car2.trackPos;
        final int lateral2 = car2.lateral;
        final int prevLateral2 = car2.prevLateral;

        // Half the summed widths and lengths; the track gap takes the short way around the loop,
        // so on a track of 100.0 a gap of 90.0 becomes -10.0.
        int halfWidth = (width1 + width2) >> 1;
        int halfLength = (length1 + length2) >> 1;
        int lateralGap = prevLateral2 - prevLateral1;
        int trackLen = track.trackLength;
        int trackGap = pos2 - pos1;
        // Wrap trackGap on the looped track: use the shortest path around the loop.
        if (Math.abs(trackGap) > (trackLen >> 1)) {
            if (trackGap > 0) trackGap -= trackLen;
            else trackGap += trackLen;
        }

        boolean playerInvolved = (car1 == player || car2 == player);

        car1.setColliding(true);
        car2.setColliding(true);

        if (playerInvolved) {
            playerCollided = true;
        }

        // The strike path returns early, so it never resets steerRate and never separates the
        // cars sideways.
        if (Math.abs(lateralGap) < halfWidth && Math.abs(trackGap) > halfLength) {
            applyStrikeSides(car1, car2);
            applyBounce(car1, car2);
            return;
        }

        resolveSideBounce(car1, car2);

        computeSpinBias(car1, car2);

        // Separate the cars sideways; the player (or the car nearer to the
        // player) keeps its lateral position and the other one is moved.
        int margin1 = width1 >> 1;
        int margin2 = width2 >> 1;

        // goHigher is true exactly when the car that stays has the smaller lateral. Between two
        // other cars, the one closer to the player's lateral stays; on a tie car2 stays.
        if (lateral1 < lateral2) {
            if (car1 == player) {
                separateLaterally(car1, lateral1, margin1, car2, margin2, true);
            } else if (car2 == player) {
                separateLaterally(car2, lateral2, margin2, car1, margin1, false);
            } else {
                int playerLateral = player.lateral;
                int dist1 = Math.abs(playerLateral - lateral1);
                int dist2 = Math.abs(playerLateral - lateral2);
                if (dist1 < dist2) {
                    separateLaterally(car1, lateral1, margin1, car2, margin2, true);
                } else {
                    separateLaterally(car2, lateral2, margin2, car1, margin1, false);
                }
            }
        } else {
            if (car1 == player) {
                separateLaterally(car1, lateral1, margin1, car2, margin2, false);
            } else if (car2 == player) {
                separateLaterally(car2, lateral2, margin2, car1, margin1, true);
            } else {
                int playerLateral = player.lateral;
                int dist1 = Math.abs(playerLateral - lateral1);
                int dist2 = Math.abs(playerLateral - lateral2);
                if (dist1 < dist2) {
                    separateLaterally(car1, lateral1, margin1, car2, margin2, false);
                } else {
                    separateLaterally(car2, lateral2, margin2, car1, margin1, true);
                }
            }
        }

        car1.lateralSpeed = 0;
        car2.lateralSpeed = 0;
    }

    /**
     * Moves the second car's lateral position away from the first car's.
     * @param aDist Lateral position of the car that stays.
     * @param aHalf Half width of the car that stays.
     * @param bHalf Half width of the car that is moved.
     * @param goHigher When true the moved car is placed at a higher
     *   lateral value; otherwise at a lower one.
     */
    private static void separateLaterally(
        RaceCar car1, int aDist, int aHalf,
        RaceCar car2, int bHalf,
        boolean goHigher)
        {
        // With the staying car at 0.2, half widths 0.3 and 0.25 and goHigher set, the moved car
        // goes to 0.75, which becomes its lower limit while 0.2 becomes the staying car's upper
        // limit.
        int separation = bHalf + aHalf;

        int result;

        if (goHigher) {
            result = aDist + separation;
        } else {
            result = aDist - separation;
        }

        if (goHigher) {
            car1.maxLateral = aDist;
            car2.minLateral = result;
        } else {
            car1.minLateral = aDist;
            car2.maxLateral = result;
        }
        car2.lateral = result;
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
                if (RaceCar.oppositeHeading(car1, car2)) {
                    shake = speedA + speedB;
                } else {
                    shake = speedA - speedB;
                }
                // The shake grows with the closing speed times about 0.133 (8738), up to 1.0.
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

            // The flagged car keeps 0.8 of the other car's speed, negated for opposite headings or
            // plus 0.3 of the obstacle's, and the other car gets 0.55. The sideways push is 2.2
            // times 0.16 of that speed.
            int residual = MathUtil.mul(ospeed, 52428);
            int obstacleSpeed = MathUtil.mul(ospeed, 36044);

            int cruiserSpeed = RaceCar.oppositeHeading(cruiser, obstacle)
                ? -residual
                : residual + MathUtil.mul(obstacleSpeed, 19660);

            int h1 = cruiser.lateral, h2 = obstacle.lateral;
            int vx = MathUtil.mul(
                144179,
                MathUtil.mul(ospeed, 10485)
            );
            if (h1 > h2) {
                cruiser.lateralImpulse = vx;
            } else {
                cruiser.lateralImpulse = -vx;
            }
            if (car1 == cruiser) {
                speedA = cruiserSpeed;
                speedB = obstacleSpeed;
            } else {
                speedA = obstacleSpeed;
                speedB = cruiserSpeed;
            }
        }
        else if (RaceCar.oppositeHeading(car1, car2)) {
            if (car2 == this.player) {
                return;
            }
            // Head-on: the first car keeps 0.3 of its speed and the second takes the first car's
            // speed negated.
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
            // Rear-end: the first car drops to 0.9 of the second's speed, and the second gains
            // 0.05 of the first's.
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
                int h1 = car1.lateral;
                int h2 = car2.lateral;
                int hDiff = Math.abs(h1 - h2);
                // The push reaches its full 3.3 when the laterals differ by 0.3 or more.
                int expTurn = MathUtil.div(hDiff, 19660);
                expTurn = Math.min(expTurn, ONE);
                if (h1 > h2) {
                    car2.lateralImpulse = -MathUtil.mul(216268, expTurn);
                } else {
                    car2.lateralImpulse = MathUtil.mul(216268, expTurn);
                }
            }
        }
        car1.speed = speedA;
        car2.speed = speedB;

        // The second car is placed just ahead of the first, its footprint plus 0.1, so the pair
        // does not collide again next frame.
        car2.setTrackPosition(car1.trackPosition() + car1.footprintLength() + 6553);
    }

    /**
     * Checks whether hitting the given car ends the player's run.
     * @param car The car the player hit.
     * @return true if the result is to be shown.
     */
    private final boolean isSpecialTarget(RaceCar car)
    {
        // Hits on a drifting player, on a heading-1 car above 7.5, or on a type 10 car above 6.25
        // end the run; types 8 and 9 and states 6 and 7 never do.
        if (car.type == 8 || car.type == 9) return false;

        if (car.state == 6 || car.state == 7) {
            return false;
        }

        if (dragging) return true;

        if (car.heading == 1) {
            if (player.speed > 491520) {
                return true;
            }
        }

        if (car.type == 10) {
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
        int h1 = car1.lateral;
        int h2 = car2.lateral;

        RaceCar player = this.player;
        if (car1 == player || car2 == player) {
            if ((car1.hasFlag(4)
                    || car2.hasFlag(4))) {
                RaceCar other = (car1 == player) ? car2 : car1;
                int playerSpeed = player.speed;
                int bias;
                // Push strength 1.5, or 1.8 against a flag-4 car that carries flag 16777216,
                // applied only above speed 1.875.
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
                        sideImpulse = bias;
                    } else {
                        sideImpulse = -bias;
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
        if (!car1.canBeHit() || !car2.canBeHit()) return false;
        int sd = car1.trackDistanceTo(car2);
        if (sd > 58982 || sd < 0) return false;
        int hd = car1.lateralGapTo(car2);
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
        int h1 = car1.lateral, h2 = car2.lateral;
        int codeA, codeB;
        int sideA, sideB;
        // Head-on, the first car gets maneuver 6 (11 for flag-4 cars) and the second 6, or 5 with
        // a 40 percent chance. Type 10 cars choose their side from their heading. Same-direction
        // hits give 6 and 7 on opposite sides.
        if (RaceCar.oppositeHeading(car1, car2)) {
            codeA = 6;
            if (canvas.randomPercent() < 40) {
                codeB = 5;
            } else {
                codeB = 6;
            }
            sideA = (h2 > h1) ? 1 : 0;
            if (car2.type == 10) {
                if (car2.heading == 2) {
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
            sideA = (h2 < h1) ? 1 : 0;
            sideB = sideA == 0 ? 1 : 0;
        }
        if ((car1.hasFlag(8388608) || car2.hasFlag(8388608))) {
            if (car1.hasFlag(8388608)) {
                pushApart(car1, car2);
                codeA = -1;
            }
            if (car2.hasFlag(8388608)) {
                pushApart(car2, car1);
                codeB = -1;
            }
        }
        if (codeA != -1) car1.hit(codeA, sideA);
        if (codeB != -1) car2.hit(codeB, sideB);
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
        final int curve = car1.curvature();
        int lateral1 = car1.lateral, lateral2 = car2.lateral;
        int lateralSpeed1 = car1.lateralSpeed, lateralSpeed2 = car2.lateralSpeed;
        final int lateralSpeedSum = Math.abs(lateralSpeed1) + Math.abs(lateralSpeed2);

        // "higher" is the car with the smaller lateral.
        RaceCar higher, lower;
        if (lateral1 > lateral2) { higher = car2; lower = car1; }
        else        { higher = car1; lower = car2; }
        RaceCar inv = null;
        if (curve > 0) inv = higher;
        else if (curve < 0) inv = lower;

        // Strength level 0, 1 or 2; the car that moves sideways faster gets one less.
        int strength = lateralSpeedSum < 65536 ? 0 : (lateralSpeedSum < 131072 ? 1 : 2);
        int codeA = strength;
        int codeB = strength;
        if (Math.abs(lateralSpeed1) > Math.abs(lateralSpeed2)) {
            codeA -= 1;
        } else if (Math.abs(lateralSpeed2) > Math.abs(lateralSpeed1)) {
            codeB -= 1;
        }
        // The car on the inside of the curve gets level 2 with 40 percent chance when faster than
        // 5.0 and below level 2.
        if (inv != null) {
            int chance = canvas.randomPercent();
            if (chance < 40 && inv.speed > 327680 && strength < 2) {
                if (car1 == inv) {
                    codeA = 2;
                } else {
                    codeB = 2;
                }
            }
        }

        if (car1.hasFlag(8388608)) {
            pushApart(car1, car2);
            return;
        }
        if (car2.hasFlag(8388608)) {
            pushApart(car2, car1);
            return;
        }

        // On equal laterals car1 counts as higher and gets side 1.
        int side1 = (car1 == higher) ? 1 : 0;
        int side2   = 1 - side1;
        if (codeA != -1) car1.hit(codeA, side1);
        if (codeB != -1) car2.hit(codeB, side2);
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
        // The push is up to 3.5, scaled by the closing speed over 9.375: a closing speed of 4.6875
        // gives 1.75. Equal laterals leave the previous sway speed.
        int amt = 229376;
        int h1 = car1.lateral, h2 = car2.lateral;
        int spd = car2.speed;
        if (!RaceCar.oppositeHeading(car1, car2)) spd -= car1.speed;
        int clipped = Math.min(spd, 614400);
        int rate = MathUtil.div(clipped, 614400);
        int push = MathUtil.mul(amt, rate);

        if (h1 > h2) {
            car1.swaySpeed = -push;
        } else if (h1 < h2) {
            car1.swaySpeed = push;
        }
        int bb = MathUtil.sign(car1.yawOffset());
        if (bb < 0) {
        }
        car1.hit(0, 0);
    }

    /**
     * Slows both cars by the grip of the second car's state.
     * @param car1 One of the two colliding cars.
     * @param car2 The other car.
     */
    private void collideWithWall(RaceCar car1, RaceCar car2)
    {
        car1.setColliding(true);
        car2.setColliding(true);
        int bf = canvas.getGrip(car2.type);
        int carRate = 65536 - bf;
        final RaceCar player = this.player;
        if (car1 == player) setShake(bf);
        // The first car keeps speed times 1.0 minus the grip, and the second gets 1.1 of that; a
        // grip above 0.5 also starts maneuver 6 on the first car.
        int newCar = Math.max(0, MathUtil.mul(car1.speed, carRate));
        int newBar = Math.max(0, MathUtil.mul(newCar, 72089)); // 1.1
        car1.speed = newCar;
        car2.speed = newBar;
        if (bf > 32768) car1.hit(6, 1);
        car2.crash(1);
        if (car1 == player && sceneType == 4) {
            addSmashPoints(car2.type);
        }
    }

    /**
     * Adds the points for a smashed car of the given type to the smash counters and
     * schedules the transition.
     * @param carType The smashed car's type.
     */
    public final void addSmashPoints(int carType)
    {
        int points = canvas.getScore(carType);
        smashCount++;
        // smashPoints is a short; the compound += narrows silently, so totals past 32767 wrap.
        smashPoints += points;
        scheduleTransition(points, 1);
        canvas.formatNumber(smashPoints, smashPointsText);
        flags = 1530;
    }

    /**
     * Computes the viewport, HUD layout, and panel metrics.
     */
    private void initViewport()
    {
        // The 3D view spans the full width and the height less an 18-pixel strip for the
        // separator; cameraAspect is their ratio in 16.16.
        originX = 0;
        originY = 0;
        viewWidth = ((Displayable)canvas).getWidth();
        clipH = ((Displayable)canvas).getHeight() - 18;
        cameraAspect = MathUtil.div(viewWidth,
            clipH);
        viewCenterX = originX + (viewWidth >> 1);
        viewHeight = clipH;
        layoutHud();
        timeStamp = HudRenderer.getMetricY(64, 0) << 1;
        GameCanvas.setWidthOverride(394758);
    }

    /**
     * Recomputes fixed-position HUD panel coordinates based on screen canvas.
     */
    private final void layoutHud()
    {
        // The three status panels share the bottom-right anchor; outside scene type 8 they start
        // offset by their widths and the dial by -45 pixels, and updateTimers slides them in.
        int w = ((Displayable)canvas).getWidth();
        int h = ((Displayable)canvas).getHeight();
        // Bottom panel.
        rectBottom[2] = HudRenderer.getSpriteWidth(59, 0);
        rectBottom[3] = HudRenderer.getMetricY(59, 0);
        rectBottom[0] = w;
        rectBottom[1] = h - rectBottom[3];
        centerPos[2] = HudRenderer.getSpriteWidth(53, 0);
        centerPos[3] = HudRenderer.getMetricY(53, 0);
        centerPos[0] = rectBottom[0];
        centerPos[1] = rectBottom[1];
        leftPos[2] = HudRenderer.getSpriteWidth(58, 0);
        leftPos[3] = HudRenderer.getMetricY(58, 0);
        leftPos[0] = rectBottom[0];
        leftPos[1] = rectBottom[1];
        if (sceneType != 8) {
            pitchAngle = this.rectBottom[2] + this.leftPos[2] << 16;
            cameraShake = -2949120;
        }
        // Two metric points of sprite 59 give the needle pivot and the speed text offset.
        HudRenderer.readMetrics(lanePoints, 59, 0, 0);
        needleX = lanePoints[0];
        needleY = lanePoints[1];
        HudRenderer.readMetrics(lanePoints, 59, 0, 1);
        iconOffsetX = lanePoints[0];
        iconOffsetY = lanePoints[1];
        driftBarX = viewWidth >> 1;
        turboBarX = viewWidth >> 1;
        hudMargin = 6;
        hudBottom = h - GameCanvas.getLineHeight(1) - 2;
        hudRight = HudRenderer.getSpriteWidth(51, 0) + HudRenderer.getSpriteWidth(40, 0) + 2;
        hud = HudRenderer.createHud();
        hud.play(54, true, true);
    }

    /**
     * OR-sets the given mask into the dirty accumulator.
     */
    private final void setFlag(int mask)
    {
        // Mask -1 becomes every bit except 256 and 512 (cleared by 0xFFFFFCFF), unless
        // displayFlags restores one; with displayFlags 256 only bit 512 stays clear.
        if (mask == -1) {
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
                    // Standard scenes slide the status panel in at 70 pixels per second during the
                    // lights and the dial at 30 after them; other scenes use 230 and 120 during
                    // the race.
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
        // The boost HUD animation plays while countdown runs, only if slowTimer is above 0.
        if (slowTimer > 0 && countdown > 0) {
            setFlag(2);
            hud.update(delta);
            countdown -= delta;
            if (countdown <= 0) {
                clearFlag(2);
            }
        }
        // The counters (525056 holds 512 and 524288) are drawn only while the race runs with no
        // panel open.
        if (!((state == 6) && phase == 0)) {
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
            setFlag(262304);
            int highContainment = (slowTimer > 0) ? 1 : 0;
            if (highContainment != 0) {
                setFlag(1024);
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
        // Clears bits 2048, 4096, 8192, 16384, 32768 and 65536 before recomputing them below.
        clearFlag(0x1B800);
        if (!crashed) {
            if (flashTimer >= 0) setFlag(2048);
            if (turboCooldown >= 0) setFlag(4096);
        }
        if (bonusTimer > 0
            && lapBannerTimer <= 0) {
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
        if (lapBannerTimer > 0) {
            drawCounterBox(g);
        }
        if (hasFlag(262144)) {
            canvas.paintOverlay(g);
        }
        stateFlags = 0;
    }

   /**
    * Draws the lap banner: the top box shows the lap number or the last lap label, the bottom one
    * the last lap time. Both boxes are at least 80 pixels wide and centred on counterBoxY.
    */
   private final void drawCounterBox(Graphics g) {
      GameCanvas canvas = this.canvas;
      RaceCar p = this.player;
      TextBuffer topLine = GameCanvas.acquireBuffer();
      TextBuffer bottomLine = GameCanvas.acquireBuffer();
      TextBuffer timeBuf = GameCanvas.acquireBuffer();
      canvas.formatTime(this.lastLapTime, 1, timeBuf);
      // This is the lap to display. Equal to lapCount shows symbol 70 alone; beyond lapCount shows
      // symbol 84 in place of a number.
      int lapNow = p.lap + 1;
      if (lapNow == this.lapCount) {
         canvas.appendText(topLine, 70);
      } else {
         canvas.appendText(topLine, 86);
         GameCanvas.appendText(topLine, " ");
         if (lapNow < this.lapCount) {
            canvas.appendNumber(topLine, lapNow);
         } else {
            canvas.appendText(topLine, 84);
         }
      }

      canvas.appendText(bottomLine, 68);
      GameCanvas.appendBuffer(bottomLine, timeBuf);
      int anchorY = counterBoxY;
      int h = GameCanvas.getLineHeight(1);
      int topW = GameCanvas.measure(topLine, 1);
      int botW = GameCanvas.measure(bottomLine, 1);
      int contentW = (topW > botW ? topW : botW) + 12;
      int boxH = h + 2;
      int boxW = 80 > contentW ? 80 : contentW;
      int totalH = boxH + 1 + boxH;
      int cx = (((Displayable)canvas).getWidth() - boxW >> 1);
      // The box pair is centred vertically on the static counterBoxY.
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

   /**
    * Black strip below the 3D view with a line in color 103 and two lines in color 88 at its top.
    */
   private final void drawSeparator(Graphics g) {
      HudRenderer.selectColor(g, 0);
      g.fillRect(0, originY + clipH, ((Displayable)this.canvas).getWidth(), 18);
      HudRenderer.selectColor(g, 103);
      g.drawLine(0, originY + clipH, ((Displayable)this.canvas).getWidth(), originY + clipH);
      HudRenderer.selectColor(g, 88);
      g.drawLine(0, originY + clipH + 1, ((Displayable)this.canvas).getWidth(), originY + clipH + 1);
      g.drawLine(0, originY + clipH + 2, ((Displayable)this.canvas).getWidth(), originY + clipH + 2);
   }

   private final void drawPageNumber(Graphics g) {
      GameCanvas canvas = this.canvas;
      int cur = this.player.lap;
      // When lap is -1, cur + 1 is 0, which also passes the next test and would show 0, so
      // this branch must come first to show 1. Past lapCount the value is left as lap, e.g.
      // lapCount 3 and lap 3 give "3/3".
      if (cur + 1 == 0) {
         cur = 1;
      } else if (cur + 1 <= this.lapCount) {
         cur++;
      }

      TextBuffer buf = GameCanvas.acquireBuffer();
      GameCanvas.appendText(buf, " ");
      canvas.appendNumber(buf, cur);
      GameCanvas.appendText(buf, "/");
      canvas.appendNumber(buf, this.lapCount);
      int labelW = canvas.measureText(86, 1);
      int px;
      int py;
      if (this.sceneType == 2) {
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

   /**
    * The dial slides with cameraShake; the minimap is drawn inside it with a 2-pixel margin.
    */
   private final void drawDial(Graphics g) {
      int rx = this.cameraShake >> 16;
      HudRenderer.selectColor(g, 108);
      g.fillArc(rx, 0, 45, 45, 0, 360);
      HudRenderer.selectColor(g, 107);
      g.drawArc(rx, 0, 44, 44, 0, 360);
      this.drawMinimap(g, rx + 2, 2, 41, 41);
   }

   private final void drawTimerIcon(Graphics g) {
      int tx = this.centerPos[0] + (this.pitchAngle >> 16);
      HudRenderer.drawSprite(g, 53, 0, tx, this.centerPos[1]);
   }

   /**
    * Standing 0 shows as 1, out of every car in standings.
    */
   private final void drawLevelCounter(Graphics g) {
      GameCanvas canvas = this.canvas;
      // Shows standing + 1 out of the number of cars in standings.
      int lv = this.player.standing + 1;
      int total = this.standings.length;
      TextBuffer buf = GameCanvas.acquireBuffer();
      GameCanvas.appendText(buf, " ");
      canvas.appendNumber(buf, lv);
      GameCanvas.appendText(buf, "/");
      canvas.appendNumber(buf, total);
      int labelW = canvas.measureText(87, 1);
      canvas.drawText(g, 87, 1, hudMargin, hudBottom, 20);
      GameCanvas.drawTextFont(buf, 1, hudMargin + labelW, hudBottom, 20);
      GameCanvas.releaseBuffer(buf);
   }

   /**
    * Shows the sequence step out of 7.
    */
   private final void drawStageCounter(Graphics g) {
      GameCanvas canvas = this.canvas;
      TextBuffer buf = GameCanvas.acquireBuffer();
      canvas.appendText(buf, 34);
      buf.append(" ");
      canvas.appendNumber(buf, this.mode);
      buf.append("/");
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
         // The needle measures the speed above the current gear's floor, scaled by its span, up to
         // 1.1.
         if ((playerSpd = this.player.speed) > this.gearTable[this.player.gear]) {
            spd = MathUtil.mul(playerSpd - this.gearTable[this.player.gear], this.gearScale[this.player.gear]);
         }

         if (spd > 72089) {
            spd = 72089;
         }

         int animAngle = baseAngle + MathUtil.mul(angleStep, spd);
         int sinVal = MathUtil.sin(animAngle);
         int cosVal = MathUtil.cos(animAngle);
         int px = MathUtil.mul(sinVal, needleLength) + 32768 >> 16;
         int py = MathUtil.mul(cosVal, needleLength) + 32768 >> 16;
         HudRenderer.selectColor(g, 81);
         // The needle's pivot is offset from the icon position by the statics needleX and
         // needleY.
         int ox = cx + needleX;
         int oy = cy + needleY;
         g.drawLine(ox, oy, ox + px, oy + py);
      }

      if (this.hasFlag(64)) {
         HudRenderer.drawSprite(g, 60, 0, cx, cy);
      }

      if (this.hasFlag(128)) {
         TextBuffer spdBuf = GameCanvas.acquireBuffer();
         // speed >> 12 shows the 16.16 speed times 16, so 5.0 shows 80.
         this.canvas.appendNumber(spdBuf, this.player.speed >> 12);
         GameCanvas.drawTextFont(spdBuf, 5, cx + iconOffsetX, cy + iconOffsetY, 24);
         GameCanvas.releaseBuffer(spdBuf);
      }

      if (this.hasFlag(1024)) {
         int meter;
         if ((meter = (MathUtil.mul(655360, Math.min(this.boostCount, 6553600)) >> 16) - 1) >= 0) {
            HudRenderer.drawSprite(g, 39, meter, cx, cy);
         }
      }
   }

   private final void drawPauseIcon(Graphics g) {
      int px = this.leftPos[0] + (this.pitchAngle >> 16);
      // Frame 0 shows while the track curves without turbo, frame 1 otherwise.
      if (!this.finishing && this.player.curvature() != 0) {
         HudRenderer.drawSprite(g, 58, 0, px, this.leftPos[1]);
      } else {
         HudRenderer.drawSprite(g, 58, 1, px, this.leftPos[1]);
      }
   }

   /**
    * Scene type 4 panel at the top right: the track number on the first row and the smash points
    * below, with the frame in color 81 while a recent smash is highlighted.
    */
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
      if (this.flags > 0 && (this.flags & 255) > 100) {
         HudRenderer.selectColor(g, 81);
      } else {
         HudRenderer.selectColor(g, 122);
      }

      g.drawRect(leftX - 1, 0, boxW + 1, barHeight + boxH);
      g.fillRect(leftX - 1, barHeight - 1, boxW + 1, 1);
      g.fillRect(iconX - 1, barHeight, 1, boxH);
      HudRenderer.selectColor(g, 0);
      g.fillRect(iconX, barHeight, barX, boxH);
      TextBuffer buf = GameCanvas.acquireBuffer();
      canvas.drawText(g, 88, 1, barW, 2, 24);
      canvas.formatNumber(canvas.getTrackNumber(), buf);
      GameCanvas.drawTextFont(buf, 1, rightX, 2, 24);
      canvas.drawText(g, 89, 0, barW, lineTwoY, 24);
      GameCanvas.drawTextFont(this.smashPointsText, 0, rightX, lineTwoY, 24);
      GameCanvas.releaseBuffer(buf);
   }

   /**
    * Scene type 6 panel: the two cars' icons swap sides by who leads, with the fixed 50 limit and
    * the current gap in the same units below it.
    */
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
      boolean left = (scaled = this.actors[1].distanceAhead()) > 0;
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
      canvas.appendChar(buf, 247);
      GameCanvas.drawTextFont(buf, 1, barTextX, 2, 24);
      canvas.formatInt(MathUtil.mul(scaled, 71670) >> 16, false, buf);
      GameCanvas.appendText(buf, " ");
      canvas.appendChar(buf, 247);
      GameCanvas.drawTextFont(buf, 0, barTextX, lineTwoY, 24);
      GameCanvas.releaseBuffer(buf);
   }

   /**
    * Scene type 2 list: one row per car, the rows at and beyond activeSlots drawn empty and the
    * player's row marked with sprite 52 and a frame.
    */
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
      RaceCar[] list = this.standings;
      int count = list.length;

      for(int i = 0; i < count; i++) {
         int rowY = listY + i * (itemH + 1);
         int leftIcon;
         int rightIcon;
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

            // Rows list the cars in reverse order, so row 0 shows the last entry of standings.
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
            g.drawRect(midX - iconW, rowY, iconW - 1, itemH - 1);
         }

         HudRenderer.selectColor(g, 122);
         g.fillRect(leftX, rowY + itemH, boxW, 1);
      }

      g.fillRect(leftX - 1, listY, 1, count * (itemH + 1));
      g.fillRect(midX, listY, 1, count * (itemH + 1));
      g.fillRect(rightX, listY, 1, count * (itemH + 1));
      g.drawRect(leftX - 1, 0, boxW + 1, rowH + 1);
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
         // The last targetsHit rows are drawn empty. If targetsHit is at least total, every row is
         // empty.
         if (i >= total - this.targetsHit) {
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
      canvas.formatTime(this.timeLeft, 1, buf);
      GameCanvas.drawTextFont(buf, 1, listX, 2, 24);
      GameCanvas.releaseBuffer(buf);
   }

   /**
    * Total of the recorded gate speeds.
    */
   private final int sumPoints() {
      int result = 0;

      for(int i = this.linkIndices.length - 1; i >= 0; --i) {
         result += this.linkStates[i];
      }

      return result;
   }

   /**
    * Scene type 5 panel: one box per gate, filled once sampled. The first empty box may be
    * highlighted depending on the nearest type 39 car, and the footer shows the sum of the
    * samples.
    */
   private final void drawHistogram(Graphics g) {
      GameCanvas canvas = this.canvas;
      int[] tmp = this.histogramData;
      int barCount = tmp.length;
      int lineH = GameCanvas.getLineHeight(1) - 1;
      int padding = 1;
      int rowH = lineH + 2;
      int totalH = padding + rowH + padding + 11 + padding + rowH + padding;
      int stripY = padding + rowH + padding;
      int footerY = stripY + 11 + padding;
      int barW = barCount * 10 - 1;
      int boxW = barW + 2 + 2;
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
      canvas.appendNumber(buf, canvas.getTrackNumber());
      GameCanvas.drawTextFont(buf, 1, boxX + boxW - padding - padding, 2, 24);
      GameCanvas.releaseBuffer(buf);
      int bx = boxX + (boxW - barW >> 1);
      int by = stripY + 1;
      HudRenderer.selectColor(g, 124);
      g.fillRect(bx - 1, stripY, barW + 2, 11);
      int fillIndex = this.findNearestDelta();
      int fillRatio;
      // Integer.MAX_VALUE means no type 39 car was found.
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
      g.fillRect(boxX + padding, footerY, boxW - padding * 2, rowH);
      canvas.drawText(g, 90, 1, boxX + padding + padding, footerY + padding, 20);
      TextBuffer buf2 = GameCanvas.acquireBuffer();
      canvas.appendNumber(buf2, total);
      GameCanvas.drawTextFont(buf2, 1, boxX + boxW - padding - padding, footerY + padding, 24);
      GameCanvas.releaseBuffer(buf2);
   }

   /**
    * State 0 draws an empty box, 1 a filled one and 2 a highlighted one.
    */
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

   /**
    * Returns minus the distanceAhead of the nearest active type 39 car, or Integer.MAX_VALUE when
    * there is none.
    */
   private final int findNearestDelta() {
      int nearestDelta = Integer.MAX_VALUE;
      RaceCar[] cars = this.actors;

      for(int i = 0; i < cars.length; i++) {
         RaceCar car;
         if ((car = cars[i]).isActive()) {
            if (car.type == 39) {
               int delta = -car.distanceAhead();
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
      if (this.bonusTimer < 0) {
         this.bonusTimer = 0;
      }

   }

   /**
    * Centred box at y 65, at least 90 pixels wide, sized to headText.
    */
   private final void drawMessageBox(Graphics g) {
      Displayable canvas = this.canvas;
      TextBuffer buf = this.headText;
      int lineH = GameCanvas.getLineHeight(1);
      int litemH = GameCanvas.measure(buf, 1);
      int boxW = litemH + 12;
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
    * A score of the same kind as the one showing adds to it, so two drift ticks of 20 show 40; a
    * new kind replaces it.
    */
   private final void scheduleTransition(int amount, int kind) {
      if (kind != this.pickupMode) {
         this.startTransition(amount, kind);
      } else {
         this.startTransition(this.powerupValue + amount, kind);
      }

   }

   /**
    * Starts the floating text at y 75.0, held for 300 ms before it drifts.
    */
   private final void startTransition(int value, int kind) {
      this.powerupValue = value;
      this.pickupMode = kind;
      this.powerupMeter = 4915200;
      this.pendingEvent = 1;
      this.eventTimer = 300;
   }

   /**
    * Sends the showing text into its falling phase for 400 ms and restarts its fall speed.
    */
   private final void finishTransition() {
      if (this.pendingEvent != 0) {
         this.pendingEvent = 3;
         this.eventTimer = 400;
         this.powerupAccum = 0;
      }
   }

    /**
     * Phase 1 holds, phase 2 rises 40.0 pixels per second for 1500 ms, phase 3 falls with an
     * acceleration of 400.0 for 400 ms; phases 2 and 3 end the text.
     */
    private void tickPowerup(int ticks) {
        eventTimer -= ticks;
        switch (pendingEvent) {
            case 2:
                powerupMeter -= MathUtil.mul(0x280000, ticks << 6);
                break;
            case 3:
                powerupAccum += MathUtil.mul(0x1900000, ticks << 6);
                powerupMeter += MathUtil.mul(powerupAccum, ticks << 6);
                break;
        }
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

    /**
     * Style 0 shows the number, style 2 shows it with a plus sign, style 1 shows a tail of text
     * 239 chosen by powerupValue.
     */
    private void drawPowerupHud(Graphics graphics) {
        GameCanvas screen = this.canvas;
        TextBuffer buf = GameCanvas.acquireBuffer();
        TextBuffer shown = null;
        switch (pickupMode) {
            case 0:
                screen.appendNumber(buf, powerupValue);
                shown = buf;
                break;
            case 1:
                screen.appendText(buf, 239);
                shown = buf.tail(powerupValue);
                break;
            case 2:
                screen.appendText(buf, "+");
                screen.appendNumber(buf, powerupValue);
                shown = buf;
                break;
        }
        GameCanvas.drawTextFont(shown, 4, ((Displayable) screen).getWidth() >> 1, powerupMeter >> 16, 17);
        GameCanvas.releaseBuffer(buf);
    }

    // Builds the minimap: the track outline plus crosswise marker lines.
    private void buildTrackModels() {
        // Only point-to-point tracks get the third part, the finish marker.
        int extra = (levelOptions & 2) != 0? 1 : 0;
        short[][] parts = new short[extra != 0? 3 : 2][];
        int[] colors = new int[extra != 0? 3 : 2];
        NavGrid track = this.track;
        int[] points = lanePoints;
        int[] dirs = laneDirs;
        parts[0] = new short[(track.pointCount + (extra != 0? 0 : 1)) << 1];
        colors[0] = 3487029;
        int i = 0;

        int idx = 0;
        for (; idx < track.pointCount; idx++) {
            track.samplePoint(track.getPoint(idx), points, null, null);
            // Points are stored as whole units in shorts, using x and z of each nav point.
            parts[0][i + 0] = (short)(points[0] >> 16);
            parts[0][i + 1] = (short)(points[2] >> 16);
            i += 2;
        }

        // A loop track closes its outline by repeating the first point.
        if (extra == 0) {
            parts[0][i + 0] = parts[0][0];
            parts[0][i + 1] = parts[0][1];
        }

        // The marker at startLinePos is the unit direction turned 90° in x/z and scaled by 3.5, giving
        // a 7-unit line across the track.
        parts[1] = new short[4];
        colors[1] = 0xffffff;
        track.samplePoint(startLinePos, points, dirs, null);
        MathUtil.normalize(dirs);
        idx = 0;
        parts[1][idx++] = (short)(points[0] + MathUtil.mul(dirs[2], -229376) >> 16);
        parts[1][idx++] = (short)(points[2] - MathUtil.mul(dirs[0], -229376) >> 16);
        parts[1][idx++] = (short)(points[0] + MathUtil.mul(dirs[2], 229376) >> 16);
        parts[1][idx++] = (short)(points[2] - MathUtil.mul(dirs[0], 229376) >> 16);

        if (extra != 0) {
            parts[2] = new short[4];
            colors[2] = 0xffffff;
            track.samplePoint(finishLinePos, points, dirs, null);
            MathUtil.normalize(dirs);
            idx = 0;
            parts[2][idx++] = (short)(points[0] + MathUtil.mul(dirs[2], -229376) >> 16);
            parts[2][idx++] = (short)(points[2] - MathUtil.mul(dirs[0], -229376) >> 16);
            parts[2][idx++] = (short)(points[0] + MathUtil.mul(dirs[2], 229376) >> 16);
            parts[2][idx++] = (short)(points[2] - MathUtil.mul(dirs[0], 229376) >> 16);
        }

        minimap = new LabelStyle();
        minimap.setShapes(parts, colors);
        minimapTransform = new AffineMatrix();
        // Every car's marker joins the minimap hidden; updateMarker shows them later.
        RaceCar[] list = actors;

        for (int i2 = 0; i2 < list.length; i2++) {
            MapMarker label = list[i2].marker;
            minimap.addLabel(label);
            label.setStyle(3);
            label.visible = false;
        }
        int sq;
        // 1474560 is 22.5, half the dial: sqrt(22.5 times 22.5 / 2) is about 15.91, which >> 15
        // doubles to a 31-pixel square, placed at 8 pixels inside the 45-pixel dial.
        sq = MathUtil.sqrt(MathUtil.mul(1474560, 1474560) >> 1);
        offsetX = offsetY = ((45 - (radiusPx = sq >> 15)) >> 1) + 1;
    }

    /**
     * Draws the map around the player, turned with the camera. The scale falls linearly from 1.5
     * at rest to 0.8 at 7.5 and stays there. The map is drawn through two clip rectangles, a
     * square and a taller narrower one, whose union approximates the round dial.
     */
    private void drawMinimap(Graphics graphics, int left, int top, int width, int height) {
        int spd;
        int scale;
        // the map scale shrinks as the player speeds up
        if ((spd = player.speed) < 480 << 10) {
            scale = (96 << 10) + MathUtil.mul(MathUtil.mul(spd, 8738), -45876);
        }
        else {
            scale = 52428;
        }

        int labelX = player.marker.posX;
        int labelY = player.marker.posY;
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        minimapTransform.setIdentity();
        minimapTransform.translate((left << 16) + ((width >> 1) << 16), (top << 16) + ((height >> 1) << 16));
        minimapTransform.rotate(cameraAngle);
        minimapTransform.translate(MathUtil.mul(labelX, scale), MathUtil.mul(labelY, scale));
        minimapTransform.scale(-scale, -scale);
        minimap.setTransform(minimapTransform);
        graphics.setClip(offsetX + (cameraShake >> 16), offsetY, radiusPx, radiusPx);
        renderScene(graphics);
        int shift;
        // shift is about 0.18 of the square's side, so the second rectangle is narrower by 2 times
        // shift and taller by the same amount.
        graphics.setClip(offsetX + (shift = MathUtil.mul(radiusPx << 16, 11796) >> 16) + (cameraShake >> 16), offsetY - shift, radiusPx - (shift << 1), radiusPx + (shift << 1));
        renderScene(graphics);
        graphics.setColor(0xffff00);
        graphics.fillRect(left + (width >> 1) - 1, top + (width >> 1) - 1, 3, 3);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private void renderScene(Graphics graphics) {
        minimap.draw(graphics, null);
    }

    /**
     * Tags for the nearest on-road cars show only while sound is on: up to 20.0 ahead or 8.0
     * behind. Damage bars show for flag-4 cars with the 0x200000 flag within 3.0 that are still
     * below their maximum hits.
     */
    private void drawRivals(Graphics graphics) {
        if (GameCanvas.isSoundOn()) {
            if (frontAlly != null && Math.abs(frontAlly.distance) < 20 << 16) {
                drawRivalTag(graphics, frontAlly);
            }
            if (farRival != null && Math.abs(farRival.distance) < 8 << 16) {
                drawRivalTag(graphics, farRival);
            }
        }
        if (frontUnit != null && !crashed && Math.abs(frontUnit.distance) < 3 << 16 && frontUnit.hasFlag(0x200000) && frontUnit.hits < frontUnit.maxHits) {
            projectRival(lanePoints, frontUnit);
            frontUnit.drawDamage(graphics, lanePoints[0], lanePoints[1]);
        }
        if (rearUnit != null && !crashed && Math.abs(rearUnit.distance) < 3 << 16 && rearUnit.hasFlag(0x200000) && rearUnit.hits < rearUnit.maxHits) {
            projectRival(lanePoints, rearUnit);
            rearUnit.drawDamage(graphics, lanePoints[0], lanePoints[1]);
        }
    }

    // Projects a car to screen space, clamped to the view; cars behind the camera go to the bottom edge.
    private void projectRival(int[] out, RaceCar car) {
        int[] dirs;
        (dirs = laneDirs)[0] = car.getX();
        // The point is raised 0.45 (29491) above the car.
        dirs[1] = car.getY() + 29491;
        dirs[2] = car.getZ();
        GameCanvas.projectPoint(out, dirs, viewWidth, viewHeight, viewTransform);
        int bottom = originY + clipH - speed - 18;
        int rawX = out[0];
        if (rawX == Integer.MAX_VALUE) {
            int dh = car.lateral - player.lateral;
            // A car behind the camera is placed from its lateral gap, viewWidth / 2 pixels per
            // 1.0, at the bottom edge: a gap of 0.5 on a 176-pixel view is 44 pixels right of
            // centre.
            out[0] = viewCenterX + (MathUtil.mul(viewWidth << 15, dh) + 32768 >> 16);
            out[1] = bottom;
        }
        else {
            out[0] = rawX + originX;
            out[1] += originY;
        }

        out[0] = Math.min(originX + viewWidth, Math.max(originX, out[0]));
        out[1] = Math.min(originY + viewHeight, Math.max(originY, out[1]));
    }

    private void drawRivalTag(Graphics graphics, RaceCar car) {
        int[] pos = lanePoints;
        projectRival(pos, car);
        int px = pos[0];
        int py = pos[1];
        HudRenderer.drawSprite(graphics, 5, 0, px, py);
        if (sceneType != 8) {
            // standing shows plus one, so 0 shows as 1.
            int pit = car.standing + 1;
            TextBuffer buf = GameCanvas.acquireBuffer();
            canvas.formatInt(pit, false, buf);
            GameCanvas.drawTextFont(buf, 1, px, py - 2, 33);
            GameCanvas.releaseBuffer(buf);
        }
    }

    /**
     * Finds the first segment whose bounds contain the point, or -1.
     */
    private byte regionAt(int px, int py) {
        return findRegion(px, py, -1);
    }

    private byte findRegion(int px, int py, int exclude) {
        // The segment in exclude is checked first when given.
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

    /**
     * A tap drifts when the player slides sideways at 2.5 or more, otherwise starts turbo above
     * 2.5 with the bar above 25.0. During turbo a tap ends it, and during a drift it ends the
     * drift.
     */
    private void onSpecialAction() {
        if (!finishing && !dragging) {
            int speed = player.speed;
            if (player.lateralSpeed != 0 && speed >= 163840) {
                beginDrift();
            }
            else if (speed > 163840 && turboBar > 1638400) {
                beginTurbo();
            }
        }
        else if (finishing) {
            endTurbo();
        }
        else if (dragging) {
            finishDrift();
        }
        setFlag(cameraStep);
    }

    /**
     * Starts a drift with a random lean and an 800 ms grace period with a blinking bar. It stops
     * acceleration, locks steering, zeroes the steering values and cancels any turbo cooldown.
     */
    private void beginDrift() {
        if (sceneType == 8 && mode == 4) {
            return;
        }
        dragging = true;
        driftDirection = canvas.randomPercent() < 50 ? -1 : 1;
        reverseAngle = 0;
        turningLeft = false;
        turningRight = false;
        blinkDelay = 800;
        blinkTimer = 300;
        steerCentered = true;
        driftScore = 0;
        flashTimer = 0;
        player.setAccelerating(false);
        player.setSteeringLocked(true);
        playerOffset = 0;
        steerValue = 0;
        turboCooldown = -1;
        canvas.playEffect(11);
        if (sceneType == 8 && mode == 5 && !eventFired) {
            queueMessage(188);
        }
    }

    /**
     * flashTimer 0 keeps the bar drawn for 1000 ms after the drift.
     */
    private void stopDrift() {
        dragging = false;
        player.setSteeringLocked(false);
        flashTimer = 0;
    }

    /**
     * A driftScore of 1000000 gives 1000000 >> 12 = 244, which counts. The stun time grows with
     * the score, 300 giving about 0.51.
     */
    private void finishDrift() {
        stopDrift();
        int score;
        // driftScore is 16.16, so >> 12 gives 16 per whole unit. Only scores above 200 count;
        // lower ones go to finishTransition.
        if ((score = driftScore >> 12) > 200) {
            scheduleTransition(score, 2);
            if (score > bestResult) {
                bestResult = score;
            }
            lastPosition += score;
            if (score > 100) {
                player.setAccelerating(true);
                player.stunTime = MathUtil.mul(score << 16, 111);
                autoScroll = true;
            }
            if (sceneType == 8 && mode == 5) {
                triggerEvent();
                return;
            }
        }
        else {
            finishTransition();
        }
    }

    /**
     * The blink timer cycles every 300 ms; balance starts after the grace period. Once the drift
     * ends, flashTimer counts up to 1000 ms and stops.
     */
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
        if (flashTimer >= 0) {
            flashTimer += ticks;
            if (flashTimer >= 1000) {
                flashTimer = -1;
            }
        }
    }

    // Balance drift: the needle leans away from centre and the player counter-steers.
    private final void steerDrift(int ticks) {
        int step = ticks << 6;
        RaceCar player = this.player;
        int balance = this.reverseAngle;
        int direction = this.driftDirection;
        if (balance < 0 && direction == 1) {
            direction = -1;
        }
        else if (balance > 0 && direction == -1) {
            direction = 1;
        }
        int next = balance + direction * MathUtil.mul(32768 + MathUtil.mul(29491, Math.abs(balance)), step);
        if (turningLeft) {
            next -= MathUtil.mul(114688, step);
        }
        else if (turningRight) {
            next += MathUtil.mul(114688, step);
        }
        steerCentered = Math.abs(next) <= 32768;
        int gain = MathUtil.mul(player.speed, step);
        if (steerCentered) {
            driftScore += MathUtil.mul(131072, gain);
        }
        else {
            driftScore += gain;
        }
        scheduleTransition(driftScore >> 12, 2);
        if (Math.abs(next) >= 65536 || player.speed < 163840 || player.isSpinning()) {
            stopDrift();
            finishTransition();
            // A failed drift plays fall animation 3 or 4 by the lean direction unless the player
            // has flag 262144.
            if (!player.hasFlag(262144)) {
                player.playAnim(direction == 1 ? 3 : 4, 0);
            }
        }
        this.reverseAngle = next;
        this.driftDirection = direction;
    }

    /**
     * During a drift, confirm ends it; after the grace period the left and right key groups
     * counter the balance. Releasing brake keys releases the brake.
     */
    private void handleKeys(int keys, int kind) {
        if (keyHit(keys, kind, 0x1020, 0)) {
            finishDrift();
            return;
        }
        if (blinkDelay <= 0) {
            turningLeft = (keys & 0x8010) != 0;
            turningRight = (keys & 0x10040) != 0;
        }
        if ((keys & 0x4100) == 0 && player.isBraking()) {
            player.setBraking(false);
        }
    }

    private void drawDriftBar(Graphics graphics) {
        // During the grace period the bar shows only in the second half of each 300 ms blink.
        if (dragging && (blinkDelay <= 0 || blinkTimer > 150)) {
            int icon = steerCentered ? 3 : 2;
            int upright = 1;
            int w = HudRenderer.getSpriteWidth(upright, 0);
            HudRenderer.drawSprite(graphics, upright, 0, driftBarX, driftBarY);
            // The marker moves half the bar width per 1.0 of balance from the bar centre.
            HudRenderer.drawSprite(graphics, icon, 0, (MathUtil.mul(w << 15, reverseAngle) >> 16) + driftBarX, driftBarY);
        }
    }

    /**
     * Turbo narrows the field of view to 50.0 over 1000 ms and stops acceleration.
     */
    private void beginTurbo() {
        finishing = true;
        playerCollided = false;
        collisionFlag = false;
        turboCooldown = 0;
        player.setAccelerating(false);
        flashTimer = -1;
        startTween(50 << 16, 1000);
    }

    private void endTurbo() {
        finishing = false;
        turboCooldown = 0;
        startTween(70 << 16, 500);
        if (sceneType == 8 && mode == 4) {
            triggerEvent();
        }
    }

    /**
     * Turbo drains about 28.0 per second, so a full bar lasts about 3.6 s. After a 1000 ms
     * cooldown the bar refills at 50.0 per second, full from empty in about 2 s.
     */
    private void updateTurbo(int ticks) {
        if (finishing) {
            turboBar -= MathUtil.mul(1835, ticks << 16);
            if (turboBar <= 0) {
                turboBar = 0;
                endTurbo();
            }
            return;
        }
        if (turboCooldown >= 0) {
            turboCooldown += ticks;
            if (turboCooldown >= 1000) {
                turboCooldown = -1;
            }
        }
        else {
            turboBar += MathUtil.mul(3276, ticks << 16);
            if (turboBar >= 6553600) {
                turboBar = 6553600;
            }
        }
    }

    private void drawTurboBar(Graphics graphics) {
        HudRenderer.drawSprite(graphics, 56, 0, turboBarX, turboBarY);
        HudRenderer.drawSprite(graphics, 57, 0, turboBarX, turboBarY + 6);
        HudRenderer.selectColor(graphics, 81);
        int half = -(gaugeWidth >> 1);
        int fillW = MathUtil.mul(MathUtil.mul(turboBar, turboScale), gaugeWidth);
        graphics.fillRect(turboBarX + half, turboBarY + 7, fillW, gaugeHeight);
        HudRenderer.drawSprite(graphics, 55, 0, turboBarX + (half + fillW), turboBarY + 1);
    }

    /**
     * Counts the target, shows the status message and focuses the camera on it with a type 1
     * sequence.
     */
    public final void onTargetHit(RaceCar car) {
        targetsHit++;
        appendStatusText();
        startPhase(car, 1);
    }

    /**
     * Drops the 3D scene and text buffers and sets loadStep to -1, so the next updateSceneStep
     * restarts loading from step 0.
     */
    private final void resetScene() {
        loadStep = -1;
        super.screenState = 0;
        timeStamp = 0;
        smashCount = 0;
        camera = null;
        cameraTransform = null;
        viewTransform = null;
        super.background = null;
        world = null;

        if (headText != null) {
            GameCanvas.releaseBuffer(headText);
            headText = null;
        }

        if (smashPointsText != null) {
            GameCanvas.releaseBuffer(smashPointsText);
            smashPointsText = null;
        }

        if (slotValues != null) {
            for (int i = 0; i < slotValues.length; i++) {
                if (slotValues[i] != null) {
                    GameCanvas.releaseBuffer(slotValues[i]);
                }

                slotValues[i] = null;
            }
        }

        canvas.setPaused(true);
    }

    /**
     * Enters a state and runs its setup once. States 1, 8, 9 and 10 reset the race first, states
     * 3, 8, 9 and 10 start an action animation, and state 11 chooses an outro script or skips it.
     */
    private void setState(int newState) {
        GameCanvas screen = this.canvas;
        this.state = newState;
        switch (newState) {
            case 0:
                GameCanvas.setSoftKeys(0, 0);
                resetScene();
                loadSlots();
                GameCanvas.setFadeBlack();
                break;
            case 1:
                resetGame();
                break;
            case 2:
                GameCanvas.setSoftKeys(0, 8);
                break;
            case 3:
                GameCanvas.setSoftKeys(1, 0);
                setFlag(0x40000);
                onAction(introState);
                break;
            case 4:
                loadSceneScript(0);
                break;
            case 5:
                GameCanvas.setSoftKeys(1, 0);
                lastKey = 0;
                countdownValue = 0;
                // The light HUD stays hidden until updateStartLights places it on the next frame.
                carRoot.setRenderingEnable(false);
                animator.play(4, true, false);
                break;
            case 6:
                GameCanvas.setSoftKeys(1, 0);
                setFlag(0x20000);
                // Scene type 8 starts step 1 of its sequence when the race starts.
                if (sceneType == 8 && mode == 0) {
                    setStep(1);
                    break;
                }
                break;
            case 7:
                GameCanvas.setSoftKeys(0, 8);
                break;
            case 8:
                GameCanvas.setSoftKeys(0, 0);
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
                    // Script 1 takes precedence; otherwise outcome chooses script 2 or 3, and any
                    // other value script 0.
                    if ((data = getTrackData(1)) == null) {
                        switch (outcome) {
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
                    else if (outcome == 2) {
                        // With no script, a lost race goes to state 14 and a won one to state 15
                        // after the fade.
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
                GameCanvas.setSoftKeys(0, 2);
                screen.notifyKeyUp(5);
                break;
            case 14:
                screen.layoutText(85, 1, 145);
                screen.startLoad(true, 145, GameCanvas.getLayoutLines(), 1);
                GameCanvas.setSoftKeys(256, 128);
                break;
        }
    }

    /**
     * Starts a white fade; update applies the state once the fade allows it.
     */
    private void setPending(int pending) {
        pendingState = pending;
        GameCanvas.setFadeWhite();
    }

    /**
     * Moves to the state after the current one, branching by scene type and outcome.
     */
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
                // Slot buffers are released before the race, as loadSlots acquires them again on
                // the next load.
                for (int i = 0; i < slotValues.length; i++) {
                    GameCanvas.releaseBuffer(slotValues[i]);
                }
                setPending(1);
                break;
            case 3:
                {
                    short[][] data;
                    // The intro script plays only when track script 0 exists and the canvas load
                    // is complete or pending.
                    if ((data = getTrackData(0)) != null && (canvas.isLoadComplete() || canvas.isLoadPending())) {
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
                // Any outcome other than 1 or 2 stays in state 6.
                switch (outcome) {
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
                else if (outcome == 2) {
                    this.setState(14);
                }
                else {
                    setPending(15);
                }
                break;
            case 13:
                if (!canvas.isLoadComplete() && !canvas.isLoadPending()) {
                    setPending(15);
                }
                else {
                    this.setState(11);
                }
        }
    }

    private short[][] getTrackData(int index) {
        short[][][] tables;
        if ((tables = canvas.getTrackTables()) != null && tables[index] != null) {
            return tables[index];
        }

        return null;
    }

    /**
     * Opens a pause panel sub-state: 0 closes the panel and marks the HUD dirty, and 1 builds the
     * item list the first time it opens from the race.
     */
    private void setSubState(int next) {
        GameCanvas screen;
        int prev;
        screen = this.canvas;
        prev = phase;
        phase = next;

        switch (next) {
            case 0:
                GameCanvas.setSoftKeys(1, 0);
                MenuOptions.active = false;
                setFlag(0x60000 | displayFlags);
                break;
            case 1:
                GameCanvas.setSoftKeys(4, 16);
                if (prev == 0) {
                    initArrays();
                }

                screen.startLoad(true, 122, itemIds.length, 1);
                screen.input.flush();
                MenuOptions.active = true;
                break;
            case 2:
                GameCanvas.setSoftKeys(4, 0);
                screen.showLayer(25, 31);
                break;
            case 3:
                GameCanvas.setSoftKeys(4, 0);
                screen.showLayer(24, 30);
                break;
            case 4:
                screen.startLoad(true, 152, actionIds.length, 1);
                GameCanvas.setSoftKeys(4, 16);
                cursorY = 0;
                break;
            case 5:
                screen.layoutText(36, 1, 145);
                GameCanvas.setSoftKeys(256, 128);
                screen.startLoad(true, 145, GameCanvas.getLayoutLines(), 1);
                break;
            case 6:
                screen.layoutText(9, 1, 145);
                GameCanvas.setSoftKeys(256, 128);
                screen.startLoad(true, 145, GameCanvas.getLayoutLines(), 1);
                break;
        }
    }

    /**
     * Copies the text, so the caller may release its buffer.
     */
    private void showHead(TextBuffer buf) {
        canvas.copyBuffer(headText, buf);
        bonusTimer = 1500;
    }

	  private void appendStatusText() {
	    TextBuffer buf = GameCanvas.acquireBuffer();
	    this.canvas.appendText(buf, 140);
	    GameCanvas.appendText(buf, " ");
	    this.canvas.appendText(buf, 141);
	    showHead(buf);
	    GameCanvas.releaseBuffer(buf);
	  }

	  private final void loadSceneScript(int index) {
	    short[][][] scripts;
	    if ((scripts = this.canvas.getTrackTables()) != null && scripts[index] != null)
	      startScript(scripts[index]);
	  }

	  /**
	   * Starts a script with the box off screen. Scene type 8 slides it in from above, others from
	   * the left. Kind 11 loops animation 11, others play animation 38 first.
	   */
	  private final void startScript(short[][] script) {
	    if (this.textView == null) this.textView = HudRenderer.createHud();
	    this.scriptLines = script;
	    this.lineIndex = 0;
	    this.lineCount = script.length;
	    // the tallest speaker graphic sets the dialogue box height; kind 11 has none
	    int maxWidth = 0; for (int i = 0; i < this.lineCount; ++i) { short code;
	      if ((code = script[i][0]) != 11) { int width;
	        if ((width = HudRenderer.getMetricY(code, 0)) > maxWidth) maxWidth = width;  }

	    }
	    this.textAreaHeight = maxWidth == 0 ? 48 : maxWidth;
	    loadCurrentLine();
	    this.slideY = -this.slideLimit;
	    this.slideX = sceneType == 8 ? -3145728 : -(((Displayable)this.canvas).getWidth() << 16);
	    this.transitionPhase = 0;
	    this.messageSlide = -2293760;
	    if (this.currentKind != 11) this.textView.play(38, true, false);
	    else this.textView.play(11, true, true);
	  }

	  /**
	   * Lays out the row's text beside the speaker graphic and splits it into pages of pageHeight
	   * lines, rounding up: seven lines with three per page give three pages and six lines give
	   * two.
	   */
	  private final void loadCurrentLine() {
	    GameCanvas game = this.canvas;
	    short[][] scriptLines = this.scriptLines;
	    int lineIndex = this.lineIndex;
	    short code;
	    int stepWidth = HudRenderer.getSpriteWidth(code = scriptLines[lineIndex][0], 0);
	    int x = ((Displayable)game).getWidth() - stepWidth - 6;
	    game.layoutText(scriptLines[lineIndex][1], 1, x);
	    int rowHeight = GameCanvas.getLineHeight(1);
	    int rows = this.textAreaHeight / rowHeight;
	    this.currentKind = code;
	    this.pageIndex = 0;
	    this.pageHeight = rows;
	    this.pageCount = 1 + GameCanvas.getLayoutLines() / this.pageHeight;
	    if (GameCanvas.getLayoutLines() % this.pageHeight == 0) { --this.pageCount; }
	    this.slideLimit = stepWidth << 16;
	    if (this.pageCount > 1) {
	      GameCanvas.setSoftKeys(0, 2);
	       return; }
	    GameCanvas.setSoftKeys(0, 8);
	  }

	  /**
	   * The speaker animation switches to the row's kind once 38 has finished. The box slides in
	   * at 500 pixels per second, or 96 in scene type 8; the portrait moves at 240.
	   */
	  private final void updateTransition(int ticks) {
	    int step = ticks << 6;
	    if ((this.textView.state == 38 && !this.textView.finished) || (this.textView.state != 38 && this.textView.state != this.currentKind))
	      this.textView.play(this.currentKind, true, true);
	    this.textView.update(ticks);
	    // phases: 0 slide portrait in, 1 slide box in, 2 shown, 3 slide box out, 4 slide portrait out
	    switch (this.transitionPhase) {
	    case 0:
	      this.slideY += MathUtil.mul(15728640, step);
	      if (this.slideY >= 0) { this.slideY = 0; this.transitionPhase = 1; } break;
	    case 1:
	      int limit = this.sceneType == 8 ? 6291456 : 32768000;
	      this.slideX += MathUtil.mul(limit, step);
	      if (this.slideX >= 0) { this.slideX = 0; this.transitionPhase = 2; } break;
	    case 2:
	      break;
	    case 3:
	      int edge = this.sceneType == 8 ? -3145728 : -(((Displayable)this.canvas).getWidth() << 16);
	      int speed = this.sceneType == 8 ? 6291456 : 32768000;
	      this.slideX -= MathUtil.mul(speed, step);
	      if (this.slideX < edge) { this.slideX = edge; this.transitionPhase = 4; } break;
	    case 4:
	      if (!this.textView.finished) {
	        this.slideY -= MathUtil.mul(15728640, step);
	        if (this.slideY < -this.slideLimit) { this.slideY = -this.slideLimit;
	          // The state advances once the portrait is off screen.
	          advanceState(); }
	      }
	      break;
	    default:
	      break;
	    }
	  }

	  /**
	   * In scene type 8 the box moves vertically by slideX; elsewhere the box and portrait move
	   * horizontally.
	   */
	  private final void drawDialogue(Graphics graphics) {
	    int x1 = this.sceneType == 8 ? 0 : this.slideY >> 16;
	    int y1 = this.sceneType == 8 ? this.slideX >> 16 : 0;
	    int x2 = this.slideLimit >> 16;
	    int x3 = this.sceneType == 8 ? 0 : this.slideX >> 16;
	    int y2 = this.sceneType == 8 ? this.slideX >> 16 : 0;
	    int textHeight = this.textAreaHeight;
	    HudRenderer.selectColor(graphics, 0);
	    graphics.fillRect(x3, y2, viewWidth, textHeight);
	    this.textView.draw(graphics, x1, y1);
	    if (this.transitionPhase == 2) {
	      // Text shows only once fully slid in. Kind 11 has no portrait, so it is centred; other
	      // kinds start 3 px right of the portrait. Each page draws pageHeight rows from row
	      // pageHeight * pageIndex.
	      GameCanvas.drawLayout(1, this.currentKind == 11 ? x3 + (viewWidth >> 1) : x3 + x2 + 3, y2 + (textHeight >> 1), this.currentKind == 11 ? 3 : 6, this.pageHeight * this.pageIndex, this.pageHeight);
	    }
	  }

	  /**
	   * Confirm during slide-in dismisses the box; otherwise it pages, then moves to the next row,
	   * and on the last page of the last row starts the slide-out. Kind 11 has no closing
	   * animation, so its finished flag is cleared instead.
	   */
	  private final void handleDialogueKeys(int x, int y) {
	    if (!keyHit(x, y, 4128, 10)) return;
	    if ((this.transitionPhase == 3) || (this.transitionPhase == 4)) return;
	    if (this.transitionPhase == 1) {
	      this.transitionPhase = 3;
	      if (this.currentKind == 11) this.textView.finished = false; else
	      {
	        this.currentKind = 37;
	        this.textView.play(37, true, false);
	      }
	      return;
	    }
	    if (this.pageIndex == this.pageCount - 1) {
	      if (this.lineIndex == this.lineCount - 1) {
	        this.transitionPhase = 3;
	        if (this.currentKind == 11) this.textView.finished = false; else
	        {
	          this.currentKind = 37;
	          this.textView.play(37, true, false);
	        }
	        GameCanvas.setSoftKeys(0, 0);
	        return;
	      }
	      ++this.lineIndex;
	      loadCurrentLine();
	      if (this.pageIndex == this.pageCount - 1) GameCanvas.setSoftKeys(0, 8); else
	        GameCanvas.setSoftKeys(0, 2);
	      return;
	    }
	    ++this.pageIndex;
	    if (this.pageIndex == this.pageCount - 1) GameCanvas.setSoftKeys(0, 8); else
	      GameCanvas.setSoftKeys(0, 2);
	  }

	  public final void checkSpecialAction() {
	    if ((this.sceneType == 8) && (this.mode == 7) && this.armed)
	      triggerEvent();
	  }

	  /**
	   * Checks the current sequence step's condition and moves to the next step, then advances the
	   * message bar.
	   */
	  private final void updateState(int ticks) {
	    RaceCar player = this.player;
	    if (this.eventDelay >= 0) this.eventDelay -= ticks;
	    switch (this.mode) {
	    case 1:
	      // Step 1 ends when the player brakes below 3.75.
	      if ((player.isBraking()) && (player.speed < 245760))
	        setStep(2);
	      break;
	    case 2:
	      if ((this.eventFired) && (this.eventDelay < 0)) setStep(3);
	      break;
	    case 3:
	      // Step 3 waits for its 10 s delay and no active on-track cars; until then traffic
	      // spawning is re-enabled if off.
	      if (this.eventDelay < 0) if (this.activeCount == 0) setStep(4); else {
	        if ((this.flagBits & 0x1) == 0) this.flagBits = 3;
	      }
	      break;
	    case 4:
	      if ((this.eventFired) && (this.eventDelay < 0)) setStep(5);
	      break;
	    case 5:
	      if ((this.eventFired) && (this.eventDelay < 0)) setStep(6);
	      break;
	    case 6:
	      // subActor is spawned by setStep(6), so it is non-null by the time mode 6 runs.
	      if ((this.eventFired) && (!this.subActor.isActive())) setStep(7);
	      break;
	    case 7:
	      if ((this.eventFired) && (this.eventDelay < 0)) {
	        this.outcome = 1;
	        advanceState();
	      } break;
	    default:
	      break;
	    }
	    updateMessage(ticks);
	  }

	  private final void triggerEvent() {
	    // Fires once per step. setStep clears eventFired when entering most steps.
	    if (this.eventFired) return;
	    switch (this.mode) {
	    case 2:
	      this.eventDelay = 5000;
	      break;
	    case 4:
	      this.eventDelay = 5000;
	      break;
	    case 5:
	      this.eventDelay = 5000;
	      break;
	    case 6:
	      this.subActor.markFinished();
	      break;
	    case 7:
	      this.eventDelay = 5000;
	      break;
	    default:
	      break;
	    }
	    this.eventFired = true;
	  }

	  /**
	   * In step 2, any key of mask 98640 fires the event.
	   */
	  private final void checkHitCombo(int ticks) {
	    switch (this.mode) {
	    case 2:
	      if (testFlags(98640, ticks))
	        triggerEvent();
	      break;
	    default:
	      break;
	    }
	  }

	  /**
	   * Enters a sequence step: it queues that step's message and sets its flags. Steps 4 and 7
	   * also show a one-line box, with text 180 or 181, and enter state 7. Step 6 spawns a car 5.0
	   * behind the player at its lateral.
	   */
	  private final void setStep(int next) {
	    RaceCar player = this.player;
	    int code = -1;
	    switch (next) {
	    case 1:
	      queueMessage(183);
	      this.boostCount = 6553600;
	      break;
	    case 2:
	      this.eventFired = false;
	      queueMessage(184);
	      break;
	    case 3:
	      this.flagBits = 2;
	      this.eventDelay = 10000;
	      queueMessage(185);
	      break;
	    case 4:
	      this.flagBits = 3;
	      this.eventFired = false;
	      code = 180;
	      queueMessage(186);
	      break;
	    case 5:
	      this.eventFired = false;
	      queueMessage(187);
	      break;
	    case 6:
	      this.eventFired = false;
	      this.subActor = acquireVehicle(1, defaultFrame, player.trackPosition() - 327680, player.lateral);
	      queueMessage(189);
	      break;
	    case 7:
	      this.eventFired = false;
	      this.armed = false;
	      code = 181;
	      queueMessage(190);
	      // Steps 1 and 7 fill the boost meter to 100.0.
	      this.boostCount = 6553600;
	      break;
	    default:
	      break;
	    }

	    // some steps also open a one-line dialogue without a speaker portrait
	    if (code != -1) { short[][] script;
	      (script = new short[1][2])[0][0] = 11;
	      script[0][1] = (short)code;
	      startScript(script);
	      setState(7);
	    }
	    this.mode = next;
	  }

	  /**
	   * Message ids must match the ones setStep queues for each step.
	   */
	  final void resendHint() {
	    switch (this.mode) {
	    case 1:
	      queueMessage(183);
	      break;
	    case 2:
	      queueMessage(184);
	      break;
	    case 3:
	      queueMessage(185);
	      break;
	    case 4:
	      queueMessage(186);
	      break;
	    case 5:
	      queueMessage(187);
	      break;
	    case 6:
	      queueMessage(189);
	      break;
	    case 7:
	      queueMessage(190);
	      break;
	    default:
	      break;
	    }
	  }

	  /**
	   * A message showing slides out first (state 2) and the new one is shown when it is gone.
	   */
	  private final void queueMessage(int id) {
	    this.pendingMessage = id;
	    if (this.messageId == -1) showMessage(); else
	      this.messageState = 2;
	  }

	  private final void showMessage() {
	    int width = ((Displayable)this.canvas).getWidth() - 8;
	    this.canvas.setLineSlot(0, this.pendingMessage, 1, width);
	    this.messageId = this.pendingMessage;
	    this.pendingMessage = -1;
	    this.messageState = 0;
	  }

	  /**
	   * State 0 slides the bar down at 70 pixels per second until it is fully shown; state 2
	   * slides it up to -35 and then shows any pending message while the race runs.
	   */
	  private final void updateMessage(int ticks) {
	    int step = ticks << 6;
	    // state 0 slides the bar in, state 2 slides it out before the next message
	    switch (this.messageState) {
	    case 0:
	      this.messageSlide += MathUtil.mul(4587520, step);
	      if (this.messageSlide > 0) { this.messageSlide = 0; this.messageState = 1; } break;
	    case 2:
	      this.messageSlide -= MathUtil.mul(4587520, step);
	      if (this.messageSlide >> 16 <= -35) {
	        this.messageSlide = -2293760;
	        if ((this.pendingMessage != -1) && (this.state == 6))
	          showMessage();
	      }
	      break;
	    default:
	      break;
	    }
	  }

	  /**
	   * Bar at least 35 pixels tall, or tall enough for its lines.
	   */
	  private final void drawMessageBar(Graphics graphics) {
	    GameCanvas game = this.canvas;
	    int h;
	    int barHeight = (h = GameCanvas.getSecondaryLines(0) * GameCanvas.getLineHeight(1) + 8) > 35 ? h : 35;
	    HudRenderer.selectColor(graphics, 0);
	    graphics.fillRect(0, this.messageSlide >> 16, ((Displayable)game).getWidth(), barHeight);
	    GameCanvas.drawText(0, 1, game.getBarHeight(), (this.messageSlide >> 16) + (barHeight >> 1), 3);
	  }

	  /**
	   * Records a gate sample as the speed >> 12, so speed 5.0 gives 80, both at the gate's index
	   * and in crossing order, then shows it as floating text.
	   */
	  private void pushSample(int index, int value) {
	    this.linkStates[index] = (value >> 12);
	    this.histogramData[this.nitroCount] = (value >> 12);
	    refreshSplits();
	    this.nitroCount += 1;
	    startTransition(value >> 12, 0); }

	  /**
	   * Fills the results for the outro: press true for a win. It picks the heading text, builds
	   * the rows, awards cup points and records the best time, total time and score with the
	   * canvas. Scene type 8 only records its values.
	   */
	  private void applyAction(boolean press) {
	    GameCanvas game = this.canvas;
	    int sceneType = this.sceneType;
	    int code = 0;
	    switch (sceneType) {
	    case 0:
	    case 1:
	    case 2:
	    case 7:
	      // A debug press of key 2 or 3 forces first or last place.
	      if ((game.isPressed(2)) || (game.isPressed(3))) {
	        if (game.isPressed(2)) {
	          code = 176;
	          this.player.standing = 0;
	          game.clearPressed(2);
	        } else {
	          code = 177;
	          this.player.standing = (this.standings.length - 1);
	          game.clearPressed(3);
	        }
	      }
	      else {
	        if (this.player.standing == 0) code = 176; else
	          code = 177;
	      }
	      break;
	    case 3:
	      code = press ? 138 : 139;
	      break;
	    case 4:
	    case 6:
	      code = press ? 176 : 177;
	      break;
	    case 5:
	      game.setTimer(sumPoints());
	      code = press ? 176 : 177;
	      break;
	    case 8:
	      game.setAmount(this.bestResult);
	      game.setLimit(this.player.totalTime);
	      game.setMax(this.maxCombo);
	      GameCanvas.commitResult(game.selectedCup, game.selectedTrack);
	      return;
	    default:
	      break;
	    }

	    sendCommandList(code, press);
	    if (press) {
	      // In a cup race the tracks completed are awarded; a first cup win in this race sets
	      // triggered for state 15.
	      if (game.isCupRace()) {
	        byte cup = game.selectedCup;
	        byte track = game.selectedTrack;
	        GameCanvas.awardPoints(game.countCompletedTracks(cup, track));
	        if (sceneType == 7) {
	          if (!GameCanvas.isTrackCompleted(cup, track)) this.paused = true;
	          game.markCupWon(cup);
	        }
	        boolean flagged = game.isCupWon(cup);
	        GameCanvas.commitResult(cup, track);
	        if ((game.isCupWon(cup)) && (!flagged)) this.triggered = true;
	        if ((this.sceneType == 3) || (this.sceneType == 6))
	          game.setLimit(this.player.lap);
	      }
	    }
	    game.setMax(this.maxCombo);
	    if (this.sceneType == 4)
	      game.setTimer(this.smashPoints);
	    else if (this.lapCount > -1) {
	      game.setAmount(this.bestResult);
	      game.setLimit(this.player.totalTime);
	    }
	    GameCanvas.setResultsPending(true);
	    game.resetKeys();
	  }

	  /**
	   * The value shown in the results' time row.
	   */
	  private final int getTargetFrame() {
	    int sceneType = this.sceneType;
	    RaceCar player = this.player;
	    int frame;
	    // Scenes 3 and 6 report laps done. Scene 2 reports laps done before any lap, then totalTime
	    // plus laps while not finished, otherwise totalTime.
	    if ((sceneType == 3) || (sceneType == 6))
	      frame = player.lap;
	    else if (sceneType == 2) {
	      if (player.lap == 0)
	        frame = player.lap;
	      else if (!player.isFinished()) {
	        frame = player.totalTime + player.lap;
	      }
	      else
	        frame = player.totalTime;
	    }
	    else {
	      frame = player.totalTime;
	    }return frame;
	  }

	  /**
	   * Builds the results rows for the scene type: position, time, best, laps, drift total and,
	   * in cup races, points. Scene type 5 lists each gate sample and their sum first.
	   */
	  private void sendCommandList(int command, boolean press) {
	    GameCanvas game = this.canvas;
	    RaceCar player = this.player;
	    int sceneType = this.sceneType;
	    boolean locked = game.isCupRace();
	    int target = getTargetFrame();
	    // A lap of -1 is shown as 0.
	    int lastLap = player.lap == -1 ? 0 : player.lap;
	    int extra = 0;
	    int lastPos = this.lastPosition;
	    int width = this.bestResult;
	    if (press)
	      extra = game.countCompletedTracks(game.selectedCup, game.selectedTrack);
	    // rows of {text id, value} for the results screen
	    int[][] cmds;
	    switch (sceneType) {
	    case 0:
	    case 2:
	      if (locked) {
	        cmds = new int[][] { new int[] { 153, player.standing + 1 }, new int[] { 154, target }, new int[] { 72, width }, new int[] { 155, lastLap }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 153, player.standing + 1 }, new int[] { 154, target }, new int[] { 72, width }, new int[] { 155, lastLap }, new int[] { 166, lastPos } };
	      break;
	    case 1:
	      if (locked) {
	        cmds = new int[][] { new int[] { 153, player.standing + 1 }, new int[] { 154, target }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 153, player.standing + 1 }, new int[] { 154, target }, new int[] { 166, lastPos } };
	      break;
	    case 3:
	      if (locked) {
	        cmds = new int[][] { new int[] { 154, target }, new int[] { 150, this.targetsHit }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 154, target }, new int[] { 150, this.targetsHit }, new int[] { 166, lastPos } };
	      break;
	    case 4:
	      if (locked) {
	        cmds = new int[][] { new int[] { 157, this.smashPoints }, new int[] { 154, target }, new int[] { 158, this.smashCount }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 157, this.smashPoints }, new int[] { 154, target }, new int[] { 158, this.smashCount }, new int[] { 166, lastPos } };
	      break;
	    case 5:
	      int length = this.histogramData.length;
	      int total = (locked ? 4 : 3) + length;
	      int k = 0;
	      cmds = new int[total][];
	      int sum = 0;
	      for (int i = 0; i < length; ++i) {
	        int code;
	        // Gates 1 to 6 use texts 160 to 165; gate 0 and gates past 6 use 159.
	        switch (i) { default:
	          code = 159; break;
	        case 1:
	          code = 160; break;
	        case 2:
	          code = 161; break;
	        case 3:
	          code = 162; break;
	        case 4:
	          code = 163; break;
	        case 5:
	          code = 164; break;
	        case 6:
	          code = 165; }

	        cmds[(k++)] = new int[] { code, this.histogramData[i] };
	        sum += this.histogramData[i];
	      }

	      cmds[(k++)] = new int[] { 250, sum };
	      cmds[(k++)] = new int[] { 154, target };
	      cmds[(k++)] = new int[] { 166, lastPos };
	      if (locked)
	        cmds[k] = new int[] { 152, extra };
	      break;
	    case 6:
	    case 7:
	      if (locked)
	        cmds = new int[][] { new int[] { 154, target }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      else
	        cmds = new int[][] { new int[] { 154, target }, new int[] { 166, lastPos } };
	      break;
	    default:
	      cmds = new int[0][];
	    }

	    this.requestKind = command;
	    this.menuEntries = cmds;
	  }

	  private void clearExtraSlots() {
	    this.targetsHit = 0;
	  }

	  /**
	   * Paints the middle half of the view in the clear color, then renders the world with the
	   * camera aligned to cameraTransform, then draws rival tags during the race. The clip is
	   * widened back to the full screen at the end.
	   */
	  private void drawScene3D(Graphics graphics) {
	    GameCanvas game = this.canvas;
	    graphics.setColor(clearColor);
	    graphics.fillRect(0, viewHeight >> 2, viewWidth, viewHeight >> 1);
	    if (this.camera == null) return;
	    GameCanvas.alignCamera(this.camera, cameraTransform, this.viewTransform);
	    graphics.setClip(originX, originY, viewWidth, viewHeight);
	    Graphics3D graphics3D = game.graphics3D;
	    try {
	      graphics3D.bindTarget(graphics);
	      graphics3D.setViewport(originX, originY, viewWidth, viewHeight);
	      this.camera.setTransform(cameraTransform);
	      renderActors(graphics3D);
	      graphics3D.render(this.world);
	    }
	    finally {
	      // releaseTarget in the finally block always runs, so the Graphics is released even when
	      // rendering throws.
	      graphics3D.releaseTarget();
	    }
	    if (this.state == 6) drawRivals(graphics);
	    graphics.setClip(0, 0, ((Displayable)game).getWidth(), ((Displayable)game).getHeight());
	  }

	  /**
	   * Shows the root node of each active, visible car and hides all others. Flag-1 opponents
	   * first get their body scale and damage frame.
	   */
	  private void renderActors(Graphics3D g3d) {
	    RaceCar[] actors = this.actors;
	    for (int i = 0; i < actors.length; ++i) {
	      RaceCar car;
	      if ((car = actors[i]).isActive() && (car.isVisible())) {
	        if (!car.hasFlag(4194304)) {
	          if (car != this.player)
	            if (car.hasFlag(1)) updateActorNode(car.slot); else
	              enableNode(car);
	        }
	        else enableNode(car);
	        Node[] nodes;
	        if (((nodes = car.nodes) != null) && (nodes[0] != null))
	          nodes[0].setRenderingEnable(true);
	      } else { Node[] nodes;
	        if (((nodes = car.nodes) != null) && (nodes[0] != null))
	          nodes[0].setRenderingEnable(false);
	      }
	    }
	  }

	  private static void enableNode(RaceCar car) {
	    car.nodes[0].setRenderingEnable(true);
	  }

	  /**
	   * A positive bodyTilt stretches the body by 0.5 per 1.0 of tilt: tilt 1.0 gives 1.5. A field
	   * of view below 70.0 shrinks it by 0.01 per degree, so 50.0 gives 0.8 times. Type 7
	   * stretches on the first axis, others on the second.
	   */
	  private void updateActorNode(int index) {
	    RaceCar car;
	    Node[] nodes = (car = this.actors[index]).nodes;
	    int tilt;
	    // values are 16.16 fixed point; tilt stretches the body along one axis
	    if ((tilt = car.bodyTilt) > 0) {
	      int scale = 65536 + MathUtil.mul(MathUtil.mul(tilt, 6553), 327680);
	      int spin;
	      if ((spin = 4587520 - this.fieldOfView) > 0) {
	        scale = MathUtil.mul(65536 - MathUtil.mul(spin, 655), scale);
	      }
	      if (car.type == 7) GameCanvas.scaleNode(scale, 65536, nodes); else
	        GameCanvas.scaleNode(65536, scale, nodes);
	    }
	    else
	    {
	      GameCanvas.scaleNode(65536, 65536, nodes);
	    }int frame;
	    // Damage frames: 1 from 1.3, 2 from 2.0, 3 from 4.0, except for the car the camera is
	    // focusing on.
	    if ((tilt >= 85196) && (this.focusActor != car)) {
	      if (tilt < 131072) frame = 1;
	      else if (tilt < 262144) frame = 2;
	      else frame = 3; } else { frame = 0;
	    }
	    GameCanvas.setNodeFrame(frame, nodes);
	    nodes[0].setRenderingEnable(true);
	  }

	/**
	 * True when a key of keyMask went down since the frame before, or a soft-key action of
	 * actionMask came in with this input.
	 */
	private static boolean keyHit(int keys, int action, int keyMask, int actionMask) {
		// newKeys holds only keys that went down since the last frame, so a held key counts once.
		return (keys & keyMask & GameCanvas.newKeys) != 0 || (action & actionMask) != 0;
	}

	/**
	 * Police only give chase while the race itself runs.
	 */
	public final boolean isChaseEnabled() {
		return state == 6;
	}

	/**
	 * The histogram is drawn straight from histogramData on every frame, so a new sample needs
	 * only the redraw that the next paint makes.
	 */
	private void refreshSplits() {
		// 131072 is the separator bit, which updateFlags expands to the counter redraws.
		setFlag(131072);
	}

	/**
	 * Lets updateSpawners place traffic ahead and behind again.
	 */
	private void resetRoad() {
		leftBlocked = false;
		rightBlocked = false;
	}

	private void resetSteerFromLanes() {
		player.resetLateralLimits();
	}

	private void resetLanes() {
		laneTimerA = 0;
		laneTimerB = 0;
	}

	/**
	 * Hides every car's minimap marker until its next updateMarker.
	 */
	private void resetSceneShape() {
		for (int i = 0; i < actors.length; i++)
			actors[i].marker.visible = false;
	}

	/**
	 * Builds the node sets the cars take, then places the player and the opponents.
	 */
	private void loadCarData() {
		// Node sets must exist before initLevel places the cars that take them.
		buildNodeSets();
		initLevel();
	}

	/**
	 * Stops the looping boost and stun effects, which are made in the loading steps.
	 */
	private void stopEffects() {
		if (boostAnim != null)
			boostAnim.setActive(false);
		if (effectHandle != null)
			effectHandle.setActive(false);
	}
}
