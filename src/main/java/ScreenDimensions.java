interface ScreenDimensions {

	static final int   screenWidth   = 400;
	static final int   screenHeight  = 240;

	/**
	 * 400 >> 1 = 200 and 240 >> 1 = 120.
	 */
	static final int   halfScreenWidth      = screenWidth >> 1;
	static final int   halfScreenHeight     = screenHeight >> 1;

	/**
	 * Copied when the interface initializes, not kept in step with the source.
	 */
	static final boolean musicOn = ScreenLayout.musicEnabled;


	/* The target FPS for the game. */
	static final int         frameRate = GloftICEA.targetFps;

	/* Milliseconds per frame. */
	static final int         frameMillis = 1000 / frameRate;

	/* Milliseconds per frame, computed directly from the target FPS. */
	static final int devicePeriodMillis = 1000 / GloftICEA.targetFps;

	/**
	 * One and a half frames: 83 + 41 = 124 ms at 12 fps, 90 + 45 = 135 ms at 11 fps.
	 */
	static final int         frameMillisLong = frameMillis + (frameMillis >> 1);

	/**
	 * About five eighths of a frame: 83 - 20 - 10 = 53 ms at 12 fps.
	 */
	static final int         frameMillisShort = frameMillis - (frameMillis >> 2) - (frameMillis >> 3);
}
