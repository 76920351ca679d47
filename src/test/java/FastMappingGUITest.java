/*
 * Tests FastMappingGUI by driving its real Swing window. Each test builds the GUI on the event
 * thread and starts with no batch file. Actions are then fired asynchronously on the event thread,
 * so a modal dialog they open does not block the test thread. The test thread polls for that
 * dialog, answers or fills it, and then waits on the returned future. This order matters: waiting
 * before the dialog is closed would time out.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Drives the real window; surefire runs in target/ with stubs/ first on PATH.
 */
class FastMappingGUITest {

    /**
     * Assigned on the event thread in open; the tests read its package-visible fields directly.
     */
    private FastMappingGUI gui;
    /**
     * Relative to the working directory, so it is the same file the GUI writes.
     */
    private final Path batch = Path.of(FastMappingGUI.BATCH_FILE);

    @BeforeEach
    void open() throws Exception {
        // invokeAndWait ensures gui is assigned before the test body reads it.
        SwingUtilities.invokeAndWait(() -> gui = new FastMappingGUI());
        // Deleting first means any later existence check proves this test wrote the file.
        Files.deleteIfExists(batch);
    }

    @AfterEach
    void close() throws Exception {
        // Disposing the frame keeps old windows out of the next test's window scan in dialogWith.
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(gui.locFile).dispose());
    }

    @Test
    void startOpensTheWindowWithTheDefaults() {
        assertEquals("MarkerView", ((JFrame) SwingUtilities.getWindowAncestor(gui.locFile)).getTitle());
        assertEquals("", gui.locFile.getText());
        // The order is matrix, chromosomes, core LOD, low LOD, missing value, three screening
        // values, smoothing group threshold and singleton threshold.
        assertFields("matrix.txt", "1", "16.0", "2.0", "0.2", "50.0", "50.0", "50.0", "100", "0.05");
        assertTrue(gui.group.isSelected());
        assertFalse(gui.order.isSelected());
        assertTrue(gui.smooth.isSelected());
    }

    @Test
    void browseButtonsPutTheChosenPathIntoTheirFields() throws Exception {
        // Absolute paths let the field text match getAbsolutePath. The chooser is only handed
        // these files, so they need not exist.
        File chosen = new File("chosen.txt").getAbsoluteFile();
        File other = new File("other.txt").getAbsoluteFile();

        choose("getLoc", chosen, true).get(10, TimeUnit.SECONDS);
        assertEquals(chosen.getAbsolutePath(), gui.locFile.getText());
        // Cancelling leaves the field at the previously approved path.
        choose("getLoc", other, false).get(10, TimeUnit.SECONDS);
        assertEquals(chosen.getAbsolutePath(), gui.locFile.getText());

        choose("getMatrix", chosen, true).get(10, TimeUnit.SECONDS);
        assertEquals(chosen.getAbsolutePath(), gui.matrixFile.getText());
        choose("getMatrix", other, false).get(10, TimeUnit.SECONDS);
        assertEquals(chosen.getAbsolutePath(), gui.matrixFile.getText());
    }

    @Test
    void loadParametersFillsTheFieldsByLinePosition() throws Exception {
        gui.locFile.setText("my.loc");
        gui.smoothGroupThreshold.setText("7");
        // The smoothing threshold set to 7 above reads 100 after loading, although the file has no
        // line for it. The loc field keeps its text.
        File params = write("params.txt", "matrix = \"m2.txt\"\nchromosomes = 3\ncore = 10.0\nlow = 3.0\n"
                + "mv = 0.1\na = 11.0\nb = 12.0\nc = 13.0\norder = 1\n");
        choose("getParameters", params, true).get(10, TimeUnit.SECONDS);
        assertEquals("my.loc", gui.locFile.getText());
        assertFields("m2.txt", "3", "10.0", "3.0", "0.1", "11.0", "12.0", "13.0", "100", "0.05");
        assertTrue(gui.order.isSelected());

        // Only the value 1 was seen to select order; true clears it.
        write("params.txt", Files.readString(params.toPath()).replace("order = 1", "order = true"));
        choose("getParameters", params, true).get(10, TimeUnit.SECONDS);
        assertFalse(gui.order.isSelected());

        // A missing file and a short file each give a dialog and leave every field as it was.
        File missing = new File("missing.txt").getAbsoluteFile();
        // The future completes only after the error dialog is closed, so answerMessage must run
        // before get.
        CompletableFuture<Void> done = choose("getParameters", missing, true);
        assertTrue(answerMessage().contains("missing.txt"));
        done.get(10, TimeUnit.SECONDS);
        assertFields("m2.txt", "3", "10.0", "3.0", "0.1", "11.0", "12.0", "13.0", "100", "0.05");

        // A two-line file changes nothing, not even the matrix field it does contain.
        done = choose("getParameters", write("short.txt", "matrix = \"m3.txt\"\nchromosomes = 4\n"), true);
        answerMessage();
        done.get(10, TimeUnit.SECONDS);
        assertEquals("my.loc", gui.locFile.getText());
        assertFields("m2.txt", "3", "10.0", "3.0", "0.1", "11.0", "12.0", "13.0", "100", "0.05");

        AtomicReference<AbstractButton> run = new AtomicReference<>();
        // The button is looked up by its text on the event thread, so the real wiring is exercised
        // rather than actionPerformed.
        SwingUtilities.invokeAndWait(() -> run.set(find(SwingUtilities.getWindowAncestor(gui.locFile),
                AbstractButton.class, "Run FastMapping")));
        // The fields hold my.loc and m2.txt here, which pass validation, so the run ends with Done
        // and writes the batch file.
        done = CompletableFuture.runAsync(() -> run.get().doClick(), SwingUtilities::invokeLater);
        assertEquals("Done", answerMessage());
        done.get(10, TimeUnit.SECONDS);
        assertTrue(Files.exists(batch));
    }

    @Test
    void runWritesTheCommandLineIntoFmBatAndRunsIt() throws Exception {
        // Spaces in the names check that both paths are quoted.
        String matrix = write("run matrix.txt", "m1\nm2\n").getAbsolutePath();
        String loc = write("run loc.txt", "l1\n").getAbsolutePath();
        gui.locFile.setText(loc);
        gui.matrixFile.setText(matrix);
        assertEquals("Done", run());
        // With the defaults, group on gives -g 1 16.0 2.0, smooth on gives -s 100 0.05, and order
        // off adds nothing.
        assertEquals("fast_mapping -g 1 16.0 2.0 -q 0.2 50.0 50.0 50.0 -s 100 0.05 -m \"" + matrix + "\" \"" + loc
                + "\"\n", Files.readString(batch));

        // A batch file treats % specially, so the expected text doubles it.
        String percentLoc = write("run 50%loc.txt", "l1\n").getAbsolutePath();
        gui.locFile.setText(percentLoc);
        // Each doClick toggles one box: order turns on, and group and smooth turn off, so -g and
        // -s drop out and -o appears.
        SwingUtilities.invokeAndWait(() -> {
            gui.order.doClick();
            gui.group.doClick();
            gui.smooth.doClick();
        });
        assertEquals("Done", run());
        assertEquals("fast_mapping -q 0.2 50.0 50.0 50.0 -o -m \"" + matrix + "\" \""
                + percentLoc.replace("%", "%%") + "\"\n", Files.readString(batch));

        // fm.bat cannot be written: the error is shown instead of "Done".
        Files.delete(batch);
        // A directory at the batch path makes the write fail.
        Files.createDirectory(batch);
        try {
            assertTrue(run().contains(FastMappingGUI.BATCH_FILE));
        } finally {
            // The finally block removes the directory even if the assertion fails.
            Files.delete(batch);
        }
    }

    @Test
    void runChecksTheFieldsBeforeWritingFmBat() throws Exception {
        // Checks run in order: loc file, matrix file, numbers, then quotes in names. Each failure
        // returns before anything is written.
        assertEquals("Please enter a Loc file", run());
        gui.locFile.setText("a.loc");
        gui.matrixFile.setText("");
        assertEquals("Please enter a matrix file", run());
        gui.matrixFile.setText("matrix.txt");
        gui.coreLOD.setText("high");
        assertEquals("Invalid number: high", run());
        gui.coreLOD.setText("16.0");
        gui.locFile.setText("a\".loc");
        assertEquals("Invalid file name: a\".loc", run());
        assertFalse(Files.exists(batch));
    }

    /**
     * expected must hold at least ten values. The index in the message shows which field differed.
     */
    private void assertFields(String... expected) {
        JTextField[] fields = {gui.matrixFile, gui.chromosomes, gui.coreLOD, gui.lowLOD, gui.missingValue,
                gui.oneToOneScreening, gui.codomScreening, gui.oneToThreeScreening, gui.smoothGroupThreshold,
                gui.singletonThreshold};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(expected[i], fields[i].getText(), "field " + i);
        }
    }

    private static File write(String name, String text) throws Exception {
        // Writes relative to the working directory, overwriting any existing file, and returns the
        // absolute path.
        return Files.writeString(Path.of(name), text).toFile().getAbsoluteFile();
    }

    private CompletableFuture<Void> click(String command) {
        // Using invokeLater as the executor runs the handler on the event thread. The future
        // completes only when the handler returns, which for a modal dialog is after the dialog
        // closes.
        return CompletableFuture.runAsync(
                () -> gui.actionPerformed(new ActionEvent(gui, ActionEvent.ACTION_PERFORMED, command)),
                SwingUtilities::invokeLater);
    }

    /** Clicks Run FastMapping and returns the message of the dialog that follows, then closes it. */
    private String run() throws Exception {
        CompletableFuture<Void> done = click("Run FastMapping");
        String message = answerMessage();
        done.get(10, TimeUnit.SECONDS);
        return message;
    }

    /** Clicks a browse button and approves or cancels its chooser with the given file. */
    private CompletableFuture<Void> choose(String command, File file, boolean approve) throws Exception {
        CompletableFuture<Void> done = click(command);
        // Found while the handler is still blocked inside the modal chooser.
        JFileChooser chooser = dialogWith(JFileChooser.class);
        // Approving or cancelling closes the chooser, so the handler resumes and the future can
        // complete.
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(file);
            if (approve) {
                chooser.approveSelection();
            } else {
                chooser.cancelSelection();
            }
        });
        return done;
    }

    private String answerMessage() throws Exception {
        JOptionPane pane = dialogWith(JOptionPane.class);
        // The message is read before the pane is closed.
        String message = String.valueOf(pane.getMessage());
        // Setting the value dismisses the option pane's dialog.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return message;
    }

    private static <T extends Component> T dialogWith(Class<T> type) throws Exception {
        AtomicReference<T> found = new AtomicReference<>();
        // Polls up to 500 times at 20 ms, about ten seconds, before the assertion fails.
        for (int i = 0; i < 500 && found.get() == null; i++) {
            Thread.sleep(20);
            SwingUtilities.invokeAndWait(() -> {
                for (Window window : Window.getWindows()) {
                    // Only showing dialogs are searched, and the first match wins.
                    if (window instanceof JDialog && window.isShowing() && found.get() == null) {
                        found.set(find(window, type, null));
                    }
                }
            });
        }
        assertNotNull(found.get(), "no dialog with a " + type.getSimpleName());
        return found.get();
    }

    private static <T extends Component> T find(Container parent, Class<T> type, String text) {
        for (Component child : parent.getComponents()) {
            // A non-null text casts to AbstractButton, so callers pass text only for button types.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
                return type.cast(child);
            }
            // The search is depth-first, so a nested match is returned before later siblings are
            // checked.
            if (child instanceof Container) {
                T found = find((Container) child, type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null tells the caller that nothing matched in this subtree.
        return null;
    }
}
