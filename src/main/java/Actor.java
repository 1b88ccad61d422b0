/*
 * Implements game objects whose behaviour is chosen by the integer type field. A constructor
 * converts pixel coordinates to fixed point with 8 fractional bits, copies level data into params
 * through initType and registers the actor with ScreenHelper.addActor. Each tick, update first
 * runs handleInteractions, which handles flag-driven contact, landing and side pushes against the
 * shared static hero and, for some flags, overlap with type 50 actors. It then runs the per-type
 * state machine for triggers, platforms, launchers, checkpoints and enemies. advanceAnimation
 * steps frames, recomputes bounds through computeBounds and sets animEnded, which update reads to
 * move between states. drawInWorld maps world positions to screen pixels, and saveState/loadState
 * snapshot an actor into an int array, while scratch buffers, hero, scratchActor and the
 * chasing/waiting/stepCount statics are shared by every actor.
 */
import javax.microedition.lcdui.Graphics;

public class Actor extends TileLayer {
   /**
    * World position in 1/256 pixel units; the constructors store x << 8, so pixel 100 becomes
    * 25600.
    */
   int worldX;
   int worldY;
   /**
    * Per-frame draw offset taken from the sprite set's frameDx/frameDy by updateOffset, in 1/256
    * pixels and negated when the matching flip bit is set.
    */
   int offsetX;
   int offsetY;
   int zOrder;
   int type;
   int levelId = 999;
   /**
    * Recomputed by updateViewFlags: bit 1 means the box overlaps GameState.viewBounds, bit 2 means
    * the actor counts as inside GameState.activeBounds.
    */
   int viewFlags;
   /**
    * -1 means not linked, which isLinked tests; saveState stores it in slot 0 and loadState does
    * not read it back.
    */
   int index = -1;
   int state;
   int direction;
   /**
    * Left, top, right, bottom in 1/256 pixels, filled by computeBounds or computeBoundsAt. Types
    * 37 to 40 hold absolute values; sprite-based types hold values relative to worldX/worldY.
    */
   int[] bounds;
   /**
    * Per-type slot array whose layout is set up by initType; the same index means different things
    * for different types.
    */
   int[] params;
   public boolean visible;
   int speedX;
   int speedY;
   /**
    * Bit mask read by handleInteractions, canReach, computeBounds and advanceAnimation; bits 0 to
    * 3 and 5 to 8 (495) drive hero contact and solid pushing, higher bits switch extra behaviour
    * on.
    */
   int behaviorFlags;
   /**
    * Set only by advanceAnimation when a frame step runs past either end, and cleared again at the
    * start of each advanceAnimation call and on every animation restart.
    */
   private boolean animEnded;
   final boolean isLinked() {
      return this.index != -1;
   }

   /**
    * The layout is 11 header slots followed by params, so an actor with 4 params yields 15 ints.
    * Slot 8 stays 0, and slots 9 and 10 hold animation and frame.
    */
   final int[] saveState() {
      int paramCount = this.params != null?this.params.length:0;
      int[] saved = new int[paramCount + 11];
      saved[0] = this.index;
      saved[1] = this.worldX;
      saved[2] = this.worldY;
      saved[3] = this.offsetX;
      saved[4] = this.offsetY;
      saved[5] = this.flags;
      saved[6] = this.state;
      // A type 40 camera trigger is stored as idle, so after loading it checks heroNearby again
      // and reapplies its camera limits on the next update instead of assuming it still holds
      // them.
      if(this.type == 40) {
         saved[6] = 0;
      }

      saved[7] = this.direction;
      saved[9] = this.getAnimIndex();
      saved[10] = this.getFrame();

      for(int i = 0; i < paramCount; ++i) {
         saved[i + 11] = this.params[i];
      }

      return saved;
   }

   /**
    * The array must be at least params.length + 11 long, as saveState produces. Slot 0 is ignored
    * and the saved frame in slot 10 is not restored.
    */
   final void loadState(int[] saved) {
      this.worldX = saved[1];
      this.worldY = saved[2];
      this.offsetX = saved[3];
      this.offsetY = saved[4];
      this.flags = saved[5];
      this.state = saved[6];
      this.direction = saved[7];
      // Mode 0 restarts at frame 0 and clears speedX, speedY and trackSpeed when the animation
      // differs; in every case computeBounds runs with the restored position and flags.
      this.setAnimation(saved[9], 0);
      int paramCount = this.params != null?this.params.length:0;

      for(int i = 0; i < paramCount; ++i) {
         this.params[i] = saved[i + 11];
      }

   }

   /**
    * The result depends on hero.worldX, GameState.viewBounds and GameState.activeBounds, so those
    * must be current before this is called.
    */
   final void updateViewFlags() {
      this.viewFlags = 0;
      // Extra horizontal reach in 1/256 pixels, nonzero only for a type 44 platform of kind 0.
      int margin = 0;
      if(this.type == 44 && this.params[0] == 0) {
         margin = 21760;
      }

      // Only actors whose origin is within 128 px horizontally of the hero (32768 = 128 << 8) get
      // flags. A type 44 with kind 0 gets another 85 px (21760). Any other actor keeps
      // viewFlags 0 from the reset above.
      if(hero.worldX - this.worldX <= margin + 32768 && hero.worldX - this.worldX >= -32768 - margin) {
         // A platform that has not started yet gets its base animation here, so its sprite box is
         // valid before the view tests below.
         if(this.type == 44 && this.state == 0) {
            this.setAnimation(this.params[0], 0);
         }

         // Trigger and region types use their absolute computeBounds box; every other type uses
         // its last sprite part, which computePartBox writes as x, y, width, height in pixels.
         if(this.type != 37 && this.type != 38 && this.type != 40 && this.type != 39) {
            if(this.sprites != null) {
               this.sprites.computePartBox(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0), this.sprites.getPartCount(this.sprites.findFrameIndex(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0))) - 1, tmpCoords, this.flags);
               // Width and height become right and bottom edges, then all four are scaled by 256
               // and shifted by the origin. A part (-8, -16, 16, 16) at worldX 25600 gives left
               // 23552 and right 27648.
               tmpCoords[2] += tmpCoords[0];
               tmpCoords[3] += tmpCoords[1];
               tmpCoords[0] = this.worldX + (tmpCoords[0] << 8);
               tmpCoords[2] = this.worldX + (tmpCoords[2] << 8);
               tmpCoords[1] = this.worldY + (tmpCoords[1] << 8);
               tmpCoords[3] = this.worldY + (tmpCoords[3] << 8);
            }
         } else {
            // computeBounds returns the shared bounds array, so its values are copied into
            // tmpCoords rather than aliased.
            int[] box = this.computeBounds();

            for(int i = 0; i < tmpCoords.length; ++i) {
               tmpCoords[i] = box[i];
            }
         }

         if(CollisionUtil.rectsOverlap(tmpCoords, GameState.viewBounds)) {
            this.viewFlags |= 1;
         }

         if(pointInBox(this.worldX, this.worldY, GameState.activeBounds)) {
            this.viewFlags |= 2;
         }

         // A camera trigger also counts as active when any part of its area overlaps the active
         // region, not only its origin.
         if(this.type == 40 && CollisionUtil.rectsOverlap(tmpCoords, GameState.activeBounds)) {
            this.viewFlags |= 2;
         }

         // Platforms in range are drawn and updated regardless of the view tests above.
         if(this.type == 44) {
            this.viewFlags |= 2;
            this.viewFlags |= 1;
         }

      }
   }

   public static boolean isSolidTile(int value) {
      return value == 1;
   }

   /**
    * box is ordered left, top, right, bottom, and the test goes through CollisionUtil.inRange on
    * each axis.
    */
   private static boolean pointInBox(int x, int y, int[] box) {
      return CollisionUtil.inRange(x, box[0], box[2]) && CollisionUtil.inRange(y, box[1], box[3]);
   }

   /**
    * Edges are inclusive, so two boxes that only share an edge still intersect.
    */
   static final boolean intersects(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
      return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
   }

   /**
    * bounds must hold absolute coordinates here, which computeBounds provides for types 37 to 40
    * such as the type 40 trigger that calls this.
    */
   private boolean heroNearby() {
      return pointInBox(hero.worldX, hero.worldY, this.bounds);
   }

   /**
    * Which button mask is tested depends on flag bit 0 (flipped). isForwardKey tests the
    * opposite pairing.
    */
   public boolean isBackKey(boolean held) {
      // Unflipped actors (bit 0 clear) test mask 4112 as back; flipped ones test 8256.
      int buttons = held?GameState.buttonsHeld:GameState.buttonsPressed;
      if((this.flags & 1) == 0) {
         if((buttons & 4112) != 0) {
            return true;
         }
      } else if((buttons & 8256) != 0) {
         return true;
      }

      return false;
   }

   /**
    * The mirror of isBackKey: an unflipped actor treats 8256 as forward and a flipped one treats
    * 4112.
    */
   public boolean isForwardKey(boolean held) {
      int buttons = held?GameState.buttonsHeld:GameState.buttonsPressed;
      if((this.flags & 1) != 0) {
         if((buttons & 4112) != 0) {
            return true;
         }
      } else if((buttons & 8256) != 0) {
         return true;
      }

      return false;
   }

   Actor() {
      this.bounds = new int[4];
      // type is still 0 here, so the test passes and every actor built this way gets flags
      // 33554432, which makes advanceAnimation call Collision.physicsStep, plus moveMask 123 and
      // the top behaviorFlags bit.
      if((this.type & 2097152) == 0) {
         this.flags = 33554432;
         this.moveMask = 123;
         this.behaviorFlags |= -2147483648;
      }

   }

   /**
    * x and y are in pixels. type and bounds are set before initType because initType switches on
    * type and may call computeBounds, and addActor comes last so the registered actor is fully set
    * up.
    */
   Actor(int type, int spriteId, int x, int y, short[] data, byte layer) {
      this.worldX = x << 8;
      this.worldY = y << 8;
      this.sprites = CollisionUtil.getSpriteSet(spriteId);
      this.type = type;
      this.bounds = new int[4];
      this.initType(data);
      ScreenHelper.addActor(this);
   }

   /**
    * Same setup as the constructor that takes a layer byte.
    */
   Actor(int type, int spriteId, int x, int y, short[] data) {
      this.worldX = x << 8;
      this.worldY = y << 8;
      this.sprites = CollisionUtil.getSpriteSet(spriteId);
      this.type = type;
      this.bounds = new int[4];
      this.initType(data);
      ScreenHelper.addActor(this);
   }

   /**
    * data is widened to int first; when data is null, values stays null, so any type below that
    * reads values needs data to be present.
    */
   private void initType(short[] data) {
      int[] values = null;
      if(data != null) {
         values = new int[data.length];

         for(int i = 0; i < data.length; ++i) {
            values[i] = data[i];
         }
      }

      switch(this.type) {
      // params is the data array itself; values[0] is the flip, and values[2] becomes the draw
      // order.
      case -2147483648:
      case 51:
         this.setFlipX(values[0]);
         this.params = values;
         this.zOrder = this.params[2];
         return;
      // For 37 and 38, params[0] and params[1] are width and height in pixels. For 40,
      // params[0..2] are view size and camera mask and params[3..6] an area offset and size.
      case 37:
      case 38:
      case 39:
      case 40:
         this.params = values;
         this.computeBounds();
         return;
      // Platform layout: [0] kind, [3] axis (0 horizontal, 1 vertical), [4] step per tick, [5]
      // wait ticks, [6] signed travel, [8]/[9] anchor position, [10] tick counter. At most 11 data
      // values fit.
      case 44:
         this.params = new int[11];

         for(int i = 0; i < values.length; ++i) {
            this.params[i] = values[i];
         }

         // Step and travel come in pixels and are scaled to 1/256 so they can be added to
         // worldX/worldY.
         this.params[4] = this.params[4] << 8;
         this.params[6] = this.params[6] << 8;
         this.params[8] = this.worldX;
         this.params[9] = this.worldY;
         this.zOrder = 9;
         this.behaviorFlags |= 1;
         // Kinds 0 and 11 get bit 1073741824, the same bit deactivate clears.
         if(this.params[0] == 11 || this.params[0] == 0) {
            this.flags |= 1073741824;
         }

         this.flags |= -2147483648;
         return;
      case 55:
         this.state = 0;
         this.params = new int[30];
         this.params[0] = values[1];
         this.zOrder = 19;
         this.moveMask = 82;
         this.params[1] = 100;
         this.params[25] = 0;
         break;
      case 59:
         this.state = 1;
         this.params = new int[values.length];
         System.arraycopy(values, 0, this.params, 0, values.length);
         return;
      // params[2] and params[3] keep the pixel origin that update uses to place the actor relative
      // to the view; data longer than 4 values does not fit in params.
      case 61:
         this.setFlipX(values[0]);
         this.params = new int[4];
         System.arraycopy(values, 0, this.params, 0, values.length);
         this.zOrder = -10;
         this.params[2] = this.worldX >> 8;
         this.params[3] = this.worldY >> 8;
         return;
      // Launcher layout: [0] kind, [1]/[2] launch speed in pixels per tick scaled to 95% (40
      // becomes 38), [3] hero animation, [4] own animation, [5] hero state, [6] 1 = reset pending,
      // [7] armed, [8]/[9] state flag choices, [10] 1 = rideable.
      case 65537:
         this.params = new int[11];
         this.params[0] = values[1];
         this.params[1] = values[2] * 95 / 100;
         this.params[2] = values[3] * 95 / 100;
         this.params[8] = values[5];
         this.params[9] = values[6];
         this.params[10] = values[7];
         this.setFlipX(values[0]);
         // Kinds 0 to 8 give the hero animation 48 + kind, play kind + 9 on the launcher and use
         // hero state 16; kinds 0 and 4 override this with hero animation 4 and state 0.
         if(this.params[0] >= 0 && this.params[0] <= 8) {
            if(this.params[0] >= 0 && this.params[0] <= 8) {
               this.params[3] = 48 + this.params[0];
            }

            this.params[4] = this.params[0] + 9;
            this.params[5] = 16;
            if(this.params[0] == 0 || this.params[0] == 4) {
               this.params[3] = 4;
               this.params[5] = 0;
            }
         } else if(this.params[0] >= 18 && this.params[0] <= 25) {
            this.params[3] = 56 + (this.params[0] - 18);
            this.params[4] = this.params[0];
            this.params[5] = 16;
         }

         this.params[6] = 1;
         this.zOrder = values[4];
         if(this.params[10] == 1) {
            this.behaviorFlags |= 1;
            return;
         }
         break;
      // Enemy layout: [0..3] absolute patrol area, [4]/[5] turn points, [6]/[7] home position,
      // [8..15] animation ids, [16..18] from data. State starts at 1024 so the first update moves
      // it to patrol.
      case 65542: {
         this.state = 1024;
         this.setFlipX(values[0]);
         this.params = new int[25];
         this.params[0] = this.worldX + (values[2] << 8);
         this.params[1] = this.worldY + (values[3] << 8);
         this.params[2] = this.params[0] + (values[4] << 8);
         this.params[3] = this.params[1] + (values[5] << 8);
         // Turn points sit 36 px (9216) inside each side of the area. An area 200 px wide starting
         // at X0 turns at X0 + 9216 and X0 + 41984; an area narrower than 72 px uses its own
         // edges.
         int patrolLeft = this.params[0] + 9216;
         int patrolRight = this.params[2] - 9216;
         if(patrolLeft < patrolRight) {
            this.params[4] = patrolLeft;
            this.params[5] = patrolRight;
         } else {
            this.params[4] = this.params[0];
            this.params[5] = this.params[2];
         }

         this.params[6] = 0;
         this.params[7] = this.worldY;
         this.params[16] = values[7];
         this.params[17] = values[8];
         this.params[18] = values[9];
         this.params[21] = 0;
         // Only variant 0 fills the animation slots; any other value leaves them at 0.
         switch(values[1]) {
         case 0:
            this.params[8] = 0;
            this.params[9] = 1;
            this.params[10] = 2;
            this.params[11] = 3;
            this.params[12] = 4;
            this.params[13] = 5;
            this.params[15] = 6;
            break;
         default:
            break;
         }

         // params[18] is also the count that state 256 checks before the enemy dies.
         if(this.params[18] > 3) {
            this.moveMask |= 128;
         }

         this.zOrder = values[6];
         // behaviorFlags 2359296 sets both 2097152, which enables the type 50 check in
         // handleInteractions, and 262144, which enables the range limits in canReach.
         this.behaviorFlags |= 2359296;
         return;
      }
      // params[0] selects the kind handled in update state 1, params[2] == 1 makes params[3]
      // accumulate GameState.scrollStep, and params[5] == 1 makes drawInWorld skip setPosition.
      case 65543:
         this.state = 1;
         this.setFlipX(values[0]);
         this.params = new int[7];
         this.params[0] = values[1];
         this.params[1] = 0;
         this.params[3] = 0;
         this.params[4] = 256;
         this.params[5] = 0;
         this.params[6] = 0;
         this.zOrder = values[2];
         return;
      // Like the launcher layout, but the hero state is fixed at 16 and the actor is always
      // rideable. Kinds 3 and 4 act as push zones in update instead.
      case 65548:
         this.params = new int[11];
         this.params[0] = values[1];
         this.params[1] = values[2] * 95 / 100;
         this.params[2] = values[3] * 95 / 100;
         this.params[8] = values[5];
         this.params[9] = values[6];
         this.params[10] = values[7];
         this.params[5] = 16;
         this.setFlipX(values[0]);
         this.params[6] = 1;
         this.zOrder = values[4];
         this.behaviorFlags |= 1;
         return;
      default:
      }
   }

   /**
    * Priority 10 or more sets 4194304, and an odd priority sets 2097152; 11 sets both, and 4
    * clears both.
    */
   final void setPriority(int priority) {
      if(priority >= 10) {
         this.flags |= 4194304;
      } else {
         this.flags &= -4194305;
      }

      if((priority & 1) == 0) {
         this.flags &= -2097153;
      } else {
         this.flags |= 2097152;
      }

   }

   final void activate() {
      this.flags |= 2097152;
   }

   /**
    * Clears the same 2097152 bit that activate and odd priorities set. A type 40 trigger that
    * currently owns the carrier gives it up.
    */
   final void deactivate() {
      this.flags &= -2097153;
      // Also drops bit 1073741824, which initType sets on kind 0 and 11 platforms.
      this.flags &= -1073741825;
      if(this.type == 40 && this.state == 1 && GameState.carried == this) {
         GameState.carried.state = 0;
         GameState.carried = null;
         CollisionUtil.openCameraLimits(this);
      }

   }

   /**
    * Bounds are recomputed because sprite part boxes depend on the flip bit in flags.
    */
   public final void setFlip(boolean flipped) {
      if(flipped) {
         this.flags |= 1;
      } else {
         this.flags &= -2;
      }

      this.computeBounds();
   }

   /**
    * Does not recompute bounds, since initType calls it before params is ready, and computeBounds
    * reads params for some types.
    */
   private void setFlipX(int flip) {
      if(flip == 1) {
         this.flags |= 1;
      } else {
         this.flags &= -2;
      }

   }

   /**
    * Clamps to the last frame, so frame 5 of a 4-frame animation reads as 3; with no frames the
    * result is -1.
    */
   public final int currentFrame() {
      int frame = this.getFrame();
      return frame >= this.getFrameCount()?this.getFrameCount() - 1:frame;
   }

   /**
    * frameBase gives the first global frame of the animation, and adding the current frame indexes
    * frameDx/frameDy. Flags bit 0 mirrors X and bit 1 (value 2) mirrors Y.
    */
   private void updateOffset() {
      if(this.getAnimIndex() >= 0 && this.currentFrame() >= 0) {
         int frameIndex = this.sprites.frameBase[this.getAnimIndex()] + this.currentFrame();
         this.offsetX = this.sprites.frameDx[frameIndex] << 8;
         if((this.flags & 1) != 0) {
            this.offsetX = -this.offsetX;
         }

         this.offsetY = this.sprites.frameDy[frameIndex] << 8;
         if((this.flags & 2) != 0) {
            this.offsetY = -this.offsetY;
         }
      }

   }

   /**
    * The result is absolute (origin already added) for types 37, 38, 39 and 40, and relative to
    * worldX/worldY for sprite-based types. All values use 8 fractional bits. Callers such as
    * updateViewFlags and heroNearby rely on that split. If sprites is null for a sprite type,
    * bounds keep their previous values.
    */
   final int[] computeBounds() {
      if(this.type != 37 && this.type != 38) {
         if(this.type == 40) {
            this.bounds[0] = this.worldX + (this.params[3] << 8);
            this.bounds[1] = this.worldY + (this.params[4] << 8);
            this.bounds[2] = this.bounds[0] + (this.params[5] << 8);
            this.bounds[3] = this.bounds[1] + (this.params[6] << 8);
         } else if(this.type == 39) {
            this.bounds[0] = this.worldX;
            this.bounds[1] = this.worldY;
            this.bounds[2] = this.worldX + 3072;
            this.bounds[3] = this.worldY + 3072;
         } else if(this.type != 43 && this.type != 47 && this.type != 57 && this.type != 48) {
            if(this.sprites != null) {
               this.updateOffset();
               // These types use sprite part 0 plus the frame offset; all others use the frame's
               // last part without the offset.
               if(this.type == 196608 || this.type == 44 || this.type == 65543 || this.type == 65539 || this.type == 65542 || this.type == 55 || this.type == 60 || (this.behaviorFlags & 524288) != 0) {
                  this.sprites.computePartBox(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0), 0, this.bounds, this.flags);
                  this.bounds[2] += this.bounds[0];
                  this.bounds[3] += this.bounds[1];
                  // Subtracting the negated offset adds offsetX in whole pixels; an offsetX of
                  // -512 moves both edges 2 px left.
                  this.bounds[0] -= -(this.offsetX >> 8);
                  this.bounds[2] -= -(this.offsetX >> 8);
                  this.bounds[1] -= -(this.offsetY >> 8);
                  this.bounds[3] -= -(this.offsetY >> 8);
               } else {
                  this.sprites.computePartBox(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0), this.sprites.getPartCount(this.sprites.findFrameIndex(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0))) - 1, this.bounds, this.flags);
                  this.bounds[2] += this.bounds[0];
                  this.bounds[3] += this.bounds[1];
               }

               // Pixel edges are scaled to 1/256 so they can be added to worldX/worldY.
               this.bounds[0] <<= 8;
               this.bounds[2] <<= 8;
               this.bounds[1] <<= 8;
               this.bounds[3] <<= 8;
            }
         } else {
            this.bounds[0] = this.params[0];
            this.bounds[1] = this.params[1];
            this.bounds[2] = this.params[2];
            this.bounds[3] = this.params[3];
         }
      } else {
         this.bounds[0] = this.worldX;
         this.bounds[1] = this.worldY;
         this.bounds[2] = this.worldX + (this.params[0] << 8);
         this.bounds[3] = this.worldY + (this.params[1] << 8);
      }

      return this.bounds;
   }

   /**
    * Works like the part-0 path of computeBounds but for a chosen part, so callers can test each
    * part of a multi-part frame in turn; results stay relative to the origin.
    */
   final void computeBoundsAt(int part) {
      if(this.sprites != null) {
         this.updateOffset();
         this.sprites.computePartBox(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0), part, this.bounds, this.flags);
         this.bounds[2] += this.bounds[0];
         this.bounds[3] += this.bounds[1];
         this.bounds[0] -= -(this.offsetX >> 8);
         this.bounds[2] -= -(this.offsetX >> 8);
         this.bounds[1] -= -(this.offsetY >> 8);
         this.bounds[3] -= -(this.offsetY >> 8);
         this.bounds[0] <<= 8;
         this.bounds[2] <<= 8;
         this.bounds[1] <<= 8;
         this.bounds[3] <<= 8;
      }

   }

   /**
    * forward means along the facing direction from flag bit 0. clampAtZero stops a deceleration
    * from reversing the sign. When |speedX| is already above limit nothing changes; with limit
    * 1024, speed 900 and amount 200 forward while facing right, speedX becomes 1100 and is clamped
    * to 1024.
    */
   public final void applyVelocity(int amount, boolean forward, boolean clampAtZero, int limit) {
      // 2139062143 marks an unlimited speed
      if(limit == 2139062143 || Math.abs(this.speedX) <= limit) {
         if(forward) {
            if((this.flags & 1) == 0) {
               this.speedX += amount;
               if(clampAtZero && this.speedX < 0) {
                  this.speedX = 0;
               }
            } else {
               this.speedX -= amount;
               if(clampAtZero && this.speedX > 0) {
                  this.speedX = 0;
               }
            }
         } else if((this.flags & 1) == 0) {
            this.speedX -= amount;
            if(clampAtZero && this.speedX < 0) {
               this.speedX = 0;
            }
         } else {
            this.speedX += amount;
            if(clampAtZero && this.speedX > 0) {
               this.speedX = 0;
            }
         }

         if(limit != 2139062143) {
            if(this.speedX > limit) {
               this.speedX = limit;
            }

            if(this.speedX < -limit) {
               this.speedX = -limit;
            }
         }

      }
   }

   /**
    * The per-type logic runs only when GameController.shouldUpdate agrees and handleInteractions
    * did not already consume the tick.
    */
   void update() {
      if(!GameController.shouldUpdate(this)) {
         return;
      }

      if(this.handleInteractions()) {
         return;
      }

      switch(this.type) {
      case -2147483648:
         CollisionUtil.resetAnim(this);
         return;
      case 37:
         CollisionUtil.handleLinks(this);
         return;
      // Camera trigger: state 0 waits for the hero inside its absolute area, takes over
      // GameState.carried from any previous owner and applies limits; state 1 gives them up once
      // the hero leaves.
      case 40:
         if(this.state == 0) {
            if(!this.heroNearby()) {
               return;
            }

            this.state = 1;
            if(GameState.carried != null) {
               GameController.releaseCarried();
            }

            GameState.carried = this;
            int cameraMask;
            // params[2] is a camera mask: 1 and 2 set the least camera x and y to the origin, 4 and
            // 8 the greatest, so that the view ends at origin plus params[0]/params[1].
            if(((cameraMask = this.params[2]) & 1) != 0) {
               GameState.cameraMinX = this.worldX >> 8;
            }

            if((cameraMask & 4) != 0) {
               // With worldX at 160 px, params[0] 320 and viewWidth 176, the camera can scroll
               // right up to 304.
               GameState.cameraMaxX = (this.worldX >> 8) + this.params[0] - GameState.viewWidth;
            }

            if((cameraMask & 2) != 0) {
               GameState.cameraMinY = this.worldY >> 8;
            }

            if((cameraMask & 8) != 0) {
               GameState.cameraMaxY = (this.worldY >> 8) + this.params[1] - GameState.viewHeight;
            }
         } else if(this.state == 1 && !this.heroNearby()) {
            if(GameState.carried == this) {
               GameController.releaseCarried();
            }

            CollisionUtil.openCameraLimits(this);
            this.state = 0;
         }

         return;
      case 44: {
         // The animation index mod 3 picks the next clip: an ended base or third clip returns to
         // the base, and an ended touched clip goes on to base + 2. For kind 3, clip 4 ending
         // starts clip 5.
         if(this.animEnded) {
            switch(this.getAnimIndex() % 3) {
            case 0:
            case 2:
               this.setAnimation(this.params[0], 0);
               break;
            case 1:
               this.setAnimation(this.params[0] + 2, 0);
            }
         }

         switch(this.state) {
         case 0:
            this.setAnimation(this.params[0], 0);
            this.state = 1;
            break;
         case 1:
            // Kind 11 drops when the rider holds mask 2304 outside altMode; kind 12 drops after
            // params[5] ridden ticks; other kinds wait until the counter exceeds params[5] (31
            // ticks for 30) and then move.
            if(this.params[0] == 11) {
               if(!PlayerVehicle.altMode && hero.riding == this && GameState.isHeld(2304, true)) {
                  this.setAnimation(13, 0);
                  this.state = 3;
                  this.params[10] = 0;
                  GameState.playSound(7);
               }
            } else if(this.params[0] == 12) {
               if(hero.riding == this) {
                  ++this.params[10];
                  if(this.params[10] >= this.params[5]) {
                     this.setAnimation(13, 0);
                     this.state = 3;
                     this.params[10] = 0;
                     GameState.playSound(7);
                  }
               }
            } else {
               ++this.params[10];
               if(this.params[10] > this.params[5]) {
                  this.state = 2;
                  this.params[10] = 0;
               }
            }

            this.speedY = 0;
            this.speedX = 0;
            break;
         // Moves params[4] per tick towards anchor + travel. When the remaining distance is within
         // one step it snaps to the end, makes that the new anchor and reverses travel, so anchor
         // 0 and travel 25600 end at 25600 with travel -25600.
         case 2:
            if(this.params[3] == 0) {
               this.speedY = 0;
               int previousX = this.worldX;
               if(Math.abs(Math.abs(this.worldX - this.params[8]) - Math.abs(this.params[6])) <= this.params[4]) {
                  this.state = 1;
                  this.worldX = this.params[8] + this.params[6];
                  this.params[8] = this.worldX;
                  this.params[6] = -this.params[6];
               } else {
                  this.worldX += this.params[6] > 0?this.params[4]:-this.params[4];
               }

               // speedX records the real displacement so the rider is carried by the same amount
               // below.
               this.speedX = this.worldX - previousX;
            } else if(this.params[3] == 1) {
               this.speedX = 0;
               int previousY = this.worldY;
               if(Math.abs(Math.abs(this.worldY - this.params[9]) - Math.abs(this.params[6])) <= this.params[4]) {
                  this.state = 1;
                  this.worldY = this.params[9] + this.params[6];
                  this.params[9] = this.worldY;
                  this.params[6] = -this.params[6];
               } else {
                  this.worldY += this.params[6] > 0?this.params[4]:-this.params[4];
               }

               this.speedY = this.worldY - previousY;
            }
            break;
         case 3:
            this.params[10]++;
            // A dropped platform stays in state 3 until its animation ends or it comes within 65
            // px (16640) of the view's left or right edge. Only then is the rider released and the
            // 20-tick count allowed to return it to state 1.
            if(!this.animEnded && this.worldX >= GameState.viewBounds[0] + 16640 && this.worldX <= GameState.viewBounds[2] - 16640) {
               break;
            }

            if(hero.riding == this) {
               hero.riding = null;
            }

            // Counts 20 ticks from the drop before resetting to the base animation and state 1.
            if(this.params[10] >= 20) {
               this.setAnimation(this.params[0], 0);
               this.state = 1;
               this.params[10] = 0;
            }
            break;
         default:
            break;
         }

         // A riding hero is moved by the platform's displacement this tick and its bounds
         // refreshed; only moving platforms set the vehicle effect.
         if(hero.riding == this) {
            hero.worldX += this.speedX;
            hero.worldY += this.speedY;
            hero.computeBounds();
            if(!isStaticPlatform(this)) {
               PlayerVehicle.setEffect(16416, 2);
            }
         }

         return;
      }
      case 51:
         switch(this.state) {
         // Checkpoint: idle on clip params[1], and on hero contact play clip + 1 held at its end
         // and save the checkpoint.
         case 0:
            this.setAnimation(this.params[1], 0);
            if(CollisionUtil.collides(this, hero)) {
               this.setAnimation(this.params[1] + 1, 128);
               this.state = 1;
               GameController.saveCheckpoint();
               return;
            }
            break;
         case 1:
            // startTime is static and set only once while it is still -1, so it keeps the tick of
            // the first checkpoint touched.
            if(startTime < 0) {
               startTime = GameState.tick;
            }

            if(this.animEnded) {
               this.setAnimation(this.params[1] + 2, 128);
               this.state = 2;
               GameState.playSound(6);
            }
            break;
         default:
            break;
         }
         break;
      case 61:
         CollisionUtil.resetAnim(this);
         if(0 / GameState.viewWidth > 0 - GameState.cameraX) {
            this.worldX = this.params[2] - (0 - GameState.cameraX) + GameState.viewX << 8;
            this.worldY = this.params[3] - 0 / GameState.viewHeight + GameState.viewY << 8;
            break;
         }

         // Places the actor at its stored pixel origin offset by viewX/viewY and rescales to
         // 1/256, keeping it fixed relative to the view.
         this.worldX = this.params[2] - 0 / GameState.viewWidth + GameState.viewX << 8;
         this.worldY = this.params[3] - 0 / GameState.viewHeight + GameState.viewY << 8;
         return;
      case 65537: {
         // A pending reset plays the idle clip once and disarms the launcher; a rideable launcher
         // is then rearmed and made solid.
         if(this.params[6] == 1) {
            this.setAnimation(this.params[0], 0);
            this.params[6] = 0;
            this.params[7] = 0;
         }

         if(this.params[10] == 1) {
            this.params[7] = 1;
            this.behaviorFlags |= 1;
         }

         // Bounds are rebuilt from the frame's last part without the frame offset, relative to the
         // origin, before the contact test.
         if(this.sprites != null) {
            this.sprites.computePartBox(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0), this.sprites.getPartCount(this.sprites.findFrameIndex(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0))) - 1, this.bounds, this.flags);
            this.bounds[2] += this.bounds[0];
            this.bounds[3] += this.bounds[1];
            this.bounds[0] <<= 8;
            this.bounds[2] <<= 8;
            this.bounds[1] <<= 8;
            this.bounds[3] <<= 8;
         }

         // Each part is tested in turn; the first part containing the hero's origin launches it
         // and the loop stops.
         if(CollisionUtil.collides(hero, this)) {
            if(this.params[7] == 1) {
               int partCount = this.sprites.getPartCount(this.sprites.findFrameIndex(GameState.nonNegative(this.getAnimIndex(), 0), GameState.nonNegative(this.currentFrame(), 0)));

               for(int part = 0; part < partCount; ++part) {
                  this.computeBoundsAt(part);
                  // keep a fast hero from tunnelling through the part
                  if(hero.speedY > 0 && hero.worldY < this.worldY + this.bounds[1]) {
                     if(hero.worldY + hero.speedY > this.worldY + this.bounds[3]) {
                        hero.worldY = this.worldY + (this.bounds[1] + this.bounds[3]) / 2;
                     }
                  } else if(hero.speedY < 0 && hero.worldY > this.worldY + this.bounds[3] && hero.worldY + hero.speedY < this.worldY + this.bounds[1]) {
                     hero.worldY = this.worldY + (this.bounds[1] + this.bounds[3]) / 2;
                  }

                  if(hero.speedX > 0 && hero.worldX < this.worldX + this.bounds[0]) {
                     if(hero.worldX + hero.speedX > this.worldX + this.bounds[2]) {
                        hero.worldX = this.worldX + (this.bounds[0] + this.bounds[2]) / 2;
                     }
                  } else if(hero.speedX < 0 && hero.worldX > this.worldX + this.bounds[2] && hero.worldX + hero.speedX < this.worldX + this.bounds[0]) {
                     hero.worldX = this.worldX + (this.bounds[0] + this.bounds[2]) / 2;
                  }

                  if(CollisionUtil.originInBox(hero, this)) {
                     // Kinds 0 and 4 turn the hero to face the launch direction, drop it to the
                     // ground and place it 10 px (2560) beyond the leading edge. Other kinds put
                     // the hero at a fixed point of the part: corners, top centre or centre.
                     switch(this.params[0]) {
                     case 0:
                     case 4:
                        if((hero.flags & 1) == 0 && this.params[1] < 0 || (hero.flags & 1) != 0 && this.params[1] > 0) {
                           hero.flipDirection();
                        }

                        hero.dropToGround(3072);
                        if(this.params[1] > 0) {
                           hero.worldX = this.worldX + this.bounds[2] + 2560;
                        } else if(this.params[1] < 0) {
                           hero.worldX = this.worldX + this.bounds[0] - 2560;
                        }
                        break;
                     case 1:
                        hero.worldX = this.worldX + this.bounds[2];
                        hero.worldY = this.worldY + this.bounds[1];
                        break;
                     case 2:
                        hero.worldX = this.worldX + (this.bounds[0] + this.bounds[2]) / 2;
                        hero.worldY = this.worldY + this.bounds[1];
                        break;
                     case 3:
                        hero.worldX = this.worldX + this.bounds[0];
                        hero.worldY = this.worldY + this.bounds[1];
                        break;
                     case 5:
                        hero.worldX = this.worldX + this.bounds[0];
                        hero.worldY = this.worldY + this.bounds[3];
                        break;
                     case 6:
                        hero.worldX = this.worldX + (this.bounds[0] + this.bounds[2]) / 2;
                        hero.worldY = this.worldY + this.bounds[1];
                        break;
                     case 7:
                        hero.worldX = this.worldX + this.bounds[2];
                        hero.worldY = this.worldY + this.bounds[3];
                        break;
                     case 18:
                     case 19:
                     case 20:
                     case 21:
                     case 22:
                     case 23:
                     case 24:
                     case 25:
                        hero.worldX = this.worldX + (this.bounds[0] + this.bounds[2]) / 2;
                        hero.worldY = this.worldY + (this.bounds[1] + this.bounds[3]) / 2;
                        break;
                     default:
                        break;
                     }

                     // Speeds come in pixels per tick, so params[1] 38 gives speedX 9728. A
                     // rideable launcher leaves the hero's speed untouched.
                     if(this.params[10] != 1) {
                        hero.speedX = this.params[1] << 8;
                        hero.speedY = this.params[2] << 8;
                     }

                     // A purely horizontal launch clears the direction buttons matching its
                     // direction.
                     if(hero.speedY == 0) {
                        if(hero.speedX > 0) {
                           GameController.clearFlags(4112);
                        } else if(hero.speedX < 0) {
                           GameController.clearFlags(8256);
                        }
                     }

                     // For hero state 16, params[8] == 1 adds flag 256 and params[9] == 1 adds
                     // 192, so both give 448, and the hero ends unflipped.
                     if(this.params[5] == 16) {
                        int stateFlags = 0;
                        if(this.params[8] == 1) {
                           stateFlags = 256;
                        }

                        if(this.params[9] == 1) {
                           stateFlags |= 192;
                        }

                        hero.setState(this.params[5], stateFlags);
                        if((hero.flags & 1) != 0) {
                           hero.flags ^= 1;
                        }
                     } else {
                        hero.setState(this.params[5], 0);
                     }

                     // Mode 6 keeps both hero speeds just set. The launcher stays disarmed until
                     // the hero stops touching it, which rearms it in the else branch below.
                     hero.setAnimation(this.params[3], 6);
                     this.setAnimation(this.params[4], 4096);
                     this.params[7] = 0;
                     PlayerVehicle.launchCell = -1;
                     GameState.playSound(14);
                     break;
                  }
               }
            }
         } else {
            this.params[7] = 1;
         }

         // Once any other clip ends the launcher returns to its idle clip params[0].
         if(this.animEnded && this.getAnimIndex() != this.params[0]) {
            this.setAnimation(this.params[0], 0);
         }

         return;
      }
      case 65542: {
         // startX is taken before any movement so the front checks and the next-position tests all
         // use this tick's start.
         boolean facingRight = (this.flags & 1) == 0;
         int startX = this.worldX;
         if(hero.state == 10 && hero.direction == 1) {
            // heroBox aliases tempBounds slots 0 to 3, the same shared array that storeWorldBox
            // and handleInteractions use.
            int[] heroBox = tempBounds;
            if(hero.sprites != null) {
               hero.sprites.computeHitBounds(heroBox, GameState.nonNegative(hero.getAnimIndex(), 0), GameState.nonNegative(hero.currentFrame(), 0), 0, 0, hero.flags);
               heroBox[0] = hero.worldX + (heroBox[0] << 8);
               heroBox[2] = hero.worldX + (heroBox[2] << 8);
               heroBox[1] = hero.worldY + (heroBox[1] << 8);
               heroBox[3] = hero.worldY + (heroBox[3] << 8);
            }

            Collision.storeWorldBox(this, 4);
            if(this.canReach()) {
               CollisionUtil.updateState(this, 2);
            }
         }

         // Outside those hero animations and states, touching the enemy either hits it (state
         // update 0) on a hard hit or hurts the hero. In them, animations 168 to 170 hit it with
         // state update 2 when altMode is on or canReach holds. States 16, 32 and 256 ignore both.
         if(!(hero.getAnimIndex() == 145 || hero.getAnimIndex() == 168 || hero.getAnimIndex() == 169 || hero.getAnimIndex() == 170 || hero.state == 10 && hero.direction == 1 || this.type == 65542 && this.state == 512)) {
            if(CollisionUtil.collides(this, hero) && this.state != 16 && this.state != 32 && this.state != 256) {
               boolean hardHit = false;
               if(hero.isRidingTrack()) {
                  // A hit counts as hard when the hero rides a track at trackSpeed above 5120 or
                  // moves faster than 20 px per tick (5120). Anything softer is a hit the hero
                  // takes (takeHit) instead.
                  if(hero.trackSpeed > 5120) {
                     hardHit = true;
                  }
               } else if(Math.abs(hero.speedX) > 5120) {
                  hardHit = true;
               }

               if(hardHit) {
                  CollisionUtil.updateState(this, 0);
               } else {
                  hero.takeHit(0);
               }
            }
         } else if(CollisionUtil.collides(this, hero) && (hero.getAnimIndex() == 168 || hero.getAnimIndex() == 169 || hero.getAnimIndex() == 170) && this.state != 16 && this.state != 32 && this.state != 256 && (PlayerVehicle.altMode || !PlayerVehicle.altMode && this.canReach())) {
            CollisionUtil.updateState(this, 2);
         }

         switch(this.state) {
         // Patrol at 2 px (512) per tick in the facing direction, with canReach limits switched
         // on.
         case 1: {
            this.setAnimation(this.params[8], 6);
            this.behaviorFlags |= 262144;
            if(facingRight) {
               this.speedX = 512;
            } else {
               this.speedX = -512;
            }

            int[] area = this.params;
            // The attack starts when the hero's box overlaps the patrol area, the hero is in front
            // within 60 px (15360), hero.params[17] is 0 or less and the enemy is strictly inside
            // the area; otherwise the enemy turns at a turn point or keeps walking.
            if(intersects(hero.bounds[0] + hero.worldX, hero.bounds[1] + hero.worldY, hero.bounds[2] + hero.worldX, hero.bounds[3] + hero.worldY, area[0], area[1], area[2], area[3]) && (hero.worldX - startX < 0 && !facingRight || hero.worldX - startX > 0 && facingRight) && Math.abs(hero.worldX - startX) <= 15360 && hero.params[17] <= 0 && this.worldX < this.params[2] && this.worldX > this.params[0]) {
               this.setAnimation(this.params[10], 0);
               this.state = 4;
            } else {
               int nextX;
               if((nextX = startX + this.speedX) > this.params[5] && facingRight || nextX < this.params[4] && !facingRight) {
                  this.setAnimation(this.params[9], 0);
                  this.state = 2;
               } else {
                  this.worldX += this.speedX;
               }
            }
            break;
         }
         case 2:
            // At the turn clip's last frame the enemy flips, then patrols if at home height or
            // heads home in state 64 at 1/16 of the gap per tick: 3200 above home gives speedY
            // 200.
            if(this.currentFrame() >= this.getFrameCount() - 1) {
               if(facingRight) {
                  this.speedX = -512;
                  this.setFlip(true);
               } else {
                  this.speedX = 512;
                  this.setFlip(false);
               }

               if(this.worldY == this.params[7]) {
                  this.state = 1;
               } else {
                  this.speedX = this.params[6] - this.worldX >> 4;
                  this.speedY = this.params[7] - this.worldY >> 4;
                  this.setAnimation(this.params[8], 6);
                  this.state = 64;
               }
            }
            break;
         case 4:
            // After the windup the enemy dashes; params[6] now holds the dash start, which states
            // 2 and 64 then use as home X.
            if(this.currentFrame() >= this.getFrameCount() - 1) {
               this.setAnimation(this.params[11], 0);
               this.state = 8;
               this.params[6] = this.worldX;
            }
            break;
         case 8:
            // Dashes at 6 px (1536) per tick until it is 60 px from the dash start or its next
            // position would leave the patrol area.
            if(Math.abs(this.worldX - this.params[6]) < 15360) {
               if(facingRight) {
                  this.speedX = 1536;
               } else {
                  this.speedX = -1536;
               }

               int nextX;
               if((nextX = startX + this.speedX) <= this.params[2] && nextX >= this.params[0]) {
                  (new StringBuffer()).append("_posX===").append(this.worldX >> 8);
                  this.worldX += this.speedX;
                  (new StringBuffer()).append("_posX2===").append(this.worldX >> 8);
               } else {
                  this.speedX = 0;
                  this.state = 1;
               }
            } else {
               this.state = 1;
            }
            break;
         case 16:
            // After the hit clip the collected count goes up and the enemy plays its exit clip,
            // being destroyed on that clip's last frame in state 32.
            if(this.animEnded) {
               GameState.collectedCount++;
               this.setAnimation(this.params[13], 0);
               this.state = 32;
               GameState.playSound(12);
            }
            break;
         case 32:
            if(this.currentFrame() == this.getFrameCount() - 1) {
               GameController.markDestroyed(this);
            }
            break;
         case 64:
            // Stops once the remaining vertical gap is no more than one step, then snaps to both
            // home coordinates.
            if(Math.abs(this.worldY - this.params[7]) <= Math.abs(this.speedY)) {
               this.worldX = this.params[6];
               this.worldY = this.params[7];
               this.state = 1;
            } else {
               this.worldX += this.speedX;
               this.worldY += this.speedY;
            }
            break;
         case 256:
            // When the clip in params[15] is 6 it moves on to clip 7. Otherwise the enemy dies if
            // params[18] is below 1, turns back towards a hero behind it, or resumes patrol.
            if(this.animEnded) {
               if(this.params[15] == 6) {
                  if(this.params[15] == 6) {
                     this.params[15] = 7;
                  }

                  this.setAnimation(this.params[15], 6);
               } else {
                  this.behaviorFlags |= 262144;
                  if(this.params[18] < 1) {
                     this.setAnimation(this.params[13], 0);
                     this.state = 32;
                     this.params[18] = 0;
                  } else if(hero.worldX < this.worldX && facingRight || hero.worldX > this.worldX && !facingRight) {
                     this.setAnimation(this.params[9], 0);
                     this.state = 2;
                  } else {
                     this.state = 1;
                  }
               }
            }
            break;
         case 1024:
            this.state = 1;
            break;
         default:
            break;
         }

         return;
      }
      case 65543:
         // params[3] accumulates the scroll step every tick while params[2] is 1, whatever the
         // state.
         if(this.params[2] == 1) {
            this.params[3] += GameState.scrollStep;
         }

         switch(this.state) {
         case 1:
            // Mode 6 keeps speeds. Kinds 0, 8 and 10 set params[1] and arm contact in state 2,
            // kind 7 starts moving in state 8, and other kinds stay in state 1.
            this.setAnimation(this.params[0], 6);
            switch(this.params[0]) {
            case 0:
               this.params[1] = 32;
               this.state = 2;
               return;
            case 7:
               this.state = 8;
               return;
            case 8:
               this.params[1] = 1;
               this.state = 2;
               return;
            case 10:
               this.params[1] = 128;
               this.state = 2;
               break;
            default:
               break;
            }
            break;
         case 2:
            // Only part 0 is tested, and contact triggers state update 0.
            this.computeBoundsAt(0);
            if(CollisionUtil.collides(hero, this)) {
               CollisionUtil.updateState(this, 0);
            }
            break;
         case 4:
            if(this.currentFrame() == this.getFrameCount() - 1) {
               GameController.markDestroyed(this);
            }
            break;
         case 8:
            if(this.params[1] != 1) {
               // State 8 moves in the inherited pixel fields posX/posY, not worldX/worldY. It is
               // destroyed once Y would pass 113.
               if(this.posY + this.speedY > 113) {
                  GameController.markDestroyed(this);
               } else {
                  this.posX += this.speedX;
                  this.posY += this.speedY;
               }
            }
            break;
         default:
            break;
         }

         return;
      case 65548:
         // Kinds other than 3 and 4 run a chase sequence whose chasing, waiting and stepCount are
         // static and shared by all actors of this type.
         if(this.params[0] != 3 && this.params[0] != 4) {
            if(this.params[6] == 1) {
               this.setAnimation(this.params[0], 0);
               this.params[6] = 0;
               this.params[7] = 0;
               this.setAnimation(0, 4096);
            }

            // A hero away from the actor resets stepCount when in state 0; a touching or riding
            // hero starts the chase only when stepCount is above 0.
            if(hero.riding != this && !CollisionUtil.originInBox(hero, this) && !CollisionUtil.collides(hero, this)) {
               if(hero.state == 0) {
                  stepCount = 0;
               }
            } else if(stepCount > 0) {
               chasing = true;
            }

            // A hero at or right of the actor cancels the chase and leaves the switch, skipping
            // the push-zone code below.
            if(hero.worldX >= this.worldX) {
               chasing = false;
               break;
            }

            if(chasing) {
               // Clip 0 ending starts clip 1 and drops the hero into state 16 at 16 px (4096) per
               // tick; clip 1 ending sets waiting, after which touch or landing launches the hero
               // with params[1]/params[2] in pixels per tick.
               if(this.getAnimIndex() == 0 && this.animEnded) {
                  this.setAnimation(1, 4096);
                  hero.setState(16, 0);
                  hero.speedY = 4096;
                  hero.setAnimation(9, 14);
                  PlayerVehicle.setEffect(293232, -1);
               } else if(this.getAnimIndex() == 1 && this.animEnded) {
                  waiting = true;
               }

               if(waiting) {
                  boolean touching = CollisionUtil.collides(hero, this);
                  boolean landed = false;
                  if(hero.state == 16 && CollisionUtil.originInBox(hero, this)) {
                     landed = true;
                  }

                  if(touching || landed) {
                     (new StringBuffer()).append("Actor.s_hero._vy = ").append(hero.speedY);
                     chasing = false;
                     waiting = false;
                     ++stepCount;
                     hero.speedX = this.params[1] << 8;
                     hero.speedY = this.params[2] << 8;
                     if(this.params[5] == 16) {
                        int stateFlags = 0;
                        if(this.params[8] == 1) {
                           stateFlags = 256;
                        }

                        if(this.params[9] == 1) {
                           stateFlags |= 192;
                        }

                        hero.setState(this.params[5], stateFlags);
                     }

                     PlayerVehicle.clearEffect();
                     this.setAnimation(0, 4096);
                     PlayerVehicle.launchCell = -1;
                  }
               }

               return;
            }

            if(this.animEnded && this.getAnimIndex() != 0) {
               this.setAnimation(0, 4096);
            }
            break;
         }

         // Push zones get empty bounds, which fail the size checks in handleInteractions, so they
         // never block or carry the hero.
         for(int i = 0; i < 4; ++i) {
            this.bounds[i] = 0;
         }

         // A stopped hero in state 0 touching the zone is pushed 4 px (1024) per tick away from
         // it, kind 4 while facingForward and kind 3 otherwise.
         if(CollisionUtil.collides(this, hero) && hero.state == 0 && hero.speedX == 0) {
            if(this.params[0] == 4 && PlayerVehicle.facingForward && this.worldX > hero.worldX) {
               hero.speedX = 1024;
            }

            if(this.params[0] == 3 && !PlayerVehicle.facingForward && this.worldX < hero.worldX) {
               hero.speedX = -1024;
            }
         }
         break;
      default:
         break;
      }
   }

   void drawInWorld() {
      // Flags 8388608 and 262144 hide the actor, and a type 65542 enemy on clip 7 is skipped on
      // odd ticks so it blinks.
      if(this.sprites != null || this.type == 43 || this.type == 47 || this.type == 57) {
         if((this.flags & 8388608) == 0) {
            if((this.flags & 262144) == 0) {
               if(this.type != 65542 || this.getAnimIndex() != 7 || GameState.tick % 2 != 1) {
                  // Screen position is the world pixel position minus layer 1's scroll offset.
                  int screenX = (this.worldX >> 8) - TileLayer.getLayerOffsetX(1);
                  int screenY = (this.worldY >> 8) - TileLayer.getLayerOffsetY(1);
                  if(this.type != 65543 || this.params[5] != 1) {
                     this.setPosition(screenX, screenY);
                  }

                  if(this.type == 65548 || this.type == 44) {
                     this.sprites.setHighlight(GameState.isCodeActive(GameState.highlightCode)?1:0);
                  }

                  this.draw();
                  if(this.type == 44) {
                     // For a vertical platform, travel in pixels spans the track from its anchor;
                     // a chain of 10 px segments is drawn from the track bottom up to the
                     // platform, and the head alternates between layers 3 and 2 every two ticks.
                     int travel = this.params[6] >> 8;
                     int topY = (this.params[9] >> 8) - TileLayer.getLayerOffsetY(1) + (travel > 0?0:travel);
                     int bottomY = topY + (travel > 0?travel:-travel);
                     if(this.params[3] == 1) {
                        Graphics graphics = GameState.gameGraphics;
                        int segments = (bottomY - screenY) / 10;
                        if(GameState.tick % 4 < 2) {
                           GameState.spriteSets[12].drawLayers(graphics, 3, screenX, bottomY, 0);
                        } else {
                           GameState.spriteSets[12].drawLayers(graphics, 2, screenX, bottomY, 0);
                        }

                        for(int i = 0; i < segments + 1; ++i) {
                           GameState.spriteSets[12].drawLayers(graphics, 4, screenX, bottomY - i * 10, 0);
                        }

                        // The platform's bottom edge is stretched down to the chain's end so the
                        // chain blocks the hero too.
                        this.bounds[3] = bottomY - screenY << 8;
                        hero.computeBounds();
                        if(this.bounds != null && hero.bounds != null && hero.worldY > this.worldY && CollisionUtil.collides(this, hero)) {
                           System.out.println("collision plat from ---------");
                           hero.speedX = 0;
                           // A hero under the platform is pushed sideways by both half widths:
                           // platform half 4096 and hero half 1024 put a hero on the left at
                           // worldX - 5120.
                           int halfWidth = this.bounds[2] - this.bounds[0] >> 1;
                           int heroHalfWidth = hero.bounds[2] - hero.bounds[0] >> 1;
                           if(hero.worldX < this.worldX) {
                              hero.worldX = this.worldX - halfWidth - heroHalfWidth;
                           } else {
                              hero.worldX = this.worldX + halfWidth + heroHalfWidth;
                           }

                        }
                     }
                  }

               }
            }
         }
      }
   }

   final void advanceAnimation(int elapsed) {
      // animEnded is true only for the call in which the animation runs past its last or first
      // frame. Code that tests it, such as isAtEnd, the platform and enemy states and the
      // self-destroy in handleInteractions, sees it for a single call per wrap.
      this.animEnded = false;
      // Nothing advances without sprites, while frameTime is negative, under flag 536870912 or
      // with no animation.
      if(this.sprites == null) {
         return;
      } else if(this.frameTime < 0) {
         return;
      } else {
         if((this.flags & 536870912) != 0) {
            return;
         } else if(this.getAnimIndex() < 0) {
            return;
         } else {
            this.frameTime += elapsed;
            int duration;
            // getFrameDuration must be positive; when the frame is not yet due, one physics step
            // still runs under flag 33554432.
            if((duration = this.getFrameDuration()) > this.frameTime && (this.flags & 33554432) != 0) {
               Collision.physicsStep(this);
            }

            // Each whole duration consumed advances one frame: duration 100, frameTime 80 and
            // elapsed 150 give two frame steps with 30 left over.
            while(this.frameTime >= duration) {
               this.frameTime -= duration;
               int nextFrame = this.getFrame();
               // Flag 8192 plays backwards.
               if((this.flags & 8192) == 0) {
                  ++nextFrame;
               } else {
                  --nextFrame;
               }

               if(nextFrame < this.getFrameCount() && nextFrame >= 0) {
                  this.setFrame(nextFrame);
                  this.computeBounds();
                  if((this.flags & 33554432) != 0) {
                     Collision.physicsStep(this);
                  }
               } else {
                  this.animEnded = true;
                  // Flag 4096 holds on the end frame; otherwise the clip wraps to its start and
                  // clears the frame offset.
                  if((this.flags & 4096) != 0) {
                     if((this.flags & 8192) == 0) {
                        this.setFrame(nextFrame - 1);
                     } else {
                        this.setFrame(0);
                     }
                  } else {
                     if((this.flags & 8192) == 0) {
                        this.setFrame(0);
                     } else {
                        this.setFrame(this.getFrameCount() - 1);
                     }

                     this.offsetX = 0;
                     this.offsetY = 0;
                     this.computeBounds();
                  }

                  if((this.flags & 33554432) != 0) {
                     Collision.physicsStep(this);
                  }
               }
            }

            // With behaviorFlags 16384 a hero in state 3 riding this actor is kept 1 px (256) above
            // its top edge after each frame change.
            if((this.behaviorFlags & 16384) != 0 && hero.riding == this && hero.state == 3) {
               hero.worldY = this.worldY + this.bounds[1] - 256;
            }

         }
      }
   }

   final boolean isAtEnd() {
      return this.animEnded;
   }

   /**
    * Mode bits: 1 restarts even if anim is unchanged, 2 keeps speedX, 4 keeps speedY, 8 keeps
    * trackSpeed, 32 adds bounds[3] to worldY, 64 plays backwards from the last frame, 128 holds on
    * the end frame instead of looping. For type 196608, 256 skips the airborne remap.
    */
   final void setAnimation(int anim, int mode) {
      switch(this.type) {
      // For type 196608 on a track, without mode 256, the request is remapped through
      // hero.slopeAnimation and flags are taken from tempBounds[0]. Requests for clips 0, 10 or 11
      // are ignored while the current clip differs from its own category.
      case 196608:
         if((mode & 256) == 0 && hero.isRidingTrack()) {
            if(anim != 0 && anim != 10 && anim != 11 || PlayerVehicle.animCategory(this.getAnimIndex()) == this.getAnimIndex()) {
               anim = hero.slopeAnimation(anim);
               this.flags = tempBounds[0];
               break;
            }

            return;
         }
         break;
      default:
         break;
      }

      // The clip restarts only when it changes or mode bit 1 is set; the bounds refresh below runs
      // in every case.
      if(anim != super.getAnimIndex() || (mode & 1) != 0) {
         this.animEnded = false;
         if((mode & 32) != 0) {
            // Uses the bounds of the previous clip, since computeBounds has not run yet.
            this.worldY += this.bounds[3];
         }

         super.setAnimation(anim, -1);
         this.setFrame(0);
         this.frameTime = 0;
         this.offsetX = 0;
         this.offsetY = 0;
         if((mode & 2) == 0) {
            this.speedX = 0;
         }

         if((mode & 4) == 0) {
            this.speedY = 0;
         }

         if((mode & 8) == 0) {
            this.trackSpeed = 0;
         }

         // Hold and reverse bits are cleared before applying this call's mode, so they never carry
         // over from the previous clip.
         this.flags &= -4097;
         if((mode & 128) != 0) {
            this.flags |= 4096;
         }

         this.flags &= -8193;
         if((mode & 64) != 0) {
            this.flags |= 8192;
            this.setFrame(this.getFrameCount() - 1);
         }
      }

      this.computeBounds();
      if((mode & 32) != 0) {
         this.worldY += this.bounds[3];
      }

      if((this.behaviorFlags & 16384) != 0 && hero.riding == this && hero.state == 3) {
         hero.worldY = this.worldY + this.bounds[1] - 256;
      }

   }

   public final boolean handleInteractions() {
      // behaviorFlags 1073741824 destroys the actor when its animation ends. Returning true skips
      // the type logic in update.
      if((this.behaviorFlags & 1073741824) != 0) {
         if(this.animEnded) {
            GameController.markDestroyed(this);
            return true;
         }
      }

      // Any of these three bits runs the scan, but the loop body acts only under 2097152: the
      // first type 50 actor overlapping this one gives state update 4 and ends the tick.
      if((this.behaviorFlags & 262144) != 0 || (this.behaviorFlags & 1048576) != 0 || (this.behaviorFlags & 2097152) != 0) {
         int i = 0;

         boolean hit;
         while(true) {
            if(i >= GameState.actorCount) {
               hit = false;
               break;
            }

            Actor other = GameState.actorList[i];
            if((this.behaviorFlags & 2097152) != 0 && other.type == 50) {
               Collision.storeWorldBox(other, 0);
               Collision.storeWorldBox(this, 4);
               if(CollisionUtil.boxesOverlap(tempBounds, 0, tempBounds, 4)) {
                  CollisionUtil.updateState(this, 4);
                  hit = true;
                  break;
               }
            }

            ++i;
         }

         if(hit) {
            return true;
         }
      }

      // Only the hero is tested. Both boxes must be non-empty and the hero must be visible and not
      // in state 20; the hero's move state is saved in scratchActor before collideBoxes uses the
      // full mask.
      if((this.behaviorFlags & 495) != 0) {
         PlayerVehicle target = hero;
         int mask = this.behaviorFlags;
         if((target.flags & 8388608) == 0 && this != target && this.bounds[2] > this.bounds[0] && this.bounds[3] > this.bounds[1] && target.bounds[2] > target.bounds[0] && target.bounds[3] > target.bounds[1] && (target != hero || target.state != 20)) {
            Collision.copyMoveState(scratchActor, target);
            int contact = Collision.collideBoxes(this, target, mask);
            if(hero.state == 3 && hero.riding == this || contact != 0) {
               // Under 524288 any contact hurts the hero. A platform not yet ridden plays its
               // touched clip, kind + 1, except kinds 11 and 12, and the hero starts riding it, as
               // it does on launchers.
               if((this.behaviorFlags & 524288) != 0) {
                  hero.takeHit(0);
               }

               switch(this.type) {
               case 44:
                  if(hero.riding != this) {
                     if(this.params[0] != 11 && this.params[0] != 12) {
                        this.setAnimation(this.params[0] + 1, 0);
                     }

                     hero.riding = this;
                     hero.startRiding(this, 1);
                  }
                  break;
               case 65537:
               case 65548:
                  if(hero.riding != this) {
                     hero.riding = this;
                     hero.startRiding(this, 1);
                  }
                  break;
               default:
                  break;
               }
            }

            // Contact uses all of behaviorFlags, while solid pushing uses the nine bits starting at
            // bit 5.
            int solidMask = (mask >> 5) & 511;
            // When the saved speed and the hero's current speed have opposite signs, the current
            // one replaces it, so the solid test below uses the direction the hero now moves in.
            if(scratchActor.speedX * target.speedX < 0) {
               scratchActor.speedX = target.speedX;
            }

            if(scratchActor.speedY * target.speedY < 0) {
               scratchActor.speedY = target.speedY;
            }

            int side;
            if((side = Collision.collideBoxes(this, scratchActor, solidMask)) != 0) {
               boolean facingRight = (this.flags & 1) == 0;
               // Side bits 4 and 8 mean a side hit relative to this actor's facing. The hero
               // stops, or is capped at 2048 under 32768, and is placed 2 px (512) outside the
               // touched edge.
               if((side & 12) != 0 && target.riding != this) {
                  if((this.behaviorFlags & 32768) == 0) {
                     Collision.setSpeed(hero, 0, true);
                  } else if(Math.abs(Collision.speedOf(hero)) > 2048) {
                     Collision.setSpeed(hero, 2048, true);
                  }

                  // 2139062143 means no horizontal correction
                  int targetX = 2139062143;
                  if((side & 4) != 0) {
                     if(facingRight) {
                        targetX = this.worldX + this.bounds[2] - hero.bounds[0] + 512;
                     } else {
                        targetX = this.worldX + this.bounds[0] - hero.bounds[2] - 512;
                     }
                  }

                  if((side & 8) != 0) {
                     if(!facingRight) {
                        targetX = this.worldX + this.bounds[2] - hero.bounds[0] + 512;
                     } else {
                        targetX = this.worldX + this.bounds[0] - hero.bounds[2] - 512;
                     }
                  }

                  if(targetX != 2139062143) {
                     // The correction runs as a physics step on a copy with moveMask 33, so
                     // terrain still limits it and only the resulting worldX is copied back.
                     Collision.copyMoveState(scratchActor, hero);
                     scratchActor.moveMask = 33;
                     scratchActor.speedX = targetX - scratchActor.worldX;
                     scratchActor.speedY = 0;
                     scratchActor.lastStepTick = -1;
                     Collision.physicsStep(scratchActor);
                     hero.worldX = scratchActor.worldX;
                  }
               }

               if(target == hero && (side & 3) != 0) {
                  int depth = hero.worldY + hero.bounds[3] - (this.worldY + this.bounds[1]);
                  // The hero lands when its bottom is at or above this top, or lies inside it by
                  // less than both vertical speeds added together. behaviorFlags 65536 keeps the
                  // hero's vertical speed.
                  if((side & 1) != 0 && hero.riding != this && (depth <= 0 || depth < this.speedY + hero.speedY)) {
                     hero.startRiding(this, 1);
                     if((this.behaviorFlags & 65536) == 0) {
                        hero.speedY = 0;
                     }
                  }

                  // Side bit 2 puts the hero's top against this actor's bottom.
                  if((side & 2) != 0) {
                     hero.worldY = this.worldY + this.bounds[3] - hero.bounds[1];
                     if((this.behaviorFlags & 65536) == 0) {
                        hero.speedY = 0;
                     }
                  }
               }
            }
         }
      }

      return false;
   }

   /**
    * Moves 2 px (512) along each nonzero axis through moveX/moveY, then restores every other move
    * field from the snapshot, so only the position changes; dirX -5 gives speedX -512.
    */
   public final void nudge(int dirX, int dirY) {
      Collision.copyMoveState(scratchActor, this);
      this.speedX = 512 * CollisionUtil.sign(dirX);
      this.speedY = 512 * CollisionUtil.sign(dirY);
      Collision.moveX(this);
      Collision.moveY(this);
      int newX = this.worldX;
      int newY = this.worldY;
      Collision.copyMoveState(this, scratchActor);
      this.worldX = newX;
      this.worldY = newY;
   }

   /**
    * Only actors with behaviorFlags 262144 are limited: within 36 px (9216) vertically and by
    * approximate distance, and, unless altMode, in front of the hero.
    */
   public final boolean canReach() {
      boolean heroFacingRight = (hero.flags & 1) == 0;
      if((this.behaviorFlags & 262144) != 0) {
         if(Math.abs(this.worldY - hero.worldY) > 9216) {
            return false;
         }

         if(!PlayerVehicle.altMode) {
            if(heroFacingRight) {
               if(this.worldX < hero.worldX) {
                  return false;
               }
            } else if(this.worldX > hero.worldX) {
               return false;
            }
         }

         // The approximate distance must also be within 36 px.
         if(CollisionUtil.approxDistance(hero.worldX - this.worldX, hero.worldY - this.worldY) > 9216) {
            return false;
         }
      }

      return true;
   }

   /**
    * A null platform counts as static, and so does kind 11 or 12 or a zero step.
    */
   public static boolean isStaticPlatform(Actor platform) {
      return platform == null || platform.params[0] == 11 || platform.params[0] == 12 || platform.params[4] == 0;
   }

   /**
    * Three rows of eight bytes per actor.
    */
   public byte[][] groundScan = new byte[3][8];
   /**
    * Movement bit mask set per type (123 by default, 82 for type 55, 33 for the correction copy)
    * and extended with 128 for tougher enemies.
    */
   public int moveMask;
   public static int cellEndY;
   /**
    * -1 until a checkpoint first enters state 1, then the tick it did.
    */
   public static int startTime = -1;

   public int lastStepTick = -1;
   public int animTimer;

   /**
    * The player object shared by every actor; updates, contacts and rider handling all read and
    * move it.
    */
   static PlayerVehicle hero;
   /**
    * The platform or launcher the actor rides; handleInteractions sets it on the hero and a
    * dropping platform clears it.
    */
   Actor riding;

   public static int[][] tracks = new int[10][];

   public int trackX;

   public int trackY;

   public boolean trackForward;

   public int trackSpeed;

   public int slopeStep;

   /**
    * Shared temporary actor; handleInteractions and nudge overwrite it through copyMoveState, so
    * its contents are valid only within one call.
    */
   public static Actor scratchActor;

   public static int cellStartX, cellEndX, cellStartY;

   public static int railGroup = -1;

   static Actor[] actorPool;

   /**
    * Shared buffer for updateViewFlags; each call overwrites it.
    */
   static int[] tmpCoords = new int[4];

   static boolean hasPendingEvent;

   /**
    * Shared buffer: slots 0 to 3 take the hero or type 50 box, slots 4 to 7 this actor's box, and
    * setAnimation reads slot 0 as flags for the hero.
    */
   static int[] tempBounds = new int[32];

   /**
    * Shared by every type 65548 actor: set when a touching hero starts the chase, cleared when the
    * hero passes or is launched.
    */
   public static boolean chasing = false;

   private static boolean waiting = false;

   /**
    * Counts launches by the chase sequence; reset when the hero is away and in state 0.
    */
   private static int stepCount = 0;
}
