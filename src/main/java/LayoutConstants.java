/**
 * Centers a 202-wide base horizontally; bottomY copies ScreenLayout.screenHeightHalf once.
 */
interface LayoutConstants {
	static final int baseSize      = 202;
	static final int baseLeft = (GameState.screenWidth - baseSize) >> 1;
	static final int bottomY       = ScreenLayout.screenHeightHalf;
}
