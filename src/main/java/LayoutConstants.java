/*
 * Fixed screen positions, camera offsets and view sizes of the game canvas, for a 240 x 320
 * screen. Camera values are 8.8 fixed point like the positions they are added to.
 */
interface LayoutConstants {

    int VIEW_WIDTH = 240;
    int VIEW_HEIGHT = 320;

    // Camera (CinematicPlayer.updateCamera).

    /** Keeps the followed player's feet 20 pixels below the middle of the view. */
    int CAMERA_Y_OFFSET = 20 << 8;
    int CAMERA_AIR_OFFSET = 60 << 8;
    int LOOK_AHEAD = 40 << 8;
    int EXIT_LOOK_AHEAD = 80 << 8;
    int EXIT_LOOK_AHEAD_ALT = 40 << 8;
    /** Easing of Actor.moveTo: the larger, the slower the camera closes in. */
    int CAMERA_EASE_NORMAL = 4;
    int CAMERA_EASE_SLOW = 8;
    int CAMERA_EASE_EXIT = 6;

    // HUD in play.

    /** The effect icon is otherwise placed at x 35, y 70. */
    int EFFECT_X = 35;
    int PORTRAIT_OFFSET_X = 90;
    /** Target names end at y 226 just above their bars, which end at x 150. */
    int BOSS_BAR_Y = 228;
    int GAUGE_Y = 228;
    /** drawGauge tells the enemy's gauge by x 10 and this y, so it equals GAUGE_Y. */
    int enemyRowY = 228;
    int WARNING_X = 120;

    // Menus. Menu art is centred on its origin, like the menus placed at the screen centre.

    int MENU_X = 120;
    int MENU_Y = 160;
    int menuX = 120;
    int menuY = 160;
    int gridX = 120;
    int gridY = 160;
    int optionsMenuY = 160;
    /** Centre of the option highlight bar, which spans x 98 to 223. */
    int MENU_TEXT_X = 160;
    /** Menu lists are centred on statusX + menuSpan / 2, the screen centre. */
    int statusX = 60;
    int menuSpan = 200;
    /** Menu titles, level with the other screens' titles at HudLayout.titleY + 10. */
    int textY = 30;

    // Gauges with a percentage label after them; a gauge is at most 140 pixels wide.

    int gaugeX = 40;
    int gaugeLabelX = 186;
    /** The options gauge is 103 pixels wide. */
    int progressBarX = 52;
    int progressTextX = 162;

    /** Credits scroll speed: 20 pixels a second, in 1/256 pixel per 1024 ms. */
    int scrollStep = 20 << 8;

    int tipTextX = 123;
    int tipWrapWidth = 190;

    /** Upgrade panel, drawn at (upgradePanelX + 5, upgradePanelY - 10). */
    int upgradePanelX = 85;
    int upgradePanelY = 50;
    /** The stats panel, whose rows lie 8 pixels below the upgrade panel's. */
    int panelX = 90;
    int panelY = 48;

    // Start-up and loading screens.

    int logoY = 160;
    /** Passed as the x of the loading artwork frame; centred like the cursor drawn over it. */
    int loadingArtY = 120;
    int spawnX = 120;
    int loadingTextY = 260;
    /** The comment at the loading bar gives a width of 120; the bar is centred. */
    int loadBarWidth = 120;
    int loadBarX = 60;
    int loadBarY = 280;
}
