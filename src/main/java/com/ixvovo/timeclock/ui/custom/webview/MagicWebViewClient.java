/*
 * Drives a MagicWebView's page lifecycle and passes native events into the page through
 * javascript: URLs. When a load finishes, it injects the head and body HTML from the current
 * WebPage's injection rules, marks the page loaded, replays a focus call that came during loading,
 * and then notifies the finish listener. For pages flagged to ignore X-Frame-Options, it fetches
 * GET requests itself with WebView's cookies and drops that header. An SSL error never lets the
 * load go on, and a failed main-frame load without Internet shows a bundled offline page. The API
 * methods call window functions with messages, focus changes and credentials, but only while a
 * connection exists.
 */
package com.ixvovo.timeclock.ui.custom.webview;

import android.app.AlertDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixvovo.timeclock.R;
import com.ixvovo.timeclock.common.Utils;
import com.ixvovo.timeclock.core.InjectionManager;
import com.ixvovo.timeclock.model.ApiCredential;
import com.ixvovo.timeclock.model.InjectionRule;
import com.ixvovo.timeclock.model.WebPage;
import com.ixvovo.timeclock.model.enums.EActionFrom;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Customized WebViewClient
 */
@SuppressWarnings( "all" )
public class MagicWebViewClient extends WebViewClient {

	private static final String TAG   = MagicWebViewClient.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * False from each page start until the posted finish work has run; gotFocus defers its call
	 * while it is false.
	 */
	private boolean   isPageLoaded            = false;
	/**
	 * Settings of the current page; null marks the home page and skips injections and X-Frame
	 * handling.
	 */
	private WebPage   webPage                 = null;
	/**
	 * Focus source stored by gotFocus while a page loads; cleared by the replay in onPageFinished
	 * or by lostFocus.
	 */
	private EActionFrom pendingFocus          = null;

	public interface OnUrlChangListener
	{
		void onUrlChange(String url);
	}

	public interface OnPageStartedListener
	{
		void onPageStarted(WebView webView, String url, Bitmap favicon);
	}

	public interface OnPageFinishedListener
	{
		void onPageFinished(WebView webView, String url);
	}

	private OnPageStartedListener  onPageStartedListener;
	private OnPageFinishedListener onPageFinishedListener;
	private OnUrlChangListener     onUrlChangeListener;

	//---------------------------------------------------------------------------------------
	public MagicWebViewClient() {
		this.webPage = null;
	}

	//---------------------------------------------------------------------------------------
	public MagicWebViewClient(WebPage webPage) {
		setWebPage( webPage );
	}

	//---------------------------------------------------------------------------------------
	public boolean isPageLoaded() {
		return isPageLoaded;
	}

	//---------------------------------------------------------------------------------------
	public void setOnPageFinished(OnPageFinishedListener listener) {
		onPageFinishedListener = listener;
	}

	//---------------------------------------------------------------------------------------
	public void setWebPage(WebPage webPage) {
		this.webPage = webPage;
		// The page is handed to InjectionManager at once, and again on every page finish before
		// its rules are read.
		InjectionManager.get().wrapWebPage( this.webPage );
	}

	//---------------------------------------------------------------------------------------
	public void setOnPageStarted(OnPageStartedListener onPageStartedListener) {
		this.onPageStartedListener = onPageStartedListener;
	}

	//---------------------------------------------------------------------------------------
	public void setOnUrlChangeListener(OnUrlChangListener onUrlChangeListener) {
		this.onUrlChangeListener = onUrlChangeListener;
	}

	//---------------------------------------------------------------------------------------
	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {

		// Reset before the listener runs, so a gotFocus during this load is deferred.
		isPageLoaded = false;

		if ( onPageStartedListener != null )
			onPageStartedListener.onPageStarted( view, url, favicon );

	}

	//---------------------------------------------------------------------------------------
	@Override
	public void onPageFinished(WebView view, String url) {

		// The finish work is posted to the main looper, so it runs after this callback returns and
		// isPageLoaded stays false until then.
		new Handler( Looper.getMainLooper() ).post( () -> {

			if ( webPage != null && view instanceof MagicWebView ) {

				InjectionManager.get().wrapWebPage( webPage );

				// Let's do injections
				List<InjectionRule>    injections = webPage.getInjectionRules();

				Log.d( TAG, "WebView: " + view );

				for ( int i = 0; i < injections.size(); i++ )
					Log.d( TAG, "InjectionRule: " + injections.get( i ) );

				// Injection runs before isPageLoaded is set, so its javascript: load is queued
				// before any replayed focus call.
				makeInjections( (MagicWebView) view, webPage.getInjectionRules() );

			}

			isPageLoaded = true;

			// A page that got the focus while it was loading is told once it has loaded
			if ( pendingFocus != null && view instanceof MagicWebView ) {
				// gotFocus now sees a loaded page, makes its call and clears pendingFocus.
				gotFocus( (MagicWebView) view, pendingFocus );
			}

			// The listener is told last, after the injections and the focus replay.
			if ( onPageFinishedListener != null )
				onPageFinishedListener.onPageFinished( view, url );

		} );
	}

	//---------------------------------------------------------------------------------------
	@Override
	public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {

		// The base class returns null, which lets WebView load the request itself.
		WebResourceResponse response = super.shouldInterceptRequest( view, request );

		// WebView hands over no response of its own to change: a page that ignores X-Frame-Options
		// loads its GET requests here, so that the header can be taken off
		if ( response == null && webPage != null && webPage.isIgnoreXFrame() && "GET".equals( request.getMethod() ) )
			response = loadWithCookies( request );

		// containsKey finds the header in any letter case, because loadWithCookies builds its map
		// with case-insensitive ordering.
		if ( webPage != null && webPage.isIgnoreXFrame() && response != null && response.getResponseHeaders() != null ) {

			if ( response.getResponseHeaders().containsKey( "X-Frame-Options" ) ) {

				response.getResponseHeaders().remove( "X-Frame-Options" );

			}
		}

		return response;
	}

	//---------------------------------------------------------------------------------------
	// Loads the request with WebView's cookies and keeps the cookies it sets; null leaves a
	// redirect, or a request that fails, to WebView
	private static WebResourceResponse loadWithCookies(WebResourceRequest request) {

		String url = request.getUrl().toString();
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL( url ).openConnection();
			// A 3xx status would reach the WebResourceResponse constructor, which rejects it, so
			// the catch returns null and WebView follows the redirect itself.
			connection.setInstanceFollowRedirects( false );
			for ( Map.Entry<String, String> header : request.getRequestHeaders().entrySet() )
				connection.setRequestProperty( header.getKey(), header.getValue() );
			// This connection does not use WebView's cookie store, so the cookies for the URL are
			// copied into the request.
			String cookies = CookieManager.getInstance().getCookie( url );
			if ( cookies != null )
				connection.setRequestProperty( "Cookie", cookies );

			int status = connection.getResponseCode();
			// Case-insensitive keys let the X-Frame-Options check find the header however the
			// server spells it.
			Map<String, String> headers = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
			// getHeaderFields also holds the status line under a null key, which the null check
			// leaves out of the response headers.
			for ( Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet() ) {
				// Set-Cookie values go into WebView's store instead of the response, so later
				// requests send them.
				if ( "Set-Cookie".equalsIgnoreCase( header.getKey() ) ) {
					for ( String cookie : header.getValue() )
						CookieManager.getInstance().setCookie( url, cookie );
				}
				else if ( header.getKey() != null )
					headers.put( header.getKey(), TextUtils.join( ", ", header.getValue() ) );
			}

			String type = connection.getContentType() != null ? connection.getContentType() : "application/octet-stream";
			// For "text/html; charset=UTF-8", "charset=" starts at 11, the substring starts at 19
			// and gives "UTF-8", and the MIME type becomes "text/html".
			int charset = type.toLowerCase().indexOf( "charset=" );
			String encoding = charset < 0 ? null : type.substring( charset + 8 ).trim();
			// Statuses of 400 and above read the error stream, because HttpURLConnection's
			// getInputStream throws for them.
			return new WebResourceResponse( type.split( ";" )[0].trim(), encoding, status,
					connection.getResponseMessage(), headers,
					status < HttpURLConnection.HTTP_BAD_REQUEST ? connection.getInputStream() : connection.getErrorStream() );
		}
		catch ( IOException | IllegalArgumentException e ) {
			// A failed load, or a redirect, whose status WebResourceResponse does not take
			return null;
		}
	}

	//---------------------------------------------------------------------------------------
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Older overload: tells the listener and returns the default false, so WebView loads the
		// URL.
		if ( onUrlChangeListener != null )
			onUrlChangeListener.onUrlChange( url );

		return super.shouldOverrideUrlLoading( view, url );
	}

	//---------------------------------------------------------------------------------------
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {

		String url = request.getUrl().toString();

		if ( onUrlChangeListener != null )
			onUrlChangeListener.onUrlChange( url );

		// Every navigation is loaded through loadUrl after the listener hears of it, and true
		// stops WebView from also loading it.
		view.loadUrl( url );

		return true; // with 'true' - page is not loaded by WebView
	}

	//---------------------------------------------------------------------------------------
	@Override
	public void onReceivedSslError(final WebView view, SslErrorHandler errorHandler, SslError error) {

		// getPrimaryError is -1 when no error bit is set, so there is nothing to explain and the
		// load is cancelled without a dialog.
		if ( error.getPrimaryError() < 0 ) {

			errorHandler.cancel();
			return;

		}

		String errorMessage = buildCertificateError( view.getContext().getResources(), error );
		// Empty when the error carries none of the six flags checked below; that case also cancels
		// silently.
		if ( TextUtils.isEmpty( errorMessage ) ) {

			errorHandler.cancel();
			return;

		}

		// The dialog tells why the page does not load: no answer goes on over an unverified
		// certificate
		AlertDialog.Builder builder = new AlertDialog.Builder( view.getContext() );
		builder.setTitle( R.string.ssl_certificate_invalid_title )
				.setMessage( errorMessage )
				.setPositiveButton( R.string.ok, (dialog, which) -> {

					errorHandler.cancel();
					return;

				} )
				.setNegativeButton( R.string.Cancel, (dialog, which) -> {

					errorHandler.cancel();
					return;

				} );

		// Until a button is pressed, the handler gets no answer and the load waits.
		builder.create().show();

	}

	//---------------------------------------------------------------------------------------
	private static String buildCertificateError(Resources resources, SslError sslError) {

		// Each set flag adds its message on its own line, and trim drops the last newline; for
		// example, expired plus untrusted gives two lines.
		String error = "";

		if ( sslError.hasError( SslError.SSL_NOTYETVALID ) )
			error += resources.getString( R.string.ssl_not_yet_valid ) + "\n";

		if ( sslError.hasError( SslError.SSL_EXPIRED ) )
			error += resources.getString( R.string.ssl_expired ) + "\n";

		if ( sslError.hasError( SslError.SSL_IDMISMATCH ) )
			error += resources.getString( R.string.ssl_id_mismatch ) + "\n";

		if ( sslError.hasError( SslError.SSL_UNTRUSTED ) )
			error += resources.getString( R.string.ssl_untrusted ) + "\n";

		if ( sslError.hasError( SslError.SSL_DATE_INVALID ) )
			error += resources.getString( R.string.ssl_date_invalid ) + "\n";

		if ( sslError.hasError( SslError.SSL_INVALID ) )
			error += resources.getString( R.string.ssl_invalid ) + "\n";

		return error.trim();
	}

	//---------------------------------------------------------------------------------------
	@Override
	public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {

		// No handling beyond the default.
		super.onReceivedHttpError( view, request, errorResponse );
	}

	//---------------------------------------------------------------------------------------
	@Override
	public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {

		// Checked first so that, for example, a server error while online leaves the page as
		// WebView shows it.
		boolean hasInternet = Utils.isInternetConnection( view.getContext() );
		boolean isHome      = isHomePage();

		// No Internet connection !!! A failed image or script leaves its page as it is
		if ( !hasInternet && request.isForMainFrame() ) {

			String noConnectionUrl;
			// The home page, with no WebPage set, gets one asset, and any other page gets the
			// other.
			if ( isHome )
				noConnectionUrl = "file:///android_asset/no_connection.html";
			else
				noConnectionUrl = "file:///android_asset/no_connection_no_title.html";

			// Skips the load when the failing request is the offline asset itself, which would
			// otherwise loop.
			if ( !TextUtils.equals( noConnectionUrl, request.getUrl().toString() ) )
				view.loadUrl( noConnectionUrl );

		}

	}

	private boolean isHomePage() {

		// The no-argument constructor leaves webPage null, so it gives the home page.
		return webPage == null;
	}



	// '************************************ INJECTION CODE DANCE **********************************

	//---------------------------------------------------------------------------------------
	private void makeInjections(MagicWebView webView, List<InjectionRule> injections) {

		// Head and body fragments of all rules are joined in rule order, and null parts are
		// skipped.
		StringBuilder headHtml = new StringBuilder();
		StringBuilder bodyHtml = new StringBuilder();
		for ( InjectionRule rule : injections ) {

			if ( rule.getHead() != null )
				headHtml.append( rule.getHead() );

			if ( rule.getBody() != null )
				bodyHtml.append( rule.getBody() );

		}

		// All code runs in one function that is called at once and loaded as a javascript: URL, so
		// its vars stay local.
		String js = "javascript:(function() {\r\n";

		// Head
		if ( headHtml.length() > 0 ) {

			String headScript = headHtml.toString();
			// The HTML travels as UTF-8 Base64, so quotes and newlines can't break the JS string;
			// atob, escape and decodeURIComponent turn the bytes back into UTF-8 text.
			String base64Head = Base64.encodeToString( stringToByte( headScript ), Base64.NO_WRAP );

			// Scripts set through innerHTML do not run, so each head element is rebuilt with
			// createElement: scripts get their src or text, other elements only their inner HTML
			// without attributes, and text nodes are dropped.
			js +=
					"var tempElement = document.createElement('div');\n" +
							"tempElement.innerHTML = decodeURIComponent(escape(window.atob('" + base64Head + "')));\n" +
							"var head = document.head;\n" +
							"while (tempElement.firstChild) {\n" +
							"    var child = tempElement.firstChild;\n" +
							"    if (child.tagName) {\n" +
							"        var tag = document.createElement(child.tagName);\n" +
							"        if (tag.tagName == 'SCRIPT') {\n" +
							"            tag.type = \"text/javascript\";\n" +
							"            if (child.src) {\n" +
							"                tag.src = child.src;\n" +
							"            }\n" +
							"            else {\n" +
							"                tag.innerHTML = child.innerHTML;\n" +
							"            }\n" +
							"        }\n" +
							"        else {\n" +
							"            tag.innerHTML = child.innerHTML;\n" +
							"        }\n" +
							"        head.appendChild(tag);\n" +
							"        console.log(tag);\n" +
							"    }\n" +
							"    child.remove();\n" +
							"};";

		}

		// Body
		if ( bodyHtml.length() > 0 ) {

			String bodyScript = bodyHtml.toString();
			String base64Body = Base64.encodeToString( stringToByte( bodyScript ), Base64.NO_WRAP );

			// Body elements are moved over as parsed, with their attributes, while text nodes
			// between them are dropped.
			js +=
					"var body = document.body;\n" +
							"var tempElement = document.createElement('div');\n" +
							"tempElement.innerHTML = decodeURIComponent(escape(window.atob('" + base64Body + "')));\n" +
							"while (tempElement.firstChild) {\n" +
							"    var child = tempElement.firstChild;\n" +
							"    if (child.tagName) {\n" +
							"        body.appendChild(child);\n" +
							"        console.log(child);\n" +
							"    }\n" +
							"    else {\n" +
							"        child.remove();\n" +
							"    }\n" +
							"};";

		}

		js += "})()";

		// Nothing is loaded when no rule has a head or body part.
		if ( headHtml.length() > 0 || bodyHtml.length() > 0 )
			loadPage( webView, js );
	}

	//---------------------------------------------------------------------------------------
	private byte[] stringToByte(String script) {
		// Null becomes an empty string, so the caller gets zero bytes and an empty Base64 string.
		if ( script == null )
			script = "";

		byte[] bytes = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch, which would
			// return null, is not reached in practice.
			bytes = script.getBytes( "UTF-8" );
		}
		catch ( UnsupportedEncodingException e ) {
			e.printStackTrace();
		}
		return bytes;
	}

	//---------------------------------------------------------------------------------------
	// Escapes a value for use inside a double-quoted JavaScript string literal
	private static String escapeJsString(String value) {
		// Null turns into the text "null", which the caller then puts between quotes.
		if ( value == null )
			return String.valueOf( value );

		// Backslashes are doubled first, so the ones added for quotes and newlines are not doubled
		// again; a"b\ becomes a\"b\\.
		return value.replace( "\\", "\\\\" )
				.replace( "\"", "\\\"" )
				.replace( "\n", "\\n" )
				.replace( "\r", "\\r" );
	}

	// '************************************ API METHODS *******************************************

	//---------------------------------------------------------------------------------------
	public void receiveMessageCallback(MagicWebView webView, String message) {

		// Same Base64 scheme as the injections, so any text reaches the page function as one
		// string argument.
		String base64Message = Base64.encodeToString( stringToByte( message ), Base64.NO_WRAP );

		String jsCall = "javascript:window.__b2b_receiveMessageCallback(decodeURIComponent(escape(window.atob('" + base64Message + "'))));";
		loadPage( webView, jsCall );

	}

	//---------------------------------------------------------------------------------------
	public void portMessageListener(MagicWebView webView, String message) {

		String base64Message = Base64.encodeToString( stringToByte( message ), Base64.NO_WRAP );

		String jsCall = "javascript:window.__b2b__portMessageListener(decodeURIComponent(escape(window.atob('" + base64Message + "'))));";
		loadPage( webView, jsCall );

	}

	//---------------------------------------------------------------------------------------
	public void gotFocus(MagicWebView webView, EActionFrom actionFrom) {

		// A page still loading can't take the call yet: onPageFinished makes it then
		pendingFocus = isPageLoaded ? null : actionFrom;
		if ( !isPageLoaded )
			return;

		// The enum's string form is passed as a double-quoted JS string.
		String jsCall = "javascript:window.__b2b__gotFocus(\"" + actionFrom + "\");";
		loadPage( webView, jsCall );

	}

	//---------------------------------------------------------------------------------------
	public void lostFocus(MagicWebView webView) {

		// Cleared so a focus call deferred during loading is not replayed after focus was lost.
		pendingFocus = null;
		String jsCall = "javascript:window.__b2b__lostFocus();";
		loadPage( webView, jsCall );

	}

	//---------------------------------------------------------------------------------------
	public void onAction(MagicWebView webView) {

		String jsCall = "javascript:window.__b2b__action();";
		loadPage( webView, jsCall );

	}

	//---------------------------------------------------------------------------------------
	public void requestCredentialCallback(MagicWebView webView, ApiCredential credential) {

		Log.d( TAG, "Callback Credential: " + credential.getDomain() );

		// The first two arguments are fixed values, and the others are escaped for double-quoted
		// strings; a null field arrives as "null".
		String jsCall = "javascript:window.__b2b__requestCredentialCallback(" +
				"\"" + "0" + "\", " +
				"\"" + "NoName" + "\", " +
				"\"" + escapeJsString( credential.getDomain() ) + "\", " +
				"\"" + escapeJsString( credential.getUsername() ) + "\", " +
				"\"" + escapeJsString( credential.getPassword() ) + "\"" +
				");";

		loadPage( webView, jsCall );

	}

	//---------------------------------------------------------------------------------------
	private void loadPage(WebView webView, String url) {

		// Without a connection, every injection and bridge call is dropped, not queued.
		if ( Utils.isInternetConnection( webView.getContext() ) )
			webView.loadUrl( url );

	}

}
