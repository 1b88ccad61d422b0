/**
 * Derives HUD offsets from GameConfig and from GameState's screen size, fixing each value when the
 * interface is first initialized.
 */
interface HudLayout {

    int hudOffsetD = GameConfig.keyOffsetN;
    int hudOffsetE = GameConfig.keyOffsetO;
    int hudHeight = 40;
    int hudOffsetS = GameConfig.keyBottom;
    int hudOffsetT = GameConfig.keyRight;
    int hudMarginU = GameState.screenWidth - 20;
    int hudMarginG = GameState.screenHeight - 60;
    int hudMarginW = GameState.screenHeight - 20;
    /**
     * (screenWidth - (screenWidth - 20)) >> 1, so always 10 whatever the width.
     */
    int hudHalfX = GameState.screenWidth - hudMarginU >> 1;
    int hudSpanY = hudMarginW - hudMarginG;
    /**
     * hudSpanY is (h - 20) - (h - 60) = 40 for any screen height, so this value is always 40 - 30
     * = 10.
     */
    int hudSpanZ = hudMarginW - hudMarginG - 10 - 20;
    int hudOffsetAa = GameState.screenWidth - GameConfig.marginBt;
    int hudOffsetAb = 200;
    int hudCenterX = GameState.screenHeight >> 1;

}
