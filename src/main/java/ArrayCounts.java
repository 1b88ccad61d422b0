/**
 * Caches the length of GameData.entries, read once at initialization.
 */
interface ArrayCounts {

    int entryCount = GameData.entries.length;
}
