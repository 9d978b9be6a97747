package tw.torrevex.windows.qrcode;

import java.awt.image.BufferedImage;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import tw.torrevex.windows.qrcode.format.ImageFormat;

/**
 * Draws a QR code with ZXing.
 */
public final class QrCodeBuilder {
    private final String content;
    private final Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
    // PNG is the only format; build() draws in memory whichever is named.
    private ImageFormat format = ImageFormat.PNG;
    /**
     * Size in pixels used when size() is never called.
     */
    private int width = 125;
    private int height = 125;

    private QrCodeBuilder(String content) {
        this.content = content;
    }

    /**
     * @param content its text is encoded
     */
    public static QrCodeBuilder of(Object content) {
        // String.valueOf turns a null content into the text "null".
        return new QrCodeBuilder(String.valueOf(content));
    }

    /**
     * Each hint is passed unchanged to QRCodeWriter; a second call with the same key replaces the
     * first value.
     */
    public QrCodeBuilder withHint(EncodeHintType hint, Object value) {
        hints.put(hint, value);
        return this;
    }

    public QrCodeBuilder format(ImageFormat format) {
        this.format = format;
        return this;
    }

    public QrCodeBuilder size(int width, int height) {
        this.width = width;
        this.height = height;
        return this;
    }

    /**
     * @return the QR code image, black on white
     * @throws IllegalStateException when the content cannot be encoded
     */
    public BufferedImage build() {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            return MatrixToImageWriter.toBufferedImage(matrix);
        } catch (WriterException ex) {
            throw new IllegalStateException("Cannot encode QR code: " + ex.getMessage(), ex);
        }
    }
}
