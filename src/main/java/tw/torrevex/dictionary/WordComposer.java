package tw.torrevex.dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.torrevex.core.Context;
import tw.torrevex.core.Logger;
import tw.torrevex.state.AssociationState;
import tw.torrevex.state.IdleState;
import tw.torrevex.state.StateMachine;
import tw.torrevex.windows.UserDataManager;

/**
 * Single shared composer; getInstance creates it once and later calls only swap the settings and
 * clear the context.
 */
public final class WordComposer {
	public static WordComposer instance = null;
	
	private static final Dictionary engine = Dictionary.instance;

	private Context context;
	private final Logger logger;
	private DictionaryConfig settings;
	private final SymbolList symbolList = new SymbolList();

	private final StringBuilder keyBuffer = new StringBuilder(40);

	private final StringBuilder[] lineBuffers = new StringBuilder[56];

	private final char[] currentSyllable = new char[4];
	private final StringBuilder toneBuffer = new StringBuilder(5);

	private final StringBuilder tokenBuffer = new StringBuilder(32);

	private final char[][] syllableSlots = new char[14][4];

	private final char[][] syllableTable = new char[16][3];

	private final StringBuffer outputBuffer = new StringBuffer(86);


	private int count;
	private final List<Phrase> candidates = new ArrayList<Phrase>();
	private List<String> history;
	private int pos;
	private int offset;
	private final int[] positions = new int[64];

	private List<String> options;

	private List<CharSequence> tokens = new ArrayList<CharSequence>();
	private Map<String, Object> objectCache = new HashMap<String, Object>();
	private Map<String, Phrase> phraseCache = new HashMap<String, Phrase>();
	private Map<String, Phrase> alternatePhraseCache = new HashMap<String, Phrase>();
	private Map<String, List<Phrase>> phraseListCache = new HashMap<String, List<Phrase>>();
	private Map<String, List<Object>> objectListCache = new HashMap<String, List<Object>>();
	private final Map<String, Object> sharedObjectCache = new HashMap<String, Object>();
	private final Map<String, List<List<Integer>>> indexPathCache = new HashMap<String, List<List<Integer>>>();

	private StringBuilder keyBuilder = new StringBuilder(12);

	private final StringBuilder tempBuilder = new StringBuilder();
	private final StringBuilder pendingBuffer = new StringBuilder(40);

	private String lastInput;
	private static int timeGrid;
	private volatile boolean initialized;

	/**
	 * Returns 0 until the engine reports a value other than -1; after that the first such value is
	 * cached and later engine changes are not seen.
	 */
	public final int getTimeGrid() {
        if (!initialized) {
            // timeGrid is static while initialized is per instance, so a new instance queries the
            // engine again and overwrites the shared value.
            timeGrid = engine.getMaxTimeGrid();
            if (timeGrid != -1)
                initialized = true;
            else
                timeGrid = 0;
        }
        return timeGrid;
    }

	private WordComposer(Context context, DictionaryConfig settings,
			DictionaryProvider dictionaryProvider) {
		this.context = context;
		this.settings = settings;

		// Initialize line buffers
		for (int i = 0; i < lineBuffers.length; ++i) {
			lineBuffers[i] = new StringBuilder();
		}

		keyBuffer.setLength(0);
		// '*' marks an empty slot, the same marker splitToSlots and the where clause treat as
		// absent.
		Arrays.fill(currentSyllable, 0, currentSyllable.length, '*');

		toneBuffer.setLength(0);
		for (StringBuilder line : lineBuffers) {
			line.setLength(0);
		}
		lastInput = "";
		history = null;
		options = null;
		for (char[] slots : syllableTable) {
			Arrays.fill(slots, 0, slots.length, '*');
		}
		tokenBuffer.setLength(0);
		for (char[] slots : syllableSlots) {
			Arrays.fill(slots, 0, slots.length, '*');
		}
		count = 0;
		candidates.clear();
		pos = 0;
		offset = 0;
		// -1 marks a position as unset.
		Arrays.fill(positions, 0, positions.length, -1);
		outputBuffer.setLength(0);

		// The state machine and engine are wired here, so building a second composer would rebind
		// the engine clock to it.
		StateMachine.instance.init();
		engine.setClock(this);
		// logger is assigned last; anything that logs before this point would see null.
		logger = dictionaryProvider.getLogger();
	}

	public static synchronized WordComposer getInstance(Context context,
			DictionaryConfig settings, UserDataManager dictionary) {
		if (instance == null) {
			// The passed context is ignored and null is stored instead.
			instance = new WordComposer(null, settings, dictionary);
		} else {
			instance.settings = settings;
			instance.context = null;
		}
		return instance;
	}

	/**
	 * Index ranges: 1 to 21 initials, 22 to 34 finals, 35 to 37 medials, 38 and up tones including
	 * the space. Characters outside every range give -1 and so fall under INITIAL.
	 */
	public static int getCategory(char key) {
		int code = toIndex(key);
		if (code <= 21) {
			return Category.INITIAL;
		}
		else if (code <= 34) {
			return Category.FINAL;
		}
		else if (code <= 37) {
			return Category.MEDIAL;
		}
		else {
			return Category.TONE;
		}
	}

	/**
	 * Each character goes to the slot of its category; a later character of the same category
	 * overwrites the earlier one, and slots left unset stay '*'. An empty string gives four '*'.
	 */
	public static char[] splitToSlots(String syllable) {
		char[] slots = new char[] { '*', '*', '*', '*' };
		for (char key : syllable.toCharArray()) {
			// Throws if a category value is below 1 or beyond SLOTS.
			switch (CategorySlots.SLOTS[getCategory(key) - 1]) {
			case 1:
				slots[0] = key;
				break;
			case 2:
				slots[1] = key;
				break;
			case 3:
				slots[2] = key;
				break;
			case 4:
				slots[3] = key;
				break;
			default:
				break;
			}
		}
		return slots;
	}

	public static boolean isSingleBopomofo(CharSequence string) {
		if (string.length() == 1) {
			final int code = toIndex(string.charAt(0));
			// Index 42 is the space, so a single space counts as Bopomofo here; -1 for other
			// characters fails the check.
			return code > 0 && code <= 42;
		}
		else {
			return false;
		}
	}

	public static boolean isBopomofo(char c) {
		final int code = toIndex(c);
		return code > 0 && code <= 42;
	}

	static {
		// Entry n belongs to the symbol U+3105 + n; its '|'-separated branches list ','-separated
		// sets of symbols that may follow one after another, a trailing '?' making a set optional
		String[] entries = {"\u3128\u311a\u311b\u311e\u311f\u3120\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3127,\u311d\u3120\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u3128\u311a\u311b\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3127,\u311d\u3120\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u3128,\u02ca\u02c7\u02cb\u02d9 ?|\u311a\u311b\u311c\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3127,\u311d\u3120\u3121\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311b\u311f\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u311f\u3120\u3121\u3122\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3127,\u311a\u311d\u3120\u3121\u3122\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u311f\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u3120\u3121\u3122\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3127,\u311d\u3120\u3122\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u311f\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3127,\u311d\u3120\u3121\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u3122\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3129,\u311d?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u311f\u3120\u3121\u3122\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3127,\u311a\u311d\u3120\u3121\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3129,\u311d\u3122?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311a\u311b\u311e\u311f\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311a\u311b\u311e\u311f\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311a\u311b\u311e\u311f\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u3127,\u311a\u311d\u3120\u3121\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3129,\u311d\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u3127,\u311a\u311d\u3120\u3121\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3129,\u311d\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u3127,\u311a\u311d\u3120\u3121\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u3129,\u311d\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311a\u311b\u311e\u311f\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311a\u311b\u311e\u311f\u3122\u3123\u3124\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311a\u311b\u311e\u311f\u3122\u3123\u3124?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311c\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u311f\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u311f\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u311f\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u311f\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311c\u311e\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u3128,\u311b\u311f\u3122\u3123\u3125?,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ",
				"?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ",
				"?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ",
				"?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ", "?\u02ca\u02c7\u02cb\u02d9 ",
				"?\u02ca\u02c7\u02cb\u02d9 ",
				"\u311a\u311b\u311d\u311e\u3120\u3121\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311a\u311b\u311e\u311f\u3122\u3123\u3124\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?",
				"\u311d\u3122\u3123\u3125,\u02ca\u02c7\u02cb\u02d9 ?|\u02ca\u02c7\u02cb\u02d9 ?"};
		// Entries past index 36 would overflow this array, so the entry count must stay at 37.
		Node[] nodes = new Node[37];
		int c = 0;
		for (String entry : entries) {
			// c is the entry index, so the entry order must follow the symbol order starting at
			// U+3105.
			Node node = Node.of((char) ('\u3105' + c));
			for (String branch : entry.split("\\|")) {
				for (Node child : buildNodes(Arrays.asList(branch.split(",")))) {
					node.addChild(child);
				}
			}
			nodes[c++] = node;
		}
		// Runs after the tree is built; -1 tells getTimeGrid that no value is known yet.
		timeGrid = -1;
		syllableTrees = nodes;
	}

	private static int toIndex(char c) {
		// Example: U+3105 gives 1 and U+3129 gives 37; the four tone marks and the space follow as
		// 38 to 42.
		int i = c - '\u3105' + 1;
		if (i > 0 && i <= 37) {
			return i;
		}
		else {
			switch (c) {
			case '\u02ca':
				return 38;
			case '\u02c7':
				return 39;
			case '\u02cb':
				return 40;
			case '\u02d9':
				return 41;
			case ' ':
				return 42;
			default:
				return -1;
			}
		}
	}
	
	/**
	 * Turns a chain of sets into trees: each symbol of the first set gets the trees built from the
	 * remaining sets as children. A trailing '?' also lets those trees stand at this level,
	 * skipping the set.
	 */
	private static List<Node> buildNodes(List<String> list) {
		List<Node> result = new ArrayList<Node>();
		String s = list.get(0);
		if (list.size() == 1) {
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				if (c != '?') {
					result.add(Node.of(c));
				}
			}
		} else {
			// The trees for the rest are built once and shared by every node of this set, so the
			// result is a graph and not a strict tree.
			List<Node> children = WordComposer.buildNodes(list.subList(1, list.size()));
			if (s.endsWith("?")) {
				result.addAll(children);
			}
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				if (c != '?') {
					Node node = Node.of(c);
					for (Node child : children) {
						node.addChild(child);
					}
					result.add(node);
				}
			}
		}
		return result;
	}

	/**
	 * Build SQL where clause from phonetic symbols.
	 * 
	 * @param symbols
	 *            List of phonetic symbols
	 * @return Where clause
	 */
	public final String buildUserPhraseWhereClause(char[][] symbols) {
		StringBuilder sb = new StringBuilder("phrase=? ");

		try {
			// Columns are numbered from 1, so syllable j fills i(j+1), m(j+1), v(j+1) and s(j+1),
			// in slot order 0 to 3. Each row needs at least four entries, or it throws and the
			// fallback clause is returned.
			for (int i = 1; i <= symbols.length; ++i) {
				int j = i - 1;

				char initial = symbols[j][0];
				char medial = symbols[j][1];
				char vowel = symbols[j][2];
				char tone = symbols[j][3];

				sb.append("AND i").append(i);
				// Both '\0' and the '*' marker stand for an empty slot and match a NULL column.
				if (initial == '\0' || initial == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(initial)).append("' ");
				}

				sb.append("AND m").append(i);
				if (medial == '\0' || medial == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(medial)).append("' ");
				}

				sb.append("AND v").append(i);
				if (vowel == '\0' || vowel == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(vowel)).append("' ");
				}

				sb.append("AND s").append(i);
				if (tone == '\0' || tone == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(tone)).append("' ");
				}
			}

			return sb.toString();
		} catch (Exception e) {
			logger.error(TAG, "generateUserPhrasePhoneticWhereClause() failed", e);
		}

		// Fallback if building fails; it has no trailing space, unlike the normal result.
		return "phrase=?";
	}

	// Doubles a single quote so it cannot end the SQL string literal
	private static String escapeQuote(char c) {
		return c == '\'' ? "''" : String.valueOf(c);
	}

	// --- 組字：按鍵 -> 注音 -> 候選字詞 ---

	/** Trees of legal symbol sequences, one per symbol from U+3105; built by the static block. */
	private static Node[] syllableTrees;

	/** Reading codes of the syllables typed, as PhoneticIndex.encode packs them. */
	private final short[] readingCodes = new short[14];
	private boolean showingSymbols;
	private final List<Phrase> associated = new ArrayList<Phrase>();
	private String composed = "";

	/**
	 * Keys of the 26-key layouts: the key, then the symbols it stands for, the usual one first.
	 */
	private static final String[] YITIAN26_KEYS = { "a\u311a", "b\u3105", "c\u3112\u3115", "d\u3109",
			"e\u3127", "f\u3108", "g\u3110\u3113", "h\u310f\u3126", "i\u311e", "j\u3116", "k\u310e",
			"l\u310c\u3125", "m\u3107\u3122", "n\u310b\u3123", "o\u311b", "p\u3106\u3121", "q\u3117\u311f",
			"r\u311c", "s\u3119", "t\u310a\u3124", "u\u3129", "v\u310d\u3111", "w\u3118\u311d", "x\u3128",
			"y\u3114", "z\u3120" };
	private static final String YITIAN26_TONES = "f\u02caj\u02c7k\u02cbd\u02d9";
	private static final String[] XUSHI_KEYS = { "a\u3118\u311f", "b\u3105", "c\u3112\u3115", "d\u3109",
			"e\u3127\u311d", "f\u3108", "g\u310d\u311c", "h\u310f\u311b", "i\u311e", "j\u3110\u3113",
			"k\u310e\u3124", "l\u310c\u3125\u3126", "m\u3107\u3122", "n\u310b\u3123", "o\u3121", "p\u3106",
			"r\u3116", "s\u3119", "t\u310a", "u\u3129", "v\u3114\u3111", "w\u3120", "x\u3128", "y\u311a",
			"z\u3117" };
	private static final String XUSHI_TONES = "d\u02caf\u02c7j\u02cbs\u02d9";

	private boolean isTwentySixKeyLayout() {
		int layout = settings.getHardKeyboardLayout();
		return layout == 3 || layout == 4;
	}

	/** The symbols a key stands for in the current layout. */
	private String symbolsOf(char key) {
		if (!isTwentySixKeyLayout()) {
			return String.valueOf(key);
		}
		for (String entry : settings.getHardKeyboardLayout() == 3 ? YITIAN26_KEYS : XUSHI_KEYS) {
			if (entry.charAt(0) == Character.toLowerCase(key)) {
				return entry.substring(1);
			}
		}
		return "";
	}

	/** The tone a key ends the syllable with, or 0; in a 26-key layout only after a symbol. */
	private char toneOf(char key) {
		if (key == ' ') {
			return ' ';
		}
		if (!isTwentySixKeyLayout()) {
			return getCategory(key) == Category.TONE ? key : 0;
		}
		String tones = settings.getHardKeyboardLayout() == 3 ? YITIAN26_TONES : XUSHI_TONES;
		int i = tones.indexOf(Character.toLowerCase(key));
		return keyBuffer.length() > 0 && i >= 0 && i % 2 == 0 ? tones.charAt(i + 1) : 0;
	}

	/**
	 * The symbols of the keys typed, in slot order, choosing for each key of a 26-key layout the
	 * first symbol that keeps the syllable legal; with {@code tone} the syllable must be whole.
	 * Null when no choice is legal.
	 */
	private String resolve(char tone) {
		return resolve(0, new char[] { '*', '*', '*', '*' }, tone);
	}

	private String resolve(int key, char[] slots, char tone) {
		if (key == keyBuffer.length()) {
			StringBuilder symbols = new StringBuilder(4);
			for (int i = 0; i < 3; i++) {
				if (slots[i] != '*') {
					symbols.append(slots[i]);
				}
			}
			if (tone != 0) {
				symbols.append(tone);
			}
			return isLegal(symbols) ? symbols.toString() : null;
		}
		for (char symbol : symbolsOf(keyBuffer.charAt(key)).toCharArray()) {
			int slot = CategorySlots.SLOTS[getCategory(symbol) - 1] - 1;
			if (slot < 0 || slot > 2) {
				continue;
			}
			char[] next = slots.clone();
			next[slot] = symbol;
			String result = resolve(key + 1, next, tone);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	private static boolean isLegal(CharSequence symbols) {
		if (symbols.length() == 0) {
			return false;
		}
		int index = symbols.charAt(0) - '\u3105';
		return index >= 0 && index < syllableTrees.length && syllableTrees[index].accepts(symbols, 1);
	}

	/**
	 * Takes a typed key: a Bopomofo symbol (or, in a 26-key layout, a letter) joins the syllable in
	 * progress, and a tone or Space ends it. Returns false when the key does not fit.
	 */
	public final boolean addSymbol(char key) {
		showingSymbols = false;
		associated.clear();
		char tone = toneOf(key);
		if (tone != 0) {
			String syllable = keyBuffer.length() == 0 || count == syllableSlots.length ? null : resolve(tone);
			if (syllable == null) {
				return false;
			}
			syllableSlots[count] = splitToSlots(syllable);
			char[] slots = syllableSlots[count];
			readingCodes[count] = (short) PhoneticIndex.encode(slots[0], slots[1], slots[2], slots[3]);
			count++;
			keyBuffer.setLength(0);
			return true;
		}
		if (keyBuffer.length() == 3 || symbolsOf(key).isEmpty()) {
			return false;
		}
		keyBuffer.append(key);
		if (resolve((char) 0) == null) {
			keyBuffer.setLength(keyBuffer.length() - 1);
			return false;
		}
		return true;
	}

	/** Removes the last key typed, or else the last syllable. */
	public final void backspace() {
		if (keyBuffer.length() > 0) {
			keyBuffer.setLength(keyBuffer.length() - 1);
		} else if (count > 0) {
			count--;
			// A chosen text that covered the removed syllable is chosen again.
			while (pos > count) {
				tokens.remove(tokens.size() - 1);
				pos = positions[tokens.size()];
			}
		}
	}

	/** The symbols of the syllable in progress. */
	public final CharSequence getPendingSymbols() {
		String symbols = keyBuffer.length() == 0 ? "" : resolve((char) 0);
		return symbols == null ? keyBuffer : symbols;
	}

	/** True when nothing has been typed. */
	public final boolean isEmpty() {
		return keyBuffer.length() == 0 && count == 0;
	}

	/** Clears what has been typed, the chosen texts and the lists shown. */
	public final void reset(boolean clearLists) {
		keyBuffer.setLength(0);
		count = 0;
		pos = 0;
		tokens.clear();
		Arrays.fill(positions, 0, positions.length, -1);
		candidates.clear();
		if (clearLists) {
			showingSymbols = false;
			associated.clear();
		}
	}

	/** Forgets the candidates looked up so far (the user words or the glyph filter changed). */
	public final void clearCache() {
		phraseListCache.clear();
	}

	/** Texts committed, the last one last. */
	public final List<String> getHistory() {
		if (history == null) {
			history = new ArrayList<String>();
		}
		return history;
	}

	public final void clearHistory() {
		getHistory().clear();
	}

	/** Opens the symbol and common-character list. */
	public final void showSymbols() {
		reset(true);
		symbolList.clear();
		showingSymbols = true;
	}

	/**
	 * After a commit: offers the words associated with the last commit when suggestions are on,
	 * and sets the state machine to match.
	 */
	public final void startAssociation() {
		associated.clear();
		List<String> history = getHistory();
		if (settings.isShowSuggestions() && !history.isEmpty()) {
			associated.addAll(engine.associatedWith(history.get(history.size() - 1),
					settings.getStartAssociationLen()));
		}
		StateMachine.instance.transit(associated.isEmpty() ? IdleState.INSTANCE : AssociationState.INSTANCE);
	}

	private short[] readings(int from, int to) {
		return Arrays.copyOfRange(readingCodes, from, to);
	}

	/** The entries for syllables [from, to), looked up once until the cache is cleared. */
	private List<Phrase> lookup(int from, int to) {
		short[] readings = readings(from, to);
		String key = Arrays.toString(readings);
		List<Phrase> list = phraseListCache.get(key);
		if (list == null) {
			list = engine.lookup(readings);
			phraseListCache.put(key, list);
		}
		return list;
	}

	/**
	 * The best text for the syllables not chosen yet: the split into entries that favours long
	 * entries and the user's own, each entry's first choice; a syllable without any entry shows its
	 * Bopomofo.
	 */
	private Phrase guess() {
		int n = count - pos;
		int[] best = new int[n + 1];
		int[] from = new int[n + 1];
		Arrays.fill(best, Integer.MIN_VALUE);
		best[0] = 0;
		for (int end = 1; end <= n; end++) {
			for (int start = Math.max(0, end - 8); start < end; start++) {
				if (best[start] == Integer.MIN_VALUE) {
					continue;
				}
				List<Phrase> entries = lookup(pos + start, pos + end);
				int length = end - start;
				int score = entries.isEmpty() ? (length == 1 ? -100 : Integer.MIN_VALUE)
						: length * length * 10 + (entries.get(0).type != Phrase.TYPE_DICTIONARY ? 5 : 0);
				if (score != Integer.MIN_VALUE && best[start] + score > best[end]) {
					best[end] = best[start] + score;
					from[end] = start;
				}
			}
		}
		StringBuilder text = new StringBuilder();
		int segments = 0;
		char type = Phrase.TYPE_DICTIONARY;
		for (int end = n; end > 0; end = from[end], segments++) {
			List<Phrase> entries = lookup(pos + from[end], pos + end);
			CharSequence part = entries.isEmpty() ? Dictionary.toZhuyin(readingCodes[pos + from[end]])
					: entries.get(0).text;
			text.insert(0, part);
			type = entries.isEmpty() ? Phrase.TYPE_DICTIONARY : entries.get(0).type;
		}
		return new Phrase(text.toString(), segments == 1 ? type : Phrase.TYPE_DICTIONARY, segments > 1, true, n);
	}

	/**
	 * The candidates shown: the symbol list, the associated words, or for the syllables not chosen
	 * yet the best guess first, then the entries for the longest span down to one syllable.
	 * Null when there is nothing to choose.
	 */
	public final List<Phrase> getCandidates(int max) {
		if (showingSymbols) {
			return symbolList;
		}
		if (!associated.isEmpty()) {
			return associated;
		}
		candidates.clear();
		if (pos >= count) {
			return keyBuffer.length() == 0 ? null : candidates;
		}
		candidates.add(guess());
		for (int end = Math.min(count, pos + 8); end > pos && candidates.size() < max; end--) {
			for (Phrase entry : lookup(pos, end)) {
				if (!candidates.contains(entry) && candidates.size() < max) {
					candidates.add(entry);
				}
			}
		}
		return candidates;
	}

	/** The composing text: the texts chosen, the best guess for the rest and the pending symbols. */
	public final CharSequence getComposingText() {
		outputBuffer.setLength(0);
		for (CharSequence token : tokens) {
			outputBuffer.append(token);
		}
		if (pos < count) {
			outputBuffer.append(guess().text);
		}
		return outputBuffer.append(getPendingSymbols());
	}

	/** What Enter commits: the composing text as shown, in Simplified when that is chosen. */
	public final CharSequence getTypedText() {
		String text = getComposingText().toString();
		return settings.getTraditionalSimplified() == 2 ? engine.toSimplified(text) : text;
	}

	/**
	 * Takes a picked candidate. With syllables typed it is chosen for the syllables it covers;
	 * returns true when that completes the composition, whose text {@link #getComposedText} then
	 * gives. A symbol or associated word is complete at once.
	 */
	public final boolean pick(Phrase candidate) {
		if (showingSymbols || pos >= count) {
			composed = candidate.text.toString();
			showingSymbols = false;
			associated.clear();
			return true;
		}
		positions[tokens.size()] = pos;
		tokens.add(candidate.text);
		pos += Math.max(1, candidate.syllables);
		if (pos < count) {
			return false;
		}
		StringBuilder text = new StringBuilder();
		for (CharSequence token : tokens) {
			text.append(token);
		}
		composed = text.toString();
		return true;
	}

	public final CharSequence getComposedText() {
		return composed;
	}

	/**
	 * Learns the composition just completed: as one user phrase when it has one character a
	 * syllable and at most eight, else each chosen text on its own.
	 */
	public final void learn() {
		if (count == 0) {
			return;
		}
		if (CodePoints.countCodePoints(composed) == count && count <= 8) {
			engine.learn(composed, slots(0, count));
		} else {
			for (int i = 0; i < tokens.size(); i++) {
				int end = i + 1 < tokens.size() ? positions[i + 1] : count;
				if (CodePoints.countCodePoints(tokens.get(i)) == end - positions[i]) {
					engine.learn(tokens.get(i).toString(), slots(positions[i], end));
				}
			}
		}
		clearCache();
	}

	/** Copies of the syllables' slots, the first tone stored as an empty slot. */
	private char[][] slots(int from, int to) {
		char[][] slots = new char[to - from][];
		for (int i = from; i < to; i++) {
			slots[i - from] = syllableSlots[i].clone();
			if (slots[i - from][3] == ' ') {
				slots[i - from][3] = '*';
			}
		}
		return slots;
	}

	private static final String TAG = "torrevex_WordComposer";
	
}
