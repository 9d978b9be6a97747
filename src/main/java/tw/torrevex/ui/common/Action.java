package tw.torrevex.ui.common;

/**
 * 按鈕動作
 */
public abstract class Action {
    /**
     * 執行動作
     */
    public abstract void perform();
}
