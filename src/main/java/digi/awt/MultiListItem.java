package digi.awt;

/**
 * A row of a MultiList: its value and help text in each column, and its order by a column.
 */
public interface MultiListItem
{
	public Object getValue(Column column, String columnName);
	public String getHelpString(Column column, String columnName);
	public int compareTo(MultiListItem item, Column column, String columnName);
}
