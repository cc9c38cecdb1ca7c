/**
 * One cached resource: its index record and where its data is.
 */
final class RecordEntry {
    byte[] hash;
    String name;
    // record of the data in the store; -1 when there is none
    int recordId;
    int type;
    long lastAccess;
    // record of this entry in the index store
    int storeIndex;
    int size;
    boolean dirty;
    boolean loaded;
}
