/*
 * Copies every row of a JDBC result set into memory when it is built. It then walks those copies
 * with an index, so the statement and result set can be closed as soon as the constructor returns.
 */
package tw.torrevex.windows.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import tw.torrevex.core.db.Cursor;

/**
 * A cursor over the rows of a result set, read in full when the query runs.
 */
final class RowCursor implements Cursor {
    private final List<Object[]> rows = new ArrayList<>();
    /**
     * -1 means before the first row; a getter called in this state fails with an index error.
     */
    private int position = -1;

    RowCursor(ResultSet resultSet) throws SQLException {
        // The try-with-resources closes the result set once all rows are copied, even when reading
        // throws.
        try (ResultSet rs = resultSet) {
            int columns = rs.getMetaData().getColumnCount();
            while (rs.next()) {
                Object[] row = new Object[columns];
                for (int i = 0; i < columns; i++) {
                    // JDBC columns are 1-based, while the copied array and the getters are
                    // 0-based.
                    row[i] = rs.getObject(i + 1);
                }
                rows.add(row);
            }
        }
    }

    @Override
    public boolean moveToFirst() {
        position = 0;
        return !rows.isEmpty();
    }

    @Override
    public boolean moveToNext() {
        position++;
        // On an empty cursor, moveToFirst then moveToNext leaves position at 1, and isAfterLast is
        // true from the start.
        return position < rows.size();
    }

    @Override
    public boolean isAfterLast() {
        return position >= rows.size();
    }

    @Override
    public int getInt(int column) {
        Object value = rows.get(position)[column];
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        // A SQL NULL reads as 0. Non-numeric values are trimmed text, parsed as a decimal int, so
        // " 42" gives 42.
        return value == null ? 0 : Integer.parseInt(value.toString().trim());
    }

    @Override
    public String getString(int column) {
        Object value = rows.get(position)[column];
        return value == null ? null : value.toString();
    }

    @Override
    public void close() {
        // Clearing the list frees the copied rows; any later getter call fails with an index
        // error.
        rows.clear();
    }
}
