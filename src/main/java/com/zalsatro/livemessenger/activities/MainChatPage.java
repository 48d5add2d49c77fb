/*
 * Runs a scripted chat. Each message the user sends is added as a row, then a reply from the
 * system_message_array resource, indexed by the running message count, appears after a typing
 * animation. The phone button opens CallPage, and when the activity restarts after a call, a fixed
 * apology reply is added. Interstitials are shown around the call and every 60 s from a background
 * thread that posts to the main-thread handler. Fields carry the shared state: messageCount picks
 * the reply and decides when the contact goes offline, replyPending picks the call delay, and
 * isResumed and returnedFromCall follow the lifecycle.
 */
package com.zalsatro.livemessenger.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.zalsatro.livemessenger.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class MainChatPage extends AppCompatActivity {


    /**
     * Set by findViewById inside systemGeneratorMessage and systemCallEndMessage, not in onCreate
     * directly; sendUserMessage depends on one of those having run first.
     */
    public LinearLayout msgContainer;
    ImageButton phoneButton;
    Context context;
    EditText messageInput;
    TextView onlineStatus;
    /**
     * Static, so it is shared by every instance of this activity; onCreate resets it to 0. It
     * counts accepted sends and is also the index of the next scripted reply.
     */
    static int messageCount;
    ImageView sendButton;
    public ScrollView scrollV;
    /**
     * Sends are shown only while messageCount stays below this value. With 19, at most 18 user
     * messages appear and replies use indices 0 to 18, so the string array needs at least 19
     * entries.
     */
    static int messageLimit;
    RelativeLayout rootView;
    String[] systemMessages;
    ArrayList<String> systemMessageList ;
    private InterstitialAd mInterstitialAd;
    AdRequest adRequest;
    Thread intervalThread;
    /**
     * Written in onCreate, onPause, onResume and onDestroy, and read only inside runnables posted
     * to the main handler, so every access happens on the main thread.
     */
    boolean isResumed;
    /**
     * Set true when a reply starts its typing animation; only the phone button clears it.
     */
    boolean replyPending=false;
    /**
     * Set when CallPage is started and consumed by onRestart, so the apology is added once per
     * call.
     */
    boolean returnedFromCall;
    Handler handler = new Handler();

    /**
     * Character.toChars turns a code point into UTF-16 chars; the values passed in this class are
     * above 0xFFFF, so each yields a surrogate pair of two chars.
     */
    public String getEmojiByUnicode(int unicode){
        return new String(Character.toChars(unicode));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        context =this;
        messageCount=0;
        systemMessages = getResources().getStringArray(R.array.system_message_array);
        messageLimit=19;
        isResumed=true;
        // Copying the array into a list gives index access by messageCount; get throws
        // IndexOutOfBoundsException if the array is shorter than the highest index used.
        systemMessageList  = new ArrayList<String>(Arrays.asList(systemMessages));
        //Ads
         adRequest = new AdRequest.Builder().build();
        // prepare the ad
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_interval));
        mInterstitialAd.loadAd(adRequest);


         rootView= findViewById(R.id.layout_rootView);
         messageInput = findViewById(R.id.eidtText_type_message);
         sendButton = findViewById(R.id.imageView_send);
         onlineStatus = findViewById(R.id.textView_online_typing);


        // With messageCount at 0 this shows reply 0 at once, without the typing delay, and it also
        // sets msgContainer before any send can use it.
        systemGeneratorMessage();

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a zero-length text is rejected; a text made of spaces passes.
                if(messageInput.getText().toString().length()<1){
                    messageInput.setError("Please type your message");
                }
                else {

                    // The count rises before the limit test, even for dropped sends. Example: the
                    // 18th send gives 18 < 19, so it is shown and reply 18 follows; the 19th gives
                    // 19, so the input is only cleared.
                    messageCount++;
                    if(messageCount<messageLimit) {
                        sendUserMessage(messageInput.getText().toString());
                        // Runs after the increment, so the reply index equals the number of
                        // accepted sends.
                        systemGeneratorMessage();
                        messageInput.setText("");
                    }
                    else {
                        messageInput.setText("");
                    }
                }
            }
        });

        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){

            @Override
            public void onGlobalLayout() {

                // getRootView is the window's top view, so a height gap means something else holds
                // part of the window, which is treated as the keyboard. For example, 1920 minus
                // 1200 px gives 720, which is over 100, so the list is scrolled to the end.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                if (heightDiff > 100) {
                    Log.e("MyActivity", "keyboard opened");
                    scrollDown();
                } else {
                    Log.e("MyActivity", "keyboard closed");
                }
            }});
        messageInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Clears the empty-input error as soon as the text changes.
                messageInput.setError(null);
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                }
        });

        phoneButton= findViewById(R.id.image_button_phone);
        phoneButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // replyPending becomes true once a reply starts typing. In that case the call opens
                // without the 2 s wait and the flag is reset. Otherwise there is a 2 s delay
                // first.
                if(!replyPending) {
                    replyPending=false;


                    // Delay before showing the interstitial and opening the call screen
                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                    // The listener is attached before showInterstitial, so closing the ad starts
                    // CallPage. With no loaded ad, CallPage starts at once and showInterstitial
                    // only requests a load.
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                Intent showCallIntent = new Intent(context, CallPage.class);
                                startActivity(showCallIntent);
                                // Set in onAdClosed instead of the click handler, so the flag
                                // follows the actual start of CallPage.
                                returnedFromCall=true;

                            }
                        });
                    }
                    else {Intent showCallIntent = new Intent(context, CallPage.class);
                        startActivity(showCallIntent); returnedFromCall=true;}
                    showInterstitial();
                    }},2000);
                }
                else{
                    replyPending=false;
                    // Same ad and call sequence as the delayed branch, run without waiting.
                    if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                        mInterstitialAd.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                Intent showCallIntent = new Intent(context, CallPage.class);
                                startActivity(showCallIntent);
                                returnedFromCall=true;

                            }
                        });
                    }
                    else{ Intent showCallIntent = new Intent(context, CallPage.class);
                    startActivity(showCallIntent); returnedFromCall=true;}
                    showInterstitial();
                }
        }
        });
        //Part to start showing interval ads
        showafterSomeInterval();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        isResumed=false;
        // Interruption makes the sleeping background thread return; isResumed was cleared first,
        // so any tick already posted shows no ad.
        intervalThread.interrupt();
    }
    @Override
    public void onPause(){
        super.onPause();
        isResumed=false;
    }
    @Override
    protected void onRestart(){
        super.onRestart();
        // onRestart follows a stop, as when CallPage covered this screen and then finished.
        // Clearing the flag keeps a later restart from adding another apology.
        if(returnedFromCall){systemCallEndMessage();returnedFromCall=false;}
    }
    @Override
    public void onResume(){
        super.onResume();
        isResumed=true;
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Requests a fresh interstitial each time the screen is stopped, for example when CallPage
        // covers it.
        mInterstitialAd.loadAd(adRequest);
    }
    public void scrollDown(){
        // The 100 ms post lets a just-added row be laid out first, so fullScroll reaches the new
        // bottom.
        scrollV = findViewById(R.id.scrollV);
        scrollV.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollV.fullScroll(ScrollView.FOCUS_DOWN);
            }
        }, 100L);
    }


    //User message sending

    public void sendUserMessage(String userMsg){

        // The short time format follows the device locale.
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        TableRow userRow;
        TextView userMsgDisplay;
        TextView userTime;

        // Inflating with the parent but attachToRoot false gives the views the parent's layout
        // params without adding them. They are then added explicitly, text at index 0 and time at
        // index 1.
        userRow = (TableRow)getLayoutInflater().inflate(R.layout.user_msg_row, msgContainer, false);
        userMsgDisplay = (TextView)getLayoutInflater().inflate(R.layout.user_msg_txt, userRow, false);
        userTime = (TextView)getLayoutInflater().inflate(R.layout.user_msg_time, userRow, false);

        userMsgDisplay.setText(userMsg);
        userTime.setText(time);
        userRow.addView(userMsgDisplay, 0);
        userRow.addView(userTime, 1);
        msgContainer.addView(userRow);
        scrollDown();
    }


    //Showing interstitial
    public void showInterstitial() {
        // When an ad is shown, the next load is delayed by 10 s; when none is loaded, a load is
        // requested at once.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    mInterstitialAd.loadAd(adRequest);
                }
            }, 10000);
        }
        else {
            mInterstitialAd.loadAd(adRequest);
        }
    }
    //Interval interstitial

    public void showafterSomeInterval(){
        // The background thread wakes every 60 s and posts to the main-thread handler, because ads
        // and views are used from the UI thread. The ad shows only while isResumed. The outer loop
        // restarts the inner one after any other exception. Interruption, sent by onDestroy, ends it.
        intervalThread =new Thread(new Runnable(){
            @Override
            public void run(){
                while (true) {
                try {

                    while (true) {
                        // Sleeps 60,000 ms between ticks; this thread only posts and never touches
                        // views.
                        Thread.sleep(1000 * 60);
                        handler.post(new Runnable() {
                            public void run() {
                                if(isResumed){
                                    showInterstitial();
                                }
                                // Replaces any listener set earlier with one that only calls
                                // super, so closing an ad after a tick does nothing extra.
                                if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
                                    mInterstitialAd.setAdListener(new AdListener() {
                                        @Override
                                        public void onAdClosed() {
                                            super.onAdClosed();
                                        }
                                    });
                                }
                                }
                        });
                    }
                }catch (InterruptedException e){return;}catch (Exception e){}
                }
            }
        });

        intervalThread.start();
    }

    public void systemCallEndMessage(){
        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        TableRow systemRow;
        final Typer systemMsgDisplay;
        final TextView systemTime;

        msgContainer= findViewById(R.id.msgContainer);


        systemRow = (TableRow)getLayoutInflater().inflate(R.layout.system_msg_row, msgContainer, false);
        systemMsgDisplay = (Typer)getLayoutInflater().inflate(R.layout.system_msg_txt, systemRow, false);
        systemTime = (TextView)getLayoutInflater().inflate(R.layout.system_msg_time, systemRow, false);

        systemTime.setText(time);

        // With no accepted sends, nothing is added and the created views are dropped.
        if (messageCount > 0) {

            new Handler().postDelayed(new Runnable(){
                @Override
                public void run(){
                    // Typer adds one char every 150 ms, so these 15 dots take 16 steps ending at
                    // 2400 ms, before the 3000 ms swap below can be overwritten.
                    String dots="...............";
                    onlineStatus.setText(getString(R.string.user_typing));
                    systemMsgDisplay.animateText(dots);
                    systemRow.addView(systemMsgDisplay, 0);
                    msgContainer.addView(systemRow);
                    scrollDown();

                    new Handler().postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            onlineStatus.setText("online");
                            systemMsgDisplay.setText("I am really sorry i cant talk rightnow.I will call you later when i will be free. "+getEmojiByUnicode(0x1F616));
                            // The row is detached and re-added so it moves to the end of the
                            // container, after any rows added during the 3 s, now with its time
                            // view.
                            systemRow.removeView(systemMsgDisplay);
                            msgContainer.removeView(systemRow);
                            systemRow.addView(systemMsgDisplay, 0);
                            systemRow.addView(systemTime, 1);
                            msgContainer.addView(systemRow);
                            scrollDown();

                            // Uses the current messageCount, which keeps growing past the limit,
                            // so once the limit is reached every later apology also leaves the
                            // status offline.
                            if(messageCount>=messageLimit-1){
                                onlineStatus.setText("offline");
                            }
                        }
                    },3000);
                }
            },1000);
        }
    }
    //Message generator
    public void systemGeneratorMessage(){

        String time = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date());
        TableRow systemRow;
        final Typer systemMsgDisplay;
        final TextView systemTime;

        msgContainer= findViewById(R.id.msgContainer);

        // Both values are captured at call time, so a send during the 4 s delay, which changes
        // messageCount, does not change this reply's text or the emoji and offline checks.
        final String msgToSend = systemMessageList.get(messageCount);
        final int replyCount = messageCount;

        systemRow = (TableRow)getLayoutInflater().inflate(R.layout.system_msg_row, msgContainer, false);
        systemMsgDisplay = (Typer) getLayoutInflater().inflate(R.layout.system_msg_txt, systemRow, false);
        systemTime = (TextView)getLayoutInflater().inflate(R.layout.system_msg_time, systemRow, false);

        systemTime.setText(time);

        if (messageCount > 0) {

            // Two timed steps: after 1 s the row appears with animated dots and the typing status;
            // 3 s later the dots give way to the reply.
            new Handler().postDelayed(new Runnable(){
                                          @Override
                                          public void run(){
                                              replyPending=true;
                                              // 16 dots take 17 steps of 150 ms, ending at 2550
                                              // ms, before the 3000 ms replacement.
                                              String dots="................";
                                              onlineStatus.setText(getString(R.string.user_typing));
                                              systemMsgDisplay.animateText(dots);
                                              systemRow.addView(systemMsgDisplay, 0);
                                              msgContainer.addView(systemRow);
                                              scrollDown();

                                              new Handler().postDelayed(new Runnable(){
                                                  @Override
                                                  public void run(){
                                                      onlineStatus.setText("online");
                                                      // The row is removed and re-added so the reply lands
                                                      // after any user rows added while it was typing, and
                                                      // the time view is attached only now.
                                                      systemRow.removeView(systemMsgDisplay);
                                                      msgContainer.removeView(systemRow);
                                                      String messageToDisplay = msgToSend;
                                          

                                                      // An emoji is appended only for the listed indices;
                                                      // other indices show the text unchanged.
                                                      switch (replyCount){
                                                          case 1: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F603);break;
                                                          case 2: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F60B);break;
                                                          case 4: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F60A);break;
                                                          case 5: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F632);break;
                                                          case 7: messageToDisplay=msgToSend+getEmojiByUnicode(0x1f603);break;
                                                          case 9: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F60A);break;
                                                          case 11: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F60F);break;
                                                          case 13: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F60B);break;
                                                          case 15: messageToDisplay=msgToSend+getEmojiByUnicode(0x1f603);break;
                                                          case 17: messageToDisplay=msgToSend+getEmojiByUnicode(0x1f603);break;
                                                          case 18: messageToDisplay=msgToSend+getEmojiByUnicode(0x1f603);break;
                                                          case 21: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F60B);break;
                                                          case 22: messageToDisplay=msgToSend+getEmojiByUnicode(0x1f603);break;
                                                          case 24: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F605);break;
                                                          case 25: messageToDisplay=msgToSend+getEmojiByUnicode(0x1F618);break;
                                                          default:break;
                                                      }

                                                    systemMsgDisplay.setText(messageToDisplay);
                                                    systemRow.addView(systemMsgDisplay,0);
                                                    systemRow.addView(systemTime, 1);
                                                    msgContainer.addView(systemRow);
                                                      scrollDown();

                                                      // Example: with a limit of 19, reply 18, which
                                                      // follows the 18th send, leaves the status offline.
                                                      if(replyCount>=messageLimit-1){
                                                          onlineStatus.setText("offline");
                                                      }
                                                  }
                                              },3000);
                                          }
                                      },1000);


        }else{
            // The opening message at index 0 is shown at once, with its time and no typing
            // animation.
            systemMsgDisplay.setText(msgToSend);
            systemRow.addView(systemMsgDisplay,0);
            systemRow.addView(systemTime, 1);
            msgContainer.addView(systemRow);
            scrollDown();
        }
    }
}
