/*
 * Checks cloud search and the server's listing filter from end to end. withCloudFiles logs in and
 * uploads two files to root "0", then each test drives a screen and reads the outcome back.
 * searchCloudFiles goes from the explorer's menu to the search form and the results list, and
 * inspects the styled text of the first result. The other tests build their screens directly. The
 * filter tests rely on the filter being stored on the server: cloudNames lists root through it,
 * and a second FileFilterForm loads it back.
 */
package ta.smestorageg.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

import ta.smestorageg.AppTestBase;
import ta.smestorageg.MainActivity;
import ta.smestorageg.R;
import ta.smestorageg.forms.FileFilterForm;
import ta.smestorageg.forms.SearchFilesForm;
import ta.smestorageg.utils.ServerCalls;
import ta.smestorageg.xml.dataobjects.FilesFilterData;

/**
 * Job S01, searching the cloud files from the explorer, and the two screens that nothing in the
 * app opens, opened directly: the older search form and the server's listing filter.
 */
public class SearchJobsTest extends AppTestBase {

	/** Logs in as the user with two files in the cloud root, May report.txt and photo.jpg. */
	MainActivity withCloudFiles(String user) throws Exception {
		MainActivity main = login(user, "pw");
		// Only this file contains "numbers", so a content search for that word matches exactly one
		// file.
		upload("0", "May report.txt", "the quarterly numbers for May, as agreed");
		upload("0", "photo.jpg", "jpg");
		return main;
	}

	/** A content search lists the file with the matched words, only the match in italics. */
	@Test
	public void searchCloudFiles() throws Exception {
		MainActivity main = withCloudFiles("u13b-search");
		Activity explorer = openFromMainMenu(main, R.string.cloud_files);
		// The listing loads asynchronously, so search is opened only once a row is shown.
		waitFor(() -> showsRow(explorer, "photo.jpg"));
		tapOptionsMenuItem(explorer, R.id.search_menu_option);
		Activity form = startNext(explorer);
		Spinner modes = (Spinner) form.findViewById(R.id.typeOptions);
		// The mode spinner holds eight entries, and the last one, index 7, is the content search
		// used here.
		assertEquals(8, modes.getCount());
		modes.setSelection(7);
		((EditText) form.findViewById(R.id.searchFld)).setText("numbers");
		form.findViewById(R.id.searchBtn).performClick();
		Activity found = startNext(form);
		waitFor(() -> !rowTitles(found).isEmpty());
		assertEquals(List.of("May report.txt"), rowTitles(found));
		ListView list = listView(found);
		// getView builds row 0 straight from the adapter, and secon_row is the view that holds the
		// matched text.
		TextView details = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.secon_row);
		Spanned match = (Spanned) details.getText();
		assertEquals("the quarterly numbers for May, as agreed", match.toString());
		// Every italic span must cover exactly "numbers", and at least one must exist. Other
		// StyleSpans, such as bold ones, are skipped.
		int italics = 0;
		for (StyleSpan s : match.getSpans(0, match.length(), StyleSpan.class))
			if (s.getStyle() == Typeface.ITALIC) {
				assertEquals("numbers", match.subSequence(match.getSpanStart(s), match.getSpanEnd(s)).toString());
				italics++;
			}
		assertTrue(italics > 0);
	}

	@Test
	public void olderSearchFormFindsByName() throws Exception {
		withCloudFiles("u13b-search2");
		Activity form = Robolectric.buildActivity(SearchFilesForm.class).setup().get();
		((EditText) form.findViewById(R.id.searchFld)).setText("report");
		CheckBox byName = (CheckBox) form.findViewById(R.id.SearchByNameBox);
		// With by-name unticked, the same query is refused with the invalid-input message instead
		// of starting a search.
		byName.setChecked(false);
		form.findViewById(R.id.searchBtn).performClick();
		assertTrue(shadowOf(shownDialog()).getMessage().toString().startsWith(form.getString(R.string.Pleaseprovidevalidinput)));
		byName.setChecked(true);
		form.findViewById(R.id.searchBtn).performClick();
		Activity found = startNext(form);
		waitFor(() -> !rowTitles(found).isEmpty());
		assertEquals(List.of("May report.txt"), rowTitles(found));
	}

	/** The filter applies to the explorer's listing until it is removed. */
	@Test
	public void setAndRemoveListingFilter() throws Exception {
		withCloudFiles("u13b-filter");
		FileFilterForm form = Robolectric.buildActivity(FileFilterForm.class).setup().get();
		TextView state = (TextView) form.findViewById(R.id.filterState);
		waitFor(() -> state.getText().toString().equals("Filter is not enabled"));
		((Spinner) form.findViewById(R.id.typeOfFilterCB)).setSelection(1);
		// Choosing a spinner item reaches its listener through the main looper. Idling the looper
		// lets the form switch its fields before the text is typed.
		idleMainLooper();
		((EditText) form.findViewById(R.id.stringEdit)).setText("may report");
		form.findViewById(R.id.setFilterBtn).performClick();
		waitFor(form::isFinishing);
		// The server applies the filter, so only the file whose name contains the text, regardless
		// of case, is listed under "0".
		assertEquals(List.of("May report.txt"), cloudNames("0"));

		FileFilterForm again = Robolectric.buildActivity(FileFilterForm.class).setup().get();
		TextView state2 = (TextView) again.findViewById(R.id.filterState);
		waitFor(() -> state2.getText().toString().equals("Filter is enabled"));
		// The second form loads the stored filter and fills its text field from it.
		assertEquals("may report", ((EditText) again.findViewById(R.id.stringEdit)).getText().toString());
		again.findViewById(R.id.remFilterBtn).performClick();
		waitFor(again::isFinishing);
		// After removal both files are listed again, in name order.
		assertEquals(List.of("May report.txt", "photo.jpg"), cloudNames("0"));
	}

	/** A range filter set on the server opens with its range. */
	@Test
	public void rangeFilterShowsItsRange() throws Exception {
		login("u13b-range", "pw");
		FilesFilterData range = new FilesFilterData();
		range.mType = FilesFilterData.TYPE_RANGE;
		// The range is stored as both bounds joined by a comma, and the form is expected to split
		// it into its start and end fields.
		range.mData = "200,400";
		ServerCalls.setFilesFilter(mSettings, range);
		FileFilterForm form = Robolectric.buildActivity(FileFilterForm.class).setup().get();
		TextView state = (TextView) form.findViewById(R.id.filterState);
		waitFor(() -> state.getText().toString().equals("Filter is enabled"));
		// The range fields are filled after the state text, through the main looper, so the looper
		// is idled before they are read.
		idleMainLooper();
		assertEquals("200", ((EditText) form.findViewById(R.id.startRange)).getText().toString());
		assertEquals("400", ((EditText) form.findViewById(R.id.endRange)).getText().toString());
	}

}
