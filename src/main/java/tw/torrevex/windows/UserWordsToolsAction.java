/*
 * Shows a dialog, then on a new thread opens the user dictionary, compacts it, and puts the
 * result, success or failure, into that same dialog.
 */
package tw.torrevex.windows;

import tw.torrevex.dictionary.Dictionary;
import tw.torrevex.dictionary.WordComposer;
import tw.torrevex.state.StateMachine;
import tw.torrevex.ui.common.Action;

/**
 * 整理用戶詞庫: compacts the user database (VACUUM) off the Swing thread.
 */
final class UserWordsToolsAction extends Action {
    @Override
    public void perform() {
        final MessageDialog dialog = new MessageDialog(SettingsApp.getWindow(), MessageType.INFO,
                "整理用戶詞庫", "整理用戶詞庫...");
        dialog.show();
        new Thread(() -> {
            Dictionary dictionary = null;
            String message;
            try {
                UserDataManager userData = UserDataManager.getInstance();
                SettingsManager settings = SettingsManager.getInstance();
                dictionary = Dictionary.create(settings, userData);
                // The state machine instance is requested before the word composer is fetched and
                // set as the dictionary's clock. The returned instance is not kept.
                StateMachine.getInstance(null, settings, null);
                dictionary.setClock(WordComposer.getInstance(null, settings, userData));
                dictionary.ensureOpen();
                dictionary.vacuum();
                message = "用戶詞庫整理完成。";
            } catch (Exception ex) {
                SettingsApp.logMessage("Cannot compact the user database: " + ex.getMessage());
                // The exception's message goes both to the log and into the dialog text, so the
                // user sees why compacting stopped.
                message = "無法整理用戶詞庫。(" + ex.getMessage() + ")";
            } finally {
                // Closing happens whether vacuum worked or threw, but only if create returned a
                // dictionary.
                if (dictionary != null) dictionary.close();
            }
            dialog.setMessage(message);
            dialog.waitForClose();
        }).start();
    }
}
