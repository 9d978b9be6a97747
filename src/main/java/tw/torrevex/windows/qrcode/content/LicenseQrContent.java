package tw.torrevex.windows.qrcode.content;

/**
 * 授權用 QR code 的內容: the user's name, account and machine ID, one per line.
 */
public final class LicenseQrContent {
    private final String name;
    /**
     * Nulls become empty strings, so toString always gives three lines: a missing account yields
     * "name\n\nid".
     */
    private String account = "";
    private String machineId = "";

    public LicenseQrContent(String name) {
        this.name = name == null ? "" : name;
    }

    public LicenseQrContent account(String account) {
        this.account = account == null ? "" : account;
        return this;
    }

    public LicenseQrContent machineId(String machineId) {
        this.machineId = machineId == null ? "" : machineId;
        return this;
    }

    /**
     * @return the text the QR code encodes
     */
    @Override
    public String toString() {
        return name + "\n" + account + "\n" + machineId;
    }
}
