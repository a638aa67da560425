/*
 * Shows a debug dialog with a bold, centred title above a scrollable text pane, where callers add
 * name/value lines one at a time. The constructor builds the layout once. Each addUserJVMOption
 * call reads back the pane's whole text and writes it again with one line added.
 */
package PelleTro;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;

/**
 * Debug dialog listing the UserJVMOptions.
 *
 */
public class JDialog_UserJVMOptions extends JDialog {

    private JLabel jLabel_Debug;
    private JScrollPane jScrollPane1;
    private JTextPane jTextPane1;

    /**
     * Debug dialog.
     *
     * @param parent parent frame, may be null.
     * @param modal true to block until closed.
     *
     */
    public JDialog_UserJVMOptions(Frame parent, boolean modal) {
        super(parent, modal);

        this.initComponents();
    }

    private void initMembers() {

    }

    /**
     * Initialize visual Controls.
     */
    private void initComponents() {

        this.jScrollPane1 = new JScrollPane();
        this.jTextPane1 = new JTextPane();
        this.jLabel_Debug = new JLabel();

        // Disposing on close frees the window, so a modal setVisible(true) returns once the user
        // closes it.
        this.setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        this.setMinimumSize(new Dimension(300, 400));
        this.getContentPane().setLayout(new GridBagLayout());

        this.jScrollPane1.setViewportView(this.jTextPane1);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        // Only row 1 has weights, so the scroll pane takes all extra space while the title in row
        // 0 keeps its preferred height.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;
        this.getContentPane().add(jScrollPane1, gridBagConstraints);

        this.jLabel_Debug.setFont(new Font("Tahoma", Font.BOLD, 14)); // NOI18N
        this.jLabel_Debug.setHorizontalAlignment(javax.swing.SwingConstants.CENTER);
        this.jLabel_Debug.setText("UserJVMOptionsChecker - Debug");
        this.jLabel_Debug.setToolTipText("");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(3, 3, 3, 3);
        this.getContentPane().add(jLabel_Debug, gridBagConstraints);

        // Packing comes after both components are added, so the size is computed from their
        // preferred sizes.
        this.pack();
    }

    public void addUserJVMOption(String p_OptionName, String p_OptionValue) {

        String stringContent = jTextPane1.getText();
        // Each entry starts with a newline, so the pane's first line stays blank. For example,
        // empty text plus name "A" and value "1" gives "\nA 1".
        stringContent = stringContent + "\n" + p_OptionName + " " + p_OptionValue;
        jTextPane1.setText(stringContent);
    }

}
