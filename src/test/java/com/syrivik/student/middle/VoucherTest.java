/*
 * Opens the voucher list as the logged-in seed student. It checks that the reply's two vouchers
 * replace the empty view, and reads the first row's amount and title straight from the adapter.
 */
package com.syrivik.student.middle;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrivik.student.R;
import com.syrivik.student.ui.activity.DaiJinQuanActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.Robolectric;

/** The voucher list. */
public class VoucherTest extends MiddleTestBase {

    /**
     * One server for the whole class, as in the other settings-area tests.
     */
    @BeforeClass
    public static void up() throws Exception {
        startServer(null);
    }

    @Test
    public void vouchersOfTheUserReplaceTheEmptyView() throws Exception {
        login("13800000000", "123456");
        DaiJinQuanActivity d = Robolectric.buildActivity(DaiJinQuanActivity.class).setup().get();
        ListView list = d.findViewById(R.id.list_view);
        // The list turns visible only once the reply is handled, so the test waits on that rather
        // than on the adapter.
        waitFor("voucher list", () -> list.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.no_data_ll).getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        // Builds row 0 straight from the adapter with no recycled view; the amount text carries a
        // currency-sign prefix.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("￥20", ((TextView) row.findViewById(R.id.money_tv)).getText().toString());
        assertEquals("新人代金券", ((TextView) row.findViewById(R.id.title_tv)).getText().toString());
    }
}
