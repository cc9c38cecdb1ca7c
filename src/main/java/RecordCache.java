import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * An on disk cache for auxiliary data
 */
public final class RecordCache {

    private static String storeName;

    static int recordCount;
    static RecordEntry[] entries;

    static byte[] lastData;
    private static RecordEntry currentEntry;

    private static RecordStore store;
    private static RecordStore indexStore;

    static boolean storeFull;
    static boolean indexLoaded;
    static long totalSize;

    // -------------------

    static void open(String name) {
	// Make sure any dirty entry is written
	flushCurrent();

	currentEntry = null;
	lastData = null;
	
	if(name != null) {
	    storeName = name;
	}

	try {
	    // The indexStore contains the definitions of the chunks
	    // stored in the 'real' store named storeName
	    if(indexStore != null) {
		indexStore.closeRecordStore();
	    }

	    // The index store is always created if absent, so an empty index is normal on first run.
	    indexStore = RecordStore.openRecordStore(storeName + "i" , true);
	    
	    if(store != null) {
		store.closeRecordStore();
	    }
	    
	    // Opening without create first tells a fresh store from an existing one; only a fresh
	    // store gets the "__size" marker record.
	    try {
		store = RecordStore.openRecordStore(storeName, false);
	    }
	    catch(RecordStoreNotFoundException rsnf) {
		store = RecordStore.openRecordStore(storeName, true);
		RecordEntry e = new RecordEntry();
		// The marker keeps the space available at creation in lastAccess, with recordId -1, and is
		// read back into totalSize.
		e.lastAccess = store.getSizeAvailable();
		e.recordId = -1;
		e.name = "__size";
		byte[] data = serializeEntry(e);

		indexStore.addRecord(data, 0, data.length);
	    }
	    
	    // Number of elements
	    recordCount = indexStore.getNumRecords();
	    // Ten spare slots let addEntry append before it has to grow the array.
	    entries = new RecordEntry[recordCount + 10];

	    RecordEnumeration records = indexStore.enumerateRecords(null, null, false);

	    // If the indexStore was compromised in the meantime there
	    // are less entries available, this must be counted.
	    int j = 0;
	    
	    while(records.hasNextElement()) {
		int storeIndex = records.nextRecordId();
		ByteArrayInputStream bais = new ByteArrayInputStream(indexStore.getRecord(storeIndex));
		DataInputStream dis = new DataInputStream(bais);

		// j counts only live entries, so a skipped or marker record is overwritten by the next one
		// in the same slot.
		RecordEntry e = entries[j] = new RecordEntry();
		e.hash = new byte[16];
		dis.read(e.hash);
		// An all-zero hash is how serializeEntry stores a null hash, so it is read back as null.
		byte sum = 0;
		for(int i = 0; i < 16; i++) {
		    sum |= e.hash[i];
		}
		if(sum == 0) {
		    e.hash = null;
		}
		e.name = dis.readUTF();
		e.recordId = dis.readShort();
		e.type = dis.readShort();
		e.lastAccess = dis.readLong();
		e.storeIndex = storeIndex;
		if(e.recordId == -1 && e.name.equals("__size")) {
		    totalSize = e.lastAccess;
		    // The marker is no entry, so it is taken off the count.
		    recordCount--;
		}
		else {
		    // An index record whose data record is gone is deleted from the index and dropped from
		    // the count.
		    try {
			e.size = store.getRecordSize(e.recordId);
		    }
		    catch(RecordStoreException rse) {
			VmCanvas.log("Removing reference to '" + e.name +
			      "' since it does not exist.");
			indexStore.deleteRecord(storeIndex);
			recordCount--;
			continue;
		    }
		    e.dirty = false;
		    
		    VmCanvas.printDebug("Found " + e.name +
				 " (" + e.size + ") bytes");
		    j++;
		}
	    }

	    VmCanvas.log("Available in recordstore : " + 
		  (store.getSizeAvailable() / 1024) + "KB / " + (totalSize / 1024) + "KB");

	    // After the loop j must equal recordCount, since every record not kept has taken one off
	    // the count.
	    if(j != recordCount) {
		throw new RuntimeException("Record store count does not " +
					   "add up");
	    }
	}
	catch(RecordStoreException rse) {
	    throw new RuntimeException("Recordstore exception in init");
	}
	catch(IOException ioe) {
	    throw new RuntimeException("IOException in init");
	}
    }

    /*
     * Clear all data
     */
    public static void clearAll() {
	// Do we have a current entry?
	flushCurrent();
	currentEntry = null;
	// The list is taken before closing so that every store, index included, is deleted; open(null)
	// then rebuilds them under the last storeName.
	String[] stores = RecordStore.listRecordStores();

	try {
	    if(store != null) {
		store.closeRecordStore();
	    }
	    store = null;
	    if(indexStore != null) {
		indexStore.closeRecordStore();
	    }
	    indexStore = null;
	    for(int i = 0; i < stores.length; i++) {
		VmCanvas.log("Deleting " + stores[i]);
		RecordStore.deleteRecordStore(stores[i]);
	    }
	}
	catch(RecordStoreException rse) {
	    throw new RuntimeException("Recordstore exception in clearAll");
	}
	open(null);
    }
    
    /*
     * Two hashes are equal if they are non-null and contain the
     * same bytes.
     */
    private static boolean hashesEqual(byte[] one, byte[] two) {
	if(one == null || two == null) {
	    // Null never matches anything
	    return false;
	}

	// Both arrays must hold at least 16 bytes.
	for(int i = 0; i < 16; i++) {
	    if(one[i] != two[i]) {
		return false;
	    }
	}
	return true;
    }

    /**
     * Look up an item in the store. Look both at name and hash.
     */
    static int indexOf(String name, byte[] hash) {
	for(int i = 0; i < recordCount; i++) {
	    RecordEntry e = entries[i];
	    // A negative storeIndex marks an entry that never got an index record.
	    if(e.storeIndex < 0) {
		continue;
	    }
	    // Entries cleared by removeEntry keep their slot but match nothing.
	    if(e.hash == null && e.name == null) {
		continue;
	    }
	    // A hash match wins over a name match; the lowest index wins when several match.
	    if(hashesEqual(hash, e.hash)) {
		return i;
	    }
	    if(name != null && name.equals(e.name)) {
		return i;
	    }
	}
	return -1;
    }


    /*
     * Return the entry that matches this hash. Get the cached data.
     */
    public static byte[] loadResource(String name, byte[] hash) {
	// Make sure any dirty entry is written
	flushCurrent();

	// The current entry is served from memory, without a store read.
	if(currentEntry != null && hashesEqual(hash, currentEntry.hash)) {
	    // Use current entry; type 11 marks deflated data
	    if(currentEntry.type == 11) {
		return decompress(lastData);
	    }
	    else {
		return lastData;
	    }
	}
	
	int i = indexOf(name, hash);

	if(i >= 0) {
	    RecordEntry e = entries[i];
	    // An entry whose recordId is negative has no stored data.
	    if(e.recordId < 0) {
		return null;
	    }

	    // Mark the entry as recently used
	    saveEntry(e);
	    
	    byte[] data = readRecord(e.recordId);
	    if(data == null) {
		return null;
	    }
	    VmCanvas.log("Found resource " + name +
		  " type " + e.type +
		  ", "+data.length+"bytes");
	    // Uncompress if needed
	    if(e.type == 11) {
		data = decompress(data);
	    }
	    return data;
	}
	return null;
    }
    
    /**
     * Read the record in index idx in store
     */
    private static byte[] readRecord(int idx) {
	try {
	    return store.getRecord(idx);
	}
	catch(RecordStoreException rse) {
	    throw new RuntimeException();
	}
    }
    
    /*
     * Serialize an entry into byte array
     */
    private static byte[] serializeEntry(RecordEntry e) {
	ByteArrayOutputStream baos = new ByteArrayOutputStream();
	DataOutputStream dos = new DataOutputStream(baos);
	try {
	    if(e.hash == null) {
		// No hash - write an all-zero hash
		byte h[] = new byte[16];
		for(int i = 0; i < h.length; i++){ 
		    h[i] = 0x0; 
		}

		dos.write(h);
	    }
	    else {
		dos.write(e.hash);
	    }
	    dos.writeUTF(e.name);
	    dos.writeShort(e.recordId);
	    dos.writeShort(e.type);
	    dos.writeLong(e.lastAccess);
	}
	catch(IOException ioe) {
	    throw new RuntimeException();
	}

	return baos.toByteArray();
    }
    
    /**
     * Mark entry as touched
     */
    static void saveEntry(RecordEntry e) {
	e.lastAccess = System.currentTimeMillis();
	
	if(e.dirty) {
	    return;
	}
	
	e.dirty = true;
	if(e.storeIndex < 0) {
	    return;
	}

	byte[] data = serializeEntry(e);
	try {
	    indexStore.setRecord(e.storeIndex, data, 0, data.length);
	}
	catch(RecordStoreException rse) {
	    throw new RuntimeException();
	}
    }

    /*
     * Add entry to array
     */
    private static RecordEntry addEntry(RecordEntry e) throws RecordStoreFullException {
	// Grows by ten slots when full, copying the live entries.
	if(entries.length == recordCount) {
	    RecordEntry[] newEntries = new RecordEntry[recordCount + 10];
	    System.arraycopy(entries, 0, newEntries, 0, recordCount);
	    entries = newEntries;
	}
	
	e.dirty = true;
	e.lastAccess = System.currentTimeMillis();
	entries[recordCount++] = e;

	byte[] data = serializeEntry(e);
	try {
	    // The entry is in the array before the index write, so a full index store leaves it with
	    // storeIndex unchanged.
	    e.storeIndex = indexStore.addRecord(data, 0, data.length);
	}
	catch(RecordStoreFullException rse) {
	    
	    throw rse;
	}
	catch(RecordStoreException rse) {
	    throw new RuntimeException();
	}
	return e;
    }

    /**
     * Inflates the data, reading 512 bytes at a time; on an IOException the input comes back
     * unchanged.
     */
    private static final byte[] decompress(byte[] data) {
	InflateInputStream iis;
	ByteArrayInputStream bais = new ByteArrayInputStream(data);

	// Throws on an empty array, since data[0] is read.
	VmCanvas.log("Trying to uncompress [" + data[0] + "] " + data.length + "bytes");
	
	try {
	    iis = new InflateInputStream(bais);
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    byte[] buffer = new byte[512];
	    int l = 0;
	    while((l = iis.read(buffer)) >= 0) {
		baos.write(buffer, 0, l);
	    }
	    return baos.toByteArray();
	}
	catch(IOException ioe) {
	    // Uncompress failed - return the data as it is
	    VmCanvas.log("Failed to decompress resource");
	    return data;
	}
    }

    /**
     * Delete the record of an entry from the store and clear
     * the entry's hash and name
     */
    private static void removeEntry(int  idx) {
	RecordEntry e = entries[idx];

	VmCanvas.log("Removing " + e.name + " from recordstore");

	try {
	    // Only the data record is deleted, where there is one; the index record and the array slot
	    // remain, with name and hash null so lookups skip them, and recordId -1 as no data.
	    if(e.recordId >= 0) {
		store.deleteRecord(e.recordId);
	    }
	    e.recordId = -1;

	    e.hash = null;
	    e.name = null;
	    // Its data must not be written back by flushCurrent
	    if(e == currentEntry) {
		currentEntry = null;
	    }
	}
	catch(RecordStoreException rse) {
	    throw new RuntimeException();
	}		

	// Don't remove from index store.
    }

    /**
     * Evicts the least recently used entry that has a hash and is not dirty. Only entries with an
     * access time before now count. Returns false if none qualifies.
     */
    private static boolean evictOne() {
	// Find the least recently used entry that is not dirty
	int idx = -1;
	long lastRemovalCandidateTime = System.currentTimeMillis();

	for(int i = 0; i < recordCount; i++) {
	    RecordEntry e = entries[i];
	    if(e.hash != null && !e.dirty) {
		// This is okay. Remove this entry
		// if there is none older.
		if(e.lastAccess < lastRemovalCandidateTime) {
		    idx = i;
		    lastRemovalCandidateTime = e.lastAccess;
		}
	    }
	}

	if(idx >= 0) {
	    try {
		removeEntry(idx);
		System.gc();
		VmCanvas.log("Available: " + store.getSizeAvailable());
		return true;
	    }
	    catch(RecordStoreException rse) {
		throw new RuntimeException("Could not reopen recordstore");
	    }
	}
	else {
	    try {
		VmCanvas.log("Available: " + store.getSizeAvailable());
	    }
	    catch(RecordStoreNotOpenException x){
		throw new RuntimeException("Recordstore");
	    }
	    VmCanvas.log("Could not find a resource to remove");
	    return false;
	}
    }

    /**
     * Store indata in store. May be partial data if indata is so big that
     * no room can be made for it.
     */
    public static boolean store(String name, byte[] hash, int rawLength, 
				int type, byte[] indata) {
	// Make sure any dirty entry is written
	flushCurrent();

	if(indata == null) {
	    // With no data, a zeroed buffer of rawLength bytes is stored in its place.
	    lastData = new byte[rawLength];
	}
	else {
	    lastData = indata;
	}
	currentEntry = null;
	
	int i = indexOf(name, hash);

	if(i >= 0) {
	    // Update entry
	    currentEntry = entries[i];
	}
	else {
	    // Add entry
	    currentEntry = new RecordEntry();
	    currentEntry.storeIndex = -1;
	    currentEntry.recordId = -1;
	}
	currentEntry.name = name;
	currentEntry.hash = hash;
	currentEntry.type = type;
	currentEntry.size = rawLength;
	currentEntry.dirty = true;
	    
	boolean success = false;
	// On a full store, evicts one entry and retries until the write succeeds or nothing can be
	// evicted.
	while(!success) {
	    try {
		if(currentEntry.recordId >= 0) {
		    // Update entry, and its index record with the new name, hash and type
		    store.setRecord(currentEntry.recordId, lastData, 0, rawLength);
		    if(currentEntry.storeIndex >= 0) {
			byte[] data = serializeEntry(currentEntry);
			indexStore.setRecord(currentEntry.storeIndex, data, 0, data.length);
		    }
		}
		else {
		    currentEntry.recordId = store.addRecord(lastData, 0, rawLength);
		    addEntry(currentEntry);
		}

		success = true;
	    }
	    catch(RecordStoreFullException rse) {
		VmCanvas.log("Record store full when needing " + rawLength +
		      " bytes");

		// Once storeFull is set, later calls give up at the first full store without evicting.
		if(storeFull || !evictOne()) {
		    VmCanvas.log("Giving up");
		    storeFull = true;
		    // Resetting recordId keeps flushCurrent from writing to a record that was never made.
		    currentEntry.recordId = -1;
		    return false;
		}
		continue;
	    }
	    catch(RecordStoreException rse) {
		throw new RuntimeException("Recreate Record");
	    }
	}

	return true;
    }

    private static void flushCurrent() {
	boolean success = false;
	
	if(lastData == null || currentEntry == null) {
	    // Nothing to do
	    return;
	}

	if(currentEntry.recordId >= 0) {
	    // Retries until the write succeeds, evicting on a full store; gives up when nothing can be
	    // evicted.
	    while(!success) { 
		try {
		    store.setRecord(currentEntry.recordId, lastData, 0, lastData.length);
		    success = true;
		}
		catch(RecordStoreFullException rse) {
		    if(!evictOne()) {
			VmCanvas.log("Giving up");
			return;
		    }
		    continue;
		}
		catch(RecordStoreException rse) {
		    throw new RuntimeException();
		}
	    }
	}
    }

    public static void remove(String name, byte[] hash) {
	for(int i = 0; i < recordCount; i++) {
	    RecordEntry e = entries[i];
	    // With both arguments null every entry's record is deleted and the store is reopened.
	    if(name == null && hash == null) {
		removeEntry(i);
	    }
	    else if(hash != null && hashesEqual(hash, e.hash)) {
		// A hash match removes the entry only when no name is given.
		if(name == null) {
		    // Match on hash and name is unspecified
		    removeEntry(i);
		}
	    }
	    else if(name != null && name.equals(e.name)) {
		removeEntry(i);
	    }
	}

	if(name == null && hash == null) {
	    // Reopen the store
	    open(null);
	}
    }
}
