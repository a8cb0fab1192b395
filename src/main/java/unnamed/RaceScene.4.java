package unnamed;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.m3g.World;

/**
 * Race screen that owns the M3G world, the player car and the pools of prebuilt node sets handed
 * to other vehicles. Rates, positions and factors pass through MathUtil as 16.16 fixed point, so
 * 65536 is 1.0. The worked numbers below use that scale.
 */
public final class RaceScene extends BaseScreen {
   private static final int[] tmpValues = new int[4];
   private static final int[] tmpLimits = new int[4];
   private static final int[] tmpOffsets = new int[4];
   /**
    * Shared scratch transform. Every use starts with setIdentity, so nothing carries over between
    * callers.
    */
   public static final Transform tempTransform = new Transform();
   private static int hudBarWidth = 34;
   private static int hudBarX;
   private static int hudBarHeight = 65;
   private static int hudBarY;
   private static int hudPanelWidth = 50;
   private static int hudPanelX;
   private static int hudPanelY;
   private static int hudPanelOffset;
   private static int hudPanelRow;
   private boolean initialized = false;
   private short[] shortBuffer;
   private World world;
   private Camera camera;
   private Group sceneRoot;
   public int sceneType;
   private int cameraAngle;
   private int cameraYaw;
   private int checkpoint;
   private Node primaryModelNode;
   private Node secondaryModelNode;
   private Group hiddenPlayerGroup;
   private AnimState playerAnim;
   private Group[] layerGroups = new Group[2];
   private Node[] wheelEffectNodes = new Node[2];
   private Node[] dirtEffectNodes = new Node[2];
   private AnimState[] wheelEffectAnims = new AnimState[2];
   private AnimState[] dirtEffectAnims = new AnimState[2];
   private Node boostNode;
   private Node brakeNode;
   private AnimState effectAnim;
   private Node sideNode;
   private Node rearNode;
   public RaceCar player;
   private RaceCar[] actors;
   private RaceCar rivalCar;
   private int modeState;
   private byte[] rawTrackData;
   private int steerValue;
   public int playerOffset;
   private int yawOffset;
   private int speedAccum;
   private int grip;
   private int accelRate;
   private int maxSteer;
   private int brakeRate;
   private int wheelSpin;
   private int driftOffset;
   private int rivalCount;
   public RaceCar[] activeVehicles = new RaceCar[4];
   private Node[][] carNodes; // [carIndex][part] -> Node
   private Node dustNode;
   private Node sparkNode;
   private Node gateNode;
   private Node brakeLightNode;
   private Node ghostNode;
   private Node carNode;
   private RaceCar focusCar;
   private boolean offTrackReported;
   /**
    * Tilt per curve strength, indexed by the absolute curve value, so curves must stay within
    * -3..3.
    */
   private static final int[] tiltSteps = new int[]{0, 78643, 110100, 141557};
   private Node[] cachedNodes;
   private Node[][] trackNodeSets;
   private boolean[] trackNodeUsed;
   private Node[][] poolNodeSets;
   private boolean[] flagArray;
   private Node[][] spareNodeSets;
   private boolean[] spareNodeUsed;
   private int maxActive;
   private int dirtyFlags;
   private int checkpointCount;
   private int activeCount;
   private int sideImpulse;
   private boolean dragging;
   private int reverseAngle;
   private boolean finishing;

   /**
    * Per-frame camera and body pose. The order matters: yawOffset must be eased before heading is
    * built from it, and heading feeds both the car rotation and the layer groups.
    */
   private void updateCamera(int delta) {
      int scaledDelta = delta << 6;
      RaceCar car = this.player;
      this.cameraAngle = MathUtil.wrapAngle(MathUtil.atan2(car.getDirX(), car.getDirZ()));
      int target = this.playerOffset;
      if (this.finishing) {
         target <<= 2;
      }

      if (this.dragging) {
         // 51472 is about 0.785. While dragging, the camera swings to this fixed offset, mirrored
         // by the curve sign.
         target = 51472;
         if (car.getCurve() > 0) {
            target = -target;
         }
      }

      int diff = target - this.yawOffset;
      int rate;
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
      // Clamp the step so the offset lands exactly on the target instead of oscillating past it.
      if (rate > 0 && step > diff || rate < 0 && step < diff) {
         step = diff;
      }

      this.yawOffset += step;
      int heading = this.yawOffset + car.getEffectiveAngle();
      this.cameraYaw = MathUtil.wrapAngle(this.cameraAngle + heading);
      Node[] nodes = car.nodes;
      tempTransform.setIdentity();
      GameCanvas.rotateNode(nodes[1], MathUtil.toDegrees(this.cameraYaw), 0, 65536, 0);
      this.wheelSpin += MathUtil.mul(delta, car.speed) << 9;
      int spin = this.wheelSpin;
      // body bobbing built from three combined sine waves
      int bob = MathUtil.mul(MathUtil.mul(MathUtil.sin(spin), MathUtil.sin(spin * 3)), MathUtil.sin(spin / 5)) >> 8;
      int bounce;
      if (car.hasFlagBit(2048)) {
         bounce = MathUtil.mul(bob, 131072);
      } else {
         bounce = MathUtil.mul(bob, 65536 - this.player.getTractionFactor());
      }

      GameCanvas.setNodePosition(nodes[0], car.getPosX(), 0, car.getPosZ());
      GameCanvas.translateTransform(tempTransform, 0, car.pitchVel + bounce << 0, 0);
      GameCanvas.rotateTransform(tempTransform, MathUtil.toDegrees(car.lateralVel), 65536, 0, 0);
      // Off track, nodes[4] keeps its last transform, so the roll freezes rather than resetting.
      if (!car.isOffTrack()) {
         int roll = car.rollVel + car.steerOffset;
         GameCanvas.rotateTransform(tempTransform, MathUtil.toDegrees(roll), 0, 0, 65536);
         ((Group)nodes[4]).setTransform(tempTransform);
      }

      int previous = this.checkpoint;
      int steer;
      if (this.dragging) {
         // Clamped to ±50 (3276800).
         steer = Math.max(-3276800, Math.min(3276800, -(MathUtil.toDegrees(this.yawOffset) >> 1) + MathUtil.mul(-this.reverseAngle, 1310720)));
      } else {
         // Wheel turn limit is 30 on straights and 15 on curves.
         int limit = this.player.getCurve() == 0 ? 1966080 : 983040;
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
      // The checkpoint field holds the previous frame's wheel angle, which the ramp above starts
      // from.
      this.checkpoint = steer;
      int pitch = -MathUtil.mul(0, Math.min(MathUtil.div(car.getTractionFactor(), 13107), 65536));
      int yaw = -MathUtil.toDegrees(heading);
      Transform transform;
      (transform = tempTransform).setIdentity();
      GameCanvas.rotateTransform(transform, yaw, 0, 65536, 0);
      GameCanvas.rotateTransform(transform, pitch, 65536, 0, 0);
      ((Transformable)this.layerGroups[0]).setTransform(transform);
      ((Transformable)this.layerGroups[1]).setTransform(transform);
   }

   /**
    * Eases steerValue toward the key direction and derives playerOffset from it. Because limit is
    * maxSteer << 3 and playerOffset is steer >> 3, the offset stays within ±maxSteer unless
    * finishing.
    */
   private void updateSteering(int delta) {
      int scaledDelta = delta << 6;
      int traction = this.player.getTractionFactor();
      int accelRate = this.accelRate;
      int brakeRate = this.brakeRate;
      int limit = this.maxSteer << 3;
      if (this.finishing) {
         // Finishing widens the limit by 1.5 (98304).
         limit = MathUtil.mul(limit, 98304);
      }

      int steer = this.steerValue;
      int maxValue;
      // Zero traction would divide by zero, so the plain limit is used instead.
      if (traction == 0) {
         maxValue = limit;
      } else {
         maxValue = Math.min(MathUtil.div(this.maxSteer, traction), limit);
      }

      // Input is ignored only when flag 1024 is set and the car is not moving forward.
      if (!this.player.hasFlagBit(1024) || this.player.speed > 0) {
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
      int lane = car.lanePosition;
      int minLane = car.minLane;
      int maxLane = car.maxLane;
      // Steering further out at a lane bound is scaled by about 0.7 (45875) each frame, so it
      // decays instead of stopping hard.
      if (steer > 0 && lane >= maxLane || steer < 0 && lane <= minLane) {
         steer = MathUtil.mul(steer, 45875);
      }

      this.steerValue = steer;
      this.playerOffset = -(steer >> 3);
      car.applyLane();
   }

   public final void clearOffTrackReport() {
      this.offTrackReported = false;
   }

   /**
    * Moves the player sideways from steering, curve drift, lateral drift and any side impulse. It
    * then flags the car when the lane leaves ±72089 (about 1.1).
    */
   private void updateLateral(int delta) {
      RaceCar car = this.player;
      int scaledDelta = delta << 6;
      int shift;
      if (this.dragging) {
         shift = MathUtil.mul(4915, this.reverseAngle);
      } else {
         int traction = car.getTractionFactor();
         shift = MathUtil.mul(MathUtil.mul(MathUtil.mul(MathUtil.div(this.steerValue, this.maxSteer), traction), 131072), scaledDelta);
      }

      if (this.finishing) {
         shift <<= 2;
      }

      int drift = 0;
      int curve = car.getCurve();
      if (this.dragging) {
         if (curve == 0) {
            this.stopDragging();
         }
      } else {
         drift = MathUtil.mul(this.computeTilt(), scaledDelta);
      }

      // Holding the key that steers against the curve scales drift by grip and about 0.8 (52428).
      if (curve < 0 && this.isKeyPressed(1) || curve > 0 && this.isKeyPressed(2)) {
         drift = MathUtil.mul(MathUtil.mul(drift, this.grip), 52428);
      }

      int driftRate;
      if (curve == 0) {
         // Drift eases in at 0.225 per scaled tick on straights and 0.75 on curves.
         driftRate = 14745;
      } else {
         driftRate = 49152;
      }

      // On a sign flip the offset restarts from zero rather than unwinding through the old side.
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

      int lane = car.lanePosition;
      int newLane;
      if (car.isSliding()) {
         newLane = lane + (shift >> 1);
      } else {
         newLane = lane + shift;
      }

      newLane = newLane + this.driftOffset + MathUtil.mul(car.lateralDrift, scaledDelta);
      if (this.sideImpulse != 0) {
         newLane += MathUtil.mul(this.sideImpulse, scaledDelta);
         if (this.sideImpulse > 0) {
            // The impulse decays by 0.6 per scaled tick and is clamped at zero, so it never
            // reverses sign.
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

      // Lane velocity is displacement per scaled tick, measured before lanePosition is
      // overwritten.
      car.laneVelocity = MathUtil.div(newLane - lane, scaledDelta);
      car.lanePosition = newLane;
      if (newLane >= -72089 && newLane <= 72089) {
         car.clearFlag(2048);
      } else {
         car.setFlag(2048);
         // Only one rival reacts per excursion until clearOffTrackReport resets the report flag.
         if (this.rivalCount > 0 && !this.offTrackReported) {
            this.offTrackReported = true;
            int index = this.canvas.randomInt(0, this.rivalCount - 1);
            RaceCar rival;
            // Probes forward with wraparound from a random start. The loop ends only on a non-null
            // entry.
            for(rival = this.activeVehicles[index]; rival == null; rival = this.activeVehicles[index]) {
               index = (index + 1) % this.activeVehicles.length;
            }

            rival.reactToOffTrack();
            return;
         }
      }
   }

   /**
    * Drives the two dirt and two wheel effect animations. Each plays its start clip once, then
    * loops, and plays its stop clip once when it goes inactive. Each node renders only while its
    * animation plays.
    */
   private void updateWheelEffects(int delta) {
      RaceCar car = this.player;
      car.getCurve();
      int lane = car.lanePosition;
      int leftActive = 0;
      int rightActive = 0;
      // Dirt shows only when the car is not flagged off track, is past ±72089 and is faster than
      // 1.875 (122880).
      if (!car.isOffTrack() && (lane < -72089 || lane > 72089) && car.speed > 122880) {
         if (lane < -72089) {
            int overshoot = -72089 - lane;
            leftActive = 1;
            // Running wide by more than 0.3 (19660) past the bound throws dirt from both sides.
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

      Node[] dirtNodes = this.dirtEffectNodes;
      Node[] wheelNodes = this.wheelEffectNodes;
      AnimState[] dirtAnims = this.dirtEffectAnims;
      AnimState[] wheelAnims = this.wheelEffectAnims;

      for(int i = 0; i < 4; ++i) {
         int startAnim;
         int stopAnim;
         int loopAnim;
         int active;
         AnimState anim;
         Node node;
         switch(i) {
         case 2:
         case 3:
            startAnim = 2;
            stopAnim = 3;
            loopAnim = 1;
            if (i == 3) {
               // Wheel effects are never activated here, so they can only run their stop clip.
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

         int current = anim.currentAnim;
         boolean playing = anim.isPlaying();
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
    * Returns lateral drift for the current curve, opposite in sign to the curve. Example: curve 2
    * at speed 65536 gives factor 10485 (0.16), tilt about 17615, returned as -17615.
    */
   private int computeTilt() {
      RaceCar car = this.player;
      int curve;
      if ((curve = car.getCurve()) == 0) {
         return 0;
      } else {
         int factor = MathUtil.mul(car.speed, 10485);
         int tilt = MathUtil.mul(tiltSteps[Math.abs(curve)], factor);
         return curve > 0 ? -tilt : tilt;
      }
   }

   /**
    * Returns null when the counted-vehicle limit is reached, no slot is free or the free slot
    * cannot take this type. A variant of -1 keeps the slot's current variant. This method does not
    * change activeCount.
    */
   private RaceCar acquireVehicle(int type, int variant, int x, int z) {
      RaceCar car = null;
      int slot = this.findFreeSlot();
      if (RaceCar.countsTowardLimit(type) && this.activeCount >= this.maxActive) {
         return null;
      }

      if (slot != -1 && this.actors[slot].canSpawnAs(type)) {
         car = this.actors[slot];
         if (variant != -1) {
            car.setVariant(variant);
         }

         // Nodes are attached before placeAt, so placement applies to a car that is already in the
         // world.
         this.attachVehicle(car);
         car.placeAt(x, z);
         this.applySpawnType(type, car);
      }

      return car;
   }

   /**
    * Type 5 sets state 1 and then shares type 4 handling. In scene type 3 both types set dirty
    * bits 1 and 2.
    */
   private final void applySpawnType(int type, RaceCar car) {
      switch(type) {
      case 5:
         car.setState((short)1);
         // falls through to the shared type 4 handling
      case 4:
         if (this.sceneType == 3) {
            this.dirtyFlags |= 3;
         }
         break;
      default:
         break;
      }
   }

   /**
    * First actor not in use, or -1 when all are taken.
    */
   private final int findFreeSlot() {
      for(int i = 0; i < this.actors.length; ++i) {
         if (!this.actors[i].isInUse()) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Checks run in this order: player, then flag 1, then flag 4194304. A player car never takes
    * the AI path.
    */
   private void attachVehicle(RaceCar car) {
      if (car.isPlayer()) {
         this.setupPlayerVehicle(car);
      } else if (car.hasFlagBit(1)) {
         this.setupAiVehicle(car);
      } else if (car.hasFlagBit(4194304)) {
         attachNodePair(car);
      } else {
         this.attachNodeWithIcon(car);
      }

      Node[] nodes;
      if ((nodes = car.nodes) != null && nodes[0] != null) {
         GameCanvas.applyScope(nodes[0], 8);
         ((Group)this.world).addChild(nodes[0]);
      }
   }

   /**
    * Only non-player AI cars (flag 1) return their node set to a pool. The player's cached set is
    * kept for reuse.
    */
   public final void detachVehicle(RaceCar car) {
      Node[] nodes;
      if ((nodes = car.nodes) != null && nodes[0] != null) {
         ((Group)this.world).removeChild(nodes[0]);
         if (car.hasFlagBit(1) && car != this.player) {
            this.releaseNodes(nodes);
         }
      }
   }

   private void setupPlayerVehicle(RaceCar car) {
      GameCanvas gc = this.canvas;
      car.baseStats = gc.getPlayerStats();
      car.setAcceleration(gc.playerAcceleration);
      car.setTopSpeed(gc.playerTopSpeed);
      car.setBraking(gc.playerBraking);
      EffectFactory ef = gc.effects;
      car.engineTuning = gc.playerEngineTuning;
      car.steerTuning = gc.playerSteerTuning;
      car.brakeTuning = gc.playerBrakeTuning;
      Node[] nodes;
      // The player's node set is built once and only reset on later attaches.
      if (this.cachedNodes != null) {
         nodes = this.cachedNodes;
         GameCanvas.resetNodes(0, nodes);
      } else {
         int carIndex = car.carIndex;
         Node modelBase = this.carNodes[carIndex][0];
         Node modelDetail = this.carNodes[carIndex][1];
         Node skin = null;
         if (gc.isSkinPackLoaded() && gc.areSkinsEnabled()) {
            short skinId = gc.getSkinId(carIndex);
            skin = gc.resources.loadSkinNode(skinId);
            GameCanvas.applySkin(skin, GameCanvas.getSkin(modelBase));
         }

         // The first true argument marks player and track sets. Pool sets pass false.
         nodes = gc.buildCarNodes(carIndex, modelBase, modelDetail, skin, null, this.gateNode, null, this.carNode, this.ghostNode, true);
         this.cachedNodes = nodes;
      }

      this.primaryModelNode = nodes[16];
      this.secondaryModelNode = nodes[17];
      Group hidden = null;
      if (nodes[13] != null) {
         hidden = (Group)nodes[13];
         hidden.setRenderingEnable(false);
      }

      this.hiddenPlayerGroup = hidden;
      // nodes[13] stays hidden but is kept in hiddenPlayerGroup.
      this.playerAnim = ef.createAnim();
      this.playerAnim.play(8, true, true);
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
    * Prebuilds every node set before the race: track sets, one per corner buffer entry; spare
    * sets, all using car 8; and randomly chosen pool sets sized for opponents plus track entries
    * of types 8 and 9.
    */
   private void buildNodeSets() {
      GameCanvas gc = this.canvas;
      int[] corners = gc.getCornerBuffer();
      // Scene 8 replaces the corner buffer with one random car from the current track group.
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
            skin = gc.resources.loadSkinNode(skinId);
            GameCanvas.applySkin(skin, GameCanvas.getSkin(modelBase));
         }

         trackSets[i] = gc.buildCarNodes(carIndex, modelBase, modelDetail, skin, modelExtra, gate, null, this.carNode, this.ghostNode, true);
         this.trackNodeUsed[i] = false;
      }

      int spareCount;
      if ((spareCount = this.checkpointCount) > 0) {
         // Any positive checkpoint count gets at least two spare sets. A count of zero gets none.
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

      int poolCount = gc.getOpponentCount() + GameCanvas.countOfType(8, this.rawTrackData) + GameCanvas.countOfType(9, this.rawTrackData);
      Node[][] poolSets = new Node[poolCount][];
      this.poolNodeSets = poolSets;
      this.flagArray = new boolean[poolSets.length];

      for(int i = 0; i < poolSets.length; ++i) {
         int carIndex = RaceCar.randomCarIndex();
         Node modelBase = this.carNodes[carIndex][0];
         Node modelDetail = this.carNodes[carIndex][1];
         Node modelExtra = this.carNodes[carIndex][2];
         Node brakeLight = this.brakeLightNode;
         poolSets[i] = gc.buildCarNodes(carIndex, modelBase, modelDetail, null, modelExtra, this.gateNode, brakeLight, this.carNode, this.ghostNode, false);
         this.flagArray[i] = false;
      }
   }

   /**
    * In scene 8 the single track set is returned even if already taken. Otherwise it returns the
    * first unused set whose corner entry equals the car index, or null.
    */
   private Node[] takeTrackNodes(int cornerSet) {
      if (this.sceneType == 8) {
         this.trackNodeUsed[0] = true;
         return this.trackNodeSets[0];
      } else {
         int[] corners = this.canvas.getCornerBuffer();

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

   /**
    * First unused spare set, reset before reuse, or null when all are taken.
    */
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

   /**
    * First unused pool set, reset before reuse, or null when all are taken.
    */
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
    * Matches by identity, not contents. An array from none of the pools is ignored.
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

   private void setupAiVehicle(RaceCar car) {
      GameCanvas gc = this.canvas;
      int ci = car.carIndex;
      car.baseStats = gc.getCarStats(ci);
      car.setAcceleration(gc.getCarAcceleration(ci));
      car.setTopSpeed(gc.getCarTopSpeed(ci));
      car.setBraking(gc.getCarBraking(ci));
      EffectFactory ef = gc.effects;
      car.engineTuning = gc.getCarEngineTuning(ci);
      car.steerTuning = gc.getCarSteerTuning(ci);
      car.brakeTuning = gc.getCarBrakeTuning(ci);
      int carIndex = car.carIndex;
      Node[] nodes;
      if (car.isTrackCar()) {
         nodes = this.takeTrackNodes(carIndex);
      } else if (car.hasFlagBit(4)) {
         nodes = this.takeSpareNodes();
      } else {
         nodes = this.takePoolNodes();
         // Display mode 0 hides nodes 18/19, mode 1 hides 16/17, and any other mode shows both
         // pairs.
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
      // Car 8 gets a dust effect and car 9 a spark effect, each a looping clip scaled to 0.1.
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
         ((Transformable)particleNode).setScale(0.1F, 0.1F, 0.1F);
         car.particleAnim = anim;
      }

      car.setNodes(nodes);
   }

}
