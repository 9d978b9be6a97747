package tw.torrevex.dictionary;

/**
 * The settings the engine reads: suggestions, simplified output, full-form input and the layout.
 */
public interface DictionaryConfig {

    /**
     * Associated words follow a commit only while this is true.
     */
    boolean isShowSuggestions();

    /** Shortest committed text (in characters) that starts associated words. */
    int getStartAssociationLen();

    /**
     * Called when input finishes.
     */
    void snapTimeGridWhenFinishInput();

    /** 1 traditional, 2 simplified. */
    int getTraditionalSimplified();

    boolean isProximityCorrection();

    boolean isProximityCorrectionEnabled();

    boolean isOutputFullShapePunctuation();

    boolean isFixedNumberRow();

    boolean isInputInFullForm();

    /** 1 standard, 2 Yitian 41, 3 Yitian 26, 4 Xushi. */
    int getHardKeyboardLayout();
}
