/**
 * Places the footer 64 pixels (44 + 20) above GameCanvas.footerAnchor.
 */
interface FooterLayout {
    int footerTop = GameCanvas.footerAnchor - 44 - 20;
}
