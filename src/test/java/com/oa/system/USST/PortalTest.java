/*
 * Drives MainActivity under Robolectric against the school server that WithSchoolServer provides
 * as server and answers through ask. Each test saves the address and an account with DataHandler
 * and runs the activity with Host.run, so its background tasks and timers settle. It then calls
 * the WebView's clients, listeners and back handling directly through Robolectric shadows. Results
 * are read from the WebView's URL, the started intents, alarms, toasts, the local tables and the
 * server's own JSON counts.
 */
package com.oa.system.USST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowToast;

/** The portal screen, MainActivity, against the school-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest extends WithSchoolServer {

    private static AlarmManager alarms() {
        return (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
    }

    /** The portal as a notification opens it, for the college student Ana. */
    private static MainActivity portal(Intent intent) {
        // Both steps run on each call. Because useraccount has no key, a test that calls portal
        // three times holds three equal account rows, and the first one is read.
        Host.saveAddress(server);
        Host.storeAccount("101", "ana", "Ana Cruz", "1", "1");
        return (MainActivity) Host.run(intent.setClass(Host.app(), MainActivity.class));
    }

    @Test
    public void portalOpensIndexOfAccountTypeMarksNewsFeedSeenAndSchedulesPolling() throws Exception {
        Host.saveAddress(server);
        // Each row holds the uid, the user name, the account type and the expected index path;
        // types 1, 2 and 0 open /mobile, /mobileemployee and /mobileparent.
        String[][] accounts = {{"101", "ana", "1", "/mobile/index"}, {"201", "maria", "2", "/mobileemployee/index"},
                {"301", "rosa", "0", "/mobileparent/index"}};
        for (String[] account : accounts) {
            Host.storeAccount(account[0], account[1], account[1], account[2], "1");
            Activity screen = Host.launch();
            assertTrue(screen instanceof MainActivity);
            assertEquals(server + account[3], Host.url(screen));
            // An empty news-feed count after launch shows that the portal reported that account's
            // news feed seen.
            assertEquals(0, ask("/mobile/json/JSONData/getnfnotifcount/" + account[0] + "/" + account[2])
                    .getJSONArray("nfnotifcount").length());
            // Deleting the account makes the next launch read the next row's account; the handler
            // here is left open.
            new DataHandler(Host.app()).open().deleteUserAccount();
        }
        List<ScheduledAlarm> scheduled = shadowOf(alarms()).getScheduledAlarms();
        // Three launches leave one alarm, so each launch's schedule takes the place of the
        // previous one. That alarm repeats every 10 * 1000 ms, ten seconds, and fires MyReceiver.
        assertEquals(1, scheduled.size());
        assertEquals(10 * 1000, scheduled.get(0).interval);
        assertEquals(MyReceiver.class.getName(),
                shadowOf(scheduled.get(0).operation).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void portalShowsErrorPageWhenServerIsDownOrAPageFails() throws Exception {
        // online, a page that fails to load shows the error page, not the same failing load again
        MainActivity screen = portal(new Intent());
        // Robolectric loads no pages, so the test delivers the failure by calling the client's
        // onReceivedError as the engine would.
        shadowOf(screen.home).getWebViewClient().onReceivedError(screen.home, WebViewClient.ERROR_HOST_LOOKUP,
                "net::ERR_NAME_NOT_RESOLVED", server + "/mobile/messages");
        assertEquals("file:///android_asset/error.html", Host.url(screen));

        // With the address from down() saved, a fresh launch also rests on the error page.
        Host.saveAddress(down());
        assertEquals("file:///android_asset/error.html", Host.url(Host.run(new Intent(Host.app(), MainActivity.class))));
    }

    @Test
    public void notificationExtrasOpenTheirPagesAndClassIsReportedSeen() throws Exception {
        assertEquals(server + "/mobile/messages", Host.url(portal(new Intent().putExtra("THREADID", "1042"))));
        assertEquals(server + "/mobile/groupchat", Host.url(portal(new Intent().putExtra("GROUPID", "2007"))));
        // Two classes have unseen posts before the class notification opens the portal.
        assertEquals(2, ask("/mobile/json/JSONData/getclassnotifmobile/101/1").getJSONArray("classnoti").length());
        // CLASSID with gid 12 opens that class's group page. Afterwards the server lists only
        // class 15, so the portal reported class 12 seen using its gid and gcode.
        MainActivity screen = portal(new Intent().putExtra("CLASSID", "4012").putExtra("gid", "12").putExtra("gcode", "ALG12"));
        assertEquals(server + "/mobile/group/12", Host.url(screen));
        assertEquals("[{\"gid\":15,\"gname\":\"Biology\",\"noti\":1,\"gcode\":\"BIO15\"}]",
                ask("/mobile/json/JSONData/getclassnotifmobile/101/1").getJSONArray("classnoti").toString());

        // An employee account, type 2, opens the same extras under /mobileemployee/class/ instead
        // of /mobile/group/.
        new DataHandler(Host.app()).open().deleteUserAccount();
        Host.storeAccount("201", "maria", "Maria Lim", "2", "1");
        screen = (MainActivity) Host.run(new Intent(Host.app(), MainActivity.class)
                .putExtra("CLASSID", "4021").putExtra("gid", "21").putExtra("gcode", "CHE21"));
        assertEquals(server + "/mobileemployee/class/21", Host.url(screen));
    }

    @Test
    public void serverLinksStayInAppOthersGoOutAndLogoutWithQueryRestarts() {
        MainActivity screen = portal(new Intent());
        WebViewClient client = shadowOf(screen.home).getWebViewClient();

        // A true result means the app handled the load itself, and the WebView now shows the
        // server page.
        assertTrue(client.shouldOverrideUrlLoading(screen.home, server + "/mobile/messages"));
        assertEquals(server + "/mobile/messages", Host.url(screen));

        // A URL off the server starts an ACTION_VIEW intent for it, which Host.follow picks up.
        client.shouldOverrideUrlLoading(screen.home, "https://example.org/handbook.pdf");
        Intent outside = Host.follow();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals("https://example.org/handbook.pdf", outside.getDataString());

        // A logout URL with a query finishes the screen and starts Prelogin; the plain logout in
        // the next test starts Login instead.
        client.shouldOverrideUrlLoading(screen.home, server + "/mobile/logout?session=1");
        assertTrue(screen.isFinishing());
        assertEquals(Prelogin.class.getName(), Host.follow().getComponent().getClassName());
    }

    @Test
    public void logoutCancelsAlarmClearsCookiesAndTablesThenOpensLogin() {
        MainActivity screen = portal(new Intent());
        // These steps set up the state that logout must clear: a cookie, a group-chat id row and
        // the polling alarm.
        CookieManager.getInstance().setCookie(server, "session=1");
        new DataHandler(Host.app()).open().insertGroupMsg("9001");
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());

        shadowOf(screen.home).getWebViewClient().shouldOverrideUrlLoading(screen.home, server + "/mobile/logout");

        assertEquals(0, shadowOf(alarms()).getScheduledAlarms().size());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertTrue(shadowOf(screen.home).wasClearCacheCalled());
        DataHandler handler = new DataHandler(Host.app()).open();
        // Both tables are emptied, so the cursors stand on no row.
        assertEquals(0, handler.returnUserAccount().getCount());
        assertEquals(0, handler.returnSingleGroupChatMsg("9001").getCount());
        assertEquals(Login.class.getName(), Host.follow().getComponent().getClassName());
    }

    @Test
    public void backGoesBackInHistoryThenAsksBeforeExitOnIndex() {
        MainActivity screen = portal(new Intent());
        // Robolectric's WebView shows no pages: the test keeps its history as the engine would.
        shadowOf(screen.home).pushEntryToHistory(server + "/mobile/index");
        // Passing the load through the client records the page as the screen's URL, and the pushes
        // around it give a back stack of index, then messages.
        shadowOf(screen.home).getWebViewClient().shouldOverrideUrlLoading(screen.home, server + "/mobile/messages");
        shadowOf(screen.home).pushEntryToHistory(server + "/mobile/messages");

        // With history present, back goes to the previous page without finishing.
        screen.onBackPressed();
        assertEquals(server + "/mobile/index", Host.url(screen));
        assertFalse(screen.isFinishing());
        // On the index, the first back only shows the toast, and the next one finishes.
        screen.onBackPressed();
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void backOfflineAsksBeforeExit() {
        MainActivity screen = portal(new Intent());
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes DetectionConnection report offline, so the first back shows
        // the offline message.
        shadowOf(cm).setActiveNetworkInfo(null);

        screen.onBackPressed();
        assertEquals("No Internet Connection! Press again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }

    /** Records what the page's upload callback receives. */
    private static class Callback<T> implements ValueCallback<T> {
        /**
         * Each delivery is appended, null included, so values.get(i) is the i-th answer the page
         * got.
         */
        final List<T> values = new ArrayList<>();

        @Override
        public void onReceiveValue(T value) {
            values.add(value);
        }
    }

    /**
     * The device's media store, which Robolectric lacks: it gives each file that is scanned a
     * content Uri, and answers a query for that Uri with the file's path.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        final List<String> paths = new ArrayList<>();

        @Override
        public Bundle call(String method, String path, Bundle extras) {
            paths.add(path);
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + paths.size()));
            return out;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            // The Uri's last segment minus one indexes the recorded paths, so file/1 reads
            // paths.get(0); a number with no recorded path throws IndexOutOfBoundsException.
            cursor.addRow(new Object[]{paths.get(Integer.parseInt(uri.getLastPathSegment()) - 1)});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The next chooser the screen started, past the permission requests; null when none. */
    private static Intent nextChooser(MainActivity screen) {
        IntentForResult started;
        // Every started-for-result entry before the chooser is consumed and dropped, so a second
        // call looks only at later starts.
        while ((started = shadowOf(screen).getNextStartedActivityForResult()) != null) {
            if (Intent.ACTION_CHOOSER.equals(started.intent.getAction())) {
                return started.intent;
            }
        }
        return null;
    }

    @Test
    public void uploadAsksPermissionsThenHandsPickedOrCapturedFileToPage() {
        // Registered under MediaStore.AUTHORITY, this provider answers the app's content-resolver
        // calls meant for the media store.
        MediaStoreStandIn media = Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        MainActivity screen = portal(new Intent());
        WebChromeClient chrome = shadowOf(screen.home).getWebChromeClient();
        Callback<Uri[]> page = new Callback<>();

        // Without CAMERA, the chooser declines with false and requests that permission first.
        assertFalse(chrome.onShowFileChooser(screen.home, page, null));
        assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        // With CAMERA granted, the next try requests storage and still starts no chooser.
        shadowOf(Host.app()).grantPermissions(Manifest.permission.CAMERA);
        assertFalse(chrome.onShowFileChooser(screen.home, page, null));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(nextChooser(screen));
        shadowOf(Host.app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Only when both permissions are granted does it take the callback and start a chooser.
        assertTrue(chrome.onShowFileChooser(screen.home, page, null));
        Uri picked = Uri.fromFile(new File("/sdcard/Pictures/essay.jpg"));
        shadowOf(screen).receiveResult(nextChooser(screen), Activity.RESULT_OK, new Intent().setData(picked));
        // A picked file Uri reaches the page unchanged.
        assertEquals(picked, page.values.get(0)[0]);

        // a gallery pick comes back as the media store's content Uri
        chrome.onShowFileChooser(screen.home, page, null);
        shadowOf(screen).receiveResult(nextChooser(screen), Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://media/external/file/1")));
        // The content Uri is resolved through the provider's query to the first recorded path,
        // then handed to the page as a file Uri.
        assertEquals(Uri.fromFile(new File(media.paths.get(0))), page.values.get(1)[0]);

        chrome.onShowFileChooser(screen.home, page, null);
        shadowOf(screen).receiveResult(nextChooser(screen), Activity.RESULT_CANCELED, null);
        // A cancelled pick answers the page with null.
        assertNull(page.values.get(2));

        // the older form: a photo taken with the camera comes back with no data
        Callback<Uri> older = new Callback<>();
        chrome.openFileChooser(older, "image/*", "");
        // With no data in the result, the older single-Uri callback gets the file the camera was
        // to write: a file Uri under CampusMedia named IMG_ followed by digits and .jpg.
        shadowOf(screen).receiveResult(nextChooser(screen), Activity.RESULT_OK, null);
        Uri photo = older.values.get(0);
        assertEquals("file", photo.getScheme());
        assertTrue(photo.getPath().matches(".*/CampusMedia/IMG_\\d+\\.jpg"));
    }

    @Test
    public void downloadIsQueuedUnderLastUrlSegment() {
        MainActivity screen = portal(new Intent());

        // The listener is called directly with a URL and a length of 1024 bytes.
        shadowOf(screen.home).getDownloadListener().onDownloadStart(server + "/files/report.pdf",
                "agent", "", "application/pdf", 1024);

        DownloadManager dm = (DownloadManager) Host.app().getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        DownloadManager.Request request = shadowOf(dm).getRequest(0);
        assertEquals(server + "/files/report.pdf", shadowOf(request).getUri().toString());
        // The file is saved in Download under the URL's last segment, report.pdf, and the toast
        // names it.
        assertTrue(shadowOf(request).getDestination().getPath().endsWith("/Download/report.pdf"));
        assertEquals("Downloading File : report.pdf", ShadowToast.getTextOfLatestToast());
    }
}
