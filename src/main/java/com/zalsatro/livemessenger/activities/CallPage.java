/*
 * Simulates an outgoing call screen. It plays a looping ring, switches the label to "User Busy"
 * after 8 s and plays a busy tone, then closes the screen 5 s later. Pressing the end-call image
 * takes the same close path at any time. On both paths, when an interstitial is loaded, an
 * AdListener that finishes the activity is attached before showInterstitial, so the screen closes
 * once the ad is dismissed; with no loaded ad, finish() runs directly. onDestroy releases the
 * player and drops the handler's pending tasks.
 */
package com.zalsatro.livemessenger.activities;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalsatro.livemessenger.R;

public class CallPage extends AppCompatActivity implements View.OnClickListener{

    ImageView endCallButton;
    TextView callingText;
    public AdRequest adRequest;
    Context context;
    public MediaPlayer mediaPlayer;
    InterstitialAd interstitialAd;
    AdView bannerAd;
    Handler handler = new Handler();


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.imageView_end_call) {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        CallPage.this.finish();
                    }
                });
            } else {
                this.finish();
            }
            showInterstitial();
        }
    }

    /**
     * The null check and the reset to null let this run twice, at the busy switch and again in
     * onDestroy, without touching a released player.
     */
    private void stopPlaying(){
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.call_screen_activity);
        context=this;
        adRequest = new AdRequest.Builder().build();
        // MediaPlayer.create returns an already prepared player, so start can follow at once;
        // looping keeps the ring going until the 8 s task stops it.
        mediaPlayer= MediaPlayer.create(context,R.raw.ringingphone);
        mediaPlayer.setLooping(true);
        mediaPlayer.start();

        //Ads

        bannerAd = findViewById(R.id.adView);
        bannerAd.loadAd(adRequest);

        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_incoming_call));
        interstitialAd.loadAd(adRequest);


        //Calling text view
        endCallButton = findViewById(R.id.imageView_end_call);
        callingText= findViewById(R.id.calling_text);
        endCallButton.setOnClickListener(this);

        // After ringing, switch to the busy signal, then show an ad and close the call
        handler.postDelayed(new Runnable() {
            @Override
      public void run() {
                callingText.setText("User Busy");
                stopPlaying();

                // This player is not set to loop, so the busy tone plays once; it is the player
                // that onDestroy later releases.
                mediaPlayer= MediaPlayer.create(context, R.raw.busysignal);

                mediaPlayer.start();

                handler.postDelayed(new Runnable() {
                    @Override
        public void run() {
            if (interstitialAd != null && interstitialAd.isLoaded()) {
                interstitialAd.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        CallPage.this.finish();
                    }
                });
            } else {
                CallPage.this.finish();
            }
                        showInterstitial();
                    }
                }, 5000);
            }
        }, 8000);
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        stopPlaying();
        // The ringing's tasks would otherwise make a busy tone and show an ad after the screen is gone.
        handler.removeCallbacksAndMessages(null);
    }
    @Override
    protected void onStop() {
        super.onStop();
        interstitialAd.loadAd(adRequest);
    }
    /**
     * Shows the ad only if it is loaded, then always requests another load, so a later screen may
     * find one ready.
     */
    public void showInterstitial(){
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            }
        interstitialAd.loadAd(adRequest);
    }
}
