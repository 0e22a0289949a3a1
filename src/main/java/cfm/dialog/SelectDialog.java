package cfm.dialog;

import cfm.MasterTask;

import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JRadioButton;

/**
 * A non-modal choice between radio buttons. Select sets
 * selectButtonPressed and hides the dialog; closing it only hides it.
 */
public abstract class SelectDialog extends JDialog {

    public volatile boolean selectButtonPressed = false;
    public final JButton selectButton = new JButton();

    SelectDialog(Frame owner, String name) {
        super(owner, false);
        setName(name);
        setLayout(new GridLayout(0, 1));
        selectButton.setName(name + "SelectButton");
        selectButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                selectButtonPressed = true;
                setVisible(false);
            }
        });
    }

    /**
     * Lays out the choices above the Select button, the first one selected, and sets the texts.
     */
    void choices(JRadioButton... choices) {
        ButtonGroup group = new ButtonGroup();
        for (JRadioButton choice : choices) {
            group.add(choice);
            add(choice);
        }
        choices[0].setSelected(true);
        add(selectButton);
        MasterTask.resourceMap.injectComponents(this);
        pack();
        setLocationRelativeTo(getOwner());
    }
}
