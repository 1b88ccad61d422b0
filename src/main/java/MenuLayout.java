interface MenuLayout {

    int menuInset = 202;
    /**
     * >> binds looser than -, so this is (screenWidth - 202) / 2.
     */
    int menuHalfWidth = GameState.screenWidth - menuInset >> 1;
    int menuOffsetY = GameConfig.screenWidth;

}
