package tw.torrevex.windows;

/**
 * 對話方塊狀態
 */
public enum MessageType {
    /**
     * 不需 icon
     */
    NONE,
    /**
     * 訊息
     */
    INFO,
    /**
     * 警告
     */
    WARNING,
    /**
     * 錯誤
     */
    ERROR
}
