package tw.torrevex.windows;

import tw.torrevex.common.ui.Action;
import tw.torrevex.common.ui.AppContext;

final class ContactNameClearAction extends Action {
	@Override
	public final void execute() {
		if (AppContext.confirm(SettingsApp.getMainWindow(),
				"清除聯絡人姓名", "確定要從用戶詞庫中刪除之前匯入的聯絡人姓名嗎？")) {
			SettingsApp.clearContactNames();
			AppContext.showMessage(SettingsApp.getMainWindow(),
					"清除聯絡人姓名", "清除完成。");
		}
	}
}
