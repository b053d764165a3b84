/*
 * Startup gate that decides where the app goes from the locally stored user account. onCreate
 * reads that account through DataHandler. With no account it clears local messages and opens
 * Login. Otherwise GetServerUrl looks up the server base address for the stored school type and
 * starts CheckAccount, which probes and then queries the account-validation endpoint off the UI
 * thread. The fields uid, type, SERVER_URL, checkreachable and accountvalid are written before or
 * during doInBackground and read in onPostExecute. That result picks one of three outcomes: an
 * error page, MainActivity after a two-second delay, or wiping the account and returning to Login.
 */
package com.oa.system.USST;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Prelogin extends Activity{

	WebView home,webbg;
	ProgressDialog pDialog;
	/**
	 * Base address read from the local IP table in GetServerUrl. Every request path is appended to
	 * it, and it stays empty until that lookup finds a row.
	 */
	public String SERVER_URL="";
	JSONParser jParser = new JSONParser();
	JSONObject json;
	DataHandler handler=new DataHandler(getBaseContext());
	int ccount;
	/**
	 * Filled from cursor columns 0 to 4 in onCreate. Only uid and type are sent to the server, as
	 * the last two path segments of the validation URL.
	 */
	String uid="",uname="",name="",type="",schooltype="";
	Cursor cursor_acct;
	/**
	 * Set in doInBackground and read in onPostExecute. False covers both no network and an
	 * unusable answer.
	 */
	Boolean checkreachable;
	private static final String TAG_SUCCESS = "success";
	/**
	 * accountvalid becomes 1 only when the parsed success value equals 1.
	 */
	int success,accountvalid=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.prelogin);

		webbg=findViewById(R.id.webbgpre);
		// The bundled splash page shows while the check runs. onPostExecute later loads the error
		// page into this same view.
		webbg.loadUrl("file:///android_asset/splashscreen.html");
		
		home=findViewById(R.id.prelogin);
		
		WebSettings webSettings = home.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setAppCacheEnabled(true); 
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// A cached copy is used even if stale, and the network is used only when nothing is
		// cached.
		webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);	
		webSettings.setEnableSmoothTransition(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setUseWideViewPort(true);
		webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
		home.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		
		// SDK_INT above JELLY_BEAN means API 17 or later, where this setter exists.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
		    webSettings.setMediaPlaybackRequiresUserGesture(false); 
		}
		
		// Lollipop and later block third-party cookies in a WebView by default, so they are
		// switched on explicitly here.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(home, true);
		}
		
	
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
					home.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				}else{
					home.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
		
		// The account branch closes this handler before GetServerUrl opens a fresh one.
		handler=new DataHandler(getBaseContext());
		handler.open();
		cursor_acct= handler.returnUserAccount();
		
		try{
			ccount= cursor_acct.getCount();

			if(ccount > 0){
				
				// Columns are read by position, in the order uid, uname, name, type, schooltype.
				uid = cursor_acct.getString(0);
				uname = cursor_acct.getString(1);
				name = cursor_acct.getString(2);
				type = cursor_acct.getString(3);
				schooltype = cursor_acct.getString(4);
				cursor_acct.close();
				handler.close();
				// The school type string is parsed to an int inside GetServerUrl. A non-numeric
				// value throws from parseInt outside that method's try, and the catch below only
				// logs it.
				GetServerUrl(schooltype);
			}
			else{
				// no stored account: clear local data and go to login
				handler.deleteUserAccount();
				handler.deleteMessages();
				handler.deleteGroupMsg();
				
				Intent in= new Intent( getApplicationContext(), Login.class);
				in.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				startActivity(in);
				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				finish();
			}
		}catch(Exception e){
			// Any failure here is logged only, so the splash stays on screen with no navigation.
			// String.valueOf turns a null message into "null".
			Log.v("Error : ", String.valueOf(e.getLocalizedMessage()));

		}
		
		// home stays blank until the valid-account path loads a URL into it.
		home.setWebViewClient(new LoginClient());
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		    getWindow().setStatusBarColor(getResources().getColor(R.color.themeBlack));
		}
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			
			// Opens IPSettings and finishes this activity, so the account check does not resume on
			// return.
			Intent in=new Intent(getApplicationContext(),IPSettings.class);
			in.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
			startActivity(in);
			overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
			finish();
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * The parameter is the school type and shadows the field type, which holds the account type
	 * used in the URL.
	 */
	public void GetServerUrl(String type){
		handler=new DataHandler(getBaseContext());
		handler.open();
		
		schooltype = type;
		Cursor cursor_ip = handler.returnSingleIP(Integer.parseInt(type));
		
	
		try{
			// CheckAccount starts only when an address row exists. With no row nothing else
			// happens and the splash remains.
			if(cursor_ip.getCount() > 0){
				SERVER_URL = cursor_ip.getString(0);
				new CheckAccount().execute();
			}
		}catch(Exception e){
			
		}
		
		cursor_ip.close();
		handler.close();
	}

	/**
	 * onPreExecute and onPostExecute run on the UI thread and doInBackground on a worker thread.
	 * They communicate only through the activity's fields.
	 */
	class CheckAccount extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(Prelogin.this);
			pDialog.setMessage("Validating user account...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Checks that the server is reachable and validates the stored user account
		 * */
		protected String doInBackground(String... args) {
			handler=new DataHandler(getBaseContext());
			handler.open();
			checkreachable = false;
			
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();

			if (netInfo != null && netInfo.isConnected()) {
				try {
					// The probe and the JSON fetch use the same URL. For example, uid 5 and type 2
					// give SERVER_URL + "/json/validateuseraccount/5/2".
					URL url = new URL(SERVER_URL + "/json/validateuseraccount/" + uid + "/" + type);
					HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
					// Only the connect step is bounded, to 3000 ms. No read timeout is set here.
					urlc.setConnectTimeout(3000);
					urlc.connect();
					// Any status other than 200, including a redirect, leaves checkreachable false
					// and skips the JSON request.
					if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) { // Successful response
						Log.wtf("Connection", "Success !");
						checkreachable = true;
					} else {
						checkreachable = false;
						Log.wtf("Connection", "No internet connection !");
					}
					urlc.disconnect();
				} catch (IOException e) {
					checkreachable = false;
					Log.wtf("Connection", "No internet connection !");
				}
			} 
			
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			
			if(checkreachable){
			
				try{
					// The endpoint is fetched a second time through JSONParser with an empty
					// parameter list, this time to read its body.
					json = jParser.makeHttpRequest(SERVER_URL + "/json/validateuseraccount/" + uid + "/" + type, "GET", params);
					Log.wtf("RESPONSE", json.toString());
				}catch(Exception e){
					Log.wtf("SERVER", "CANNOT BE REACHED");
				}
				
				try {
					// Checking for SUCCESS TAG
					success = json.getInt(TAG_SUCCESS);

					// Any reachable answer other than success 1 sets accountvalid to 0, and onPostExecute
					// then treats the stored account as changed and wipes it. An answer without
					// the success field (JSONParser gives an empty object for a failed request or a
					// body that is not JSON) counts as not reachable, so the account stays.
					if (success == 1) {
						accountvalid=1;
					} else {
						accountvalid=0;
					}
				} catch (JSONException e) {
					e.printStackTrace();
					checkreachable = false;
				}
			}else{
				Log.v("Not Reachable", "Notreachable");
			}
			handler.close();
			return null;
		}
		
		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		
		@Override
		protected void onPostExecute(String file_url) {
			// This branch covers no active network, a non-200 status, a failed connection and an
			// answer without the success field alike. The splash WebView is reused to show the
			// bundled error page, and home is hidden.
			if(!checkreachable){
				// dismiss the dialog once done
				pDialog.dismiss(); 
				webbg.loadUrl("file:///android_asset/error.html");
				Toast.makeText(getApplicationContext(), "No Internet Connection!", Toast.LENGTH_SHORT).show();
				home.setVisibility(View.GONE);
				webbg.setVisibility(View.VISIBLE);
			}else{
				if(accountvalid == 1){
					runOnUiThread(new Runnable() {
						public void run() {
							
							// The countdown runs for 2000 ms in total. Its 1000 ms ticks do
							// nothing, so the dialog stays up for two seconds before onFinish.
							CountDownTimer timerforbootinterval = new CountDownTimer(2000, 1000) {
					            public void onFinish() {
					            	// when timer is finished
				    				pDialog.dismiss();
				    				// The validation URL is loaded into home, and MainActivity is
				    				// started right after in the same callback.
				    				home.loadUrl(SERVER_URL+"/json/validateuseraccount/" + uid + "/" + type);
				    				
				    				Intent in= new Intent( getApplicationContext(), MainActivity.class);
				    				in.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				    				startActivity(in);
				    				overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
				    				finish();
					            }
					            public void onTick(long millisUntilFinished) {
					            	
					            	
					            }
					        };
					        timerforbootinterval.start();
						}
					});
				}else{
					pDialog.dismiss();
					// The invalid-account path cancels any pending alarm broadcast, stops
					// MyAlarmService, deletes messages, group messages and the account, then
					// returns to Login.
					AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
				    Intent i = new Intent(getApplicationContext(), MyReceiver.class);
				    // FLAG_NO_CREATE only looks up an existing broadcast. It matches only one
				    // built with request code 0 and an equivalent Intent for MyReceiver, so the
				    // alarm must have been scheduled the same way; with none it gives null.
				    PendingIntent sender = PendingIntent.getBroadcast(getApplicationContext(),0,i, PendingIntent.FLAG_NO_CREATE); 
				    if (sender != null) alarmManager.cancel(sender);
				    
				    Toast.makeText(Prelogin.this, "User account has been changed!", Toast.LENGTH_SHORT).show();
				    
				    // The service is stopped before the local data is deleted.
				    stopService(new Intent(Prelogin.this, MyAlarmService.class));
				    
				    handler=new DataHandler(getBaseContext());
					handler.open();
					
				    handler.deleteMessages();
				    handler.deleteGroupMsg();
				    handler.deleteUserAccount();
				    handler.close();
				    
				    Intent intent = new Intent(Prelogin.this, Login.class);
				    intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
				    startActivity(intent);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				}
			}
		}
	}
	
	private class LoginClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(final WebView home, String url) {
			home.loadUrl(url);
			return true;
		}

		
		@Override
		public void onPageFinished(WebView view, String url) {
			
				// view.getUrl() can differ from url after a redirect. The current address is what
				// gets logged.
				String webUrl=view.getUrl();
				Log.wtf("URL : FINISHED PRELOGIN ", webUrl);
		
			super.onPageFinished(view, url);
		}
	
	}
}
