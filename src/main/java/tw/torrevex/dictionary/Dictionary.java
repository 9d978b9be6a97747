/*
 * Serves Zhuyin lookups from read-only memory-mapped dictionary tables and a SQLite user database,
 * and records what is passed to learn in that database. Readers (lookup, associatedWith,
 * lookupReadings) call ensureOpen and then read the maps directly, putting the user's entries
 * ahead of the dictionary's. learn queues requests that this object's own thread drains in run
 * into user_word and the user_phrase tables, and commit polls a pending counter until they land. A
 * PhoneticIndex of user phrases is built on a daemon thread and patched or rebuilt after each
 * write or delete, under userPhraseLock. Writes and close share the lock monitor; opening and some
 * maintenance use the instance monitor, and every path that holds both takes lock first.
 */
package tw.torrevex.dictionary;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import tw.torrevex.core.Logger;
import tw.torrevex.core.db.Cursor;
import tw.torrevex.core.db.Database;
import tw.torrevex.core.db.Statement;
import com.ibm.icu.text.Transliterator;

/**
 * Dictionary.
 *
 * <pre>
 * 字典系統是由靜態字典啟用資供與動態的使用者資料庫組成。
 * 靜態字典使用 mmap(2) 存取
 * 。動態的使用者資料庫使用 SQLite3 存取，透過 3 個資料表儲存資料：
 *     * user_word: 儲存使用者自訂的單字。
 *     * user_phrase: 儲存使用者自訂的詞語。
 *     * user_phrase_2 ~ user_phrase_8: 儲存使用者自訂的 2 ~ 8 個字元的詞語。
 * </pre>
 */
public final class Dictionary extends Thread {
    private final Logger logger;

    /**
     * Supplies the logger, the data directory and the user database. A repeated create swaps in a
     * new provider without reopening anything.
     */
    private DictionaryProvider provider;

    /**
     * Supplies the time grid stamped on each write and the where clause that matches a phrase's
     * slots. It must be set before any write, because addUserWord and addUserPhrase call it before
     * any other check.
     */
    private WordComposer clock;
    /**
     * phrasesIdx holds an int count and then one 4-byte phrases.tab record offset per entry,
     * sorted by readings; phrases wraps phrasesTab to compare readings and read text at those
     * offsets.
     */
    private MappedByteBuffer phrasesTab, phrasesIdx;
    private PhraseFile phrases = PhraseFile.EMPTY;
    /**
     * phrasesSugIdx has a 10-byte header with its entry count at byte 6, then 10-byte entries: int
     * key at +0, int phrases_sug.tab record offset at +4, short reading at +8.
     */
    private MappedByteBuffer phrasesSugTab, phrasesSugIdx;
    private PhraseFile suggestions = PhraseFile.EMPTY;
    /**
     * Entry count of phrasesSugIdx, checked against the file size when it is opened and reset to 0
     * by close, so findSugEntry searches nothing after close.
     */
    private int sugCount;
    /**
     * words.tab is an int count followed by 10-byte entries: int at +0 with the code point in its
     * low 24 bits and a flag bit, short reading at +4, float weight at +6. words.idx lists entry
     * numbers sorted by reading.
     */
    private MappedByteBuffer wordsTab, wordsIdx;
    private BigramTable bigramTable;
    /**
     * Held by every user-database writer and by close, so a write and a close never interleave.
     */
    private final Object lock = new Object();

    /**
     * Null until openDatabase succeeds and again after close; ensureOpen reopens while it is null.
     */
    private Database userDb;
    private final StringBuilder phraseBuffer = new StringBuilder(128),
            keyBuffer = new StringBuilder(94), outputBuffer = new StringBuilder();
    private final List<Integer> pendingCodes = new ArrayList<Integer>();
    /**
     * Compiled lazily, one per table, and reused with clearBindings. They belong to the current
     * userDb, so openDatabase and closeStatements drop them and they are recompiled against the
     * next database.
     */
    private Statement insertUserPhrase, insertUserPhrase2, insertUserPhrase3,
            insertUserPhrase4, insertUserPhrase5, insertUserPhrase6,
            insertUserPhrase7, insertUserPhrase8;

    private Statement updateUserPhrase, updateUserPhrase2, updateUserPhrase3,
            updateUserPhrase4, updateUserPhrase5, updateUserPhrase6,
            updateUserPhrase7, updateUserPhrase8;

    /**
     * Filled by learn and drained only by run, one request at a time.
     */
    private final BlockingQueue<UserPhraseRequest> requestQueue = new LinkedBlockingQueue<UserPhraseRequest>();
    /**
     * Maps the head string of a five-character phrase to the requests seen for it; while it is
     * null, addUserPhrase skips that bookkeeping.
     */
    private Map<String, List<UserPhraseRequest>> headCache;

    private DictionaryConfig config;
    private volatile DictionaryState state = DictionaryState.IDLE;

    private BitSet dirtyBits;
    /**
     * Index of all user phrases, or null while it is not loaded; read and written only under
     * userPhraseLock.
     */
    private PhoneticIndex userPhraseCache;
    /**
     * The loader started last; a finished load is installed only while it is still this task, so
     * an older load cannot overwrite a newer one.
     */
    private java.util.concurrent.FutureTask<PhoneticIndex> pendingLoad;

    // Guards userPhraseCache and pendingLoad.
    private final Object userPhraseLock = new Object();

    /**
     * Incremented each time the user phrase cache is invalidated or patched.
     */
    private volatile int generation;
    private int lastGrid = -1;

    private final CacheCallback cacheCallback = new CacheCallback(this);

    private final SyncCallback syncCallback = new SyncCallback(this);

    private final FlushCallback flushCallback = new FlushCallback(this);

    private final AtomicBoolean initialized = new AtomicBoolean();

    /**
     * Column names for a phrase table of N characters: phrase, then the four symbol columns i, m,
     * v, s for each character, then type.
     */
    private static final String[] schema4 = { "phrase", "i1", "m1", "v1",
            "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4",
            "v4", "s4", "type" };

    private static final String[] schema5 = { "phrase", "i1", "m1", "v1",
            "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4",
            "v4", "s4", "i5", "m5", "v5", "s5", "type" };

    private static final String[] schema6 = { "phrase", "i1", "m1", "v1",
            "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4",
            "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6",
            "type" };

    private static final String[] schema7 = { "phrase", "i1", "m1", "v1",
            "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4",
            "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "i7",
            "m7", "v7", "s7", "type" };

    private static final String[] schema8 = { "phrase", "i1", "m1", "v1",
            "s1", "i2", "m2", "v2", "s2", "i3", "m3", "v3", "s3", "i4", "m4",
            "v4", "s4", "i5", "m5", "v5", "s5", "i6", "m6", "v6", "s6", "i7",
            "m7", "v7", "s7", "i8", "m8", "v8", "s8", "type" };

    /**
     * When false, the constructor does not start the worker thread, so queued requests wait until
     * the thread is started some other way.
     */
    public static boolean autoStart = true;

    public static Dictionary instance;

    /**
     * Reached only through create, which holds the class monitor. The worker may already be
     * running by the time instance is assigned.
     */
    private Dictionary(DictionaryConfig config, DictionaryProvider provider) {
        this.config = config;
        this.provider = provider;
        logger = provider.getLogger();
        logger.info("Dictionary", "Create Dictionary");

        if (autoStart) {
            setName("Dictionary");
            setPriority(Thread.MIN_PRIORITY);
            start();
        }

        logger.info("Dictionary", "Clear user phrase cache");
        headCache = null;
        instance = this;
    }

    /**
     * Returns the single instance. A later call only swaps config and provider; mapped files and
     * the open database stay as they are until the next close and ensureOpen.
     */
    public static synchronized Dictionary create(
            DictionaryConfig config, DictionaryProvider provider) {
        if (instance == null) {
            instance = new Dictionary(config, provider);
        } else {
            instance.config = config;
            instance.provider = provider;
        }

        return instance;
    }

    /**
     * Runs under lock when reached from close. Statements are closed before the database is
     * released, because each one was compiled against it.
     */
    private void closeStatements() {
        invalidateUserPhraseCache();
        if (insertUserPhrase != null) {
            insertUserPhrase.close();
            insertUserPhrase = null;
        }
        if (insertUserPhrase2 != null) {
            insertUserPhrase2.close();
            insertUserPhrase2 = null;
        }
        if (insertUserPhrase3 != null) {
            insertUserPhrase3.close();
            insertUserPhrase3 = null;
        }
        if (insertUserPhrase4 != null) {
            insertUserPhrase4.close();
            insertUserPhrase4 = null;
        }
        if (insertUserPhrase5 != null) {
            insertUserPhrase5.close();
            insertUserPhrase5 = null;
        }
        if (insertUserPhrase6 != null) {
            insertUserPhrase6.close();
            insertUserPhrase6 = null;
        }
        if (insertUserPhrase7 != null) {
            insertUserPhrase7.close();
            insertUserPhrase7 = null;
        }
        if (insertUserPhrase8 != null) {
            insertUserPhrase8.close();
            insertUserPhrase8 = null;
        }

        if (updateUserPhrase != null) {
            updateUserPhrase.close();
            updateUserPhrase = null;
        }
        if (updateUserPhrase2 != null) {
            updateUserPhrase2.close();
            updateUserPhrase2 = null;
        }
        if (updateUserPhrase3 != null) {
            updateUserPhrase3.close();
            updateUserPhrase3 = null;
        }
        if (updateUserPhrase4 != null) {
            updateUserPhrase4.close();
            updateUserPhrase4 = null;
        }
        if (updateUserPhrase5 != null) {
            updateUserPhrase5.close();
            updateUserPhrase5 = null;
        }
        if (updateUserPhrase6 != null) {
            updateUserPhrase6.close();
            updateUserPhrase6 = null;
        }
        if (updateUserPhrase7 != null) {
            updateUserPhrase7.close();
            updateUserPhrase7 = null;
        }
        if (updateUserPhrase8 != null) {
            updateUserPhrase8.close();
            updateUserPhrase8 = null;
        }

        // The database is released through the provider that handed it out; clearing userDb makes
        // ensureOpen reopen on its next call.
        if (userDb != null) {
            provider.close();
            userDb = null;
        }
    }

    /**
     * The mapping stays valid after the channel and file are closed by try-with-resources, as
     * FileChannel.map provides. Every multi-byte read from these tables is little-endian because
     * of the order set here.
     */
    private static MappedByteBuffer mapFile(File file) throws IOException {
        try (RandomAccessFile raFile = new RandomAccessFile(file, "r");
             FileChannel fc = raFile.getChannel()) {
            MappedByteBuffer m = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc
                    .size());
            m.order(ByteOrder.LITTLE_ENDIAN);
            return m;
        }
    }

    /**
     * Open dictionary files.
     *
     * @param directory the directory holding the dictionary files
     */
    private synchronized void openDatabase(File directory) {
        // Maps every table and then opens the user database. A failure part-way is logged and
        // swallowed; maps set before it stay set, and because ensureOpen checks wordsIdx and
        // userDb, a later call reruns the whole open.
        try {
            logger.info("Dictionary", "Dictionary.open()");

            phrasesTab = mapFile(new File(directory, "phrases.tab"));
            phrases = PhraseFile.open(phrasesTab);
            phrasesIdx = mapFile(new File(directory, "phrases.idx"));

            phrasesSugTab = mapFile(new File(directory, "phrases_sug.tab"));
            suggestions = PhraseFile.open(phrasesSugTab);
            phrasesSugIdx = mapFile(new File(directory, "phrases_sug.idx"));
            // Entry count at offset 6; a 10-byte header followed by 10-byte entries.
            int sugEntries = phrasesSugIdx.getInt(6);
            // The file size must match the count exactly; for example, 3 entries need 10 + 30 = 40
            // bytes. A negative count or a short or padded file fails here instead of making
            // findSugEntry read past the end.
            if (sugEntries < 0 || 10L + 10L * sugEntries != phrasesSugIdx.limit()) {
                throw new IllegalStateException("phrases_sug.idx: " + sugEntries
                        + " entries in " + phrasesSugIdx.limit() + " bytes");
            }
            sugCount = sugEntries;

            wordsTab = mapFile(new File(directory, "words.tab"));
            wordsIdx = mapFile(new File(directory, "words.idx"));

            bigramTable = openBigram(new File(directory, "bigram.tab"));

            // open() runs before getDatabase(), so whatever it sets up is in place when the user
            // database is handed out.
            provider.open();
            userDb = provider.getDatabase();

            // Runs after userDb is set, so the background loader reads the database just opened.
            invalidateUserPhraseCache();

        } catch (Exception e) {
            logger.error("Dictionary", "Open database failed.", e);
        } finally {
            // Cleared whether or not the open succeeded, so no statement compiled against an
            // earlier database is reused.
            insertUserPhrase = null;
            insertUserPhrase2 = null;
            insertUserPhrase3 = null;
            insertUserPhrase4 = null;
            insertUserPhrase5 = null;
            insertUserPhrase6 = null;
            insertUserPhrase7 = null;
            insertUserPhrase8 = null;

            updateUserPhrase = null;
            updateUserPhrase2 = null;
            updateUserPhrase3 = null;
            updateUserPhrase4 = null;
            updateUserPhrase5 = null;
            updateUserPhrase6 = null;
            updateUserPhrase7 = null;
            updateUserPhrase8 = null;
        }
    }

    /**
     * Opens the 猜想詞 bigram table if present. Absence is normal (no 猜想詞);
     * a file this version doesn't read is tolerated with a warning. Never throws.
     */
    private BigramTable openBigram(File file) {
        // A missing file means no bigram table and is not an error; a mapping or parsing failure
        // is logged and also yields null.
        if (!file.isFile())
            return null;
        try {
            BigramTable table = BigramTable.open(mapFile(file));
            if (table == null)
                logger.warning("Dictionary",
                        file + " is not a bigram table this version reads; 猜想詞 goes without it");
            return table;
        } catch (Exception e) {
            logger.error("Dictionary",
                    "Cannot open " + file + "; 猜想詞 goes without it", e);
            return null;
        }
    }

    public final void setClock(WordComposer clock) {
        this.clock = clock;
    }

    /**
     * Opens only when words.idx or the user database is missing; other maps are not checked, so a
     * partial earlier open counts as open once both of these are set.
     */
    public final synchronized void ensureOpen() {
        if (wordsIdx == null || userDb == null) {
            openDatabase(provider.getDataDirectory());
        }
    }

    /**
     * Resets the tables to empty or null, so readers that call ensureOpen afterwards remap the
     * files. Every error is swallowed.
     */
    public final void close() {
        try {
            // Taken under the lock the writers hold, so no write is cut off mid-way.
            synchronized (lock) {
                phrasesTab = null;
                phrases = PhraseFile.EMPTY;
                phrasesIdx = null;
                phrasesSugTab = null;
                suggestions = PhraseFile.EMPTY;
                phrasesSugIdx = null;
                sugCount = 0;
                wordsTab = null;
                wordsIdx = null;
                bigramTable = null;

                // Nested inside lock, the same order writers use when they call ensureOpen while
                // holding lock.
                synchronized (this) {
                    dirtyBits = null;
                }
                closeStatements();
                logger.debug("Dictionary", "Dictionary.close() finished.");
            }
        } catch (Exception e) {
            // Discard errors.
        }
    }

    /**
     * Unpacks a reading short: bits 9 and up hold the initial, bits 7 to 8 the medial, bits 3 to 6
     * the final and bits 0 to 2 the tone, each 1-based with 0 meaning absent. For example, 521
     * gives initial 1, medial 0, final 1 and tone 1, so the result is chars 0x3105 and 0x311A with
     * no tone mark.
     */
    static CharSequence toZhuyin(short value) {
        StringBuilder s = new StringBuilder(4);
        int i = (value >> 9);
        // Each part is added to the first code of its group in the Unicode Bopomofo block; 0x3105
        // starts that block.
        if (i != 0)
            s.append((char) (0x3105 + (i - 1)));

        i = (value >> 7) & 3;
        if (i != 0)
            s.append((char) (0x3127 + (i - 1)));

        i = (value >> 3) & 15;
        if (i != 0)
            s.append((char) (0x311A + (i - 1)));

        i = (value & 7);
        // Tone 1, tone 0, and values 6 and 7 append nothing; only 2 to 5 add a spacing tone mark.
        switch (i) {
            case 2:
                s.append((char) (0x2ca));
                break;
            case 3:
                s.append((char) (0x2c7));
                break;

            case 4:
                s.append((char) (0x2cb));
                break;

            case 5:
                s.append((char) (0x2d9));
                break;
        }
        return s;
    }

    /**
     * Returns the offset in words.tab of the Nth entry in it (each entry is 10
     * bytes, behind a 4-byte entry count).
     */
    public static int entryOffset(int i) {
        // Example: entry 3 starts at 4 + 30 = 34.
        return 4 + (i * 10);
    }

    /** The word at {@code offset}, as a String. */
    public final String phraseAt(int offset) {
        // The flag bit 0x10000000 and everything above bit 23 are masked off, leaving just the
        // code point.
        int codePoint = wordsTab.getInt(offset) & 0x00FFFFFF;
        return new String(Character.toChars(codePoint));
    }

    private boolean hasUserFlag(int offset) {
        return (wordsTab.getInt(offset) & 0x10000000) != 0;
    }

    /** The weight of the entry at {@code offset}, from words.tab. */
    private float weightAt(int offset) {
        return wordsTab.getFloat(offset + 6);
    }

    /**
     * Binary-searches {@code phrases_sug.idx} for {@code key}; returns the
     * entry's offset, or -1 if it is not there.
     */
    private int findSugEntry(int key) {
        // Requires the idx entries to be sorted ascending by signed int key. The returned value is
        // a byte offset, not an index: a match at mid 2 returns 10 + 20 = 30.
        if (phrasesSugIdx != null) {
            int low = 0;
            int high = sugCount - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                int offset = 10 + mid * 10;
                int entryKey = phrasesSugIdx.getInt(offset);
                if (entryKey < key) {
                    low = mid + 1;
                } else if (entryKey > key) {
                    high = mid - 1;
                } else {
                    return offset;
                }
            }
        }
        return -1;
    }

    /**
     * Returns a bopomofo reading for each code in {@code codePoints}.
     * The reading is first looked up in {@code phrases_sug.idx}; codes without
     * one there fall back to the best matching entry of a linear scan over
     * {@code words.tab}.
     */
    public final Map<Integer, String> lookupReadings(Set<Integer> codePoints) {
        // Codes with neither a suggestion reading nor a words.tab entry are absent from the map.
        // An empty set, or words.tab not open after ensureOpen, gives an empty map.
        Map<Integer, String> result = new HashMap<Integer, String>();

        ensureOpen();

        if (wordsTab == null || codePoints.isEmpty()) {
            return result;
        }

        for (Integer codePoint : codePoints) {
            int idx = findSugEntry(codePoint);
            String bopomofo = null;
            if (idx != -1) {
                // A reading of 0 counts as none, so that code point falls through to the words.tab
                // pass.
                short sugCode = phrasesSugIdx.getShort(idx + 8);
                if (sugCode != 0) {
                    bopomofo = toZhuyin(sugCode).toString();
                }
            }
            if (bopomofo != null) {
                result.put(codePoint, bopomofo);
            }
        }

        // Keys are code points from words.tab; a code point already found in phrases_sug.idx is
        // skipped, so the second pass only fills gaps.
        Map<Integer, Integer> bestByCodePoint = new HashMap<Integer, Integer>();
        // Linear over every entry in words.tab, so the cost grows with the table, not with the
        // size of the request.
        int count = wordsTab.getInt(0);
        for (int i = 0, offset = 4; i < count; i++, offset += 10) {
            int codePoint = wordsTab.getInt(offset) & 0x00FFFFFF;
            if (!codePoints.contains(codePoint) || result.containsKey(codePoint)) {
                continue;
            }

            Integer best = bestByCodePoint.get(codePoint);
            boolean better;
            if (best == null) {
                better = true;
            } else {
                // Entries without the flag win; within the same flag status,
                // higher weight wins.
                boolean userUpdated = hasUserFlag(offset);
                boolean bestIsUser = hasUserFlag(best);
                // Example: an unflagged entry with weight 0.2 beats a flagged one with weight 0.9;
                // between two unflagged entries weighing 0.2 and 0.5, the 0.5 one wins.
                better = (userUpdated != bestIsUser) ? !userUpdated
                        : (weightAt(offset) > weightAt(best));
            }
            if (better) {
                bestByCodePoint.put(codePoint, offset);
            }
        }

        // One zhuyin code per code point, read straight out of the word record we already hold.
        for (Map.Entry<Integer, Integer> entry : bestByCodePoint.entrySet()) {
            result.put(entry.getKey(), toZhuyin(wordsTab.getShort(entry.getValue() + 4))
                    .toString());
        }

        return result;
    }

    /**
     * Returns -1 when the user database cannot be opened or the query throws.
     */
    public final synchronized int getMaxTimeGrid() {
        try {
            ensureOpen();
            if (userDb != null) {
                return queryMaxTimeGrid(userDb);
            }
        } catch (Exception e) {
            logger.info("Dictionary", "getMaxTimeGrid failed.", e);
        }
        return -1;
    }

    // Single aggregated query: max time_grid across all user tables in one round-trip.
    private static int queryMaxTimeGrid(Database db) {
        // Each ifnull turns an empty table's NULL maximum into 0, so one empty table cannot make
        // the outer max NULL.
        Cursor cursor = db.rawQuery(
                "select max("
                        + "(select ifnull(max(time_grid),0) from user_word),"
                        + "(select ifnull(max(time_grid),0) from user_phrase_2),"
                        + "(select ifnull(max(time_grid),0) from user_phrase_3),"
                        + "(select ifnull(max(time_grid),0) from user_phrase_4),"
                        + "(select ifnull(max(time_grid),0) from user_phrase_5),"
                        + "(select ifnull(max(time_grid),0) from user_phrase_6),"
                        + "(select ifnull(max(time_grid),0) from user_phrase_7),"
                        + "(select ifnull(max(time_grid),0) from user_phrase_8),"
                        + "(select ifnull(max(time_grid),0) from user_phrase)"
                        + ")",
                null);
        try {
            // No row reads as 0.
            return (cursor.moveToFirst() && !cursor.isAfterLast())
                    ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /**
     * Catches and logs its own failures and rolls back. An empty or null word, or one that is a
     * single bopomofo symbol, writes nothing.
     */
    private void addUserWord(CharSequence word, char[] symbols) {
        // The time grid is read before taking the lock, so it reflects when the call arrived, not
        // when the lock was obtained.
        int timeGrid = clock.getTimeGrid();
        synchronized (lock) {
            if (word == null || word.length() == 0) {
                return;
            }

            ensureOpen();
            if (userDb == null || WordComposer.isSingleBopomofo(word)) {
                return;
            }

            // Build the icmcvwsn key for the user_word lookup, skipping
            // wildcards and empty slots.
            StringBuilder readingKey = new StringBuilder(5);
            // Example: symbols {'ㄅ','*','ㄚ','\0'} give the key "ㄅㄚ"; the trim below then drops
            // leading and trailing spaces.
            for (char c : symbols) {
                if (c != '*' && c != '\0') {
                    readingKey.append(c);
                }
            }

            Cursor cursor = null;
            boolean txStarted = false;
            boolean txCommitted = false;
            try {
                // IMMEDIATE takes the write lock before the existence check, so no other
                // connection can insert the same row between the check and the write below.
                userDb.execSQL("BEGIN IMMEDIATE");
                txStarted = true;
                cursor = userDb
                        .query(
                                "user_word",
                                new String[] { "word" },
                                "word=? AND icmcvwsn=?",
                                new String[] { word.toString(),
                                        readingKey.toString().trim() }, null, null, null);
                boolean exists = cursor.moveToFirst() && !cursor.isAfterLast();

                if (exists) {
                    // This update matches on word alone, so it bumps every user_word row for that
                    // word, whatever its reading.
                    userDb
                            .execSQL(
                                    "UPDATE user_word SET usage_cnt=usage_cnt+1,time_grid=? WHERE word=?",
                                    new Object[] { timeGrid, word });
                } else {
                    // The four values are bound in this order: word, reading key, time grid and a
                    // usage count of 1.
                    userDb
                            .execSQL(
                                    "INSERT INTO user_word VALUES (?,?,?,?)",
                                    new Object[] { word,
                                            readingKey.toString().trim(),
                                            timeGrid, 1 });
                }
                // Reached only when both the check and the write succeeded; any exception leaves
                // it false and the finally block rolls back.
                txCommitted = true;
            } catch (Exception e) {
                logger.error("Dictionary", "addUserWord() failed", e);
            } finally {
                if (cursor != null) cursor.close();
                // COMMIT or ROLLBACK runs only when BEGIN succeeded, so a failed BEGIN never ends
                // a transaction it did not start.
                if (txStarted) {
                    try {
                        userDb.execSQL(txCommitted ? "COMMIT" : "ROLLBACK");
                    } catch (Exception ignore) {
                    }
                }
            }
        }
    }

    private static Statement createUpdateStatement(
            Database db, String phraseDbTable) {
        StringBuilder sb = new StringBuilder();
        sb.append("UPDATE ").append(phraseDbTable).append(
                " SET usage_cnt=usage_cnt+1,time_grid=?,type=? WHERE phrase=?");
        return db.compileStatement(sb.toString());
    }

    /**
     * Adds 3 leading placeholders, 4 per character and 1 for type. For length 2 that is 3 + 8 + 1
     * = 12 placeholders.
     */
    private static Statement createInsertStatement(
            Database db, String phraseDbTable, int length) {
        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ").append(phraseDbTable).append(
                " VALUES (?,?,?");
        int size = length * 4;
        for (int i = 0; i < size; i++) {
            sb.append(",?");
        }
        sb.append(",?)");
        return db.compileStatement(sb.toString());
    }

    /**
     * Never returns. A failure in one request is logged and the loop goes on to the next.
     */
    @Override
    public final void run() {
        while (true) {
            try {
                UserPhraseRequest request = requestQueue.take();
                if (request.slots == null) {
                    // A request without slots carries the current time grid.
                    snapTimeGrids(request.phrase);
                } else {
                    // Pauses before each write; time-grid requests are not delayed.
                    Thread.sleep(168);

                    // Single characters go to user_word, longer phrases to the phrase tables.
                    if (CodePoints.countCodePoints(request.phrase) == 1) {
                        addUserWord(request.phrase, request.slots[0]);
                    } else {
                        addUserPhrase(request.phrase, request.slots, ""
                                + request.type);
                    }
                    // Only requests with slots are counted, matching the increment in learn.
                    pendingWrites.decrementAndGet();
                }
            } catch (Exception e) {
                logger.error("Dictionary", e.getMessage(), e);
                // The failed request was already taken, so the count is reset to what is still
                // queued. For example, 3 pending with one failing leaves 2 in the queue, and the
                // count becomes 2, so commit is not kept waiting on the failed one.
                pendingWrites.set(requestQueue.size());
            }
        }
    }

    /**
     * Writes to the per-length table and to user_phrase in one transaction, then patches the user
     * phrase cache. Errors propagate after rollback and skip the cache patch. Phrases longer than
     * 8 code points, or no database, are ignored.
     */
    public final void addUserPhrase(CharSequence phrase, char[][] slots,
            String type) {
        int timeGrid = clock.getTimeGrid();
        synchronized (lock) {
            Cursor cur = null;
            boolean txStarted = false;
            boolean txCommitted = false;
            try {
                ensureOpen();
                int charactersCount;
                // The count is assigned only when userDb is not null, because || short-circuits.
                if (userDb == null
                        || (charactersCount = CodePoints.countCodePoints(phrase)) > 8) {
                    return;
                }
                userDb.execSQL("BEGIN IMMEDIATE");
                txStarted = true;
                String dbTable = "user_phrase_" + charactersCount;

                // 是否已經存在。
                cur = userDb
                        .query(dbTable, new String[] { "phrase" },
                                clock.buildUserPhraseWhereClause(slots),
                                new String[] { phrase.toString() }, null, null, null);
                // The where clause built from the slots takes the phrase text as its sole bound
                // argument.
                boolean existsInLengthTable = cur.moveToFirst() && !cur.isAfterLast();
                cur.close();
                cur = null;

                cur = userDb
                        .query("user_phrase", new String[] { "phrase" },
                                "phrase=?", new String[] { phrase.toString() },
                                null, null, null);
                boolean existsInUserPhrase = cur.moveToFirst() && !cur.isAfterLast();
                cur.close();
                cur = null;

                if (existsInLengthTable) {
                    Statement updateStat = null;
                    // Only lengths 2 to 8 have statements; run sends single characters to
                    // addUserWord instead.
                    switch (charactersCount) {
                        case 2:
                            if (updateUserPhrase2 == null) {
                                updateUserPhrase2 = createUpdateStatement(
                                        userDb, dbTable);
                            } else {
                                updateUserPhrase2.clearBindings();
                            }
                            updateStat = updateUserPhrase2;
                            break;
                        case 3:
                            if (updateUserPhrase3 == null) {
                                updateUserPhrase3 = createUpdateStatement(
                                        userDb, dbTable);
                            } else {
                                updateUserPhrase3.clearBindings();
                            }
                            updateStat = updateUserPhrase3;
                            break;
                        case 4:
                            if (updateUserPhrase4 == null) {
                                updateUserPhrase4 = createUpdateStatement(
                                        userDb, dbTable);
                            } else {
                                updateUserPhrase4.clearBindings();
                            }
                            updateStat = updateUserPhrase4;
                            break;
                        case 5:
                            if (updateUserPhrase5 == null) {
                                updateUserPhrase5 = createUpdateStatement(
                                        userDb, dbTable);
                            } else {
                                updateUserPhrase5.clearBindings();
                            }
                            updateStat = updateUserPhrase5;
                            break;
                        case 6:
                            if (updateUserPhrase6 == null) {
                                updateUserPhrase6 = createUpdateStatement(
                                        userDb, dbTable);
                            } else {
                                updateUserPhrase6.clearBindings();
                            }
                            updateStat = updateUserPhrase6;
                            break;
                        case 7:
                            if (updateUserPhrase7 == null) {
                                updateUserPhrase7 = createUpdateStatement(
                                        userDb, dbTable);
                            } else {
                                updateUserPhrase7.clearBindings();
                            }
                            updateStat = updateUserPhrase7;
                            break;
                        case 8:
                            if (updateUserPhrase8 == null) {
                                updateUserPhrase8 = createUpdateStatement(
                                        userDb, dbTable);
                            } else {
                                updateUserPhrase8.clearBindings();
                            }
                            updateStat = updateUserPhrase8;
                            break;
                    }
                    if (updateStat != null) {
                        updateStat.bindLong(1, timeGrid);
                        updateStat.bindString(2, type);
                        updateStat.bindString(3, phrase.toString());
                        updateStat.execute();
                    }
                } else {

                    // Both bounds together admit only five-character phrases of type U or C.
                    if (headCache != null && charactersCount >= 5
                            && charactersCount <= 5
                            && (type.equals("U") || type.equals("C"))) {
                        StringBuilder head = new StringBuilder(charactersCount);
                        char c1, c2, c3;
                        // Each character's head is its first usable symbol among the first three
                        // slots, skipping '*' and '\0'; a character with none of these adds
                        // nothing to the head.
                        for (int i = 0; i < charactersCount; i++) {
                            c1 = slots[i][0];
                            c2 = slots[i][1];
                            c3 = slots[i][2];
                            if (c1 != '*' && c1 != '\0') {
                                head.append(c1);
                            } else if (c2 != '*' && c2 != '\0') {
                                head.append(c2);
                            } else if (c3 != '*' && c3 != '\0') {
                                head.append(c3);
                            }
                        }
                        String headString = head.toString();
                        List<UserPhraseRequest> list = headCache
                                .get(headString);
                        if (list == null) {
                            list = new ArrayList<UserPhraseRequest>();
                            headCache.put(headString, list);
                        }
                        UserPhraseRequest request = new UserPhraseRequest(phrase
                                .toString(), slots, type.charAt(0));
                        list.add(request);
                        logger.info("Dictionary", "Add user phrase to cache: head="
                                + headString + ", phrase=" + request);
                    }

                    Statement insertStat = null;
                    switch (charactersCount) {
                        case 2:
                            if (insertUserPhrase2 == null) {
                                insertUserPhrase2 = createInsertStatement(
                                        userDb, dbTable, charactersCount);
                            } else {
                                insertUserPhrase2.clearBindings();
                            }
                            insertStat = insertUserPhrase2;
                            break;
                        case 3:
                            if (insertUserPhrase3 == null) {
                                insertUserPhrase3 = createInsertStatement(
                                        userDb, dbTable, charactersCount);
                            } else {
                                insertUserPhrase3.clearBindings();
                            }
                            insertStat = insertUserPhrase3;
                            break;
                        case 4:
                            if (insertUserPhrase4 == null) {
                                insertUserPhrase4 = createInsertStatement(
                                        userDb, dbTable, charactersCount);
                            } else {
                                insertUserPhrase4.clearBindings();
                            }
                            insertStat = insertUserPhrase4;
                            break;
                        case 5:
                            if (insertUserPhrase5 == null) {
                                insertUserPhrase5 = createInsertStatement(
                                        userDb, dbTable, charactersCount);
                            } else {
                                insertUserPhrase5.clearBindings();
                            }
                            insertStat = insertUserPhrase5;
                            break;
                        case 6:
                            if (insertUserPhrase6 == null) {
                                insertUserPhrase6 = createInsertStatement(
                                        userDb, dbTable, charactersCount);
                            } else {
                                insertUserPhrase6.clearBindings();
                            }
                            insertStat = insertUserPhrase6;
                            break;
                        case 7:
                            if (insertUserPhrase7 == null) {
                                insertUserPhrase7 = createInsertStatement(
                                        userDb, dbTable, charactersCount);
                            } else {
                                insertUserPhrase7.clearBindings();
                            }
                            insertStat = insertUserPhrase7;
                            break;
                        case 8:
                            if (insertUserPhrase8 == null) {
                                insertUserPhrase8 = createInsertStatement(
                                        userDb, dbTable, charactersCount);
                            } else {
                                insertUserPhrase8.clearBindings();
                            }
                            insertStat = insertUserPhrase8;
                            break;
                    }

                    if (insertStat != null) {
                        insertStat.bindString(1, phrase.toString());
                        insertStat.bindLong(2, timeGrid);
                        insertStat.bindLong(3, 1);
                        // Columns 1 to 3 hold phrase, time grid and usage count; symbols follow
                        // from column 4. Each slot row must hold exactly four symbols for the
                        // placeholders to line up: for 2 characters, symbols take columns 4 to 11
                        // and type takes 12.
                        int col = 4;
                        for (int i = 0; i < charactersCount; i++) {
                            char[] sym = slots[i];
                            int symLen = sym.length;
                            for (int j = 0; j < symLen; j++) {
                                char c = sym[j];
                                // Empty, wildcard and space symbols are stored as SQL NULL.
                                if (c == '\0' || c == '*' || c == ' ') {
                                    insertStat.bindNull(col++);
                                } else {
                                    insertStat.bindString(col++, String
                                            .valueOf(c));
                                }
                            }
                        }
                        if (type == null) {
                            insertStat.bindNull(col);
                        } else {
                            insertStat.bindString(col, type);
                        }
                        insertStat.execute();
                    }
                }

                // user_phrase is updated or inserted on its own existence check, independently of
                // what happened in the per-length table.
                if (existsInUserPhrase) {
                    if (updateUserPhrase == null) {
                        updateUserPhrase = createUpdateStatement(userDb,
                                "user_phrase");
                    } else {
                        updateUserPhrase.clearBindings();
                    }
                    updateUserPhrase.bindLong(1, timeGrid);
                    updateUserPhrase.bindString(2, type);
                    updateUserPhrase.bindString(3, phrase.toString());
                    updateUserPhrase.execute();
                } else {
                    if (insertUserPhrase == null) {
                        insertUserPhrase = userDb.compileStatement(
                                "INSERT INTO user_phrase VALUES (?,?,?,?)");
                    } else {
                        insertUserPhrase.clearBindings();
                    }
                    insertUserPhrase.bindString(1, phrase.toString());
                    insertUserPhrase.bindLong(2, timeGrid);
                    insertUserPhrase.bindLong(3, 1);
                    if (type == null) {
                        insertUserPhrase.bindNull(4);
                    } else {
                        insertUserPhrase.bindString(4, type);
                    }
                    insertUserPhrase.execute();
                }
                // Set only after both writes, so a failure in either rolls back both.
                txCommitted = true;
            } finally {
                if (cur != null) cur.close();
                if (txStarted) {
                    try {
                        userDb.execSQL(txCommitted ? "COMMIT" : "ROLLBACK");
                    } catch (Exception ignore) {
                    }
                }
            }
            // Runs while still holding lock, after the transaction has ended, so the patched cache
            // sees the committed row.
            reloadUserPhrase(phrase);
        }
    }

    // --- 查詢、聯想、學習 ---

    private GlyphFilter glyphFilter;
    /**
     * Created on first use by toSimplified and reused afterwards.
     */
    private Transliterator toSimplified;
    /** Write requests queued and not yet done. */
    private final java.util.concurrent.atomic.AtomicInteger pendingWrites =
            new java.util.concurrent.atomic.AtomicInteger();

    /** Leaves out candidates with a character the filter cannot draw; null lets all through. */
    public final void setGlyphFilter(GlyphFilter filter) {
        glyphFilter = filter;
    }

    private boolean canDraw(CharSequence text) {
        GlyphFilter filter = glyphFilter;
        // Every code point must be drawable; a single undrawable one drops the candidate.
        return filter == null || text.codePoints().allMatch(filter::canDraw);
    }

    /**
     * The entries read as {@code readings}: the user's own first (most used first), then the
     * dictionary's by weight. One syllable gives words, more give phrases.
     */
    public final List<Phrase> lookup(short[] readings) {
        // Errors are logged and the entries gathered so far are still returned.
        List<Phrase> result = new ArrayList<Phrase>();
        ensureOpen();
        try {
            if (readings.length == 1) {
                addUserWords(readings[0], result);
                addWords(readings[0], result);
            } else {
                // May block until a pending background load finishes, or load synchronously if
                // none is running.
                PhoneticIndex index = userPhrases();
                if (index != null) {
                    for (Phrase phrase : index.find(readings)) {
                        add(phrase, result);
                    }
                }
                addPhrases(readings, result);
            }
        } catch (Exception e) {
            logger.error("Dictionary", "lookup failed", e);
        }
        return result;
    }

    /**
     * Duplicates are dropped by equals, so an entry already added from the user's data is not
     * repeated from the dictionary.
     */
    private void add(Phrase phrase, List<Phrase> result) {
        if (!result.contains(phrase) && canDraw(phrase.text)) {
            result.add(phrase);
        }
    }

    private void addUserWords(short reading, List<Phrase> result) {
        Database db = userDb;
        if (db == null) {
            return;
        }
        // Rows for the same word are merged, summing usage and keeping the latest grid, then
        // ordered by total usage and then by recency.
        Cursor cursor = db.rawQuery("SELECT word, type FROM (SELECT word, 'U' AS type, "
                + "sum(usage_cnt) AS used, max(time_grid) AS grid FROM user_word WHERE icmcvwsn=? "
                + "GROUP BY word) ORDER BY used DESC, grid DESC", new String[] { toZhuyin(reading).toString() });
        try {
            for (boolean more = cursor.moveToFirst(); more; more = cursor.moveToNext()) {
                add(new Phrase(cursor.getString(0), Phrase.TYPE_USER, false, false, 1), result);
            }
        } finally {
            cursor.close();
        }
    }

    /** words.idx: int count, then the words.tab entry numbers sorted by reading, then weight. */
    private void addWords(short reading, List<Phrase> result) {
        if (wordsIdx == null) {
            return;
        }
        // A lower-bound search over [0, count), finding the first index entry whose reading is not
        // below the one asked for.
        int low = 0, high = wordsIdx.getInt(0);
        while (low < high) {
            int mid = (low + high) >>> 1;
            // Readings are compared as unsigned 16-bit values, so the index must be sorted that
            // way; a short with its top bit set sorts after all positive ones.
            if ((readingOfWord(mid) & 0xFFFF) < (reading & 0xFFFF)) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // Scans forward while readings are equal; the bound check stops the scan at the end of the
        // index.
        for (int i = low; i < wordsIdx.getInt(0) && readingOfWord(i) == reading; i++) {
            add(new Phrase(phraseAt(entryOffset(wordsIdx.getInt(4 + 4 * i))), Phrase.TYPE_DICTIONARY,
                    false, false, 1), result);
        }
    }

    /**
     * Two reads: the entry number from words.idx at 4 + 4i, then the reading at +4 of that
     * words.tab entry.
     */
    private short readingOfWord(int i) {
        return wordsTab.getShort(entryOffset(wordsIdx.getInt(4 + 4 * i)) + 4);
    }

    /** phrases.idx: int count, then the phrases.tab record offsets sorted by readings. */
    private void addPhrases(short[] readings, List<Phrase> result) {
        if (phrasesIdx == null) {
            return;
        }
        int count = phrasesIdx.getInt(0);
        // Same lower-bound search as addWords, using PhraseFile's comparison of a record's
        // readings with the ones asked for.
        int low = 0, high = count;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (phrases.compareReadings(phrasesIdx.getInt(4 + 4 * mid), readings) < 0) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        // Stops at the first record whose readings differ, so only exact matches are added.
        for (int i = low; i < count; i++) {
            int offset = phrasesIdx.getInt(4 + 4 * i);
            if (phrases.compareReadings(offset, readings) != 0) {
                break;
            }
            add(new Phrase(phrases.text(offset), Phrase.TYPE_DICTIONARY, false, false, readings.length), result);
        }
    }

    /** The user phrase index, loaded now if the background load has not finished. */
    private PhoneticIndex userPhrases() throws Exception {
        java.util.concurrent.FutureTask<PhoneticIndex> task;
        synchronized (userPhraseLock) {
            // Returns at once when the cache is ready, and returns null when there is no user
            // database.
            if (userPhraseCache != null || userDb == null) {
                return userPhraseCache;
            }
            task = pendingLoad;
        }
        // Waits outside the lock, so invalidation and patching are not blocked while the load
        // runs. A failed background load makes get throw, and that reaches lookup's catch.
        PhoneticIndex loaded = task != null ? task.get() : null;
        synchronized (userPhraseLock) {
            if (userPhraseCache == null) {
                // Another thread may have filled the cache during the wait; that result is kept.
                // With no task, the index is loaded here on the calling thread.
                userPhraseCache = loaded != null ? loaded : PhoneticIndex.load(userDb);
                pendingLoad = null;
            }
            return userPhraseCache;
        }
    }

    /**
     * Words that follow {@code committed}: phrases_sug.tab phrases starting with its last
     * character, less that character, at most {@code maxLength} characters long.
     */
    public final List<Phrase> associatedWith(String committed, int maxLength) {
        // Returns nothing when the text is empty or the suggestion tables are not mapped; this
        // method does not call ensureOpen.
        List<Phrase> result = new ArrayList<Phrase>();
        if (committed.isEmpty() || phrasesSugIdx == null) {
            return result;
        }
        // The last code point, not the last char, so a surrogate pair counts as one character.
        int last = committed.codePointBefore(committed.length());
        int entry = findSugEntry(last);
        // The idx entry holds the offset of the first phrases_sug.tab record for that character;
        // -1 stands for no entry and goes to hasRecord.
        int offset = entry < 0 ? -1 : phrasesSugIdx.getInt(entry + 4);
        for (; suggestions.hasRecord(offset); offset = suggestions.next(offset)) {
            String text = suggestions.text(offset);
            // Records for one leading character are contiguous, so the first record starting with
            // another character ends the run.
            if (text.codePointAt(0) != last) {
                break;
            }
            // Example: committing "你好" gives last '好'; a record "好像" yields "像", while a record
            // that is just "好" leaves an empty rest and is skipped.
            String rest = text.substring(Character.charCount(last));
            if (!rest.isEmpty() && CodePoints.countCodePoints(rest) <= maxLength) {
                add(new Phrase(rest, Phrase.TYPE_ASSOCIATED, false, false, 0), result);
            }
        }
        return result;
    }

    /** Queues a phrase (or a single character) for the worker to write to the user database. */
    public final void learn(String phrase, char[][] slots) {
        // Counted before it is queued, so commit never sees zero while a request is waiting.
        pendingWrites.incrementAndGet();
        requestQueue.add(new UserPhraseRequest(phrase, slots, Phrase.TYPE_USER));
    }

    /** Waits, up to ten seconds, until the queued writes are in the user database. */
    public final void commit() {
        // Polls every 20 ms and gives up after the deadline even if writes are still pending.
        long deadline = System.currentTimeMillis() + 10000L;
        while (pendingWrites.get() > 0 && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(20L);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and returns without waiting further.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /** Removes a learnt phrase or word from the user database. */
    public final void deleteUserPhrase(Phrase phrase) {
        // Words go to user_word; longer phrases are removed from both their per-length table and
        // user_phrase. Texts over 8 code points, or no database, are ignored.
        String text = phrase.text.toString();
        int length = CodePoints.countCodePoints(text);
        synchronized (lock) {
            ensureOpen();
            if (userDb == null || length > 8) {
                return;
            }
            if (length == 1) {
                userDb.delete("user_word", "word=?", new String[] { text });
            } else {
                userDb.delete("user_phrase_" + length, "phrase=?", new String[] { text });
                userDb.delete("user_phrase", "phrase=?", new String[] { text });
            }
        }
        // Runs after releasing lock; the cache patch reads the rows as they now stand.
        reloadUserPhrase(text);
    }

    /** The text in Simplified characters. */
    public final synchronized CharSequence toSimplified(CharSequence text) {
        // Uses the ICU Traditional-Simplified transform, built once and used under the instance
        // monitor.
        if (toSimplified == null) {
            toSimplified = Transliterator.getInstance("Traditional-Simplified");
        }
        return toSimplified.transliterate(text.toString());
    }

    /**
     * Drops the cached index and starts a fresh background load from the current database.
     */
    public final void invalidateUserPhraseCache() {
        synchronized (userPhraseLock) {
            userPhraseCache = null;
            startLoadUserPhrases();
        }
        generation++;
    }

    // Updates only the entries for this phrase instead of dropping the whole cache.
    private void reloadUserPhrase(CharSequence word) {
        // Tries to patch only this word's entries in place; on failure the whole index is dropped
        // and reloaded.
        synchronized (userPhraseLock) {
            if (userPhraseCache != null) {
                try {
                    userPhraseCache.insert(userDb, word.toString());
                } catch (Exception e) {
                    logger.error("Dictionary", "Cannot reload user phrase "
                            + word + " for 猜想詞", e);
                    userPhraseCache = null;
                    startLoadUserPhrases();
                }
            } else if (pendingLoad != null) {
                // A load is still running; start a fresh one.
                startLoadUserPhrases();
            }
        }
        generation++;
    }

    // Loads the user phrases into a PhoneticIndex on a background thread,
    // then swaps it in.
    private void startLoadUserPhrases() {
        // Callers hold userPhraseLock, which guards the write to pendingLoad. With no database
        // there is nothing to load, and any earlier pending task is forgotten.
        final Database db = userDb;
        if (db == null) {
            pendingLoad = null;
            return;
        }

        java.util.concurrent.FutureTask<PhoneticIndex> task = new java.util.concurrent.FutureTask<PhoneticIndex>(
                () -> PhoneticIndex.load(db));
        pendingLoad = task;
        // The task runs on its own thread; get then either returns the index or rethrows the load
        // failure, which is logged while userPhrases loads on demand.
        Thread t = new Thread(() -> {
            task.run();
            try {
                onUserPhrasesLoaded(task, task.get());
            } catch (Exception e) {
                logger.info("Dictionary", "Loading user phrases for 猜想詞 in background failed; will load on demand", e);
            }
        }, "LoadUserPhrases");

        // A daemon thread, so an unfinished load does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    // Background loader just finished. Swap in the result unless a newer load
    // superseded it, and clear pendingLoad.
    private PhoneticIndex onUserPhrasesLoaded(
            java.util.concurrent.FutureTask<PhoneticIndex> task,
            PhoneticIndex table) {
        synchronized (userPhraseLock) {
            // Identity check: a result from a superseded task is discarded and the current cache
            // is left as is.
            if (pendingLoad == task) {
                userPhraseCache = table;
                pendingLoad = null;
            }

            return userPhraseCache;
        }
    }

    /**
     * Rounds old time grids down to multiples of 10 in user_word and user_phrase_2 to
     * user_phrase_8; user_phrase is not touched.
     */
    private void snapTimeGrids(String currentGrid) {
        synchronized (lock) {
            logger.error("Dictionary", "snapTimeGrid(" + currentGrid + ")");
            try {
                StringBuilder setClause = new StringBuilder();
                // The argument is placed into the SQL as text. With integer values SQLite divides
                // as integers: for current grid 1234 the cutoff is 123 * 8 = 984, so a row at 977
                // becomes 970 and a row at 990 is left alone.
                setClause.append(" SET time_grid=time_grid/").append(10).append("*").append(10).append(
                        " WHERE time_grid<").append(currentGrid).append("/").append(10).append("*")
                        .append(8);
                StringBuilder sql = new StringBuilder();
                sql.append("UPDATE user_word").append(setClause);
                userDb.execSQL(sql.toString());
                for (int i = 2; i <= 8; i++) {
                    sql.setLength(0);
                    sql.append("UPDATE user_phrase_").append(i).append(setClause);
                    userDb.execSQL(sql.toString());
                }
            } catch (Exception e) {
                logger.error("Dictionary", "snapTimeGridTask() failed", e);
            }
        }
    }

    /**
     * VACUUM runs under lock so it cannot overlap a write; the checkpoint runs after lock is
     * released.
     */
    public final void vacuum() {
        synchronized (lock) {
            try {
                ensureOpen();
                if (userDb != null) {
                    userDb.execSQL("VACUUM");
                }
            } catch (Exception e) {
                logger.error("Dictionary", "VACUUM failed", e);
            }
        }
        checkpointWal();
    }

    private synchronized void checkpointWal() {
        try {
            ensureOpen();
            if (userDb == null) return;
            // Truncates the write-ahead log after copying it into the database; the single result
            // row is read and discarded.
            Cursor c = userDb.rawQuery("PRAGMA wal_checkpoint(TRUNCATE)", null);
            try { c.moveToFirst(); } finally { c.close(); }
        } catch (Exception e) {
            logger.error("Dictionary", "wal_checkpoint failed", e);
        }
    }
}
