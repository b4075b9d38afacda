/*
 * Opening runs in three steps. startWithUrl shows the loader and asks the API for the edition.
 * apiCallBack keeps the edition's fields and queues the PDF download under the edition hash.
 * downloadManagerCompleted builds the MuPDF reader at the chosen page. The caller sets
 * pdfActivity, hash and topOffset before starting, and once release has cleared pdfActivity, work
 * queued after a download is skipped.
 */
package com.dravato.vnp2;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.artifex.mupdfdemo.MuPDFReaderView;
import com.artifex.mupdfdemo.PdfActivity;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import manage.ApiUtils;
import manage.Utility;
import manage.downloadmanager.DownloadManager;
import manage.downloadmanager.DownloadResponseManager;
import manage.gui.UIView;
import manage.server.API;

/**
 * The reader's root view: fetches the edition, downloads its PDF (kept for offline reading) and
 * shows it in the page view.
 */
public class PdfManager extends UIView implements API.APIInterface, DownloadResponseManager {
    public PdfActivity pdfActivity;
    public int topOffset = 0;
    public String hash;
    public MuPDFReaderView pdfReader;
    /**
     * Empty until the edition arrives, so the getters below give false and null before then.
     */
    private Map edition = new HashMap();
    private int page = -1;

    public PdfManager(Context context) {
        super(context);
    }

    /**
     * Opens at page, or at the page remembered for this edition when page is -1.
     */
    public void startWithUrl(String url, int page) {
        this.page = page;
        Theme.showLoader(pdfActivity, null);
        API.getSharedInstance().engineCall(url, this, "issue");
    }

    @Override
    public void apiCallBack(String cmd, String tag, HashMap map) {
        edition = map;
        DownloadManager.getInstance().pushDownload(hash, ApiUtils.getString( map.get("pdf") ), this, false);
    }

    private void onUiThread(Runnable action) {
        new Handler(Looper.getMainLooper()).post( () -> {
            // Checked when the post runs rather than when it was queued, because release may come
            // in between.
            if ( pdfActivity != null ) action.run();
        });
    }

    @Override
    public void downloadManagerCompleted(String id, String url, String path) {
        onUiThread( () -> {
            Theme.hideLoader();
            try {
                pdfReader = new MuPDFReaderView(getContext(), path) {
                    @Override
                    protected void onMoveToChild(int index) {
                        // Called on each page change; its counterpart getCurrentPageForNextOpening
                        // is read below when page is -1.
                        pdfActivity.setCurrentPageForNextOpening();
                    }
                };
            } catch ( IOException e ) {
                // A file that MuPDF cannot open takes the same path as a failed download.
                downloadManagerError(id, url, e.toString());
                return;
            }
            LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            params.topMargin = topOffset;
            addView(pdfReader, params);
            Integer remembered = pdfActivity.getCurrentPageForNextOpening();
            // An explicit page wins, then the remembered page, then the first. Page -1 with 7
            // remembered opens page 7, and with nothing remembered opens 0.
            pdfReader.setDisplayedViewIndex( page != -1 ? page : remembered != null ? remembered : 0 );
            AppEvents.getSharedInstance().screenView("reader", hash);
            pdfActivity.doPayments(hash);
        });
    }

    @Override
    public void downloadManagerProgress(String id, String url, int percent) {
    }

    @Override
    public void downloadManagerError(String id, String url, String error) {
        Utility.Log("Edition not downloaded " + url + " - " + error);
        onUiThread( () -> {
            pdfActivity.finish();
            // The offline alert replaces the loader, since PopupContentView shows one popup at a
            // time.
            Theme.offline(AppViewActivity.shared);
        });
    }

    public boolean canRead() {
        return ApiUtils.getBoolean( edition.get("can_read") );
    }

    public boolean workstation() {
        return ApiUtils.getBoolean( edition.get("workstation") );
    }

    public boolean canUseCredit() {
        return ApiUtils.getBoolean( edition.get("can_use_credit") );
    }

    public String productToBuy() {
        return ApiUtils.getString( edition.get("product") );
    }

    public Bundle eventsFingerprint(Bundle bundle) {
        bundle.putString("edition", hash);
        bundle.putString("title", ApiUtils.getString( edition.get("title") ));
        bundle.putString("product", productToBuy());
        return bundle;
    }

    public void release() {
        // Cancels the pending edition request; clearing pdfActivity makes any queued download work
        // do nothing.
        API.getSharedInstance().removeRequest(this);
        if ( pdfReader != null ) removeView(pdfReader);
        pdfActivity = null;
    }
}
