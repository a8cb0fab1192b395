package unnamed;
import java.io.IOException;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

public final class RaceScene extends BaseScreen {
	private static final int[] CAM_VEC_1 = new int[4];
	private static final int[] CAM_VEC_2 = new int[4];
	private static final int[] CAM_VEC_3 = new int[4];
	private static final int[] CAM_VEC_4 = new int[4];

	public static final Transform TEMP_TRANSFORM = new Transform();
	private static int speed = 34;

	private static int slidesLimit;
	private static int lowSpeedY;
	private static int lowSpeedDistance;
	private static int lowSpeedXStart;
	private static int boxStartX;
	private static int lowSpeedYStart = 65;
	private static int boxSizeX;
	private static int boxSizeY = 50;
	private static int hudOffsetX = 65;
	private static int hudOffsetY;
	private static int distLimitStart = 1310720;
	private static int distLimitEnd = 212321;
	private static int turnLimit = 154415;
	private static int bottomY = 84;
	private static int extraWidth = 5;
	public boolean autoScroll;
	private static int gameAreaX = 0;
	private static int gameAreaY = 0;
	private static int gameAreaWidth = 0;
	private static int gameAreaHeight = 0;
	private static int rightX = 0;
	private static int cameraHeight = 0;

	private int state;
	private int pendingState;
	private boolean paused = false;
	private boolean triggered = false;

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
	private Group rootGroup;
	private Group[] groups;
	private Node rootNode;
	private Image2D icon;
	private Image2D[] frameImages;
	private int[] cornerBuffer;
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
	private int[] linkIndices;
	private int[] linkStates;
	private int[] histogramData;
	private int nitroCount;
	private int cameraAngle;
	private int hitCount;
	private int pageIndex;
	private int cameraYaw;
	private int checkpoint;
	private Node frontLeftNode;
	private Node frontRightNode;
	private Group rootGroup2;
	private AnimState effectHandle;
	private Group[] layerGroups = new Group[2];
	private Node[] shadowNodes = new Node[2];
	private Node[] fxNodes = new Node[2];
	private AnimState[] leftEffects = new AnimState[2];
	private AnimState[] rightEffects = new AnimState[2];
	private Node boostNode;
	private Node brakeNode;
	private AnimState boostSound;
	private Node sideNode;
	private Node rearNode;
	private AnimState leftAnim;
	private AnimState rightAnim;
	private Node[] nodeList;
	private AnimState[] nodeAnims;
	private int pendingStep;
	private Rect leftEdges = new Rect(4);
	private Rect rightEdges = new Rect(4);
	private int[] shakeOffset = {0, 0, 0};
	public RaceCar player;
	private RaceCar[] actors;
	private RaceCar[] objects;
	private RaceCar[] frameList;
	private RaceCar frontUnit;
	private RaceCar rearUnit;
	private RaceCar frontAlly;
	private RaceCar farRival;
	private int boostCount;
	private boolean wasRaceStarted;
	private boolean dirty;
	private int cameraDist;
	private int scrollOffset;
	private int messageTimer;
	private int speed2 = 0x00460000;
	private int fuel;
	private int minUnitPos;
	private byte maxPages;
	private int maxCombo;
	private int deployDelay;
	private int deployPos;
	public TrackBounds track;
	private TrackSegment[] trackBounds;
	private int[] spawnIds;
	private int[] spawnPositions;
	private short[] spawnScales;
	private short[] spawnLayers;
	private byte[] rawTrackData;
	private boolean[] spawnDone;
	private int countLabel;
	private int activeSpawns;
	public int playerOffset;
	private int yawOffset;
	private int speedAccum;
	private int grip;
	private int accelRate;
	private int maxSteer;
	private int brakeRate;
	private int steerOffset;
	private int wheelSpin;
	private int[] gearTable;
	private int[] gearScale;
	private int rollAngle;
	private RaceCar currentItem;
	private int comboTimer;
	private int elapsed;
	private int runState;
	private int steerInputFlags;
	private short[] slotTypes;
	private SceneBuffer[] effects;
	private int lastPosition;
	private int lateralOffset;
	private static int[][] COS_TABLE = new int[4][4];
	private int itemCount;
	private short extraSlots;
	private int flags;
	private short animSpeed;
	private SceneBuffer cameraRig2;
	private int animTime;
	private static int timeStamp;
	public RaceCar[] activeVehicles = new RaceCar[4];
	private long pendingMask;
	private int loadDelay;
	private int loadIndex;
	private int loadStep;
	private int slowTimer;

	private Node[][] carNodes;
	private Node dustNode;
	private Node sparkNode;
	private Node gateNode;
	private Node brakeLightNode;
	private Node ghostNode;
	private Node carNode;
	private byte lastKey = -1;
	private Cursor animator;
	private int countdownValue;
	private Node carRoot;
	private Node hudNode;
	private Node[] lightNodes;
	private static final int[] A12 = {-32768, -32768, 32768, 32768};
	private static final int[] B12 = {-9830, -9830, 9830, 9830};
	private static final int[] C12 = {-22937, -22937, 22937, 22937};
	private RaceCar focusActor;
	private boolean crashed;
	private int phase2;
	private int phaseTimer;
	private int cameraY = 0x00002666;
	private int holdTime;
	private int soundId = 806092;
	private int bumpTimer;
	private boolean playSound;
	private boolean inRace;
	private boolean paused2;
	private int messageTimer2;
	private int messageTimerMax;
	private Node leftWheelNode;
	private Node rightWheelNode;
	private Node frontNode;
	private AnimState background;
	private int forcedFocusPos;
	private int shakeTimer;
	private int shakeAmount;
	private boolean needsRefresh;

	private static final int[] ANIM_DELAYS = {0, 78643, 110100, 141557};

	private Node[] cachedNodes;
	private Node[][] trackNodeSets;
	private boolean[] trackNodeUsed;
	private Node[][] poolNodeSets;
	private boolean[] flagArray;
	private Node[][] spareNodeSets;
	private boolean[] spareNodeUsed;
	private int timerWide;
	private int maxActive;
	private int jitterScale;
	private int flagBits;
	private int laneTimerC;
	private int laneTimerD;
	private int laneTimerE;
	private int laneTimerF;
	private int laneTimerG;
	private int laneTimerH;
	private boolean leftBlocked;
	private boolean rightBlocked;
	private int pendingLane;
	private int laneTimerA;
	private int laneTimerB;
	private int checkpointCount;
	private int activeCount;
	private int blinkCount;
	private int activeSlots;
	private int bounceForce;
	private static int camVecX;
	private static int camVecY;
	private static int camVecLength;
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
	private Cursor hud;
	private int countdown;
	private int displayFlags;
	private int cameraStep;
	private SceneBuffer headSprite;
	private int bonusTimer;
	private int pendingEvent;
	private int phaseTimer2;
	private int powerupValue;
	private int powerupMeter;
	private int powerupAccum;
	private int pickupMode;
	private boolean dragging;
	private int flashTimer = -1;
	private int blinkTimer;
	private int blinkDelay;
	private int reverseAngle;
	private int steerDir;
	private boolean turningLeft;
	private boolean turningRight;
	private boolean steerCentered;
	private int distAccum;
	private boolean finishing;
	private boolean crashed2;
	private boolean collisionFlag;
	private int lastTargetIndex = -1;
	private int turboMax = 0x00640000;
	private int turboBar;
	private int mode2;
	private int transitionPhase;
	private short[][] scriptLines;
	private int lineIndex;
	private int lineCount;
	private int pageIndex2;
	private int pageCount;
	private int pageHeight;
	private int textAreaHeight;
	private int slideX;
	private int slideY;
	private int slideLimit;
	private int currentKind;
	private Cursor textCursor;
	private static final int defaultFrame = ResourceIds.indexes[1];
	private boolean eventFired;
	private int eventDelay;
	private RaceCar subActor;
	private int messageId;
	private int messageSlide;
	private int messageState;
	private int pendingMessage;
	private int requestKind;
	private int[][] menuEntries;

	public final boolean isFinished() {
		if (state == 6)
			return true;
		return false;
	}

	/**
	 * Builds the steering offset from the held direction key. Neither key, or both keys together,
	 * sets it straight back to zero.
	 */
	private final void applySteering(int dt) {
		// Scales the frame time by 64 before it is used as a step, so dt 16 becomes 1024.
		dt <<= 6;
		int offset = steerOffset;
		int steerAccel;
		// When steering against the current offset, the offset is dropped to zero first, so a
		// reversal starts from the centre instead of unwinding the old value.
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
	 * Starts the two-stage run in stage 1 with a 2000 budget and shows the side arrow. sideNode
	 * and leftAnim must already exist from load step 6.
	 */
	public final void startRun(RaceCar car) {
		currentItem = car;
		runState = 1;
		comboTimer = 2000;
		elapsed = 0;
		sideNode.setRenderingEnable(true);
		leftAnim.play(10, true, true);
	}

	/**
	 * The event check must come before the fields are cleared, because it reads runState and
	 * elapsed.
	 */
	public final void stopRun() {
		// Fires only when a stage-2 run ends in scene type 8, mode 6, after some time has passed.
		if (sceneType == 8 && mode == 6 && runState == 2 && elapsed > 0)
			triggerEvent();
		currentItem = null;
		runState = 0;
		comboTimer = 0;
		elapsed = 0;
		sideNode.setRenderingEnable(false);
		rearNode.setRenderingEnable(false);
		leftAnim.setEnabled(false);
		rightAnim.setEnabled(false);
	}

	/**
	 * Advances the run state: stage 1 lasts 2000, then stage 2 lasts 3000, then the run stops.
	 * With no run active, comboTimer is 0 and this returns at once.
	 */
	private final void updateRun(int dt) {
		if (comboTimer <= 0)
			return;
		elapsed += dt;
		comboTimer -= dt;
		switch (runState) {
			case 1:
				int maxSpeed = currentItem.signedSpeed;
				int absSpeed = Math.abs(currentItem.getSpeedMagnitude());
				// Stage 1 is cancelled if the car goes backwards, exceeds 0x40000 signed speed, or
				// has a speed magnitude above 0x6666.
				if (maxSpeed < 0 || maxSpeed > 0x00040000 || absSpeed > 0x00006666) {
					stopRun();
					return;
				}
				break;
		}
		// On expiry this switches stage and returns, so the animations are not advanced on the
		// frame of the switch.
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
				// The rear effect is hidden again as soon as its animation finishes, even while
				// stage 2 is still running.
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
	 * True only when this key's bit is set and the other bit is clear, so holding both directions
	 * counts as neither. Any key other than 1 is checked against bit 1.
	 */
	public final boolean isKeyPressed(int key) {
		int inverse = (key == 1) ? 2 : 1;
		if ((steerInputFlags & key) != 0 && (steerInputFlags & inverse) == 0)
			return true;
		return false;
	}

	private void showResult() {
		sideNode.setRenderingEnable(false);
		onAction((game.assetsCount() < 50) ? 17 : 19);
	}

	/**
	 * Puts the car in the first free of the four vehicle slots. At four items nothing is stored or
	 * counted, but startPhase and resetFade still run.
	 */
	public final void addItem(RaceCar car) {
		startPhase(car, 0);
		resetFade();
		if (itemCount < 4) {
			for (int i3 = 0; i3 < 4; i3++) {
				if (activeVehicles[i3] == null) {
					activeVehicles[i3] = car;
					break;
				}
			}
			itemCount++;
		}
	}

	public final void removeItem(RaceCar car) {
		for (int i2 = 0; i2 < 4; i2++) {
			if (activeVehicles[i2] == car) {
				activeVehicles[i2] = null;
				break;
			}
		}
		itemCount--;
	}

	/**
	 * Sound stays off from here until something later turns it back on.
	 */
	public RaceScene(GameCanvas canvas) {
		super(canvas);
		pendingState = -1;
		sceneType = canvas.getLevelType();
		maxPages = canvas.maxPages;
		clearColor = canvas.getClearColor();
		debugFlags = canvas.readStride(canvas.extraCount);
		turboBar = MathUtil.div(65536, 0x00640000);
		track = new TrackBounds();
		GameCanvas.setSoundOn(false);
		// Always true in a new instance, so every scene gets its own 20 actors with slot numbers 0
		// to 19. The objects array starts empty at the same size.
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

	public final void restart(int state) {
		setSubState(0);
		setState(0);
	}

	/**
	 * Laps 1 to 3 map to levels 2 to 4. Any other lap count, including 0, gives level 1.
	 */
	private final int getSpeedLevel() {
		int rank;
		switch (game.lapCount) {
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

	private final void applySpeedA() {
		MenuOptions options = game.input;
		options.setLevel(getSpeedLevel());
		options.setLevel(10);
	}

	private final void applySpeedB() {
		MenuOptions options = game.input;
		options.applyLevel(getSpeedLevel());
		options.applyLevel(10);
	}

	/**
	 * Loading pauses while a fade is running, so loading steps never overlap a fade.
	 */
	private void updateScene(int dt) {
		if (!game.isFadeActive())
			updateSceneStep(dt);
	}

	/**
	 * Runs one loading stage per call and raises loadProgress as a percentage: 3, 10, 35, 40, then
	 * 40 to 50 during step 4, 75, 80, 85, 90, 95, 98, 99 and finally 100.
	 */
	private void updateSceneStep(int dt) {
		GameCanvas game;
		ResourceLoader loader = (game = this.game).assets;
		EffectFactory effects = game.hud;
		switch (loadStep) {
			case 0:
				headSprite = GameCanvas.acquireBuffer();
				cameraRig2 = GameCanvas.acquireBuffer();
				super.loadProgress = 3;
				loadStep++;
				break;
			case 1:
				{
					camera = new Camera();
					GameCanvas.setCameraRange(camera, 0x00460000, cameraHeight, 0x00001999, 0x004B0000);
					cameraTransform = new Transform();
					viewTransform = new Transform();
					world = new World();
					world.addChild(camera);
					world.setActiveCamera(camera);
					Background background;
					(background = new Background()).setColor(clearColor);
					// The colour buffer is not cleared; only depth is cleared each frame.
					background.setColorClearEnable(false);
					background.setDepthClearEnable(true);
					world.setBackground(background);
					Node out = loader.getRootNode(2);
					// Wraps root node 2 in its own World so it can be searched and animated apart
					// from the main scene.
					leftWheelNode = new World();
					((World) leftWheelNode).addChild(out);
					this.background = effects.createAnim();
					this.background.target = leftWheelNode;
					// Looks up child nodes by their M3G user IDs 10 and 11.
					rightWheelNode = (Node) leftWheelNode.find(10);
					frontNode = (Node) leftWheelNode.find(11);
					super.loadProgress = 10;
					loadStep++;
				}
				break;
			case 2:
				// A failed track read is ignored, and loading carries on with whatever track state
				// exists.
				try {
					loadTrack(game.readTrackId());
				} catch (IOException ignored) {
				}
				setPendingMask();
				super.loadProgress = 0x00000023;
				loadStep++;
				break;
			case 3:
				{
					loader.getNodeInGroup(1286);
					super.loadProgress = 0x00000028;
					loadStep++;
				}
				break;
			case 4:
				// Stays on this step across calls until the resource pass reports done.
				if (!isLoadDone(dt))
					break;
				// Keeps isLoadDone from loading anything more if it is called again; it will only
				// count down.
				loadDelay = Integer.MAX_VALUE;
				loadStep++;
				break;
			case 5:
				slowTimer = (game.isAltLayout()) ? game.getMaxRows() : 1;
				loadRoadImages();
				super.loadProgress = 0x0000004B;
				loadStep++;
				break;
			case 6:
				{
					Node sprite;
					GameCanvas.bindImage(sprite = loader.getNodeInGroup(1547), icon);
					boostSound = effects.createAnim();
					sprite.setRenderingEnable(false);
					boostNode = sprite;

					Node out;
					GameCanvas.bindImage(out = loader.getNodeInGroup(1542), icon);
					out.setRenderingEnable(false);
					brakeNode = out;

					((Transformable) sprite).setScale(0.1F, 0.1F, 0.1F);
					((Transformable) out).setScale(0.1F, 0.1F, 0.1F);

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

					((Transformable) arrow).setScale(0.1F, 0.1F, 0.1F);
					((Transformable) fx).setScale(0.1F, 0.1F, 0.1F);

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

					((Transformable) boostNode).setScale(0.1F, 0.1F, 0.1F);
					((Transformable) brakeNode).setScale(0.1F, 0.1F, 0.1F);
					// Pooled nodes get a tenth of the scale used for the other effect nodes.
					for (int k2 = 0; k2 < nodeList.length; k2++)
						((Transformable) nodeList[k2]).setScale(0.01F, 0.01F, 0.01F);
					super.loadProgress = 0x00000050;
					loadStep++;
				}
				break;
			case 7:
				{
					int trackSeed = game.trackSeed;
					int mirrorX = game.getLaneOffset(trackSeed);
					int mirrorX2 = -game.getLaneOffset(trackSeed);
					int mirrorZ = game.getLaneSpacing(trackSeed);
					// Lane 0 sits at +offset and lane 1 at -offset; both share the same height and
					// depth.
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
						GameCanvas.setNodeMode(shadowNode, 8);
						GameCanvas.setNodeMode(fxNode, 8);
						((Transformable) shadowNode).setScale(0.1F, 0.1F, 0.1F);
						((Transformable) fxNode).setScale(0.1F, 0.1F, 0.1F);
						int laneY = -game.getLaneX(trackSeed);
						Group laneNode;
						(laneNode = new Group()).addChild(shadowNode);
						laneNode.addChild(fxNode);
						GameCanvas.placeGroup(laneNode, laneOffset, laneY, mirrorZ);
						layerGroups[lane] = laneNode;
					}
					super.loadProgress = 0x00000055;
					loadStep++;
				}
				break;
			case 8:
				{
					Node carModel = loader.getNodeInGroup(game.getCarModelId());
					GameCanvas.bindImage(carModel, loader.getImage2D(game.getHeadModelId()));
					GameCanvas.setNodeFlag((Transformable) carModel, 0x0000B333);
					((Transformable) carModel).setScale(0.2F, 0.2F, 0.2F);
					GameCanvas.setNodeMode(carModel, 1);
					world.addChild(carModel);
					rootNode = carModel;

					Group carHud = new Group();
					Group carTmp = new Group();

					Node hudPart;
					GameCanvas.bindImage(hudPart = loader.getNodeInGroup(1554), icon);
					carTmp.addChild(hudPart);

					// The array order (1557, 1555, 1556) is the order lightNodes is indexed by
					// later, not ID order.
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
					// The car HUD tree is carHud, then hudNode, then the part and three lights. It
					// starts hidden.
					carHud.setRenderingEnable(false);
					carRoot = carHud;
					((Transformable) carHud).setScale(0.0035F, 0.0035F, 0.0035F);
					world.addChild(carHud);
					GameCanvas.setNodeMode(carHud, 8);
					super.loadProgress = 0x0000005A;
					loadStep++;
				}
				break;
			case 9:
				loadGearTables();
				animator = AssetCache.createCursor();
				buildTrackModels();
				super.loadProgress = 0x0000005F;
				loadStep++;
				break;
			case 10:
				applySpeedA();
				game.applySpeedLevel(getSpeedLevel());
				super.loadProgress = 0x00000062;
				loadStep++;
				break;
			case 11:
				super.loadProgress = 0x00000063;
				loadStep++;
				break;
			// Does not increment loadStep; advanceState is expected to leave this loop. Any other
			// step value resets the loader to step 0.
			case 12:
				super.loadProgress = 0x00000064;
				advanceState();
				break;
			default:
				loadStep = 0;
				super.loadProgress = 0;
				break;
		}
		return;
	}

	private final void updateSlots() {
		for (int slot = 0; slot < actors.length; slot++) {
			RaceCar actor;
			if ((actor = actors[slot]).isActive() && !actor.isNearlyStopped())
				actor.updateTransform();
		}
	}

	private void setPendingMask() {
		pendingMask = 64L;
	}

	/**
	 * Loads at most one matching resource per call, then waits 64 time units before the next one.
	 * Returns true once progress reaches exactly 50.
	 */
	private boolean isLoadDone(int dt) {
		boolean done = false;
		ResourceLoader assets = game.assets;
		if (loadDelay <= 0) {
			int loaded = 0;
			while (loaded < 1 && loadIndex < game.segmentCount) {
				int index = loadIndex << 1;
				int id = (int) GameCanvas.resourceTable[index + 0];
				long trackMask = GameCanvas.resourceTable[index + 1];
				boolean doSomething = false;
				// resourceTable holds an id and a mask for each segment. Entries whose mask shares
				// no bit with pendingMask are skipped.
				if ((trackMask & pendingMask) != 0L) {
					if (AssetCache.loadResource(assets, id)) {
						loaded++;
					} else {
						doSomething = true;
					}
				}
				// A failed load keeps loadIndex, so the same entry is tried again before the pass
				// moves on.
				if (!doSomething)
					loadIndex++;
				// For example, 8 segments with loadIndex 4 gives 40 + 40 / 8 = 45. The value
				// reaches 50 only when loadIndex equals segmentCount.
				super.loadProgress = 40 + 10 * loadIndex / game.segmentCount;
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
	 * Returns every race field to its start values and enters state 3. This needs the loading
	 * steps to have run, because it uses the nodes and animations they create.
	 */
	private void resetGame() {
		GameCanvas.setScreenOffsets(0, 0);
		loadCarData();
		for (int i2 = 0; i2 < groups.length; i2++)
			((Node) groups[i2]).setRenderingEnable(false);
		if (sceneType == 3)
			countLabel = game.getCount() * 1000;
		updateNodeVisibility();
		phase = 0;
		mode = 0;
		messageId = -1;
		// Equal to -35 << 16.
		messageSlide = -2293760;
		crashed = false;
		bumpTimer = 0;
		lateralOffset = 0;
		inRace = false;
		paused2 = false;
		forcedFocusPos = -1;
		if (linkStates != null) {
			GameCanvas.fillArray(linkStates, 0);
			GameCanvas.fillArray(histogramData, 0);
		}
		nitroCount = 0;
		mode2 = 0;
		lastKey = -1;
		// 100 << 16, the same value as turboMax.
		boostCount = 0x00640000;
		wasRaceStarted = false;
		dirty = false;
		// 70 << 16, the same value as the camera range passed in load step 1.
		cameraDist = 0x00460000;
		speed2 = 0x00460000;
		minUnitPos = -1;
		maxCombo = 0;
		GameCanvas.fillFlags(spawnDone, false);
		activeSpawns = 0;
		playerOffset = 0;
		yawOffset = 0;
		wheelSpin = 0;
		cameraYaw = 0;
		rollAngle = 0;
		pageIndex = 0;
		hitCount = 0;
		lastPosition = 0;
		animTime = 0;
		animSpeed = 0;
		game.attachBuffer(0, cameraRig2);
		itemCount = 0;
		stopRun();
		resetScene();
		resetState();
		resetRoad();
		updateTargets(0);
		resetSteerFromLanes();
		resetLanes();
		if (frameList != null)
			setLaneOffsets();
		// These take cameraAngle only after the reset calls above have run, so they get whatever
		// value those calls leave.
		pageIndex = cameraAngle;
		hitCount = cameraAngle;
		cameraYaw = cameraAngle;
		checkpoint = 0;
		needsRefresh = false;
		pendingLane = -1;
		bounceForce = 0;
		bonusTimer = 0;
		initLevelSlots();
		displayFlags = 0;
		setFlag(-1);
		updateTimers(0);
		resetSceneShape();
		player.reset();
		updateCar(0);
		updateSlots();
		GameCanvas.resetTiming();
		setState(3);
		game.applySpeedLevel(getSpeedLevel());
	}

}
