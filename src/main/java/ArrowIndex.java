/*
 * Where the arrow pointing at an off-screen target is drawn, one position per direction, on a
 * 240 x 320 screen. The arrow points straight up or down while the target lies between x 20
 * and 220, and sideways while it lies between y 70 and 250; the other coordinate then follows
 * the target.
 */
interface ArrowIndex {

    int topY = 55;
    int bottomY = 265;
    int leftX = 10;
    int rightX = 230;
    int topLeftX = 10;
    int topLeftY = 55;
    int topRightX = 230;
    int topRightY = 55;
    int bottomLeftX = 10;
    int bottomLeftY = 265;
    int bottomRightX = 230;
    int bottomRightY = 265;
}
