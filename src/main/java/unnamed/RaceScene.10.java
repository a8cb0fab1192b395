package unnamed;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

	/**
	 * Race screen that also runs scripted dialogue boxes, a message bar, a step sequence (mode 1
	 * to 7) and the rows of the results screen. Positions and speeds are 16.16 fixed point, so
	 * 65536 is 1.0.
	 */
	public final class RaceScene extends BaseCanvas {
	  private static final int[] laneDirs = new int[4];
	  private static final int[] camVecA = new int[4];
	  private static int elapsedTicks;
	  private static int frameCounter;
	  private static int brakeForce = 50;
	  private static int originX;
	  private static int originY;
	  private static int viewWidth;
	  private int state;
	  private boolean paused = false;
	  private boolean triggered = false;
	  private int mode;
	  private boolean armed;
	  private World world;
	  private Camera camera;
	  private Transform cameraTransform;
	  private Transform viewTransform;
	  private Node rootNode;
	  private int[] roadTextureIds;
	  private int clearColor;
	  public int sceneType;
	  private int baseY;
	  private int boostTimer;
	  private int[] linkStates;
	  private int[] histogramData;
	  private int nitroCount;
	  private int hitCount;
	  private int checkpoint;
	  private Node[] nodeList;
	  private int pendingStep;
	  private EdgeList nodePool = new EdgeList(4);

	  public RaceCar player;
	  private RaceCar[] actors;
	  private RaceCar[] frameList;
	  private RaceCar rearUnit;
	  private int boostCount;
	  private int tickCounter;
	  private int scrollOffset;
	  private int messageTimer;
	  /**
	   * 70.0 in 16.16. updateActorNode shrinks bodies only when this is below 70.0.
	   */
	  private int baseSpeed = 4587520;
	  private int fuel;
	  private int minUnitPos;
	  private byte maxPages;
	  private int maxCombo;
	  private int deployDelay;
	  private int deployPos;
	  private int rankValue;
	  private int lastPosition;
	  private short extraSlots;
	  private short animSpeed;
	  private int animTime;
	  private RaceCar focusActor;
	  private boolean[] flagArray;
	  private int flagBits;
	  private int activeCount;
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
	  private Hud textView;
	  /**
	   * Read once when the class is loaded, not per scene.
	   */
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

	  private void appendStatusText() {
	    TextBuffer buf = GameCanvas.acquireBuffer();
	    this.game.appendIndex(buf, 140);
	    GameCanvas.appendText(buf, " ");
	    this.game.appendTextId(buf, 141);
	    submitText(buf);
	    GameCanvas.releaseBuffer(buf);
	  }


	  private final void loadSceneScript(int index) {
	    short[][][] scripts;
	    if ((scripts = this.game.getScripts()) != null && scripts[index] != null)
	      startScript(scripts[index]);
	  }

	  private final void startScript(short[][] script) {
	    if (this.textView == null) this.textView = Resources.createHud();
	    this.scriptLines = script;
	    this.lineIndex = 0;
	    this.lineCount = script.length;
	    // the tallest speaker graphic sets the dialogue box height; kind 11 has none
	    int maxWidth = 0; for (int i = 0; i < this.lineCount; ++i) { short code;
	      if ((code = script[i][0]) != 11) { int width;
	        if ((width = Resources.charWidth(code, 0)) > maxWidth) maxWidth = width;  }

	    }
	    this.textAreaHeight = maxWidth == 0 ? 48 : maxWidth;
	    loadCurrentLine();
	    // This must run after loadCurrentLine, which sets slideLimit. The portrait starts hidden
	    // by exactly its own width.
	    this.slideY = -this.slideLimit;
	    // In scene 8 the box slides vertically from -48.0 (drawDialogue uses slideX as y there).
	    // Otherwise it starts one screen width to the left.
	    this.slideX = sceneType == 8 ? -3145728 : -(((Displayable)this.game).getWidth() << 16);
	    this.transitionPhase = 0;
	    // -35.0 hides the bar by its minimum height of 35 px, which is also where updateMessage
	    // parks it after sliding out.
	    this.messageSlide = -2293760;
	    if (this.currentKind != 11) this.textView.show(38, true, false);
	    else this.textView.show(11, true, true);
	  }

	  private final void loadCurrentLine() {
	    GameCanvas game = this.game;
	    short[][] scriptLines = this.scriptLines;
	    int lineIndex = this.lineIndex;
	    short code;
	    int stepWidth = Resources.stringWidth(code = scriptLines[lineIndex][0], 0);
	    // Wrap width leaves room for the portrait plus a 6 px margin.
	    int x = ((Displayable)game).getWidth() - stepWidth - 6;
	    game.layoutText(scriptLines[lineIndex][1], 1, x);
	    int rowHeight = GameCanvas.lineHeight(1);
	    int rows = this.textAreaHeight / rowHeight;
	    this.currentKind = code;
	    this.pageIndex2 = 0;
	    this.pageHeight = rows;
	    // Rounds up: 5 lines at 2 rows per page give 3 pages, 4 lines give 1 + 2 - 1 = 2, and no
	    // lines give 0. rows must be at least 1, or this divides by zero.
	    this.pageCount = 1 + GameCanvas.getLayoutLines() / this.pageHeight;
	    if (GameCanvas.getLayoutLines() % this.pageHeight == 0) { --this.pageCount; }
	    this.slideLimit = stepWidth << 16;
	    if (this.pageCount > 1) {
	      GameCanvas.setSoftKeys(0, 2);
	       return; }
	    GameCanvas.setSoftKeys(0, 8);
	  }

	  private final void updateTransition(int ticks) {
	    // ticks << 6 is ticks / 1024 in 16.16. 16 ticks give a step of 1/64, so a speed of 240.0
	    // moves 3.75 px.
	    int step = ticks << 6;
	    if ((this.textView.state == 38 && !this.textView.finished) || (this.textView.state != 38 && this.textView.state != this.currentKind))
	      this.textView.show(this.currentKind, true, true);
	    this.textView.update(ticks);
	    // phases: 0 slide portrait in, 1 slide box in, 2 shown, 3 slide box out, 4 slide portrait out
	    switch (this.transitionPhase) {
	    case 0:
	      this.slideY += FixedMath.mul(15728640, step);
	      if (this.slideY >= 0) { this.slideY = 0; this.transitionPhase = 1; } break;
	    case 1:
	      int limit = this.sceneType == 8 ? 6291456 : 32768000;
	      this.slideX += FixedMath.mul(limit, step);
	      if (this.slideX >= 0) { this.slideX = 0; this.transitionPhase = 2; } break;
	    case 2:
	      break;
	    case 3:
	      int edge = this.sceneType == 8 ? -3145728 : -(((Displayable)this.game).getWidth() << 16);
	      int speed = this.sceneType == 8 ? 6291456 : 32768000;
	      this.slideX -= FixedMath.mul(speed, step);
	      if (this.slideX < edge) { this.slideX = edge; this.transitionPhase = 4; } break;
	    case 4:
	      if (!this.textView.finished) {
	        this.slideY -= FixedMath.mul(15728640, step);
	        if (this.slideY < -this.slideLimit) { this.slideY = -this.slideLimit;
	          advanceState(); }
	      }
	      break;
	    default:
	      break;
	    }
	  }

	  private final void drawDialogue(Graphics graphics) {
	    // In scene 8 the portrait stays at x 0 and everything moves on y. In other scenes the
	    // portrait and box move on x.
	    int x1 = this.sceneType == 8 ? 0 : this.slideY >> 16;
	    int y1 = this.sceneType == 8 ? this.slideX >> 16 : 0;
	    int x2 = this.slideLimit >> 16;
	    int x3 = this.sceneType == 8 ? 0 : this.slideX >> 16;
	    int y2 = this.sceneType == 8 ? this.slideX >> 16 : 0;
	    int textHeight = this.textAreaHeight;
	    Resources.setPaint(graphics, 0);
	    graphics.fillRect(x3, y2, viewWidth, textHeight);
	    this.textView.render(graphics, x1, y1);
	    if (this.transitionPhase == 2) {
	      // Text shows only once fully slid in. Kind 11 has no portrait, so it is centred; other
	      // kinds start 3 px right of the portrait. Each page draws pageHeight rows from row
	      // pageHeight * pageIndex2.
	      GameCanvas.drawLayout(1, this.currentKind == 11 ? x3 + (viewWidth >> 1) : x3 + x2 + 3, y2 + (textHeight >> 1), this.currentKind == 11 ? 3 : 6, this.pageHeight * this.pageIndex2, this.pageHeight);
	    }
	  }

	  private final void handlePointer2(int x, int y) {
	    // Taps in phases 3 and 4 are ignored. A tap while the box is sliding in (phase 1) closes
	    // the whole dialogue. Other taps advance a page, then a line, then close after the last
	    // page of the last line.
	    if (!collidesWith(x, y, 4128, 10)) return;
	    if ((this.transitionPhase == 3) || (this.transitionPhase == 4)) return;
	    if (this.transitionPhase == 1) {
	      this.transitionPhase = 3;
	      if (this.currentKind == 11) this.textView.finished = false; else
	      {
	        this.currentKind = 37;
	        this.textView.show(37, true, false);
	      }
	      return;
	    }
	    if (this.pageIndex2 == this.pageCount - 1) {
	      if (this.lineIndex == this.lineCount - 1) {
	        this.transitionPhase = 3;
	        if (this.currentKind == 11) this.textView.finished = false; else
	        {
	          this.currentKind = 37;
	          this.textView.show(37, true, false);
	        }
	        GameCanvas.setSoftKeys(0, 0);
	        return;
	      }
	      ++this.lineIndex;
	      loadCurrentLine();
	      if (this.pageIndex2 == this.pageCount - 1) GameCanvas.setSoftKeys(0, 8); else
	        GameCanvas.setSoftKeys(0, 2);
	      return;
	    }
	    ++this.pageIndex2;
	    if (this.pageIndex2 == this.pageCount - 1) GameCanvas.setSoftKeys(0, 8); else
	      GameCanvas.setSoftKeys(0, 2);
	  }

	  public final void checkSpecialAction() {
	    if ((this.sceneType == 8) && (this.mode == 7) && this.armed)
	      triggerEvent();
	  }

	  private final void updateState(int ticks) {
	    RaceCar player = this.player;
	    // eventDelay counts down only while non-negative. A negative value means the wait is over,
	    // which is what the steps below test.
	    if (this.eventDelay >= 0) this.eventDelay -= ticks;
	    switch (this.mode) {
	    case 1:
	      if ((player.isBoost()) && (player.speed < 245760))
	        setState2(2);
	      break;
	    case 2:
	      if ((this.eventFired) && (this.eventDelay < 0)) setState2(3);
	      break;
	    case 3:
	      // Advances only once no actors remain active. Until then bit 0 of flagBits is kept set.
	      if (this.eventDelay < 0) if (this.activeCount == 0) setState2(4); else {
	        if ((this.flagBits & 0x1) == 0) this.flagBits = 3;
	      }
	      break;
	    case 4:
	      if ((this.eventFired) && (this.eventDelay < 0)) setState2(5);
	      break;
	    case 5:
	      if ((this.eventFired) && (this.eventDelay < 0)) setState2(6);
	      break;
	    case 6:
	      // subActor is spawned by setState2(6), so it is non-null by the time mode 6 runs.
	      if ((this.eventFired) && (!this.subActor.isActive())) setState2(7);
	      break;
	    case 7:
	      if ((this.eventFired) && (this.eventDelay < 0)) {
	        this.mode2 = 1;
	        advanceState();
	      } break;
	    default:
	      break;
	    }
	    updateMessage(ticks);
	  }

	  private final void triggerEvent() {
	    // Fires once per step. setState2 clears eventFired when entering most steps.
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
	      // Mode 6 sets no delay. updateState waits for subActor to go inactive instead.
	      this.subActor.triggerSpin();
	      break;
	    case 7:
	      this.eventDelay = 5000;
	      break;
	    default:
	      break;
	    }
	    this.eventFired = true;
	  }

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
	   * mode is assigned last, so the cases below and startScript still see the previous step.
	   */
	  private final void setState2(int next) {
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
	      // Spawned 5.0 below the player's lane height, facing the same heading.
	      this.subActor = acquireVehicle(1, defaultFrame, player.getLaneHeight() - 327680, player.heading);
	      queueMessage(189);
	      break;
	    case 7:
	      this.eventFired = false;
	      this.armed = false;
	      code = 181;
	      queueMessage(190);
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
	   * Message ids must match the ones setState2 queues for each step.
	   */
	  private final void resendHint() {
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
	   * If a message is showing, it is slid out first (state 2). The pending id is shown once the
	   * bar is hidden and only while state is 6; otherwise it waits.
	   */
	  private final void queueMessage(int id) {
	    this.pendingMessage = id;
	    if (this.messageId == -1) showMessage(); else
	      this.messageState = 2;
	  }

	  private final void showMessage() {
	    int width = ((Displayable)this.game).getWidth() - 8;
	    this.game.setLineSlot(0, this.pendingMessage, 1, width);
	    this.messageId = this.pendingMessage;
	    this.pendingMessage = -1;
	    this.messageState = 0;
	  }

	  private final void updateMessage(int ticks) {
	    int step = ticks << 6;
	    // state 0 slides the bar in, state 2 slides it out before the next message
	    switch (this.messageState) {
	    case 0:
	      this.messageSlide += FixedMath.mul(4587520, step);
	      if (this.messageSlide > 0) { this.messageSlide = 0; this.messageState = 1; } break;
	    case 2:
	      this.messageSlide -= FixedMath.mul(4587520, step);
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

	  private final void drawMessageBar(Graphics graphics) {
	    GameCanvas game = this.game;
	    int h;
	    // Height is at least 35 px: 2 rows of 12 px plus 8 gives 32, so 35 is used.
	    int barHeight = (h = GameCanvas.getSecondaryLines(0) * GameCanvas.lineHeight(1) + 8) > 35 ? h : 35;
	    Resources.setPaint(graphics, 0);
	    graphics.fillRect(0, this.messageSlide >> 16, ((Displayable)game).getWidth(), barHeight);
	    GameCanvas.drawText(0, 1, game.getBarHeight(), (this.messageSlide >> 16) + (barHeight >> 1), 3);
	  }

	  /**
	   * nitroCount indexes histogramData and must stay below its length. refreshSplits runs before
	   * the increment, so it sees the old count with the new sample stored.
	   */
	  private void pushSample(int index, int value) {
	    this.linkStates[index] = (value >> 12);
	    this.histogramData[this.nitroCount] = (value >> 12);
	    refreshSplits();
	    this.nitroCount += 1;
	    showTimeValue(value >> 12, 0); }

	  private void applyAction(boolean press) {
	    GameCanvas game = this.game;
	    int sceneType = this.sceneType;
	    int code = 0;
	    switch (sceneType) {
	    case 0:
	    case 1:
	    case 2:
	    case 7:
	      // Key 2 picks slot 0 and key 3 picks the last frame slot. The key is cleared so it does
	      // not carry over.
	      if ((game.isPressed(2)) || (game.isPressed(3))) {
	        if (game.isPressed(2)) {
	          code = 176;
	          this.player.slot = 0;
	          game.clearPressed(2);
	        } else {
	          code = 177;
	          this.player.slot = (this.frameList.length - 1);
	          game.clearPressed(3);
	        }
	      }
	      else {
	        int s1;
	        if ((s1 = this.player.slot) == 0) code = 176; else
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
	    // Scene 8 commits straight away and returns, with no results rows, no results pending and
	    // no key reset.
	    case 8:
	      game.setAmount(this.minUnitPos);
	      game.setLimit(this.player.lapTicks);
	      game.setMax(this.maxCombo);
	      GameCanvas.commitResult(game.selectedCup, game.selectedTrack);
	      return;
	    default:
	      break;
	    }

	    // Runs before commitResult so the node count it reads is the one from before this commit.
	    sendCommandList(code, press);
	    if (press) {
	      if (game.hasNodes()) {
	        byte cup = game.selectedCup;
	        byte track = game.selectedTrack;
	        int count;
	        GameCanvas.awardPoints(count = game.countNodes(cup, track));
	        if (sceneType == 7) {
	          // Scene 7 pauses only when the track was not flagged before markNode.
	          if (!GameCanvas.isFlagged(cup, track)) this.paused = true;
	          game.markNode(cup);
	        }
	        // Read before commitResult, so triggered is set only when this commit newly flags the
	        // cup.
	        boolean flagged = game.isFlaggedNode(cup);
	        GameCanvas.commitResult(cup, track);
	        if ((game.isFlaggedNode(cup)) && (!flagged)) this.triggered = true;
	        if ((this.sceneType == 3) || (this.sceneType == 6))
	          game.setLimit(this.player.lapsDone);
	      }
	    }
	    game.setMax(this.maxCombo);
	    if (this.sceneType == 4)
	      game.setTimer(this.animSpeed);
	    else if (this.maxPages > -1) {
	      game.setAmount(this.minUnitPos);
	      game.setLimit(this.player.lapTicks);
	    }
	    GameCanvas.setResultsPending(true);
	    game.resetKeys();
	  }

	  private final int getTargetFrame() {
	    int sceneType = this.sceneType;
	    RaceCar player = this.player;
	    int frame;
	    // Scenes 3 and 6 report laps done. Scene 2 reports laps done before any lap, then lapTicks
	    // plus laps while not drafting, otherwise lapTicks.
	    if ((sceneType == 3) || (sceneType == 6))
	      frame = player.lapsDone;
	    else if (sceneType == 2) {
	      if (player.lastLap == 0)
	        frame = player.lapsDone;
	      else if (!player.isDrafting()) {
	        int q1;
	        frame = (q1 = player.lapTicks) + player.lapsDone;
	      }
	      else
	        frame = player.lapTicks;
	    }
	    else {
	      frame = player.lapTicks;
	    }return frame;
	  }

	  private void sendCommandList(int command, boolean press) {
	    GameCanvas game = this.game;
	    RaceCar player = this.player;
	    int sceneType = this.sceneType;
	    boolean locked = game.hasNodes();
	    int target = getTargetFrame();
	    // A lastLap of -1 is shown as 0.
	    int lastLap = player.lastLap == -1 ? 0 : player.lastLap;
	    int extra = 0;
	    int lastPos = this.lastPosition;
	    int width = this.minUnitPos;
	    if (press)
	      extra = game.countNodes(game.selectedCup, game.selectedTrack);
	    // rows of {text id, value} for the results screen
	    int[][] cmds;
	    switch (sceneType) {
	    case 0:
	    case 2:
	      if (locked) {
	        cmds = new int[][] { new int[] { 153, player.slot + 1 }, new int[] { 154, target }, new int[] { 72, width }, new int[] { 155, lastLap }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 153, player.slot + 1 }, new int[] { 154, target }, new int[] { 72, width }, new int[] { 155, lastLap }, new int[] { 166, lastPos } };
	      break;
	    case 1:
	      if (locked) {
	        cmds = new int[][] { new int[] { 153, player.slot + 1 }, new int[] { 154, target }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 153, player.slot + 1 }, new int[] { 154, target }, new int[] { 166, lastPos } };
	      break;
	    case 3:
	      if (locked) {
	        cmds = new int[][] { new int[] { 154, target }, new int[] { 150, this.extraSlots }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 154, target }, new int[] { 150, this.extraSlots }, new int[] { 166, lastPos } };
	      break;
	    case 4:
	      if (locked) {
	        cmds = new int[][] { new int[] { 157, this.animSpeed }, new int[] { 154, target }, new int[] { 158, this.animTime }, new int[] { 166, lastPos }, new int[] { 152, extra } };
	      }
	      else
	        cmds = new int[][] { new int[] { 157, this.animSpeed }, new int[] { 154, target }, new int[] { 158, this.animTime }, new int[] { 166, lastPos } };
	      break;
	    case 5:
	      int length = this.histogramData.length;
	      int count;
	      // One row per sample, then sum, target and position, plus one extra row when locked. For
	      // 7 samples that is 10, or 11 when locked.
	      int total = (count = locked ? 4 : 3) + length;
	      int k = 0;
	      cmds = new int[total][];
	      int sum = 0;
	      for (int i = 0; i < length; ++i) {
	        int code;
	        // Sample 0 and any sample past 6 both use text 159.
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
	      // Unknown scene types give an empty list.
	      cmds = new int[0][];
	    }

	    this.requestKind = command;
	    this.menuEntries = cmds;
	  }

	  private void clearExtraSlots() {
	    this.extraSlots = 0;
	  }

	  private void drawScene3D(Graphics graphics) {
	    GameCanvas game = this.game;
	    graphics.setColor(clearColor);
	    graphics.fillRect(0, frameCounter >> 2, viewWidth, frameCounter >> 1);
	    if (this.camera == null) return;
	    GameCanvas.alignCamera(this.camera, cameraTransform, this.viewTransform);
	    graphics.setClip(originX, originY, viewWidth, frameCounter);
	    Graphics3D graphics3D = game.graphics3D;
	    // releaseTarget sits in finally so the Graphics3D is unbound even if rendering throws. A
	    // target left bound would make the next bindTarget fail.
	    try {
	      graphics3D.bindTarget(graphics);
	      graphics3D.setViewport(originX, originY, viewWidth, frameCounter);
	      ((Transformable)this.camera).setTransform(cameraTransform);
	      renderActors(graphics3D);
	      graphics3D.render(this.world);
	    }
	    finally {
	      graphics3D.releaseTarget();
	    }
	    if (this.state == 6) drawRivals(graphics);
	    // The clip was narrowed to the 3D viewport above, so the full screen clip is restored for
	    // the overlays drawn after this.
	    graphics.setClip(0, 0, ((Displayable)game).getWidth(), ((Displayable)game).getHeight());
	  }

	  private void renderActors(Graphics3D g3d) {
	    RaceCar[] actors = this.actors;
	    for (int i = 0; i < actors.length; ++i) {
	      RaceCar car;
	      // Cars that are inactive or not in a turn get their body hidden, so nodes drawn last
	      // frame do not stay on screen.
	      if ((car = actors[i]).isActive() && (car.isInTurn())) {
	        if (!car.hasFlag(4194304)) {
	          if (car != this.player)
	            if (car.hasFlag(1)) updateActorNode(car.index); else
	              enableNode(car);
	        }
	        else enableNode(car);
	        Node[] nodes;
	        if (((nodes = car.body) != null) && (nodes[0] != null))
	          nodes[0].setRenderingEnable(true);
	      } else { Node[] nodes;
	        if (((nodes = car.body) != null) && (nodes[0] != null))
	          nodes[0].setRenderingEnable(false);
	      }
	    }
	  }

	  /**
	   * Requires body and body[0] to be non-null. Unlike the checks in renderActors, this does not
	   * test for null.
	   */
	  private static void enableNode(RaceCar car) {
	    Node[] nodes;
	    (nodes = car.body)[0].setRenderingEnable(true);
	  }

	  /**
	   * index must be the car's own slot in actors, because its body nodes are read from there.
	   */
	  private void updateActorNode(int index) {
	    RaceCar car;
	    Node[] nodes = (car = this.actors[index]).body;
	    int tilt;
	    // values are 16.16 fixed point; tilt stretches the body along one axis
	    if ((tilt = car.bodyTilt) > 0) {
	      int scale = 65536 + FixedMath.mul(FixedMath.mul(tilt, 6553), 327680);
	      int spin;
	      if ((spin = 4587520 - this.baseSpeed) > 0) {
	        int tmp;
	        scale = FixedMath.mul(tmp = 65536 - FixedMath.mul(spin, 655), scale);
	      }
	      if (car.state == 7) GameCanvas.scaleNode(scale, 65536, nodes); else
	        GameCanvas.scaleNode(65536, scale, nodes);
	    }
	    else
	    {
	      GameCanvas.scaleNode(65536, 65536, nodes);
	    }int frame;
	    // Frame by tilt: below 1.3 gives 0, 1.3 up to 2.0 gives 1, 2.0 up to 4.0 gives 2, and 4.0
	    // or more gives 3. The focus actor always keeps frame 0.
	    if ((tilt >= 85196) && (this.focusActor != car)) {
	      if (tilt < 131072) frame = 1;
	      else if (tilt < 262144) frame = 2;
	      else frame = 3; } else { frame = 0;
	    }
	    GameCanvas.setNodeFrame(frame, nodes);
	    nodes[0].setRenderingEnable(true);
	  }
  }
