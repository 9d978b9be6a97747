package tw.torrevex.windows;

/**
 * The progress listener.
 */
public interface ProgressListener {
    /**
     * 回報處理進度
     *
     * @param percent 進度百分比
     */
    void progress(int percent);
}
