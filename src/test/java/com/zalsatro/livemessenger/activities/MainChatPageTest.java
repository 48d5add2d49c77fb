/*
 * Tests the chat screen as a user meets it: launch, the greeting, sending, typing dots, the
 * scripted replies with their emoji, going offline, scrolling and the interval ad. The static
 * helpers are shared with CallPageTest. Except for the interval ad, all timing goes through idle()
 * on Robolectric's paused main looper, so delays are exact and cost no real time. That test polls
 * in real time because the ad is driven from the chat's own thread.
 */
package com.zalsatro.livemessenger.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;
import com.zalsatro.livemessenger.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainChatPageTest {

    /**
     * Matches a time at the start, such as 9:05 or 12:30 PM; the trailing .* lets anything follow
     * the minutes.
     */
    static final String TIME = "\\d{1,2}:\\d{2}.*";

    /** Starts the chat as the launcher does: from the manifest's launch intent. */
    static ActivityController<MainChatPage> launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails every test here early if the manifest's launcher stops being MainChatPage.
        assertEquals(MainChatPage.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainChatPage.class, intent).setup();
    }

    static void send(MainChatPage chat, String text) {
        chat.messageInput.setText(text);
        // The click listener reads the input at click time, so the text has to be set first.
        chat.sendButton.performClick();
    }

    static void idle(long millis) {
        // Advances the looper clock by millis and runs each task due by then. For example,
        // idle(1000) then idle(600) reaches everything posted within 1600 ms.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    static TableRow lastRow(MainChatPage chat) {
        // With no rows, getChildAt(-1) gives null, and a later text() call then throws.
        return (TableRow) chat.msgContainer.getChildAt(chat.msgContainer.getChildCount() - 1);
    }

    static String text(TableRow row, int index) {
        // Index 0 is the message text and index 1 its time, the layout every chat row has in these
        // asserts.
        return ((TextView) row.getChildAt(index)).getText().toString();
    }

    static String[] script(MainChatPage chat) {
        // Entry 0 is the greeting; entry n is the reply to the n-th message sent.
        return chat.getResources().getStringArray(R.array.system_message_array);
    }

    @Test
    public void openingShowsOnlineAndTheGreetingAtOnce() {
        MainChatPage chat = launch().get();

        assertEquals("online", chat.onlineStatus.getText().toString());
        // The greeting is there without any idle, so it is added during setup().
        assertEquals(1, chat.msgContainer.getChildCount());
        assertEquals(script(chat)[0], text(lastRow(chat), 0));
        assertTrue(text(lastRow(chat), 1).matches(TIME));
    }

    @Test
    public void sendAddsUserRowThenTypingDotsThenTheNextReply() {
        MainChatPage chat = launch().get();
        send(chat, "Hello");

        TableRow userRow = lastRow(chat);
        assertEquals("Hello", text(userRow, 0));
        assertTrue(text(userRow, 1).matches(TIME));
        assertEquals("", chat.messageInput.getText().toString());
        assertEquals(2, chat.msgContainer.getChildCount());

        idle(1000);
        assertEquals(chat.getString(R.string.user_typing), chat.onlineStatus.getText().toString());
        TableRow reply = lastRow(chat);
        // The dots row sits at the end while the contact types.
        assertTrue(reply.getChildAt(0) instanceof Typer);
        idle(600);
        // Only checks for 1 to 15 dots, since how many have appeared depends on when the animation
        // started.
        assertTrue(text(reply, 0).matches("\\.{1,15}"));

        idle(3000);
        assertEquals("online", chat.onlineStatus.getText().toString());
        // Three rows (greeting, user, reply): the dots row is gone once the reply lands.
        assertEquals(3, chat.msgContainer.getChildCount());
        assertEquals(script(chat)[1] + new String(Character.toChars(0x1F603)), text(lastRow(chat), 0));
        assertTrue(text(lastRow(chat), 1).matches(TIME));
    }

    @Test
    public void emptySendSetsTheErrorAddsNothingAndTypingClearsIt() {
        MainChatPage chat = launch().get();
        send(chat, "");

        assertEquals("Please type your message", chat.messageInput.getError().toString());
        // 5000 ms, longer than a full reply cycle, shows that an empty send starts no reply.
        idle(5000);
        assertEquals(1, chat.msgContainer.getChildCount());
        assertEquals("online", chat.onlineStatus.getText().toString());

        chat.messageInput.setText("h");
        // Typing clears the error, so the input watches its own text changes.
        assertNull(chat.messageInput.getError());
    }

    @Test
    public void scriptRunsInOrderWithItsEmojiThenGoesOffline() {
        // Indexed by message count; 0 means the reply has no emoji. For example, count 3 expects
        // script[3] alone, and count 5 expects script[5] plus one code point.
        int[] emoji = new int[19];
        emoji[1] = emoji[7] = emoji[15] = emoji[17] = emoji[18] = 0x1F603;
        emoji[2] = emoji[13] = 0x1F60B;
        emoji[4] = emoji[9] = 0x1F60A;
        emoji[5] = 0x1F632;
        emoji[11] = 0x1F60F;
        MainChatPage chat = launch().get();
        String[] script = script(chat);

        for (int count = 1; count <= 18; count++) {
            send(chat, "message " + count);
            idle(5000);
            String expected = script[count] + (emoji[count] == 0 ? "" : new String(Character.toChars(emoji[count])));
            assertEquals(expected, text(lastRow(chat), 0));
            // The status turns offline right after the 18th reply, not on a later send.
            assertEquals(count == 18 ? "offline" : "online", chat.onlineStatus.getText().toString());
        }

        int rows = chat.msgContainer.getChildCount();
        send(chat, "one more");
        idle(4000);
        assertEquals("", chat.messageInput.getText().toString());
        // Once offline, a send still clears the input but adds no row, not even the user's own.
        assertEquals(rows, chat.msgContainer.getChildCount());
        assertEquals("offline", chat.onlineStatus.getText().toString());
    }

    @Test
    public void newRowsAndAnOpeningKeyboardScrollToTheBottom() {
        MainChatPage chat = launch().get();
        // The host draws no frames, which a smooth scroll needs to move on: let fullScroll jump.
        chat.scrollV.setSmoothScrollingEnabled(false);
        for (int count = 1; count <= 8; count++) {
            send(chat, "message " + count);
            idle(5000);
        }
        // Content height minus viewport height is the largest scroll. For example, 2400 - 1800
        // gives 600; it has to be positive, or a scroll of 0 would pass trivially.
        int bottom = chat.msgContainer.getHeight() - chat.scrollV.getHeight();
        assertTrue(bottom > 0);
        assertEquals(bottom, chat.scrollV.getScrollY());

        // A layout with the keyboard closed leaves the scroll where it is.
        chat.scrollV.scrollTo(0, 0);
        // A new layout with the size unchanged.
        chat.rootView.requestLayout();
        idle(500);
        assertEquals(0, chat.scrollV.getScrollY());

        // The soft keyboard takes the window's lower part: the root layout shrinks by more than 100 px.
        ViewGroup.LayoutParams params = chat.rootView.getLayoutParams();
        params.height = chat.rootView.getHeight() - 200;
        // The root's new height only takes effect on the next layout pass, which the idle below
        // runs.
        chat.rootView.setLayoutParams(params);
        idle(500);
        // The bottom is computed again because the scroll view shrank with the root.
        assertEquals(chat.msgContainer.getHeight() - chat.scrollV.getHeight(), chat.scrollV.getScrollY());
    }

    @Test
    public void intervalAdShowsEveryMinuteOnlyWhileTheChatIsInFrontAndStopsWithIt() throws Exception {
        ActivityController<MainChatPage> behind = launch();
        // The paused chat is still alive with its own thread, but it is not in front.
        behind.pause();
        MainChatPage front = launch().get();
        InterstitialAd frontAd = interstitial(front);
        InterstitialAd behindAd = interstitial(behind.get());

        // The interval thread waits in real time, which looper idling can't speed up. The loop
        // therefore polls every 200 ms for up to 70 s, running whatever the thread posted to the
        // main looper.
        long end = System.currentTimeMillis() + 70_000;
        while (frontAd.isLoaded() && System.currentTimeMillis() < end) {
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();
        }
        assertFalse("the chat in front shows its interstitial within a minute", frontAd.isLoaded());
        // The paused chat's ad is never shown.
        assertTrue(behindAd.isLoaded());

        behind.stop().destroy();
        // join waits at most one second, so a thread that doesn't stop fails the assert instead of
        // hanging the test.
        behind.get().intervalThread.join(1000);
        assertFalse("the interval thread ends with its chat", behind.get().intervalThread.isAlive());
    }

    static InterstitialAd interstitial(MainChatPage chat) throws Exception {
        // The field is private and read by reflection; renaming it makes this throw
        // NoSuchFieldException.
        Field field = MainChatPage.class.getDeclaredField("mInterstitialAd");
        field.setAccessible(true);
        return (InterstitialAd) field.get(chat);
    }
}
