/*
 * Builds a modal dialog that edits a SOCKS proxy settings object: the constructor seeds each
 * widget from that object, lays the widgets out in indented rows, and wires each checkbox to
 * enable or disable the fields under it. Nothing is written back until Apply, which copies the
 * trimmed widget values into the same object, saves it through SettingsManager, applies it as
 * properties and disposes the dialog; Cancel only disposes. Text fields carry a length-limiting
 * document filter and fixed scaled widths. Callers construct the dialog and then call show.
 */
package tw.torrevex.windows;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.PlainDocument;

public final class ProxySettingsDialog {
	private final JDialog dialog;
	private final SocksProxySettings settings;
	private final JCheckBox useSocksCheckBox;
	private final JLabel socksVersionLabel;
	private final JComboBox<String> socksVersionCombo;
	private final JLabel serverAddressLabel;
	private final JTextField serverAddressField;
	private final JLabel portLabel;
	private final JTextField portField;
	private final JCheckBox enableAuthCheckBox;
	private final JLabel userNameLabel;
	private final JTextField userNameField;
	private final JLabel passwordLabel;
	private final JPasswordField passwordField;

	/**
	 * Because the dialog is application modal, this call blocks until Apply or Cancel disposes it.
	 */
	public final void show() {
		this.dialog.setVisible(true);
	}

	public ProxySettingsDialog(final Window owner, final SocksProxySettings socksSettings) {
		// The dialog keeps this reference and changes it in place on Apply, so the caller's object
		// receives the edits.
		this.settings = socksSettings;
		this.dialog = new JDialog(owner, "SOCKS代理服務器設定", Dialog.ModalityType.APPLICATION_MODAL);
		this.useSocksCheckBox = new JCheckBox("啟用SOCKS代理伺服器", socksSettings.isUseSocksProxy());
		this.useSocksCheckBox.addActionListener((event) -> {
			setServerFieldsEnabled();
		});
		this.socksVersionLabel = new JLabel("SOCKS伺服器版本");
		this.socksVersionCombo = new JComboBox<>(new String[] { "5", "4" });
		// Any version other than "5", including null, selects index 1, which is "4".
		this.socksVersionCombo.setSelectedIndex("5".equals(socksSettings.getSocksVersion()) ? 0 : 1);
		setFixedWidth(this.socksVersionCombo,
				AppUtils.scaleValue(60));
		this.serverAddressLabel = new JLabel("SOCKS伺服器地址");
		// Address is limited to 64 characters, port to 6 and user name to 48; widths are scaled
		// pixels.
		this.serverAddressField = createLimitedTextField(socksSettings.getSocksServer(), 64,
				AppUtils.scaleValue(150));
		this.portLabel = new JLabel("SOCKS伺服器port");
		this.portField = createLimitedTextField(socksSettings.getSocksPort(), 6,
				AppUtils.scaleValue(60));
		this.enableAuthCheckBox = new JCheckBox("啟用SOCKS代理伺服器驗證", socksSettings.isEnableSocksAuth());
		this.enableAuthCheckBox.addActionListener((event) -> {
			setAuthFieldsEnabled();
		});
		this.userNameLabel = new JLabel("用戶名");
		this.userNameField = createLimitedTextField(socksSettings.getSocksUserName(), 48,
				AppUtils.scaleValue(150));
		this.passwordLabel = new JLabel("密碼");
		// The password field gets the same 64-character filter installed directly, since
		// createLimitedTextField builds only plain text fields.
		this.passwordField = new JPasswordField(socksSettings.getSocksPassword());
		((PlainDocument) this.passwordField.getDocument()).setDocumentFilter(new LengthLimitFilter(64));
		setFixedWidth(this.passwordField,
				AppUtils.scaleValue(150));
		JPanel contentPanel;
		(contentPanel = new JPanel()).setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
		contentPanel
				.setBorder(BorderFactory.createEmptyBorder(
						AppUtils.scaleValue(10),
						AppUtils.scaleValue(10),
						AppUtils.scaleValue(10),
						AppUtils.scaleValue(10)));
		// Checkbox rows have no indent; the rows they control start with a scaled 28-pixel strut
		// so they sit under their checkbox.
		contentPanel.add(createRowPanel(0, new JComponent[] { this.useSocksCheckBox }));
		contentPanel.add(Box.createVerticalStrut(AppUtils.scaleValue(6)));
		contentPanel.add(createRowPanel(AppUtils.scaleValue(28),
				new JComponent[] { this.socksVersionLabel, this.socksVersionCombo }));
		contentPanel.add(Box.createVerticalStrut(AppUtils.scaleValue(6)));
		contentPanel.add(createRowPanel(AppUtils.scaleValue(28),
				new JComponent[] { this.serverAddressLabel, this.serverAddressField }));
		contentPanel.add(Box.createVerticalStrut(AppUtils.scaleValue(6)));
		contentPanel.add(createRowPanel(AppUtils.scaleValue(28),
				new JComponent[] { this.portLabel, this.portField }));
		// A wider gap separates the server group from the authentication group.
		contentPanel.add(Box.createVerticalStrut(AppUtils.scaleValue(14)));
		contentPanel.add(createRowPanel(0, new JComponent[] { this.enableAuthCheckBox }));
		contentPanel.add(Box.createVerticalStrut(AppUtils.scaleValue(6)));
		contentPanel.add(createRowPanel(AppUtils.scaleValue(28),
				new JComponent[] { this.userNameLabel, this.userNameField }));
		contentPanel.add(Box.createVerticalStrut(AppUtils.scaleValue(6)));
		contentPanel.add(createRowPanel(AppUtils.scaleValue(28),
				new JComponent[] { this.passwordLabel, this.passwordField }));
		JButton applyButton = new JButton("套用");
		applyButton.addActionListener((event) -> {
			// Values are read at click time; the combo index maps back as 1 to "4" and anything
			// else to "5".
			this.settings.setUseSocksProxy(this.useSocksCheckBox.isSelected());
			this.settings.setSocksVersion(
					this.socksVersionCombo.getSelectedIndex() == 1 ? "4" : "5");
			this.settings.setSocksServer(this.serverAddressField.getText().trim());
			this.settings.setSocksPort(this.portField.getText().trim());
			this.settings.setEnableSocksAuth(this.enableAuthCheckBox.isSelected());
			this.settings.setSocksUserName(this.userNameField.getText().trim());
			// The password is trimmed like the other fields, so leading or trailing spaces in it
			// are dropped.
			this.settings.setSocksPassword(
					new String(this.passwordField.getPassword()).trim());
			// Saving comes before applying, and the dialog closes only after both calls return.
			SettingsManager.getInstance().saveSocksSettings(this.settings);
			SettingsManager.applySocksProperties(this.settings);
			this.dialog.dispose();
		});
		JButton cancelButton;
		(cancelButton = new JButton("取消")).addActionListener((event) -> {
			this.dialog.dispose();
		});
		JPanel buttonPanel;
		(buttonPanel = new JPanel()).setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
		buttonPanel
				.setBorder(BorderFactory.createEmptyBorder(0,
						AppUtils.scaleValue(10),
						AppUtils.scaleValue(10),
						AppUtils.scaleValue(10)));
		// Glue on both sides centres the two buttons in the bottom panel.
		buttonPanel.add(Box.createHorizontalGlue());
		buttonPanel.add(applyButton);
		buttonPanel.add(Box.createHorizontalStrut(AppUtils.scaleValue(10)));
		buttonPanel.add(cancelButton);
		buttonPanel.add(Box.createHorizontalGlue());
		this.dialog.getContentPane().setLayout(new BorderLayout());
		this.dialog.getContentPane().add(contentPanel, BorderLayout.CENTER);
		this.dialog.getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Pressing Enter in the dialog triggers Apply.
		this.dialog.getRootPane().setDefaultButton(applyButton);
		// Both toggles run once here so the initial enabled state matches the loaded checkbox
		// values; their listeners fire only on later clicks.
		setServerFieldsEnabled();
		setAuthFieldsEnabled();
		// pack sizes the dialog from preferred sizes first; the minimum size then keeps it from
		// shrinking below the scaled 300 by 280.
		this.dialog.pack();
		this.dialog.setMinimumSize(new Dimension(
				AppUtils.scaleValue(300),
				AppUtils.scaleValue(280)));
		this.dialog.setLocationRelativeTo(owner);
	}

	/**
	 * Places the components left to right with an optional leading indent and scaled 10-pixel gaps
	 * between them; the trailing glue keeps them packed to the left.
	 */
	private static JPanel createRowPanel(final int leadingStrut, final JComponent... components) {
		JPanel rowPanel;
		(rowPanel = new JPanel()).setLayout(new BoxLayout(rowPanel, BoxLayout.X_AXIS));
		rowPanel.setAlignmentX(JComponent.LEFT_ALIGNMENT);
		if (leadingStrut > 0) {
			rowPanel.add(Box.createHorizontalStrut(leadingStrut));
		}
		for (int i = 0; i < components.length; i++) {
			if (i > 0) {
				rowPanel.add(Box.createHorizontalStrut(AppUtils.scaleValue(10)));
			}
			components[i].setAlignmentY(JComponent.CENTER_ALIGNMENT);
			rowPanel.add(components[i]);
		}
		rowPanel.add(Box.createHorizontalGlue());
		// Capping the maximum height at the preferred height stops the vertical BoxLayout from
		// stretching rows when the dialog is enlarged.
		rowPanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, rowPanel.getPreferredSize().height));
		return rowPanel;
	}

	/**
	 * A null initial value becomes empty; the filter is installed after the field is built, so the
	 * initial text is not checked against maxLength.
	 */
	private static JTextField createLimitedTextField(final String initialValue, final int maxLength,
			final int fixedWidth) {
		JTextField field;
		((PlainDocument) (field = new JTextField(initialValue == null ? "" : initialValue)).getDocument())
				.setDocumentFilter(new LengthLimitFilter(maxLength));
		setFixedWidth(field, fixedWidth);
		return field;
	}

	/**
	 * Pinning preferred, minimum and maximum to one size keeps BoxLayout from resizing the widget;
	 * the height stays at its preferred height.
	 */
	private static void setFixedWidth(final JComponent component, final int width) {
		Dimension fixedSize = new Dimension(width, component.getPreferredSize().height);
		component.setPreferredSize(fixedSize);
		component.setMinimumSize(fixedSize);
		component.setMaximumSize(fixedSize);
	}

	/**
	 * Version, address and port widgets, labels included, are enabled only while the SOCKS
	 * checkbox is selected.
	 */
	private void setServerFieldsEnabled() {
		boolean enabled;
		this.socksVersionLabel.setEnabled(enabled = this.useSocksCheckBox.isSelected());
		this.socksVersionCombo.setEnabled(enabled);
		this.serverAddressLabel.setEnabled(enabled);
		this.serverAddressField.setEnabled(enabled);
		this.portLabel.setEnabled(enabled);
		this.portField.setEnabled(enabled);
	}

	/**
	 * Authentication widgets follow only the authentication checkbox, independent of whether SOCKS
	 * itself is enabled.
	 */
	private void setAuthFieldsEnabled() {
		boolean enabled;
		this.userNameLabel.setEnabled(enabled = this.enableAuthCheckBox.isSelected());
		this.userNameField.setEnabled(enabled);
		this.passwordLabel.setEnabled(enabled);
		this.passwordField.setEnabled(enabled);
	}
}
