/*
 * Connects a WebView login page to native code. JavaScript calls the annotated methods either to
 * load another bundled HTML screen or to submit credentials. A login method picks a school type,
 * "1" or "2", and GetServerUrl reads the server address stored for that type in the local
 * database. The method then stores the credentials in fields and starts one of three AsyncTasks.
 * Each task shows a blocking dialog, probes the account URL, fetches and parses the JSON, and
 * replaces the stored account with the first record returned. One second later it opens Prelogin.
 * SERVER_URL, schooltype, uname and pword must all be set before execute(), because the tasks only
 * read these shared fields.
 */
package com.oa.system.USST;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebAppInterface {
	/**
	 * The constructor and the tasks cast this to Activity, so it must be one.
	 */
	Context mContext; 
	
	/**
	 * Stays "" until GetServerUrl finds a row. A URL built from "" has no protocol, so new URL
	 * throws MalformedURLException, an IOException. The probe then leaves checkreachable false and
	 * the user sees "No Internet Connection!".
	 */
	public String SERVER_URL = "";
	JSONParser jParser = new JSONParser();
	/**
	 * Written by the probe in doInBackground and read in onPostExecute. It is false when there is
	 * no network, the probe throws, or the status is anything but 200.
	 */
	Boolean checkreachable = false;
	JSONArray account = null;
	/**
	 * Set to "1" or "2" by GetServerUrl. It is stored with the account and, for students, selects
	 * the getuseraccount2 endpoint.
	 */
	String schooltype = "";
	/**
	 * Shared by all three tasks. Each onPreExecute replaces it, and each onPostExecute dismisses
	 * whatever dialog it currently points to.
	 */
	ProgressDialog pDialog;
	
	

    /** Instantiate the interface and set the context */
    WebAppInterface(Context c,Login parent) {
        mContext = c;
        this.parent = parent;
        // The lookup happens once, so the activity's layout must already contain webbg when this
        // object is built.
        webbg = ((Activity) mContext).findViewById(R.id.webbg);
    }
    
    Login parent;
    /**
     * Target WebView for every page swap below.
     */
    WebView webbg;
    
    @JavascriptInterface
    public void showCollegeLogin(){
    	// JavascriptInterface methods are called on a WebView background thread, and a WebView may
    	// only be driven from its own thread, so each page change is posted to the view.
    	webbg.post(new Runnable() {
    	    public void run() {
    	    	webbg.loadUrl("file:///android_asset/college-login.html");
    	    }
    	});
    }
    
    @JavascriptInterface
    public void showSeniorHighLogin(){
    	webbg.post(new Runnable() {
    	    public void run() {
    	    	webbg.loadUrl("file:///android_asset/sh-login.html");
    	    }
    	});
    }
    
    @JavascriptInterface
    public void backToSchoolCategory(){
    	webbg.post(new Runnable() {
    	    public void run() {
    	    	webbg.loadUrl("file:///android_asset/selectschooltype.html");
    	    }
    	});
    }
    
    @JavascriptInterface
    public void studentCollegeLogin(String un,String pw){
    	// Must come first: it sets SERVER_URL and schooltype, which the task reads when it runs.
    	GetServerUrl("1");
    	uname = un;
    	pword = pw;
    	// Both strings must be non-empty, or no request is made and only the toast appears.
    	if(!uname.equalsIgnoreCase("") && !pword.equalsIgnoreCase("")){
			// execute() returns at once. The network work runs on a background thread and its
			// result arrives through toasts or the Prelogin switch.
			new CheckStudentAccount().execute();
			// Logs the schooltype just set by GetServerUrl, because the field is assigned before
			// this line runs.
			Log.wtf("School type 1",schooltype);
		}else{
			Toast.makeText(mContext, "Please enter username and password!", Toast.LENGTH_SHORT).show();
		}
    }
    
    @JavascriptInterface
    public void employeeCollegeLogin(String un,String pw){
    	// Employee and student logins differ only in the task they start. The school type
    	// argument, "1" or "2", chooses which stored server row is used.
    	GetServerUrl("1");
    	uname = un;
    	pword = pw;
    	if(!uname.equalsIgnoreCase("") && !pword.equalsIgnoreCase("")){
			new CheckEmployeeAccount().execute();
		}else{
			Toast.makeText(mContext, "Please enter username and password!", Toast.LENGTH_SHORT).show();
		}
    }
    
    @JavascriptInterface
    public void studentSHLogin(String un,String pw){
    	GetServerUrl("2");
    	uname = un;
    	pword = pw;
    	if(!uname.equalsIgnoreCase("") && !pword.equalsIgnoreCase("")){
			new CheckStudentAccount().execute();
		}else{
			Toast.makeText(mContext, "Please enter username and password!", Toast.LENGTH_SHORT).show();
		}
    }
    
    @JavascriptInterface
    public void employeeSHLogin(String un,String pw){
    	GetServerUrl("2");
    	uname = un;
    	pword = pw;
    	if(!uname.equalsIgnoreCase("") && !pword.equalsIgnoreCase("")){
			new CheckEmployeeAccount().execute();
		}else{
			Toast.makeText(mContext, "Please enter username and password!", Toast.LENGTH_SHORT).show();
		}
    }
    
    @JavascriptInterface
    public void CollegeBack(){
    	webbg.post(new Runnable() {
    	    public void run() {
    	    	webbg.loadUrl("file:///android_asset/college-login.html");
    	    }
    	});
    }
    
    @JavascriptInterface
    public void showCollegeStudentLogin(){
    	webbg.post(new Runnable() {
    	    public void run() {
	    		webbg.loadUrl("file:///android_asset/college-student-login.html");
	    	}
	    });
    }
    
    @JavascriptInterface
    public void showCollegeEmployeeLogin(){
    	webbg.post(new Runnable() {
    	    public void run() {
	    		webbg.loadUrl("file:///android_asset/college-teacher-login.html");
	    	}
	    });
    }
    
    @JavascriptInterface
    public void SHBack(){
    	webbg.post(new Runnable() {
    	    public void run() {
    	    	webbg.loadUrl("file:///android_asset/sh-login.html");
    	    }
    	});
    }
    
    @JavascriptInterface
    public void showSHStudentLogin(){
    	webbg.post(new Runnable() {
    	    public void run() {
	    		webbg.loadUrl("file:///android_asset/sh-student-login.html");
	    	}
	    });
    }
    
    @JavascriptInterface
    public void showSHEmployeeLogin(){
    	webbg.post(new Runnable() {
    	    public void run() {
	    		webbg.loadUrl("file:///android_asset/sh-teacher-login.html");
	    	}
	    });
    }
    
    @JavascriptInterface
    public void parentCollegeLogin(String un,String pw){
    	GetServerUrl("1");
    	uname = un;
    	pword = pw;
    	if(!uname.equalsIgnoreCase("") && !pword.equalsIgnoreCase("")){
			new CheckParentAccount().execute();
		}else{
			Toast.makeText(mContext, "Please enter username and password!", Toast.LENGTH_SHORT).show();
		}
    }
    
    @JavascriptInterface
    public void parentSHLogin(String un,String pw){
    	GetServerUrl("2");
    	uname = un;
    	pword = pw;
    	if(!uname.equalsIgnoreCase("") && !pword.equalsIgnoreCase("")){
			new CheckParentAccount().execute();
		}else{
			Toast.makeText(mContext, "Please enter username and password!", Toast.LENGTH_SHORT).show();
		}
    }
    
    @JavascriptInterface
    public void showCollegeParentLogin(){
    	webbg.post(new Runnable() {
    	    public void run() {
    	    	webbg.loadUrl("file:///android_asset/college-parent-login.html");
    	    }
    	});
    }
    
    @JavascriptInterface
    public void showSHParentLogin(){
    	webbg.post(new Runnable() {
    	    public void run() {
    	    	webbg.loadUrl("file:///android_asset/sh-parent-login.html");
    	    }
    	});
    }
    
    // db handler
 	DataHandler handler;
    
 	
 	/**
 	 * Opens its own DataHandler and converts type with Integer.parseInt, so a non-numeric type
 	 * throws before any lookup. It keeps column 0 of the returned row as SERVER_URL. If there are
 	 * no rows, or getString throws, SERVER_URL keeps the value from an earlier call, or "" on the
 	 * first one.
 	 */
 	public void GetServerUrl(String type){
 		handler = new DataHandler(mContext);
 		handler.open();
 		// Recorded even when no address is found, so the tasks still store the requested type.
 		schooltype = type;
 		Cursor cursor_ip = handler.returnSingleIP(Integer.parseInt(type));
 		try{
 			if(cursor_ip.getCount() > 0) {
	 			SERVER_URL = cursor_ip.getString(0);
	 		}
 		}catch(Exception e){
 			
 		}
 		
 		// The cursor is closed before its handler, and both are closed on every path that gets
 		// past the try.
 		cursor_ip.close();
 		handler.close();
 	}
    
    /**
     * Last parsed response, shared by the three tasks.
     */
    JSONObject json;
 	
 	/**
 	 * Credentials read by whichever task runs next. The tasks' own local uname variables shadow
 	 * this field and never change it.
 	 */
 	String uname, pword;
    // JSON Response node names
    private static final String TAG_SUCCESS = "success";
    
    
    /**
     * Parent login task. Its path segment and stored account type are both "0", against "2" for
     * employees and "1" for students.
     */
    class CheckParentAccount extends AsyncTask<String, String, String> {
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground. The non-cancelable dialog blocks input
			// until onPostExecute dismisses it.
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Logging in please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
    	
		protected String doInBackground(String... args) {
			// Reset first so a result from an earlier task cannot carry over.
			checkreachable = false;
			ConnectivityManager cm =
	                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        // With no active connected network the probe is skipped, checkreachable stays false,
	        // and only the final "No Internet Connection!" toast appears.
	        if (netInfo != null && netInfo.isConnected()) {
	        
	            try {
	                // Uri.encode escapes each credential so a slash cannot split the path. For
	                // example, a password "a/b" is sent as "a%2Fb".
	                URL url = new URL(SERVER_URL + "/json/getuseraccount/"+Uri.encode(uname)+"/"+Uri.encode(pword)+"/" + "0");   
	                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();        
	                // Only connecting is bounded, at 3000 ms. No read timeout is set.
	                urlc.setConnectTimeout(3000);
	                urlc.connect();        
	                // Any status other than 200 counts as unreachable. A 404, for instance, ends
	                // in "No Internet Connection!", not "Login failed!".
	                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {        
	                    checkreachable = true;
	                }else {
	                	checkreachable = false;
	                }
	                urlc.disconnect();
	            } catch (IOException e) {
	            	checkreachable = false;
	            }
	        }
			
			// Replaces the shared handler field with a fresh connection that this task owns.
			handler = new DataHandler(mContext);
			handler.open();

			// Left empty: for this GET everything the server needs is in the path.
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			if(checkreachable){
				try {
					// Requests the same URL a second time, now parsed into JSON. If this throws or
					// returns null, the outer catch shows "Login failed!". A null json raises a
					// NullPointerException at getInt, which the inner JSONException catch does not
					// take.
					json = jParser.makeHttpRequest(SERVER_URL + "/json/getuseraccount/"+Uri.encode(uname)+"/"+Uri.encode(pword)+"/" + "0", "GET", params);
					
					try {
				        // A missing "success" key throws JSONException and leads to "Login
				        // failed!".
				        int success = json.getInt(TAG_SUCCESS);
				        
				        if (success == 1) {
				        	
				        	account = json.getJSONArray("account");
				        	// Reads only index 0. An empty "account" array makes getJSONObject(0)
				        	// throw JSONException, which is also reported as "Login failed!".
				        	for (int i = 0; i < 1; i++) {
				                JSONObject o = account.getJSONObject(i);
				                String uid = o.getString("uid");
				                String uname = o.getString("uname");
				                String name = o.getString("name");
				                
					            try{
					            	// Deleting before inserting keeps a single stored account,
					            	// whatever the previous login was.
					            	handler.deleteUserAccount();
					            	handler.insertUserAccount(uid, uname, name, "0",schooltype);
					            	
					            	((Activity) mContext).runOnUiThread(new Runnable() {
							            // The timer and the activity switch are run on the UI
							            // thread. The activity is finished after Prelogin starts,
							            // so this login screen does not stay behind it.
							            public void run() {
							            	// wait a second, then open Prelogin
										    new CountDownTimer(1000, 1000) {
											     public void onTick(long millisUntilFinished) {
											     }
											     public void onFinish() {
											    	 handler.close();
													Intent in = new Intent(mContext,
															Prelogin.class);
													// CLEAR_TOP removes activities above an existing
													// Prelogin instead of stacking a second one.
													in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													((Activity) mContext).startActivity(in);
													((Activity) mContext).overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
													((Activity) mContext).finish();
											     }
											  }.start();
							            }
							        }); 
					            	
								} catch (Exception e){
									// Database errors from the delete or insert lead to the "An
									// error occured!" toast, not a login failure message.
									System.out.println("Error data: " + e.getLocalizedMessage());
									((Activity) mContext).runOnUiThread(new Runnable() {
								        public void run() {
								        	Toast.makeText(mContext, "An error occured!", Toast.LENGTH_SHORT).show();
										}
									});
								};
				        	}
				        	handler.close();
				        } else {
				        	// Any "success" value other than 1 is treated as a rejected login.
				        	Log.wtf("JSON","ACCOUNT NOT FOUND");
				        	((Activity) mContext).runOnUiThread(new Runnable() {
		        	            public void run() {
		        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
		        	            }
		        	        });
				        	
				        }
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.wtf("JSON","ACCOUNT NOT FOUND");
						((Activity) mContext).runOnUiThread(new Runnable() {
	        	            public void run() {
	        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
	        	            }
	        	        });
					}
					
				} catch (Exception e){
					Log.wtf("JSON","REQUEST FAILED");
					((Activity) mContext).runOnUiThread(new Runnable() {
        	            public void run() {
        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
        	            }
        	        });
				};
			}
			
			// Runs on every path, including when the probe failed and no request was made.
			handler.close();
			return null;
		}

		protected void onPostExecute(String result) {
			// Only a failed probe gets a toast here. Request and parse failures have already shown
			// "Login failed!" from doInBackground, and the dialog is dismissed in every case.
			if (checkreachable==false){
				Toast.makeText(mContext, "No Internet Connection!", Toast.LENGTH_SHORT).show();
			}
			pDialog.dismiss();
		}
	}
    
    /**
     * Same flow as the parent task, with "2" as both the path suffix and the stored account type.
     */
    class CheckEmployeeAccount extends AsyncTask<String, String, String> {
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Logging in please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
    	
		protected String doInBackground(String... args) {
			checkreachable = false;
			ConnectivityManager cm =
	                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	        
	            try {
	                // The final segment "2" marks an employee lookup and must match the "2" passed
	                // to insertUserAccount below.
	                URL url = new URL(SERVER_URL + "/json/getuseraccount/"+Uri.encode(uname)+"/"+Uri.encode(pword)+"/" + "2");   
	                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();        
	                urlc.setConnectTimeout(3000);
	                urlc.connect();        
	                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {        
	                    checkreachable = true;
	                }else {
	                	checkreachable = false;
	                }
	                urlc.disconnect();
	            } catch (IOException e) {
	            	checkreachable = false;
	            }
	        }
			
			handler = new DataHandler(mContext);
			handler.open();

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			if(checkreachable){
				try {
					json = jParser.makeHttpRequest(SERVER_URL + "/json/getuseraccount/"+Uri.encode(uname)+"/"+Uri.encode(pword)+"/" + "2", "GET", params);
					
					try {
				        int success = json.getInt(TAG_SUCCESS);
				        
				        if (success == 1) {
				        	
				        	account = json.getJSONArray("account");
				        	for (int i = 0; i < 1; i++) {
				                JSONObject o = account.getJSONObject(i);
				                String uid = o.getString("uid");
				                String uname = o.getString("uname");
				                String name = o.getString("name");
				                
					            try{
					            	handler.deleteUserAccount();
					            	// Stores the row with account type "2" and the school type
					            	// chosen by the login method.
					            	handler.insertUserAccount(uid, uname, name, "2",schooltype);
					            	
					            	((Activity) mContext).runOnUiThread(new Runnable() {
							            public void run() {
							            	// wait a second, then open Prelogin
										    new CountDownTimer(1000, 1000) {
											     public void onTick(long millisUntilFinished) {
											     }
											     public void onFinish() {
											    	 handler.close();
													Intent in = new Intent(mContext,
															Prelogin.class);
													in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													((Activity) mContext).startActivity(in);
													((Activity) mContext).overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
													((Activity) mContext).finish();
											     }
											  }.start();
							            }
							        }); 
					            	
								} catch (Exception e){
									System.out.println("Error data: " + e.getLocalizedMessage());
									((Activity) mContext).runOnUiThread(new Runnable() {
								        public void run() {
								        	Toast.makeText(mContext, "An error occured!", Toast.LENGTH_SHORT).show();
										}
									});
								};
				        	}
				        	handler.close();
				        } else {
				        	Log.wtf("JSON","ACCOUNT NOT FOUND");
				        	((Activity) mContext).runOnUiThread(new Runnable() {
		        	            public void run() {
		        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
		        	            }
		        	        });
				        	
				        }
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.wtf("JSON","ACCOUNT NOT FOUND");
						((Activity) mContext).runOnUiThread(new Runnable() {
	        	            public void run() {
	        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
	        	            }
	        	        });
					}
					
				} catch (Exception e){
					Log.wtf("JSON","REQUEST FAILED");
					((Activity) mContext).runOnUiThread(new Runnable() {
        	            public void run() {
        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
        	            }
        	        });
				};
			}
			
			handler.close();
			return null;
		}

		protected void onPostExecute(String result) {
			if (checkreachable==false){
				Toast.makeText(mContext, "No Internet Connection!", Toast.LENGTH_SHORT).show();
			}
			pDialog.dismiss();
		}
	}
    
    /**
     * Student login task. Unlike the other two, it builds the URL once and uses that same string
     * for both the probe and the request.
     */
    class CheckStudentAccount extends AsyncTask<String, String, String> {
    	
    	@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mContext);
			pDialog.setMessage("Logging in please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}
    	
		protected String doInBackground(String... args) {
			Log.wtf("School type",schooltype);
			checkreachable = false;
			// Example: with schooltype "1" the URL is
			// SERVER_URL/json/getuseraccount/<user>/<pass>/1. With "2", the next lines switch the
			// path to getuseraccount2 and keep the same suffix.
			String getuseraccounturl = SERVER_URL + "/json/getuseraccount/"+Uri.encode(uname)+"/"+Uri.encode(pword)+"/" + "1";
			if(schooltype.equalsIgnoreCase("2")){
				getuseraccounturl = SERVER_URL + "/json/getuseraccount2/"+Uri.encode(uname)+"/"+Uri.encode(pword)+"/" + "1";
			}
			ConnectivityManager cm =
	                (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnected()) {
	        
	            try {
	                URL url = new URL(getuseraccounturl);   
	                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();        
	                urlc.setConnectTimeout(3000);
	                urlc.connect();        
	                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {        
	                    checkreachable = true;
	                }else {
	                	checkreachable = false;
	                }
	                // Calls getResponseCode again, which returns the status already read above,
	                // only for logging.
	                Log.wtf("REACH",String.valueOf(urlc.getResponseCode()));
	                urlc.disconnect();
	            } catch (IOException e) {
	            	checkreachable = false;
	            	// the URL carries the password, so it is not logged
	            	Log.wtf("REACH",String.valueOf(e.getLocalizedMessage()));
	            }
	        }
			
			handler = new DataHandler(mContext);
			handler.open();

			List<NameValuePair> params = new ArrayList<NameValuePair>();

			if(checkreachable){
				try {
					// Reuses getuseraccounturl, so the request goes to exactly the endpoint the
					// probe checked.
					json = jParser.makeHttpRequest(getuseraccounturl, "GET", params);
					try {
						Log.wtf("res",json.toString());
				        int success = json.getInt(TAG_SUCCESS);
				        if (success == 1) {
				        	
				        	account = json.getJSONArray("account");
				        	for (int i = 0; i < 1; i++) {
				                JSONObject o = account.getJSONObject(i);
				                String uid = o.getString("uid");
				                String uname = o.getString("uname");
				                String name = o.getString("name");
				                
					            try{
					            	handler.deleteUserAccount();
					            	// Stores account type "1", the same value as the URL suffix.
					            	handler.insertUserAccount(uid, uname, name, "1",schooltype);
					            	
					            	((Activity) mContext).runOnUiThread(new Runnable() {
							            public void run() {
							            	// wait a second, then open Prelogin
										    new CountDownTimer(1000, 1000) {
											     public void onTick(long millisUntilFinished) {
											     }
											     public void onFinish() {
											    	 handler.close();
													Intent in = new Intent(mContext,
															Prelogin.class);
													in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
													((Activity) mContext).startActivity(in);
													((Activity) mContext).overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out);
													((Activity) mContext).finish();
											     }
											  }.start();
							            }
							        }); 
					            	
								} catch (Exception e){
									System.out.println("Error data: " + e.getLocalizedMessage());
									((Activity) mContext).runOnUiThread(new Runnable() {
								        public void run() {
								        	Toast.makeText(mContext, "An error occured!", Toast.LENGTH_SHORT).show();
										}
									});
								};
				        	}
				        	handler.close();
				        } else {
				        	Log.wtf("JSON","ACCOUNT NOT FOUND");
				        	((Activity) mContext).runOnUiThread(new Runnable() {
		        	            public void run() {
		        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
		        	            }
		        	        });
				        	
				        }
					} catch (JSONException e1) {
						e1.printStackTrace();
						Log.wtf("JSON","ACCOUNT NOT FOUND");
						((Activity) mContext).runOnUiThread(new Runnable() {
	        	            public void run() {
	        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
	        	            }
	        	        });
					}
					
				} catch (Exception e){
					Log.wtf("JSON","REQUEST FAILED");
					((Activity) mContext).runOnUiThread(new Runnable() {
        	            public void run() {
        	            	Toast.makeText(mContext, "Login failed!", Toast.LENGTH_SHORT).show();
        	            }
        	        });
				};
			}
			
			handler.close();
			return null;
		}

		protected void onPostExecute(String result) {
			// Same rule as the other tasks: only a failed probe triggers this toast.
			if (checkreachable==false){
				Toast.makeText(mContext, "No Internet Connection!", Toast.LENGTH_SHORT).show();
			}
			pDialog.dismiss();
		}
	}
}
