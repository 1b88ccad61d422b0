import javax.microedition.lcdui.Graphics;

/**
 * Static screen helpers: menu lists, level select, the gem reward screen,
 * fade transitions, audio requests and shared drawing routines.
 */
public final class GameScreens {

    /** Fills the pool with 64 fresh text renderers. */
    public static void initPool() {
        // An existing pool keeps its length and gets a new renderer in every slot, so no old
        // renderer stays referenced by the pool.
        if (GameCanvas.textPool == null) {
            GameCanvas.textPool = new TextRenderer[64];
            for (int i = 0; i < GameCanvas.textPool.length; i++) {
                GameCanvas.textPool[i] = new TextRenderer();
            }
        } else {
            for (int i = 0; i < GameCanvas.textPool.length; i++) {
                GameCanvas.textPool[i] = null;
                GameCanvas.textPool[i] = new TextRenderer();
            }
        }
    }

    /** Sets the graphics object's current color (24-bit RGB). */
    public static void setDrawColor(int rgb) {
        // Masking drops the top byte, so an ARGB value such as 0xFF336699 sets 0x336699.
        GameCanvas.graphics.setColor(rgb & 0xFFFFFF);
    }

    /**
     * Tests bit 9 (0x200) of the flags array at the given index.
     */
    static boolean isBit9Set(int index) {
        return (GameCanvas.objectFlags[index] & 512) != 0;
    }

    /**
     * Switches to the queued screen if one is waiting and switching is allowed.
     * Returns true if the switch was requested.
     */
    public static boolean flushPendingCommand() {
        // The queued screen is held until transitionDone. Clearing queuedScreen to -1 makes the
        // switch fire only once.
        if (GameCanvas.screenQueued && GameCanvas.transitionDone) {
            setPendingCommand(GameCanvas.queuedScreen);
            GameCanvas.screenQueued = false;
            GameCanvas.queuedScreen = -1;
            return true;
        }
        return false;
    }

    /** Requests a change to the given screen. */
    public static void setPendingCommand(int cmd) {
        GameCanvas.nextScreen = cmd;
        GameCanvas.screenChanged = true;
    }

    /**
     * Performs the cleanup belonging to the current cleanup stage.
     * Called for each stage value from 0 to 10.
     */
    public static void resetByState() {
        // Stages 0 and 5-10 do nothing. Stage 4 releases both players whether or not a game was
        // loaded.
        if (GameCanvas.cleanupStage == 1) {
            GameCanvas.mapData = null;
            Game.freeMap();
            GameCanvas.mapImage = null;
            GameCanvas.mapLayers = null;
            GameCanvas.mapObjectCount = 0;
            GameCanvas.mapObjects = null;
        } else if (GameCanvas.cleanupStage == 2) {
            if (GameCanvas.gameLoaded != 0) {
                resetGame();
            }
        } else if (GameCanvas.cleanupStage == 3) {
            initPool();
        } else if (GameCanvas.cleanupStage == 4) {
            SoundPlayer.release(0);
            SoundPlayer.release(1);
            GameCanvas.soundData = null;
        }
    }

    /**
     * Starts a track on channel 0 unless a higher-ranked track is still playing,
     * the matching audio kind is disabled, or an effect was started too recently.
     */
    static void requestLevel(int groupId, int levelId, boolean showLoading) {
        // -1 means no track. Track IDs index trackPriority, so every other ID must lie inside that
        // table; IDs 0-4 count as music and higher IDs as effects.
        if (levelId == -1) {
            return;
        }
        // Don't interrupt a playing track of lower rank value
        if (isReady(0) && GameCanvas.currentTrack != -1 && GameCanvas.trackPriority[levelId] > GameCanvas.trackPriority[GameCanvas.currentTrack]) {
            // Tracks 1 and 2 only block for 14 seconds after the last request
            if (GameCanvas.currentTrack == 1 || GameCanvas.currentTrack == 2) {
                if (System.currentTimeMillis() - GameCanvas.lastTrackTime <= 14000L) {
                    return;
                }
            } else {
                return;
            }
        }
        // Don't restart the track that is already playing
        if (levelId == GameCanvas.currentTrack && isReady(0)) {
            return;
        }
        // Tracks 0-4 need music enabled
        if (!GameCanvas.musicOn && levelId <= 4) {
            return;
        }
        // Higher tracks need sound effects enabled
        if (!GameCanvas.soundOn && levelId > 4) {
            return;
        }
        // Effects are throttled to one per 1350 ms
        if (System.currentTimeMillis() - GameCanvas.lastTrackTime < 1350L && levelId > 4) {
            return;
        }
        // The time is stamped before playback is attempted, so a failed play still starts the 1350
        // ms effect throttle and the 14 s window for tracks 1 and 2.
        GameCanvas.lastTrackTime = System.currentTimeMillis();
        if (GameCanvas.audioOn) {
            try {
                // cancelRequest leaves track 0 playing as music outside screens 4 and 20; in every
                // other case all playback stops before the new track starts.
                cancelRequest();
                if (showLoading) {
                    GameCanvas.trackStartTime = System.currentTimeMillis();
                } else {
                    GameCanvas.trackStartTime = -1L;
                }
                SoundPlayer.play(0, levelId, 1, 100, levelId);
                // currentTrack is set only after play returns, so a failing play leaves it as
                // cancelRequest left it.
                GameCanvas.currentTrack = levelId;
            } catch (Exception ex) {
            }
        }
    }

    /** Stops all playback, unless track 0 keeps playing as music outside screens 4 and 20. */
    static void cancelRequest() {
        if (isReady(0) && GameCanvas.currentTrack == 0 && GameCanvas.musicOn && GameCanvas.screen != 4 && GameCanvas.screen != 20) {
            return;
        }
        GameCanvas.trackStartTime = -1L;
        GameCanvas.currentTrack = -1;
        SoundPlayer.stopAll();
    }

    /** Tests whether the low byte of the flags at the given index equals 1. */
    static boolean isTypeOne(int index) {
        return (GameCanvas.objectFlags[index] & 255) == 1;
    }

    /** Adds an actor to the overlay list (up to 29 entries). */
    static final void registerHandler(Actor screen) {
        // Entries beyond 29 are dropped without notice.
        if (GameCanvas.overlayCount < 29) {
            GameCanvas.overlays[GameCanvas.overlayCount] = screen;
            GameCanvas.overlayCount++;
        }
    }

    /** Resets game state: frees level data, audio, and clears the run counters. */
    static void resetGame() {
        Game.freeLevel();
        TextRenderer.clearCache(1);
        GameCanvas.soundData = null;
        // textPool stays null until initPool runs again.
        GameCanvas.textPool = null;
        SoundPlayer.release(0);
        SoundPlayer.release(1);
        World.reset();
        Stage.reset();
        Game.resetLevel();
        GameCanvas.runPoints = 0;
        GameCanvas.runBonus = 0;
        GameCanvas.runCoins = 0;
        GameCanvas.runHits = 0;
        GameCanvas.runCombo = 0;
        GameCanvas.runTime = 0;
        GameCanvas.hudDirty = true;
        GameCanvas.mapDirty = true;
    }

    /** Passes the canvas graphics to the platform painter; errors are ignored. */
    static void restoreCanvas() {
        try {
            Platform.paint(GameCanvas.graphics);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops channel 0, unless track 0 keeps playing as music outside screens 4 and 20.
     */
    static void cancelIfIdle(int requestId) {
        // Unlike cancelRequest, this stops only channel 0 and changes nothing while audio is off.
        if (isReady(0) && GameCanvas.currentTrack == 0 && GameCanvas.musicOn && GameCanvas.screen != 4 && GameCanvas.screen != 20) {
            return;
        }
        if (GameCanvas.audioOn) {
            SoundPlayer.stop(0);
            GameCanvas.trackStartTime = -1L;
            GameCanvas.currentTrack = -1;
        }
    }

    /** Draws the title screen with two counters, three gem slots and a blinking prompt. */
    public static void drawTitleScreen() {
        GameCanvas.fillGradient(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), -6684673, -16745729, 16);
        GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 35, 0, -2, 0, 0, 0, 0);
        GameCanvas.fonts[0].drawShadowed(GameCanvas.graphics, GameCanvas.getText(163).toUpperCase(), 5, 6, 6);
        GameCanvas.fonts[0].setStyle(2);
        GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.getText(266).toUpperCase(), GameCanvas.screenWidth() >> 1, 36, 3);
        GameCanvas.fonts[0].setStyle(0);

        GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 30, 0, 22, 46, 0, 0, 0);
        GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 29, 0, 22, 76, 0, 0, 0);

        // Draws 3 gem slots at y=106, centered in the screen
        for (int i = 1; i <= 3; i++) {
            if (i <= GameCanvas.gemCount) {
                // Slot x is center - 59 + i * 25, giving -34, -9 and +16 from center; on a 128 px
                // screen that is 30, 55 and 80.
                GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 31, 0, (GameCanvas.screenWidth() >> 1) - 59 + i * 25, 106, 0, 0, 0);
            } else {
                GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 32, 0, (GameCanvas.screenWidth() >> 1) - 59 + i * 25, 106, 0, 0, 0);
            }
        }
        GameCanvas.fonts[0].drawString(GameCanvas.graphics, "" + GameCanvas.runCoins, (GameCanvas.screenWidth() >> 1) + 45, 46, 1);
        GameCanvas.fonts[0].drawString(GameCanvas.graphics, "" + GameCanvas.bestScore, (GameCanvas.screenWidth() >> 1) + 45, 76, 1);
        // Blinking prompt
        if ((System.currentTimeMillis() & 512L) != 0L) {
            GameCanvas.promptText = GameCanvas.getText(66).toUpperCase();
            GameCanvas.promptText = GameCanvas.fonts[0].wrap(GameCanvas.promptText, 120);
            GameCanvas.fonts[0].drawShadowed(GameCanvas.graphics, GameCanvas.promptText, 64, 125, 1);
        }
    }

    /** Tests whether the low byte of the flags at the given index equals 0. */
    static boolean isTypeZero(int index) {
        return (GameCanvas.objectFlags[index] & 255) == 0;
    }

    /** Removes an item by ID from the item list, shifting subsequent items down. */
    public static void removeItem(int itemId, boolean visible) {
        boolean found = false;
        for (int i = 0; i < GameCanvas.menuCount; i++) {
            if (GameCanvas.menuItems[i] == itemId) {
                GameCanvas.menuItems[i] |= -2147483648; // mark as disabled
                found = true;
            }
            // Once the item is found, this slot and every later one take their successor's value,
            // so the entry just marked is overwritten. menuItems[menuCount] is read, so the array
            // needs a slot beyond menuCount.
            if (found) {
                GameCanvas.menuItems[i] = GameCanvas.menuItems[i + 1];
            }
        }
        if (found) {
            GameCanvas.menuCount--;
            if (GameCanvas.menuSelection > GameCanvas.menuCount) {
                GameCanvas.menuSelection = 0;
            }
            // This scrolls so the selection sits in the last visible row; with 4 rows and
            // selection 6, menuScroll becomes 3.
            if (GameCanvas.menuSelection > GameCanvas.menuRows - 1) {
                GameCanvas.menuScroll = GameCanvas.menuSelection - (GameCanvas.menuRows - 1);
            }
        }
    }

    /** Draws a full-screen gradient with two colored bars at the top. */
    public static void drawBackdrop() {
        GameCanvas.fillGradient(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), -1245185, -1245185, 32);
        GameCanvas.graphics.setColor(1343156);
        GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), 12);
        GameCanvas.graphics.setColor(5110781);
        GameCanvas.fillRect(0, 12, GameCanvas.screenWidth(), 3);
    }

    /** Checks whether the given audio channel is playing; false when audio is off or on error. */
    static boolean isReady(int channel) {
        if (GameCanvas.audioOn) {
            try {
                return SoundPlayer.isPlaying(channel);
            } catch (Exception ex) {
                // A player error counts as not playing.
                return false;
            }
        }
        return false;
    }

    /** Runs every cleanup stage from 0 to 10, then resets the stage counter. */
    public static void runStates() {
        // Stages 0-10 run in order. Stage 3 follows stage 2 because resetGame clears textPool and
        // initPool then builds a new 64-entry pool.
        GameCanvas.cleanupStage = 0;
        while (GameCanvas.cleanupStage <= 10) {
            resetByState();
            GameCanvas.cleanupStage++;
        }
        // Leaving the counter at 0 makes a later resetByState call do nothing, since stage 0 has
        // no cleanup.
        GameCanvas.cleanupStage = 0;
    }

    /** Sets which audio kinds are enabled; audio is on if either is. */
    static void setInputFlags(boolean state7Or8, boolean state4Or5) {
        GameCanvas.soundOn = state4Or5;
        GameCanvas.musicOn = state7Or8;
        // audioOn stays true while either kind is enabled, and it gates every SoundPlayer call in
        // this class.
        GameCanvas.audioOn = GameCanvas.soundOn || GameCanvas.musicOn;
    }

    /**
     * Draws a vertical scrollable list of items with arrows and text.
     */
    public static void drawItemList(Graphics g, int startY) {
        int arrowUpY = 0, arrowDownY = 0;
        if (GameCanvas.menuArrows) {
            arrowUpY = 47;
            arrowDownY = 147;
            if (GameCanvas.screen == 11) {
                arrowUpY = 25;
                arrowDownY = 120;
            }
            if (GameCanvas.menuSelection > 0 || GameCanvas.altStyle) {
                GameCanvas.menuSprite.drawFrame(g, 20, 0, GameCanvas.screenWidth() >> 1, arrowUpY, 0, 0, 0);
            }
            if (GameCanvas.menuSelection < GameCanvas.menuCount - 1 || GameCanvas.altStyle) {
                GameCanvas.menuSprite.drawFrame(g, 18, 0, GameCanvas.screenWidth() >> 1, arrowDownY, 0, 0, 0);
            }
        }

        // The start moves up 7 px for each visible row beyond the first, which centers the block
        // on startY; with 5 visible rows it moves up 28 px.
        startY -= (((GameCanvas.menuCount < GameCanvas.menuRows) ? GameCanvas.menuCount : GameCanvas.menuRows) - 1) * 7;
        int xOffset = 0;
        for (int row = 0; row < ((GameCanvas.menuCount < GameCanvas.menuRows) ? GameCanvas.menuCount : GameCanvas.menuRows); row++) {
            // The modulo keeps scrolled indexes inside the list. With menuCount 0 the loop does
            // not run, so there is no division by zero.
            int itemIdx = (GameCanvas.menuScroll + row) % GameCanvas.menuCount;
            if (itemIdx >= 0) {
                String itemText;
                if (GameCanvas.menuSource != null) {
                    int textId = GameCanvas.menuItems[itemIdx] & 0x0FFFFFFF; // & 268435455
                    itemText = GameCanvas.getText(textId).toUpperCase();
                } else {
                    itemText = GameCanvas.getText(0).toUpperCase() + " " + (itemIdx + 1);
                }
                GameCanvas.fonts[0].measure(itemText.toUpperCase());

                int textHalfH = 6;
                if (GameCanvas.screen == 6 && !GameCanvas.expanded) {
                    textHalfH = 27;
                }
                if (GameCanvas.screen == 10) {
                    textHalfH = 9;
                    // xOffset is not reset per row, so once set it holds for the remaining rows of
                    // the call.
                    xOffset = 25;
                } else if (GameCanvas.screen == 21) {
                    textHalfH = 20;
                    xOffset = 38;
                }

                int arrowType;
                boolean flash = false;
                // Bit 31 marks a disabled item, and the top four bits are masked off to get the
                // text ID.
                if ((GameCanvas.menuItems[itemIdx] & -2147483648) == Integer.MIN_VALUE) {
                    // Disabled item
                    arrowType = textHalfH + 2;
                    GameCanvas.fonts[0].setStyle(1);
                } else if (row + GameCanvas.menuScroll == GameCanvas.menuSelection) {
                    // Highlighted item
                    if ((GameCanvas.menuItems[itemIdx] & 0x0FFFFFFF) == 74) {
                        GameCanvas.fonts[0].setStyle(2);
                    } else {
                        GameCanvas.fonts[0].setStyle(GameCanvas.altStyle ? 1 : 2);
                    }
                    // textHalfH also serves as the icon frame base: selected rows use it, normal
                    // rows add 1 and disabled rows add 2.
                    arrowType = textHalfH;
                    // The selection flashes only on odd frames while a transition is running.
                    if (GameCanvas.blinkSelection && GameCanvas.frameCounter % 2 == 1 && GameCanvas.transition != 0) {
                        flash = true;
                    }
                } else {
                    // Normal item
                    if ((GameCanvas.menuItems[itemIdx] & 0x0FFFFFFF) == 74) {
                        GameCanvas.fonts[0].setStyle(3);
                    } else {
                        GameCanvas.fonts[0].setStyle(0);
                    }
                    arrowType = textHalfH + 1;
                }

                int hOffset = 0;
                if (GameCanvas.screen == 6) {
                    // Tables.rowOffsets needs an entry for every visible row on screen 6.
                    hOffset = Tables.rowOffsets[row];
                }

                // Draw item icon
                if (GameCanvas.screen == 11) {
                    if (row + GameCanvas.menuScroll == GameCanvas.menuSelection) {
                        if (GameCanvas.screen == 11) {
                            GameCanvas.uiSprite.drawFrame(g, 38, 0, (GameCanvas.screenWidth() >> 1) + hOffset, startY - 15, 0, 0, 0);
                        } else {
                            GameCanvas.uiSprite.drawFrame(g, 38, 0, (GameCanvas.screenWidth() >> 1) + hOffset, startY - 12, 0, 0, 0);
                        }
                    }
                } else if (GameCanvas.screen == 11) {
                    GameCanvas.uiSprite.drawFrame(g, arrowType, flash ? 1 : 0, (GameCanvas.screenWidth() >> 1) + hOffset, startY - 15, 0, 0, 0);
                } else {
                    GameCanvas.uiSprite.drawFrame(g, arrowType, flash ? 1 : 0, (GameCanvas.screenWidth() >> 1) + hOffset, startY - 12, 0, 0, 0);
                }

                // Draw item text
                if (GameCanvas.screen == 11) {
                    // On screen 11, unselected rows are redrawn only when a full redraw is
                    // pending.
                    if (GameCanvas.dirty || GameCanvas.forceRedraw || GameCanvas.textDirty || row + GameCanvas.menuScroll == GameCanvas.menuSelection) {
                        if ((GameCanvas.menuItems[GameCanvas.menuSelection] & 0x0FFFFFFF) == 251) {
                            GameCanvas.drawScrollingText(g, itemText.toUpperCase(), (GameCanvas.screenWidth() >> 1) - xOffset + hOffset, startY - 10, 3, 120, 8, 3);
                        } else {
                            GameCanvas.fonts[0].drawString(g, itemText.toUpperCase(), (GameCanvas.screenWidth() >> 1) - xOffset + hOffset, startY - 10, 3);
                        }
                    }
                } else {
                    GameCanvas.fonts[0].drawString(g, itemText.toUpperCase(), (GameCanvas.screenWidth() >> 1) - xOffset + hOffset, startY - 7, 3);
                }
            }

            if (GameCanvas.screen == 6 && !GameCanvas.expanded) {
                startY += 30;
            } else {
                startY += 15;
            }
        }
    }

    /**
     * Populates the item list and restores the saved selection.
     * @param startIndex index of the saved selection to restore, or negative for the first item
     * @param itemIds array of item text IDs
     * @param visibleCount how many rows to show at once
     */
    public static void setItemList(int startIndex, int[] itemIds, int visibleCount) {
        GameCanvas.menuSource = itemIds;
        GameCanvas.menuCount = itemIds.length;
        for (int i = 0; i < GameCanvas.menuCount; i++) {
            // menuItems must be at least as long as itemIds. removeItem edits this copy and leaves
            // itemIds unchanged.
            GameCanvas.menuItems[i] = itemIds[i];
        }
        GameCanvas.menuRows = visibleCount;
        GameCanvas.menuScroll = 0;
        // startIndex selects an entry of savedSelection, so it must lie inside that array.
        GameCanvas.menuSelection = startIndex >= 0 ? GameCanvas.savedSelection[startIndex] : 0;
        if (GameCanvas.menuSelection > GameCanvas.menuCount) {
            GameCanvas.menuSelection = 0;
        }
        if (GameCanvas.menuSelection > GameCanvas.menuRows - 1) {
            GameCanvas.menuScroll = GameCanvas.menuSelection - (GameCanvas.menuRows - 1);
        }
    }

    /** Loads the two backdrop sprites from resource "/5" if either is missing. */
    public static void ensureResources() {
        // Both sprites are reloaded when either is missing, and the archive is closed again after
        // loading.
        if (GameCanvas.backdrop == null || GameCanvas.backdropOverlay == null) {
            GameCanvas.openArchive("/5");
            GameCanvas.backdrop = Game.loadSprite(0, 1, true, true);
            GameCanvas.backdropOverlay = Game.loadSprite(1, 1, true, true);
            GameCanvas.closeArchive();
        }
    }

    /**
     * Draws the game background.
     * Priority: backdrop sprite > alternate backdrop > gradient with bars > black fill.
     */
    public static void drawBackground() {
        // backdropMode 0 disables the sprite even when it is loaded. Frame 3 serves screens 7, 10
        // and 27, frame 2 serves screen 6, and frame 0 the rest.
        if (GameCanvas.backdrop != null && GameCanvas.backdropMode != 0) {
            if (GameCanvas.screen == 10 || GameCanvas.screen == 7 || GameCanvas.screen == 27) {
                GameCanvas.backdrop.drawFrame(GameCanvas.graphics, 3, 0, 64, 80, 0, 0, 0);
            } else {
                GameCanvas.backdrop.drawFrame(GameCanvas.graphics, GameCanvas.screen == 6 ? 2 : 0, 0, 64, 80, 0, 0, 0);
            }
        } else if (!GameCanvas.altStyle) {
            // The fill is black everywhere except screen 24 and screen 4 in a sub-state other than
            // 0 or 2.
            if ((GameCanvas.screen != 4 || GameCanvas.subState == 0 || GameCanvas.subState == 2) && GameCanvas.screen != 24) {
                GameCanvas.setColor(0);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight());
            } else {
                // Gradient with a bar at the top and one at the bottom
                GameCanvas.fillGradient(0, 0, GameCanvas.screenWidth(), GameCanvas.screenHeight(), -1245185, -1245185, 32);
                GameCanvas.setColor(820735);
                GameCanvas.fillRect(0, 0, GameCanvas.screenWidth(), 15);
                GameCanvas.setColor(9434879);
                GameCanvas.fillRect(0, GameCanvas.screenHeight() - 35, GameCanvas.screenWidth(), 35);
            }
        } else {
            drawBackdrop();
        }
    }

    /**
     * Sets up a message for display.
     * @param messageId string resource ID
     * @param colorId color/font style ID
     */
    public static void setTitle(int messageId, int colorId, boolean immediate) {
        GameCanvas.messageState = 1;
        GameCanvas.messageClosed = false;
        GameCanvas.messageId = messageId;
        GameCanvas.messageText = GameCanvas.getText(messageId).toUpperCase();
        GameCanvas.messageColor = colorId;
        GameCanvas.messageBaseColor = colorId;
        GameCanvas.messageLines = GameCanvas.fonts[0].wrap(GameCanvas.messageText, 113);
        GameCanvas.fonts[0].measure(GameCanvas.messageLines);
        // The start is timed with TextRenderer's clock rather than System.currentTimeMillis.
        GameCanvas.messageStart = TextRenderer.currentTime();
        GameCanvas.dirty = true;
    }

    /**
     * Maps the pressed key to a code and passes it to the platform key handler;
     * switches to screen 6 if the handler accepts it.
     */
    static void handleKeyInput() {
        int keyCode = 0;

        // Masks are checked in this order and the first match wins. Some masks combine two key
        // bits, e.g. 1028 = 1024 + 4, so either key matches. With no key held, code 0 is still
        // passed on.
        if (GameCanvas.isKeyDown(1028, false)) {
            keyCode = 21;
        } else if (GameCanvas.isKeyDown(2304, false)) {
            keyCode = 32;
        } else if (GameCanvas.isKeyDown(4112, false)) {
            keyCode = 23;
        } else if (GameCanvas.isKeyDown(8256, false)) {
            keyCode = 24;
        } else if (GameCanvas.isKeyDown(65536, false)) {
            keyCode = 26;
        } else if (GameCanvas.isKeyDown(49184, false)) {
            keyCode = 25;
        }

        try {
            boolean handled = Platform.handleKey(keyCode);
            if (handled) {
                setPendingCommand(6);
            }
        } catch (Exception ex) {
        }
    }

    /** Registers an actor in the actor table (up to 200 entries). */
    static void registerItem(Actor item) {
        if (GameCanvas.actorCount < 200) {
            GameCanvas.actors[GameCanvas.actorCount] = item;
            // The slot index is cast to byte, so slots 128 to 199 are stored as negative values
            // (150 becomes -106). They read back correctly only when masked with 0xFF, and item.id
            // must lie inside actorSlots.
            GameCanvas.actorSlots[item.id] = (byte) GameCanvas.actorCount;
            GameCanvas.actorCount++;
        }
    }

    /**
     * Draws the left and right soft key hints at screen bottom.
     */
    public static void drawSoftKeys(Graphics g) {
        // Nothing is drawn while the delay runs.
        if (GameCanvas.softKeyDelay > 0) return;

        int rightKey = 24;
        // Frame 26 replaces frame 24 when either soft key holds 50.
        if (GameCanvas.leftSoftKey == 50 || GameCanvas.rightSoftKey == 50) {
            rightKey = 26;
        }

        if (GameCanvas.fonts[0] != null) {
            GameCanvas.fonts[0].setStyle(0);
            if (GameCanvas.leftSoftKey != -1) {
                if (GameCanvas.leftSoftKey == 162) {
                    GameCanvas.fonts[0].drawString(g, GameCanvas.getText(162).toUpperCase(), GameCanvas.screenWidth() - 2, GameCanvas.screenHeight() - 2, 40);
                } else if (GameCanvas.uiSprite != null) {
                    GameCanvas.uiSprite.drawFrame(g, rightKey, 0, GameCanvas.screenWidth() - 2 - 25, GameCanvas.screenHeight(), 0, 0, 0);
                }
            }

            if (GameCanvas.rightSoftKey != -1) {
                if (GameCanvas.rightSoftKey == 162) {
                    GameCanvas.fonts[0].drawString(g, GameCanvas.getText(162).toUpperCase(), GameCanvas.screenWidth() - 2, GameCanvas.screenHeight() - 2, 40);
                } else if (GameCanvas.uiSprite != null && GameCanvas.screen != 15) {
                    GameCanvas.uiSprite.drawFrame(g, 25, 0, 27, GameCanvas.screenHeight(), 0, 0, 0);
                }
            }
        }
    }

    /** Draws the level selection grid with star ratings and unlock state. */
    public static void drawLevelSelect() {
        if (GameCanvas.dirty || GameCanvas.forceRedraw) {
            drawBackground();
        }
        int totalStars = GameCanvas.countStars();
        GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 36, 0, -2, 0, 0, 0, 0); // banner
        GameCanvas.fonts[0].setStyle(0);
        GameCanvas.drawScrollingText(GameCanvas.graphics, GameCanvas.getText(247).toUpperCase(), 5, 5, 6, 100, 16, 6);
        // The banner and scrolling title are drawn every call so the text keeps moving; everything
        // below them is drawn only when a redraw is pending.
        if (!GameCanvas.dirty && !GameCanvas.forceRedraw) {
            return;
        }
        // Star count badge
        GameCanvas.dirty = false;
        GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 39, 0, 105, 1, 0, 0, 0);
        // 30 is the maximum: 10 levels with 3 stars each.
        GameCanvas.fonts[0].drawString(GameCanvas.graphics, totalStars + "/" + 30, 95, 22, 36);

        // 3x4 grid of level slots; slots 9 and 12 stay empty
        int blink = (GameCanvas.frameCounter % 2 == 1 && GameCanvas.transition != 0) ? 1 : 0;
        int gridX = 13;
        int gridY = 26;

        // colIdx counts only drawn slots, so grid positions 1-8 show levels 1-8 and positions 10
        // and 11 show bonus levels 9 and 10. levelStars needs at least 10 entries.
        int colIdx = 1;
        for (int row = 1; row <= 12; row++) {
            // Bonus positions are shifted 15 px right, so position 10 lands at x=28 and position
            // 11 at x=83.
            if (row == 10 || row == 11) gridX += 15;
            if (row == 9 || row == 12) { gridX = 13; gridY += 28; continue; }

            // A regular slot is open when its level number is at most unlockedLevel + 1. The two
            // bonus slots also open once totalStars reaches their entry in Tables.bonusThresholds.
            boolean locked = (!(colIdx > GameCanvas.unlockedLevel + 1) || (row == 10 && totalStars >= Tables.bonusThresholds[0]) || (row == 11 && totalStars >= Tables.bonusThresholds[1]))
                    ? false : true;

            if (locked) {
                if (row == 10 || row == 11) {
                    GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 34, 0, gridX, gridY, 0, 0, 0); // locked bonus
                } else {
                    GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 31, 0, gridX, gridY, 0, 0, 0); // locked level
                }
            } else {
                if (row != 10 && row != 11) {
                    if (GameCanvas.selectedLevel + 1 == colIdx) {
                        GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 29, blink, gridX, gridY, 0, 0, 0);
                    } else {
                        GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 30, 0, gridX, gridY, 0, 0, 0);
                    }
                } else if (GameCanvas.selectedLevel + 1 == colIdx) {
                    GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 32, blink, gridX, gridY, 0, 0, 0);
                } else {
                    GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 33, 0, gridX, gridY, 0, 0, 0);
                }
                GameCanvas.fonts[0].drawString(GameCanvas.graphics, "" + colIdx, gridX + 11, gridY + 10, 3);

                // 3-star rating row
                for (int s = 1; s <= 3; s++) {
                    int starSprite = (s <= GameCanvas.levelStars[colIdx - 1]) ? 40 : 41;
                    GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, starSprite, 0, gridX + (s - 1) * 10, gridY + 18, 0, 0, 0);
                }
            }

            if ((row == 10 || row == 11) && !(row == 10 && totalStars >= Tables.bonusThresholds[0]) && !(row == 11 && totalStars >= Tables.bonusThresholds[1])) {
                // Stars still needed to unlock the bonus level
                GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 40, 0, gridX, gridY + 18, 0, 0, 0);
                int bonusStars = (row == 11) ? 1 : 0;
                bonusStars = Tables.bonusThresholds[bonusStars];
                GameCanvas.fonts[0].drawString(GameCanvas.graphics, bonusStars + "", gridX + 10 + 5, gridY + 30, 33);
            }

            colIdx++;

            // Move to next column/row
            if (row % 3 == 0) {
                gridX = 13;
                gridY += 28;
            } else {
                gridX += 40;
            }
        }

        // Left/right arrows
        if (GameCanvas.unlockedLevel > 0) {
            GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 21, 0, 4, GameCanvas.screenHeight() >> 1, 0, 0, 0);
            GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 23, 0, GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() >> 1, 0, 0, 0);
            if (GameCanvas.isKeyDown(4112, false)) {
                GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 22, 0, 4, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                // Setting dirty keeps the pressed arrow frame redrawn while the key is held.
                GameCanvas.dirty = true;
            }
            if (GameCanvas.isKeyDown(8256, false)) {
                GameCanvas.menuSprite.drawFrame(GameCanvas.graphics, 24, 0, GameCanvas.screenWidth() - 4, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                GameCanvas.dirty = true;
            }
        }
    }

    /**
     * Steps the fade transition; when a fade-out ends, the pending transition is applied.
     * @return true when a fade step completes
     */
    public static boolean stepTransition(boolean forward) {
        // Screen 14 steps its fade without reading input.
        if (GameCanvas.screen != 14) {
            GameCanvas.updateInput();
        }
        // A transition that starts while no fade is running always begins with a fade-out.
        if (GameCanvas.transition != 0 && GameCanvas.fadeDirection == 0) {
            GameCanvas.fadeDirection = -1;
        }
        if (GameCanvas.fadeDirection > 0) {
            GameCanvas.fadeLevel += (long) GameCanvas.frameTime;
            GameCanvas.dirty = true;
            // fadeLevel is kept between 0 and 300 ms; at 50 ms per frame a full fade takes 6
            // frames.
            if (GameCanvas.fadeLevel > 300L) {
                GameCanvas.fadeLevel = 300L;
                GameCanvas.fadeDirection = 0;
                return true;
            }
            return false;
        }
        if (GameCanvas.fadeDirection < 0) {
            GameCanvas.fadeLevel -= (long) GameCanvas.frameTime;
            GameCanvas.dirty = true;
            if (GameCanvas.fadeLevel <= 0L) {
                GameCanvas.fadeLevel = 0L;
                GameCanvas.fadeDirection = 0;
                // Transition 4 goes to the queued screen and 1 to screen 4. Transitions 2 and 3
                // toggle the expanded layout and fade back in on the same screen.
                if (GameCanvas.transition == 4) {
                    setPendingCommand(GameCanvas.queuedScreen);
                } else if (GameCanvas.transition == 1) {
                    setPendingCommand(4);
                } else if (GameCanvas.transition == 2) {
                    GameCanvas.expanded = true;
                    GameCanvas.fadeDirection = 1;
                } else if (GameCanvas.transition == 3) {
                    GameCanvas.expanded = false;
                    GameCanvas.fadeDirection = 1;
                }
                // transition is cleared for every type, so the fade-in after 2 or 3 ends without
                // another switch.
                GameCanvas.transition = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    /** Drops the two backdrop sprites. */
    public static void releaseResources() {
        GameCanvas.backdrop = null;
        GameCanvas.backdropOverlay = null;
    }

    /** Fills the part of the rectangle inside the current clip, then restores the clip. */
    public static void drawClipped(int srcX, int srcY, int width, int height) {
        int origX = GameCanvas.clipX();
        int origY = GameCanvas.clipY();
        int origW = GameCanvas.clipWidth();
        int origH = GameCanvas.clipHeight();

        // This fills only the part of the rectangle inside the clip. With a 128x160 clip and the
        // reward panel at (0, 50, 128 x 125), it fills (0, 50, 128 x 110).
        GameCanvas.fillRect(srcX > origX ? srcX : origX, // max(originX, srcX)
             srcY > origY ? srcY : origY, // max(originY, srcY)
             (srcX + width < origX + origW ? srcX + width : origX + origW) - (srcX > origX ? srcX : origX),
             (srcY + height < origY + origH ? srcY + height : origY + origH) - (srcY > origY ? srcY : origY));

        GameCanvas.setClip(origX, origY, origW, origH);
    }

    /**
     * Tests bit 8 (0x100) of the flags array at the given index.
     */
    static boolean isBit8Set(int index) {
        return (GameCanvas.objectFlags[index] & 256) != 0;
    }

    /**
     * Gem reward screen handler.
     * Handles: 0=INIT, 1=UPDATE, 2=DRAW, 3=FREE.
     */
    public static void updateScreen(GameCanvas midlet, int listenerType) {
        // An exception in any phase is swallowed, so the rest of that call is skipped while the
        // screen stays active.
        try {
            // ---- INITIALIZATION ----
            if (listenerType == 0) {
                ensureResources();
                GameCanvas.playTrack(-1, 45, false);
                if (GameCanvas.rewardActor == null) {
                    GameCanvas.rewardActor = new Actor();
                    GameCanvas.openArchive("/7");
                    GameCanvas.rewardActor.sprite = Game.loadSprite(6, 511, true, true);
                    GameCanvas.closeArchive();
                }
                // State 3 makes the first update look for the first gem not yet awarded.
                GameCanvas.rewardState = 3;
                GameCanvas.dirty = true;
            }

            // ---- CLEANUP ----
            if (listenerType == 3) {
                // The actor is only created while null, so its sprite is loaded again on the next
                // init.
                GameCanvas.rewardActor = null;
            }

            // ---- UPDATE ----
            if (listenerType == 1) {
                // Skipping awards all remaining gems of the level at once
                if (GameCanvas.isKeyDown(32768, false) && GameCanvas.rewardState != 2 && GameCanvas.rewardState != 4) {
                    // States 2 and 4 are excluded, so the same key can advance from those states
                    // instead of re-awarding.
                    for (int i = 0; i < GameCanvas.levelGems[GameCanvas.currentLevel].length; i++) {
                        // The bit for a gem is (gemId - 17) >> 1, since subtraction binds tighter
                        // than the shift and the shift tighter than &. Gem 17 maps to bit 0, 19 to
                        // bit 1 and 21 to bit 2.
                        if ((GameCanvas.gemMask >> (GameCanvas.levelGems[GameCanvas.currentLevel][i] - 17 >> 1) & 1) == 0) {
                            GameCanvas.gemMask |= 1 << (GameCanvas.levelGems[GameCanvas.currentLevel][i] - 17 >> 1);
                        }
                    }
                    GameCanvas.rewardState = 2;
                    return;
                }
                // There is no return here, so the reward state machine still runs once on the
                // frame the screen is left.
                if (GameCanvas.isKeyDown(65536, false) && GameCanvas.rightSoftKey != -1) {
                    GameCanvas.backdropMode = 2;
                    GameCanvas.queuedScreen = 6;
                    setPendingCommand(4);
                    releaseResources();
                    // The next level is unlocked only when the highest unlocked level was just
                    // played, and this never raises unlockedLevel above 7.
                    if (GameCanvas.currentLevel == GameCanvas.unlockedLevel && GameCanvas.unlockedLevel < 7) {
                        GameCanvas.unlockedLevel++;
                        Game.saveProgress();
                    }
                }
                // For each gem the states run 3, 0, 1 and back to 3. State 3 picks the next gem
                // not yet in gemMask, 0 plays its animation centered, and 1 moves it to its slot
                // and sets its bit. With no gem left, 2 shows the result text; the 32768 key moves
                // to 4, where the same key leaves the screen.
                switch (GameCanvas.rewardState) {
                    case 0:
                        if (GameCanvas.rewardActor.currentFrame() == GameCanvas.rewardActor.frameCount() - 1) {
                            GameCanvas.rewardActor.setAnimation(GameCanvas.rewardAnimation, 0);
                            GameCanvas.rewardState = 1;
                            // The loop stops at the slot of the animated gem; if no entry matches,
                            // rewardX stays at the last slot.
                            for (int i = 0; i < GameCanvas.gemFrames.length; i++) {
                                GameCanvas.rewardX = 80 + i * 25;
                                if (GameCanvas.gemFrames[i] == GameCanvas.rewardAnimation) break;
                            }
                        }
                        break;
                    case 1:
                        if (GameCanvas.rewardActor.currentFrame() == GameCanvas.rewardActor.frameCount() - 1) {
                            // rewardAnimation holds the gem ID plus one, so one more is subtracted
                            // before the same (id - 17) >> 1 bit mapping.
                            GameCanvas.gemMask |= 1 << (GameCanvas.rewardAnimation - 1 - 17 >> 1);
                            GameCanvas.rewardState = 3;
                        }
                        break;
                    case 2:
                        if (GameCanvas.isKeyDown(32768, false)) {
                            GameCanvas.rewardState = 4;
                            GameCanvas.playTrack(-1, 45, false);
                        }
                        break;
                    case 3:
                        // Start the animation for the next gem not yet awarded
                        for (int i = 0; i < GameCanvas.levelGems[GameCanvas.currentLevel].length; i++) {
                            if ((GameCanvas.gemMask >> (GameCanvas.levelGems[GameCanvas.currentLevel][i] - 17 >> 1) & 1) == 0) {
                                GameCanvas.rewardState = 0;
                                GameCanvas.rewardActor.setAnimation(GameCanvas.levelGems[GameCanvas.currentLevel][i] + 1, 0);
                                GameCanvas.rewardAnimation = GameCanvas.levelGems[GameCanvas.currentLevel][i] + 1;
                                return;
                            }
                        }
                        GameCanvas.rewardState = 2;
                        break;
                    case 4:
                        if (GameCanvas.isKeyDown(32768, false)) {
                            Game.exitScreen(midlet);
                        }
                        break;
                    default:
                        break;
                }
                GameCanvas.rewardActor.update(GameCanvas.frameTime);
                stepTransition(true);
            }

            // ---- PAINT ----
            if (listenerType == 2) {
                drawBackground();
                setDrawColor(11857407);
                drawClipped(0, 50, GameCanvas.screenWidth(), 125);
                GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 2, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                GameCanvas.uiSprite.drawFrame(GameCanvas.graphics, 3, 0, GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 0, 0, 0);
                GameCanvas.fonts[0].setStyle(0);
                GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.getText(218).toUpperCase(), GameCanvas.screenWidth() >> 1, 56, 3);

                if (GameCanvas.rewardState != 4) {
                    // Draw the gem icons
                    for (int i = 0; i < GameCanvas.gemFrames.length; i++) {
                        int gemX = 80 + i * 25;
                        // Bit i of gemMask is drawn with gemFrames[i], so gemFrames must list gems
                        // in the same order as their (id - 17) >> 1 bit numbers.
                        if ((GameCanvas.gemMask >> i & 1) == 0) {
                            GameCanvas.rewardActor.sprite.drawFrame(GameCanvas.graphics, 31, 0, gemX, 156, 0, 0, 0); // empty slot
                        } else {
                            GameCanvas.rewardActor.sprite.drawFrame(GameCanvas.graphics, GameCanvas.gemFrames[i], 0, gemX, 156, 0, 0, 0); // filled gem
                        }
                    }
                }

                if (GameCanvas.rewardState == 0) {
                    GameCanvas.rewardActor.setPosition(GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1);
                    GameCanvas.rewardActor.draw();
                } else if (GameCanvas.rewardState == 1) {
                    GameCanvas.rewardActor.setPosition(GameCanvas.rewardX, 146);
                    GameCanvas.rewardActor.draw();
                } else if (GameCanvas.rewardState == 2) {
                    GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.getText(219).toUpperCase(), GameCanvas.screenWidth() >> 1, (GameCanvas.screenHeight() >> 1) - 10, 3);
                } else if (GameCanvas.rewardState == 4) {
                    GameCanvas.fonts[0].drawString(GameCanvas.graphics, GameCanvas.getText(241).toUpperCase(), GameCanvas.screenWidth() >> 1, GameCanvas.screenHeight() >> 1, 3);
                }
            }
        } catch (Exception ex) {
        }
    }
}
