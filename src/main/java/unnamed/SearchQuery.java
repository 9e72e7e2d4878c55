/*
 * Carries a search value as an object, a number or text, where null and -1 mean unset. Each setter
 * clears the other forms, and isEmpty reports a query with none of them set.
 */
package unnamed;

/**
 * 搜索关键字
 * 
 */
public final class SearchQuery {

	public Object value;

	public long numericValue;

	public String textValue;

	{
		value = null;
		// -1 marks no number, so the value -1 itself cannot be searched for.
		numericValue = -1;
		textValue = null;
	}

	public SearchQuery(long value) {
		numericValue = value;
	}

	public SearchQuery() {
	}

	public final void setNumericValue(long value) {
		numericValue = value;
		textValue = null;
		this.value = null;
	}

	public final void setValue(Object value) {
		textValue = null;
		numericValue = -1;
		this.value = value;
	}

	public static final boolean isEmpty(SearchQuery query) {
		boolean empty;
		if (query == null
				|| (query.value == null && query.numericValue == -1 && StringUtil
						.isEmpty(query.textValue))) {
			empty = true;
		} else {
			empty = false;
		}
		return empty;
	}
}
