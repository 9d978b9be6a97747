package tw.torrevex.dictionary;

import java.util.ArrayList;
import java.util.List;

/**
 * One Bopomofo symbol in the tree of legal symbol sequences; its children may follow it.
 */
final class Node {
    final char symbol;
    private final List<Node> children = new ArrayList<Node>();

    private Node(char symbol) {
        this.symbol = symbol;
    }

    static Node of(char symbol) {
        return new Node(symbol);
    }

    void addChild(Node child) {
        children.add(child);
    }

    /** Whether the symbols from {@code start} on can follow this node, one after another. */
    boolean accepts(CharSequence symbols, int start) {
        // Every symbol has matched, so an empty remainder is always accepted.
        if (start == symbols.length()) {
            return true;
        }
        for (Node child : children) {
            // Depth-first: each child with this symbol is tried in turn, backtracking when its
            // subtree rejects the rest.
            if (child.symbol == symbols.charAt(start) && child.accepts(symbols, start + 1)) {
                return true;
            }
        }
        return false;
    }
}
