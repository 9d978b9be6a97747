/*
 * Holds the totals of a text word import: words added and lines that failed.
 */
package tw.torrevex.engine.dictionary;

/**
 * 文字檔詞彙匯入結果
 */
public final class TextImportResult {
    public final int imported;
    public final int failed;

    public TextImportResult(int imported, int failed) {
        this.imported = imported;
        this.failed = failed;
    }
}
