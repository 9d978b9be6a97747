package tw.torrevex.dictionary;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tw.torrevex.core.Context;
import tw.torrevex.core.Logger;
import tw.torrevex.state.StateMachine;
import tw.torrevex.windows.SettingsManager;
import tw.torrevex.windows.UserDataManager;

/**
 * Single shared composer; getInstance creates it once and later calls only swap the settings and
 * clear the context.
 */
public final class WordComposer {
	private static WordComposer instance = null;
	
	private static final Dictionary engine = Dictionary.instance;

	private Context context;
	private final Logger logger;
	private DictionaryConfig settings;
	private final SymbolList helper = new SymbolList();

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
	private List<String> suggestions;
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
	private static int initState;
	private volatile boolean initialized;

	/**
	 * Returns 0 until the engine reports a value other than -1; after that the first such value is
	 * cached and later engine changes are not seen.
	 */
	public final int getState() {
        if (!initialized) {
            // initState is static while initialized is per instance, so a new instance queries the
            // engine again and overwrites the shared value.
            initState = engine.getMaxTimeGrid();
            if (initState != -1)
                initialized = true;
            else
                initState = 0;
        }
        return initState;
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
		suggestions = null;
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
		StateMachine.instance.init2();
		engine.setClock(this);
		// logger is assigned last; anything that logs before this point would see null.
		logger = dictionaryProvider.getLogger();
	}

	public static synchronized WordComposer getInstance(Context context,
			SettingsManager settings, UserDataManager dictionary) {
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
		char[] mSplittedSlots = new char[] { '*', '*', '*', '*' };
		for (char key : syllable.toCharArray()) {
			// Throws if a category value is below 1 or beyond SLOTS.
			switch (CategorySlots.SLOTS[getCategory(key) - 1]) {
			case 1:
				mSplittedSlots[0] = key;
				break;
			case 2:
				mSplittedSlots[1] = key;
				break;
			case 3:
				mSplittedSlots[2] = key;
				break;
			case 4:
				mSplittedSlots[3] = key;
				break;
			default:
				break;
			}
		}
		return mSplittedSlots;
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
				Node n = node;
				for (Node n2 : buildNodes(Arrays.asList(branch.split(",")))) {
					n.addChild(n2);
				}
			}
			nodes[c++] = node;
		}
		// Runs after the tree is built; -1 tells getState that no value is known yet.
		initState = -1;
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
			List<Node> list2 = WordComposer.buildNodes(list.subList(1, list.size()));
			if (s.endsWith("?")) {
				result.addAll(list2);
			}
			for (int i = 0; i < s.length(); ++i) {
				char c = s.charAt(i);
				if (c != '?') {
					Node node = Node.of(c);
					for (Node node3:list2) {
						node.addChild(node3);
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

				char i1 = symbols[j][0];
				char m1 = symbols[j][1];
				char v1 = symbols[j][2];
				char s1 = symbols[j][3];

				sb.append("AND i").append(i);
				// Both '\0' and the '*' marker stand for an empty slot and match a NULL column.
				if (i1 == '\0' || i1 == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(i1)).append("' ");
				}

				sb.append("AND m").append(i);
				if (m1 == '\0' || m1 == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(m1)).append("' ");
				}

				sb.append("AND v").append(i);
				if (v1 == '\0' || v1 == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(v1)).append("' ");
				}

				sb.append("AND s").append(i);
				if (s1 == '\0' || s1 == '*') {
					sb.append(" IS NULL ");
				} else {
					sb.append("='").append(escapeQuote(s1)).append("' ");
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

	private static final String TAG = "torrevex_WordComposer";
	
}
