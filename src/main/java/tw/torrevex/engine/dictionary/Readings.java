package tw.torrevex.engine.dictionary;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.WordComposer;

/**
 * Turns the characters of a phrase into the reading slots a user phrase is stored with.
 */
final class Readings {
    // The user phrase tables hold phrases of 2 to 8 characters.
    static final int MIN_LENGTH = 2;
    /**
     * Lengths count code points, so a character outside the BMP counts once.
     */
    static final int MAX_LENGTH = 8;

    private Readings() {
    }

    static Set<Integer> codePointsOf(Iterable<String> phrases) {
        Set<Integer> codePoints = new HashSet<>();
        for (String phrase : phrases) {
            // Code points rather than chars, so a surrogate pair is looked up as one character.
            phrase.codePoints().forEach(codePoints::add);
        }
        return codePoints;
    }

    /**
     * @return one slot array per character, or null when a character has no reading
     */
    static char[][] slotsOf(String phrase, Map<Integer, String> readings) {
        int[] codePoints = phrase.codePoints().toArray();
        char[][] slots = new char[codePoints.length][];
        for (int i = 0; i < codePoints.length; i++) {
            String reading = readings.get(codePoints[i]);
            // An empty reading counts as missing, and a single gap drops the whole phrase.
            if (reading == null || reading.isEmpty()) {
                return null;
            }
            slots[i] = WordComposer.splitToSlots(reading);
        }
        return slots;
    }

    static Map<Integer, String> lookUp(Dictionary dictionary, Iterable<String> phrases) {
        return dictionary.lookupReadings(codePointsOf(phrases));
    }
}
