package cfm.dialog;

import java.awt.Frame;

import javax.swing.JRadioButton;

/**
 * Asks which language bundle to load: chosen from the hand control, alphabet or Asian.
 */
public class LanguageDialog extends SelectDialog {

    public final JRadioButton automaticRB = new JRadioButton();
    public final JRadioButton selectAlphabetRB = new JRadioButton();
    public final JRadioButton selectAsianRB = new JRadioButton();

    public LanguageDialog(Frame owner) {
        super(owner, "languageDialog");
        automaticRB.setName("automaticRB");
        selectAlphabetRB.setName("selectAlphabetRB");
        selectAsianRB.setName("selectAsianRB");
        choices(automaticRB, selectAlphabetRB, selectAsianRB);
    }
}
