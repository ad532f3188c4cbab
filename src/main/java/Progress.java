/*
 * The player's progress through the story, read from the save data.
 */
final class Progress {

    /**
     * True once every story level has been played. saveData[9] holds the index of the furthest
     * level reached and is raised only up to 10, the level before the last story level
     * (levelIds[11]), which is where the caller asks.
     */
    static boolean isGameComplete() {
        return CinematicPlayer.saveData[9] >= 10;
    }
}
