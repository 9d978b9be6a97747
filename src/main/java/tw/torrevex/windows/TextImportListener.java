package tw.torrevex.windows;

import java.io.IOException;
import java.io.Writer;

import tw.torrevex.engine.dictionary.TextWordImporter;

/**
 * Shows the text import's progress in its dialog and writes each failed line to the import log.
 */
final class TextImportListener implements TextWordImporter.Listener {
    private final MessageDialog dialog;
    private final Writer log;

    TextImportListener(MessageDialog dialog, Writer log) {
        this.dialog = dialog;
        this.log = log;
    }

    @Override
    public void imported(int count, String word) {
        // Only every tenth word updates the dialog: counts 10, 20, 30 are shown, 11 to 19 are not.
        if (count % 10 == 0) {
            dialog.setMessage("" + count + "): " + word);
        }
    }

    @Override
    public void failed(String line, String reason) throws IOException {
        // Each failure is one CRLF-ended line; a write error goes back to the importer.
        log.append(line).append(" (").append(reason).append(")\r\n");
    }
}
