/*
 * Hosts a single web app in a WebView and adapts a native header, Back key, dialogs, PDF viewing,
 * barcode scanning and sharing to the pages it loads. onCreate builds a WaplinkEnterModel from the
 * launch intent, then wires the WebView, its clients and the header before loading model.url. The
 * WebViewClient callbacks feed homeStatus, which setHomeStatus turns into header icons and which
 * handleBack and the header's home button read to decide between going back, going home,
 * confirming or finishing. Results from the scanner and PDF screens come back through
 * onActivityResult and are pushed into the page as JavaScript calls.
 */
package com.lanbevo.waplink.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.obmerex.collect.download.FileDownloadUtils;
import com.obmerex.collect.download.inter.DownloadListener;
import com.lanbevo.waplink.R;
import com.lanbevo.waplink.config.AppWapLinkConfig;
import com.lanbevo.waplink.model.WaplinkEnterModel;
import com.lanbevo.waplink.task.ShareFinishTask;
import com.lanbevo.waplink.updata.UpdataUtils;
import com.lanbevo.waplink.utils.SharePreUtils;
import com.lanbevo.waplink.utils.WebJSUtils;
import com.lanbevo.waplink.utils.WebViewUtils;
import com.lanbevo.waplink.widget.AdvancedWebView;
import com.lanbevo.waplink.widget.DialogHelper;
import com.lanbevo.waplink.widget.InterHosHeader;
import com.tencent.qcloud.suixinbo.manager.ActionManager;
import com.lanrelor.umeng.share.Listener.ShareListener;
import com.lanrelor.umeng.share.widget.ShareDialog;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also receives PDF download events and share results, because it registers itself as both
 * listeners.
 */
public class WapLinkMainActivity extends BaseWapActivity implements
		DownloadListener, ShareListener {
	/**
	 * Header modes chosen by onPageFinished from the finished URL; homeStatus holds the current
	 * one and both the home button and handleBack switch on it.
	 */
	private static final int STATE_DEFAULT = 1;
	private static final int STATE_HOME = 2;
	private static final int STATE_GO_HOME = 3;
	private static final int STATE_BACK = 4;
	private static final int STATE_CLOSE = 5;
	private static final int STATE_ACTION_NONE = 6;
	/**
	 * Request codes matched in onActivityResult; REQUEST_PDF is also the code openPdf starts the
	 * PDF screen with.
	 */
	public static final int REQUEST_BARCODE = 100;
	public static final int REQUEST_PDF = 101;
	final static String TAG = WapLinkMainActivity.class.getSimpleName();
	private static final String ACTION_NEW_URL = "com.lanbevo.waplink.activity.WapLinkMainActivity.ACTION_NEW_URL";

	/**
	 * Compared with SharePreUtils.getFlag so the welcome dialog appears only while the stored flag
	 * still equals this value.
	 */
	private final int defaultFlag = 0;
	AppWapLinkConfig config;
	AdvancedWebView webView;
	TextView errorView;
	InterHosHeader header;
	WaplinkEnterModel model;
	
	
	/**
	 * The deprecated fields below are filled only when the intent carries no "model" parcel; their
	 * values are copied straight into a new model.
	 */
	@Deprecated
	String url;
	@Deprecated
	String homeUrl;
	@Deprecated
	String actionUrl;
	@Deprecated
	String finishUrl;
	@Deprecated
	String shareData;
	@Deprecated
	String[] warnUrls;
	@Deprecated
	String[] goHomeUrls;
	
	
	/**
	 * Entry URL captured in initModel; a finished page equal to it always forces STATE_HOME.
	 */
	String startUrl;

	Dialog loadingDialog;
	Dialog confirmDialog;
	WebViewUtils webViewUtils;
	WebJSUtils jsUtils;
	String shareType;
	ShareDialog shareDialog;
	/**
	 * Set by either error callback, cleared in onPageStarted, and read in onPageFinished to choose
	 * between the WebView and the error view.
	 */
	Boolean pageError = false;
	/**
	 * Guards the PDF download so a second tap neither starts another download nor opens a file
	 * that may still be half written.
	 */
	boolean downloading = false;
	int homeStatus = STATE_DEFAULT;
	/**
	 * Page titles keyed by URL, filled by onReceivedTitle and reapplied in onPageFinished.
	 */
	HashMap<String, String> pageTitles = new HashMap<String, String>();
	/**
	 * Set by goHome and consumed once in doUpdateVisitedHistory.
	 */
	boolean clearHistoryPending = false;
	/**
	 * Time of the last Back press that only showed the exit toast.
	 */
	private long lastBackTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_interhos_wap);
		
		// The model must exist before the share dialog and header are built, since both read it,
		// and initModel throws if it has no URL.
		initModel(savedInstanceState);
		initShareDialog();
		initWebView();
		initHeader();
		if (getIntent() != null) {
			// Runs before loadContent, so a URL taken from the launch link replaces model.url and
			// model.homeUrl in time for the first load.
			handleIntent(getIntent());
		}
		initDialogs();

		loadContent();
		checkPermissions();
		showWelcomeDialog();
		// 检查最新版本
		UpdataUtils.checkUpdate(this);
	}
	
	/**
	 * Collects only the permissions not yet granted and asks for all of them in one request with
	 * code 0; below API 23 nothing is requested.
	 */
	void checkPermissions(){
		List<String> perms = new ArrayList<>();
		int result;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			result = this.checkSelfPermission(Manifest.permission.CAMERA);
			if(result!=PackageManager.PERMISSION_GRANTED){
				perms.add(Manifest.permission.CAMERA);
			}

			result = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if(result!=PackageManager.PERMISSION_GRANTED){
				perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}

			result = this.checkSelfPermission(Manifest.permission.CALL_PHONE);
			if(result!=PackageManager.PERMISSION_GRANTED){
				perms.add(Manifest.permission.CALL_PHONE);
			}

			if(perms.size() != 0){
				this.requestPermissions(perms.toArray(new String[perms.size()]), 0);
			}
		}
	}

	/**
	 * 申请权限回调
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode){
			case 0:
				//将result中的权限与我们申请的权限对比，一般为0表示申请成功
				if(grantResults.length>0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
					//同意授权
				}
				break;
		}
	}
	
	private void showWelcomeDialog() {
		if(SharePreUtils.getFlag(this)==defaultFlag) {
			Dialog welcomeDialog = DialogHelper.createWelcomeDialog(this);
			welcomeDialog.show();
		}
	}

	/**
	 * A saved state wins over the intent, so a recreated activity keeps the model stored by
	 * onSaveInstanceState. For example, an intent with url "a" and no home_url ends with homeUrl
	 * "a" and goHomeUrls holding only "action=gohome".
	 */
	private void initModel(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			Intent intent = getIntent();
			this.model = intent.getParcelableExtra("model");
			if(model==null) {
				this.url = intent.getStringExtra("url");
				this.homeUrl = intent.getStringExtra("home_url");
				this.actionUrl = intent.getStringExtra("action_url");
				this.finishUrl = intent.getStringExtra("finish_url");
				this.shareData = intent.getStringExtra("share_data");
				this.warnUrls = intent.getStringArrayExtra("warn_urls");
				this.goHomeUrls = intent.getStringArrayExtra("go_home_urls");
				
				model = new WaplinkEnterModel();
				model.url = url;
				model.homeUrl = homeUrl;
				model.actionUrl = actionUrl;
				model.shareData = shareData;
				model.warnUrls = warnUrls;
				model.goHomeUrls = goHomeUrls;
				model.finishUrl = finishUrl;
			}
		} else {
			model = savedInstanceState.getParcelable("model");
		}
		// An empty or missing URL is a hard precondition: the activity fails during onCreate
		// instead of showing a blank page.
		if (model.url == null || model.url.isEmpty()) {
			throw new IllegalArgumentException("please input url first !");
		}
		if (model.homeUrl == null) {
			model.homeUrl = model.url;
		}
		startUrl = model.url;

		if (model.goHomeUrls == null) {
			model.goHomeUrls = new String[] { "action=gohome" };
		}

		config = AppWapLinkConfig.getInstance();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (intent != null) {
			handleIntent(intent);
		}
	}

	/**
	 * Handles three kinds of intent: the internal new-URL action loads a page at once, a data URI
	 * containing "http" becomes the new entry address, and otherwise JSON inside the URI's query
	 * starts a video action.
	 */
	private void handleIntent(Intent intent) {
		if (ACTION_NEW_URL.equals(intent.getAction())) {
			String url = intent.getStringExtra("new_url");
			webView.loadUrl(url);
		} else {
			String scheme = intent.getScheme();
			Uri uri = intent.getData();
			System.out.println("scheme:" + scheme);
			if (uri != null) {
				String query = uri.getQuery();
				int httpIndex = uri.toString().lastIndexOf("http");
				int len = uri.toString().length();
				
				// 链接中带有 http 地址时，将其作为新的入口地址
				if(httpIndex!=-1 && len!=-1 && httpIndex<len) {
					String url = uri.toString().substring(httpIndex, len);
					if(model==null) {
						model = new WaplinkEnterModel();
					}
					model.url = url;
					model.homeUrl = url;
					if (webViewUtils != null) {
						// In onCreate webViewUtils is still null here, and loadContent later
						// copies model.homeUrl into currentUrl instead.
						webViewUtils.currentUrl = url;
					}
				}else if (query != null) {
					// 取出 query 中的 JSON 数据
					query = query.replace("\\", "");
					int index = query.indexOf("{");
					int last = query.lastIndexOf("}");
					if(index!=-1&&last!=-1&&index<last) {
						String target = query.substring(index, last + 1);
						try {
							JSONObject jsonObject = new JSONObject(target);
							
							int classId = jsonObject.optInt("classid");
							ActionManager actionManager = ActionManager.getInstance(this);
							actionManager.setData(jsonObject);
							actionManager.setRecordClassId(classId);
							actionManager.startVideoAction();
							System.out.println("jsonObject:"+jsonObject.toString());
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("model", model);
	}

	/**
	 * hasNoShareData guarantees an underscore, so split with limit 2 always yields two parts:
	 * "t_a_b" gives "t" and "a_b".
	 */
	private void initShareDialog() {
		if (!hasNoShareData()) {
			shareDialog = new ShareDialog(this);
			String[] datas = model.shareData.split("_", 2);
			shareDialog.setContent(getString(R.string.app_name), datas[0],
					datas[1], R.drawable.ic_launcher);
			shareDialog.setShareListener(this);
		}
	}

	@SuppressLint("JavascriptInterface")
	private void initWebView() {
		AppWapLinkConfig.appPackage = getPackageName();
		webView = (AdvancedWebView) findViewById(R.id.wb_main);
		errorView = (TextView) findViewById(R.id.iv_error);
		WebSettings settings = webView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Network images stay blocked until onPageFinished lifts the block, so text renders before
		// images load.
		settings.setBlockNetworkImage(true);
		settings.setDomStorageEnabled(true);
		// Application cache of at most 8 * 1024 * 1024 bytes under the app's cache directory.
		settings.setAppCacheMaxSize(8 * 1024 * 1024); // 缓存最多8M
		String cacheDir = getApplicationContext().getCacheDir()
				.getAbsolutePath();
		settings.setAppCachePath(cacheDir); // 设置缓存路径
		settings.setAllowFileAccess(true);
		settings.setAppCacheEnabled(true); // 设置是否开启存储缓存
		settings.setSaveFormData(false);
		settings.setSavePassword(false);
	}

	private void initHeader() {
		header = new InterHosHeader(this);
		if(config.isRefreshEnabled()) {
			header.setRefreshVisible(true);
		}
		if (config.getRightClickListener() != null) {
			header.setRightClickListener(config.getRightClickListener());
		}
		if (config.getBackgroundColor() != 0) {
			header.setBackgroundColor(config.getBackgroundColor());
		}
		// Maps the current header mode to an action; STATE_CLOSE and STATE_ACTION_NONE fall to the
		// default branch and behave like the Back key.
		header.setHomeClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (homeStatus) {
				case STATE_DEFAULT:
					handleBack();
					break;
				case STATE_HOME:
					if (config.isBackEnabled()) {
						goHome();
					} else {
						finish();
					}
					break;
				case STATE_GO_HOME:
					goHome();
					break;
				case STATE_BACK:
					showConfirmDialog();
					break;
				default:
					handleBack();
					break;
				}
			}
		});
		// With back disabled the left button is hidden, though its listener still finishes the
		// activity if it is shown.
		if (config.isBackEnabled()) {
			header.setLeftVisible(true);
			header.setLeftText(getString(R.string.interhos_header_left_extra));
		} else {
			header.setLeftVisible(false);
			header.setLeftText(getString(R.string.interhos_header_left_extra_1));
		}
		header.setLeftClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (config.isBackEnabled()) {
					goHome();

				} else {
					finish();
				}
			}
		});

	}

	/**
	 * The confirm dialog's button calls handleBack, so a confirmed warning page goes on to normal
	 * back handling.
	 */
	private void initDialogs() {
		confirmDialog = DialogHelper.createConfirmDialog(this,
				getString(R.string.interhos_confirm_mes),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						handleBack();
					}
				});

		loadingDialog = DialogHelper.createLoadingDialog(this);
		// Shown before the first load and dismissed by onPageFinished.
		loadingDialog.show();
	}

	/**
	 * Both clients are installed before loadUrl so the first page already reports start, finish,
	 * errors and titles.
	 */
	private void loadContent() {
		initChromeClient();
		initWebViewClient();
		initErrorClick();

		webViewUtils = new WebViewUtils();
		webViewUtils.attach(webView);
		// currentUrl is the home address: goHome loads it and onPageFinished compares finished
		// URLs against it.
		webViewUtils.currentUrl = model.homeUrl;
		jsUtils = new WebJSUtils(this, webView);

		webView.setFindListener(new TestFindListener(this));
		webView.loadUrl(model.url);
		findViewById(R.id.button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(WapLinkMainActivity.this, HealthForceActivity.class));
			}
		});
	}

	/**
	 * Find results are accepted and ignored.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public class TestFindListener implements WebView.FindListener {
		private Context context;

		public TestFindListener(Context context) {
			this.context = context;
		}

		@Override
		public void onFindResultReceived(int activeMatchOrdinal,
				int numberOfMatches, boolean isDoneCounting) {
		}
	}

	/**
	 * Share data counts only if present, non-empty and containing the "_" that separates its two
	 * parts.
	 */
	final boolean hasNoShareData() {
		return this.model.shareData == null || this.model.shareData.isEmpty()
				|| !this.model.shareData.contains("_");
	}

	@Override
	public void onShareStart() {

	}

	@Override
	public void onComplete(SHARE_MEDIA share_media, int resultCode,
			SocializeEntity socializeEntity) {
		// Only a result code of 200 reports the share, tagged with the type chosen when the share
		// page opened.
		if (resultCode == 200) {
			new ShareFinishTask(this, this).setShareType(shareType).execute();
		}
	}

	private void initWebViewClient() {
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				pageError = true;
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override
			public void onReceivedError(WebView view, WebResourceRequest request,
										WebResourceError error) {
				super.onReceivedError(view, request, error);
				pageError = true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				if (AppWapLinkConfig.logEnabled) {
					Log.v(AppWapLinkConfig.INTERNET_HOSPITAL_NAME, "onPageStarted'url  = " + url);
				}
				// Opening a share page shows the share dialog instead of the loading dialog;
				// "ghfx.html" also ends with "fx.html", so the inner test separates type "1" from
				// "0".
				if (!hasNoShareData()
						&& (url.endsWith("fx.html") || url.endsWith("ghfx.html"))) {
					if (url.endsWith("ghfx.html")) {
						shareType = "1";
					} else {
						shareType = "0";
					}
					shareDialog.show();
				} else if (!url.contains("chat-record")) {
					if (model.finishUrl != null
							&& url.contains(model.finishUrl)) {
						finish();
					} else {
						pageError = false;
						loadingDialog.show();
					}
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (AppWapLinkConfig.logEnabled) {
					Log.v(AppWapLinkConfig.INTERNET_HOSPITAL_NAME, "onPageFinished'url  = " + url);
				}

				webView.getSettings().setBlockNetworkImage(false);
				// Visibility of the page and the error view is chosen from the flag gathered since
				// onPageStarted.
				webView.setVisibility(pageError ? View.GONE : View.VISIBLE);
				errorView.setVisibility(pageError ? View.VISIBLE : View.GONE);

				// Restores a title recorded earlier for this URL, for pages revisited without a
				// new title event.
				if (pageTitles.get(url) != null && !"".equals((pageTitles.get(url)).trim())) {
					header.setTitle(pageTitles.get(url));
				}
				if (loadingDialog != null
						&& loadingDialog.isShowing()
						&& !WapLinkMainActivity.this.isFinishing()) {
					loadingDialog.dismiss();
				}
				// The checks below run in order and the last setHomeStatus wins unless a match
				// returns early. For example, "...?action=gohome" matches the default goHomeUrls
				// entry and stops at STATE_GO_HOME, while a plain page equal to startUrl ends as
				// STATE_HOME.
				if (url.contains("action=none")) {
					setHomeStatus(STATE_ACTION_NONE);
				} else {
					if (model.goHomeUrls != null && model.goHomeUrls.length > 0) {
						for (int i = 0; i < model.goHomeUrls.length; i++) {
							if (url.contains(model.goHomeUrls[i])) {
								setHomeStatus(STATE_GO_HOME);
								return;
							} else {
								setHomeStatus(STATE_DEFAULT);
							}
						}
					}
					if (model.warnUrls != null && model.warnUrls.length > 0) {
						for (int i = 0; i < model.warnUrls.length; i++) {
							if (url.contains(model.warnUrls[i])) {
								setHomeStatus(STATE_BACK);
								return;
							} else {
								setHomeStatus(STATE_DEFAULT);
							}
						}
					}
					// With hidden navigation the home page must match currentUrl exactly;
					// otherwise containing it is enough.
					if(config.isNavigationHidden()) {
						if (webViewUtils.currentUrl != null&& url.equals(webViewUtils.currentUrl)) {
							setHomeStatus(STATE_HOME);
						} else {
							setHomeStatus(STATE_DEFAULT);
						}
					}else {
						if (webViewUtils.currentUrl != null
								&& url.contains(webViewUtils.currentUrl)) {
							setHomeStatus(STATE_HOME);
						} else {
							setHomeStatus(STATE_DEFAULT);
						}
					}
					if (startUrl != null && url.equals(startUrl)) {
						setHomeStatus(STATE_HOME);
					}
					// The action URL yields STATE_CLOSE only when zoom is enabled, and it
					// overrides every earlier result.
					if (model.actionUrl != null
							&& url.contains(model.actionUrl)
							&& config.isZoomEnabled()) {
						setHomeStatus(STATE_CLOSE);
					}
				}
			}

			@Override
			public void doUpdateVisitedHistory(WebView view, String url,
					boolean isReload) {
				super.doUpdateVisitedHistory(view, url, isReload);
				// Clears history once, after the home page loaded by goHome is recorded, so Back
				// cannot return to pages before home.
				if (clearHistoryPending) {
					clearHistoryPending = false;
					try {
						webView.clearHistory();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every URL reaching this method is handled here rather than loaded directly by
				// the WebView; only the empty split case returns false.
				boolean result = true;
				if (AppWapLinkConfig.logEnabled) {
					Log.v(TAG, "shouldOverrideUrlLoading  = " + url);
				}

				if (url.toLowerCase().endsWith("pdf")) {
					// The PDF address is the text after the last "PDFurl=": "h/v?PDFurl=h/f/a.pdf"
					// gives pdfUrl "h/f/a.pdf" and fileName "a.pdf" in the download directory.
					String[] parts = url.split("PDFurl=");
					if (parts.length < 1) {
						result = false;
					} else {
						String pdfUrl = parts[parts.length - 1];
						String fileName = pdfUrl.substring(
								pdfUrl.lastIndexOf("/") + 1, pdfUrl.length());
						File file = new File(FileDownloadUtils
								.getDefaultDir(), fileName);
						// An existing file opens at once, otherwise one download starts and
						// onSuccess opens the file.
						if (file.exists() && !downloading) {
							openPdf(file.getAbsolutePath());
						} else {
							if (!downloading) {
								FileDownloadUtils utils = FileDownloadUtils
										.with(WapLinkMainActivity.this);
								utils.init(pdfUrl, fileName).setListener(
										WapLinkMainActivity.this);
								utils.start();
								downloading = true;
							}
						}
					}
				} else {
					if (url.endsWith("action=scan")) {
						Intent intent = new Intent(WapLinkMainActivity.this,
								BarCodeActivity.class);
						startActivityForResult(intent, REQUEST_BARCODE);
					} else {
						// All other URLs go to WebViewUtils together with the JavaScript helper.
						webViewUtils.handleUrl(jsUtils, view, url);
					}
				}
				return result;
			}

			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view,
															  String url) {
				WebResourceResponse response = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					// WebViewUtils may replace the default response; if it throws IOException the
					// default response is returned.
					response = super.shouldInterceptRequest(view, url);
					try {
						response = webViewUtils.interceptRequest(
								WapLinkMainActivity.this, response, url);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				return response;
			}
		});
	}

	private void initErrorClick() {
		errorView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				webView.reload();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Result code 1002 is checked before the request code, so any screen returning it reloads
		// the current page.
		if (resultCode == 1002) {
			String url = webView.getUrl();
			webView.loadUrl(url);
		}else if (requestCode == REQUEST_BARCODE) {
			if(resultCode == BarCodeActivity.RESULT_BARCODE) {
				String barCode = intent.getStringExtra(AppWapLinkConfig.BARCODE_NAME);
				Log.v("HttpClient", "code = "+barCode);
				// JSONObject.quote turns the scanned code into a quoted, escaped JavaScript string
				// argument.
				webView.loadUrl("javascript:getCourseId("+JSONObject.quote(barCode)+")");
			}
		}else if(requestCode == REQUEST_PDF) {
			if(resultCode == 200) {
				// A missing "pdf_read_result" extra is sent to the page as 0.
				int result = intent.getIntExtra("pdf_read_result", 0);
				Log.v("HttpClient", "result = "+result);
				webView.loadUrl("javascript:changPdfStatus('"+result+"')");
			}
		} else {
			// Any other request is passed to AdvancedWebView, for example its own file chooser
			// results.
			webView.handleActivityResult(requestCode, resultCode, intent);
		}
	}

	/**
	 * Stores the mode and updates the header icons; STATE_DEFAULT and STATE_BACK share the default
	 * branch, where back visibility follows the zoom setting.
	 */
	private void setHomeStatus(final int status) {
		if (AppWapLinkConfig.logEnabled) {
			Log.v(AppWapLinkConfig.INTERNET_HOSPITAL_NAME,
					"setHomeStatus = " + status);
		}

		this.homeStatus = status;
		switch (status) {
		case STATE_HOME:
			if (config.isBackEnabled()) {
				header.setHomeVisible(true);
			} else {
				header.setHomeVisible(false);
			}
			header.setBackIcon(R.drawable.bg_interhos_home_unselect);
			break;
		case STATE_GO_HOME:
			header.setHomeVisible(false);
			header.setBackIcon(R.drawable.bg_interhos_home_unselect);
			break;
		case STATE_ACTION_NONE:
			header.setHomeVisible(true);
			break;
		case STATE_CLOSE:
			header.setBackVisible(false);
			break;
		default:
			if (!config.isZoomEnabled()) {
				header.setBackVisible(false);
			} else {
				header.setBackVisible(true);
			}
			header.setHomeVisible(false);
			header.setBackIcon(R.drawable.bg_interhos_back_unselect);
			header.setActionIcon(R.drawable.bg_interhos_action_unselect);
			break;
		}
	}

	private void initChromeClient() {
		webView.setWebChromeClient(new WebChromeClient() {

			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
				// Keys the title by the WebView's current URL and falls back to the default title
				// string when the page title is blank.
				pageTitles.put(view.getUrl(), title);
				header.setTitle(title);
				if ("".equals(header.getTitle().trim())) {
					header.setTitle(R.string.interhos_header_title);
				}
			}

		});
	}

	/**
	 * Priority order: leave full screen, go home in STATE_GO_HOME, confirm on a warning page, step
	 * back in history, then exit. The isShowing check lets a call made while the confirm dialog is
	 * up skip reopening it and continue to navigation.
	 */
	final void handleBack() {
		if (AppWapLinkConfig.logEnabled) {
			Log.v(AppWapLinkConfig.INTERNET_HOSPITAL_NAME,
					"homeActionFalg = " + homeStatus);
		}
		if (webView.isFullScreen()) {
			webView.exitFullScreen();
		}else if (homeStatus == STATE_GO_HOME) {
			goHome();
		} else {
			if (homeStatus == STATE_BACK
					&& confirmDialog != null && !confirmDialog.isShowing()) {
				showConfirmDialog();
				return;
			}

			// STATE_ACTION_NONE blocks history navigation, so Back goes straight to the exit
			// logic.
			if (webView.canGoBack() && (homeStatus != STATE_ACTION_NONE)) {
				webView.goBack();
			} else {
				if (config.isBackEnabled()) {
					// 3 秒内再按一次返回才退出
					if (System.currentTimeMillis() - lastBackTime < AppWapLinkConfig.DELAY_MILLIS) {
						finish();
					} else {
						lastBackTime = System.currentTimeMillis();
						Toast.makeText(this, R.string.interhos_exit_tip, Toast.LENGTH_LONG)
								.show();
					}
				} else {
					finish();
				}
			}
		}
	}

	/**
	 * Moves the home target used by goHome and by home detection in onPageFinished; null or empty
	 * URLs are ignored.
	 */
	public void setCurrentUrl(String url) {
		if (TextUtils.isEmpty(url))
			return;
		this.webViewUtils.currentUrl = url;
	}

	/**
	 * The flag must be set before loading so doUpdateVisitedHistory clears history for this load.
	 */
	final void goHome() {
		clearHistoryPending = true;
		webView.loadUrl(webViewUtils.currentUrl);
	}

	final void showConfirmDialog() {
		if (confirmDialog != null && !confirmDialog.isShowing()) {
			confirmDialog.show();
		}
	}

	/**
	 * Sends {"R":200,"imageUrl":...} to the named JavaScript callback; if building the object
	 * fails, whatever was added so far is still sent.
	 */
	public void callbackWithImage(String imageUrl, String callbackName) {
		JSONObject object = new JSONObject();
		try {
			object.put("R", 200);
			object.put("imageUrl", imageUrl);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		jsUtils.callback(callbackName, object);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			handleBack();
		}
		return false;
	}

	@Override
	public void onProgress(float current) {
	}

	@Override
	public void onSuccess(String filePath) {
		openPdf(filePath);
		downloading = false;
	}

	@Override
	public void onFailure() {
		downloading = false;
	}

	@Override
	public void onCancel() {
		downloading = false;
	}

	/**
	 * CLEAR_TOP and SINGLE_TOP reuse an open PDF screen; its result returns through
	 * onActivityResult under REQUEST_PDF.
	 */
	final void openPdf(String filePath) {
		Intent intent = new Intent(WapLinkMainActivity.this,
				PDFClientActivity.class);
		intent.putExtra("type", 1);
		intent.putExtra("pdf_file_path", filePath);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivityForResult(intent, REQUEST_PDF);
	}
}
