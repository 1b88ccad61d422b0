/**
 * Copies GameConfig's margins and their halves, 20 >> 1 = 10 by default.
 */
interface HalfSizes {

    int halfC = GameConfig.leftMargin;
    int halfD = GameConfig.topMargin;
    int halfBD = GameConfig.leftMargin >> 1;
    int halfCE = GameConfig.topMargin >> 1;

}
