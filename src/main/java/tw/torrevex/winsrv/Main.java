package tw.torrevex.winsrv;

import java.util.Date;

import tw.torrevex.windows.TorrevexSettings;

/**
 * Entry point: reads the command-line options and either creates a trial license
 * ({@code --createTrialLicense}) or starts the server loop.
 */
public final class Main {

  public static void main(String[] args) {
    String appDataRoot = null;
    String programRoot = null;
    String settingsAppPath = null;
    String installerVersion = "dev";
    // Options are read in pairs, so a trailing option with no value is ignored and unknown names
    // skip their value too.
    for (int i = 0; i + 1 < args.length; i += 2) {
      switch (args[i]) {
        case "--appdata":
          appDataRoot = args[i + 1];
          break;
        case "--program":
          programRoot = args[i + 1];
          break;
        case "--settingsapp":
          settingsAppPath = args[i + 1];
          break;
        case "--version":
          installerVersion = args[i + 1];
          break;
      }
    }
    // Environment roots are set before any settings or engine access; unset roots stay null.
    ServerEnv.init(appDataRoot, programRoot, settingsAppPath);

    boolean wantTrial = false;
    for (String arg : args) {
      // This flag is looked for at any position, since it takes no value and the paired scan could
      // pass over it.
      if ("--createTrialLicense".equals(arg)) {
        wantTrial = true;
      }
    }

    if (wantTrial) {
      TorrevexSettings settings = TorrevexSettings.getInstance();
      settings.createOrLoadLicenseFile("drill@test", new java.util.Date());
      return;
    }

    final ServerService service = new ServerService();
    service.initEngine();

    final SettingsWatcher watcher = new SettingsWatcher(service.log());
    watcher.prime();

    // A failure while starting the update checker is logged and does not stop the server.
    try {
      UpdateChecker updater = UpdateChecker.create(TorrevexSettings.getInstance(), service.log());
      service.setUpdateChecker(updater);
      updater.start();
    } catch (Throwable t) {
      service.log().debug("Main", "update checker start-up failed; update check disabled", t);
    }

    RequestDispatcher dispatcher = new RequestDispatcher(service, watcher, installerVersion);
    // The loop reads requests from stdin and writes replies to stdout.
    ServerLoop loop = new ServerLoop(service, dispatcher, System.in, System.out);
    // run blocks in this thread until the request loop ends.
    loop.run();
  }

  private Main() {
  }
}
