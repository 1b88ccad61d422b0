import javax.microedition.lcdui.Graphics;

/**
 * Static screen helpers: menu lists, level select, the gem reward screen,
 * fade transitions, audio requests and shared drawing routines.
 */
public final class GameScreens {

    /** Fills the pool with 64 fresh sprite sets. */
    public static void initPool() {
        // An existing pool keeps its length and gets a new sprite set in every slot, so no old
        // sprite set stays referenced by the pool.
        if (GameState.spriteSets == null) {
            GameState.spriteSets = new AnimSet[64];
            for (int i = 0; i < GameState.spriteSets.length; i++) {
                GameState.spriteSets[i] = new AnimSet();
            }
        } else {
            for (int i = 0; i < GameState.spriteSets.length; i++) {
                GameState.spriteSets[i] = null;
                GameState.spriteSets[i] = new AnimSet();
            }
        }
    }

    /** Sets the graphics object's current color (24-bit RGB). */
    public static void setDrawColor(int rgb) {
        // Masking drops the top byte, so an ARGB value such as 0xFF336699 sets 0x336699.
        GameState.graphics.setColor(rgb & 0xFFFFFF);
    }

    /**
     * Tests flag 0x200 of the level's flags.
     */
    static boolean hasFlag0x200(int level) {
        return (GameState.levelFlags[level] & 512) != 0;
    }

    /**
     * Switches to the queued screen if one is waiting and switching is allowed.
     * Returns true if the switch was requested.
     */
    public static boolean applyPendingTarget() {
        // The queued screen is held until targetReady. Clearing nextState to -1 makes the
        // switch fire only once.
        if (GameState.targetPending && GameState.targetReady) {
            setPendingTarget(GameState.nextState);
            GameState.targetPending = false;
            GameState.nextState = -1;
            return true;
        }
        return false;
    }

    /** Requests a change to the given screen. */
    public static void setPendingTarget(int target) {
        GameState.targetValue = target;
        GameState.targetSet = true;
    }

    /**
     * Performs the cleanup belonging to the current cleanup stage.
     * Called for each stage value from 0 to 10.
     */
    public static void runCleanupStage() {
        // Stages 0 and 5-10 do nothing. Stage 4 releases both players whether or not a game was
        // loaded.
        if (GameState.cleanupStage == 1) {
            GameState.mapData = null;
            GameController.clearSavedState();
            GameState.mapImage = null;
            GameState.mapLayers = null;
            GameState.mapObjectCount = 0;
            GameState.mapObjects = null;
        } else if (GameState.cleanupStage == 2) {
            if (GameState.gameLoaded != 0) {
                resetGame();
            }
        } else if (GameState.cleanupStage == 3) {
            initPool();
        } else if (GameState.cleanupStage == 4) {
            SoundPlayer.release(0);
            SoundPlayer.release(1);
            GameState.soundData = null;
        }
    }

    /**
     * Starts a track on channel 0 unless a higher-ranked track is still playing,
     * the matching audio kind is disabled, or an effect was started too recently.
     */
    static void playTrack(int groupId, int trackId, boolean stampStart) {
        // -1 means no track. Track IDs index trackPriority, so every other ID must lie inside that
        // table; IDs 0-4 count as music and higher IDs as effects.
        if (trackId == -1) {
            return;
        }
        // Don't interrupt a playing track of lower rank value
        if (isChannelPlaying(0) && GameState.currentTrack != -1 && GameState.trackPriority[trackId] > GameState.trackPriority[GameState.currentTrack]) {
            // Tracks 1 and 2 only block for 14 seconds after the last request
            if (GameState.currentTrack == 1 || GameState.currentTrack == 2) {
                if (System.currentTimeMillis() - GameState.lastTrackTime <= 14000L) {
                    return;
                }
            } else {
                return;
            }
        }
        // Don't restart the track that is already playing
        if (trackId == GameState.currentTrack && isChannelPlaying(0)) {
            return;
        }
        // Tracks 0-4 need music enabled
        if (!GameState.musicEnabled && trackId <= 4) {
            return;
        }
        // Higher tracks need sound effects enabled
        if (!GameState.soundEnabled && trackId > 4) {
            return;
        }
        // Effects are throttled to one per 1350 ms
        if (System.currentTimeMillis() - GameState.lastTrackTime < 1350L && trackId > 4) {
            return;
        }
        // The time is stamped before playback is attempted, so a failed play still starts the 1350
        // ms effect throttle and the 14 s window for tracks 1 and 2.
        GameState.lastTrackTime = System.currentTimeMillis();
        if (GameState.audioOn) {
            try {
                // stopPlayback leaves track 0 playing as music outside screens 4 and 20; in every
                // other case all playback stops before the new track starts.
                stopPlayback();
                if (stampStart) {
                    GameState.trackStartTime = System.currentTimeMillis();
                } else {
                    GameState.trackStartTime = -1L;
                }
                SoundPlayer.play(0, trackId, 1, 100, trackId);
                // currentTrack is set only after play returns, so a failing play leaves it as
                // stopPlayback left it.
                GameState.currentTrack = trackId;
            } catch (Exception ex) {
            }
        }
    }

    /** Stops all playback, unless track 0 keeps playing as music outside screens 4 and 20. */
    static void stopPlayback() {
        if (isChannelPlaying(0) && GameState.currentTrack == 0 && GameState.musicEnabled && GameState.state != 4 && GameState.state != 20) {
            return;
        }
        GameState.trackStartTime = -1L;
        GameState.currentTrack = -1;
        SoundPlayer.stopAll();
    }

    /** Tests whether the low byte of the level's flags equals 1. */
    static boolean isTypeOne(int level) {
        return (GameState.levelFlags[level] & 255) == 1;
    }

    /** Adds an actor to the overlay list (up to 29 entries). */
    static final void addWidget(Actor widget) {
        // Entries beyond 29 are dropped without notice.
        if (GameState.widgetCount < 29) {
            GameState.widgets[GameState.widgetCount] = widget;
            GameState.widgetCount++;
        }
    }

    /** Resets game state: frees level data, audio, and clears the run counters. */
    static void resetGame() {
        GameState.freeLevel();
        AnimSet.clearCache(1);
        GameState.soundData = null;
        // spriteSets stays null until initPool runs again.
        GameState.spriteSets = null;
        SoundPlayer.release(0);
        SoundPlayer.release(1);
        PlayerVehicle.resetTracking();
        GameController.releaseCarried();
        GameState.resetLevel();
        GameState.runPoints = 0;
        GameState.runBonus = 0;
        GameState.runCoins = 0;
        GameState.runHits = 0;
        GameState.runCombo = 0;
        GameState.playTime = 0;
        GameState.hudDirty = true;
        GameState.mapDirty = true;
    }

    /** Passes the canvas graphics to the platform painter; errors are ignored. */
    static void renderPromo() {
        try {
            Dialog.render(GameState.graphics);
        } catch (Exception ex) {
        }
    }

    /**
     * Stops channel 0, unless track 0 keeps playing as music outside screens 4 and 20.
     */
    static void stopTrack(int requestId) {
        // Unlike stopPlayback, this stops only channel 0 and changes nothing while audio is off.
        if (isChannelPlaying(0) && GameState.currentTrack == 0 && GameState.musicEnabled && GameState.state != 4 && GameState.state != 20) {
            return;
        }
        if (GameState.audioOn) {
            SoundPlayer.stop(0);
            GameState.trackStartTime = -1L;
            GameState.currentTrack = -1;
        }
    }

    /** Draws the title screen with two counters, three gem slots and a blinking prompt. */
    public static void drawTitleScreen() {
        GameState.fillGradient(0, 0, GameState.screenWidth(), GameState.screenHeight(), -6684673, -16745729, 16);
        GameState.uiSprite.drawFrame(GameState.graphics, 35, 0, -2, 0, 0, 0, 0);
        GameState.fonts[0].drawShadowed(GameState.graphics, GameState.getText(163).toUpperCase(), 5, 6, Graphics.VCENTER | Graphics.LEFT);
        GameState.fonts[0].setStyle(2);
        GameState.fonts[0].drawString(GameState.graphics, GameState.getText(266).toUpperCase(), GameState.screenWidth() >> 1, 36, Graphics.HCENTER | Graphics.VCENTER);
        GameState.fonts[0].setStyle(0);

        GameState.menuSprite.drawFrame(GameState.graphics, 30, 0, 22, 46, 0, 0, 0);
        GameState.menuSprite.drawFrame(GameState.graphics, 29, 0, 22, 76, 0, 0, 0);

        // Draws 3 gem slots at y=106, centered in the screen
        for (int i = 1; i <= 3; i++) {
            if (i <= GameState.gemCount) {
                // Slot x is center - 59 + i * 25, giving -34, -9 and +16 from center; on a 128 px
                // screen that is 30, 55 and 80.
                GameState.menuSprite.drawFrame(GameState.graphics, 31, 0, (GameState.screenWidth() >> 1) - 59 + i * 25, 106, 0, 0, 0);
            } else {
                GameState.menuSprite.drawFrame(GameState.graphics, 32, 0, (GameState.screenWidth() >> 1) - 59 + i * 25, 106, 0, 0, 0);
            }
        }
        GameState.fonts[0].drawString(GameState.graphics, "" + GameState.runCoins, (GameState.screenWidth() >> 1) + 45, 46, Graphics.HCENTER);
        GameState.fonts[0].drawString(GameState.graphics, "" + GameState.bestScore, (GameState.screenWidth() >> 1) + 45, 76, Graphics.HCENTER);
        // Blinking prompt
        if ((System.currentTimeMillis() & 512L) != 0L) {
            GameState.promptText = GameState.getText(66).toUpperCase();
            GameState.promptText = GameState.fonts[0].wrap(GameState.promptText, 120);
            GameState.fonts[0].drawShadowed(GameState.graphics, GameState.promptText, 64, 125, Graphics.HCENTER);
        }
    }

    /** Tests whether the low byte of the level's flags equals 0. */
    static boolean isTypeZero(int level) {
        return (GameState.levelFlags[level] & 255) == 0;
    }

    /** Removes an item by ID from the item list, shifting subsequent items down. */
    public static void removeItem(int itemId, boolean visible) {
        boolean found = false;
        for (int i = 0; i < GameState.menuItemCount; i++) {
            if (GameState.menuItems[i] == itemId) {
                GameState.menuItems[i] |= -2147483648; // mark as disabled
                found = true;
            }
            // Once the item is found, this slot and every later one take their successor's value,
            // so the entry just marked is overwritten. menuItems[menuItemCount] is read, so the
            // array needs a slot beyond menuItemCount.
            if (found) {
                GameState.menuItems[i] = GameState.menuItems[i + 1];
            }
        }
        if (found) {
            GameState.menuItemCount--;
            if (GameState.selectedItem >= GameState.menuItemCount) {
                GameState.selectedItem = 0;
            }
            // This scrolls so the selection sits in the last visible row; with 4 rows and
            // selection 6, menuScroll becomes 3.
            if (GameState.selectedItem > GameState.menuRows - 1) {
                GameState.menuScroll = GameState.selectedItem - (GameState.menuRows - 1);
            }
        }
    }

    /** Draws a full-screen gradient with two colored bars at the top. */
    public static void drawBackdrop() {
        GameState.fillGradient(0, 0, GameState.screenWidth(), GameState.screenHeight(), -1245185, -1245185, 32);
        GameState.graphics.setColor(1343156);
        GameState.fillRect(0, 0, GameState.screenWidth(), 12);
        GameState.graphics.setColor(5110781);
        GameState.fillRect(0, 12, GameState.screenWidth(), 3);
    }

    /** Checks whether the given audio channel is playing; false when audio is off or on error. */
    static boolean isChannelPlaying(int channel) {
        if (GameState.audioOn) {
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
    public static void runCleanupStages() {
        // Stages 0-10 run in order. Stage 3 follows stage 2 because resetGame clears spriteSets and
        // initPool then builds a new 64-entry pool.
        GameState.cleanupStage = 0;
        while (GameState.cleanupStage <= 10) {
            runCleanupStage();
            GameState.cleanupStage++;
        }
        // Leaving the counter at 0 makes a later runCleanupStage call do nothing, since stage 0 has
        // no cleanup.
        GameState.cleanupStage = 0;
    }

    /** Sets which audio kinds are enabled; audio is on if either is. */
    static void setAudioEnabled(boolean music, boolean sound) {
        GameState.soundEnabled = sound;
        GameState.musicEnabled = music;
        // audioOn stays true while either kind is enabled, and it gates every SoundPlayer call in
        // this class.
        GameState.audioOn = GameState.soundEnabled || GameState.musicEnabled;
    }

    /**
     * Draws a vertical scrollable list of items with arrows and text.
     */
    public static void drawItemList(Graphics g, int startY) {
        int arrowUpY = 0, arrowDownY = 0;
        if (GameState.menuArrows) {
            arrowUpY = 47;
            arrowDownY = 147;
            if (GameState.state == 11) {
                arrowUpY = 25;
                arrowDownY = 120;
            }
            if (GameState.selectedItem > 0 || GameState.altStyle) {
                GameState.menuSprite.drawFrame(g, 20, 0, GameState.screenWidth() >> 1, arrowUpY, 0, 0, 0);
            }
            if (GameState.selectedItem < GameState.menuItemCount - 1 || GameState.altStyle) {
                GameState.menuSprite.drawFrame(g, 18, 0, GameState.screenWidth() >> 1, arrowDownY, 0, 0, 0);
            }
        }

        // The start moves up 7 px for each visible row beyond the first, which centers the block
        // on startY; with 5 visible rows it moves up 28 px.
        startY -= (((GameState.menuItemCount < GameState.menuRows) ? GameState.menuItemCount : GameState.menuRows) - 1) * 7;
        int xOffset = 0;
        for (int row = 0; row < ((GameState.menuItemCount < GameState.menuRows) ? GameState.menuItemCount : GameState.menuRows); row++) {
            // The modulo keeps scrolled indexes inside the list. With menuItemCount 0 the loop does
            // not run, so there is no division by zero.
            int itemIdx = (GameState.menuScroll + row) % GameState.menuItemCount;
            if (itemIdx >= 0) {
                String itemText;
                if (GameState.menuSource != null) {
                    int textId = GameState.menuItems[itemIdx] & 0x0FFFFFFF; // & 268435455
                    itemText = GameState.getText(textId).toUpperCase();
                } else {
                    itemText = GameState.getText(0).toUpperCase() + " " + (itemIdx + 1);
                }
                GameState.fonts[0].measure(itemText.toUpperCase());

                int iconFrameBase = 6;
                if (GameState.state == 6 && !GameState.reversed) {
                    iconFrameBase = 27;
                }
                if (GameState.state == 10) {
                    iconFrameBase = 9;
                    // xOffset is not reset per row, so once set it holds for the remaining rows of
                    // the call.
                    xOffset = 25;
                } else if (GameState.state == 21) {
                    iconFrameBase = 20;
                    xOffset = 38;
                }

                int iconFrame;
                boolean flash = false;
                // Bit 31 marks a disabled item, and the top four bits are masked off to get the
                // text ID.
                if ((GameState.menuItems[itemIdx] & -2147483648) == Integer.MIN_VALUE) {
                    // Disabled item
                    iconFrame = iconFrameBase + 2;
                    GameState.fonts[0].setStyle(1);
                } else if (row + GameState.menuScroll == GameState.selectedItem) {
                    // Highlighted item
                    if ((GameState.menuItems[itemIdx] & 0x0FFFFFFF) == 74) {
                        GameState.fonts[0].setStyle(2);
                    } else {
                        GameState.fonts[0].setStyle(GameState.altStyle ? 1 : 2);
                    }
                    // Selected rows use iconFrameBase, normal rows add 1 and disabled rows add 2.
                    iconFrame = iconFrameBase;
                    // The selection flashes only on odd frames while a transition is running.
                    if (GameState.blinkSelection && GameState.tick % 2 == 1 && GameState.fadeTarget != 0) {
                        flash = true;
                    }
                } else {
                    // Normal item
                    if ((GameState.menuItems[itemIdx] & 0x0FFFFFFF) == 74) {
                        GameState.fonts[0].setStyle(3);
                    } else {
                        GameState.fonts[0].setStyle(0);
                    }
                    iconFrame = iconFrameBase + 1;
                }

                int hOffset = 0;
                if (GameState.state == 6) {
                    // Tables.rowOffsets needs an entry for every visible row on screen 6.
                    hOffset = Tables.rowOffsets[row];
                }

                // Draw item icon
                if (GameState.state == 11) {
                    if (row + GameState.menuScroll == GameState.selectedItem) {
                        if (GameState.state == 11) {
                            GameState.uiSprite.drawFrame(g, 38, 0, (GameState.screenWidth() >> 1) + hOffset, startY - 15, 0, 0, 0);
                        } else {
                            GameState.uiSprite.drawFrame(g, 38, 0, (GameState.screenWidth() >> 1) + hOffset, startY - 12, 0, 0, 0);
                        }
                    }
                } else if (GameState.state == 11) {
                    GameState.uiSprite.drawFrame(g, iconFrame, flash ? 1 : 0, (GameState.screenWidth() >> 1) + hOffset, startY - 15, 0, 0, 0);
                } else {
                    GameState.uiSprite.drawFrame(g, iconFrame, flash ? 1 : 0, (GameState.screenWidth() >> 1) + hOffset, startY - 12, 0, 0, 0);
                }

                // Draw item text
                if (GameState.state == 11) {
                    // On screen 11, unselected rows are redrawn only when a full redraw is
                    // pending.
                    if (GameState.needsRedraw || GameState.forceRedraw || GameState.textDirty || row + GameState.menuScroll == GameState.selectedItem) {
                        if ((GameState.menuItems[itemIdx] & 0x0FFFFFFF) == 251) {
                            GameState.drawScrollingText(g, itemText.toUpperCase(), (GameState.screenWidth() >> 1) - xOffset + hOffset, startY - 10, 3, 120, 8, 3);
                        } else {
                            GameState.fonts[0].drawString(g, itemText.toUpperCase(), (GameState.screenWidth() >> 1) - xOffset + hOffset, startY - 10, Graphics.HCENTER | Graphics.VCENTER);
                        }
                    }
                } else {
                    GameState.fonts[0].drawString(g, itemText.toUpperCase(), (GameState.screenWidth() >> 1) - xOffset + hOffset, startY - 7, Graphics.HCENTER | Graphics.VCENTER);
                }
            }

            if (GameState.state == 6 && !GameState.reversed) {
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
     * @param rowCount how many rows to show at once
     */
    public static void setItemList(int startIndex, int[] itemIds, int rowCount) {
        GameState.menuSource = itemIds;
        GameState.menuItemCount = itemIds.length;
        for (int i = 0; i < GameState.menuItemCount; i++) {
            // menuItems must be at least as long as itemIds. removeItem edits this copy and leaves
            // itemIds unchanged.
            GameState.menuItems[i] = itemIds[i];
        }
        GameState.menuRows = rowCount;
        GameState.menuScroll = 0;
        // startIndex selects an entry of savedSelection, so it must lie inside that array.
        GameState.selectedItem = startIndex >= 0 ? GameState.savedSelection[startIndex] : 0;
        if (GameState.selectedItem >= GameState.menuItemCount) {
            GameState.selectedItem = 0;
        }
        if (GameState.selectedItem > GameState.menuRows - 1) {
            GameState.menuScroll = GameState.selectedItem - (GameState.menuRows - 1);
        }
    }

    /** Loads the two backdrop sprites from resource "/5" if either is missing. */
    public static void ensureResources() {
        // Both sprites are reloaded when either is missing, and the archive is closed again after
        // loading.
        if (GameState.backdrop == null || GameState.backdropOverlay == null) {
            GameState.openArchive("/5");
            GameState.backdrop = GameController.loadSprite(0, 1, true, true);
            GameState.backdropOverlay = GameController.loadSprite(1, 1, true, true);
            GameState.closeArchive();
        }
    }

    /**
     * Draws the game background.
     * Priority: backdrop sprite > alternate backdrop > gradient with bars > black fill.
     */
    public static void drawBackground() {
        // nextStateArg 0 disables the sprite even when it is loaded. Frame 3 serves screens 7, 10
        // and 27, frame 2 serves screen 6, and frame 0 the rest.
        if (GameState.backdrop != null && GameState.nextStateArg != 0) {
            if (GameState.state == 10 || GameState.state == 7 || GameState.state == 27) {
                GameState.backdrop.drawFrame(GameState.graphics, 3, 0, 64, 80, 0, 0, 0);
            } else {
                GameState.backdrop.drawFrame(GameState.graphics, GameState.state == 6 ? 2 : 0, 0, 64, 80, 0, 0, 0);
            }
        } else if (!GameState.altStyle) {
            // The fill is black everywhere except screen 24 and screen 4 in a sub-state other than
            // 0 or 2.
            if ((GameState.state != 4 || GameState.subState == 0 || GameState.subState == 2) && GameState.state != 24) {
                GameState.setColor(0);
                GameState.fillRect(0, 0, GameState.screenWidth(), GameState.screenHeight());
            } else {
                // Gradient with a bar at the top and one at the bottom
                GameState.fillGradient(0, 0, GameState.screenWidth(), GameState.screenHeight(), -1245185, -1245185, 32);
                GameState.setColor(820735);
                GameState.fillRect(0, 0, GameState.screenWidth(), 15);
                GameState.setColor(9434879);
                GameState.fillRect(0, GameState.screenHeight() - 35, GameState.screenWidth(), 35);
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
    public static void setMessage(int messageId, int colorId, boolean immediate) {
        GameState.messageState = 1;
        GameState.messageClosed = false;
        GameState.messageId = messageId;
        GameState.messageText = GameState.getText(messageId).toUpperCase();
        GameState.messageColor = colorId;
        GameState.messageBaseColor = colorId;
        GameState.messageLines = GameState.fonts[0].wrap(GameState.messageText, 113);
        GameState.fonts[0].measure(GameState.messageLines);
        // The start is timed with AnimSet's clock rather than System.currentTimeMillis.
        GameState.messageStart = AnimSet.currentTime();
        GameState.needsRedraw = true;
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
        if (GameState.isHeld(1028, false)) {
            keyCode = 21;
        } else if (GameState.isHeld(2304, false)) {
            keyCode = 32;
        } else if (GameState.isHeld(4112, false)) {
            keyCode = 23;
        } else if (GameState.isHeld(8256, false)) {
            keyCode = 24;
        } else if (GameState.isHeld(65536, false)) {
            keyCode = 26;
        } else if (GameState.isHeld(49184, false)) {
            keyCode = 25;
        }

        try {
            if (Dialog.showTip(keyCode)) {
                setPendingTarget(6);
            }
        } catch (Exception ex) {
        }
    }

    /** Registers an actor in the actor table (up to 200 entries). */
    static void registerActor(Actor actor) {
        if (GameState.actorCount < 200) {
            GameState.actors[GameState.actorCount] = actor;
            // The slot index is cast to byte, so slots 128 to 199 are stored as negative values
            // (150 becomes -106). They read back correctly only when masked with 0xFF, and
            // actor.index must lie inside actorSlots.
            GameState.actorSlots[actor.index] = (byte) GameState.actorCount;
            GameState.actorCount++;
        }
    }

    /**
     * Draws the left and right soft key hints at screen bottom.
     */
    public static void drawSoftKeys(Graphics g) {
        // Nothing is drawn while the delay runs.
        if (GameState.softKeyDelay > 0) return;

        int rightKey = 24;
        // Frame 26 replaces frame 24 when either soft key holds 50.
        if (GameState.leftSoftKey == 50 || GameState.rightSoftKey == 50) {
            rightKey = 26;
        }

        if (GameState.fonts[0] != null) {
            GameState.fonts[0].setStyle(0);
            if (GameState.leftSoftKey != -1) {
                if (GameState.leftSoftKey == 162) {
                    GameState.fonts[0].drawString(g, GameState.getText(162).toUpperCase(), GameState.screenWidth() - 2, GameState.screenHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
                } else if (GameState.uiSprite != null) {
                    GameState.uiSprite.drawFrame(g, rightKey, 0, GameState.screenWidth() - 2 - 25, GameState.screenHeight(), 0, 0, 0);
                }
            }

            if (GameState.rightSoftKey != -1) {
                if (GameState.rightSoftKey == 162) {
                    GameState.fonts[0].drawString(g, GameState.getText(162).toUpperCase(), 2, GameState.screenHeight() - 2, Graphics.BOTTOM | Graphics.LEFT);
                } else if (GameState.uiSprite != null && GameState.state != 15) {
                    GameState.uiSprite.drawFrame(g, 25, 0, 27, GameState.screenHeight(), 0, 0, 0);
                }
            }
        }
    }

    /** Draws the level selection grid with star ratings and unlock state. */
    public static void drawLevelSelect() {
        if (GameState.needsRedraw || GameState.forceRedraw) {
            drawBackground();
        }
        int totalStars = GameState.countStars();
        GameState.uiSprite.drawFrame(GameState.graphics, 36, 0, -2, 0, 0, 0, 0); // banner
        GameState.fonts[0].setStyle(0);
        GameState.drawScrollingText(GameState.graphics, GameState.getText(247).toUpperCase(), 5, 5, 6, 100, 16, 6);
        // The banner and scrolling title are drawn every call so the text keeps moving; everything
        // below them is drawn only when a redraw is pending.
        if (!GameState.needsRedraw && !GameState.forceRedraw) {
            return;
        }
        // Star count badge
        GameState.needsRedraw = false;
        GameState.uiSprite.drawFrame(GameState.graphics, 39, 0, 105, 1, 0, 0, 0);
        // 30 is the maximum: 10 levels with 3 stars each.
        GameState.fonts[0].drawString(GameState.graphics, totalStars + "/" + 30, 95, 22, Graphics.BOTTOM | Graphics.LEFT);

        // 3x4 grid of level slots; slots 9 and 12 stay empty
        int blink = (GameState.tick % 2 == 1 && GameState.fadeTarget != 0) ? 1 : 0;
        int gridX = 13;
        int gridY = 26;

        // levelNumber counts only drawn slots, so grid positions 1-8 show levels 1-8 and positions
        // 10 and 11 show bonus levels 9 and 10. levelStars needs at least 10 entries.
        int levelNumber = 1;
        for (int slot = 1; slot <= 12; slot++) {
            // Bonus positions are shifted 15 px right, so position 10 lands at x=28 and position
            // 11 at x=83.
            if (slot == 10 || slot == 11) gridX += 15;
            if (slot == 9 || slot == 12) { gridX = 13; gridY += 28; continue; }

            // A regular slot is open when its level number is at most maxLevel + 1. The two
            // bonus slots also open once totalStars reaches their entry in Tables.bonusThresholds.
            boolean locked = (!(levelNumber > GameState.maxLevel + 1) || (slot == 10 && totalStars >= Tables.bonusThresholds[0]) || (slot == 11 && totalStars >= Tables.bonusThresholds[1]))
                    ? false : true;

            if (locked) {
                if (slot == 10 || slot == 11) {
                    GameState.uiSprite.drawFrame(GameState.graphics, 34, 0, gridX, gridY, 0, 0, 0); // locked bonus
                } else {
                    GameState.uiSprite.drawFrame(GameState.graphics, 31, 0, gridX, gridY, 0, 0, 0); // locked level
                }
            } else {
                if (slot != 10 && slot != 11) {
                    if (GameState.selectedLevel + 1 == levelNumber) {
                        GameState.uiSprite.drawFrame(GameState.graphics, 29, blink, gridX, gridY, 0, 0, 0);
                    } else {
                        GameState.uiSprite.drawFrame(GameState.graphics, 30, 0, gridX, gridY, 0, 0, 0);
                    }
                } else if (GameState.selectedLevel + 1 == levelNumber) {
                    GameState.uiSprite.drawFrame(GameState.graphics, 32, blink, gridX, gridY, 0, 0, 0);
                } else {
                    GameState.uiSprite.drawFrame(GameState.graphics, 33, 0, gridX, gridY, 0, 0, 0);
                }
                GameState.fonts[0].drawString(GameState.graphics, "" + levelNumber, gridX + 11, gridY + 10, Graphics.HCENTER | Graphics.VCENTER);

                // 3-star rating row
                for (int s = 1; s <= 3; s++) {
                    int starSprite = (s <= GameState.levelStars[levelNumber - 1]) ? 40 : 41;
                    GameState.uiSprite.drawFrame(GameState.graphics, starSprite, 0, gridX + (s - 1) * 10, gridY + 18, 0, 0, 0);
                }
            }

            if ((slot == 10 || slot == 11) && !(slot == 10 && totalStars >= Tables.bonusThresholds[0]) && !(slot == 11 && totalStars >= Tables.bonusThresholds[1])) {
                // Stars required to unlock the bonus level
                GameState.uiSprite.drawFrame(GameState.graphics, 40, 0, gridX, gridY + 18, 0, 0, 0);
                int starsRequired = Tables.bonusThresholds[slot == 11 ? 1 : 0];
                GameState.fonts[0].drawString(GameState.graphics, starsRequired + "", gridX + 10 + 5, gridY + 30, Graphics.BOTTOM | Graphics.HCENTER);
            }

            levelNumber++;

            // Move to next column/row
            if (slot % 3 == 0) {
                gridX = 13;
                gridY += 28;
            } else {
                gridX += 40;
            }
        }

        // Left/right arrows
        if (GameState.maxLevel > 0) {
            GameState.menuSprite.drawFrame(GameState.graphics, 21, 0, 4, GameState.screenHeight() >> 1, 0, 0, 0);
            GameState.menuSprite.drawFrame(GameState.graphics, 23, 0, GameState.screenWidth() - 4, GameState.screenHeight() >> 1, 0, 0, 0);
            if (GameState.isHeld(4112, false)) {
                GameState.menuSprite.drawFrame(GameState.graphics, 22, 0, 4, GameState.screenHeight() >> 1, 0, 0, 0);
                // Setting dirty keeps the pressed arrow frame redrawn while the key is held.
                GameState.needsRedraw = true;
            }
            if (GameState.isHeld(8256, false)) {
                GameState.menuSprite.drawFrame(GameState.graphics, 24, 0, GameState.screenWidth() - 4, GameState.screenHeight() >> 1, 0, 0, 0);
                GameState.needsRedraw = true;
            }
        }
    }

    /**
     * Steps the fade transition; when a fade-out ends, the pending transition is applied.
     * @return true when a fade step completes
     */
    public static boolean stepTransition(boolean forward) {
        // Screen 14 steps its fade without reading input.
        if (GameState.state != 14) {
            GameState.pollInput();
        }
        // A transition that starts while no fade is running always begins with a fade-out.
        if (GameState.fadeTarget != 0 && GameState.fadeDir == 0) {
            GameState.fadeDir = -1;
        }
        if (GameState.fadeDir > 0) {
            GameState.fadeTime += GameState.frameDelta;
            GameState.needsRedraw = true;
            // fadeTime is kept between 0 and 300 ms; at 50 ms per frame a full fade takes 6
            // frames.
            if (GameState.fadeTime > 300L) {
                GameState.fadeTime = 300L;
                GameState.fadeDir = 0;
                return true;
            }
            return false;
        }
        if (GameState.fadeDir < 0) {
            GameState.fadeTime -= GameState.frameDelta;
            GameState.needsRedraw = true;
            if (GameState.fadeTime <= 0L) {
                GameState.fadeTime = 0L;
                GameState.fadeDir = 0;
                // Transition 4 goes to the queued screen and 1 to screen 4. Transitions 2 and 3
                // toggle reversed and fade back in on the same screen.
                if (GameState.fadeTarget == 4) {
                    setPendingTarget(GameState.nextState);
                } else if (GameState.fadeTarget == 1) {
                    setPendingTarget(4);
                } else if (GameState.fadeTarget == 2) {
                    GameState.reversed = true;
                    GameState.fadeDir = 1;
                } else if (GameState.fadeTarget == 3) {
                    GameState.reversed = false;
                    GameState.fadeDir = 1;
                }
                // fadeTarget is cleared for every type, so the fade-in after 2 or 3 ends without
                // another switch.
                GameState.fadeTarget = 0;
                return true;
            }
            return false;
        }
        return false;
    }

    /** Drops the two backdrop sprites. */
    public static void releaseResources() {
        GameState.backdrop = null;
        GameState.backdropOverlay = null;
    }

    /** Fills the part of the rectangle inside the current clip, then restores the clip. */
    public static void fillClipped(int x, int y, int width, int height) {
        int origX = GameState.getClipX();
        int origY = GameState.getClipY();
        int origW = GameState.getClipW();
        int origH = GameState.getClipH();

        // This fills only the part of the rectangle inside the clip. With a 128x160 clip and the
        // reward panel at (0, 50, 128 x 125), it fills (0, 50, 128 x 110).
        GameState.fillRect(x > origX ? x : origX, // max(origX, x)
             y > origY ? y : origY, // max(origY, y)
             (x + width < origX + origW ? x + width : origX + origW) - (x > origX ? x : origX),
             (y + height < origY + origH ? y + height : origY + origH) - (y > origY ? y : origY));

        GameState.setClip(origX, origY, origW, origH);
    }

    /**
     * Tests flag 0x100 of the level's flags.
     */
    static boolean hasFlag0x100(int level) {
        return (GameState.levelFlags[level] & 256) != 0;
    }

    /**
     * Gem reward screen handler.
     * Handles: 0=INIT, 1=UPDATE, 2=DRAW, 3=FREE.
     */
    public static void runRewardState(GameState game, int phase) {
        // An exception in any phase is swallowed, so the rest of that call is skipped while the
        // screen stays active.
        try {
            // ---- INITIALIZATION ----
            if (phase == 0) {
                ensureResources();
                playTrack(-1, 45, false);
                if (GameState.rewardActor == null) {
                    GameState.rewardActor = new Actor();
                    GameState.openArchive("/7");
                    GameState.rewardActor.sprites = GameController.loadSprite(6, 511, true, true);
                    GameState.closeArchive();
                }
                // State 3 makes the first update look for the first gem not yet awarded.
                GameState.rewardState = 3;
                GameState.needsRedraw = true;
            }

            // ---- CLEANUP ----
            if (phase == 3) {
                // The actor is only created while null, so its sprite is loaded again on the next
                // init.
                GameState.rewardActor = null;
            }

            // ---- UPDATE ----
            if (phase == 1) {
                // Skipping awards all remaining gems of the level at once
                if (GameState.isHeld(32768, false) && GameState.rewardState != 2 && GameState.rewardState != 4) {
                    // States 2 and 4 are excluded, so the same key can advance from those states
                    // instead of re-awarding.
                    for (int i = 0; i < GameState.levelGems[GameState.level].length; i++) {
                        // The bit for a gem is (gemId - 17) >> 1, since subtraction binds tighter
                        // than the shift and the shift tighter than &. Gem 17 maps to bit 0, 19 to
                        // bit 1 and 21 to bit 2.
                        if ((GameState.gemMask >> (GameState.levelGems[GameState.level][i] - 17 >> 1) & 1) == 0) {
                            GameState.gemMask |= 1 << (GameState.levelGems[GameState.level][i] - 17 >> 1);
                        }
                    }
                    GameState.rewardState = 2;
                    return;
                }
                // There is no return here, so the reward state machine still runs once on the
                // frame the screen is left.
                if (GameState.isHeld(65536, false) && GameState.rightSoftKey != -1) {
                    GameState.nextStateArg = 2;
                    GameState.nextState = 6;
                    setPendingTarget(4);
                    releaseResources();
                    // The next level is unlocked only when the highest unlocked level was just
                    // played, and this never raises maxLevel above 7.
                    if (GameState.level == GameState.maxLevel && GameState.maxLevel < 7) {
                        GameState.maxLevel++;
                        GameController.saveGame();
                    }
                }
                // For each gem the states run 3, 0, 1 and back to 3. State 3 picks the next gem
                // not yet in gemMask, 0 plays its animation centered, and 1 moves it to its slot
                // and sets its bit. With no gem left, 2 shows the result text; the 32768 key moves
                // to 4, where the same key leaves the screen.
                switch (GameState.rewardState) {
                    case 0:
                        if (GameState.rewardActor.currentFrame() == GameState.rewardActor.getFrameCount() - 1) {
                            GameState.rewardActor.setAnimation(GameState.rewardAnimation, 0);
                            GameState.rewardState = 1;
                            // The loop stops at the slot of the animated gem; if no entry matches,
                            // rewardX stays at the last slot.
                            for (int i = 0; i < GameState.gemFrames.length; i++) {
                                GameState.rewardX = 80 + i * 25;
                                if (GameState.gemFrames[i] == GameState.rewardAnimation) break;
                            }
                        }
                        break;
                    case 1:
                        if (GameState.rewardActor.currentFrame() == GameState.rewardActor.getFrameCount() - 1) {
                            // rewardAnimation holds the gem ID plus one, so one more is subtracted
                            // before the same (id - 17) >> 1 bit mapping.
                            GameState.gemMask |= 1 << (GameState.rewardAnimation - 1 - 17 >> 1);
                            GameState.rewardState = 3;
                        }
                        break;
                    case 2:
                        if (GameState.isHeld(32768, false)) {
                            GameState.rewardState = 4;
                            playTrack(-1, 45, false);
                        }
                        break;
                    case 3:
                        // Start the animation for the next gem not yet awarded
                        for (int i = 0; i < GameState.levelGems[GameState.level].length; i++) {
                            if ((GameState.gemMask >> (GameState.levelGems[GameState.level][i] - 17 >> 1) & 1) == 0) {
                                GameState.rewardState = 0;
                                GameState.rewardActor.setAnimation(GameState.levelGems[GameState.level][i] + 1, 0);
                                GameState.rewardAnimation = GameState.levelGems[GameState.level][i] + 1;
                                return;
                            }
                        }
                        GameState.rewardState = 2;
                        break;
                    case 4:
                        if (GameState.isHeld(32768, false)) {
                            GameState.exitScreen(game);
                        }
                        break;
                    default:
                        break;
                }
                GameState.rewardActor.advanceAnimation(GameState.frameDelta);
                stepTransition(true);
            }

            // ---- PAINT ----
            if (phase == 2) {
                drawBackground();
                setDrawColor(11857407);
                fillClipped(0, 50, GameState.screenWidth(), 125);
                GameState.uiSprite.drawFrame(GameState.graphics, 2, 0, GameState.screenWidth() >> 1, GameState.screenHeight() >> 1, 0, 0, 0);
                GameState.uiSprite.drawFrame(GameState.graphics, 3, 0, GameState.screenWidth() >> 1, GameState.screenHeight() >> 1, 0, 0, 0);
                GameState.fonts[0].setStyle(0);
                GameState.fonts[0].drawString(GameState.graphics, GameState.getText(218).toUpperCase(), GameState.screenWidth() >> 1, 56, Graphics.HCENTER | Graphics.VCENTER);

                if (GameState.rewardState != 4) {
                    // Draw the gem icons
                    for (int i = 0; i < GameState.gemFrames.length; i++) {
                        int gemX = 80 + i * 25;
                        // Bit i of gemMask is drawn with gemFrames[i], so gemFrames must list gems
                        // in the same order as their (id - 17) >> 1 bit numbers.
                        if ((GameState.gemMask >> i & 1) == 0) {
                            GameState.rewardActor.sprites.drawFrame(GameState.graphics, 31, 0, gemX, 156, 0, 0, 0); // empty slot
                        } else {
                            GameState.rewardActor.sprites.drawFrame(GameState.graphics, GameState.gemFrames[i], 0, gemX, 156, 0, 0, 0); // filled gem
                        }
                    }
                }

                if (GameState.rewardState == 0) {
                    GameState.rewardActor.setPosition(GameState.screenWidth() >> 1, GameState.screenHeight() >> 1);
                    GameState.rewardActor.draw();
                } else if (GameState.rewardState == 1) {
                    GameState.rewardActor.setPosition(GameState.rewardX, 146);
                    GameState.rewardActor.draw();
                } else if (GameState.rewardState == 2) {
                    GameState.fonts[0].drawString(GameState.graphics, GameState.getText(219).toUpperCase(), GameState.screenWidth() >> 1, (GameState.screenHeight() >> 1) - 10, Graphics.HCENTER | Graphics.VCENTER);
                } else if (GameState.rewardState == 4) {
                    GameState.fonts[0].drawString(GameState.graphics, GameState.getText(241).toUpperCase(), GameState.screenWidth() >> 1, GameState.screenHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
            }
        } catch (Exception ex) {
        }
    }
}
