import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas and the state shared by every part of the game. Its thread steps
 * GameController.handleState at the frame rate: phase 1 each step, phase 2 when the screen is
 * painted, and phases 3 and 0 when a requested state takes over.
 */
public final class GameState extends Canvas implements Runnable {

    // ---- canvas, loop and timing ----
    static MIDlet midlet;
    static Display display;
    static int screenWidth = 128;
    static int screenHeight = 128;
    static Graphics graphics;
    static Graphics gameGraphics;
    static Image screenImage;
    static int state;
    static int subState;
    static boolean paused;
    static boolean drawPending;
    static int frameDelta;
    static int tick;
    static int elapsedMs;
    static long currentFrameTime;
    static long lastStepTime;
    static int targetValue;
    static boolean targetSet;
    static boolean targetPending;
    static boolean targetReady;
    static int nextState = -1;
    static int nextStateArg;
    static int fadeTarget;
    static int fadeDir;
    static long fadeTime;
    static long fadeStep = 60;
    static boolean reversed;
    static boolean needsRedraw;
    static boolean forceRedraw;
    static int cleanupStage;

    // ---- keys ----
    static int buttonsHeld;
    static int buttonsPressed;
    static int keysDown;
    static int keysLatched;
    static boolean inputLockA;
    static boolean inputLockB;
    static boolean inputLockC;
    static int[] inputDigits = new int[16];
    static int inputLength;
    static boolean inputReady;
    static String inputCode = "";
    static String[] cheatCodes = { "7337", "8668", "2442" };
    static int codeMask;
    static boolean freeMovement;
    static int cheatFlags;
    static int highlightCode = 2;
    static int inputMask;
    static int tapCount;
    static boolean showHint;

    // ---- drawing ----
    static int leftSoftKey = -1;
    static int rightSoftKey = -1;
    static int softKeyMode;
    static int softKeyDelay;
    static AnimSet[] fonts = new AnimSet[1];
    static AnimSet[] spriteSets;
    static AnimSet logoSprite;
    static AnimSet splashSprite;
    static AnimSet menuSprite;
    static AnimSet uiSprite;
    static AnimSet loadedMenuSprite;
    static AnimSet backdrop;
    static AnimSet backdropOverlay;

    // ---- resources and text ----
    static Vector archive;
    static Hashtable texts = new Hashtable();
    static Object[] soundData;
    static String statusText = "";

    // ---- menus and messages ----
    static int[] menuItems = new int[16];
    static int menuItemCount;
    static int selectedItem;
    static boolean selectionMade;
    static int menuRows = 5;
    static int menuScroll;
    static int[] menuSource;
    static int[] savedSelection = new int[16];
    static boolean menuArrows = true;
    static boolean altStyle;
    static boolean blinkSelection;
    static boolean textDirty;
    static long menuTimer;
    static int messageState;
    static boolean messageChoices;
    static boolean messageClosed;
    static int messageId;
    static String messageText;
    static String messageLines;
    static short[] messageBreaks;
    static int messageColor;
    static int messageBaseColor;
    static long messageStart;
    static String promptText;
    static boolean promoEnabled;
    static boolean hasAlert;
    static Object screenData;
    static Object screenObj;
    static Object[] stateSlots = new Object[16];
    static int stateSlotCount;

    // ---- settings and progress (the record store "sn") ----
    // Off, as the zeroed record that loadGame writes into an empty store says.
    static boolean soundEnabled;
    static boolean musicEnabled;
    static boolean audioOn;
    static boolean vibrationEnabled;
    static boolean tutorialShown;
    static boolean hintsShown;
    static boolean gameStarted;
    static int level;
    static int maxLevel;
    static int profileIndex;
    static byte[] bestCoins = new byte[7];
    static int[] bestScores = new int[11];
    static int[] bestTimes = new int[11];
    static int bestScore;

    // ---- sound requests ----
    static int currentTrack = -1;
    // A lower value ranks higher: the death (4), level-end (30) and game-over (31) sounds
    // outrank the rest.
    static int[] trackPriority = { 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1 };
    static long lastTrackTime;
    static long trackStartTime = -1L;

    // ---- loading ----
    static boolean loading;
    static boolean loadingDone;
    static boolean loadingPending;
    static boolean loadingFirstFrame;
    static boolean showLoading;
    static boolean clearLoading;
    static int loadType;
    static int loadProgress;
    static int loadTotal = 1;

    // ---- the level ----
    static byte[] levelData;
    static byte[] tileBits;
    static int mapWidth;
    static int mapHeight;
    static int mapColumns;
    static int mapRows;
    static Actor[] actors = new Actor[250];
    static Actor[] actorList = actors;
    static int actorCount;
    static Actor[] activeActors = new Actor[50];
    static int activeCount;
    static Actor[] visibleActors = new Actor[50];
    static int visibleCount;
    static Actor[] widgets = new Actor[50];
    static int widgetCount;
    static Actor[] extraActors = new Actor[20];
    static int extraActorCount;
    static byte[] actorSlots = new byte[256];
    static int[] levelFlags = new int[8];
    static int[][] pathNodes;
    static int pathNodeCount;
    static int[] pathStarts = new int[32];
    static int pathSlot;
    static int trackCount;
    static int cameraX;
    static int cameraY;
    static int cameraLead;
    static int cameraMode;
    static int cameraOffsetX;
    static int cameraOffsetY;
    static int cameraMinX;
    static int cameraMinY;
    static int cameraMaxX;
    static int cameraMaxY;
    static int viewX;
    static int viewY;
    static int viewWidth = 128;
    static int viewHeight = 112;
    static int[] viewBounds = new int[4];
    static int[] activeBounds = new int[4];
    static int[] mapBounds = new int[4];
    static int scrollStep;
    static int screenX;
    static int screenY;
    static int respawnX = -1;
    static int respawnY = -1;
    static boolean levelEnding;
    static boolean gameOver;
    static boolean goalReached;
    static int endTimer;
    static long playTime;
    static int levelCoins;
    static int bonusCount;
    static int collectedCount;
    static boolean showNext;
    static boolean turboFlag;
    static boolean heroHit;
    static Actor carried;
    static boolean hudFrameDirty;
    static boolean hudLivesDirty;
    static boolean hudCountDirty;
    static boolean destroyedChanged;
    static short[] destroyedIds = new short[250];
    static int destroyedCount;
    static short[] savedDestroyedIds = new short[250];
    static int savedDestroyedCount;
    static int[][] savedActorStates;
    static int savedActorCount;
    static int[] savedCamera;
    static int checkpointLevel = -1;
    static int checkpointCoins;
    static int flagsA;
    static int flagsB;
    static int flagsC;

    // ---- the link thread ----
    static Thread urlThread;
    static String launchUrl;
    static boolean platformResult;

    // ---- map, gem reward and level select screens (GameScreens; no state opens them) ----
    static boolean hudDirty;
    static boolean mapDirty;
    static Object mapData;
    static Image mapImage;
    static Object mapLayers;
    static Object[] mapObjects;
    static int mapObjectCount;
    static int gameLoaded;
    static Actor rewardActor;
    static int rewardState;
    static int rewardAnimation;
    static int rewardX;
    static int[] gemFrames = { 17, 19, 21 };
    static int gemMask;
    static int gemCount;
    static int[][] levelGems = new int[12][0];
    static int[] levelStars = new int[12];
    static int selectedLevel;
    static int runPoints;
    static int runBonus;
    static int runCoins;
    static int runHits;
    static int runCombo;

    GameState(MIDlet owner, Display shownOn) {
        midlet = owner;
        display = shownOn;
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    /** Starts the game's thread; called once, on the first startApp. */
    final void start() {
        state = 2;
        elapsedMs = 0;
        new Thread(this).start();
    }

    /** Shows the canvas and lets the game step again; called on every startApp. */
    final void show() {
        display.setCurrent(this);
        lastStepTime = readClock();
        paused = false;
        forceRedraw = true;
    }

    /** Stops the game stepping until show() is called again. */
    static void pause() {
        paused = true;
    }

    protected void sizeChanged(int w, int h) {
        screenWidth = w;
        screenHeight = h;
    }

    public void run() {
        try {
            GameController.handleState(this, 0);
            lastStepTime = readClock();
            while (state != -1) {
                long started = readClock();
                if (!paused && isShown()) {
                    step(started);
                }
                long rest = 1000 / GloftICEA.targetFps - (readClock() - started);
                Thread.sleep(rest > 1 ? rest : 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.notifyDestroyed();
    }

    /** One frame: switches to a requested state, updates the current one and paints it. */
    final void step(long now) throws Exception {
        frameDelta = (int) (now - lastStepTime);
        lastStepTime = now;
        currentFrameTime = now;
        if (targetSet) {
            targetSet = false;
            GameController.handleState(this, 3);
            state = targetValue;
            elapsedMs = 0;
            GameController.handleState(this, 0);
            forceRedraw = true;
        }
        elapsedMs += frameDelta;
        pollInput();
        answerMessage();
        GameController.handleState(this, 1);
        // A hit on the hero sets heroHit: the phone vibrates when the setting is on.
        if (heroHit) {
            heroHit = false;
            vibrate(200);
        }
        freeMovement = isCodeActive(0);
        cheatFlags = isCodeActive(1) ? cheatFlags | 0x10 : cheatFlags & ~0x10;
        drawPending = true;
        repaint();
        serviceRepaints();
        keysLatched = 0;
        tick++;
    }

    protected void paint(Graphics g) {
        if (screenImage == null || screenImage.getWidth() != screenWidth || screenImage.getHeight() != screenHeight) {
            screenImage = Image.createImage(screenWidth, screenHeight);
            gameGraphics = screenImage.getGraphics();
            forceRedraw = true;
        }
        graphics = gameGraphics;
        // A paint the system asks for shows the last frame again; a step's paint draws a new one.
        if (drawPending) {
            drawPending = false;
            try {
                GameController.handleState(this, 2);
                ScreenHelper.paintSoftKeys(graphics);
            } catch (Exception e) {
                e.printStackTrace();
            }
            forceRedraw = false;
        }
        g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    static long readClock() {
        return System.currentTimeMillis();
    }

    // ---- keys ----

    /** The bit of a key: 0-9 the digits, then UP, DOWN, LEFT, RIGHT, FIRE and the soft keys. */
    final int keyBit(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
            return 1 << (keyCode - KEY_NUM0);
        if (keyCode == -6)
            return 0x8000;
        if (keyCode == -7)
            return 0x10000;
        int action = 0;
        try {
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        switch (action) {
        case UP:
            return 0x400;
        case DOWN:
            return 0x800;
        case LEFT:
            return 0x1000;
        case RIGHT:
            return 0x2000;
        case FIRE:
            return 0x4000;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        keysDown |= bit;
        keysLatched |= bit;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_POUND) {
            if (inputLength == inputDigits.length)
                inputLength = 0;
            inputDigits[inputLength++] = keyCode - KEY_NUM0;
            // '#' ends a typed code; it is the last entry and not part of the code.
            inputReady = keyCode == KEY_POUND;
        }
    }

    protected void keyReleased(int keyCode) {
        keysDown &= ~keyBit(keyCode);
    }

    /** Takes this frame's keys; repeated calls in one frame see the same keys. */
    static void pollInput() {
        buttonsHeld = keysDown | keysLatched;
        buttonsPressed = keysLatched;
    }

    static void resetInput() {
        keysDown = 0;
        keysLatched = 0;
        buttonsHeld = 0;
        buttonsPressed = 0;
    }

    /** True when a key of mask is held (held true) or was newly pressed this frame (false). */
    static boolean isHeld(int mask, boolean held) {
        return ((held ? buttonsHeld : buttonsPressed) & mask) != 0;
    }

    static boolean isPressedAny(boolean held) {
        return (held ? buttonsHeld : buttonsPressed) != 0;
    }

    /** True when the typed code of that number is switched on. */
    static boolean isCodeActive(int code) {
        return (codeMask & 1 << code) != 0;
    }

    // ---- drawing ----

    static int screenWidth() {
        return screenWidth;
    }

    static int screenHeight() {
        return screenHeight;
    }

    static void setColor(int color) {
        graphics.setColor(color & 0xFFFFFF);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipW() {
        return graphics.getClipWidth();
    }

    static int getClipH() {
        return graphics.getClipHeight();
    }

    /** Fills a rectangle with bands that blend from the top colour to the bottom one. */
    static void fillGradient(int x, int y, int w, int h, int top, int bottom, int bands) {
        for (int i = 0; i < bands; i++) {
            int r = ((top >> 16 & 255) * (bands - 1 - i) + (bottom >> 16 & 255) * i) / Math.max(1, bands - 1);
            int g = ((top >> 8 & 255) * (bands - 1 - i) + (bottom >> 8 & 255) * i) / Math.max(1, bands - 1);
            int b = ((top & 255) * (bands - 1 - i) + (bottom & 255) * i) / Math.max(1, bands - 1);
            graphics.setColor(r, g, b);
            int y0 = y + h * i / bands;
            graphics.fillRect(x, y0, w, y + h * (i + 1) / bands - y0);
        }
    }

    /** Draws text that scrolls sideways inside a box when it is wider than the box. */
    static void drawScrollingText(Graphics g, String text, int x, int y, int anchor, int width, int height, int speed) {
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int over = fonts[0].measure(text) - width;
        int shift = over > 0 ? (tick * speed) % (over + width) - width / 2 : 0;
        g.clipRect(x - width / 2, y - height, width, height * 2);
        fonts[0].drawString(g, text, x - (shift > 0 ? shift : 0), y, anchor);
        g.setClip(cx, cy, cw, ch);
    }

    /** Sets the soft-key labels: a text id, -1 for none, -2 for the arrow. */
    static void setSoftKeys(int left, int right, boolean redraw) {
        leftSoftKey = left;
        rightSoftKey = right;
        if (redraw)
            needsRedraw = true;
    }

    /** Shows a question with two choices over the scene; the answer sets selectedItem and selectionMade. */
    static void showMessage(String text, int color, boolean twoChoices) {
        messageText = text;
        messageColor = color;
        messageState = 1;
        messageClosed = false;
        messageBreaks = fonts[0].wrapLines(text, screenWidth - 15, 0);
        messageStart = AnimSet.currentTime();
        needsRedraw = true;
        messageChoices = twoChoices;
        selectedItem = twoChoices ? 1 : 0;
        selectionMade = false;
    }

    /** A two-choice message is answered by the soft keys: left (or select) 1, right 0. */
    static void answerMessage() {
        if (messageState == 0 || !messageChoices)
            return;
        if (isHeld(49184, false))
            selectedItem = 1;
        else if (isHeld(0x10000, false))
            selectedItem = 0;
        else
            return;
        messageState = 0;
        selectionMade = true;
    }

    /** Draws the open message box over the scene. */
    static void paintOverlay() {
        if (messageState == 0)
            return;
        short[] lines = messageBreaks;
        int h = lines[0] * (fonts[0].getHeight() + fonts[0].getLeading()) + 8;
        int top = 16 + (112 - h) / 2;
        graphics.setColor(0);
        graphics.fillRect(4, top, screenWidth - 8, h);
        graphics.setColor(0xFFFFFF);
        graphics.drawRect(4, top, screenWidth - 9, h - 1);
        fonts[0].drawLines(graphics, messageText, lines, screenWidth >> 1, top + 4, 0, lines[0], Graphics.TOP | Graphics.HCENTER);
    }

    // ---- sound ----

    static void playSound(int id) {
        GameScreens.playTrack(0, id, false);
    }

    // ---- records ----

    /** Reads count bytes at offset of the saved record, low byte first. */
    static int readSavedValue(int offset, int count) {
        int value = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore("sn", true);
            if (rs.getNumRecords() > 0) {
                byte[] record = rs.getRecord(1);
                for (int i = count - 1; i >= 0; i--)
                    value = value << 8 | record[offset + i] & 255;
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return value;
    }

    /** There is no billing service: nothing can be bought. */
    static boolean canSpend() {
        return false;
    }

    // ---- the link thread ----

    static void openUrl(String url) throws Exception {
        platformResult = midlet.platformRequest(url);
    }

    // ---- resource files and archives ----

    /** Reads a resource file whole; null when it is missing. */
    static byte[] readResource(String name) {
        try {
            InputStream in = GameState.class.getResourceAsStream(name);
            if (in == null)
                return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Opens an archive: a text file whose entries each start with a line "@ text", "@ shorts" or
     * "@ file NAME". Entries are numbered from 0 in file order.
     */
    static void openArchive(String name) {
        archive = new Vector();
        byte[] data = readResource(name);
        if (data == null)
            return;
        String text;
        try {
            text = new String(data, "UTF-8");
        } catch (Exception e) {
            text = new String(data);
        }
        StringBuffer body = null;
        String kind = null;
        String[] lines = lines(text);
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (line.startsWith("@")) {
                if (kind != null)
                    archive.addElement(makeEntry(kind, body.toString()));
                kind = line.substring(1).trim();
                body = new StringBuffer();
            } else if (kind != null) {
                body.append(line).append('\n');
            }
        }
        if (kind != null)
            archive.addElement(makeEntry(kind, body.toString()));
    }

    private static Object makeEntry(String kind, String body) {
        if (kind.startsWith("file "))
            return readResource(kind.substring(5).trim());
        if (kind.equals("shorts")) {
            String[] numbers = words(body);
            short[] values = new short[numbers.length];
            for (int k = 0; k < values.length; k++)
                values[k] = (short) Integer.parseInt(numbers[k]);
            return values;
        }
        try {
            return body.getBytes("UTF-8");
        } catch (Exception e) {
            return body.getBytes();
        }
    }

    static void closeArchive() {
        archive = null;
    }

    /** Keeps the entries of an archive, the sounds, from first on in soundData. */
    static void loadSounds(String name, int first, int last) {
        openArchive(name);
        int count = archive.size() - first;
        soundData = new Object[count > 0 ? count : 0];
        for (int i = 0; i < soundData.length; i++)
            soundData[i] = archive.elementAt(first + i);
        closeArchive();
    }

    /** An entry of the open archive: byte[] for text and files, short[] for numbers. */
    static Object loadResource(int index) {
        return archive != null && index >= 0 && index < archive.size() ? archive.elementAt(index) : null;
    }

    static int readShort(byte[] data, int offset) {
        return (short) ((data[offset] & 255) << 8 | data[offset + 1] & 255);
    }

    /** A sprite from entry of the open archive (name, when given, opens that archive first). */
    static AnimSet loadSprite(String name, int entry, int flags, boolean a, boolean b) {
        if (name != null)
            openArchive(name);
        Object data = loadResource(entry);
        return data instanceof byte[] ? new AnimSet((byte[]) data) : new AnimSet();
    }

    static String getLanguageFile(int index) {
        return "en";
    }

    /** Reads a language file: one text a line, "id=text". */
    static void loadStrings(String name, int a, int b) throws Exception {
        byte[] data = readResource(name);
        String[] lines = lines(new String(data, "UTF-8"));
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            int eq = line.indexOf('=');
            if (eq > 0 && line.charAt(0) != '#')
                texts.put(Integer.valueOf(line.substring(0, eq).trim()), line.substring(eq + 1));
        }
    }

    static String getText(int id) {
        String text = (String) texts.get(new Integer(id));
        return text == null ? "" : text;
    }

    /** Boot: the promo module decides whether the menu offers its item. */
    static void initResources() {
        promoEnabled = Dialog.isAvailable();
        GameScreens.setAudioEnabled(musicEnabled, soundEnabled);
    }

    /** Drops the menu's data before a level loads. */
    static void freeMenu() {
        loadedMenuSprite = null;
        uiSprite = null;
        menuItemCount = 0;
        menuSource = null;
    }

    /** The menu sprite (loaded into loadedMenuSprite) draws the list's arrows and item icons. */
    static void initScreen() {
        menuSprite = loadedMenuSprite;
        uiSprite = loadedMenuSprite;
        menuArrows = true;
    }

    /** Menu texts: play, sound, music, vibration (on/off pairs), exit, the promo item, OK. */
    static final int TEXT_PLAY = 100, TEXT_SOUND = 101, TEXT_MUSIC = 103, TEXT_VIBRATION = 105, TEXT_EXIT = 107,
            TEXT_PROMO = 108, TEXT_OK = 109, TEXT_ALERT = 110;
    static int menuScreen;
    static boolean promoOpen;

    /** Opens a menu screen: 2 the main menu, 10 the main menu with the promo item, 5 an alert on top. */
    static void openScreen(int id, int arg) {
        if (id == 5) {
            showMessage(getText(TEXT_ALERT), 0, false);
            setSoftKeys(TEXT_OK, -1, true);
            return;
        }
        menuScreen = id;
        int[] items = { TEXT_PLAY, soundEnabled ? TEXT_SOUND : TEXT_SOUND + 1, musicEnabled ? TEXT_MUSIC : TEXT_MUSIC + 1,
                vibrationEnabled ? TEXT_VIBRATION : TEXT_VIBRATION + 1, TEXT_PROMO, TEXT_EXIT };
        int keep = selectedItem;
        GameScreens.setItemList(-1, items, 6);
        if (id != 10)
            GameScreens.removeItem(TEXT_PROMO, false);
        if (arg == 1 && keep < menuItemCount)
            selectedItem = keep;
        setSoftKeys(163, -1, true);
    }

    /** State 1, the title: any key goes on to the menu. */
    final void runTitleState(int phase) {
        if (phase == 1 && isPressedAny(false))
            ScreenHelper.setPendingTarget(99);
        if (phase == 2)
            GameScreens.drawTitleScreen();
    }

    /**
     * State 99 hosts the menu screens. It is entered after boot, after a level ends and after
     * the hero's last death; without the menu sprite it reloads through loading type 0 first.
     */
    final void runMenuState(int phase) {
        if (phase == 0) {
            promoOpen = false;
            if (gameOver) {
                gameOver = false;
                // The hero died: with a checkpoint on this level, ask whether to restart from it.
                if (checkpointLevel == level && savedActorStates != null) {
                    // The question shows the scene under the whole HUD strip.
                    hudFrameDirty = true;
                    hudLivesDirty = true;
                    hudCountDirty = true;
                    ScreenHelper.setPendingTarget(19);
                    return;
                }
            }
            if (loadedMenuSprite == null) {
                nextState = 99;
                nextStateArg = 0;
                ScreenHelper.setPendingTarget(4);
                return;
            }
            if (menuItemCount == 0)
                openScreen(promoEnabled ? 10 : 2, 0);
            needsRedraw = true;
        }
        if (phase == 1 && !targetSet && loadedMenuSprite != null) {
            if (promoOpen) {
                ScreenHelper.passKeyToPromo();
            } else if (messageState != 0) {
                if (isHeld(0x8000 | 0x4000 | 32, false))
                    messageState = 0;
                setSoftKeys(163, -1, messageState == 0);
            } else {
                updateMenu();
            }
        }
        // Without the menu sprite (after a level) the state only passes on: the last frame stays.
        if (phase == 2 && loadedMenuSprite != null) {
            if (promoOpen) {
                ScreenHelper.renderPromo();
            } else {
                GameScreens.drawBackground();
                GameScreens.drawItemList(graphics, screenHeight / 2 + 8);
                paintOverlay();
            }
        }
    }

    /** Up and down move the selection, select acts on the item. */
    final void updateMenu() {
        if (isHeld(1028, false) && selectedItem > 0)
            selectedItem--;
        else if (isHeld(2304, false) && selectedItem < menuItemCount - 1)
            selectedItem++;
        else if (!isHeld(49184, false))
            return;
        else
            chooseItem(menuItems[selectedItem] & 0x0FFFFFFF);
        if (selectedItem < menuScroll)
            menuScroll = selectedItem;
        if (selectedItem > menuScroll + menuRows - 1)
            menuScroll = selectedItem - (menuRows - 1);
        needsRedraw = true;
    }

    /** Acts on a menu item: starts the saved level, flips an option, opens the promo or exits. */
    static void chooseItem(int item) {
        if (item == TEXT_PLAY) {
            if (level < 0 || level > 6)
                level = 0;
            gameStarted = true;
            nextState = 13;
            nextStateArg = 1;
            ScreenHelper.setPendingTarget(4);
            return;
        }
        if (item == TEXT_EXIT) {
            state = -1;
            return;
        }
        if (item == TEXT_PROMO) {
            promoOpen = true;
            return;
        }
        if (item == TEXT_SOUND || item == TEXT_SOUND + 1)
            soundEnabled = !soundEnabled;
        if (item == TEXT_MUSIC || item == TEXT_MUSIC + 1) {
            musicEnabled = !musicEnabled;
            if (!musicEnabled)
                GameScreens.stopPlayback();
        }
        if (item == TEXT_VIBRATION || item == TEXT_VIBRATION + 1) {
            vibrationEnabled = !vibrationEnabled;
            vibrate(200);
        }
        GameScreens.setAudioEnabled(musicEnabled, soundEnabled);
        GameController.saveGame();
        openScreen(menuScreen, 1);
    }

    /** Vibrates when the vibration setting is on. */
    static void vibrate(int ms) {
        if (vibrationEnabled && display != null)
            display.vibrate(ms);
    }

    final void runGameState(int phase) {
        if (phase == 0) {
            setSoftKeys(-1, -1, false);
            hudFrameDirty = true;
            hudLivesDirty = true;
            hudCountDirty = true;
            GameController.updateCamera(true);
            applyCamera();
        }
        if (phase == 1) {
            // Either soft key opens the prompt over the frozen scene (state 19).
            if (!levelEnding && isHeld(0x18000, false)) {
                ScreenHelper.setPendingTarget(19);
                return;
            }
            // The goal trigger (type 37, mode 3) ends the level: updateFrame then runs its end branch.
            if (goalReached) {
                goalReached = false;
                levelEnding = true;
                endTimer = 0;
            }
            levelCoins = Actor.hero.params[13];
            GameController.updateFrame();
            GameController.updateCamera(false);
            applyCamera();
        }
        if (phase == 2)
            GameController.render();
    }

    // ---- level loading ----

    /*
     * Level files: archive "/6", entry n = level n ("@ text"). One item a line, words split by
     * spaces, "//" starts a comment line. Positions are pixels (actors: their origin, the feet of
     * a standing actor); the map has 12 px cells.
     *   grid                  then one line a map row, up to "end": '#' solid, 'x' deadly (the
     *                         hero dies on it), any other character empty. Gives mapWidth x
     *                         mapHeight, tileBits (1 = solid, 2 = deadly) and the tile layer.
     *   tiles S E T F D       the tile layer's sprite slot, and its tiles (255 = none) for an empty
     *                         cell, a solid cell under an empty one, the other solid cells, and a
     *                         deadly cell (default: as an empty one).
     *   hero S X Y F M ID     the hero: sprite slot, position, facing (1 = left), mode (setup), id.
     *   actor T S X Y P ID V  an actor: type, sprite slot (-1 none), position, priority (odd =
     *                         updated, 10 and up = always drawn), id (index and levelId, -1 =
     *                         none), then its values (see Actor.initType).
     *   track F X Y C ...     a track of flags F through the points X Y; C flags the segment from
     *                         that point on (the last point's C is unused).
     *   camera X0 X1 Y0 Y1 W  camera limits (default: the map) and levelFlags[level] (0x100,
     *                         0x200: the eased camera).
     *   respawn X Y           where the hero is put while the level ends (default: stays).
     * Sprite slots 12 (platform shaft) and 42 (HUD) are loaded with every level.
     */

    /** The parsed level: its word lines (String[]) and its grid rows. */
    private static Vector levelLines;
    private static Vector levelGrid;
    /** The next step of a level load, -1 when none runs. */
    private static int loadStep = -1;

    /** Splits a line into words at spaces and tabs. */
    static String[] words(String line) {
        Vector found = new Vector();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && line.charAt(i) <= ' ')
                i++;
            int j = i;
            while (j < line.length() && line.charAt(j) > ' ')
                j++;
            if (j > i)
                found.addElement(line.substring(i, j));
            i = j;
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    /** Splits text into its lines at '\n', each without a trailing '\r'. */
    static String[] lines(String text) {
        Vector found = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            found.addElement(line.endsWith("\r") ? line.substring(0, line.length() - 1) : line);
            start = end + 1;
        }
        String[] result = new String[found.size()];
        found.copyInto(result);
        return result;
    }

    private static int number(String[] line, int index) {
        return Integer.parseInt(line[index]);
    }

    /** One part of a level load: 0 parse and clear, 1 tiles, 2 actors, 3 tracks, 4 camera. */
    private static void loadPart(int part) {
        switch (part) {
        case 0:
            levelLines = new Vector();
            levelGrid = new Vector();
            String[] lines = lines(new String(levelData));
            boolean inGrid = false;
            for (int i = 0; i < lines.length; i++) {
                String line = lines[i].trim();
                if (inGrid && !line.equals("end"))
                    levelGrid.addElement(line);
                else if (line.equals("grid") || line.equals("end"))
                    inGrid = line.equals("grid");
                else if (line.length() > 0 && !line.startsWith("//"))
                    levelLines.addElement(words(line));
            }
            actors = new Actor[250];
            actorList = actors;
            actorCount = 0;
            activeCount = 0;
            visibleCount = 0;
            Actor.hero = null;
            destroyedCount = 0;
            levelEnding = false;
            goalReached = false;
            endTimer = 0;
            cameraLead = 0;
            respawnX = -1;
            respawnY = -1;
            break;
        case 1:
            mapHeight = levelGrid.size();
            mapWidth = 0;
            for (int r = 0; r < mapHeight; r++)
                mapWidth = Math.max(mapWidth, ((String) levelGrid.elementAt(r)).length());
            mapColumns = mapWidth;
            mapRows = mapHeight;
            String[] tileSet = { "tiles", "0", "0", "1", "2" };
            for (int i = 0; i < levelLines.size(); i++) {
                String[] line = (String[]) levelLines.elementAt(i);
                if (line[0].equals("tiles"))
                    tileSet = line;
            }
            tileBits = new byte[(mapWidth * mapHeight + 3) / 4];
            byte[] tiles = new byte[mapWidth * mapHeight];
            for (int r = 0; r < mapHeight; r++) {
                for (int c = 0; c < mapWidth; c++) {
                    int index = c + r * mapWidth;
                    int cell = cellAt(c, r);
                    tileBits[index / 4] |= cell << (index % 4 << 1);
                    tiles[index] = (byte) number(tileSet, cell == 2 && tileSet.length > 5 ? 5 : cell != 1 ? 2 : r > 0 && cellAt(c, r - 1) == 1 ? 4 : 3);
                }
            }
            byte[] header = { (byte) (mapWidth >> 8), (byte) mapWidth, (byte) (mapHeight >> 8), (byte) mapHeight };
            TileLayer.initLayers(viewWidth, viewHeight, 0, 0);
            TileLayer.loadLayer(1, header, tiles, new byte[tiles.length], spriteSets[number(tileSet, 1)], false, 0, 0, 0);
            break;
        case 2:
            for (int i = 0; i < levelLines.size(); i++) {
                String[] line = (String[]) levelLines.elementAt(i);
                Actor actor;
                if (line[0].equals("hero")) {
                    PlayerVehicle hero = new PlayerVehicle();
                    Actor.hero = hero;
                    hero.sprites = CollisionUtil.getSpriteSet(number(line, 1));
                    hero.setup(196608, number(line, 2), number(line, 3), number(line, 4) == 1, number(line, 5));
                    actor = hero;
                } else if (line[0].equals("actor")) {
                    short[] values = new short[line.length - 7];
                    for (int k = 0; k < values.length; k++)
                        values[k] = (short) number(line, k + 7);
                    actor = new Actor(number(line, 1), number(line, 2), number(line, 3), number(line, 4), values, (byte) 0);
                    actor.setPriority(number(line, 5));
                } else {
                    continue;
                }
                actor.index = number(line, 6);
                actor.levelId = actor.index;
            }
            break;
        case 3:
            Actor.tracks = new int[10][];
            for (int i = 0; i < pathStarts.length; i++)
                pathStarts[i] = -1;
            pathNodes = null;
            pathNodeCount = 0;
            trackCount = 0;
            int node = 0;
            for (int i = 0; i < levelLines.size(); i++) {
                String[] line = (String[]) levelLines.elementAt(i);
                if (!line[0].equals("track"))
                    continue;
                pathSlot = trackCount++;
                int points = (line.length - 2) / 3;
                GameController.addPathNode(new int[] { node, 0, number(line, 1), number(line, 2), number(line, 3), node + 1 });
                for (int k = 1; k <= points; k++) {
                    node++;
                    GameController.addPathNode(new int[] { node, k, number(line, 3 * k + 1), number(line, 3 * k - 1), number(line, 3 * k), k < points ? node + 1 : -1 });
                }
                node++;
            }
            pathSlot = 0;
            GameController.buildPathData();
            break;
        case 4:
            int flags = 0;
            cameraMinX = 0;
            cameraMaxX = mapWidth * 12 - viewWidth;
            cameraMinY = 0;
            cameraMaxY = mapHeight * 12 - viewHeight;
            for (int i = 0; i < levelLines.size(); i++) {
                String[] line = (String[]) levelLines.elementAt(i);
                if (line[0].equals("camera")) {
                    cameraMinX = number(line, 1);
                    cameraMaxX = number(line, 2);
                    cameraMinY = number(line, 3);
                    cameraMaxY = number(line, 4);
                    flags = number(line, 5);
                } else if (line[0].equals("respawn")) {
                    respawnX = number(line, 1);
                    respawnY = number(line, 2);
                }
            }
            if (level >= 0 && level < levelFlags.length)
                levelFlags[level] = flags;
            mapBounds[0] = 0;
            mapBounds[1] = 0;
            mapBounds[2] = mapWidth * 12 << 8;
            mapBounds[3] = mapHeight * 12 << 8;
            GameController.sortByWorldX(0);
            GameController.updateCamera(true);
            applyCamera();
            break;
        }
    }

    /** The grid cell's tile value: 1 for '#', 2 for 'x', else 0. */
    private static int cellAt(int c, int r) {
        String row = (String) levelGrid.elementAt(r);
        char cell = c < row.length() ? row.charAt(c) : '.';
        return cell == '#' ? 1 : cell == 'x' ? 2 : 0;
    }

    /** Loads the sprite slots the level names, and slots 12 and 42, from archive "/3". */
    private static void loadSprites() {
        boolean[] used = new boolean[spriteSets.length];
        used[12] = true;
        used[42] = true;
        for (int i = 0; i < levelLines.size(); i++) {
            String[] line = (String[]) levelLines.elementAt(i);
            int slot = line[0].equals("actor") ? number(line, 2) : line[0].equals("hero") || line[0].equals("tiles") ? number(line, 1) : -1;
            if (slot >= 0 && slot < used.length)
                used[slot] = true;
        }
        openArchive("/3");
        for (int i = 0; i < used.length; i++) {
            if (used[i])
                spriteSets[i] = loadSprite(null, i, 1, true, true);
        }
        closeArchive();
    }

    /** Moves the tile layer to the camera; the view (viewBounds) and the active area follow it. */
    private static void applyCamera() {
        TileLayer.setLayerOffset(1, cameraX, cameraY);
        viewX = TileLayer.getLayerOffsetX(1);
        viewY = TileLayer.getLayerOffsetY(1);
        viewBounds[0] = viewX << 8;
        viewBounds[1] = viewY << 8;
        viewBounds[2] = viewX + viewWidth << 8;
        viewBounds[3] = viewY + viewHeight << 8;
        // Actors are updated within 64 px (16384) of the view and drawn when they meet it.
        for (int i = 0; i < 4; i++)
            activeBounds[i] = viewBounds[i] + (i < 2 ? -16384 : 16384);
    }

    // ---- end of level loading ----

    final void updateLoading() {
        if (loadType == 1) {
            // Waits for beginLevelLoad (the first painted frame), then one part a step: the parse,
            // the sprites, tiles, actors, tracks and camera.
            if (loadStep < 0)
                return;
            if (loadStep == 1)
                loadSprites();
            else
                loadPart(loadStep == 0 ? 0 : loadStep - 1);
            loadStep++;
            loadProgress = loadTotal * loadStep / 6;
            if (loadStep < 6)
                return;
            loadStep = -1;
        } else {
            // Boot (type 0) and the way back to the menu (type 2): eight steps, each one cleanup
            // stage of ScreenHelper.runCleanupStage; stage 4 loads the menu when it is the target.
            cleanupStage++;
            ScreenHelper.runCleanupStage();
            loadProgress = loadTotal * cleanupStage / 8;
            if (cleanupStage < 8)
                return;
            cleanupStage = 0;
        }
        loading = false;
        loadingDone = true;
        targetPending = true;
        targetReady = true;
    }

    static void beginLevelLoad() {
        resetLevel();
        openArchive("/6");
        // Past the last level the last one is played again.
        levelData = (byte[]) loadResource(Math.min(level, archive.size() - 1));
        closeArchive();
        loadStep = 0;
    }

    static void loadLevel(byte[] data) {
        levelData = data;
        for (int part = 0; part <= 4; part++)
            loadPart(part);
    }

    static int nonNegative(int value, int unused) {
        // An actor with no animation yet (-1, its frame then -2) is measured by its first frame.
        return value < 0 ? 0 : value;
    }

    /** The slope dy/dx in sixteenths, up to 64 (a vertical slope). */
    static int slopeRatio(int dx, int dy) {
        return dx == 0 ? 64 : Math.min(64, Math.abs(dy) * 16 / Math.abs(dx));
    }

    /** The angle in degrees of a slope given by slopeRatio. */
    static int slopeAngle(int ratio) {
        if (ratio > 16)
            return 90 - slopeAngle(256 / ratio);
        return (45 * ratio * 16 + 1564 * ratio * (16 - ratio) / 100) / 256;
    }

    static int countStars() {
        int stars = 0;
        for (int i = 0; i < levelStars.length; i++)
            stars += levelStars[i];
        return stars;
    }

    static void exitScreen(GameState owner) {
        ScreenHelper.setPendingTarget(99);
    }

    /** Drops the level's map and actors. */
    static void freeLevel() {
        tileBits = null;
        actorCount = 0;
        extraActorCount = 0;
    }

    /** Clears the level's counters. */
    static void resetLevel() {
        levelCoins = 0;
        playTime = 0;
        endTimer = 0;
        levelEnding = false;
        goalReached = false;
    }
}
