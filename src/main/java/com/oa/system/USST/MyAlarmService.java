/*
 * Runs as an Android service that polls the school server once per start and turns new items into
 * system notifications. On creation it reads the stored user account and the server address for
 * that account's school type, then starts one background thread. The thread first checks that the
 * server answers. It then fetches messages, group chats, news feed counts and class updates as
 * JSON, and records unseen message and group chat ids in local storage so later polls skip them.
 * It posts notifications in separate id ranges and stops the service. Steps pass data through
 * shared fields rather than return values.
 */
package com.oa.system.USST;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAlarmService extends Service
{
    /**
     * Set to the service itself in onCreate; used for resources when building notifications and
     * for the DataHandler opened in GetServerUrl.
     */
    private Context context;
    /**
     * Becomes true on the first onStartCommand so later start commands do nothing; onDestroy
     * clears it but does not stop the thread.
     */
    private boolean isRunning;
    /**
     * Wraps myTask. A Thread can be started only once, so onStartCommand checks that it is still
     * NEW before starting it, since onCreate may already have done so.
     */
    private Thread backgroundThread;
    /**
     * Reassigned to a fresh DataHandler wherever the database is used, in onCreate, myTask and
     * GetServerUrl, and closed after each use.
     */
    DataHandler handler = new DataHandler(this.getBaseContext());
    Cursor cursor_acct;
    int ccount = 0;
    int newsfeedcount;

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();
    JSONArray jsonmsg = null;
    JSONArray jsongroupchat = null;
    JSONArray jsonothers = null;
    JSONArray jsonthread = null;
    JSONArray jsongroupchatcontent = null;

    /**
     * Static, so every instance shares it. GetServerUrl fills it from local storage; while it
     * stays empty, onCreate does not start the thread.
     */
    private static String SERVER_URL = "";

    // variables
    int msgid = 0;
    /**
     * Scratch fields overwritten for each message or class entry in myTask's loops; they hold only
     * the most recent item.
     */
    String threadid = "";
    String msgsender = "";
    String msgcontent = "";
    String msgdate = "";
    int cngroupid = 0;
    int cnnotif = 0;
    String cngname = "";
    String cngcode = "";

    String uid = "";
    String name = "";
    String uname = "";
    String utype = "";
    String schooltype = "";
    int groupid;

    // JSON Node names
    private static final String TAG_SUCCESS = "success";

    /**
     * Set by myTask from each response; success must be 1 before any message or group chat is
     * read.
     */
    int success;
    JSONObject json;
    Boolean checkreachable;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Opens the database, reads the account row, looks up the server URL and starts the polling
     * thread only when both the URL and the uid are non-empty.
     */
    public void onCreate()
    {
        super.onCreate();
        context = this;
        this.isRunning = false;
        this.backgroundThread = new Thread(myTask);

        // open the database
        handler = new DataHandler(this.getBaseContext());
        handler.open();
        cursor_acct = handler.returnUserAccount();
        ccount = cursor_acct.getCount();

        //retrieve user account
        try {
            ccount = cursor_acct.getCount();
            if (ccount > 0) {
                // Columns are read by position: 0 uid, 1 user name, 2 display name, 3 user type, 4
                // school type. Both uid and user type go into every request path.
                uid = cursor_acct.getString(0);
                uname = cursor_acct.getString(1);
                name = cursor_acct.getString(2);
                utype = cursor_acct.getString(3);
                schooltype = cursor_acct.getString(4);

                // Must run before the check below because it is what fills SERVER_URL. A
                // non-numeric school type makes it throw, which lands in the catch here and leaves
                // the thread unstarted.
                GetServerUrl(schooltype);

                if (!SERVER_URL.equalsIgnoreCase("") && !uid.equalsIgnoreCase("") && !uid.equalsIgnoreCase(null)) {
                    // Started here, so a later onStartCommand finds the thread past NEW and does
                    // not start it again.
                    backgroundThread.start();
                    handler.close();
                }
            }

        } catch (Exception e) {
            // String.valueOf turns a null exception message into "null" so the log call still gets
            // a string.
            Log.v("Error : ", String.valueOf(e.getLocalizedMessage()));
        }
        // close
        cursor_acct.close();
        handler.close();
    }

    @Override
    public void onStart(Intent intent, int startid) {
        super.onStart(intent, startid);
    }

    public void onDestroy()
    {
        this.isRunning = false;
        Log.wtf("debug", "Service Killed");
        super.onDestroy();
    }

    private Runnable myTask = new Runnable() {
        // Makes one pass: probe the server, then fetch and notify for messages and group chats,
        // news feed, and classes, each in its own try block. It ends with stopSelf, so each start
        // of the service gives at most one poll.
        public void run()
        {
            checkreachable = false;
            handler.close();

            // check that the server answers before requesting notifications
            ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // With no active connection checkreachable stays false, every request is skipped and
            // the pass goes straight to stopSelf.
            if (netInfo != null && netInfo.isConnected()) {
                try {
                    // The probe hits the same notifications URL that is fetched below, so
                    // reachability means that exact endpoint answers.
                    HttpURLConnection urlc = (HttpURLConnection) (new URL(SERVER_URL + "/json/getnotifications/" + uid + "/" + utype).openConnection());
                    // 3000 ms limits only how long the connect may take.
                    urlc.setConnectTimeout(3000);
                    urlc.connect();
                    // Only HTTP 200 counts as reachable; any other code, such as 404 or 500, skips
                    // all fetches for this pass.
                    if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        checkreachable = true;
                    } else {
                        checkreachable = false;
                    }
                    urlc.disconnect();
                } catch (IOException e) {
                    checkreachable = false;
                }
            }
            // Left empty: every value travels in the URL path, for example SERVER_URL +
            // "/json/getnotifications/" + uid + "/" + utype.
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            if(checkreachable) {
                try {
                    // Any non-JSON failure in this block, including Integer.valueOf on a
                    // non-numeric threadid, ends in the outer catch. The remaining messages and
                    // group chats are skipped, but the news feed and class requests below still
                    // run.
                    json = jParser.makeHttpRequest(SERVER_URL + "/json/getnotifications/" + uid + "/" + utype, "GET", params);

                    //Retrieve new message
                    Log.wtf("json", json.toString());
                    try {
                        success = json.getInt(TAG_SUCCESS);
                        // With any other value, neither messages nor group chats are processed on
                        // this pass.
                        if (success == 1) {
                            // products found
                            //get json array
                            jsonmsg = json.getJSONArray("messages");

                            for (int i = 0; i < jsonmsg.length(); i++) {

                                JSONObject p = jsonmsg.getJSONObject(i);

                                if (p != null) {
                                    // Each entry is one conversation thread with its own nested
                                    // "messages" array; sname and msgsender hold the same sender
                                    // value.
                                    threadid = p.getString("threadid");
                                    String sname = p.getString("sender");
                                    msgsender = p.getString("sender");

                                    // The count later passed to the notification is the whole
                                    // thread length, not the number of new messages. A thread of 3
                                    // with 1 new gives count 3 and the plural wording.
                                    jsonthread = p.getJSONArray("messages");
                                    String samplemsg = "";
                                    int newmsg = 0;

                                    for(int j = 0; j < jsonthread.length(); j++){
                                        JSONObject jo = jsonthread.getJSONObject(j);

                                        msgid = jo.getInt("id");
                                        msgcontent = Html.fromHtml(jo.getString("content")).toString();
                                        msgdate = jo.getString("date");

                                        // The last element's content becomes the preview shown in
                                        // the notification.
                                        if(j == (jsonthread.length() - 1)){
                                            samplemsg = Html.fromHtml(jo.getString("content")).toString();
                                        }

                                        handler = new DataHandler(getBaseContext());
                                        handler.open();
                                        try {
                                            Cursor stored = handler.returnSingleMessage(msgid);
                                            // Dedup by message id: only ids not yet stored are
                                            // inserted and counted. A message seen on an earlier
                                            // poll adds nothing, so repeated polls do not notify
                                            // for it again.
                                            if (stored.getCount() == 0) {
                                                // insert this message - then add to notification

                                                newmsg++;

                                                //add to message storage
                                                try {
                                                    // The message is stored with "0" as its last field.
                                                    handler.insertMessage(String.valueOf(msgid), msgsender, msgcontent, msgdate, "0");
                                                    handler.close();
                                                }catch(Exception s){}
                                            }
                                            stored.close();
                                        } catch (Exception e) {
                                        }

                                        // Closed after every message, so each iteration opens and
                                        // closes its own handler.
                                        handler.close();
                                    }
                                    //notification
                                    if(newmsg > 0){
                                        //send notification
                                        SetMessageNotification(Integer.valueOf(threadid), sname, samplemsg, jsonthread.length());
                                    }
                                }
                            }

                            // group chat
                            jsongroupchat = json.getJSONArray("groupchat");

                            // Group chats go through the same dedup as messages, but only the
                            // message id is stored, not its content.
                            if(jsongroupchat.length() > 0){

                                for(int i = 0; i < jsongroupchat.length(); i++){

                                    JSONObject j = jsongroupchat.getJSONObject(i);
                                    int groupid = j.getInt("groupid");
                                    String gname = j.getString("groupname");
                                    jsongroupchatcontent = j.getJSONArray("content");

                                    String samplemsg = "";

                                    int newgcmsg = 0;

                                    for(int k = 0; k < jsongroupchatcontent.length(); k++){
                                        JSONObject jo = jsongroupchatcontent.getJSONObject(k);

                                        String mid = jo.getString("id");
                                        String sender = jo.getString("sender");
                                        Html.fromHtml(jo.getString("message")).toString();

                                        // The preview is "sender : message" from the last element,
                                        // or just the message when the sender is empty. For
                                        // example, sender "T" and message "hi" give "T : hi".
                                        if(k == (jsongroupchatcontent.length() - 1)){
                                            String colon = " : ";

                                            if(sender.equalsIgnoreCase(""))
                                                colon = "";

                                            samplemsg = sender + colon + Html.fromHtml(jo.getString("message")).toString();
                                        }

                                        handler= new DataHandler(getBaseContext());
                                        handler.open();
                                        try{
                                            // The lookup is by the string id; only unseen ids are
                                            // inserted and counted in newgcmsg.
                                            Cursor stored = handler.returnSingleGroupChatMsg(mid);
                                            if(stored.getCount() == 0){
                                                //insert
                                                try{
                                                    handler.insertGroupMsg(mid);

                                                    //count
                                                    newgcmsg++;
                                                    handler.close();
                                                }catch(Exception m){}
                                            }
                                            stored.close();
                                        }catch (Exception gm){}

                                        handler.close();
                                    }

                                    //notif
                                    if(newgcmsg > 0){
                                        Log.wtf("Sample", samplemsg);
                                        SetGroupChatNotification(groupid, gname, samplemsg, jsongroupchatcontent.length());
                                    }

                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    //no internet or something - do nothing
                }

                //news feed notif
                try{
                    // Runs in its own try block, so a failure here does not stop the class request
                    // below.
                    JSONObject jonewsfeed = jParser.makeHttpRequest(SERVER_URL + "/mobile/json/JSONData/getnfnotifcount/" + uid + "/" + utype, "GET", params);
                    //Retrieve news feed count
                    Log.wtf("jonewsfeed", jonewsfeed.toString());
                    JSONArray nfArray = jonewsfeed.getJSONArray("nfnotifcount");

                    if(nfArray.length() > 0){
                        // Each array entry posts its own notification with that entry's count.
                        for(int c = 0; c < nfArray.length(); c++){
                            JSONObject nfjo = nfArray.getJSONObject(c);
                            newsfeedcount = nfjo.getInt("nfcount");
                            SetNewsFeedNotification(newsfeedcount);
                        }
                    }
                }catch(Exception e){
                    Log.e("notification", e.getMessage());
                }

                //online class notif
                try {
                    // One notification is posted per class entry, with the class id, name, update
                    // count and code.
                    JSONObject joclass = jParser.makeHttpRequest(SERVER_URL + "/mobile/json/JSONData/getclassnotifmobile/" + uid + "/" + utype, "GET", params);
                    //Retrieve class notifications
                    Log.wtf("joclass", joclass.toString());
                    JSONArray jArray = joclass.getJSONArray("classnoti");
                    if(jArray.length() > 0){
                        for(int c = 0; c < jArray.length(); c++){
                            JSONObject cpjo = jArray.getJSONObject(c);
                            cngroupid = cpjo.getInt("gid");
                            cngname = cpjo.getString("gname");
                            cnnotif = cpjo.getInt("noti");
                            cngcode = cpjo.getString("gcode");

                            SetOnlineClassNotif(cngroupid, cngname, cnnotif, cngcode);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            // The service stops itself after the pass, whether or not anything was fetched.
            stopSelf();
        }
    };

    /**
     * Posts nothing unless id is positive. The notification id is id + 1000, so thread 7 gives
     * 1007. Posting again for the same thread replaces the earlier notification.
     */
    public void SetMessageNotification(int id, String sender, String content, int count){

        if(id > 0){

            String message;
            if(count > 1){
                message = sender + " sent you new messages";
            }else{
                message = sender + " sent you a new message";
            }

            // The first value is the delay before vibrating and the second is the vibration
            // length, both in milliseconds.
            long[] vibratePattern = {500, 1000};

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Below API 16, which has no BigTextStyle, no style is set and the title is used for
            // both ticker and content text. From 16 on, the ticker and content text show the
            // message body.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Intent resultIntent = new Intent(this, MainActivity.class);
                // The extra carries the offset id as text, "1007" for thread 7, not the raw thread
                // id.
                resultIntent.putExtra("THREADID", String.valueOf(id + 1000));
                // The request code equals the notification id, so each thread gets its own
                // PendingIntent. FLAG_UPDATE_CURRENT replaces the extras when one with that code
                // already exists.
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id + 1000, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder n  = new Notification.Builder(this);
                n.setContentIntent(resultPendingIntent)
                        .setSmallIcon(R.drawable.ic_notification_small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setTicker(message)
                        .setOnlyAlertOnce(true)
                        .setVibrate(vibratePattern)
                        .setContentText(message).getNotification();

                // Add as notification
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(id + 1000, n.getNotification());
            }else{

                // Here the title is the "sent you…" line, while the ticker, body and expanded big
                // text show the preview content.
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setTicker(content)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setOnlyAlertOnce(true)
                        .setVibrate(vibratePattern)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentText(content);
                // Creates an Intent for the Activity
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.putExtra("THREADID", String.valueOf(id + 1000));
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                // Adds the parent activities declared for MainActivity, so back navigation from
                // the opened screen follows that parent chain.
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(1000 + id, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                // Add as notification
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(1000 + id, mBuilder.build());
            }
        }

    }

    /**
     * Works like SetMessageNotification with an offset of 2000: group 5 gets notification id 2005.
     * The title is always the group name; count does not change it.
     */
    public void SetGroupChatNotification(int id, String gname, String content, int count){

        if(id > 0){

            String message;
            if(count > 1){
                message = gname;
            }else{
                message = gname;
            }

            long[] vibratePattern = {500, 1000};

            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // The same split by API level as for messages: below 16, no style is set and the group
            // name fills the title, ticker and text.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                Intent resultIntent = new Intent(this, MainActivity.class);
                // Carries the offset id as text, "2005" for group 5.
                resultIntent.putExtra("GROUPID", String.valueOf(id + 2000));
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, id + 2000, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                Notification.Builder n  = new Notification.Builder(this);
                n.setContentIntent(resultPendingIntent)
                        .setSmallIcon(R.drawable.ic_notification_small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setTicker(message)
                        .setOnlyAlertOnce(true)
                        .setVibrate(vibratePattern)
                        .setContentText(message).getNotification();

                // Add as notification
                NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                notificationManager.notify(id + 2000, n.getNotification());
            }else{

                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification_small_icon)
                        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                                R.mipmap.ic_launcher))
                        .setContentTitle(message)
                        .setAutoCancel(true)
                        .setSound(soundUri)
                        .setTicker(content)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(content))
                        .setOnlyAlertOnce(true)
                        .setVibrate(vibratePattern)
                        .setPriority(Notification.PRIORITY_DEFAULT)
                        .setContentText(content);
                // Creates an Intent for the Activity
                Intent resultIntent = new Intent(this, MainActivity.class);
                resultIntent.putExtra("GROUPID", String.valueOf(id + 2000));
                TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
                stackBuilder.addParentStack(MainActivity.class);
                stackBuilder.addNextIntent(resultIntent);

                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(2000 + id, PendingIntent.FLAG_UPDATE_CURRENT);
                mBuilder.setContentIntent(resultPendingIntent);

                // Add as notification
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.notify(2000 + id, mBuilder.build());
            }
        }

    }

    /**
     * The notification id is 3000 + nfcount, so a count of 3 gives 3003. A later, different count
     * gets a different id and does not replace the earlier notification.
     */
    private void SetNewsFeedNotification(int nfcount){

        String newsfeednotif;

        if(nfcount > 1){
            newsfeednotif = "New post updates in your news feed";
        }else{
            newsfeednotif = "New post update in your news feed";
        }

        long[] vibratePattern = {500, 1000};

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // Both branches use the app name as title and ticker and the singular or plural line as
        // body; only API 16 and up adds the big text style.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent resultIntent = new Intent(this, MainActivity.class);
            // The news feed extra carries 3000 + nfcount as text, so it changes with the count.
            resultIntent.putExtra("NEWSFEED", String.valueOf(nfcount + 3000));
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, nfcount + 3000, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder n  = new Notification.Builder(this);
            n.setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.ic_notification_small_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setTicker(getResources().getString(R.string.app_name))
                    .setOnlyAlertOnce(true)
                    .setVibrate(vibratePattern)
                    .setContentText(newsfeednotif).getNotification();

            // Add as notification
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            n.setAutoCancel(true);
            notificationManager.notify(nfcount + 3000, n.getNotification());
        }else{

            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_small_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(getResources().getString(R.string.app_name))
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setTicker(getResources().getString(R.string.app_name))
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(newsfeednotif))
                    .setOnlyAlertOnce(true)
                    .setVibrate(vibratePattern)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentText(newsfeednotif);
            // Creates an Intent for the Activity
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("NEWSFEED", String.valueOf(nfcount + 3000));
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(3000 + nfcount, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            // Add as notification
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder.setAutoCancel(true);
            mNotificationManager.notify(3000 + nfcount, mBuilder.build());
        }
    }

    /**
     * More than one update shows the number: notif 4 gives "You've got 4 post updates in your
     * class". The id is 4000 + gid, and the raw gid and gcode are passed as extras.
     */
    private void SetOnlineClassNotif(int gid, String gname, int notif, String gcode){
        // Both branches use the class name as title and ticker.
        String classnotif;

        if(notif > 1){
            classnotif = "You've got " + notif + " post updates in your class";
        }else{
            classnotif = "You've got new post update in your class";
        }

        long[] vibratePattern = {500, 1000};

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            Intent resultIntent = new Intent(this, MainActivity.class);
            // Besides the offset id, the raw gid and gcode go in as separate extras so the opened
            // screen can find the class without subtracting 4000.
            resultIntent.putExtra("CLASSID", String.valueOf(gid + 4000));
            resultIntent.putExtra("gid", String.valueOf(gid));
            resultIntent.putExtra("gcode", String.valueOf(gcode));
            PendingIntent resultPendingIntent = PendingIntent.getActivity(this, gid + 4000, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Notification.Builder n  = new Notification.Builder(this);
            n.setContentIntent(resultPendingIntent)
                    .setSmallIcon(R.drawable.ic_notification_small_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(gname)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setTicker(gname)
                    .setOnlyAlertOnce(true)
                    .setVibrate(vibratePattern)
                    .setContentText(classnotif).getNotification();

            // Add as notification
            NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            n.setAutoCancel(true);
            notificationManager.notify(gid + 4000, n.getNotification());
        }else{
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_notification_small_icon)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(),
                            R.mipmap.ic_launcher))
                    .setContentTitle(gname)
                    .setAutoCancel(true)
                    .setSound(soundUri)
                    .setTicker(gname)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(classnotif))
                    .setOnlyAlertOnce(true)
                    .setVibrate(vibratePattern)
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setContentText(classnotif);
            // Creates an Intent for the Activity
            Intent resultIntent = new Intent(this, MainActivity.class);
            resultIntent.putExtra("CLASSID", String.valueOf(gid + 4000));
            resultIntent.putExtra("gid", String.valueOf(gid));
            resultIntent.putExtra("gcode", String.valueOf(gcode));
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            stackBuilder.addParentStack(MainActivity.class);
            stackBuilder.addNextIntent(resultIntent);

            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(4000 + gid, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            // Add as notification
            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            mBuilder.setAutoCancel(true);
            mNotificationManager.notify(4000 + gid, mBuilder.build());
        }


    }



    /**
     * Takes the id as posted, including its offset: 1007 for thread 7, or 4005 for class 5.
     */
    public void cancelNotification(int id) {

        if (Context.NOTIFICATION_SERVICE!=null) {
            String ns = Context.NOTIFICATION_SERVICE;
            NotificationManager nMgr = (NotificationManager) getApplicationContext().getSystemService(ns);
            nMgr.cancel(id);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The first start command only sets the flag and tries the thread; later ones skip this
        // block entirely.
        if(!this.isRunning) {
            this.isRunning = true;
            // An empty uid, as left by onCreate when no account row exists, keeps the thread from
            // starting.
            if(!uid.equalsIgnoreCase("") && !uid.equalsIgnoreCase(null)){
                // Starting a Thread twice throws IllegalThreadStateException, and onCreate may
                // already have started this one.
                if(backgroundThread.getState() == Thread.State.NEW){
                    backgroundThread.start();
                }
            }

        }
        // START_STICKY asks the system to recreate the service if it is killed while started.
        return START_STICKY;
    }

    /**
     * Also sets schooltype as a side effect. Integer.parseInt throws on a non-numeric type, and
     * the exception goes to the caller. Only column 0 of the returned row is used, and an empty
     * cursor leaves SERVER_URL at its previous value.
     */
    public void GetServerUrl(String type) {
        handler = new DataHandler(context);
        handler.open();
        Cursor cursor_ip = null;

        schooltype = type;

        cursor_ip = handler.returnSingleIP(Integer.parseInt(type));

        try {
            if (cursor_ip.getCount() > 0) {
                SERVER_URL = cursor_ip.getString(0);
            }
        }catch(Exception e) {}

        // Outside the try, so the cursor is closed even when reading the row fails.
        cursor_ip.close();
        handler.close();
    }
}
