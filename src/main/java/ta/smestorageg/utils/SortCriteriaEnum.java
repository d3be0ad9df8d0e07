/*
 * Names the four sort keys: name, date, type and size.
 */
package ta.smestorageg.utils;

public enum SortCriteriaEnum {
	SORT_BY_NAME,
	SORT_BY_DATE,
	SORT_BY_TYPE,
	SORT_BY_SIZE
}
