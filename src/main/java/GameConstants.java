/*
 * Marker interface listed by the game canvas and the tile sound loader; it holds no members.
 */
interface GameConstants {
}
