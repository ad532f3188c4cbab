/**
 * Places the HUD 50 pixels above GameCanvas.hudAnchor.
 */
interface HudLayout {

    int hudTop = GameCanvas.hudAnchor - 50;

    // Screen layout read by the screens, for a 240 x 320 screen.

    /**
     * Screen titles are drawn centred at titleY + 10; the help title, at titleY + 45, stays
     * above its page title at y 70.
     */
    int titleY = 5;
    int TITLE_Y = 20;
    /** Centre line of a dialog box (the example in CinematicPlayer.updateFrame uses 100). */
    int MENU_TITLE_Y = 100;
    /** Menu lists are centred on PANEL_TOP + PANEL_HEIGHT / 2, the screen centre. */
    int PANEL_TOP = 60;
    int PANEL_HEIGHT = 200;
    /** A scrolling list label is clipped from x 11 to 229. */
    int LIST_WIDTH = 218;
    /** Message box text is centred on the screen and wrapped to TEXT_WIDTH - 20. */
    int TEXT_WIDTH = 220;
    /** Mirrors the effect icon's usual x 35 to the right edge. */
    int ICON_X = 205;
    /** Right edge of the "n/m" counter. */
    int counterX = 230;
    int promptY = 280;
    /** Five stars 25 pixels apart start at rankRowX - 50, so they centre on it. */
    int rankRowX = 120;
    int resultTextX = 40;
    int resultTitleX = 120;
    int statTipWidth = 200;

    /** View size given to TileLayer.init. */
    int LAYER_WIDTH = 240;
    int LAYER_HEIGHT = 320;
}
