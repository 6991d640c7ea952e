package be.mt.corelib.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import be.mt.fourtalk.Host;
import be.mt.fourtalk.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The info screen and what it opens (terms, FAQ, about), the tour and the web-page screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void theInfoMenuLeadsToTheTermsTheFaqChaptersAnAnswerAndAbout() {
        Host.grantCallAndContactPermissions();
        Activity main = Host.registerToMainScreen("reader@example.org", "32470000811");
        shadowOf(main).clickMenuItem(R.id.main_menu_info);
        Activity info = Host.followTo(InfoActivity.class, 5000);
        String shown = Host.screen(info);
        assertTrue(shown, shown.contains("5.1.9.4"));

        Host.click(info, R.id.license);
        AlertDialog terms = (AlertDialog) Host.dialog(2000);
        assertEquals(View.GONE, terms.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        Host.clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        assertTrue(!terms.isShowing());

        ListView list = (ListView) info.findViewById(R.id.info_list);
        list.performItemClick(null, 1, 1);
        FaqActivity faq = (FaqActivity) Host.followTo(FaqActivity.class, 5000);
        ListView chapters = waitForList(faq);
        shown = Host.screen(faq);
        assertTrue(shown, shown.contains("Getting started") && shown.contains("Calls"));

        chapters.performItemClick(null, 0, 0);
        Activity level = Host.followTo(FaqLevelActivity.class, 5000);
        shown = Host.screen(level);
        assertTrue(shown, shown.contains("How do I make a call?") && shown.contains("Why must I verify my number?"));
        ListView questions = (ListView) level.findViewById(R.id.list);
        questions.performItemClick(null, 0, 0);
        Activity entry = Host.followTo(FaqEntryActivity.class, 5000);
        String html = shadowOf((WebView) entry.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        // The level lists its questions in reverse order.
        assertTrue(html, html.contains("<b>Why must I verify my number?</b>") && html.contains("so we check that it is yours"));

        list.performItemClick(null, 2, 2);
        Activity about = Host.followTo(AboutActivity.class, 5000);
        shown = Host.screen(about);
        assertTrue(shown, shown.contains("5.1.9.4"));
    }

    @Test
    public void theTourPagesThroughItsPagesAndTheWebPageScreenLoadsAPageOrOffersARetry() {
        Host.grantCallAndContactPermissions();
        Activity main = Host.registerToMainScreen("tourist@example.org", "32470000812");
        shadowOf(main).clickMenuItem(R.id.main_menu_tour);
        Activity tour = Host.followTo(TourActivity.class, 5000);
        ViewPager pager = (ViewPager) tour.findViewById(R.id.viewpager);
        String[] messages = tour.getResources().getStringArray(R.array.tour_messages);
        Host.idle(100);
        assertEquals(messages[0], pageShown(pager));
        // The pager goes on without end: after the last page comes the first again.
        for (int page = 1; page <= messages.length + 1; page++) {
            pager.setCurrentItem(page, false);
            Host.idle(100);
            assertEquals(messages[page % messages.length], pageShown(pager));
        }
        // Turned, the pager is rebuilt from the saved state and still shows the page's text.
        tour = Host.rotate(tour);
        Host.idle(100);
        assertEquals(messages[1], pageShown((ViewPager) tour.findViewById(R.id.viewpager)));

        Intent page = new Intent(Host.app(), WebViewActivity.class);
        page.putExtra(WebViewActivity.EXTRA_URL, WebViewActivity.SPECIAL_URL_TERMS_AND_CONDITIONS);
        Activity web = Host.start(page);
        long end = System.currentTimeMillis() + 10000;
        while (shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl() == null
                && shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL() == null
                && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        String html = shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Terms and conditions"));

        page.putExtra(WebViewActivity.EXTRA_URL, "https://127.0.0.1:1/nothing-here");
        web = Host.start(page);
        end = System.currentTimeMillis() + 10000;
        while (web.findViewById(R.id.viewgroupRetry).getVisibility() != View.VISIBLE && System.currentTimeMillis() < end) {
            Host.idle(50);
        }
        assertEquals(View.VISIBLE, web.findViewById(R.id.viewgroupRetry).getVisibility());
        Host.click(web, R.id.buttonRetry);
        assertEquals(View.GONE, web.findViewById(R.id.viewgroupRetry).getVisibility());
    }

    /** The text of the page the pager shows: the child that starts where the pager is scrolled to. */
    private static String pageShown(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            android.view.View page = pager.getChildAt(i);
            if (page.getLeft() == pager.getScrollX()) {
                return text(page);
            }
        }
        throw new AssertionError("no page at " + pager.getScrollX());
    }

    private static String text(android.view.View v) {
        if (v instanceof android.widget.TextView) {
            return ((android.widget.TextView) v).getText().toString();
        }
        String text = "";
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                text += text(((android.view.ViewGroup) v).getChildAt(i));
            }
        }
        return text;
    }

    private static ListView waitForList(Activity a) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            ListView list = (ListView) a.findViewById(R.id.list);
            if (list != null && list.getCount() > 0) {
                return list;
            }
            Host.idle(50);
        }
        throw new AssertionError("no list on " + a);
    }
}
