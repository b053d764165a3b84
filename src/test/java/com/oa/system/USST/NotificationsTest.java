package com.oa.system.USST;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** The polling alarm, MyReceiver and one pass of MyAlarmService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends WithSchoolServer {

    private static NotificationManager notifications() {
        return (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Starts the service as the system does for MyReceiver, and waits up to wait ms for its pass. */
    private static MyAlarmService pass(Intent start, long wait) throws InterruptedException {
        MyAlarmService service = Robolectric.buildService(MyAlarmService.class, start).create().startCommand(0, 1).get();
        for (long waited = 0; waited < wait && !shadowOf(service).isStoppedBySelf(); waited += 20) {
            Thread.sleep(20);
        }
        return service;
    }

    private static MyAlarmService pass() throws InterruptedException {
        return pass(new Intent(Host.app(), MyAlarmService.class), 20000);
    }

    /** Each posted notification by its id: title | text | the extras of the screen it opens. */
    private static Map<Integer, String> posted() {
        Map<Integer, String> posted = new TreeMap<>();
        for (StatusBarNotification status : notifications().getActiveNotifications()) {
            Notification n = status.getNotification();
            Intent[] opens = shadowOf(n.contentIntent).getSavedIntents();
            Bundle extras = opens[opens.length - 1].getExtras();
            posted.put(status.getId(), n.extras.getString(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " | "
                    + opens[opens.length - 1].getComponent().getShortClassName() + new TreeSet<>(extras.keySet())
                    + extras.getString("THREADID", "") + extras.getString("GROUPID", "") + extras.getString("gid", ""));
        }
        return posted;
    }

    @Test
    public void alarmReachesMyReceiverWhichStartsThePass() {
        Host.saveAddress(server);
        Host.storeAccount("102", "leo", "Leo Santos", "1", "1");
        Host.launch();
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();

        shadowOf(alarms).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();

        Intent started = shadowOf(Host.app()).getNextStartedService();
        assertEquals(MyAlarmService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void passNotifiesNewThreadsAndChatsOnceAndNewsAndClassesUntilSeen() throws Exception {
        Host.saveAddress(server);
        Host.storeAccount("101", "ana", "Ana Cruz", "1", "1");

        assertTrue(shadowOf(pass()).isStoppedBySelf());

        // each kind keeps its own ids: the news-feed count 12 and the class 12 are two notifications
        Map<Integer, String> expected = new TreeMap<>();
        expected.put(1042, "Prof. Reyes sent you new messages | Deadline is Friday. | .MainActivity[THREADID]1042");
        expected.put(1043, "Registrar sent you a new message | Your enrolment is confirmed. | .MainActivity[THREADID]1043");
        expected.put(2007, "Physics Club | Carla : See you there | .MainActivity[GROUPID]2007");
        expected.put(3012, "School Portal | New post updates in your news feed | .MainActivity[NEWSFEED]");
        expected.put(4012, "Algebra | You've got 2 post updates in your class | .MainActivity[CLASSID, gcode, gid]12");
        expected.put(4015, "Biology | You've got new post update in your class | .MainActivity[CLASSID, gcode, gid]15");
        assertEquals(expected, posted());

        // again: the messages are stored, so only the news feed and the classes come back
        notifications().cancelAll();
        pass();
        assertEquals("[3012, 4012, 4015]", posted().keySet().toString());

        // once the server counts the posts seen, a pass posts nothing
        ask("/mobile/json/JSONData/insertunseenpost/101/1");
        ask("/callbacks/elearning_ajax/ProfileCallback/updateclassstatusmobile/101/1/12/ALG12");
        ask("/callbacks/elearning_ajax/ProfileCallback/updateclassstatusmobile/101/1/15/BIO15");
        notifications().cancelAll();
        pass();
        assertEquals(0, posted().size());
    }

    @Test
    public void passDoesNothingWithoutAccountOrAddress() throws Exception {
        Host.saveAddress(server);
        // no pass runs: the service never gets to stop itself
        assertFalse(shadowOf(pass(new Intent(Host.app(), MyAlarmService.class), 500)).isStoppedBySelf());

        // with no address the pass asks nothing and ends
        Host.saveAddress(""); // the settings saved with empty fields
        Host.storeAccount("101", "ana", "Ana Cruz", "1", "1");
        assertTrue(shadowOf(pass()).isStoppedBySelf());
        assertEquals(0, posted().size());
    }
}
