/*
 * Hosts a ChoiceScript game in a WebView and connects it to native billing, ads, sound, storage,
 * notifications and the action-bar menu. onCreate reads product lists and link intercepts from
 * resources, picks a billing backend, registers JavaScript bridge objects, then loads the game
 * page from bundled assets. Native code calls into the page through callback, and the page calls
 * back through the registered bridges, whose methods hop to the UI thread. The statsMode flag is
 * shared by the menu, the back button, the Up button and the StatsMode bridge, and is saved and
 * restored across recreation. On resume the page reloads when purchases or login state changed
 * while the activity was away.
 */
package com.lanrador.choicescript;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.webkit.WebViewAssetLoader;

import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.lanrador.versus2.AchievementsActivity;
import com.lanrador.versus2.CreditsActivity;
import com.lanrador.versus2.LoginActivity;
import com.lanrador.versus2.R;
import com.lanrador.versus2.UpgradeActivity;
import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("NewApi")
public abstract class ChoiceScriptActivity extends AppCompatActivity {
	/**
	 * Uses the runtime class name, so each subclass logs under its own tag.
	 */
	final String LOG_TAG = getClass().getName();

	/**
	 * Exposed to the page as "androidQueryString"; the page reads the query string through get()
	 * and cannot set it.
	 */
	class QueryString {
		String queryString;

		@JavascriptInterface
		public String get() {
			return queryString;
		}
	}

	private CookieSyncManager csm;
	/**
	 * Found by reflection in onCreate; stays null when the method is not found, and forceSync then
	 * does nothing.
	 */
	private Method syncFromRamToFlash = null;

	/**
	 * The menu constants double as menu item ids and as sort order (see addMenu), so their values
	 * decide where each item appears; TEST_CONSUME (9) sorts before OPTIONS (11).
	 */
	private static final int STATS = 0;
	private static final int UPGRADE = 1;
	private static final int RESTART = 2;
	private static final int ACHIEVEMENTS = 3;
	private static final int ABOUT = 4;
	private static final int MORE_GAMES = 5;
	private static final int SUBSCRIBE = 6;
	private static final int BLOG = 7;
	private static final int CONTACT_US = 8;
	private static final int OPTIONS = 11;
	private static final int LOGOUT = 12;
	private static final int LOGIN = 13;
	private static final int TEST_CONSUME = 9;
	private static final int NO_GROUP_ID = 0;
	/**
	 * Stays null until onCreate picks a backend, which is why the lifecycle methods check it
	 * before use.
	 */
	IBilling billing = null;
	private SoundPlayer soundPlayer;

	WebView appView;
	WebViewAssetLoader assetLoader;
	private ImageView splashScreen;
	private String choiceScriptParent = null;
	private boolean statsMode = false;
	private SharedPreferences settings;

	BannerManager bannerManager;
	/**
	 * Purchase-change stamp taken in onCreate; onResume reloads the page when billing later
	 * reports a larger value.
	 */
	long lastPurchaseChange = 0;
	/**
	 * Login flag seen at the last load or reload, compared in onResume so a sign-in made in
	 * another activity forces a reload.
	 */
	boolean lastRegistered = false;
	/**
	 * Time of the last nag in milliseconds; starting at 0 means the first eligible resume always
	 * nags.
	 */
	private long nagTimer = 0;

	private AdBridge adBridge = null;

	/**
	 * Group 1 captures the package id after "details?id=" up to the next '&'; group 2 captures
	 * everything after the URL-encoded utm_source key in the referrer.
	 */
	private static final Pattern marketUrlPattern = Pattern.compile("^market://details\\?id=([^&]*)&referrer=.*?%26utm_source%3D(.*)$");

	public String[] knownProducts() {
		return this.getResources().getStringArray(R.array.knownProducts);
	}
	private String[] knownProductList;
	public String[] prePurchasedProducts() {
		return this.getResources().getStringArray(R.array.prePurchasedProducts);
	}
	String[] prePurchasedProductList;

	Map<String, String> linkIntercepts;
	/**
	 * The products that the page asked checkPurchase about before Billing was ready; Billing
	 * answers them once it is.
	 */
	String actualProductList;

	Flavor flavor;
	/**
	 * Field initializers run in declaration order, so this line also sets flavor as a side effect
	 * before isAmazon is computed.
	 */
	boolean isAmazon = (flavor = Flavor.currentFlavor()) == Flavor.AMAZON;

	/**
	 * Walks every pull-parser event and records src→dest for each intercept start tag; a later tag
	 * with the same src overwrites an earlier one. A parse error is logged and the entries read so
	 * far are returned, so a broken resource yields a partial or empty map.
	 */
	public Map<String, String> linkIntercepts() {
		Map<String, String> result = new HashMap<String, String>();

		XmlResourceParser xml = this.getResources().getXml(R.xml.intercepts);
		try {
			while (xml.getEventType() != XmlPullParser.END_DOCUMENT) {
				if (xml.getEventType() == XmlPullParser.START_TAG && "intercept".equals(xml.getName())) {
					String src = xml.getAttributeValue(null, "src");
					String dest = xml.getAttributeValue(null, "dest");
					result.put(src, dest);
				}
				xml.next();
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing intercepts.xml", e);
		} finally {
			xml.close();
		}

		return result;
	}

	/**
	 * The page address must sit under the asset loader's domain and "/assets/" path set in
	 * onCreate, or shouldInterceptRequest will not serve it from bundled assets.
	 */
	public String getUrl() {
		return "https://www.storyapp.example/assets/mygame/index.html";
	}

	/**
	 * If the JavaScript function with that name is available, call it.
	 * All arguments must be prequoted and escaped.
	 */
	void callback(String functionName, String... arguments) {
		// Joins the arguments with commas, unchanged; callback("f", "\"a\"", "1") produces the
		// call window.f("a",1).
		StringBuilder argumentString = new StringBuilder();
		boolean firstArgument = true;
		for (String argument : arguments) {
			if (firstArgument) {
				firstArgument = false;
			} else {
				argumentString.append(',');
			}
			argumentString.append(argument);
		}
		// The guard makes a call to a function the page has not defined a no-op, and any exception
		// thrown by the page function is shown through alert, which the chrome client handles.
		final String js = "if (window." + functionName + ") try {window." + functionName + "(" + argumentString.toString() + ");} catch (e) { alert(e);}";
		// JavaScript bridge methods run off the UI thread, and WebView may only be touched on the
		// UI thread, so the load is posted there.
		runOnUiThread(new Runnable() {
			public void run() {
				Log.v(LOG_TAG, "JsCallback: " + js);
				appView.loadUrl("javascript:" + js);
			}
		});
	}

	public QueryString getQueryString() {
		QueryString result = new QueryString();
		// Only the screenshots flavor forces a starting scene; every other flavor gets a bare "?".
		if (flavor == Flavor.SCREENSHOTS) {
			result.queryString = "?forcedScene=screenshots";
		} else {
			result.queryString = "?";
		}
		return result;
	}

	public boolean hasAchievements() {
		return getResources().getBoolean(R.bool.hasAchievements);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FirebaseAnalytics.getInstance(this);

		// Load product lists and link intercepts
		knownProductList = knownProducts();
		prePurchasedProductList = prePurchasedProducts();
		linkIntercepts = linkIntercepts();

		setContentView(R.layout.main);

		Toolbar myToolbar = findViewById(R.id.my_toolbar);
		setSupportActionBar(myToolbar);

		// Restores the flag written by onSaveInstanceState so a rotated or recreated activity
		// stays in stats mode.
		if (savedInstanceState != null) {
			this.statsMode = savedInstanceState.getBoolean("statsMode");
		}
		if (statsMode) {
			enableStatsMode();
		} else {
			ActionBar actionBar = getSupportActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
			}
		}

		splashScreen = findViewById(R.id.splashScreen);
		appView = findViewById(R.id.appView);
		// Serve the bundled assets under an https origin
		assetLoader = new WebViewAssetLoader.Builder()
			.setDomain("www.storyapp.example")
			.addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
			.build();
		WebSettings appViewSettings = appView.getSettings();
		appView.setWebChromeClient(new AlertWebChromeClient(this, this));
		appView.setWebViewClient(new OverridingWebViewClient());
		// All bridges and menu code share this one preferences file; it must be assigned before
		// upgradeAndroidStorage reads it.
		settings = getSharedPreferences("settings", MODE_PRIVATE);
		upgradeAndroidStorage();
		// Reads the text zoom before it is forced to 100 further down, so storage receives the
		// device's original zoom.
		appView.addJavascriptInterface(new FakeLocalStorage(this, settings, appViewSettings.getTextZoom()), "androidStorage");
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptThirdPartyCookies(appView, true);

		// Activities started from the menu receive this extra, so the whole chain reports the
		// first activity's name; the root activity falls back to its own class name.
		choiceScriptParent = this.getIntent().getStringExtra("choiceScriptParent");
		if (choiceScriptParent == null) {
			choiceScriptParent = this.getLocalClassName();
		}

		getResources().getString(R.string.mopub_banner);
		AppLovinSdk appLovinSdk = AppLovinSdk.getInstance(this);
		appLovinSdk.setMediationProvider("max");

		AppLovinSdk.initializeSdk(this, new AppLovinSdk.SdkInitializationListener() {
			@Override
			public void onSdkInitialized(final AppLovinSdkConfiguration configuration) {
				Log.v(LOG_TAG, "appLovin onSdkInitialized");
			}
		});
		adBridge = new AppLovinAdBridge(this);
		bannerManager = new AppLovinBannerManager(this);
		// Any intercept destination containing the literal text "&amp;" stops startup with an
		// exception, so a bad intercepts resource fails at once instead of producing broken links
		// later.
		for (String dest : linkIntercepts.values()) {
			if (dest.contains("&amp;")) {
				throw new RuntimeException("Invalid link, &amp; is forbidden: " + dest);
			}
		}
		appView.addJavascriptInterface(adBridge, "adBridge");

		// Create the appropriate kind of Billing object
		if (isAmazon) {
			try {
				// If even one known product is not pre-purchased, the Amazon backend is loaded by
				// name; for example known {adfree} with pre-purchased {adfree} skips the loop and
				// falls to FakeBilling.
				Set<String> prePurchasedSet = new HashSet<String>(Arrays.asList(prePurchasedProducts()));
				for (String productId : knownProducts()) {
					if (!prePurchasedSet.contains(productId)) {
						/* Exceptions thrown by the constructor will be caught in the
						 * catch block below
						 */
						billing = (IBilling) Class.forName("com.lanrador.choicescript.AmazonBilling")
							.getConstructor(ChoiceScriptActivity.class, String.class)
							.newInstance(this, choiceScriptParent);
						break;
					}
				}
				/* If the for loop above falls through without assigning a value
				 * to billing, then all known products are pre-purchased and we
				 * should create a FakeBilling object.
				 */
				if (billing == null) {
					billing = new FakeBilling(this);
				}
			} catch (Exception e) {
				Log.wtf(LOG_TAG, "Couldn't load AmazonBilling", e);
			}
		} else {
			billing = new Billing(this, choiceScriptParent);
		}
		// Takes the baseline stamp before any resume so onResume compares against the state at
		// creation.
		lastPurchaseChange = billing.getLastPurchaseChange();
		billing.maybeCheckBillingSupported();
		// Must follow the creation of bannerManager and billing, since manageAdPurchase uses both.
		manageAdPurchase();
		lastRegistered = settings.getBoolean("login", false);

		// Every bridge is registered before loadUrl below, because the page only sees interfaces
		// present when it loads.
		appView.addJavascriptInterface(new FlavorHelper(isAmazon), "flavor");
		appView.addJavascriptInterface(getQueryString(), "androidQueryString");
		soundPlayer = new SoundPlayer(this);
		appView.addJavascriptInterface(soundPlayer, "androidSound");
		appView.addJavascriptInterface(billing, "androidBilling");
		appView.addJavascriptInterface(new UrlSupportDetector(this), "urlSupport");
		appView.addJavascriptInterface(new NotificationBridge(this), "notificationBridge");
		appView.addJavascriptInterface(new StatsMode(), "statsMode");
		appView.addJavascriptInterface(new Closer(), "closer");

		appViewSettings.setJavaScriptEnabled(true);
		appViewSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		appViewSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		appViewSettings.setTextZoom(100);
		appView.setBackgroundColor(Color.TRANSPARENT);
		appView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Remote inspection of the page is enabled only in debuggable builds.
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			WebView.setWebContentsDebuggingEnabled(true);
		}
		appView.loadUrl(getUrl());

		try {
			// Scans declared methods for a zero-argument syncFromRamToFlash and opens access to
			// it; any failure here is logged and cookie forcing is skipped.
			Method[] methods = CookieSyncManager.class.getDeclaredMethods();
			for (Method m : methods) {
				if ("syncFromRamToFlash".equals(m.getName()) && m.getParameterTypes().length == 0) {
					syncFromRamToFlash = m;
					break;
				}
			}
			syncFromRamToFlash.setAccessible(true);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Couldn't get syncFromRamToFlashMethod", e);
		}
		// getInstance throws IllegalStateException until createInstance has been called, so the
		// first run creates the manager.
		try {
			csm = CookieSyncManager.getInstance();
		} catch (IllegalStateException e) {
			csm = CookieSyncManager.createInstance(this);
		}
		forceSync();

		billing.forceRestoreTransactions();
	}

	/**
	 * Runs once: the "firstRun" flag defaults to true, so the first launch copies this activity's
	 * own preferences into the shared "settings" file, type by type, then clears the flag. Values
	 * of other types are only logged and left behind.
	 */
	private void upgradeAndroidStorage() {
		if (settings.getBoolean("firstRun", true)) {
			Map<String, ?> oldValues = getPreferences(MODE_PRIVATE).getAll();
			SharedPreferences.Editor editor = settings.edit();
			for (Map.Entry<String, ?> entry : oldValues.entrySet()) {
				String k = entry.getKey();
				Object v = entry.getValue();
				if (v instanceof String) {
					editor.putString(k, (String) v);
				} else if (v instanceof Integer) {
					editor.putInt(k, (Integer) v);
				} else if (v instanceof Long) {
					editor.putLong(k, (Long) v);
				} else if (v instanceof Boolean) {
					editor.putBoolean(k, (Boolean) v);
				} else if (v instanceof Float) {
					editor.putFloat(k, (Float) v);
				} else {
					Log.e(LOG_TAG, "Couldn't upgrade " + k + " of type " + v.getClass() + ": " + v);
				}
			}
			editor.putBoolean("firstRun", false);
			// commit writes synchronously, so the copied values exist before FakeLocalStorage
			// starts reading them.
			editor.commit();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the WebView's state in the bundle next to the stats flag.
		appView.saveState(outState);
		outState.putBoolean("statsMode", statsMode);
		forceSync();
	}

	@Override
	protected void onStart() {
		super.onStart();
		Log.v(LOG_TAG, "onStart");
		if (billing != null) {
			billing.onStart();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.v(LOG_TAG, "onResume");
		if (billing != null) {
			billing.maybeRestoreTransactions();
			manageAdPurchase();
			maybeNag();
			// Reloads when a purchase happened since the last baseline; otherwise falls back to
			// checking whether the login flag flipped.
			if (lastPurchaseChange < billing.getLastPurchaseChange()) {
				lastPurchaseChange = billing.getLastPurchaseChange();
				appView.reload();
			} else {
				// If the user logged in and restored transactions without restarting, we need to reload
				boolean newRegistered = settings.getBoolean("login", false);
				if (lastRegistered != newRegistered) {
					lastRegistered = newRegistered;
					appView.reload();
				}
			}
		}
		// remove any and all high priority notifications
		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears every notification this app posted once the user is back in the game.
		if (nm != null) {
			nm.cancelAll();
		}
		// this makes onPrepareOptionsMenu(Menu) get called
		supportInvalidateOptionsMenu();
	}

	/*
	 * Pop up a nag dialog, at most once every 5 minutes, if the user hasn't bought the upgrade yet.
	 */
	protected void maybeNag() {
		// Each guard returns early: nag disabled in resources, no billing, restore not yet done,
		// billing unsupported, or ad-free already bought.
		if (!getResources().getBoolean(R.bool.upgradeNag)) {
			return;
		}
		if (billing == null) {
			return;
		}
		if (!billing.alreadyRestoredTransactions()) {
			return;
		}
		if (!settings.getBoolean("billingSupported", true)) {
			return;
		}
		if (purchasedAdFree()) {
			return;
		}
		// The interval is 300 * 1000 = 300000 ms, five minutes; resuming at 4 minutes after a nag
		// shows nothing, at 6 minutes shows it again.
		long now = System.currentTimeMillis();
		// Nag at most every 5 minutes
		if (now - nagTimer > 300 * 1000) {
			nagTimer = now;
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("Upgrade to the unlimited version and remove ads?");
			alertbox.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					upgrade();
				}
			});
			alertbox.setNegativeButton("No, Thanks", null);
			alertbox.show();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		Log.v(LOG_TAG, "onStop");
		if (billing != null) {
			billing.onStop();
		}
		// Sound is stopped both here and in onPause; both check for null.
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (bannerManager != null) {
			bannerManager.destroy();
		}
		if (adBridge != null) {
			adBridge.destroy();
		}
		if (billing != null) {
			billing.onDestroy();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.v(LOG_TAG, "onPause");
		if (soundPlayer != null) {
			soundPlayer.stop();
		}
	}

	@SuppressWarnings({ "unused", "RedundantSuppression" })
	public boolean isSecondaryActivity() {
		return false;
	}

	public boolean shouldShowTitle() {
		return true;
	}

	/**
	 * Uses the id as the order argument, so items sort by their constant values rather than by
	 * call order.
	 */
	private MenuItem addMenu(Menu menu, int id, String title) {
		return menu.add(NO_GROUP_ID, id, id, title);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// In stats mode the menu stays empty so only the Up button is offered.
		if (statsMode) {
			return true;
		}
		if (getResources().getBoolean(R.bool.showStats)) {
			MenuItem item = addMenu(menu, STATS, "Show Stats");
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		// Upgrade appears only while some non-"skiponce" product is still unbought.
		if (!purchasedEverything()) {
			MenuItem item = addMenu(menu, UPGRADE, "Upgrade");
			item.setIcon(R.drawable.upgrade);
		}
		MenuItem item = addMenu(menu, RESTART, "Restart");
		item.setIcon(android.R.drawable.ic_menu_revert);
		if (hasAchievements()) {
			addMenu(menu, ACHIEVEMENTS, "Achievements");
		}
		addMenu(menu, ABOUT, "About");
		addMenu(menu, MORE_GAMES, "More Games");
		addMenu(menu, SUBSCRIBE, "Subscribe");
		addMenu(menu, BLOG, "Blog");
		addMenu(menu, CONTACT_US, "Contact Us");
		addMenu(menu, OPTIONS, "Settings");
		// A non-empty consumeForTesting resource enables the test menu item; an empty one hides
		// it.
		String consumeForTesting = getResources().getString(R.string.consumeForTesting);
		if (!consumeForTesting.isEmpty()) {
			addMenu(menu, TEST_CONSUME, "Test Consume");
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (statsMode) {
			return true;
		}
		// Runs on every invalidate, so Upgrade, Sign In and Sign Out are added or removed to match
		// current billing and login state; findItem checks stop duplicate items.
		boolean billingSupported = settings.getBoolean("billingSupported", true);
		boolean isLoggedIn = settings.getBoolean("login", false);
		if (!purchasedEverything() && billingSupported) {
			if (menu.findItem(UPGRADE) == null) {
				addMenu(menu, UPGRADE, "Upgrade");
			}
		} else {
			menu.removeItem(UPGRADE);
		}
		if (isLoggedIn) {
			menu.removeItem(LOGIN);
			if (menu.findItem(LOGOUT) == null) {
				addMenu(menu, LOGOUT, "Sign Out");
			}
		} else {
			menu.removeItem(LOGOUT);
			if (menu.findItem(LOGIN) == null) {
				addMenu(menu, LOGIN, "Sign In");
			}
		}
		return true;
	}

	private void upgrade() {
		manageAdPurchase();
		// Counts products other than "skiponce"; with {adfree, skiponce, extra} the count hits 2
		// at "extra" and the upgrade screen opens, while with {skiponce, adfree} the loop ends and
		// "adfree", the only such product, is bought directly.
		int normalProductCount = 0;
		String normalProduct = knownProductList[0];
		for (String productId : knownProducts()) {
			if ("skiponce".equals(productId)) {
				continue;
			}
			normalProduct = productId;
			normalProductCount++;
			if (normalProductCount > 1) {
				Intent nextActivity = new Intent(this, UpgradeActivity.class);
				nextActivity.putExtra("choiceScriptParent", choiceScriptParent);
				startActivity(nextActivity);
				return;
			}
		}
		billing.purchase(normalProduct);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case STATS:
			enableStatsMode();
			callback("showStats");
			return true;
		case UPGRADE:
			upgrade();
			return true;
		case RESTART:
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setMessage("Restart the game from the beginning? Are you sure?");
			alertbox.setTitle("Start over?");
			alertbox.setPositiveButton("Restart", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					callback("restartGame");
				}
			});
			alertbox.setNegativeButton("Cancel", null);
			alertbox.show();
			return true;
		case ACHIEVEMENTS:
			Intent nextActivity = new Intent(this, AchievementsActivity.class);
			nextActivity.putExtra("choiceScriptParent", choiceScriptParent);
			startActivity(nextActivity);
			return true;
		case ABOUT:
			startActivity(new Intent(this, CreditsActivity.class));
			return true;
		case MORE_GAMES:
			callback("moreGames");
			return true;
		case SUBSCRIBE:
			callback("subscribeLink");
			return true;
		case BLOG:
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.storyapp.example/blog/"));
			startActivity(intent);
			return true;
		case CONTACT_US:
			// The game id is the last package segment, for example "mygame" for a package ending
			// in ".mygame", and the address suffix is "aaa" for the Amazon flavor and "gps"
			// otherwise.
			String[] packageSegments = getClass().getPackage().getName().split("\\.");
			String gameId = packageSegments[packageSegments.length-1];
			StringBuilder uri = new StringBuilder("mailto:support-");
			uri.append(gameId);
			uri.append('-');
			if (isAmazon) {
				uri.append("aaa");
			} else {
				uri.append("gps");
			}
			uri.append("@storyapp.example");
			Intent mailIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString()));
			startActivity(mailIntent);
			return true;
		case TEST_CONSUME:
			billing.consumePurchaseForTesting(getResources().getString(R.string.consumeForTesting));
			return true;
		case OPTIONS:
			callback("textOptionsMenu");
			return true;
		case LOGOUT:
			// Sign-out clears both the store-specific login key, built as "PS" + storeName +
			// "PSlogin", and the plain "login" flag, then drops ad-free status and reloads; with
			// no stored store name nothing happens.
			String storeName = settings.getString("storeName", null);
			if (storeName != null) {
				settings.edit().remove("PS" + storeName + "PSlogin").remove("login").commit();
				billing.updateAdfree(false);
				lastRegistered = false;
				appView.reload();
				// this makes onPrepareOptionsMenu(Menu) get called
				supportInvalidateOptionsMenu();
			}
			return true;
		case LOGIN:
			Intent loginIntent = new Intent(this, LoginActivity.class);
			loginIntent.putExtra("choiceScriptParent", choiceScriptParent);
			startActivity(loginIntent);
			return true;
		// Up only leaves stats mode; outside it the item falls through to the default handling.
		case android.R.id.home:
			// up button in the action bar leaves stats mode
			if (statsMode) {
				disableStatsMode();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back leaves stats mode first, so a second press is needed to leave the activity.
		if (statsMode) {
			disableStatsMode();
		} else {
			super.onBackPressed();
		}
	}

	private void disableStatsMode() {
		disableStatsMode(true);
	}

	private void disableStatsMode(boolean actuallyGetOutOfStatsMode) {
		// The flag is cleared before the action-bar check, so stats mode ends even when there is
		// no action bar.
		statsMode = false;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setTitle(getResources().getString(R.string.app_name));
		actionBar.setDisplayHomeAsUpEnabled(false);
		actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
		// Passing false skips the showStats callback, for bridge calls where the page itself is
		// already navigating away from stats.
		if (actuallyGetOutOfStatsMode) {
			callback("showStats");
		}
		// this makes onPrepareOptionsMenu(Menu) get called
		supportInvalidateOptionsMenu();
	}

	private void enableStatsMode() {
		statsMode = true;
		ActionBar actionBar = getSupportActionBar();
		if (actionBar == null) {
			return;
		}
		actionBar.setTitle("Stats");
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		// this makes onPrepareOptionsMenu(Menu) get called
		supportInvalidateOptionsMenu();
	}

	private void forceSync() {
		// Does nothing unless the reflection lookup in onCreate succeeded; a failing call is
		// logged and ignored.
		if (syncFromRamToFlash == null) {
			return;
		}
		Log.v(LOG_TAG, "Forcing cookie synchronization");
		try {
			syncFromRamToFlash.invoke(csm);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to syncFromRamToFlashMethod", e);
		}
	}

	boolean purchasedAdFree() {
		// Ad-free state is read only through the "adfree" product, not through the other
		// purchases.
		return billing.alreadyPurchased("adfree");
	}

	private boolean purchasedEverything() {
		// "skiponce" is skipped here as in upgrade, so it never stops the user counting as fully
		// purchased.
		for (String productId : knownProductList) {
			if ("skiponce".equals(productId)) {
				continue;
			}
			if (!billing.alreadyPurchased(productId)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Show or hide the ads, as appropriate.
	 */
	void manageAdPurchase() {
		Log.v(LOG_TAG, "DGF manage ad purchase " + bannerManager.isBannerEnabled());
		// When ad-free is owned the banner is hidden and the ad bridge is destroyed; otherwise the
		// banner is shown if it is not already.
		if (purchasedAdFree()) {
			if (bannerManager.isBannerEnabled()) {
				Log.v(LOG_TAG, "DGF hiding banner");
				bannerManager.hideBanner();
			}
			if (adBridge != null) {
				adBridge.destroy();
			}
		} else {
			if (!bannerManager.isBannerEnabled()) {
				bannerManager.showBanner();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode,
									int responseCode, Intent data) {
		Log.d(LOG_TAG, "onActivityResult(" + requestCode + "," + responseCode + "," + data);
		// Billing gets the first chance at every result; only results it reports as unhandled
		// reach the default handling.
		if (billing != null && billing.handleActivityResult(requestCode, responseCode, data)) {
			Log.d(LOG_TAG, "onActivityResult handled by billing.");
		} else {
			super.onActivityResult(requestCode, responseCode, data);
		}
	}

	private class OverridingWebViewClient extends WebViewClient {
		OverridingWebViewClient() {
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, @NonNull String url) {
			// Serves requests that match the asset loader's domain and path from bundled assets;
			// for other URLs the loader returns null and the WebView loads them itself.
			return assetLoader.shouldInterceptRequest(Uri.parse(url));
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.v(LOG_TAG, "Who should handle: " + url);
			// Returning true means the WebView does not navigate; null and blank URLs are simply
			// dropped.
			if (url == null) {
				return true;
			}
			if ("about:blank".equals(url)) {
				return true;
			}
			// Links back into the game page are dropped when the game is already showing, so the
			// game page is never loaded twice over itself.
			if (url.startsWith(getUrl()) && view.getUrl().startsWith(getUrl())) {
				return true;
			}
			// Local file URLs are the only ones left for the WebView to load itself; everything
			// below goes to another app.
			if (url.startsWith("file:///")) {
				return false;
			}
			// An exact match in the intercept map replaces the URL before the flavor rewrite, so
			// an intercept destination can itself be a store link that gets rewritten.
			if (linkIntercepts.containsKey(url)) {
				url = linkIntercepts.get(url);
				Log.v(LOG_TAG, "Intercepted: " + url);
			}
			if (isAmazon) {
				Log.v(LOG_TAG, "Amazon");
				// A store link that matches the pattern is turned into the Amazon app-store form,
				// passing the package id and the captured referrer; non-matching URLs pass through
				// unchanged.
				Matcher m = marketUrlPattern.matcher(url);
				if (m.find()) {
					url = "http://www.amazon.com/gp/mas/dl/android?p=" + m.group(1) + "&t=ASSOCIATE_TAG&ref=" + m.group(2);
					Log.v(LOG_TAG, "Amazon reintercepted");
				} else {
					Log.v(LOG_TAG, "No match");
				}
			}
			if (url.startsWith("choiceofgamesnook://")) {
				// The custom scheme prefix is exactly 20 characters, so the substring is the
				// product id that follows it.
				String nookURL = url.substring(20);
				Intent directIntent = new Intent();
				directIntent.setAction("com.bn.sdk.shop.details");
				directIntent.putExtra("product_details_ean", nookURL);
				startActivity(directIntent);
			} else {
				Intent directIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				// NEW_TASK is added because the target is another app's activity.
				directIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(directIntent);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.v(LOG_TAG, "onPageFinished " + url);
			// The splash image stays until the first page finishes; this also runs again on every
			// later reload, which leaves both views as they are.
			appView.setVisibility(View.VISIBLE);
			splashScreen.setVisibility(View.GONE);
		}
	}

	/**
	 * Exposed as "statsMode"; the page uses it to read the flag and to leave stats mode by going
	 * back to the game, jumping to a scene, or restoring a checkpoint.
	 */
	class StatsMode {
		@SuppressWarnings({ "unused", "RedundantSuppression" })
		@JavascriptInterface
		public boolean get() {
			return statsMode;
		}

		@SuppressWarnings({ "unused", "RedundantSuppression" })
		@JavascriptInterface
		public void redirectFromStats(String scene, String label, String originLine) {
			// The quote helper writes each value as a JSON string, so callback receives them as
			// JavaScript string literals.
			runOnUiThread(new Runnable() {
				private String quote(String s) {
					return JSONObject.quote(s);
				}
				public void run() {
					disableStatsMode(false);
					Log.v(LOG_TAG, "DGF scene " + scene);
					Log.v(LOG_TAG, "DGF label " + label);
					Log.v(LOG_TAG, "DGF originLine " + originLine);
					callback("redirectScene", quote(scene), quote(label), quote(originLine));
				}
			});
		}

		@SuppressWarnings({ "unused", "RedundantSuppression" })
		@JavascriptInterface
		public void restoreCheckpointFromStats(String slot) {
			runOnUiThread(new Runnable() {
				private String quote(String s) {
					return JSONObject.quote(s);
				}
				public void run() {
					disableStatsMode(false);
					Log.v(LOG_TAG, "DGF slot " + slot);
					// Stats mode is dropped without the showStats callback, then the page is told
					// which checkpoint slot to restore.
					callback("restoreCheckpoint", quote(slot));
				}
			});
		}

		@SuppressWarnings({ "unused", "RedundantSuppression" })
		@JavascriptInterface
		public void returnToGame() {
			runOnUiThread(new Runnable() {
				public void run() {
					// Uses the full exit, which also sends showStats to the page.
					disableStatsMode();
				}
			});
		}
	}

	/**
	 * Exposed as "closer" so the page can close the activity.
	 */
	class Closer {
		@SuppressWarnings({ "unused", "RedundantSuppression" })
		@JavascriptInterface
		public void close() {
			runOnUiThread(new Runnable() {
				public void run() {
					try {
						// Calls the parent's back handling directly, bypassing this class's
						// onBackPressed, so the page closes the activity even while in stats mode.
						ChoiceScriptActivity.super.onBackPressed();
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error pressing back button", e);
					}
				}
			});
		}
	}
}
