/*
 * Checks the app's start and its bundled pages. It covers a launch with no stored account, moves
 * between sign-in pages through Login's JavaScript bridge, and that each Android.xxx(...) call in
 * the HTML assets names an annotated bridge method. It also covers saving a server address from
 * the Prelogin menu and the notification receiver's log line. Screens are reached through
 * Host.launch() and Host.follow(), and loaded pages are read back with Host.url().
 */
package com.oa.system.USST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.webkit.JavascriptInterface;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLog;

/** The start, the sign-in pages, the server settings, the broadcast log. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends WithSchoolServer {

    /**
     * Prefix of pages loaded from the app's assets folder.
     */
    private static final String ASSET = "file:///android_asset/";

    @Test
    public void startWithNoAccountClearsTablesAndOpensLoginOnSchoolTypePage() {
        // Rows added before the launch, so the checks below show the start emptied the message,
        // group-chat and account tables.
        DataHandler handler = new DataHandler(Host.app()).open();
        handler.insertMessage("5001", "Prof. Reyes", "Hi", "2026-12-01", "0");
        handler.insertGroupMsg("9001");
        handler.close();

        Activity screen = Host.launch();

        assertTrue(screen instanceof Login);
        assertEquals(ASSET + "selectschooltype.html", Host.url(screen));
        handler = new DataHandler(Host.app()).open();
        assertEquals(0, handler.returnSingleMessage(5001).getCount());
        assertEquals(0, handler.returnSingleGroupChatMsg("9001").getCount());
        assertEquals(0, handler.returnUserAccount().getCount());
        handler.close();
    }

    @Test
    public void bridgeMovesBetweenSignInPagesAndBack() {
        Login login = (Login) Host.launch();
        final WebAppInterface bridge = (WebAppInterface) shadowOf(login.webbg).getJavascriptInterface("Android");

        // LinkedHashMap keeps insertion order, so the moves run in sequence and each back move
        // starts from the page the previous move left open, e.g. CollegeBack from
        // college-student-login.html returns to college-login.html.
        Map<Runnable, String> moves = new LinkedHashMap<>();
        moves.put(bridge::showCollegeLogin, "college-login.html");
        moves.put(bridge::showCollegeStudentLogin, "college-student-login.html");
        moves.put(bridge::CollegeBack, "college-login.html");
        moves.put(bridge::showCollegeEmployeeLogin, "college-teacher-login.html");
        moves.put(bridge::showCollegeParentLogin, "college-parent-login.html");
        moves.put(bridge::backToSchoolCategory, "selectschooltype.html");
        moves.put(bridge::showSeniorHighLogin, "sh-login.html");
        moves.put(bridge::showSHStudentLogin, "sh-student-login.html");
        moves.put(bridge::SHBack, "sh-login.html");
        moves.put(bridge::showSHEmployeeLogin, "sh-teacher-login.html");
        moves.put(bridge::showSHParentLogin, "sh-parent-login.html");
        for (Map.Entry<Runnable, String> move : moves.entrySet()) {
            move.getKey().run();
            // Runs whatever the bridge call queued on the main looper before the URL is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(ASSET + move.getValue(), Host.url(login));
        }
    }

    /** Every bridge call in the bundled pages names a method that the bridge hands to pages. */
    @Test
    public void pagesCallOnlyBridgeMethods() throws Exception {
        // Captures the method name in calls such as Android.showCollegeLogin(.
        Pattern call = Pattern.compile("Android\\.(\\w+)\\(");
        int calls = 0;
        // list("") gives the names at the root of the assets; entries that are not HTML are
        // skipped.
        for (String page : Host.app().getAssets().list("")) {
            if (!page.endsWith(".html")) {
                continue;
            }
            try (InputStream in = Host.app().getAssets().open(page)) {
                // The \A delimiter makes next() return the whole stream as one token.
                Matcher m = call.matcher(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
                while (m.find()) {
                    calls++;
                    // Form submits take a username and password: studentSHLogin ends in Login and
                    // does not start with show, so it is looked up with two String parameters,
                    // while showSHStudentLogin is looked up with none.
                    boolean twoArgs = m.group(1).endsWith("Login") && !m.group(1).startsWith("show");
                    Class<?>[] args = twoArgs ? new Class<?>[]{String.class, String.class} : new Class<?>[0];
                    // getMethod throws when no public method has that name and parameter list, and
                    // getAnnotation gives null when the method lacks @JavascriptInterface; either
                    // way the test fails.
                    assertNotNull(page + " " + m.group(1), WebAppInterface.class.getMethod(m.group(1), args)
                            .getAnnotation(JavascriptInterface.class));
                }
            }
        }
        // Pins the total number of calls across all pages, so adding or removing a call anywhere
        // fails the test until this number changes.
        assertEquals(22, calls);
    }

    @Test
    public void settingsOpenFromPreloginMenuAndSavedAddressIsUsed() throws Exception {
        // With an account stored and nothing answering at the saved address, the launch reaches
        // Prelogin showing the error page.
        String down = down();
        Host.saveAddress(down);
        Host.storeAccount("101", "ana", "Ana Cruz", "1", "1");
        Activity prelogin = Host.launch();
        assertEquals(ASSET + "error.html", Host.url(prelogin));

        // The menu as the action bar gets it, and its settings item as a tap selects it.
        Menu menu = new RoboMenu(prelogin);
        prelogin.onCreateOptionsMenu(menu);
        assertTrue(prelogin.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
        Intent toSettings = Host.follow();
        // Builds the settings screen from the intent the menu item started; setup() takes it
        // through create, start and resume.
        IPSettings settings = Robolectric.buildActivity(IPSettings.class, toSettings).setup().get();
        assertEquals(down, settings.collegeip.getText().toString());

        settings.collegeip.setText(server);
        settings.findViewById(R.id.save).performClick();
        Activity screen = Host.run(Host.follow());
        assertTrue(screen instanceof MainActivity);
        assertEquals(server + "/mobile/index", Host.url(screen));
        DataHandler handler = new DataHandler(Host.app()).open();
        // saveAddress filled both rows with the down address; saving the college field replaced
        // only row 1, so row 2 still holds down.
        assertEquals(server, handler.returnSingleIP(1).getString(0));
        assertEquals(down, handler.returnSingleIP(2).getString(0));
        handler.close();
    }

    @Test
    public void notificationReceiverIsRegisteredAndLogsBroadcasts() {
        // The intent names NotificationReceiver by class, and idling the main looper delivers it
        // before the log is read.
        Host.app().sendBroadcast(new Intent().setClass(Host.app(), NotificationReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(ShadowLog.getLogsForTag("Dev").stream().anyMatch(log -> log.msg.equals("Received")));
    }
}
