/*
 * Builds a Swing form that collects input file paths and mapping parameters, writes them as one
 * fast_mapping command into a batch file and launches that file. The constructor lays out rows
 * through the add helpers. Every browse button, checkbox and the run button report back to
 * actionPerformed, which dispatches on the action command string. Checkbox clicks flip boolean
 * flags that runFastMapping later reads. Loading a parameters file clears the panel and rebuilds
 * the same rows with values from the file, and field text is checked only when the command is
 * built, by numberArg and pathArg.
 */
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Acts as the single listener for all its buttons and checkboxes, so every action command string
 * set below must match a branch in actionPerformed.
 */
public final class FastMappingGUI implements ActionListener {

    /**
     * Each default becomes the initial text of its field; getParameters reuses the two SMOOTH
     * defaults rather than reading them from the file.
     */
    static final String DEFAULT_MATRIX_FILE = "matrix.txt";
    static final int DEFAULT_CHROMOSOMES = 1;
    static final double DEFAULT_CORE_LOD = 16.0;
    static final double DEFAULT_LOW_LOD = 2.0;
    static final double DEFAULT_MV = 0.2;
    static final double DEFAULT_11_THRESH = 50.0;
    static final double DEFAULT_121_THRESH = 50.0;
    static final double DEFAULT_13_THRESH = 50.0;
    static final int DEFAULT_SMOOTH_GROUP_THRESH = 100;
    static final double DEFAULT_SINGLETON_THRESH = 0.05;
    /**
     * A relative name, so the batch file is written into and run from the process's current
     * directory.
     */
    static final String BATCH_FILE = "fm.bat";

    /**
     * Taken from user.dir at startup and used as the starting folder of every file chooser.
     */
    public String workingDirectory;
    private JFrame mainFrame;
    private JPanel mainPanel;

    // Define a JTextField:
    JTextField locFile;
    JTextField matrixFile;
    JTextField parametersFile;
    JTextField chromosomes;
    JTextField coreLOD;
    JTextField lowLOD;
    JTextField missingValue;
    JTextField oneToOneScreening;
    JTextField codomScreening;
    JTextField oneToThreeScreening;
    JTextField smoothGroupThreshold;
    JTextField singletonThreshold;

    //Define Boolean settings
    JCheckBox order;
    /**
     * Each flag starts equal to its checkbox's initial state and is flipped on every click of that
     * box, so the two stay in step; getParameters recreates the boxes from these flags.
     */
    boolean runOrder = false;

    JCheckBox group;
    boolean runGroup = true;

    JCheckBox smooth;
    boolean runSmooth = true;

    public FastMappingGUI() {

        // Create the main JFrame:
        JFrame.setDefaultLookAndFeelDecorated(true);
        mainFrame = new JFrame("MarkerView");
        mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

        // Get the dir where we started
        workingDirectory = System.getProperty("user.dir");
        System.out.println("Working Directory=" + workingDirectory);

        mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        mainFrame.setContentPane(mainPanel);

        // Rows appear in the order they are added to the vertical panel, and getParameters repeats
        // this same sequence when it rebuilds the form.
        locFile = addFileField(locFile, "Loc File     ", "", "getLoc");
        matrixFile = addFileField(matrixFile, "Matrix File", DEFAULT_MATRIX_FILE, "getMatrix");

        mainPanel.add(new JLabel("____________________________________________"));

        parametersFile = addFileField(parametersFile, "Load parameters from file:", "", "getParameters");

        mainPanel.add(new JLabel("     "));

        // Add Groups and associated values
        group = addCheckBox(group, "Group markers", runGroup, "runGroup");
        chromosomes = addField(chromosomes, "Chromosomes", Integer.toString(DEFAULT_CHROMOSOMES));
        coreLOD = addField(coreLOD, "Core LOD grouping      ", Double.toString(DEFAULT_CORE_LOD));
        lowLOD = addField(lowLOD, "Low LOD for grouping ", Double.toString(DEFAULT_LOW_LOD));
        mainPanel.add(new JLabel("     "));
        missingValue = addField(missingValue, "Missing Value Screening Ratio", Double.toString(DEFAULT_MV));
        oneToOneScreening = addField(oneToOneScreening, "1 : 1 Segregation Chi_square Threshold     ", Double.toString(DEFAULT_11_THRESH));
        codomScreening = addField(codomScreening, "1 : 2 : 1 Segregation Chi_square Threshold", Double.toString(DEFAULT_121_THRESH));
        oneToThreeScreening = addField(oneToThreeScreening, "1 : 3 Segregation Chi_square Threshold     ", Double.toString(DEFAULT_13_THRESH));
        mainPanel.add(new JLabel("     "));
        order = addCheckBox(order, "Order individuals", runOrder, "runOrder");
        mainPanel.add(new JLabel("     "));
        smooth = addCheckBox(smooth, "Use SMOOTH", runSmooth, "runSmooth");
        smoothGroupThreshold = addField(smoothGroupThreshold, "Minimum Group Size for SMOOTH", Integer.toString(DEFAULT_SMOOTH_GROUP_THRESH));
        singletonThreshold = addField(singletonThreshold, "Singleton Threshold for SMOOTH ", Double.toString(DEFAULT_SINGLETON_THRESH));

        mainPanel.add(new JLabel("____________________________________________"));

        // This button gets no action command, so Swing reports its label, which is the string
        // actionPerformed matches to start a run.
        JButton button = new JButton("Run FastMapping");
        button.addActionListener(this);
        mainPanel.add(button);

        mainFrame.pack();
        mainFrame.setVisible(true);

    }

    /**
     * Adds a label and a new text field as one horizontal row and returns the field for the caller
     * to store. Fixed minimum and maximum sizes keep BoxLayout from stretching the field to the
     * panel width.
     */
    private JTextField addField(JTextField field, String name, String defaultValue) {
        JPanel rowPanel = new JPanel();
        rowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));

        JLabel nameLabel = new JLabel(name + "  ");

        JTextField returnField = new JTextField(defaultValue);
        returnField.setMinimumSize(new Dimension(40, 25));
        returnField.setMaximumSize(new Dimension(40, 25));

        rowPanel.add(nameLabel);
        rowPanel.add(returnField);

        mainPanel.add(rowPanel);
        return returnField;
    }

    /**
     * Works like addField but with a wider field and a browse button whose action command tells
     * actionPerformed which chooser branch to run.
     */
    private JTextField addFileField(JTextField field, String name, String defaultValue, String cmd) {
        JPanel rowPanel = new JPanel();
        rowPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));

        JLabel nameLabel = new JLabel(name + "  ");

        JTextField returnField = new JTextField(defaultValue);
        returnField.setMinimumSize(new Dimension(100, 25));
        returnField.setMaximumSize(new Dimension(100, 25));

        JButton button = new JButton("browse");
        button.setMinimumSize(new Dimension(60, 25));
        button.setMaximumSize(new Dimension(60, 25));
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setActionCommand(cmd);
        button.addActionListener(this);

        rowPanel.add(nameLabel);
        rowPanel.add(returnField);
        rowPanel.add(button);

        mainPanel.add(rowPanel);
        return returnField;
    }

    /**
     * Creates the checkbox with the given starting state; its command must match one of the toggle
     * branches in actionPerformed for the flag to follow the box.
     */
    private JCheckBox addCheckBox(JCheckBox returnBox, String name, boolean status, String cmd) {
        returnBox = new JCheckBox(name, status);
        returnBox.setActionCommand(cmd);
        returnBox.addActionListener(this);

        mainPanel.add(returnBox);
        return returnBox;
    }

    /**
     * Dispatches on the action command: the three browse commands open a chooser, the three
     * checkbox commands flip flags, and the run button's label starts runFastMapping. Each command
     * matches at most one branch.
     */
    public void actionPerformed(ActionEvent ae) {
        String command = ae.getActionCommand();
        System.out.println(command);

        if (command == "getLoc") {

            // Create a file chooser
            JFileChooser fc = new JFileChooser(workingDirectory);

            // Show it.
            int returnVal = fc.showOpenDialog(mainFrame);

            // Process the results.
            if (returnVal == JFileChooser.APPROVE_OPTION) {

                // Put the chosen path into the field
                if (locFile != null) {
                    // Stores the absolute path, so the chosen Loc file does not depend on the
                    // working directory at run time.
                    locFile.setText(fc.getSelectedFile().getAbsolutePath());
                }

            } else {
                System.out.println("Open command cancelled by user.");
            }
        }

        if (command == "getMatrix") {

            // Create a file chooser
            JFileChooser fc = new JFileChooser(workingDirectory);

            // Show it.
            int returnVal = fc.showOpenDialog(mainFrame);

            // Process the results.
            if (returnVal == JFileChooser.APPROVE_OPTION) {

                // Put the chosen path into the field
                if (matrixFile != null) {
                    matrixFile.setText(fc.getSelectedFile().getAbsolutePath());
                }

            } else {
                System.out.println("Open command cancelled by user.");
            }
        }

        if (command == "getParameters") {

            // Create a file chooser
            JFileChooser fc = new JFileChooser(workingDirectory);

            // Show it.
            int returnVal = fc.showOpenDialog(mainFrame);

            // Process the results.
            if (returnVal == JFileChooser.APPROVE_OPTION) {

                // Use this file parameters
                if (matrixFile != null) {
                    // Loading replaces the whole panel; a cancelled chooser leaves the form as it
                    // is.
                    getParameters(fc.getSelectedFile());
                }

            } else {
                System.out.println("Open command cancelled by user.");
            }
        }

        // Toggle the flags behind the checkboxes
        if (command == "runOrder") {
            // Flipping the flag instead of reading the checkbox works because flag and box start
            // out equal.
            runOrder = !runOrder;
        }
        if (command == "runGroup") {
            runGroup = !runGroup;
        }
        if (command == "runSmooth") {
            runSmooth = !runSmooth;
        }

        if (command == "Run FastMapping") {
            runFastMapping();
        }

    }

    private void getParameters(File f) {
        try (BufferedReader in = new BufferedReader(new FileReader(f))) {
            String locText = locFile.getText();
            // A file shorter than 9 lines fails here, before the panel is cleared.
            in.mark(1 << 16);
            for (int i = 0; i < 9; i++) {
                if (in.readLine() == null) {
                    throw new IOException("The parameters file needs 9 lines: " + f.getPath());
                }
            }
            in.reset();
            // Clearing happens only after the file has proved long enough, so every row below is
            // re-added from scratch in the constructor's order.
            mainPanel.removeAll();

            // The Loc path was read before removeAll, so the user's choice survives the reload.
            locFile = addFileField(locFile, "Loc File     ", locText, "getLoc");

            // Each line holds "name = value"; keep the part after '='
            String line = in.readLine();
            // Only the text after the first '=' is kept. With no '=', indexOf gives -1 and the
            // whole line is kept. For example, "a = \"m.txt\"" yields m.txt.
            String input = line.substring(line.indexOf('=') + 1).trim().replace("\"", "");
            matrixFile = addFileField(matrixFile, "Matrix File", input, "getMatrix");

            mainPanel.add(new JLabel("____________________________________________"));

            parametersFile = addFileField(parametersFile, "Load parameters from file:", f.getPath(), "getParameters");

            mainPanel.add(new JLabel("     "));

            // Add Groups and associated values
            group = addCheckBox(group, "Group markers", runGroup, "runGroup");

            line = in.readLine();
            // Values other than the matrix path keep any quotes and are checked as numbers only
            // when a run starts; for example, "chromosomes = 12" gives 12.
            input = line.substring(line.indexOf('=') + 1).trim();
            chromosomes = addField(chromosomes, "Chromosomes", input);

            line = in.readLine();
            input = line.substring(line.indexOf('=') + 1).trim();
            coreLOD = addField(coreLOD, "Core LOD grouping      ", input);

            line = in.readLine();
            input = line.substring(line.indexOf('=') + 1).trim();
            lowLOD = addField(lowLOD, "Low LOD for grouping ", input);
            mainPanel.add(new JLabel("     "));

            line = in.readLine();
            input = line.substring(line.indexOf('=') + 1).trim();
            missingValue = addField(missingValue, "Missing Value Screening Ratio", input);

            line = in.readLine();
            input = line.substring(line.indexOf('=') + 1).trim();
            oneToOneScreening = addField(oneToOneScreening, "1 : 1 Segregation Chi_square Threshold     ", input);

            line = in.readLine();
            input = line.substring(line.indexOf('=') + 1).trim();
            codomScreening = addField(codomScreening, "1 : 2 : 1 Segregation Chi_square Threshold", input);

            line = in.readLine();
            input = line.substring(line.indexOf('=') + 1).trim();
            oneToThreeScreening = addField(oneToThreeScreening, "1 : 3 Segregation Chi_square Threshold     ", input);
            mainPanel.add(new JLabel("     "));

            line = in.readLine();
            input = line.substring(line.indexOf('=') + 1).trim();
            // Any other value, such as true or 1.0, turns ordering off.
            if ("1".equals(input)) {
                runOrder = true;
            } else {
                runOrder = false;
            }

            order = addCheckBox(order, "Order individuals", runOrder, "runOrder");
            mainPanel.add(new JLabel("     "));
            smooth = addCheckBox(smooth, "Use SMOOTH", runSmooth, "runSmooth");

            smoothGroupThreshold = addField(smoothGroupThreshold, "Minimum Group Size for SMOOTH", Integer.toString(DEFAULT_SMOOTH_GROUP_THRESH));
            singletonThreshold = addField(singletonThreshold, "Singleton Threshold for SMOOTH ", Double.toString(DEFAULT_SINGLETON_THRESH));

            mainPanel.add(new JLabel("____________________________________________"));

            JButton button = new JButton("Run FastMapping");
            button.addActionListener(this);
            mainPanel.add(button);

            // validate lays out the new children, and repaint clears the old rows from the screen.
            mainPanel.validate();
            mainPanel.repaint();

        } catch (Exception ex) {
            JOptionPane.showMessageDialog(mainFrame,
                    ex.getMessage());
        }
    }

    /**
     * Checks that both file fields are filled, builds one fast_mapping command line from the flags
     * and field text, writes it to the batch file and launches it. With the default values, a Loc
     * file a.loc and ordering off, the line is fast_mapping -g 1 16.0 2.0 -q 0.2 50.0 50.0 50.0 -s
     * 100 0.05 -m "matrix.txt" "a.loc".
     */
    private void runFastMapping() {
        if (locFile.getText().length() == 0) {
            JOptionPane.showMessageDialog(mainFrame,
                    "Please enter a Loc file");
            return;
        }

        if (matrixFile.getText().length() == 0) {
            JOptionPane.showMessageDialog(mainFrame,
                    "Please enter a matrix file");
            return;
        }

        // Options are appended in a fixed order: grouping, screening, ordering, smoothing, then -m
        // with the matrix path, and last the Loc path as the final argument.
        String cmdLine = "fast_mapping";

        try {
            // Put grouping parameters on
            if (runGroup) {
                // The grouping values are left out entirely when the box is clear, while the
                // screening values are always sent.
                cmdLine += " -g " + numberArg(chromosomes.getText()) + " " + numberArg(coreLOD.getText()) + " "
                        + numberArg(lowLOD.getText());
            }
            // Put screening parameters on
            cmdLine += " -q " + numberArg(missingValue.getText()) + " " + numberArg(oneToOneScreening.getText()) + " "
                    + numberArg(codomScreening.getText()) + " " + numberArg(oneToThreeScreening.getText());
            // Order
            if (runOrder) {
                cmdLine += " -o";
            }

            // SMOOTHING
            if (runSmooth) {
                cmdLine += " -s " + numberArg(smoothGroupThreshold.getText()) + " "
                        + numberArg(singletonThreshold.getText());
            }
            cmdLine += " -m \"" + pathArg(matrixFile.getText()) + "\"";
            cmdLine += " \"" + pathArg(locFile.getText()) + "\"";
        } catch (IllegalArgumentException ex) {
            JOptionPane.showMessageDialog(mainFrame,
                    ex.getMessage());
            return;
        }

        try {
            // Creating the writer truncates any earlier batch file, so each run leaves exactly one
            // command in it.
            PrintWriter writer = new PrintWriter(BATCH_FILE);

            writer.write(cmdLine);
            writer.println();
            writer.close();

            System.out.println("\"" + cmdLine + "\"");

        } catch (IOException ex) {
            JOptionPane.showMessageDialog(mainFrame,
                    ex.getMessage());
            return;
        }

        try {
            // exec returns once the process has started and this code does not wait for it, so
            // Done is shown right after launch, not when fast_mapping finishes.
            Runtime.getRuntime().exec(BATCH_FILE);
            JOptionPane.showMessageDialog(mainFrame,
                    "Done");
            System.out.println("\nDone");
        } catch (Exception err) {
            // Deal with the error.
            System.err.println("Error getting process:" + err);
        }
    }

    /**
     * Trims the text and accepts it only if Double.parseDouble can parse it, then returns the
     * trimmed text itself. So 1 stays 1 and 1e3 passes through unchanged rather than as a
     * reformatted number. The error message keeps the untrimmed input.
     */
    private static String numberArg(String text) {
        String value = text.trim();
        try {
            Double.parseDouble(value);
        } catch (NumberFormatException ex) {
            throw new NumberFormatException("Invalid number: " + text);
        }
        return value;
    }

    /**
     * Rejects double quotes and line breaks, since the path sits inside double quotes on a single
     * batch line. It also doubles each percent sign so the batch interpreter reads it as a literal
     * one; for example, 50%.txt becomes 50%%.txt.
     */
    private static String pathArg(String text) {
        if (text.indexOf('"') >= 0 || text.indexOf('\r') >= 0 || text.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid file name: " + text);
        }
        return text.replace("%", "%%");
    }

    /**
     * Runs the batch file on its own thread and shows Done once exec returns.
     */
    private class windowFMBatchRun extends Thread {

        public windowFMBatchRun(String name) {
            super(name);
        }

        @Override
        public void run() {
            try {
                Runtime.getRuntime().exec(BATCH_FILE);
                JOptionPane.showMessageDialog(mainFrame,
                        "Done");
            } catch (Exception err) {
                // Deal with the error.
                System.err.println("Error getting process:" + err);
            }
        }
    }

    public static void main(String args[]) {
        // Builds the frame on the Swing event dispatch thread rather than on the main thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new FastMappingGUI();
            }
        });
    }
}
