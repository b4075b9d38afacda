/*
 * Follows an edition from PdfActivity.open to the reader activity that MainActivity starts, and
 * waits until pdfManager.pdfReader exists before reading the page index. Backend confirms or
 * refuses purchases as confirmPurchases sets it, and every test ends with it set to refuse. Popups
 * are checked through PopupContentView and the text App.seen finds, compared against
 * Configuration.shared.i18n so the checks follow the configured language.
 */
package com.dravato.vnp2;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.artifex.mupdfdemo.PdfActivity;

import java.util.concurrent.TimeUnit;

import backend.Backend;
import manage.Utility;
import manage.network.NetworkChangeReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    private static PdfActivity reader() throws Exception {
        Intent intent = App.next(Utility.mainActivity);
        // open does not show the reader itself; MainActivity starts PdfActivity.
        assertEquals(PdfActivity.class.getName(), intent.getComponent().getClassName());
        return App.build(PdfActivity.class, intent);
    }

    private static PdfActivity open(String hash, int page) throws Exception {
        PdfActivity.open(hash, page);
        PdfActivity reader = reader();
        // pdfReader appears only once the edition has loaded, which is not immediate.
        App.idleUntil( () -> reader.pdfManager.pdfReader != null );
        return reader;
    }

    private static boolean showing(android.app.Activity activity, String text) {
        return PopupContentView.isShowing() && App.seen(activity.getWindow().getDecorView()).contains(text);
    }

    @After
    public void refusePurchases() {
        // Resetting after each test keeps one test's confirmations from reaching the next.
        Backend.confirmPurchases(false);
    }

    @Test
    public void pendingEditionOpensAtItsPageAndReopensOfflineWhereLeft() throws Exception {
        App.start(App.launch().putExtra("edition", "ed1").putExtra("page", 2));
        // The main looper clock advances one second before the reader intent is looked for.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        PdfActivity reader = reader();
        App.idleUntil( () -> reader.pdfManager.pdfReader != null );
        assertEquals(2, reader.pdfManager.pdfReader.getCurrentIndex());
        assertFalse(PopupContentView.isShowing());
        // FLAG_SECURE is set on the reader's window.
        assertTrue((reader.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Per the check below, this tap leaves the reader at index 1, which page -1 later reopens.
        reader.pdfManager.pdfReader.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        reader.onBackPressed();
        assertTrue(reader.isFinishing());

        NetworkChangeReceiver.isOnline = false;
        Backend.requests.clear();
        assertEquals(1, open("ed1", -1).pdfManager.pdfReader.getCurrentIndex());
        // With isOnline false and no requests made, the reopen comes from the stored copy.
        assertTrue(Backend.requests.isEmpty());
    }

    @Test
    public void openReusesTheLiveReaderWhileItLoadsAndAfterTheReplacedOneIsDestroyed() throws Exception {
        App.start(App.launch());
        PdfActivity.open("ed1", 0);
        // replaced is only created, never resumed. After the opens made while it lives, exactly
        // one more reader intent appears, and it is built as reader.
        ActivityController<PdfActivity> replaced = Robolectric.buildActivity(PdfActivity.class, App.next(Utility.mainActivity)).create();
        PdfActivity.open("ed1", 1);
        PdfActivity.open("ed2", 0);
        PdfActivity reader = reader();
        replaced.destroy();
        App.idleUntil( () -> reader.pdfManager.pdfReader != null );
        // Opening the edition already shown turns the live reader to index 2 instead of starting
        // another activity.
        PdfActivity.open("ed2", 2);
        assertEquals(2, reader.pdfManager.pdfReader.getCurrentIndex());
    }

    @Test
    public void offlineAndNotDownloadedTheReaderClosesWithTheNotice() throws Exception {
        App.start(App.launch());
        NetworkChangeReceiver.isOnline = false;
        // The app was just started, so ed1 is not stored; offline, the reader finishes at once and
        // the notice shows on AppViewActivity.shared.
        PdfActivity.open("ed1", 0);
        assertTrue(reader().isFinishing());
        assertTrue(showing(AppViewActivity.shared, Configuration.shared.i18n("error.offline")));
    }

    @Test
    public void creditsBuyTheEditionWhenTheServerConfirms() throws Exception {
        App.start(App.launch());
        Backend.confirmPurchases(true);
        PdfActivity reader = open("ed2", 0);
        // The first OK accepts the question to buy ed2 with credits.
        App.click(reader.getWindow().getDecorView(), "OK");
        App.idleUntil( () -> showing(reader, Configuration.shared.i18n("reader.buy_with_credits_success")) );
        App.click(reader.getWindow().getDecorView(), "OK");
        assertTrue(reader.isFinishing());

        PdfActivity bought = reader();
        // The reader after a purchase is a new activity for ed2, and it opens at page 0 with no
        // popup left.
        assertEquals("ed2", bought.getIntent().getStringExtra("url"));
        App.idleUntil( () -> bought.pdfManager.pdfReader != null );
        assertEquals(0, bought.pdfManager.pdfReader.getCurrentIndex());
        assertFalse(PopupContentView.isShowing());
    }

    @Test
    public void backClosesTheQuestionAndARefusedPurchaseShowsTheError() throws Exception {
        App.start(App.launch());
        PdfActivity reader = open("ed2", 0);
        assertTrue(showing(reader, Configuration.shared.i18n("reader.buy_with_credits")));
        reader.onBackPressed();
        // Back only dismisses the question, and the reader stays open.
        assertFalse(PopupContentView.isShowing() || reader.isFinishing());

        // confirmPurchases was not set to true here, so this purchase is refused.
        reader.doPayments("ed2");
        App.click(reader.getWindow().getDecorView(), "OK");
        App.idleUntil( () -> showing(reader, Configuration.shared.i18n("purchase.error.general")) );
    }
}
