package tw.torrevex.ui.widgets;

import java.awt.Component;

import javax.swing.JOptionPane;

/**
 * 訊息與確認對話框.
 */
public final class Dialogs {
    private Dialogs() {
    }

    /**
     * Each of these dialogs is modal and blocks the calling thread until the user closes it.
     */
    public static void showInfo(Component owner, String title, String message) {
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.INFORMATION_MESSAGE);
    }

    public static void showWarning(Component owner, String title, String message) {
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.WARNING_MESSAGE);
    }

    public static void showError(Component owner, String title, String message) {
        JOptionPane.showMessageDialog(owner, message, title, JOptionPane.ERROR_MESSAGE);
    }

    /**
     * @return true when the user pressed OK
     */
    public static boolean confirm(Component owner, String title, String message) {
        // Closing the dialog from its title bar returns CLOSED_OPTION, which counts as not OK
        // here.
        return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.OK_CANCEL_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION;
    }

    /**
     * @return true when the user answered yes
     */
    public static boolean askYesNo(Component owner, String title, String message) {
        // Closing the dialog without an answer counts as no.
        return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION,
                JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION;
    }
}
