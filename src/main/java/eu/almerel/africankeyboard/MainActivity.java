/*
 * Hosts a banner ad and a WebView that shows the bundled HTML help pages, with a JavaScript bridge
 * exposed to the page as "Android". The WebViewClient loads asset URLs inside the view and hands
 * other links to external apps. A boolean "whatisnew" intent extra chooses whether the start page
 * opens at its whatisnew anchor. Each launch also records the value 50 under LASTVERSION in the
 * private AFRICANKEYBOARD preferences.
 */
package eu.almerel.africankeyboard;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MainActivity extends AppCompatActivity {

    public WebView webView;
    private AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        // Load an ad into the AdMob banner view.
        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        // The banner request is built with default options and loads asynchronously.
        mAdView.loadAd(adRequest);

        SharedPreferences sharedPref = getSharedPreferences("AFRICANKEYBOARD", MODE_PRIVATE);
        sharedPref.edit().putInt("LASTVERSION", 50).apply();

        webView = findViewById(R.id.web);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new WebViewInterface(this), "Android"); // do this before loadURL

        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);

        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        // A fixed text zoom of 100 and fixed default font sizes keep the page layout independent
        // of the system font scale.
        webSettings.setDefaultFontSize(10);
        webSettings.setDefaultFixedFontSize(10);
        webSettings.setAppCacheEnabled(true);
        webSettings.setTextZoom(100);

        webView.addJavascriptInterface(new WebViewInterface(this), "Android");

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Asset pages load inside the view, and returning true tells the WebView the
                // navigation has been handled.
                if (isAssetUrl(url)) {
                    view.loadUrl(url);
                    return true;
                }
                try {
                    // Other links open in an external app, with mailto links using ACTION_SENDTO;
                    // if no app can handle the link, the tap does nothing, and returning true
                    // keeps the WebView from navigating itself.
                    Intent i = new Intent(url.startsWith("mailto") ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                } catch (ActivityNotFoundException e) {
                    // no application can handle this link
                }
                return true;
            }

            @Override
            public void onLoadResource (WebView view, String url) {
                // When the current page has an http URL, loading stops, the page reloads and the
                // resource URL opens externally; because the mailto check follows with its own
                // else, this case still reaches super.onLoadResource.
                if(webView.getUrl().startsWith("http")) {
                    webView.stopLoading();
                    webView.reload();
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                }

				if(webView.getUrl().startsWith("mailto")) {
                    webView.stopLoading();
                    webView.reload();
                    Intent i = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                    startActivity(i);
                } else {
					super.onLoadResource(view, url);
				}
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // The activity title follows the loaded page's title.
                setTitle(webView.getTitle());

				super.onPageFinished(view, url);
            }
        });

		boolean whatisnew = false;

		// The extra defaults to false when the intent has no extras or no "whatisnew" key.
		Bundle extras = getIntent().getExtras();
        if(extras != null) {
            whatisnew = extras.getBoolean("whatisnew");
        }

		if (whatisnew) {
			webView.loadUrl("file:///android_asset/html/index.html#whatisnew");
		} else {
			webView.loadUrl("file:///android_asset/html/index.html");
		}

    }

    private static boolean isAssetUrl(String url) {
        Uri uri = Uri.parse(url);
        String path = uri.getPath();
        return "file".equals(uri.getScheme()) && path != null
                && path.startsWith("/android_asset/") && !path.contains("..");
    }
}
