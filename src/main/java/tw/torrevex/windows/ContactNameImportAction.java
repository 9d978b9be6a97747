package tw.torrevex.windows;

import tw.torrevex.common.ui.Action;

final class ContactNameImportAction extends Action {
	@Override
	public final void execute() {
		MessageDialog dialog = new MessageDialog(SettingsApp.getMainWindow(), MessageType.INFO, "匯入聯絡人姓名",
				"讀取聯絡人姓名...");
		(new Thread(() -> {
			SettingsApp.importContactNames(dialog::show);
			SettingsApp.finishContactImport(dialog);
		})).start();
	}
}
