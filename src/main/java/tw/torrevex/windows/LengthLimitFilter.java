/*
 * Caps a Swing document's length by cutting inserted or replacing text down to the room that
 * remains.
 */
package tw.torrevex.windows;

import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;

final class LengthLimitFilter extends DocumentFilter {
	private final int maxLength;

	LengthLimitFilter(final int maxLength) {
		this.maxLength = maxLength;
	}

	@Override
	public final void insertString(final DocumentFilter.FilterBypass bypass, final int offset, final String text,
			final AttributeSet attrs) throws BadLocationException {
		// An insert is treated as a replacement of zero characters, so one length rule covers both
		// paths.
		this.replace(bypass, offset, 0, text, attrs);
	}

	@Override
	public final void replace(final DocumentFilter.FilterBypass bypass, final int offset,
			final int length, final String text, final AttributeSet attrs)
					throws BadLocationException {
		String replacement = text == null ? "" : text;
		int resultingLength =
				bypass.getDocument().getLength() - length + replacement.length();
		if (resultingLength > this.maxLength) {
			// Room left once the replaced span is removed: with max 6, document length 5,
			// replacing 1 char with "abcd" gives 6-(5-1)=2, so only "ab" goes in; at zero or less
			// the whole edit is dropped.
			int allowedLength =
					this.maxLength - (bypass.getDocument().getLength() - length);
			if (allowedLength <= 0) {
				return;
			}

			replacement = replacement.substring(0, allowedLength);
		}

		super.replace(bypass, offset, length, replacement, attrs);
	}
}
