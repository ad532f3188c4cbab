/*
 * Marker interface listed by the game canvas; it holds no members.
 */
interface Renderable {
}
