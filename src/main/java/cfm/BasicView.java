/*
 * The main window: a status line with icon, text and progress bar, a read-only details area, Seek,
 * Update and Cancel buttons, and a tools menu. Almost every control only turns a click into a
 * GuiCommand on the MasterTask queue. Read Core first asks for its arguments in dialogs. The
 * command loop and the tasks then write results back through the public labels, the enable
 * methods, getDetails and the "progress" property events. Menu check states start from
 * MasterTask.config, so config must be loaded before the window is built.
 */
package cfm;

import cfm.viewer.TextAreaViewer;
import cfm.viewer.TextViewer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The main window. Each control only puts its GuiCommand on MasterTask's queue; MasterTask and the
 * tasks write back into the status line, the progress bar and the details area.
 */
public class BasicView extends JFrame implements PropertyChangeListener
{
    /**
     * Public because MasterTask sets the status text and icon directly from its own threads.
     */
    public final JLabel taskTextLabel = new JLabel();
    public final JLabel taskIconLabel = new JLabel();
    final JProgressBar progressBar = new JProgressBar(0, 100);
    final JTextArea detailsArea = new JTextArea(20, 80);
    final JButton seekButton = new JButton();
    final JButton updateButton = new JButton();
    final JButton cancelButton = new JButton();
    final JCheckBoxMenuItem offlineItem = new JCheckBoxMenuItem();
    final JCheckBoxMenuItem variantItem = new JCheckBoxMenuItem();
    final JCheckBoxMenuItem languageItem = new JCheckBoxMenuItem();
    final JCheckBoxMenuItem traceItem = new JCheckBoxMenuItem();
    final JMenuItem readCoreItem = new JMenuItem();
    final JMenuItem resetItem = new JMenuItem();
    final JMenuItem exitItem = new JMenuItem();
    /**
     * Wraps detailsArea so text from any thread is appended on the event thread.
     */
    private final TextViewer details = new TextAreaViewer(detailsArea);

    public BasicView()
    {
        setName("mainFrame");
        // Closing the window does nothing on its own; the TERMINATE command closes the serial link
        // first and then exits the application.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                send(GuiCommand.Types.TERMINATE);
            }
        });

        JPanel status = new JPanel(new BorderLayout());
        taskTextLabel.setName("taskTextLabel");
        status.add(taskIconLabel, BorderLayout.WEST);
        status.add(taskTextLabel, BorderLayout.CENTER);
        progressBar.setStringPainted(true);
        status.add(progressBar, BorderLayout.SOUTH);

        JPanel buttons = new JPanel(new FlowLayout());
        sends(seekButton, "seekButton", GuiCommand.Types.BUILD_DEVICE_LIST);
        sends(updateButton, "updateButton", GuiCommand.Types.PROGRAM);
        sends(cancelButton, "cancelButton", GuiCommand.Types.CANCEL);
        // Update starts disabled; MasterTask.notifyDeviceFound enables it once a seek finds a hand
        // control.
        updateButton.setEnabled(false);
        buttons.add(seekButton);
        buttons.add(updateButton);
        buttons.add(cancelButton);

        detailsArea.setEditable(false);
        add(status, BorderLayout.NORTH);
        add(new JScrollPane(detailsArea), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);

        JMenu menu = new JMenu();
        menu.setName("toolsMenu");
        toggles(offlineItem, "offlineItem", GuiCommand.Types.WORK_OFFLINE, GuiCommand.Types.WORK_ONLINE);
        toggles(variantItem, "variantItem", GuiCommand.Types.SET_VARIANT_VISIBLE, GuiCommand.Types.SET_VARIANT_HIDE);
        toggles(languageItem, "languageItem", GuiCommand.Types.SET_LANGUAGES_VISIBLE, GuiCommand.Types.SET_LANGUAGES_HIDE);
        sends(traceItem, "traceItem", GuiCommand.Types.TOGGLE_PACKET_TRACE);
        // Only the exact value "SHOW" checks the item; a missing key or any other value, such as
        // "AUTO", leaves it unchecked.
        variantItem.setSelected("SHOW".equals(MasterTask.config.getProperty("Variant")));
        languageItem.setSelected("SHOW".equals(MasterTask.config.getProperty("Language")));
        readCoreItem.setName("readCoreItem");
        readCoreItem.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                readCore();
            }
        });
        sends(resetItem, "resetItem", GuiCommand.Types.RESET_DEVICE);
        sends(exitItem, "exitItem", GuiCommand.Types.TERMINATE);
        // Menu order is fixed here, with Exit placed last below a separator.
        for (JMenuItem item : new JMenuItem[] {offlineItem, variantItem, languageItem, traceItem, readCoreItem, resetItem})
        {
            menu.add(item);
        }
        menu.addSeparator();
        menu.add(exitItem);
        JMenuBar menuBar = new JMenuBar();
        menuBar.add(menu);
        setJMenuBar(menuBar);

        // Texts and icons are injected by component name, so this must run after every setName
        // call and after all components are added; pack then sizes the frame to the injected
        // texts.
        MasterTask.resourceMap.injectComponents(this);
        pack();
    }

    /**
     * The details area, as the display MasterTask and the tasks write into.
     */
    TextViewer getDetails()
    {
        return details;
    }

    public void enableUpdateAction(boolean enabled)
    {
        updateButton.setEnabled(enabled);
    }

    public void enableSeekDevicesAction(boolean enabled)
    {
        seekButton.setEnabled(enabled);
    }

    /**
     * Moves the progress bar on "progress" events.
     */
    @Override
    public void propertyChange(PropertyChangeEvent e)
    {
        if ("progress".equals(e.getPropertyName()))
        {
            // The new value must be an Integer; the bar's range is 0 to 100.
            progressBar.setValue((Integer) e.getNewValue());
        }
    }

    /**
     * Asks for the start address and length in hex and a file, then sends READ_CORE as
     * "start length file". Input that is not hex gets a message and no command.
     */
    void readCore()
    {
        String start = JOptionPane.showInputDialog(this, MasterTask.resourceMap.getString("readCore.start"));
        if (start == null)
        {
            return;
        }
        String length = JOptionPane.showInputDialog(this, MasterTask.resourceMap.getString("readCore.length"));
        if (length == null)
        {
            return;
        }
        String command;
        try
        {
            // Parsing and reprinting normalises the input, for example " 0010 " becomes "10" and
            // "1F" becomes "1f". Hex above 7fffffff does not fit an int and goes to the not-hex
            // message.
            command = Integer.toHexString(Integer.parseInt(start.trim(), 16)) + " "
                    + Integer.toHexString(Integer.parseInt(length.trim(), 16));
        }
        catch (NumberFormatException ex)
        {
            JOptionPane.showMessageDialog(this, MasterTask.resourceMap.getString("readCore.notHex"));
            return;
        }
        // The chooser starts in the working directory.
        JFileChooser chooser = new JFileChooser(new File("."));
        if (chooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            // The path comes last because it may contain spaces; MasterTask splits the identifier
            // into at most three parts.
            MasterTask.getInstance().addCommand(new GuiCommand(command + " " + chooser.getSelectedFile(), GuiCommand.Types.READ_CORE));
        }
    }

    /**
     * Plain commands carry a null identifier.
     */
    private void send(GuiCommand.Types type)
    {
        MasterTask.getInstance().addCommand(new GuiCommand(null, type));
    }

    /**
     * Names the control for resource injection, and makes each click queue the same command type.
     */
    private void sends(AbstractButton button, String name, final GuiCommand.Types type)
    {
        button.setName(name);
        button.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                send(type);
            }
        });
    }

    private void toggles(final AbstractButton item, String name, final GuiCommand.Types on, final GuiCommand.Types off)
    {
        item.setName(name);
        item.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Swing flips a check item's state before it fires the action, so a click that
                // checks the item sends on and one that clears it sends off.
                send(item.isSelected() ? on : off);
            }
        });
    }
}
