package jp.elbeza.ccnmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.elbeza.ccnmsg.activity.etc.SimpleViewActivity;
import jp.elbeza.ccnmsg.activity.leftmenu.LeftHiddenMenuActivity;
import jp.elbeza.ccnmsg.activity.main.MainScreenWithPager;

/** Issue 7: the left menu's settings screens and my profile. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @BeforeClass
    public static void server() {
        AppRun.server();
    }

    @After
    public void freshServer() {
        AppRun.restartServer();
    }

    /** A new user opens the left menu row with the id. */
    private static LeftHiddenMenuActivity menu(int row) {
        MainScreenWithPager main = AppRun.register("Alice");
        main.findViewById(R.id.i_btn_hidden_menu).performClick();
        main.findViewById(row).performClick();
        return AppRun.next(LeftHiddenMenuActivity.class);
    }

    private static String text(LeftHiddenMenuActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void aboutShowsVersionsAndPolicy() {
        LeftHiddenMenuActivity about = menu(R.id.about_text_view);
        AppRun.waitUntil("the server version", () -> text(about, R.id.i_txt_recent_version).equals("1.0"));
        about.findViewById(R.id.i_btn_privacy_policy).performClick();
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(SimpleViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(about.getString(R.string.u_policy_privacy_policy_url), web.getStringExtra("ba_url"));
    }

    @Test
    public void helpPagesTheFaq() {
        for (int i = 1; i <= 31; i++) {
            AppRun.server().addFaq(i % 2 == 0 ? "Talk" : "Friends", "Q" + i, "A" + i);
        }
        LeftHiddenMenuActivity help = menu(R.id.help_text_view);
        ExpandableListView list = help.findViewById(R.id.i_lst_help_list);
        AppRun.waitUntil("the first page", () -> list.getExpandableListAdapter() != null);
        ExpandableListAdapter faq = list.getExpandableListAdapter();
        assertEquals(2, faq.getGroupCount());
        assertEquals(30, faq.getChildrenCount(0) + faq.getChildrenCount(1));
        list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).performClick();
        AppRun.waitUntil("the last page", () -> list.getFooterViewsCount() == 0);
        assertEquals(31, faq.getChildrenCount(0) + faq.getChildrenCount(1));
    }
}
