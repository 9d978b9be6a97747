package tw.torrevex.core;

import tw.torrevex.dictionary.Phrase;

/**
 * Picking a candidate with one of the superscript keys shown beside the candidates.
 */
public interface CandidateDropDownView {

    /**
     * ListState returns the machine's current state only when a pick with this key returns true.
     */
    boolean isKeyOneOfSuperscripts(int vk);

    Phrase getHkbSelectedCandidate(int vk);

    boolean pickHkbSelectedCandidate(int vk);
}
