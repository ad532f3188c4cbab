/*
 * Marker interface listed by AudioManager; it holds no members.
 */
interface AudioControl {
}
