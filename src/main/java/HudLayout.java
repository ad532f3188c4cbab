/**
 * Places the HUD 50 pixels above Game.hudAnchor.
 */
interface HudLayout {

    int hudTop = Game.hudAnchor - 50;
}
