/*
 * Shows a web page whose address comes from ChatApplication inside an embedded WebView, and loads
 * it again on every resume. Links open in the same WebView, and a header button steps back through
 * its history. A progress bar is visible from each page start until that page finishes. JavaScript
 * console messages are written to the log, and JavaScript alerts appear as a native dialog.
 */
package com.miriria.chat.u;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.miriria.chat.R;
import com.miriria.chat.a.ChatApplication;
import com.miriria.chat.common.LogHelper;

public class FragmentRecord extends Fragment {

	final static private String TAG = "REC";

	private ChatApplication app;

	private WebView webview;
	private ProgressBar progbar;

	@Override
	public void onAttach(Activity activity) {
		LogHelper.i(TAG, "onAttach");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle saveInstanceState) {
		LogHelper.i(TAG, "onCreate");
		super.onCreate(saveInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LogHelper.i(TAG, "onCreateView");
		// The Application must be a ChatApplication, or this cast throws.
		app = (ChatApplication) getActivity().getApplication();

		View layout = inflater.inflate(R.layout.frag_record, container, false);

		Button btn_head_left = layout.findViewById(R.id.btn_head_left);
		btn_head_left.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Steps back in the WebView's own history, not the activity's back stack.
				webview.goBack();

			}
		});
		
		progbar = layout.findViewById(R.id.progbar);
		
		//WebView
		webview = layout.findViewById(R.id.webview);
		//JS等
		WebSettings wSet = webview.getSettings();
		// JavaScript must be on for the page's scripts and for the alert and console hooks below
		// to see anything.
		wSet.setJavaScriptEnabled(true);
		webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		//可以缩放
		wSet.setSupportZoom(true);
		
		//启动时获得焦点
		webview.requestFocus();
		
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
				
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                
                return true;
            }
			
			//加载前进条
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				
				super.onPageStarted(view, url, favicon);
				// Shown at each page start and hidden in onPageFinished, so it spans exactly one
				// load.
				progbar.setVisibility(View.VISIBLE);
				
			}
			
			//加载完毕，去掉进度条
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progbar.setVisibility(View.GONE);
				
			}
			
		});
		
		// Captured once so the alert dialog below is built with the activity that was current when
		// the view was created.
		final Context activity = getActivity();
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onConsoleMessage(String message, int lineNumber, String sourceID) {
				LogHelper.d(TAG,message + " -- From line " + lineNumber + " of " + sourceID);
			}
			
			//send alert dialog message
			@Override
			public boolean onJsAlert(WebView view, String url, final String message,
					final JsResult result) {
				
				// The dialog cannot be cancelled, so OK is the only way out, and OK confirms the
				// result that the page's script waits on.
				new AlertDialog.Builder(activity)
				.setTitle("javaScript dialog")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.setCancelable(false)
				.create()
				.show();

				// Returning true tells the WebView the alert was handled, so it shows no dialog of
				// its own.
				return true;
			};
		});

		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		LogHelper.i(TAG, "onViewCreated");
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
		// Each resume loads the URL again, so coming back to this tab returns the page to its
		// starting address.
		updateUI();		
	}

	@Override
	public void onPause() {
		LogHelper.i(TAG, "onPause");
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

	private void updateUI() {

		// getRecordUrl supplies the address each time, so a changed value takes effect on the next
		// resume.
		webview.loadUrl(app.getRecordUrl());

	}

	
}
