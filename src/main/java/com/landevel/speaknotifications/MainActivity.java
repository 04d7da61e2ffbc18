/*
 * Runs the app's main screen. A tappable status image switches NotificationListener on or off by
 * sending it intents, three checkboxes save their states through SharedPreferencesHandler, and a
 * seek bar sets the music stream volume. The options menu opens the language dialog or an email
 * app. onCreate binds views before restoring saved values, and obtains the analytics instance
 * before any listener or callback that logs events can fire. Banner, interstitial and rewarded
 * video ads, plus a rate-app prompt, are set up alongside.
 */
package com.landevel.speaknotifications;

import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.kobakei.ratethisapp.RateThisApp;

public class MainActivity extends AppCompatActivity implements RewardedVideoAdListener {


    private InterstitialAd mInterstitialAd;
    /**
     * Set true in onCreate, onStart and onResume and false in onPause, onStop and onDestroy, so
     * after a pause it stays false until the next onResume.
     */
    boolean active;
    private CheckBox checkBoxRemindDrivingMode;
    private CheckBox checkBoxIgnoreGroupMessages;
    private CheckBox checkBoxShouldReproduceAudio;
    AudioManager audioMgr;

    SeekBar seekBarVolume;


    // Handles On/OFF status icon.
    ImageView imageViewServiceStatus;

    private AdView mAdView;

    /**
     * Rewarded video instance from the Mobile Ads SDK; this activity is its listener, so load and
     * reward callbacks arrive in the methods at the end of the class.
     */
    RewardedVideoAd mRewardedVideoAd;

    TTS ttsHandler;
    private FirebaseAnalytics mFirebaseAnalytics;


    View.OnClickListener imageViewServiceStatusListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Bundle bundle = new Bundle();

            // Decides from NotificationListener's static serviceActive flag, not from the icon, so
            // each tap asks for the opposite of what that flag says.
            if (NotificationListener.serviceActive) {
                Log.i(Constants.TAG, "Changing button to OFF and deactivating listener");
                ((ImageView) v).setImageDrawable(getApplication().getResources().getDrawable(R.drawable.offbutton));
                notifyListenerStatus(false);

                bundle.putString("STATUS", "OFF");

            } else {
                Log.i(Constants.TAG, "Changing button to ON and activating listener");
                ((ImageView) v).setImageDrawable(getApplication().getResources().getDrawable(R.drawable.onbutton));
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.running_msg), Toast.LENGTH_LONG).show();
                notifyListenerStatus(true);
                // Only switching on triggers showAd.
                showAd();

                bundle.putString("STATUS", "ON");
            }

            // One READER_STATUS_CHANGE event per tap, with STATUS set to ON or OFF.
            mFirebaseAnalytics.logEvent("READER_STATUS_CHANGE", bundle);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        active = true;

        // Binds every view and listener that setPreviousValues and later calls depend on, so it
        // has to run first.
        initializeResources();

        checkNotificationServiceIsEnabled();

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.APP_OPEN, new Bundle());


        // Restoring the checkboxes with setChecked fires their listeners when a value changes, and
        // the driving-mode listener logs through mFirebaseAnalytics, so the instance must be
        // obtained above before this call.
        setPreviousValues();


        // Initialize Mobile Ads SDK
        MobileAds.initialize(this, "YOUR_ADMOB_APP_ID");

        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(this.getApplicationContext());
        mRewardedVideoAd.setRewardedVideoAdListener(this);


        // Banner
        mAdView = findViewById(R.id.mainBanner);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // Rate app initialization
        rateAppInitialize();
        // Reads the launching intent and logs through mFirebaseAnalytics, so it also depends on
        // the instance obtained earlier.
        notifyWhenOpenFromDrivingModeNotification();

        requestPermissions();
    }

    private void requestPermissions() {

        // Runtime permission checks exist only from API 23 (M); earlier versions grant manifest
        // permissions at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The fully qualified android.Manifest is needed because this package declares its own
            // Manifest class, which would otherwise be picked.
            boolean hasPermission = (checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
            if (!hasPermission) {
                requestPermissions(new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
            }
        }
    }

    private void notifyWhenOpenFromDrivingModeNotification() {
        Intent intent = getIntent();

        // getExtras returns null for an intent without extras, hence that check before
        // containsKey; only the key's presence matters, not its value.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey(Constants.OPEN_FROM_NOTIFICATION_EXTRA)) {
            Log.d(Constants.TAG, "Activity opened from driving alert notification");
            mFirebaseAnalytics.logEvent("DRIVING_MODE_ALERT", null);
        }
    }

    private void rateAppInitialize() {
        // Each button of the rating dialog logs RATE_APP with RATE_ACTION set to YES, NO or LATER.
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override
            public void onYesClicked() {

                Bundle bundle = new Bundle();
                bundle.putString("RATE_ACTION", "YES");
                mFirebaseAnalytics.logEvent("RATE_APP", bundle);
            }

            @Override
            public void onNoClicked() {
                Bundle bundle = new Bundle();
                bundle.putString("RATE_ACTION", "NO");
                mFirebaseAnalytics.logEvent("RATE_APP", bundle);
            }

            @Override
            public void onCancelClicked() {
                Bundle bundle = new Bundle();
                bundle.putString("RATE_ACTION", "LATER");
                mFirebaseAnalytics.logEvent("RATE_APP", bundle);
            }
        });

// Custom condition: 5 days, 4 launches
        RateThisApp.Config config = new RateThisApp.Config(5, 4);
        config.setTitle(R.string.rate_app_title);
        config.setMessage(R.string.rate_app_message);
        config.setYesButtonText(R.string.rate_app_yes_btn);
        config.setNoButtonText(R.string.rate_app_no_btn);
        config.setCancelButtonText(R.string.rate_app_cancel_btn);
        // Registered before the launch is recorded and before the dialog check, so both use this
        // configuration rather than the library defaults.
        RateThisApp.init(config);

// Monitor launch times and interval from installation
        RateThisApp.onCreate(this);
// If the condition is satisfied, "Rate this app" dialog will be shown
        RateThisApp.showRateDialogIfNeeded(this);
    }

    void showAd() {

        // When SharedPreferencesHandler says no, the method returns without creating or loading
        // anything.
        if (SharedPreferencesHandler.shouldShowAds(this)) {

            // A new interstitial is built on every call and shown from onAdLoaded as soon as
            // loading finishes, so the ad appears some moments after the ON tap; with no failure
            // handler, a failed load shows nothing.
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    mInterstitialAd.show();
                }
            });

            mInterstitialAd.loadAd(new AdRequest.Builder().build());

        }

    }


    @Override
    protected void onPause() {
        active = false;
        Log.i(Constants.TAG, "onPause called");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        active = false;
        // The rewarded video is shared by the whole app; let it drop this screen.
        mRewardedVideoAd.setRewardedVideoAdListener(null);
        ttsHandler.shutdown(false);
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        active = false;
        Log.i(Constants.TAG, "onStop called");
        super.onStop();
    }

    @Override
    protected void onStart() {
        active = true;
        Log.i(Constants.TAG, "onStart called");
        super.onStart();
    }

    @Override
    protected void onResume() {
        Log.i(Constants.TAG, "onResume called");

        super.onResume();

        active = true;

        // Checking again on each return catches listener access that was turned off while the app
        // was in the background, and rechecks after the user comes back from the access screen.
        checkNotificationServiceIsEnabled();
    }

    private void checkNotificationServiceIsEnabled() {
        if (!isNotificationListenerServiceEnabled(getApplicationContext())) {
            Log.i(Constants.TAG, "Notification service is disabled, requesting permission");
            startRequestAccessActivity();
        }
    }

    private void startRequestAccessActivity() {
        Intent intent = new Intent(this, RequestNotificationAccessActivity.class);
        // onCreate and onResume both check on a first start; one access screen is enough.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private void initializeResources() {

        checkBoxRemindDrivingMode = findViewById(R.id.checkBoxAlertDrivingMode);
        // Each change saves the new driving-alert state and logs CHECKBOX_ALERT_DRIVING with the
        // value as the text "true" or "false".
        checkBoxRemindDrivingMode.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(Constants.TAG, "Updating drivingAlert to: " + Boolean.toString(isChecked));
                SharedPreferencesHandler.setDrivingNotificationStatus(getApplicationContext(), isChecked);

                Bundle bundle = new Bundle();
                bundle.putString("STATUS", Boolean.toString(isChecked));
                mFirebaseAnalytics.logEvent("CHECKBOX_ALERT_DRIVING", bundle);
            }
        });

        checkBoxIgnoreGroupMessages = findViewById(R.id.checkBoxIgnoreGroupMessages);
        checkBoxIgnoreGroupMessages.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesHandler.setIgnoreGroups(getApplicationContext(), isChecked);
            }
        });

        checkBoxShouldReproduceAudio = findViewById(R.id.checkBoxShouldReproduceAudio);
        checkBoxShouldReproduceAudio.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferencesHandler.setShouldReproduceAudioNotes(getApplicationContext(), isChecked);
            }
        });


        // Button to change current status
        imageViewServiceStatus = findViewById(R.id.imageViewServiceStatus);
        imageViewServiceStatus.setOnClickListener(imageViewServiceStatusListener);


        // The TTS helper is built with the application context and empty callbacks; it is shut
        // down in onDestroy.
        ttsHandler = new TTS(getApplicationContext(), new TTS.InitCallback() {
            @Override
            public void initSuccess(TTS tts) {
            }

            @Override
            public void initFail(int reason) {

            }
        });

        audioMgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        seekBarVolume = findViewById(R.id.seekBarVolume);
        // The bar's range matches the stream's volume steps one to one; with a maximum of 15 the
        // bar runs from 0 to 15 and position 7 is volume step 7.
        seekBarVolume.setMax(audioMgr.getStreamMaxVolume(Constants.AUDIO_STREAM));
        // Read once here, so volume changes made elsewhere while this screen is open are not shown
        // on the bar.
        seekBarVolume.setProgress(audioMgr.getStreamVolume(Constants.AUDIO_STREAM));

        Log.i(Constants.TAG, "Setting audio volume to current value: " + Integer.toString(seekBarVolume.getProgress()));

        seekBarVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                Log.i(Constants.TAG, "Changing volume to: " + Integer.toString(seekBar.getProgress()));
                // Volume is applied only when the thumb is released, not while dragging;
                // FLAG_PLAY_SOUND plays a short tone at the new level.
                audioMgr.setStreamVolume(Constants.AUDIO_STREAM, seekBar.getProgress(), AudioManager.FLAG_PLAY_SOUND);
            }
        });
    }

    private void notifyListenerStatus(boolean status) {

        Log.i(Constants.TAG, "Sending bundle with status: " + Boolean.toString(status));

        // Carries the status action string and a boolean under NotificationListener.EXTRA_STATUS;
        // startService hands the intent to the service, starting it if it is not running.
        Intent intent = new Intent(getApplicationContext(), NotificationListener.class);
        intent.setAction(Constants.NOTIFICATION_STATUS_ACTION_STATUS_CHANGE);
        Bundle bundle = new Bundle();
        bundle.putBoolean(NotificationListener.EXTRA_STATUS, status);
        intent.putExtras(bundle);

        startService(intent);
    }

    // Set the previous values for the services which status could be changed.
    private void setPreviousValues() {

        // Set previous status (On/Off, driving mode, audio notes and ignore groups messages)
        if (NotificationListener.serviceActive) {
            Log.i(Constants.TAG, "Old status is active, changing button to ON");
            imageViewServiceStatus.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.onbutton));
        } else {
            Log.i(Constants.TAG, "Old status is disabled, changing button to OFF");
            imageViewServiceStatus.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.offbutton));
        }

        // setChecked calls a listener only when the state changes, so restoring a saved true
        // re-saves it and, for driving mode, logs an analytics event.
        checkBoxRemindDrivingMode.setChecked(SharedPreferencesHandler.getDrivingNotificationStatus(getApplicationContext()));
        checkBoxShouldReproduceAudio.setChecked(SharedPreferencesHandler.getShouldReproduceAudioNotes(getApplicationContext()));
        checkBoxIgnoreGroupMessages.setChecked(SharedPreferencesHandler.getIgnoreGroupsMessages(getApplicationContext()));
    }

    static boolean isNotificationListenerServiceEnabled(Context context) {
        ComponentName cn = new ComponentName(context, NotificationListener.class);
        // Android stores the enabled listeners as one colon-separated string of flattened
        // component names, such as "pkgA/pkgA.ServiceA:pkgB/pkgB.ServiceB", and the result is null
        // when the setting was never written; the check looks for this app's flattened name
        // anywhere in it.
        String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
        return flat != null && flat.contains(cn.flattenToString());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.settings, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {

            case R.id.action_configure_language:
                // A fresh dialog is created for each tap and shown under the tag "dialog".
                DialogFragment newFragment = new ConfigureLanguageFragment();
                newFragment.show(getFragmentManager(), "dialog");
                return true;

            case R.id.action_send_feedback:
                // ACTION_SENDTO with a mailto URI limits the choice to apps that handle email.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                emailIntent.setData(Uri.parse("mailto: feedback@mail.example"));
                startActivity(emailIntent);
                return true;


        }
        // Unhandled items fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    private void loadRewardedVideoAd() {
        // Once loaded, onRewardedVideoAdLoaded shows the video at once.
        mRewardedVideoAd.loadAd("YOUR_REWARDED_AD_UNIT_ID", new AdRequest.Builder().build());
    }

    // Rewarded video callbacks

    @Override
    public void onRewardedVideoAdLoaded() {
        // Shows the rewarded video the moment it has loaded, without waiting for another user
        // action.
        mRewardedVideoAd.show();
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        // Runs when the viewer has earned the reward: a toast confirms it, the reward date is
        // stored through SharedPreferencesHandler, and a REWARDED event is logged.
        Toast.makeText(this, getResources().getString(R.string.video_has_been_watched), Toast.LENGTH_LONG).show();

        SharedPreferencesHandler.saveRewardLastDate(this);

        Bundle bundle = new Bundle();
        FirebaseAnalytics.getInstance(this).logEvent("REWARDED", bundle);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {

    }

}
