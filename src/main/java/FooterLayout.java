/**
 * Places the footer 64 pixels (44 + 20) above Game.footerAnchor.
 */
interface FooterLayout {
    int footerTop = Game.footerAnchor - 44 - 20;
}
