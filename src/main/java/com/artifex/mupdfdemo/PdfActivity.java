/*
 * Shows one edition, named by the "url" extra, in a full-screen PdfManager view that draws behind
 * transparent system bars. A static reference to the live instance lets the static open methods
 * either move the current reader to a page or release and finish it and start a fresh activity. A
 * static pending page is read once by getNewPage, and in onCreate and onRestart it takes priority
 * over the intent's "page" extra. Purchases of a locked edition go through doPayments, using
 * either a web purchase link or credits.
 */
package com.artifex.mupdfdemo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.dravato.vnp2.AppEvents;
import com.dravato.vnp2.AppViewActivity;
import com.dravato.vnp2.Configuration;
import com.dravato.vnp2.MainActivity;
import com.dravato.vnp2.Payment;
import com.dravato.vnp2.PdfManager;
import com.dravato.vnp2.PopupContentView;
import com.dravato.vnp2.Theme;

import java.util.HashMap;

import manage.ApiUtils;
import manage.Utility;
import manage.Versioning;
import manage.downloadmanager.DownloadManager;
import manage.message.MessageHandlerManager;
import manage.network.NetworkChangeReceiver;

public class PdfActivity extends Activity {

	private final static int START_OUTLINE_ACTIVITY = 101;
	/**
	 * Set in onCreate and cleared by release only while it still points at that instance; open
	 * reads it to decide between reusing and replacing the reader.
	 */
	public static PdfActivity pdfActivity;

	public PdfManager pdfManager;
	/**
	 * -1 means no page is pending.
	 */
	private static int NEW_PAGE = -1;
	/**
	 * Returns the pending page and resets it, so each value is used once: after setNewPage(5), the
	 * first call returns 5 and the next returns -1.
	 */
	public static int getNewPage(){
		int page = NEW_PAGE;
		NEW_PAGE = -1;
		return page;
	}

	public String test(){
		return "test";
	}

	public static void clearPage(){
		NEW_PAGE = -1;
	}
	public static void setNewPage(int newPage){
		NEW_PAGE = newPage;
	}

	private int topOffset = 0;

	/**
	 * Clearing here means onCreate uses the intent's page extra unless setNewPage is called after
	 * the instance is constructed.
	 */
	public PdfActivity(){
		Log.d("DRAWER","CREATE NEW PDF ACTIVITY");
		clearPage();
	}

	/**
	 * Set to true in doPayments just before the purchase link is opened.
	 */
	public boolean forceOpen = false;
	/**
	 * Compared in onActivityResult, where a RESULT_OK from this request finishes the reader.
	 */
	private static final int START_BILLING_ACTIVITY = 100;
	@SuppressLint("WebViewApiAvailability")

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		pdfActivity = this;

		Utility.Log("on Create "+getIntent().getStringExtra("url"));
		//Security block if global setting to capture app
		if (!ApiUtils.getBoolean(Configuration.shared.get("allow_screenshots"))) {
			// FLAG_SECURE keeps the window out of screenshots and non-secure displays unless the
			// allow_screenshots setting is true.
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
		}

		WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
		Window w = getWindow();
		w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		w.setStatusBarColor(Color.TRANSPARENT);
		w.setNavigationBarColor(Color.TRANSPARENT);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
			getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
		}
		WindowInsetsControllerCompat ic = WindowCompat.getInsetsController(w, w.getDecorView());
		// The status bar stays hidden while the navigation bar stays visible, so only the bottom
		// edge needs padding later.
		ic.hide(WindowInsetsCompat.Type.statusBars());
		ic.show(WindowInsetsCompat.Type.navigationBars());

		pdfManager = new PdfManager(this);
		// The manager is the content view and also keeps a back-reference to this activity.
		pdfManager.pdfActivity = this;

		// Input cutout
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {

			DisplayCutout displayCutout = getWindowManager().getDefaultDisplay().getCutout();
			if (displayCutout != null) {
				if (displayCutout.getBoundingRects().size() > 0) {
					// On Q and later, the top safe inset of a display cutout with at least one
					// bounding rect is handed to the manager as topOffset.
					pdfManager.topOffset = displayCutout.getSafeInsetTop();
				}
			}

		}
		int page = getNewPage();
		// A page set through setNewPage wins; when neither source gives one, the page stays -1.
		if (page == -1) {
			page = getIntent().getIntExtra("page", -1);
		}

		String editionId = getIntent().getStringExtra("url");

		HashMap<String,String> args = new HashMap<>();
		args.put("issue",editionId);
		pdfManager.hash = editionId;

		// Open only if the issue is already downloaded or the device is online
		if(DownloadManager.getInstance().fileIsDownloaded(Configuration.shared.url("issue",args)) || NetworkChangeReceiver.isOnline){
			setContentView(pdfManager);
			pdfManager.setFitsSystemWindows(false);
			pdfManager.setPadding(0,0,0,0);
			ViewCompat.setOnApplyWindowInsetsListener(pdfManager, (v, insets) -> {
				Insets sys = insets.getInsets(WindowInsetsCompat.Type.systemBars());
				Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
				// Bottom padding takes the larger of the system bar and keyboard insets, e.g. a 48
				// px navigation bar and a 300 px keyboard give 300. The top stays 0 so content
				// runs under the hidden status bar.
				int bottomMargin = Math.max(sys.bottom, ime.bottom);
				v.setPadding(v.getPaddingLeft(), 0, v.getPaddingRight(), bottomMargin);
				return insets;
			});
			pdfManager.startWithUrl(Configuration.shared.url("issue",args), page);

		}else{
			finish();
			Theme.offline(AppViewActivity.shared);
			return;
		}

	}

	public void setCurrentPageForNextOpening(){
		// Stores the reader's current index as text under "openingPage-" plus the edition hash;
		// the getter below reads the same key back as an Integer.
		Versioning.getInstance().setValue("openingPage-"+pdfManager.hash,""+pdfManager.pdfReader.getCurrentIndex());
	}

	public Integer getCurrentPageForNextOpening(){
		return ApiUtils.getInt(Versioning.getInstance().getValue("openingPage-"+pdfManager.hash));
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d("DRAWER","on Configuration changed");
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// The pending page is consumed even when the reader is not ready yet, in which case it is
		// dropped.
		int page = getNewPage();
		if(pdfManager.pdfReader != null){
			if(page != -1){
				pdfManager.pdfReader.setDisplayedViewIndex(page);
			}
		}
		Log.d("DRAWER","on Restart.. "+page);
	}

	@Override
	protected void onResume() {
		Log.d("DRAWER","on Resume..");
		super.onResume();
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	public void doPayments(String hash){

		Utility.Log("EDITION "+hash);
		// Nothing happens if the edition is already readable or workstation() is false. The prompt
		// text depends on whether credits can be used.
		if(pdfManager.canRead()) return;
		if(!pdfManager.workstation()) return;
		String message = Configuration.shared.i18n("reader.buy_question");
		if (pdfManager.canUseCredit()){
			message = Configuration.shared.i18n("reader.buy_with_credits");
		}
		Theme.question(this,  Configuration.shared.i18n("reader.buy_message"),  message,(status) -> {
			if(status){
				if(!NetworkChangeReceiver.isOnline){
					Theme.offline(this);
					return;
				}
				// Without credits the purchase goes through a link opened by Payment; with credits
				// a loader covers the credit call, and on success the user's OK closes the reader
				// and broadcasts "ProductBuyed" with the hash.
				if (!pdfManager.canUseCredit()) {
					pdfActivity.forceOpen = true;
					Utility.Log("BUYING "+pdfManager.productToBuy());
					AppEvents.getSharedInstance().action("purchase_webview",pdfManager.eventsFingerprint(new Bundle()));
					Payment.shared.purchaseEditionLink(this, pdfManager.productToBuy(), hash, "");
				}else{


					Theme.showLoader(pdfActivity, null);
					Payment.shared.credits(this, hash, (success) -> {

						if (success){
							Theme.hideLoader();
							Theme.alert(this, Configuration.shared.i18n("reader.buy_with_credits_success"), "success", Configuration.shared.i18n("action.ok"), () -> {
								finish();
								MessageHandlerManager.sharedManager().sendMessage("ProductBuyed", hash,null);
							});
						}else{
							Theme.hideLoader();
							Theme.error(this, Configuration.shared.i18n("purchase.error.general"));
						}




					});
				}
			}
		});


	}

	/**
	 * This can run several times for one instance (back, finish, destroy), hence the null check on
	 * pdfManager. Popups, the previous-screen event and the static belong to the current reader, so
	 * a replaced reader destroyed after its successor was created leaves them alone.
	 */
	public void release(){
		Utility.Log("RELEASE ME?");
		if(pdfActivity == this) PopupContentView.dismiss();
		if(pdfManager != null) pdfManager.release();
		if(pdfActivity == this) AppEvents.getSharedInstance().sendPrevious();
		// Nulled unconditionally so that later release calls skip the manager's own release.
		pdfManager = null;
		if(pdfActivity == this) pdfActivity = null;
	}

	@Override
	protected void onDestroy() {
		Log.d("DRAWER","Reload?");
		release();
		super.onDestroy();

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == START_BILLING_ACTIVITY && resultCode == RESULT_OK){
			finish();
		}
		// Request code 0 recreates the reader by finishing it and starting it again with the same
		// intent.
		if(requestCode == 0){
			Intent intent = getIntent();
			finish();
			startActivity(intent);
		}


	}
	public static void open(String hash, Integer page){
		// Unforced: an already open reader for the same edition is reused.
		open(hash,page,false);
	}
	public static void open(String hash, Integer page, Boolean forceOpen){

		// Clears the main activity's pending edition and page before opening.
		MainActivity.openEditionId = null;
		MainActivity.openEditionPage = -1;
		PopupContentView.dismiss();

		Utility.Log("Opening new edition "+hash);
		if(pdfActivity != null){
			// The hash comparison ignores case. The instance is kept in a local because release
			// clears pdfActivity, leaving it null so a new activity is started below.
			if(!pdfActivity.pdfManager.hash.equalsIgnoreCase(hash) || forceOpen){
				Activity replaced = pdfActivity;
				pdfActivity.release();
				replaced.finish();
			}
		}
		if(pdfActivity == null) {

			// The new reader is launched from the main activity with the hash and the requested
			// page as extras.
			Intent intent = new Intent(Utility.mainActivity, PdfActivity.class);
			intent.putExtra("url", hash);
			intent.putExtra("page", page);
			Utility.mainActivity.startActivity(intent);
		}else if(pdfActivity.pdfManager.pdfReader != null && page != null){
			// While the reader is still loading it opens at the page it was started with.
			pdfActivity.pdfManager.pdfReader.setDisplayedViewIndex(page);
		}
	}
	@Override
	public void finish() {
		// Release runs before the system finish, so the manager is torn down even if the activity
		// is not destroyed at once.
		release();
		super.finish();
	}

	@Override
	public void onBackPressed() {
		Utility.Log("BACK PRESSED");

		// Back first closes an open popup; only when none is showing does it release the reader
		// and leave.
		if(PopupContentView.isShowing()){
			PopupContentView.backForDismiss();
		}else{
			Utility.Log("RELEASE..");
			release();
			super.onBackPressed();
		}
	}

}
