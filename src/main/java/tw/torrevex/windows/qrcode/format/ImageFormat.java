package tw.torrevex.windows.qrcode.format;

/**
 * Image formats a QR code can be rendered in.
 */
public enum ImageFormat {
    /**
     * The only constant, and the builder's default.
     */
    PNG
}
