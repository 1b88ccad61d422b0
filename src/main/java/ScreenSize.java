/**
 * Holds fixed screen sizes and their halves (120 and 152), plus copies of GameConfig's music and
 * vibrate flags.
 */
interface ScreenSize {

    int screenHeightH = 240;
    int screenHeightI = 304;
    int halfScreenH = screenHeightH >> 1;
    int halfScreenI = screenHeightI >> 1;
    boolean musicEnabled = GameConfig.musicFlag;
    boolean vibrateEnabled = GameConfig.vibrateFlag;
    int screenV = 66;

}
