package tw.torrevex.windows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/**
 * Shared by the settings app tests: a temporary home folder, preferences.dat, and
 * finding Swing components.
 */
final class SettingsAppTesting {
    private static File home;

    private SettingsAppTesting() {
    }

    /**
     * Points user.home (and so the app-data folder) at a temporary folder, once per JVM.
     */
    static synchronized File appDataDirectory() throws IOException {
        if (home == null) {
            home = Files.createTempDirectory("settings-app-test").toFile();
            System.setProperty("user.home", home.getAbsolutePath());
        }
        return AppUtils.getAppDataDirectory();
    }

    /**
     * Writes preferences.dat in SettingsManager's layout, for this machine.
     */
    static void writePreferences(long packed, String theme, String font, int fontStyle,
            boolean shiftKeyToMove, boolean shiftKjhl, boolean shiftIkjl) throws IOException {
        File file = new File(appDataDirectory(), "preferences.dat");
        UUID machine = UUID.fromString(AppUtils.readMachineGuid());
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeLong(packed);
            out.writeLong(machine.getMostSignificantBits());
            out.writeLong(machine.getLeastSignificantBits());
            out.writeUTF(theme);
            out.writeUTF(font);
            out.writeInt(fontStyle);
            out.writeBoolean(shiftKeyToMove);
            out.writeBoolean(shiftKjhl);
            out.writeBoolean(true);
            out.writeBoolean(shiftIkjl);
        }
    }

    /**
     * Runs SettingsApp.showSettings on the Swing thread; with aotTraining it returns once laid out,
     * otherwise it returns at once and the dialog opens.
     */
    static void showSettings(boolean aotTraining) throws Exception {
        Method show = SettingsApp.class.getDeclaredMethod("showSettings", boolean.class);
        show.setAccessible(true);
        Runnable run = () -> {
            try {
                show.invoke(null, aotTraining);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
        };
        if (aotTraining) {
            SwingUtilities.invokeAndWait(run);
        } else {
            SwingUtilities.invokeLater(run);
        }
    }

    static <T> T onEdt(Callable<T> task) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> error = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(task.call());
            } catch (Exception ex) {
                error.set(ex);
            }
        });
        if (error.get() != null) {
            throw error.get();
        }
        return result.get();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition, 10000);
    }

    static void waitFor(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    /**
     * Answers the file chooser that opens next, as a user would: picks {@code file}, approves.
     */
    static void answerChooser(File file) throws Exception {
        AtomicReference<JFileChooser> chooser = new AtomicReference<>();
        waitFor(() -> {
            for (Window window : Window.getWindows()) {
                if (window.isShowing()) {
                    chooser.compareAndSet(null, find(window, JFileChooser.class, c -> true));
                }
            }
            return chooser.get() != null;
        });
        onEdt(() -> {
            chooser.get().setSelectedFile(file);
            chooser.get().approveSelection();
            return null;
        });
    }

    /**
     * Waits until the dialog titled {@code title} offers its OK button, presses it and returns the
     * message it showed (a MessageDialog's label, or a JOptionPane's message).
     */
    static String answerDialog(String title) throws Exception {
        AtomicReference<String> message = new AtomicReference<>();
        waitFor(() -> {
            try {
                return onEdt(() -> {
                    Window window = showingWindow(title);
                    JOptionPane pane = window == null ? null : find(window, JOptionPane.class, p -> true);
                    if (pane != null) {
                        message.set(String.valueOf(pane.getMessage()));
                        pane.setValue(JOptionPane.OK_OPTION);
                        return true;
                    }
                    JButton ok = window == null ? null
                            : find(window, JButton.class, b -> b.isShowing() && "OK".equals(b.getText()));
                    if (ok == null) {
                        return false;
                    }
                    message.set(find(window, JLabel.class, l -> String.valueOf(l.getText()).startsWith("<html>"))
                            .getText().replaceAll("<[^>]*>", ""));
                    ok.doClick();
                    return true;
                });
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        return message.get();
    }

    /**
     * @return the file's text, or "" while it does not exist
     */
    static String read(File file) {
        try {
            return file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    static Window showingWindow(String title) {
        for (Window window : Window.getWindows()) {
            if (window.isShowing() && window instanceof java.awt.Dialog
                    && title.equals(((java.awt.Dialog) window).getTitle())) {
                return window;
            }
        }
        return null;
    }

    /**
     * @return the components of that type, in the order they were added
     */
    static <T extends Component> java.util.List<T> findAll(Container root, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<>();
        for (Component child : root.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test((T) child)) {
                return (T) child;
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
