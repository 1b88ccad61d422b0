/** Entries of another version's data table; ArrayCounts counts them. */
final class GameData {
    static final int[] entries = {};
}
