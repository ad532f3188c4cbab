/*
 * The entity templates of the system pack (/5 entry 10). The game stores the list it gets
 * (entityList) but never reads it, so the table keeps no templates and gives an empty list.
 */
final class EntityTable {

    static void load(byte[] data) {
    }

    static Actor[] getEntities() {
        return new Actor[0];
    }
}
