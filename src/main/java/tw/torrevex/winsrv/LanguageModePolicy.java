package tw.torrevex.winsrv;

import java.util.HashMap;
import java.util.Map;

import tw.torrevex.windows.TorrevexSettings;

/**
 * Chooses the Chinese/English mode when focus moves to an application, remembering the mode per
 * application name.
 */
final class LanguageModePolicy {
  private final Map<String, Boolean> modeByApp = new HashMap<>();
  private String currentApp;

  /** Return the language mode to apply when focus has just changed. */
  final boolean onAppFocus(TorrevexSettings.LanguageMode mode, String exeName,
      boolean currentModeChinese) {
    // A null name is stored as "", so all unnamed applications share one remembered mode.
    String app = exeName == null ? "" : exeName;
    // Compared before currentApp is replaced, so it tells whether focus stayed on the same
    // application.
    final boolean unchanged = app.equals(currentApp);
    if (currentApp != null) {
      // The outgoing application's mode is saved even when focus does not change.
      modeByApp.put(currentApp, currentModeChinese);
    }
    currentApp = app;
    if (unchanged) {
      return currentModeChinese;
    }
    switch (mode) {
      case DEFAULT_ENGLISH:
        return false;
      case DEFAULT_CHINESE:
        return true;
      case REMEMBER_PER_APP:
        Boolean remembered = modeByApp.get(app);
        // An application seen for the first time keeps whatever mode is current.
        return remembered == null ? currentModeChinese : remembered;
      default:
        return currentModeChinese;
    }
  }
}
