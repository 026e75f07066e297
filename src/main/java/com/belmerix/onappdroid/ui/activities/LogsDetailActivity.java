/*
 * Shows one transaction log, passed serialized in the launching intent, as an HTML page in a
 * WebView built in code. The page lists the action with its ID, the bold status, the creation date
 * and the log output as preformatted text. All text taken from the transaction is HTML-escaped
 * before it goes in.
 */
package com.belmerix.onappdroid.ui.activities;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.belmerix.onappdroid.R;
import com.belmerix.onappdroid.models.OnAppTransactions;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

public class LogsDetailActivity extends SherlockActivity {

	/**
	 * The extra must hold an OnAppTransactions; any other type fails the cast in onCreate.
	 */
	public static final String SERIALIZED_LOG = "serialized_log";
	
	private OnAppTransactions.OnAppTransaction mTransaction;
	
	@Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        
        final OnAppTransactions trans = (OnAppTransactions) getIntent().getSerializableExtra(SERIALIZED_LOG);
        mTransaction = trans.getTransaction();
        
        final WebView web = new WebView(this);
        
        // format log into a human readable output
        final String format 	= "<style type='text/css'>body { font-family: Helvetica, Arial, sans-serif; }</style><strong>%s:</strong> %s<br /><strong>%s:</strong> %s<br /><strong>%s:</strong> %s<br /><br /><strong>%s:</strong><br /><pre>%s</pre>";
        // For example, action "Build" with ID 5 gives "Build(#5)". It is escaped so that angle
        // brackets in the text show as characters.
        final String action 	= htmlText(mTransaction.getNiceAction() + "(#" + mTransaction.getId() + ")");
        final String status		= String.format("<b>%s</b>", htmlText(mTransaction.getNiceStatus()));
        final String output		= htmlText(mTransaction.getLogOutput());
        
        // Gives day/month/year, the literal word "at", then 24-hour hours and minutes.
        final DateFormat df = new SimpleDateFormat("dd/MM/yyyy' at 'HH:mm");        
        final String formatDate = df.format(mTransaction.getCreatedAt());
        
        final String formatted = String.format(format, getResources().getString(R.string.logs_detailed_action), action, 
        		getResources().getString(R.string.logs_detailed_status), status, 
        		getResources().getString(R.string.logs_detailed_date), formatDate, 
        		getResources().getString(R.string.logs_detailed_output),output);
        
        // load string into webview with baseurl of /
        web.loadDataWithBaseURL("/", formatted, "text/html", "utf-8", null);
        
        this.setContentView(web);
	}
	
	private static String htmlText(String text) {
		// Null stays null, and String.format then prints the word "null" in the page.
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
	        	finish();
	        	return true;
            default: break;
        }

        return false;
	}
	
	@Override
	  public void onDestroy() {
	    super.onDestroy();
	    // An activity destroyed without finishing, such as on a configuration change, is also told
	    // to finish.
	    if (!isFinishing()) {
	        finish();
	    }
	  }
}
