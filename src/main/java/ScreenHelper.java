import javax.microedition.lcdui.Graphics;

public final class ScreenHelper {
	/**
	 * The first call allocates all 64 slots. Later calls rebuild every slot except 42, whose
	 * contents survive.
	 */
	public static void resetSlots() {
		if (GameState.spriteSets == null) {
			GameState.spriteSets = new AnimSet[64];

			for (int i = 0; i < GameState.spriteSets.length; ++i)
				GameState.spriteSets[i] = new AnimSet();
		} else {
			// slot 42 is kept across resets
			for (int i = 0; i < GameState.spriteSets.length; ++i)
				if (i != 42) {
					GameState.spriteSets[i] = null;
					GameState.spriteSets[i] = new AnimSet();
				}
		}

	}

	public static void setDrawColor(int color) {
		// The mask keeps only the 24 RGB bits, so 0x80FF0000 becomes 0xFF0000.
		GameState.graphics.setColor(color & 16777215);
	}

	static boolean hasFlag0x200(int level) {
		if ((GameState.levelFlags[level] & 512) != 0)
			return true;
		else
			return false;
	}

	public static boolean applyPendingTarget() {
		if (GameState.targetPending && GameState.targetReady) {
			setPendingTarget(GameState.nextState);
			GameState.targetPending = false;
			// Clearing nextState stops the same target being applied twice.
			GameState.nextState = -1;
			return true;
		} else
			return false;
	}

	public static void setPendingTarget(int target) {
		GameState.targetValue = target;
		GameState.targetSet = true;
	}

	public static void runCleanupStage() {
		GameState.currentFrameTime = GameState.readClock();
		Actor.startTime = -1;
		if (GameState.cleanupStage == 1) {
			GameState.screenData = null;
			GameController.clearSavedState();
			return;
		}

		if (GameState.cleanupStage == 2) {
			resetState();
			return;
		}

		if (GameState.cleanupStage == 3) {
			resetSlots();
			return;
		}

		if (GameState.cleanupStage == 4) {
			TileLayer.clearLayer(0);
			TileLayer.clearLayer(1);
			GameState.screenObj = null;
			// The menu sprite is loaded only while it is null, so repeat passes reuse it. The alert
			// screen opens after the main one.
			if (GameState.nextState == 99) {
				if (GameState.loadedMenuSprite == null) {
					GameState.openArchive("/4");
					GameState.loadedMenuSprite = GameController.loadSprite(2, 1, true, true);
					GameState.initScreen();
				}

				GameState.openScreen(GameState.promoEnabled ? 10 : 2, 0);
				if (GameState.hasAlert)
					GameState.openScreen(5, 0);
			}

		}
	}

	static final void addActiveActor(Actor actor) {
		// Actors beyond 49 are dropped without notice.
		if (GameState.activeCount < 49) {
			GameState.activeActors[GameState.activeCount] = actor;
			GameState.activeCount++;
		}
	}

	static void resetState() {
		GameState.activeActors = new Actor[50];
		GameState.activeCount = 0;
		GameState.visibleActors = new Actor[50];
		GameState.visibleCount = 0;
		GameState.actors = null;
		GameState.actorCount = 0;
		for (int i = 0; i < GameState.stateSlots.length; ++i)
			GameState.stateSlots[i] = null;

		GameState.stateSlotCount = 0;
		Actor.hero = null;
		Actor.actorPool = null;
		Actor.scratchActor = null;
		PlayerVehicle.resetTracking();
		GameController.releaseCarried();
		GameState.screenX = 0;
		GameState.screenY = 0;
		GameState.tick = 0;
	}

	static void renderPromo() {
		try {
			Dialog.render(GameState.graphics);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Steps 1 to 4 run in order: saved state, then actors, then slots, then layers. The loop
	 * exits at 101, so cleanupStage is put back to 0.
	 */
	public static void runCleanupStages() {
		for (GameState.cleanupStage = 0; GameState.cleanupStage <= 100; GameState.cleanupStage++)
			runCleanupStage();

		GameState.cleanupStage = 0;
	}

	public static void setInputLocks(boolean locked) {
		GameState.inputLockA = locked;
		GameState.inputLockB = locked;
		GameState.inputLockC = locked;
	}

	static void passKeyToPromo() {
		int promoKey = 0;
		// The first matching key wins, so order matters. If none matches, promoKey stays 0.
		if (GameState.isHeld(1028, false))
			promoKey = 21;
		else if (GameState.isHeld(2304, false))
			promoKey = 32;
		else if (GameState.isHeld(4112, false))
			promoKey = 23;
		else if (GameState.isHeld(8256, false))
			promoKey = 24;
		else if (GameState.isHeld(65536, false))
			promoKey = 26;
		else if (GameState.isHeld(49184, false))
			promoKey = 25;
		try {
			if (Dialog.showTip(promoKey))
				setPendingTarget(99);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	static void addActor(Actor actor) {
		// Entries beyond 250 are dropped without notice.
		if (GameState.actorCount < 250) {
			GameState.actors[GameState.actorCount] = actor;
			GameState.actorCount++;
		}
	}

	public static void paintSoftKeys(Graphics graphics) {
		if (GameState.fonts[0] != null) {
			GameState.fonts[0].setColorIndex(0);
			if (GameState.leftSoftKey != -1)
				if (GameState.leftSoftKey == -2) {
					GameState.setColor(0xFFFFFF);
					// This draws a 10-pixel-wide triangle in the bottom-left corner. With a height
					// of 320 its points are (0,311), (10,311) and (5,319).
					GameState.fillTriangle(0, GameState.screenHeight() - 10 + 1,
							10, GameState.screenHeight() - 10 + 1, 5,
							GameState.screenHeight() - 1);
				} else {
					GameState.fonts[0].drawString(graphics, GameState.getText(
							GameState.leftSoftKey).toUpperCase(), 5, GameState
							.screenHeight() - 1, Graphics.BOTTOM | Graphics.LEFT);
				}
			if (GameState.rightSoftKey != -1 && GameState.rightSoftKey != -2) {
				GameState.fonts[0].drawString(graphics, GameState.getText(
						GameState.rightSoftKey).toUpperCase(), GameState
						.screenWidth() - 5, GameState.screenHeight() - 1, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
	}

	/**
	 * fadeTime runs between 0 and 300. A pending fadeTarget forces a fade-out first. This returns
	 * true only on the tick a fade finishes.
	 */
	public static boolean updateFade(boolean flag) {
		if (GameState.fadeTarget != 0 && GameState.fadeDir == 0)
			GameState.fadeDir = -1;
		if (GameState.fadeDir > 0) {
			GameState.fadeTime += GameState.fadeStep;
			GameState.needsRedraw = true;
			if (GameState.fadeTime > 300L) {
				GameState.fadeTime = 300L;
				GameState.fadeDir = 0;
				return true;
			}
		} else if (GameState.fadeDir < 0) {
			GameState.fadeTime -= GameState.fadeStep;
			GameState.needsRedraw = true;
			// At zero the target is acted on once and then cleared. Targets 2 and 3 start a fade
			// back in instead of switching.
			if (GameState.fadeTime <= 0L) {
				GameState.fadeTime = 0L;
				GameState.fadeDir = 0;
				if (GameState.fadeTarget == 4)
					setPendingTarget(GameState.nextState);
				else if (GameState.fadeTarget == 1)
					setPendingTarget(4);
				else if (GameState.fadeTarget == 2) {
					GameState.reversed = true;
					GameState.fadeDir = 1;
				} else if (GameState.fadeTarget == 3) {
					GameState.reversed = false;
					GameState.fadeDir = 1;
				}
				GameState.fadeTarget = 0;
				return true;
			}
		}
		return false;
	}

	/**
	 * Narrows the clip to the intersection with the current clip. For example, clip (0,0,240,320)
	 * and rect (200,300,100,50) give (200,300,40,20). Without overlap, the width or height comes
	 * out zero or negative. The rectangle is filled and the previous clip restored.
	 */
	public static void fillClipped(int x, int y, int width, int height) {
		int clipX = GameState.getClipX();
		int clipY = GameState.getClipY();
		int clipW = GameState.getClipW();
		int clipH = GameState.getClipH();
		int left = x > clipX ? x : clipX;
		int top = y > clipY ? y : clipY;
		int newWidth = (x + width < clipX + clipW ? x + width : clipX + clipW) - left;
		int newHeight = (y + height < clipY + clipH ? y + height : clipY + clipH) - top;
		GameState.fillRect(left, top, newWidth, newHeight);
		GameState.setClip(clipX, clipY, clipW, clipH);
	}

	static boolean hasFlag0x100(int level) {
		if ((GameState.levelFlags[level] & 256) != 0)
			return true;
		else
			return false;
	}
}
