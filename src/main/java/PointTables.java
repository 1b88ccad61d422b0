/**
 * Lengths match in A/B, C/D, E/F and G/H; fields are implicitly static final.
 */
interface PointTables {
    int[] offsetsA = { -65, 75, -20, 158 };
    int[] offsetsB = { 0, 0, 18, 7 };
    int[] offsetsC = { -65, 75, 0, -20, 55 };
    int[] offsetsD = { 0, -15, 68, -35, 0 };
    int[] offsetsE = { -2, -75, 75, -75, -188, 75, 179 };
    int[] offsetsF = { 170, -25, -35, -15, 55, -52, 9 };
    int[] offsetsG = { 80, 115, 167 };
    int[] offsetsH = { 135, 275, 180 };
    int[] offsetsI = { 12, 27 };
}
