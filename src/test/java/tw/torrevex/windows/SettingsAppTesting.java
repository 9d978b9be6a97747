package tw.torrevex.windows;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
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
        // user.home is set only once per JVM. Every test and every call shares one folder, and
        // files one test leaves stay there for the next.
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
        // After the packed long, the layout holds this machine's GUID as two longs, most
        // significant half first.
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
            // This flag has no parameter and is always written as true.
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
        // setAccessible lets the test call showSettings whatever its declared access.
        show.setAccessible(true);
        Runnable run = () -> {
            try {
                // An exception from showSettings itself arrives wrapped in
                // InvocationTargetException, a ReflectiveOperationException, and is rethrown
                // unchecked on the Swing thread.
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

    /**
     * Runs the task with invokeAndWait and rethrows its Exception on the calling thread. It must
     * not be called on the Swing thread, where invokeAndWait throws an Error. Errors such as
     * AssertionError are not caught here and reach the caller wrapped in
     * InvocationTargetException.
     */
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
        // The condition is checked before the deadline, so one already true returns at once.
        // Otherwise it is polled every 50 ms until an AssertionError after the timeout.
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
                    // compareAndSet keeps the first chooser found. A null from find never replaces
                    // it.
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
                        // Setting the value closes the pane's dialog as if OK had been pressed.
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
            // Returning "" while the file is missing lets callers poll with contains and split.
            return file.exists() ? Files.readString(file.toPath(), StandardCharsets.UTF_8) : "";
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }

    /**
     * Starts a stand-in from stubs/ (its error output to a log in the app-data folder), ended with
     * the JVM; returns the port that its ready line ("ready udp=P http=H") names for {@code key}.
     */
    static int startStandIn(String key, String script, String... args) throws IOException {
        java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("python3",
                new File("stubs", script).getAbsolutePath()));
        command.addAll(java.util.List.of(args));
        Process standIn = new ProcessBuilder(command)
                .redirectError(new File(appDataDirectory(), script + ".log")).start();
        // The stub is destroyed when this JVM exits. Nothing ends it earlier.
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::destroy));
        // This blocks until the stub prints and flushes its first line. A null means it exited
        // first.
        String ready = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        if (ready == null) {
            throw new IOException(script + " did not start");
        }
        // Keeps the digits after "key=". For example, "ready udp=5001 http=8080" with key "http"
        // gives 8080. If the key is absent, the line comes back unchanged and parseInt throws.
        return Integer.parseInt(ready.replaceFirst("^.*\\b" + key + "=(\\d+).*$", "$1"));
    }

    /**
     * Answers every license query on a loopback UDP port with {@code replyJson}, as the license
     * server would; returns the port.
     */
    static int answerLicenseQueries(String replyJson) throws IOException {
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        Thread answering = new Thread(() -> {
            // The reply is scrambled once and the same bytes answer every query. A query longer
            // than 4096 bytes is truncated.
            byte[] reply = AppUtils.scrambleToBytes(replyJson);
            try {
                while (true) {
                    DatagramPacket query = new DatagramPacket(new byte[4096], 4096);
                    socket.receive(query);
                    socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            } catch (IOException ex) {
                // socket closed
            }
        });
        // As a daemon thread it does not keep the JVM alive. receive blocks until the socket is
        // closed.
        answering.setDaemon(true);
        answering.start();
        return socket.getLocalPort();
    }

    /**
     * Points the license query at {@code licensePort} and GoogleServices at the sign-in stand-in
     * (signed in as user@test, 王小明, with these contact names), opens the settings window with
     * {@code log=y} and returns the account tab.
     */
    static Container openSignedOut(int licensePort, String contactNames) throws Exception {
        File appData = appDataDirectory();
        Files.writeString(new File(appData, "torrevex.ini").toPath(), "log=y\n");
        File contacts = new File(appData, "contacts.txt");
        Files.writeString(contacts.toPath(), contactNames);
        int googlePort = startStandIn("http", "google_signin.py", "--email", "user@test", "--name", "王小明",
                "--contacts", contacts.getPath());
        System.setProperty("torrevex.googleRoot", "http://127.0.0.1:" + googlePort + "/");
        for (String[] field : new String[][] { { "serverAddress", "127.0.0.1" }, { "serverPort", "" + licensePort } }) {
            Field server = SettingsApp.class.getDeclaredField(field[0]);
            server.setAccessible(true);
            server.set(null, field[1]);
        }
        // Clearing window makes the wait below see the newly opened window, not one left by an
        // earlier test.
        SettingsApp.window = null;
        showSettings(false);
        waitFor(() -> SettingsApp.window != null && SettingsApp.window.getDialog().isShowing());
        return onEdt(() -> (Container) find(SettingsApp.window.getDialog(), JTabbedPane.class, t -> true)
                .getComponentAt(1));
    }

    /**
     * @return the buttons of the account tab, in their order (scroll bar arrows are subclasses)
     */
    static java.util.List<JButton> buttons(Container accountTab) throws Exception {
        return onEdt(() -> findAll(accountTab, JButton.class).stream().filter(b -> b.getClass() == JButton.class)
                .collect(java.util.stream.Collectors.toList()));
    }

    /**
     * Presses the sign-in button and goes where the browser goes from the /Start page that the
     * log names: /Go, the stand-in's authorization page and back to /Callback with the code it
     * issued, or with {@code callbackQuery} in place of the stand-in's answer.
     */
    static void signIn(Container accountTab, String callbackQuery) throws Exception {
        File log = new File(appDataDirectory(), "torrevex.log");
        // With limit -1 the split keeps trailing empty strings, so the count is occurrences plus
        // one. A larger count after the click means a new launch was logged.
        int launches = read(log).split("Launch 1 of 3 -> ", -1).length;
        JButton signInButton = buttons(accountTab).get(0);
        onEdt(() -> {
            signInButton.doClick();
            return null;
        });
        waitFor(() -> read(log).split("Launch 1 of 3 -> ", -1).length > launches);
        String[] parts = read(log).split("Launch 1 of 3 -> ", -1);
        // (?s) lets . span newlines, so all text after the latest launch's first /Start is
        // dropped. That leaves its URL ending in /Start.
        String start = parts[parts.length - 1].replaceFirst("(?s)/Start.*", "/Start");
        URI target = URI.create(start.replace("/Start", "/Go"));
        if (callbackQuery != null) {
            // The user leaves the authorization page with a refusal: /Go, then the callback.
            HttpClient.newHttpClient().send(HttpRequest.newBuilder(target).build(), HttpResponse.BodyHandlers.discarding());
            target = URI.create(start.replace("/Start", "/Callback?" + callbackQuery));
        }
        HttpResponse<String> page = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.ALWAYS).build()
                .send(HttpRequest.newBuilder(target).build(), HttpResponse.BodyHandlers.ofString());
        // Every redirect is followed, and the final page must be /Callback with status 200.
        if (page.statusCode() != 200 || !page.uri().getPath().equals("/Callback")) {
            throw new AssertionError(page.uri() + " " + page.statusCode());
        }
    }

    /**
     * @return the first column of the rows that {@code sql} selects from the SQLite file
     */
    static java.util.List<String> query(File db, String sql, String... args) throws Exception {
        java.util.List<String> rows = new java.util.ArrayList<>();
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + db.getAbsolutePath());
             PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < args.length; i++) {
                // JDBC parameters are 1-based, and every argument is bound as a string.
                statement.setString(i + 1, args[i]);
            }
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    rows.add(rs.getString(1));
                }
            }
        }
        return rows;
    }

    static Window showingWindow(String title) {
        for (Window window : Window.getWindows()) {
            // Returns the first showing dialog with that exact title, or null.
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
        // Depth-first, with a parent ahead of its children, which gives the order-added result.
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
            // The unchecked cast is guarded by isInstance.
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
