/*
 * Puts each imported contact into the import dialog, replacing its message with the running count
 * and the contact's name.
 */
package tw.torrevex.windows;

import tw.torrevex.engine.dictionary.ContactImporter;

/**
 * Shows the contact import's progress in its dialog.
 */
final class ContactImportProgressListener implements ContactImporter.ProgressListener {
    private final MessageDialog dialog;

    ContactImportProgressListener(MessageDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void imported(int count, String name) {
        dialog.setMessage("" + count + "): " + name);
    }
}
