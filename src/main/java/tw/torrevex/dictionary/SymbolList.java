/*
 * Presents a fixed-length, read-only list of symbol candidates. It holds five seed characters,
 * then '？' and '！' at positions 5 and 6, then phrases pulled lazily from Dictionary.instance as
 * get reaches them. Only size, isEmpty, contains, get and clear work; the other List methods throw
 * UnsupportedOperationException. clear resets the list to just the seeds.
 */
package tw.torrevex.dictionary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class SymbolList
    implements List<Phrase>
{
    private static final Phrase questionMark = Phrase.of("？");
    private static final Phrase exclamationMark = Phrase.of("！");
    private List<Phrase> phrases = new ArrayList<>();
    private Dictionary source;
    private String[] characters = {"我", "的", "你", "他", "在"};
    /**
     * The reported length, not the loaded count; size adds the two punctuation slots to it.
     */
    private int capacity = 500;
    /**
     * Next dictionary entry to read. get stops reading at sourceLimit, so at most 500 entries are
     * examined before a clear.
     */
    private int sourceIndex = 0;
    private int sourceLimit = 500;

    SymbolList() {
        // Dictionary.instance is read once here; later reads go through source.
        this.source = Dictionary.instance;
        loadInitial();
    }

    private void loadInitial() {
        for (String s : characters)
            phrases.add(Phrase.of(s));
    }

    public int size() {
        // 502 while capacity stays 500, whatever has been loaded, so get may return null for an
        // index below it.
        return capacity + 2;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(Object o) {
        // Looks only at loaded phrases, not at the two punctuation marks or at unread entries.
        return phrases.contains(o);
    }

    public Iterator<Phrase> iterator() {
        throw unsupported();
    }

    public Object[] toArray() {
        throw unsupported();
    }

    public <T> T[] toArray(T[] a) {
        throw unsupported();
    }

    public boolean add(Phrase phrase) {
        throw unsupported();
    }

    public boolean remove(Object o) {
        throw unsupported();
    }

    public boolean containsAll(Collection<?> c) {
        throw unsupported();
    }

    public boolean addAll(Collection<? extends Phrase> c) {
        throw unsupported();
    }

    public boolean addAll(int index, Collection<? extends Phrase> c) {
        throw unsupported();
    }

    public boolean removeAll(Collection<?> c) {
        throw unsupported();
    }

    public boolean retainAll(Collection<?> c) {
        throw unsupported();
    }

    public void clear() {
        // Restores the counters and the seeds, so later gets reread the dictionary from its first
        // entry.
        capacity = 500;
        sourceIndex = 0;
        sourceLimit = 500;
        phrases.clear();
        loadInitial();
    }

    public Phrase get(int index) {
        // positions 5 and 6 are fixed punctuation; later positions shift past them
        if (index == 5)
            return questionMark;
        if (index == 6)
            return exclamationMark;
        // Index 7 maps to phrases[5], the first slot after the seeds; index 9 maps to phrases[7].
        if (index > 6)
            index -= 2;
        if (index < phrases.size())
            return phrases.get(index);
        try {
            // Reads entries until index is covered or the limit is reached. Duplicates are
            // skipped, so reading one entry may add no phrase.
            while ((index >= phrases.size()) && (sourceIndex < sourceLimit)) {
                int offset = Dictionary.entryOffset(sourceIndex);
                Phrase phrase = Phrase.of(source.phraseAt(offset));
                if (!phrases.contains(phrase))
                    phrases.add(phrase);
                ++sourceIndex;
            }
            // If the source ran out first, this throws and get returns null.
            return phrases.get(index);
        } catch (Exception ex) {
        }
        return null;
    }

    public Phrase set(int index, Phrase element) {
        throw unsupported();
    }

    public void add(int index, Phrase element)  {
        throw unsupported();
    }

    public Phrase remove(int index) {
        throw unsupported();
    }

    public int indexOf(Object o) {
        throw unsupported();
    }

    public int lastIndexOf(Object o) {
        throw unsupported();
    }

    public ListIterator<Phrase> listIterator() {
        throw unsupported();
    }

    public ListIterator<Phrase> listIterator(int i) {
        throw unsupported();
    }

    public List<Phrase> subList(int fromIndex, int toIndex) {
        throw unsupported();
    }

    private static RuntimeException unsupported() {
        return new UnsupportedOperationException("Not implement.");
    }
}
