/*
 * Shows a web page inside the fragment, loading a URL taken from the application object every time
 * the fragment resumes. The WebView is set up once in onCreateView with JavaScript and zoom
 * enabled. Links keep loading in the same view. A progress bar is visible from the start to the
 * end of each page load. The header's left button steps back through the page history, and
 * JavaScript console output goes to the log. The other lifecycle overrides only log and call
 * super.
 */
package com.miriria.chat.u;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.miriria.chat.R;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.common.LogHelper;

public class FragmentTongji extends Fragment {
	private final static String TAG = "TONG";
	private ChatApplication app;
	
	private WebView webview;
	private ProgressBar progbar;
	
	@Override
	public void onAttach(Activity activity) {
		LogHelper.i(TAG, "onAttach");
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		LogHelper.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogHelper.i(TAG, "onCreateView");
		// Kept for updateUI. onResume always runs after onCreateView, so app is set before the
		// first load.
		app = (ChatApplication) getActivity().getApplication();
		
		View view = inflater.inflate(R.layout.frag_tongji, container, false);
				
		Button btn_head_left = view.findViewById(R.id.btn_head_left);
		btn_head_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves back within the WebView's own page history, not the fragment back stack.
				webview.goBack();
			}
		});
		
		progbar = view.findViewById(R.id.progbar);
		
		webview = view.findViewById(R.id.webview);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);		
		webview.getSettings().setSupportZoom(true);
		webview.requestFocus();
		
		webview.setWebViewClient(new WebViewClient() {
			// Loading the URL here and returning true keeps every followed link inside this
			// WebView instead of passing it to another app.
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The bar appears when each page load starts and is hidden again in
				// onPageFinished.
				progbar.setVisibility(View.VISIBLE);
			}
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progbar.setVisibility(View.GONE);
			}
		});
		
		webview.setWebChromeClient(new WebChromeClient() {
			// Writes each JavaScript console message to the log together with its source and line.
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				LogHelper.d(TAG, message + " -- From line " + lineNumber + " of " + sourceID);
			}
		});
		
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState){
		LogHelper.i(TAG,"onViewCreated");
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onStart() {
		LogHelper.i(TAG, "onStart");
		super.onStart();
	}
	
	@Override
	public void onResume() {
		LogHelper.i(TAG, "onResume");
		super.onResume();
		// Navigates to the app's URL on every resume. A page reached by following links is
		// replaced whenever the fragment comes back to the front.
		updateUI();
	}
	
	@Override
	public void onPause(){
		LogHelper.i(TAG, "onPause");// 暂停
		super.onPause();
	}
	
	@Override
	public void onStop() {
		LogHelper.i(TAG, "onStop");
		super.onStop();
	}
	
	@Override
	public void onDestroy() {
		LogHelper.i(TAG, "onDestroy");
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		LogHelper.i(TAG, "onDetach");
		super.onDetach();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		LogHelper.i(TAG, "onHiddenChanged");
		super.onHiddenChanged(hidden);
	}
	
	private void updateUI(){		
		// The URL is read from ChatApplication on each call, so a change there takes effect at the
		// next resume.
		webview.loadUrl(app.getTongjiUrl());
	}
}
