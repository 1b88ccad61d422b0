/**
 * Holds mutable static numbers for positions, offsets, speeds, timers and counters across the HUD,
 * menus, world grid, camera, text, input and visual effects. Most are literals. A few are computed
 * from earlier fields when the class is first initialized, so a later change to a source field
 * does not update them. Nothing here reads or checks the values, and any code in the package can
 * reassign them.
 */
final class ScreenLayout { 
	
	static int playerStartX = 100;
	
	static int playerStartY = 100;
	
	static int cellWidth = 20;
	
	static int cellHeight = 20;
	
	static int minScore = 0;
	
	static int levelStart = 1;
	
	static int levelStep = 1;
	
	static int lifeCount = 1;
	
	static int ammoCount = 1;
	
	/**
	 * Source for hitboxX, textWidth and selectionWidth, which copy it only at class
	 * initialization. It must stay declared before them, or their simple-name reads become illegal
	 * forward references.
	 */
	static int panelWidth = 130;
	
	static int panelHeight = 88;
	
	static int maxLives = 3;
	
	static int leftMargin = -79;
	
	static int rightMargin = 142;
	
	static int topMargin = -73;
	
	static int bottomMargin    = 0;
	
	static int iconWidth = 160;
	
	static int iconHeight      = -65;
	
	static int buttonWidth     = 160;
	
	static int buttonOffsetY   = -35;
	
	static int labelOffsetX    = 67;
	
	static int labelOffsetY    = -38;
	
	static int hudOffsetX      = -73;
	
	/**
	 * Source for the anim, effect and pointer fields below. With 15, animSpacing is 15, animWidth
	 * 30, effectSpacing 35, and the effect and pointer offsets are -15.
	 */
	static int hudSpacing      = 15;
	
	static int hudOriginY      = 0;
	
	static int menuOffsetX     = -190;
	
	static int menuOffsetY     = -65;
	
	static int menuSpacing     = -38;
	
	static int menuHeaderY     = -10;
	
	static int menuWidth       = 165;
	
	static int menuPadding     = 5;
	
	static int scrollStartX    = -80;
	
	static int scrollStartY    = -63;
		
	static int scrollEndY      = -25;
	
	static int bulletSpeed     = 80;
	
	static int enemySpeed      = -47;
	
	static int shieldTime      = 0;
	
	static int comboCount      = 0;
	
	static int comboTimer      = 0;	
	
	static int bonusCount = 0;
	
	static int bonusTimer      = 0;
	
	static int pauseCount = 0;
	
	static int resumeDelay = 0;
	
	static int pauseTimer = 0;
	
	static boolean    soundEnabled    = false;
	
	static int titleY      = 105;
	
	/**
	 * LayoutConstants.bottomY copies this once when that interface is initialized, so it becomes
	 * 200 and ignores any later reassignment here.
	 */
	static int screenHeightHalf = 200;
	
	static int gravity = -60;
	
	static int jumpSpeed = -70;
	
	static int fallSpeed = 45;
	
	/**
	 * Not linked to ScreenDimensions.screenWidth. Both are 400 only because each is written as
	 * that literal, so changing one leaves the other as it was.
	 */
	static int worldWidth = 400;
	
	static int tileWidth = 110;
	
	static int tileHeight = 112;
	
	static int tileSpacing = 63;
	
	static int rowHeight = 112;
	
	static int columnWidth = 161;
	
	static int gridOffsetX = 155;
	
	static int gridOffsetY = 60;
	
	static int gridPadding = 45;
	
	static int laneHeight    = 200;
	
	static int laneOffsetX = -65;

	static int laneOffsetY    = 85;
	
	static int carSpeed = -30;
	
	static int trafficGap = 0;
	
	static int trafficCount = 0;
	
	static int trafficTimer = 0;
	
	static int frameSkip       = 2;
	
	static int spawnCount = 0;
	
	static int spawnY    = 125;
	
	static int spawnSpacing    = 51;	
	
	/**
	 * Evaluated once to 130 - 7 = 123 and not recomputed if panelWidth changes afterward.
	 */
	static int hitboxX    = panelWidth-7;
	
	static int hitboxY     = 109;
	
	static int hitboxWidth = 123;
	
	static int hitboxHeight    = 161;
		
	static int mapWidth     = 269;
	
	static int mapHeight     = 46;

	static int cameraX = 164;
	
	static int cameraY = 200;
	
	/**
	 * Integer half of cameraY, 200 / 2 = 100. An odd cameraY would be rounded toward zero.
	 */
	static int cameraSpeed = cameraY/2;
	
	static int cameraOffset    = 35;
	
	static int scoreX = 168;
	
	static int scoreY = 59;
	
	static int scoreSpacing    = 114;
	
	static int waveCount = 0;
	
	static int waveTimer      = 0;
	
	static int textX      = 80;	
	
	static int textY      = 80;
	
	static int textWidth    = panelWidth;
	
	static int selectionIndex = 0;
	
	static int selectionOffset = 0;
	
	static int selectionWidth    = panelWidth;
	
	static int cursorStep    = 7;
	
	static int cursorX = 0;
	
	/**
	 * Negation of cursorStep, so -7. cursorStep must be declared above for this read to compile.
	 */
	static int cursorOffsetX  = -cursorStep;
	
	static int cursorOffsetY  = -10;
	
	static int dialogWidth      = 100;
	
	static int dialogX = 0;
	
	static int dialogY = 0;
	
	static int dialogCount = 0;
	
	static int dialogTimer = 0;
	
	static int dialogOffset = -30;
	
	static int dialogSpacing     = 0;
	
	static int fontStep = 7;
	
	static int fontHeight = 23;
	
	static int fontBaseline  = 23;
	
	static int fontOffset = 0;
	
	static int lineHeight     = 17;
	
	static int lineCount = 0;
	
	static int lineOffset = 0;
	
	static int lineTimer = 0;
	
	static int volumeLevel      = 90;
	
	static int musicTrack     = 0;
	
	static int soundDelay = 20;
	
	static int soundCount     = 0;
	
	static int screenRefWidth = 926;
	
	static int screenRefHeight = 1159;
	
	static int scrollCount = 0;
	
	static int scrollTimer = 0;
	
	static int pageCount = 0;
	
	static int pageIndex     = 0;
	
	static int pageOffset    = 0;
	
	static int pageSpacing = 0;
	
	static int spriteWidth = 80;
	
	static int spriteOffsetX = 0;
	
	static int spriteHeight = 36;
	
	static int spriteStep = 9;
	
	static int spriteSize  = 80;
	
	static int spriteOffsetY    = -9;
	
	static int animFrame = 0;
	
	static int animOffsetX      = -42;
	
	/**
	 * Reads playerStartX, not playerStartY, so -100 + 25 gives -75.
	 */
	static int animOffsetY      = -playerStartX + 25;
	
	/**
	 * Copied from hudSpacing at initialization, 15, and not linked afterward.
	 */
	static int animSpacing    = hudSpacing;
	
	static int animWidth    = hudSpacing * 2;
	
	static int animHeight     = 70;
	
	static int animStep     = 4;
	
	/**
	 * Integer division runs first: 15 / 4 is 3, times 3 is 9, and 45 - 9 gives 36 rather than the
	 * 33.75 that exact arithmetic would give.
	 */
	static int animTimer    = hudSpacing * 3 - (hudSpacing/4*3);
	
	static int effectCount = 0;
	
	static int effectTimer = 0;
	
	static int effectOffsetX  = -hudSpacing;
	
	static int effectOffsetY  = -hudSpacing;
	
	static int effectSpacing    = hudSpacing*2+5;
	
	static int effectIndex    = 0;
	
	static int effectLimit = 53;
	
	static int viewWidth = 400;
	
	static int viewHeight = 320;
	
	static int viewOffset = 0;
	
	static int touchMarginX    = 50;
	
	static int touchMarginY     = 150;
	
	/**
	 * 150 / 15 gives 10. Because this is an integer divide, a touchMarginY that is not a multiple
	 * of 15 is truncated.
	 */
	static int touchStep = touchMarginY / 15;
	static int touchCount = 0;
	
	static int touchTimer = 0;
	
	static int touchIndex    = 0;
	
	static int touchOffset     = 0;
	
	static int touchSpacing     = 0;
	
	static int pointerOffsetX    = -hudSpacing;
	
	static int pointerOffsetY      = 70;
	
	static int pointerSpeed = -40;
	
	static int dragCount = 0;
	
	static int dragTimer = 0;
	
	static int dragOffsetY     = -40;
	
	static int dragIndex = 0;

	static int dragLimit     = 120;
	
	static int scaleCount     = 0;
	
	static int scaleTimer = 0;
	
	static int scaleOffset = 0;

	static int scaleSpacing     = 0;
	
	static int scaleLimit     = 120;
	
	static int rotateCount = 0;
	
	static int rotateTimer = 0;
	
	static int rotateLimit     = 120;
	
	static int rotateOffset     = 0;
	
	static int fadeStep     = 15;
	
	static int fadeLimit = 15;
	
	static int fadeCount = 0;
	
	static int fadeTimer = 0;
	
	static int shakeCount = 0;
	
	static int shakeTimer = 0;
	
	static int shakeOffset     = 0;
	
	static int shakeSpacing     = 0;
	
	static int flashCount = 0;
	
	static int flashTimer = 0;
	
	static int flashOffset     = 0;
	
	static int flashSpacing     = 0;
	
	static int flashIndex     = 0;
	
	static int jumpOffsetX    = -20;
	
	static int jumpOffsetY = -10;
	
	static int launchOffsetX    = -180;
	
	static int launchCount     = 0;
	
	static int launchOffsetY = 165;
	
	static int landOffsetX = -205;
	
	static int landOffsetY =  185;
	
	static int crashOffsetX     = -195;
	
	static int crashOffsetY     = -60;
	
	static int crashCount     = 0;
	
	static int explosionSize      = 70;
	
	static int explosionTime = 500;
	
	static int explosionStep    = 20;
	
	static int trailCount     = 0;
	
	static int trailTimer = 0;
	
	static int trailOffset     = -5;
	
	static int trailIndex = 0;
	
	static int ringWidth    = 17;
	
	static int ringHeight     = 17;
	
	static int ringStep     = 15;
	
	static int ringSpacing      = 20;
	
	static int ringLimit = 25;
	
	/**
	 * ScreenDimensions.musicOn takes a one-time copy of this flag when that interface initializes,
	 * so reassigning it later changes only this field.
	 */
	static  boolean    musicEnabled    = true;
}
