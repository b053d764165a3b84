/*
 * Hosts the app's web pages in a WebView and picks the start page from the stored account and
 * server address. onCreate reads the single saved account row through DataHandler, resolves the
 * base URL with GetServerUrl, schedules a repeating broadcast to MyReceiver, and builds a path
 * from the intent extras and the account type. CheckNetworkInfo then probes that URL in the
 * background and loads either the URL or the bundled error page. HomeClient keeps server links
 * inside the WebView, hands other links to the system, and ends the session on logout URLs.
 * WebViewChromeClient opens an image chooser with a camera option, and onActivityResult turns the
 * chosen item into a file Uri for the page.
 */
package com.oa.system.USST;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    /**
     * Base address read from the stored IP table. It stays empty when no row matches the school
     * type, and every page and callback URL is built by appending a path to it.
     */
    public String SERVER_URL = "";
    /**
     * Copy taken at the same moment as SERVER_URL. HomeClient tests each link against this prefix
     * to decide whether it opens in the WebView or in another app.
     */
    public String SERVER_URL_TEMP = "";

    /**
     * Current loading dialog. ShowLoading replaces it on each call, and ShowLoadingHide dismisses
     * it and sets it back to null.
     */
    ProgressDialog adialog;

    /**
     * Result of the latest CheckNetworkInfo probe. It is written on the background thread and read
     * in onPostExecute.
     */
    Boolean isconnected = false;
    /**
     * Request codes that tell onActivityResult which callback to answer: this one for the
     * single-Uri openFileChooser path, REQUEST_FILE_PICKER for the Uri-array onShowFileChooser
     * path.
     */
    private final static int FILECHOOSER_RESULTCODE = 1;
    private final static int REQUEST_FILE_PICKER = 2;

    /**
     * Target file for a camera shot, set each time a chooser opens. It becomes the result when the
     * camera returns no intent data.
     */
    private Uri mCapturedImageURI = null;

    WebView home;
    /**
     * Pending callback from openFileChooser. It is cleared after each answer so that the same
     * callback is not answered twice.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending callback from onShowFileChooser. It is set to null after every REQUEST_FILE_PICKER
     * result.
     */
    private ValueCallback<Uri[]> mfilePath;


    private PendingIntent pendingIntent;

    /**
     * onCreate, GetServerUrl and LogoutDetected each create a fresh DataHandler before use,
     * replacing this instance.
     */
    DataHandler handler = new DataHandler(getBaseContext());
    Cursor cursor_acct;
    /**
     * Row count of the account cursor. Zero sends the user to Login.
     */
    int ccount;
    /**
     * Exit counter for onBackPressed. It becomes 1 on the first counted press and is raised to 2
     * when the warning toast shows, so the next counted press reaches 3 and finishes.
     */
    int backPressCount = 0;
    //account info from the data handler
    String uid = "", uname = "", name = "", type = "", schooltype="";

    /**
     * Permission helper built with this activity. Every chooser entry point checks camera first,
     * then external storage.
     */
    RuntimePermission runtimePermission = new RuntimePermission(this);

    /**
     * Set by CPseen and NFseen to whether their last request got HTTP 200. An IOException also
     * sets it to false.
     */
    Boolean checkreachable =false;


    @SuppressLint("NewApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);


        // Window.setStatusBarColor exists from Lollipop on, so older devices keep the default
        // status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = MainActivity.this.getWindow();
            window.setStatusBarColor(MainActivity.this.getResources().getColor(R.color.themeBlack));
        }


        home = findViewById(R.id.webview);
        // These settings are applied before any URL loads: plugins on, images load automatically,
        // app cache and DOM storage on, geolocation allowed, zoom off, wide viewport off, file
        // access on.
        WebSettings webSettings = home.getSettings();
        webSettings.getPluginState();
        webSettings.setPluginState(WebSettings.PluginState.ON);
        webSettings.setLoadsImagesAutomatically(true);

        webSettings.setAppCacheEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
        webSettings.setEnableSmoothTransition(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        webSettings.setUseWideViewPort(false);
        webSettings.setAllowFileAccess(true);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN){
            // Lets media start without a user tap. setMediaPlaybackRequiresUserGesture exists only
            // above Jelly Bean.
            webSettings.setMediaPlaybackRequiresUserGesture(false);
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Allows third-party cookies for this WebView. setAcceptThirdPartyCookies exists from
            // Lollipop on.
            CookieManager.getInstance().setAcceptThirdPartyCookies(home, true);
        }
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            // Hardware layer from KitKat on; the else branch uses a software layer on older
            // versions.
            home.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else {

            home.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Returning true marks the long press as handled, so the WebView's default long-press
        // behaviour does not run.
        home.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });

        home.setLongClickable(false);
        home.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // HomeClient must be attached before the first loadUrl so that every navigation passes
        // through shouldOverrideUrlLoading.
        home.setWebViewClient(new HomeClient());
        // Enable Javascript
        webSettings.setJavaScriptEnabled(true);

        handler = new DataHandler(getBaseContext());
        handler.open();

        // Columns 0 to 4 are read as uid, uname, name, type and schooltype without moving the
        // cursor, so returnUserAccount must leave it on its first row.
        cursor_acct = handler.returnUserAccount();

        try {
            ccount = cursor_acct.getCount();

            if (ccount > 0) {

                uid = cursor_acct.getString(0);
                uname = cursor_acct.getString(1);
                name = cursor_acct.getString(2);
                type = cursor_acct.getString(3);
                schooltype = cursor_acct.getString(4);
                // The cursor and handler are closed only in this branch. The no-account branch
                // below still uses the open handler for its deletes.
                cursor_acct.close();
                handler.close();

                // Must run before any URL is built below, since every path is appended to
                // SERVER_URL.
                GetServerUrl(schooltype);

                Calendar c = Calendar.getInstance();
                c.add(Calendar.SECOND, 10);
                long firstMillis = c.getTimeInMillis();

                // checks if the pending intent is already running
                Intent myIntent = new Intent(getApplicationContext(), MyReceiver.class);
                // With FLAG_NO_CREATE the call returns an existing PendingIntent or null and
                // creates nothing. A non-null result means a broadcast for MyReceiver with request
                // code 0 is already registered.
                boolean alarmRunning = (PendingIntent.getBroadcast(getApplicationContext(), 0,
                        myIntent, PendingIntent.FLAG_NO_CREATE) != null);

                if (!alarmRunning) {

                    Log.wtf("Service ", " Service not Running");
                    // Flag 0 gets or creates the PendingIntent for request code 0. LogoutDetected
                    // looks up this same one to cancel the alarm.
                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // Repeats every 10 * 1000 = 10,000 ms starting now, with RTC_WAKEUP waking the
                    // device. Scheduling again with the same PendingIntent replaces the earlier
                    // alarm instead of adding a second one.
                    alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                            10 * 1000, pendingIntent);

                } else {

                    Log.wtf("Service ", " Service is Running");
                    pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, myIntent, 0);
                    AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

                    if (alarmManager == null) {

                        Log.wtf("Alarm ", " Setting alarm");
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                                10 * 1000, pendingIntent);
                    } else {

                        Log.wtf("Alarm ", " Alarm was already set");
                        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis(),
                                10 * 1000, pendingIntent);
                    }
                }

                // Pages load only on first creation. With saved state, nothing is loaded here.
                if (savedInstanceState == null) {

                    // Extras are checked in the order GROUPID, THREADID, CLASSID, and the first
                    // one present wins. Account type "1" gets /mobile paths and any other type
                    // gets /mobileemployee paths.
                    if(getIntent().hasExtra("GROUPID")){

                        if(type.equalsIgnoreCase("1")){
                            new CheckNetworkInfo(SERVER_URL + "/mobile/groupchat").execute();
                        } else {
                            new CheckNetworkInfo(SERVER_URL + "/mobileemployee/groupchat").execute();
                        }

                    } else if(getIntent().hasExtra("THREADID")){

                        if(type.equalsIgnoreCase("1")){
                            new CheckNetworkInfo(SERVER_URL + "/mobile/messages").execute();
                        } else {
                            new CheckNetworkInfo(SERVER_URL + "/mobileemployee/messages").execute();
                        }

                    } else if(getIntent().hasExtra("CLASSID")){

                        // The ids come from the "gid" and "gcode" extras, not from CLASSID. A
                        // missing gid becomes the text "null" in the URL through string
                        // concatenation.
                        String gid = getIntent().getStringExtra("gid");
                        String gcode = getIntent().getStringExtra("gcode");

                        if(type.equalsIgnoreCase("1")){

                            // From API 11 on, execute() runs AsyncTasks one at a time in
                            // submission order, so this request finishes before the probe below
                            // starts.
                            new CPseen().execute(uid,type,gid,gcode);

                            new CheckNetworkInfo(SERVER_URL + "/mobile/group/" + gid).execute();
                        } else {
                            new CheckNetworkInfo(SERVER_URL + "/mobileemployee/class/" + gid).execute();
                        }

                    } else {

                        //set news feed as read
                        new NFseen().execute();

                        // Type "1" loads the student index, "2" the employee index and "0" the
                        // parent index. Any other value starts no probe, so no loading dialog
                        // appears and the WebView stays blank.
                        if(type.equalsIgnoreCase("1")){
                            new CheckNetworkInfo(SERVER_URL + "/mobile/index").execute();

                        } else if(type.equalsIgnoreCase("2")) {

                            new CheckNetworkInfo(SERVER_URL + "/mobileemployee/index").execute();

                        } else if(type.equalsIgnoreCase("0")){

                            new CheckNetworkInfo(SERVER_URL + "/mobileparent/index").execute();
                        }
                    }

                }

            } else {

                // With no stored account, local account, group-message and message rows are
                // cleared. CLEAR_TOP plus finish() then leaves Login as the visible screen.
                handler.deleteUserAccount();
                handler.deleteGroupMsg();
                handler.deleteMessages();

                Intent intent = new Intent(getApplicationContext(), Login.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }

        } catch (Exception e) {

            // Any failure above, such as a number-format error from GetServerUrl, is only logged.
            // The chrome client and download listener below are still attached.
            Log.v("Error : ", String.valueOf(e.getLocalizedMessage()));
        }

        home.setWebChromeClient(new WebViewChromeClient());
        home.setDownloadListener(new DownloadListener(){
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                        String mimetype, long contentLength) {

                // Every WebView download is handed to the system DownloadManager, which shows a
                // notification when the download completes.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                // The file name is the last "/" segment of the URL, query included:
                // ".../files/report.pdf?v=2" gives "report.pdf?v=2". Trailing empty parts are
                // dropped by split, so ".../docs/" gives "docs".
                String[] urlParts = url.split("/");
                String filename = urlParts[urlParts.length-1];

                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // Saves into the public Downloads directory under that name.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,filename);

                request.setMimeType(mimetype);

                DownloadManager dm = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getApplicationContext(), "Downloading File : "+filename,
                        Toast.LENGTH_LONG).show();
            }});
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean returnVal = true;
        int id = item.getItemId();

        // Opens IPSettings and finishes this activity. Coming back later recreates it, so the
        // server address is read again.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(getApplicationContext(), IPSettings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            finish();
        } else {
            returnVal = super.onOptionsItemSelected(item);
        }

        return returnVal;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Uri result = null;

        // The request code decides the callback type: FILECHOOSER_RESULTCODE answers
        // mUploadMessage with one Uri, and REQUEST_FILE_PICKER answers mfilePath with an array.
        if (requestCode == FILECHOOSER_RESULTCODE) {

            // A result with no pending callback is ignored.
            if (null == mUploadMessage) {

                return;

            } else {

                if (resultCode != RESULT_OK) {
                    result = null;
                } else {
                    try {
                        // No intent data means a camera capture that wrote to EXTRA_OUTPUT, so the
                        // prepared capture file is used.
                        if (intent == null) {
                            result = mCapturedImageURI;
                        } else {
                            result = intent.getData();
                        }


                        // MediaUtility.getPath turns the chosen Uri into a filesystem path, which
                        // is then wrapped as a file Uri. If this fails, a toast shows and the
                        // result stays as it was when the failure happened.
                        MediaUtility mediaUtility = new MediaUtility();
                        String path =  mediaUtility.getPath(getApplication(), result);
                        File file = new File(path);
                        // And even convert it back to Uri!
                        result = Uri.fromFile(file);

                    } catch (Exception e) {
                        Toast.makeText(getApplication().getBaseContext(), "Error : " + e.getMessage() + result, Toast.LENGTH_LONG).show();
                    }
                }


                // A cancelled pick is answered with null. The callback is then dropped so a later
                // result cannot answer it again.
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }

        } else if (requestCode == REQUEST_FILE_PICKER) {

            if (mfilePath != null) {

                // A cancelled pick or an empty intent leaves result null. Only returned data goes
                // through the path conversion in the next branch.
                if ((intent == null) || (resultCode == RESULT_CANCELED)) {
                    result = null;
                } else {
                    result = intent.getData();
                }

                if (result != null) {

                    MediaUtility mediaUtility = new MediaUtility();
                    String path =  mediaUtility.getPath(getApplication(), result);
                    File file = new File(path);
                    // And even convert it back to Uri!
                    Uri uri = Uri.fromFile(file);
                    mfilePath.onReceiveValue(new Uri[]{uri});
                } else {
                    // No intent but not cancelled means the camera wrote to mCapturedImageURI.
                    // That file is converted and returned.
                    if (intent == null && (resultCode != RESULT_CANCELED)) {
                        if (null == intent) {
                            result = mCapturedImageURI;
                        } else {
                            result = intent.getData();
                        }

                        MediaUtility mediaUtility = new MediaUtility();
                        String path =  mediaUtility.getPath(getApplication(), result);
                        File file = new File(path);
                        // And even convert it back to Uri!
                        Uri uri = Uri.fromFile(file);

                        mfilePath.onReceiveValue(new Uri[]{uri});


                    } else {
                        // A cancelled pick is answered with null, so the page's chooser callback
                        // still receives a reply.
                        mfilePath.onReceiveValue(null);
                    }
                }
            }
            // Cleared whether or not a callback was pending, so the next onShowFileChooser starts
            // fresh.
            mfilePath = null;
        }
    }

    /**
     * Reverse-geocodes one result and joins its address lines with trailing spaces. A lookup
     * failure, or an empty result list, which makes get(0) throw, returns "Cannot determine
     * location!".
     */
    private String getCompleteAddressString(double LATITUDE, double LONGITUDE) {
        String strAdd = "";
        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        try {
            List<Address> addresses = geocoder.getFromLocation(LATITUDE, LONGITUDE, 1);
            if (addresses != null) {
                Address returnedAddress = addresses.get(0);
                StringBuilder strReturnedAddress = new StringBuilder("");

                for (int i = 0; i < returnedAddress.getMaxAddressLineIndex(); i++) {
                    strReturnedAddress.append(returnedAddress.getAddressLine(i)).append(" ");
                }
                strAdd = strReturnedAddress.toString();
            } else {
                strAdd = "No address returned!";
            }
        } catch (Exception e) {
            e.printStackTrace();
            strAdd = "Cannot determine location!";
        }
        return strAdd;
    }

    @Override
    public void onBackPressed() {

        if(!DetectionConnection.checkInternetConnection(MainActivity.this)){

            // Offline, each press advances the counter as online: the first shows the toast, the
            // next finishes.
            backPressCount++;
            if (backPressCount == 1) {
                Toast.makeText(getBaseContext(), "No Internet Connection! Press again to exit", Toast.LENGTH_LONG).show();
                backPressCount++;
            } else{
                finish();
            }
        } else {

            // Online, any page other than the student index steps back in history and resets the
            // counter. The prefix test checks only "/mobile/index".
            if(home.canGoBack()){

                String curl = home.getUrl();

                if(!curl.startsWith(SERVER_URL + "/mobile/index")){

                    backPressCount = 0;
                    home.goBack();
                    return;
                } else {

                    backPressCount++;
                }
            } else {

                backPressCount++;

            }

            // Trace from 0: the first counted press makes it 1, shows the toast and raises it to
            // 2. The next press makes it 3, which is not 1, so finish() runs.
            if (backPressCount == 1) {
                Toast.makeText(getBaseContext(), "Press again to exit", Toast.LENGTH_SHORT).show();
                backPressCount++;
            } else {
                finish();
            }
        }
    }

    /**
     * Cancels the alarm found through the same MyReceiver broadcast, request code 0, that onCreate
     * scheduled. It then removes cookies, cache and form data and deletes the local account and
     * message rows before opening Login.
     */
    public void LogoutDetected() {

        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent intent = new Intent(getApplicationContext(), MyReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent,  PendingIntent.FLAG_NO_CREATE);
        alarmManager.cancel(pendingIntent);

        CookieSyncManager.createInstance(this);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        home.clearCache(true);
        home.clearFormData();

        // A fresh handler is opened and closed within this method, so no database handle stays
        // open after the activity finishes.
        handler = new DataHandler(getBaseContext());
        handler.open();
        handler.deleteGroupMsg();
        handler.deleteMessages();
        handler.deleteUserAccount();
        handler.close();

        Intent i = new Intent(this, Login.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    public void ShowLoading(){

        // A new dialog is built on every call and replaces the previous reference. Because it is
        // not cancelable, only ShowLoadingHide can close it.
        adialog = new ProgressDialog(this);
        adialog.setMessage("Loading please wait...");
        adialog.setIndeterminate(false);
        adialog.setCancelable(false);
        adialog.show();
    }

    public void ShowLoadingHide(){

        // The dialog is dismissed and the reference cleared only while it is showing. A hidden
        // dialog keeps its reference.
        if(adialog!=null) {
            if (adialog.isShowing()) {
                adialog.dismiss();
                adialog = null;
            }
        }
    }

    /**
     * Integer.parseInt runs outside the try, so a non-numeric type throws to the caller. onCreate
     * catches it. With no matching row, SERVER_URL keeps its earlier value.
     */
    public void GetServerUrl(String type){
        handler = new DataHandler(getBaseContext());
        handler.open();

        Cursor cursor_ip = handler.returnSingleIP(Integer.parseInt(type));

        try{

            // Column 0 is read without moving the cursor, so returnSingleIP must leave the cursor
            // on its row.
            if(cursor_ip.getCount() > 0){

                SERVER_URL = cursor_ip.getString(0);
                SERVER_URL_TEMP = SERVER_URL;
            }

        } catch (Exception e){}

        cursor_ip.close();
        handler.close();
    }

    /**
     * Shows the loading dialog, probes the URL off the main thread, then hides the dialog and
     * loads either the URL or the bundled error page.
     */
    class CheckNetworkInfo extends AsyncTask <String, String, String>{

        private String url = "";

        public CheckNetworkInfo(String path){
            url = path;
        }


        @Override
        protected void onPreExecute() {
            ShowLoading();
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {

            // Without an active connected network, no HTTP request is made and the probe fails at
            // once.
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();

            if (netInfo != null && netInfo.isConnected()) {
                try {
                    URL url = new URL(this.url);

                    HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                    // A 5000 ms connect timeout bounds how long the loading dialog waits on an
                    // unreachable host.
                    urlc.setConnectTimeout(5000);
                    urlc.connect();

                    // Every HTTP status sets isconnected to true. Only an IOException or a missing
                    // network leads to the error page.
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        isconnected = true;
                    } else {
                        isconnected = true;
                    }
                    urlc.disconnect();

                } catch (IOException e) {
                    isconnected = false;
                }

            } else {

                isconnected = false;
            }

            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            ShowLoadingHide();

            // The error page is bundled in the app's assets, so it loads without a network.
            if(!isconnected){
                home.loadUrl("file:///android_asset/error.html");
                home.setVisibility(View.VISIBLE);
            } else {
                home.loadUrl(url);
                home.setVisibility(View.VISIBLE);
            }
        }
    }


    private class HomeClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView home, String url) {

            // Only links under the stored server prefix are handled in-app. Every other URL goes
            // to the system through ACTION_VIEW.
            if (url.startsWith(SERVER_URL_TEMP)){

                if (!DetectionConnection.checkInternetConnection(MainActivity.this)) {
                    Toast.makeText(MainActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                } else {
                    home.setVisibility(View.VISIBLE);

                    if (url.startsWith("tel:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        startActivity(intent);
                    }
                    else if (url.startsWith("sms:"))
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        startActivity(intent);
                    }
                    else if (url.startsWith(SERVER_URL + "/mobile/logout?") || url.startsWith(SERVER_URL + "/mobileemployee/logout?") || url.startsWith(SERVER_URL + "/mobileparent/logout?"))   {

                        ShowLoadingHide();
                        home.setVisibility(View.INVISIBLE);
                        Intent intent = new Intent(MainActivity.this, Prelogin.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                        finish();

                    } else if (url.startsWith(SERVER_URL + "/mobile/logout") || url.startsWith(SERVER_URL + "/mobileemployee/logout") || url.startsWith(SERVER_URL + "/mobileparent/logout") ){

                        // The logout page is requested before LogoutDetected, which clears the
                        // local session and finishes the activity.
                        home.loadUrl(url);
                        LogoutDetected();

                    } else {

                        // Loading the link explicitly and returning true keeps navigation inside
                        // this WebView.
                        home.loadUrl(url);

                    }
                }
            } else {

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                startActivity(intent);
            }

            // The method returns true on every path, so the WebView never navigates on its own for
            // these links.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String urlNow) {
            super.onPageFinished(view, urlNow);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

            // Offline, the view is hidden with a toast. Online, the bundled error page is shown,
            // as for an unreachable server, since loading the failing URL again fails again.
            if (!DetectionConnection.checkInternetConnection(MainActivity.this)) {
                Toast.makeText(MainActivity.this, "No Internet Connection!", Toast.LENGTH_SHORT).show();
                home.setVisibility(View.INVISIBLE);
            } else {
                home.loadUrl("file:///android_asset/error.html");
                home.setVisibility(View.VISIBLE);
            }
        }
    }

    private class WebViewChromeClient extends WebChromeClient {

        @TargetApi(Build.VERSION_CODES.HONEYCOMB)
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            // When a permission is missing, only the request is made. The page's callback is not
            // stored, so the chooser opens on a later attempt once both permissions are granted.
            if (!runtimePermission.checkPermissionForCamera()) {
                runtimePermission.requestPermissionForCamera();
            } else if (!runtimePermission.checkPermissionForExternalStorage()) {
                runtimePermission.requestPermissionForExternalStorage();
            } else {
                openFileChooser(uploadMsg, "");
            }
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            if (!runtimePermission.checkPermissionForCamera()) {
                runtimePermission.requestPermissionForCamera();
            } else if (!runtimePermission.checkPermissionForExternalStorage()) {
                runtimePermission.requestPermissionForExternalStorage();
            } else {
                // Stored before the chooser starts so that onActivityResult can answer it under
                // FILECHOOSER_RESULTCODE.
                mUploadMessage = uploadMsg;

                try {
                    // The capture file goes in a subfolder of the public Pictures directory, named
                    // "IMG_" plus the current milliseconds plus ".jpg". mkdirs creates the folder
                    // on first use.
                    File imageStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "CampusMedia");

                    if (!imageStorageDir.exists()) {
                        imageStorageDir.mkdirs();
                    }



                    // Create camera captured image file path and name
                    File file = new File(
                            imageStorageDir + File.separator + "IMG_"
                                    + String.valueOf(System.currentTimeMillis())
                                    + ".jpg");
                    mCapturedImageURI = Uri.fromFile(file);


                    // Camera capture image intent
                    final Intent captureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT tells the camera where to write. This is why results without
                    // intent data fall back to mCapturedImageURI.
                    captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);



                    // Create file chooser intent
                    Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                    i.addCategory(Intent.CATEGORY_OPENABLE);
                    i.setType("image/*");
                    final Intent chooserIntent = Intent.createChooser(i,
                            "Image Chooser");
                    // Set camera intent to file chooser
                    chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
                            new Parcelable[]{captureIntent});
                    // On select image call onActivityResult method of
                    // activity
                    startActivityForResult(chooserIntent,
                            FILECHOOSER_RESULTCODE);


                } catch (Exception e) {
                    Toast.makeText(getApplication().getBaseContext(), "Exception:" + e,
                            Toast.LENGTH_LONG).show();
                }

            }

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            if (!runtimePermission.checkPermissionForCamera()) {
                runtimePermission.requestPermissionForCamera();
            } else if (!runtimePermission.checkPermissionForExternalStorage()) {
                runtimePermission.requestPermissionForExternalStorage();
            } else {
                // Capture mode is not used; the call goes to the two-argument overload after the
                // same permission checks.
                openFileChooser(uploadMsg, acceptType);
            }

        }


        @Override
        public boolean onShowFileChooser(
                WebView webView, ValueCallback<Uri[]> filePathCallback,
                WebChromeClient.FileChooserParams fileChooserParams) {

            // Stays false when a permission is missing. In that case the callback is neither
            // stored nor invoked by this class.
            boolean returnValue = false;

            if (!runtimePermission.checkPermissionForCamera()) {
                runtimePermission.requestPermissionForCamera();
            } else if (!runtimePermission.checkPermissionForExternalStorage()) {
                runtimePermission.requestPermissionForExternalStorage();
            } else {

                // Stored before launching so that onActivityResult can answer it under
                // REQUEST_FILE_PICKER.
                mfilePath = filePathCallback;

                File imageStorageDir = new File(
                        Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES), "CampusMedia");

                if (!imageStorageDir.exists()) {
                    imageStorageDir.mkdirs();
                }
                // Create camera captured image file path and name
                File file = new File(
                        imageStorageDir + File.separator + "IMG_"
                                + String.valueOf(System.currentTimeMillis())
                                + ".jpg");
                mCapturedImageURI = Uri.fromFile(file);
                // Camera capture image intent
                final Intent captureIntent = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                captureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
                // Create file chooser intent
                Intent i = new Intent(Intent.ACTION_GET_CONTENT);
                i.addCategory(Intent.CATEGORY_OPENABLE);
                i.setType("image/*");

                // Create file chooser intent
                final Intent chooserIntent = Intent.createChooser(
                        i, "Image Chooser");
                // Set camera intent to file chooser
                chooserIntent.putExtra(
                        Intent.EXTRA_INITIAL_INTENTS, new Parcelable[]{captureIntent});
                // On select image call onActivityResult method of activity
                startActivityForResult(chooserIntent, REQUEST_FILE_PICKER);
                returnValue = true;
            }

            return returnValue;
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Forwards to the deprecated overload, which has an empty body. Returning true marks
            // each console message as handled.
            onConsoleMessage(cm.message(), cm.lineNumber(), cm.sourceId());
            return true;
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        }

    }

    /**
     * Expects four parameters in the order uid, type, gid, gcode, each placed as a path segment of
     * a GET request. Only the status code is read.
     */
    public class CPseen extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... strings) {

            String uid = strings[0];
            String type = strings[1];
            String gid = strings[2];
            String gcode = strings[3];

            try {
                URL url = new URL(SERVER_URL + "/callbacks/elearning_ajax/ProfileCallback/updateclassstatusmobile/"+ uid +"/"+ type +"/"+ gid +"/"+ gcode);

                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                // A 3000 ms connect timeout. The outcome is recorded only in checkreachable.
                urlc.setConnectTimeout(3000);
                urlc.connect();

                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    checkreachable = true;
                } else {
                    checkreachable = false;
                }
                urlc.disconnect();

            } catch (IOException e) {
                checkreachable = false;
            }

            return null;
        }
    }

    /**
     * Takes no parameters and reads uid and type from the activity fields. It uses the /mobile
     * path for every account type.
     */
    public class NFseen extends AsyncTask<String,String,String>{

        @Override
        protected String doInBackground(String... strings) {

            try {
                URL url = new URL(SERVER_URL + "/mobile/json/JSONData/insertunseenpost/"+ uid +"/"+ type);

                HttpURLConnection urlc = (HttpURLConnection) url.openConnection();
                urlc.setConnectTimeout(3000);
                urlc.connect();

                // Only HTTP 200 sets checkreachable to true. Any other status, or an IOException,
                // sets it to false.
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    checkreachable = true;
                } else {
                    checkreachable = false;
                }
                urlc.disconnect();

            } catch (IOException e) {
                checkreachable = false;
            }

            return null;
        }
    }

}
