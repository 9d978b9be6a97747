package tw.torrevex.windows;

import java.awt.Dialog;
import java.awt.Window;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * Test driver, run in a JVM of its own by SettingsAppStartupTest: starts SettingsApp.main as the
 * installed program starts (no arguments), prints "dialog TITLE | TEXT" on stdout whenever a
 * dialog other than the settings window shows or changes its text, and answers a yes/no question
 * with args[0] ("yes" or "no").
 */
final class SettingsAppDriver {

    public static void main(String[] args) throws Exception {
        // Outside the portable mode, main sends System.out to message dialogs.
        PrintStream report = System.out;
        // This is a UIManager key, not a label. It is looked up in each pane's own locale so it
        // matches the button text that pane shows.
        String answer = "yes".equals(args[0]) ? "OptionPane.yesButtonText" : "OptionPane.noButtonText";
        // main runs on its own thread because it may block. This loop keeps polling for dialogs
        // meanwhile.
        new Thread(() -> SettingsApp.main(new String[0]), "SettingsApp.main").start();
        Map<Window, String> shown = new HashMap<>();
        while (true) {
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Only dialogs other than the settings window are reported.
                    if (!(window instanceof Dialog) || !window.isShowing() || window == SettingsApp.getWindow()) {
                        continue;
                    }
                    JOptionPane pane = SettingsAppTesting.find(window, JOptionPane.class, p -> true);
                    String text = pane != null ? String.valueOf(pane.getMessage())
                            : SettingsAppTesting.findAll(window, JLabel.class).stream().map(JLabel::getText)
                                    .filter(Objects::nonNull).collect(Collectors.joining(" "));
                    String line = "dialog " + ((Dialog) window).getTitle() + " | " + text;
                    // put returns the previous line for this window. A line is printed only when
                    // the window is new or its text changed, so polling every 20 ms does not
                    // repeat it.
                    if (!line.equals(shown.put(window, line))) {
                        report.println(line);
                    }
                    if (pane != null && pane.getOptionType() == JOptionPane.YES_NO_OPTION) {
                        String label = UIManager.getString(answer, pane.getLocale());
                        SettingsAppTesting.find(pane, JButton.class, b -> label.equals(b.getText())).doClick();
                    }
                }
            });
            // The loop never ends by itself. The process ends through System.exit in the app, or
            // when the test destroys it.
            Thread.sleep(20);
        }
    }
}
