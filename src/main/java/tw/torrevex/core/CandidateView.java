package tw.torrevex.core;

import java.util.List;

import tw.torrevex.dictionary.Phrase;

/**
 * Where the candidates are shown and picked.
 */
public interface CandidateView {

    void setCandidates(List list, int current);

    /**
     * The states read a null list as no list shown and handle the key as idle would.
     */
    List getCandidates();

    Phrase getSelectedCandidate();

    void pickCurrentSelectedCandidate();

    void hide();

    boolean isShown();
}
