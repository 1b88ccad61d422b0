/**
 * Holds the program's shared settings and counters as package-private static int and boolean
 * fields, each with its own default. None of them is final, so any code in the package can
 * overwrite a value while the program runs. Several interfaces copy some of these fields into
 * constants of their own: HalfSizes reads leftMargin and topMargin, HudLayout reads keyOffsetN,
 * keyOffsetO, keyBottom, keyRight and marginBt, MenuLayout reads screenWidth, and ScreenSize reads
 * musicFlag and vibrateFlag. Each interface takes its copy once, when it is first initialized,
 * using whatever value the field holds at that moment. Writes made here after that point do not
 * reach the copies.
 */
final class GameConfig {

    static int gameSpeed = 100;
    static int gameLimit = 100;
    /**
     * HalfSizes copies leftMargin into halfC and halves it into halfBD, which is 20 >> 1 = 10 with
     * this default. topMargin feeds halfD and halfCE the same way.
     */
    static int leftMargin = 20;
    static int topMargin = 20;
    static int scoreA = 0;
    static int levelA = 1;
    static int levelB = 1;
    static int levelC = 1;
    static int levelD = 1;
    static int spawnX = 130;
    static int spawnY = 88;
    static int comboA = 0;
    static int offsetM = -20;
    static int cooldownN = 0;
    static int offsetO = -16;
    static int stateP = 0;
    static int stateQ = 0;
    static int stateR = 0;
    static int stateS = 0;
    static int stateT = 0;
    static int stateU = 0;
    static int stateV = 0;
    static int stateW = 0;
    static int stateX = 0;
    static int stateY = 0;
    static int offsetZ = -12;
    static int stateAA = 0;
    static int stateAB = 0;
    static int offsetC = -12;
    static int offsetD = -30;
    static int stateE = 0;
    static int stateF = 0;
    static int stateG = 0;
    static int stateH = 0;
    static int stateI = 0;
    static int stateJ = 0;
    static int stateK = 0;
    static int stateL = 0;
    static int stateM = 0;
    static int stateN = 0;
    static int stateO = 0;
    static int stateP2 = 0;
    static int stateQ2 = 0;
    static int stateR2 = 0;
    static int stateS2 = 0;
    static int stateT2 = 0;
    static int stateU2 = 0;
    static int stateV2 = 0;
    static int stateW2 = 0;
    static int stateX2 = 0;
    static int scoreY = 0;
    static int widthZ = 65;
    static boolean pausedFlag = false;
    static boolean soundFlag = false;
    /**
     * This field is separate from GameState.screenWidth, which HudLayout and MenuLayout use for
     * their other values. MenuLayout.menuOffsetY copies this one, so it gets 262 unless the field
     * was reassigned before MenuLayout was first initialized.
     */
    static int screenWidth = 262;
    static int scrollX = 0;
    static int scrollOffsetAc = -8;
    static int panelX = 80;
    static int panelWidth = 240;
    static int buttonY = 110;
    static int buttonHeight = 28;
    static int iconY = 95;
    static int iconX = 145;
    static int iconRight = 195;
    static int labelY = 55;
    static int labelX = 90;
    static int offsetAm = 0;
    static int gapAn = 45;
    static int trackWidth = 300;
    static int offsetAp = -8;
    static int stateAq = 0;
    static int stateAr = 0;
    static int stateAs = 0;
    static int stateAt = 0;
    static int stateAu = 0;
    static int gapAv = 45;
    static int boxWidth = 252;
    static int boxRight = 220;
    static int stateAy = 0;
    static int stateAz = 0;
    static int cellA = 38;
    static int cellB = 112;
    static int cellC = 38;
    static int cellD = 170;
    static int cellE = 38;
    static int cellF = 226;
    static int cellG = 75;
    static int cellH = 46;
    static int cellI = 268;
    static int cellJ = 120;
    static int cellK = 150;
    static int stateAl = 0;
    static int stateAm = 0;
    static int stepN = 10;
    static int stepO = 10;
    static int stateAp = 0;
    static int stateAq2 = 0;
    static int stateAr2 = 0;
    static int stateAs2 = 0;
    static int stateAt2 = 0;
    static int stateAu2 = 0;
    static int stateAv = 0;
    static int stateAw = 0;
    static int stateAx = 0;
    static int stateAy2 = 0;
    static int stateAz2 = 0;
    static int stateBa = 0;
    static int stateBb = 0;
    static int stateBc = 0;
    static int stateBd = 0;
    static int spriteSpeed = 10;
    static int spriteHeight = 25;
    static int spriteWidth = 30;
    static int spriteFlapFrames = 0;
    static int gameOffsetAF = 0;
    static int gameOffsetAG = 0;
    static int offsetBh = 0;
    static int stateBj = 0;
    static int centerOffset = 70;
    static int stateBl = 0;
    static int offsetBm = 20;
    static int stateBn = 0;
    static int mapWidth = 926;
    static int mapHeight = 1159;
    static int stateBq = 0;
    static int stateBr = 0;
    static int stateBs = 0;
    static int stateBt = 0;
    static int stateBu = 0;
    static int stateBv = 0;
    static int stateBw = 0;
    static int stateBx = 0;
    /**
     * HudLayout copies keyBottom into hudOffsetS and keyRight into hudOffsetT, so with these
     * defaults they hold 36 and 9. Changing these fields after HudLayout is initialized leaves
     * those copies unchanged.
     */
    static int keyBottom = 36;
    static int keyRight = 9;
    static int keyStep = 4;
    static int stateBb2 = 0;
    static int stateBc2 = 0;
    static int stateBd2 = 0;
    static int offsetBe = -17;
    static int marginBf = 50;
    static int boxHeightBg = 220;
    static int sizeBh = 40;
    static int sizeBi = 40;
    static int sizeBj2 = 20;
    static int sizeBk = 20;
    /**
     * HudLayout copies these two values into hudOffsetD and hudOffsetE without changing them, so
     * with these defaults they are -5 and 36.
     */
    static int keyOffsetN = -5;
    static int keyOffsetO = 36;
    static int stateBl2 = 0;
    static int marginBm = 50;
    static int bottomBn = 240;
    static int boardWidth = 304;
    static int boardHeight = 220;
    static int marginBq = 70;
    static int stateBr2 = 0;
    static int sizeBs = 40;
    /**
     * HudLayout.hudOffsetAa is screenWidth minus this, e.g. 240 - 50 = 190 for a 240-wide canvas.
     */
    static int marginBt = 50;
    static int stateBu2 = 0;
    static int stateBv2 = 0;
    static int stateBz = 0;
    static int stateCa = 0;
    static int stateCb = 0;
    static int stateCc = 0;
    static int stateCd = 0;
    static int stateCe = 0;
    static int stateCf = 0;
    static int stateCg = 0;
    static int stateCh = 0;
    static int stateCi = 0;
    static int stateCj = 0;
    static int stateCk = 0;
    static int stateCl = 0;
    static int stateCm = 0;
    static int stateCn = 0;
    static int stateCo = 0;
    static int stateCp = 0;
    static int stateCq = 0;
    static int stateCr = 0;
    static int stateCs = 0;
    static int stateCt = 0;
    static int stateCu = 0;
    static int stateCv = 0;
    static int stateCw = 0;
    static int stateCx = 0;
    static int stateCy = 0;
    static int stateCz = 0;
    static int stateCa2 = 0;
    static int stateCb2 = 0;
    static int stateCc2 = 0;
    static int stateCd2 = 0;
    static int offsetCe = -5;
    static int stateCf2 = 0;
    static int stateCg2 = 0;
    static int stateCh2 = 0;
    static int stateCi2 = 0;
    static int offsetCj = -20;
    static int stateCk2 = 0;
    static int stateCl2 = 0;
    static int stateCm2 = 0;
    static int sizeCn = 70;
    static int sizeCo = 16;
    /**
     * ScreenSize copies musicFlag and vibrateFlag into musicEnabled and vibrateEnabled, which are
     * both true by default. Flipping either flag after ScreenSize is initialized does not change
     * its copy.
     */
    static boolean musicFlag = true;
    static boolean vibrateFlag = true;
    static int stateCp2 = 0;
    static int stateCq2 = 0;
    static int speedCr = 15;
    static int stateCs2 = 0;
    static int stateCt2 = 0;
    static int offsetCu = 20;

}
