/*
 * Shows the instructions page from Splash.cs.instruction() in a WebView and keeps any link the
 * user follows inside that same view.
 */
package ca.solredor.staffapp;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Instructions extends AppCompatActivity{
	private String TAG=Instructions.class.getCanonicalName();
	private WebView htmlview;
	
	@Override
	public void onCreate(Bundle saveInstanceState){
		super.onCreate(saveInstanceState);
		setTitle("Instructions");
		setContentView(R.layout.instruction_layout);
		htmlview = (WebView) findViewById(R.id.htmlview);
		htmlview.loadUrl(Splash.cs.instruction());
		// Loading each requested URL here and returning true keeps navigation in this WebView
		// instead of handing the link to another app; this overload exists from API 24.
		htmlview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				view.loadUrl(request.getUrl().toString());
				return true;
			}
		});

	}
}
