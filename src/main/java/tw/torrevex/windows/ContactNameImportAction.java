/*
 * Creates an info message dialog, then shows it and runs the contact import with it on a new
 * background thread.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;

final class ContactNameImportAction extends Action {
	@Override
	public final void perform() {
		MessageDialog dialog = new MessageDialog(SettingsApp.getWindow(), MessageType.INFO, "匯入聯絡人姓名",
				"讀取聯絡人姓名...");
		(new Thread(() -> {
			dialog.show();
			SettingsApp.importContacts(dialog);
		})).start();
	}
}
