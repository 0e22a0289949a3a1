package cfm.dialog;

import java.awt.Frame;

import javax.swing.JRadioButton;

/**
 * Asks which app variant to load: GEM or Alt-Az (AAM).
 */
public class VariantDialog extends SelectDialog {

    public final JRadioButton selectGemRB = new JRadioButton();
    public final JRadioButton selectAltAzRB = new JRadioButton();

    public VariantDialog(Frame owner) {
        super(owner, "variantDialog");
        selectGemRB.setName("selectGemRB");
        selectAltAzRB.setName("selectAltAzRB");
        choices(selectGemRB, selectAltAzRB);
    }
}
