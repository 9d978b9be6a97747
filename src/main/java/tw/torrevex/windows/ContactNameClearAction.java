/*
 * Asks the user to confirm, then clears the imported contact names through SettingsApp and reports
 * completion in an info dialog.
 */
package tw.torrevex.windows;

import tw.torrevex.ui.common.Action;
import tw.torrevex.ui.widgets.Dialogs;

final class ContactNameClearAction extends Action {
	@Override
	public final void perform() {
		if (Dialogs.confirm(SettingsApp.getWindow(),
				"清除聯絡人姓名", "確定要從用戶詞庫中刪除之前匯入的聯絡人姓名嗎？")) {
			SettingsApp.clearContacts();
			Dialogs.showInfo(SettingsApp.getWindow(),
					"清除聯絡人姓名", "清除完成。");
		}
	}
}
