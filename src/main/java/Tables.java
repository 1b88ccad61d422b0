/** Tables of the level select screen (GameScreens): row offsets and the bonus level thresholds. */
final class Tables {
    static final int[] rowOffsets = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    static final int[] bonusThresholds = { 20, 30 };
}
