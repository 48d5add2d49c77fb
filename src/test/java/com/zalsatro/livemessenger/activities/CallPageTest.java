/*
 * Checks the hand-off between the chat and its call screen. call() clicks the phone button and
 * collects the intent, callPage() turns it into a running CallPage, and returnFromCall() plays the
 * chat's stop and restart. Time moves only through idle() on Robolectric's paused main looper, so
 * every delay is exact. Launching, sending and reading rows come from MainChatPageTest, and the
 * @Before hook lets the shadow player prepare the tones.
 */
package com.zalsatro.livemessenger.activities;

import static com.zalsatro.livemessenger.activities.MainChatPageTest.idle;
import static com.zalsatro.livemessenger.activities.MainChatPageTest.interstitial;
import static com.zalsatro.livemessenger.activities.MainChatPageTest.lastRow;
import static com.zalsatro.livemessenger.activities.MainChatPageTest.launch;
import static com.zalsatro.livemessenger.activities.MainChatPageTest.send;
import static com.zalsatro.livemessenger.activities.MainChatPageTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;

import com.zalsatro.livemessenger.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class CallPageTest {

    /**
     * The reply the chat adds after a call. toChars turns the code point, which lies above 0xFFFF,
     * into a surrogate pair.
     */
    static final String CALL_END_REPLY =
            "I am really sorry i cant talk rightnow.I will call you later when i will be free. "
                    + new String(Character.toChars(0x1F616));

    @Before
    public void hostDecodesTheTones() {
        // Every data source gets a 60 000 ms duration and no preparation delay; without media info
        // for a source, the shadow player cannot prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    }

    /** Presses the phone button and returns the intent the chat sent, once the wait it takes is over. */
    static Intent call(MainChatPage chat, long wait) {
        chat.phoneButton.performClick();
        idle(wait);
        // Null when no activity was started yet. Each intent is handed out once, so a later call
        // won't see it again.
        return shadowOf(chat).getNextStartedActivity();
    }

    static ActivityController<CallPage> callPage(MainChatPage chat) {
        // 2100 ms is past the two seconds the button waits when no reply is pending, so the intent
        // is already there.
        Intent intent = call(chat, 2100);
        assertEquals(CallPage.class.getName(), intent.getComponent().getClassName());
        // Robolectric doesn't open the started activity by itself, so the test builds the CallPage
        // from the same intent and takes it to resumed.
        return Robolectric.buildActivity(CallPage.class, intent).setup();
    }

    /** The system stops the chat while the call screen is in front, then brings it back. */
    static void returnFromCall(ActivityController<MainChatPage> chat) {
        // The order matters: the chat's restart and resume hooks only run after it was paused and
        // stopped.
        chat.pause().stop();
        chat.restart().resume();
    }

    @Test
    public void phoneOpensTheCallAfterTwoSecondsOrAtOnceWhenAReplyIsPending() throws Exception {
        ActivityController<MainChatPage> controller = launch();
        MainChatPage chat = controller.get();
        // At 1900 ms nothing has started and the interstitial is still unused; 200 ms more brings
        // the total to 2100, past the two seconds.
        assertNull(call(chat, 1900));
        assertTrue(interstitial(chat).isLoaded());
        assertEquals(CallPage.class.getName(), call(chat, 200).getComponent().getClassName());
        // show() spends the ad, so isLoaded turning false proves the interstitial came before the
        // call screen.
        assertFalse("the interstitial was shown first", interstitial(chat).isLoaded());
        returnFromCall(controller);

        send(chat, "Hello");
        idle(1000);
        // One second after sending, the reply is under way, with typing dots shown.
        assertTrue(chat.replyPending);
        // With a reply pending, the call opens after a wait of 0 and the pending reply is dropped.
        assertEquals(CallPage.class.getName(), call(chat, 0).getComponent().getClassName());
        assertFalse(chat.replyPending);
    }

    @Test
    public void callRingsTurnsBusyAfterEightSecondsAndClosesFiveSecondsLater() {
        CallPage call = callPage(launch().get()).get();
        MediaPlayer ringing = call.mediaPlayer;
        assertEquals(R.raw.ringingphone, shadowOf(ringing).getSourceResId());
        assertTrue(ringing.isPlaying());
        assertTrue(ringing.isLooping());

        // At 8000 ms the ringing player has been released and mediaPlayer now holds a new player
        // for the busy tone.
        idle(8000);
        assertEquals("User Busy", call.callingText.getText().toString());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing).getState());
        assertEquals(R.raw.busysignal, shadowOf(call.mediaPlayer).getSourceResId());
        assertTrue(call.mediaPlayer.isPlaying());
        assertFalse(call.isFinishing());

        // 8000 + 5000 = 13 000 ms from the start of the call, the point where the screen closes.
        idle(5000);
        assertTrue(call.isFinishing());
    }

    @Test
    public void noToneStartsOnceTheCallScreenIsDestroyed() {
        ActivityController<CallPage> controller = callPage(launch().get());
        CallPage call = controller.get();
        MediaPlayer ringing = call.mediaPlayer;
        // destroy() releases the ringing player at once.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringing).getState());

        // 13 000 ms passes both the 8 s busy point and the 13 s close point, and mediaPlayer must
        // still be null afterwards.
        idle(13000);
        assertNull("no busy tone is made once the screen is gone", call.mediaPlayer);
    }

    @Test
    public void endCallClosesTheScreenWhenTheShownInterstitialCloses() {
        CallPage call = callPage(launch().get()).get();
        // The click shows the interstitial, and the screen waits for its close callback instead of
        // finishing at once.
        call.endCallButton.performClick();
        assertFalse(call.isFinishing());

        // Runs the onAdClosed the interstitial posted to the main looper, and only then does the
        // screen finish.
        ShadowLooper.idleMainLooper();
        assertTrue(call.isFinishing());
    }

    @Test
    public void backFromACallTheContactAnswersOnceWithTypingDots() {
        ActivityController<MainChatPage> controller = launch();
        MainChatPage chat = controller.get();
        send(chat, "Hello");
        // 5000 ms lets the reply to Hello finish: dots at 1000 ms and the reply about 3000 ms
        // after them.
        idle(5000);
        callPage(chat);
        // Rows are counted before the return, so the next asserts measure only what coming back
        // adds.
        int rows = chat.msgContainer.getChildCount();

        returnFromCall(controller);
        idle(1000);
        assertEquals(chat.getString(R.string.user_typing), chat.onlineStatus.getText().toString());
        // 1000 + 3500 ms follows the same cadence as a scripted reply: typing status first, then
        // one new row.
        idle(3500);
        assertEquals(rows + 1, chat.msgContainer.getChildCount());
        assertEquals(CALL_END_REPLY, text(lastRow(chat), 0));
        assertTrue(text(lastRow(chat), 1).matches(MainChatPageTest.TIME));
        assertEquals("online", chat.onlineStatus.getText().toString());

        // A second return without a new call in between adds no row.
        returnFromCall(controller);
        idle(5000);
        assertEquals(rows + 1, chat.msgContainer.getChildCount());
    }

    @Test
    public void callEndReplyWaitsForAFirstMessageAndEndsOfflineAtTheScriptsEnd() {
        ActivityController<MainChatPage> controller = launch();
        MainChatPage chat = controller.get();
        callPage(chat);
        returnFromCall(controller);
        idle(5000);
        // With no message sent yet, coming back from a call adds nothing to the greeting row.
        assertEquals(1, chat.msgContainer.getChildCount());

        // Eighteen messages use up the script, which leaves the contact offline.
        for (int count = 1; count <= 18; count++) {
            send(chat, "message " + count);
            idle(5000);
        }
        callPage(chat);
        returnFromCall(controller);
        idle(5000);
        // The call-end reply still arrives once the script is over, and the status stays offline.
        assertEquals(CALL_END_REPLY, text(lastRow(chat), 0));
        assertEquals("offline", chat.onlineStatus.getText().toString());
    }
}
