package tw.torrevex.engine.dictionary;

import java.util.List;

/**
 * 聯絡人匯入結果
 */
public final class ImportResult {
    /**
     * 匯入的姓名數
     */
    public final int count;
    /**
     * Names left out because some character has no reading.
     */
    public final List<String> skipped;

    public ImportResult(int count, List<String> skipped) {
        this.count = count;
        // Holds only names that lack a reading, not those already imported or of the wrong length.
        this.skipped = skipped;
    }
}
