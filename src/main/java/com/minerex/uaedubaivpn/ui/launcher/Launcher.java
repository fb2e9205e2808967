/*
 * Runs the splash screen: it loads banners if ads are enabled, starts one-shot fetches of config
 * from Firebase and of a base URL from a git endpoint, and animates a progress bar for about 10 s.
 * Both fetches store their results in SetLocalPreferences. A delayed task later reads those values
 * to request a VPN profile and schedules navigation to VPNHome. A profile response that asks for a
 * dialog sets isDialogShown, and the pending navigation checks that flag when it fires. All
 * delayed work runs through one main-thread handler, which onDestroy clears.
 */
package com.minerex.uaedubaivpn.ui.launcher;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.minerex.uaedubaivpn.R;
import com.minerex.uaedubaivpn.core.OpenVpnService;
import com.minerex.uaedubaivpn.core.VPNConnector;
import com.minerex.uaedubaivpn.localData.SetLocalPreferences;
import com.minerex.uaedubaivpn.retrofit.APIService;
import com.minerex.uaedubaivpn.retrofit.VPNProfileModel;
import com.minerex.uaedubaivpn.retrofit.retrofitCommon;
import com.minerex.uaedubaivpn.ui.home.VPNHome;
import com.minerex.uaedubaivpn.utils.ApplicationConstant;
import com.minerex.uaedubaivpn.utils.VpnCommonUtils;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Launcher extends AppCompatActivity {

    private ProgressBar progressBar;
    /**
     * Written by the worker thread and read on the main thread, so it is volatile; onDestroy sets
     * it to 100 to end the loop.
     */
    private volatile int progressStatus = 0;
    /**
     * Created during construction on the main thread, so posted tasks run on the UI thread and may
     * touch views.
     */
    private Handler handler = new Handler();
    private VPNConnector mConn;
    SetLocalPreferences customPreferences;
    /**
     * Set only from the connector's onUpdate when the service reports a connected state.
     */
    boolean gotoHomeConnect = false;
    private AdView mAdView;
    private AdView adViewBottom;
    /**
     * Read by the delayed navigation when it fires, so setting it before then keeps the launcher
     * open.
     */
    boolean isDialogShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_launcher);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorStatus));
        }
        // The SDK is initialized before any banner request below.
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        customPreferences = new SetLocalPreferences(this);



        // This reads the stored flag before this launch's Firebase response arrives, so a value
        // saved by firebaseCall takes effect on a later launch.
        if(customPreferences.getAdEnable()){
            mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);



            adViewBottom = findViewById(R.id.adViewBottom);
            AdRequest adRequestBottom = new AdRequest.Builder().build();
            adViewBottom.loadAd(adRequestBottom);



        }


        progressBar = findViewById(R.id.progressBar);

        mConn = new VPNConnector(this, true) {
            @Override
            public void onUpdate(OpenVpnService service) {
                // The state is read through mConn.service rather than the service parameter.
                if (mConn.service.getConnectionState() == OpenVpnService.STATE_CONNECTED) {
                    Log.e("launcher  ", "load");
                    gotoHomeConnect = true;

                }
            }
        };
        FirebaseApp.initializeApp(this);
        // When offline, only a toast is shown: nothing is fetched, no navigation is scheduled and
        // the progress bar does not move.
        if (VpnCommonUtils.isConnectingToInternet(this)) {
            firebaseCall();
            gitUpdate();
            // The branch depends on whether gotoHomeConnect is already true when this line runs.
            if (gotoHomeConnect) {
                Log.e("launcher  ", "connect");
                goToVpnHome();
            } else {

                Log.e("launcher  ", "notconnect");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // Schedules navigation 6 s from now, which is about 10 s after onCreate.
                        // If a profile response sets isDialogShown before then, the screen stays
                        // open for the dialog.
                        goToVpnHomeUnlessDialog();
                        try {
                            // A non-blank Firebase base URL wins and the git URL is used only when
                            // the Firebase one is null or blank. With neither, no profile is
                            // fetched and only the 6 s navigation stays pending. Any exception is
                            // swallowed.
                            if (customPreferences.getBaseUrl() != null && !customPreferences.getBaseUrl().trim().isEmpty() && customPreferences.getBaseUrl().trim().length() > 0) {
                                getApiProfile("def", Launcher.this);
                            } else if (customPreferences.getGitBaseUrl() != null && !customPreferences.getGitBaseUrl().trim().isEmpty() && customPreferences.getGitBaseUrl().trim().length() > 0) {
                                getGitApiProfile("def", Launcher.this);
                            }
                        } catch (Exception e) {
                        }


                    }
                }, 4000);

            }

            // 100 steps of 100 ms fill the bar in about 10 s.
            new Thread(new Runnable() {
                public void run() {
                    while (progressStatus < 100) {
                        progressStatus += 1;
                        // Update the progress bar
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The posted task reads the field when it runs, so it shows the
                                // latest value, not the value at the time of posting.
                                progressBar.setProgress(progressStatus);
                            }
                        });
                        try {
                            // Sleep for 100 milliseconds.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }).start(); // Start the operation
        } else {

            Toast.makeText(Launcher.this, "please connect to internet", Toast.LENGTH_LONG).show();

        }
    }


    /**
     * Delayed 10 s and not gated by isDialogShown.
     */
    private void goToVpnHome() {

        handler.postDelayed(() -> {
            // finish removes the launcher from the back stack, so Back from VPNHome does not
            // return to it.
            startActivity(new Intent(Launcher.this, VPNHome.class));
            finish();
        }, 10000);
    }

    /**
     * Navigates at once, with no delay and no flag check; the dialog's Connect button uses it.
     */
    private void goToVpnHomeDirect() {

        startActivity(new Intent(Launcher.this, VPNHome.class));
        finish();

    }


    private void goToVpnHomeUnlessDialog() {

        handler.postDelayed(() -> {
            // The flag is checked at fire time. A dialog opened at any point in the 6 s window
            // therefore cancels the navigation.
            if (!isDialogShown) {
                startActivity(new Intent(Launcher.this, VPNHome.class));
                finish();
            }
        }, 6000);
    }


    private void firebaseCall() {
        try {


            // A one-shot read of the "config" node; no listener stays attached.
            FirebaseDatabase.getInstance().getReference().child("config").addListenerForSingleValueEvent(new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    try {

                        String baseUrl = "";
                        // Defaults: ads on and empty strings. They stay in place when the node is
                        // missing or empty.
                        boolean adEnable = true;
                        String uUser = "";
                        String uPassword = "";
                        String uDomain = "";
                        if (dataSnapshot.exists() && dataSnapshot.getChildrenCount() > 0) {
                            Map<String, Object> map = (Map<String, Object>) dataSnapshot.getValue();
                            // The other four keys are read only when "domain" exists. If any of
                            // them is absent, toString throws, the catch below swallows it and
                            // nothing is stored.
                            if (map.get("domain") != null) {
                                adEnable = map.get("adenable").toString().equalsIgnoreCase("true");
                                baseUrl = map.get("domain").toString();

                                uPassword = map.get("pass").toString();
                                uDomain = map.get("server").toString();
                                uUser = map.get("user").toString();
                            }
                        }


                        // Nothing is saved unless the base URL is non-blank, so an earlier stored
                        // config survives an empty node.
                        if (baseUrl != null && !baseUrl.trim().isEmpty()) {

                            SetLocalPreferences setLocalPreferences = new SetLocalPreferences(Launcher.this);
                            setLocalPreferences.setBaseUrl(baseUrl);
                            setLocalPreferences.setStartUserDomain(uDomain);
                            setLocalPreferences.setStartUserPass(uPassword);
                            setLocalPreferences.setStartUserName(uUser);
                            setLocalPreferences.setAdEnable(adEnable);
                            // Records that a Firebase config was stored.
                            setLocalPreferences.setFirebase(true);

                        }
                    } catch (Exception e) {


                    }
                }

                // A cancelled read is ignored and leaves the preferences unchanged.
                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {

                }
            });


        } catch (Exception e) {
        }

    }

    private void gitUpdate() {
        SetLocalPreferences customPreferences = new SetLocalPreferences(Launcher.this);
        // Runs only while the git flag is false. After one successful fetch sets it, later
        // launches skip the request.
        if (!customPreferences.getGitEnable()) {
            try {

                HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
                // Logs full request and response bodies.
                interceptor.setLevel(HttpLoggingInterceptor.Level.BODY);

                //add interceptor in okhttp
                OkHttpClient client = new OkHttpClient.Builder().addInterceptor(interceptor).build();

                // No converter factory is added, so the call returns the raw ResponseBody and the
                // JSON is parsed by hand.
                Retrofit retrofit = new Retrofit.Builder()
                        .baseUrl(ApplicationConstant.BASIC_CALL_GIT)
                        .client(client)
                        .build();

                final APIService service = retrofit.create(APIService.class);
                Call<ResponseBody> baseCall = service.getMainBase(ApplicationConstant.BASIC_CALL);
                baseCall.enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {

                        String responseStr = "";
                        try {
                            // A null body throws here, which is caught; responseStr stays empty
                            // and the blank check skips parsing.
                            responseStr = new String(response.body().bytes());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (!responseStr.trim().isEmpty()) {

                            try {
                                JSONObject json = new JSONObject(responseStr);
                                // getString throws if "code" is missing, so nothing is stored and
                                // the git flag stays false for a retry on the next launch.
                                String base = json.getString("code");
                                Log.e("codeBase--", base);
                                SetLocalPreferences customPreferences = new SetLocalPreferences(Launcher.this);
                                customPreferences.setGitBaseUrl(base);
                                customPreferences.setGitEnable(true);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, @NonNull Throwable t) {
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Fetches a profile from the Firebase-provided base URL. mode is "fast" or "def", and it
     * decides the stored fast-switch flag.
     */
    private void getApiProfile(String mode, final Context mContext) {

        if (VpnCommonUtils.isConnectingToInternet(mContext)) {
            Log.e("getApiProfile", "getApiProfile---");
            SetLocalPreferences customPreferences = new SetLocalPreferences(mContext);
            // The service is built from the stored Firebase base URL, so this method is only
            // called once that URL is non-blank.
            APIService apiService = retrofitCommon.getAPIService(customPreferences.getBaseUrl());
            final Call<VPNProfileModel> profileCall = apiService.getProfile(mode, "PAK1");
            profileCall.enqueue(new Callback<VPNProfileModel>() {
                @Override
                public void onResponse(Call<VPNProfileModel> call, Response<VPNProfileModel> response) {


                    // Only a successful response with a body is used. Other responses and network
                    // failures are ignored, which leaves navigation to the pending timer.
                    if (response.isSuccessful() && response != null && response.body() != null) {
                        try {
                            SetLocalPreferences local = new SetLocalPreferences(mContext);
                            local.setUserName(response.body().getUsername());
                            local.setUserPassword(response.body().getPassword());
                            local.setUserDomain(response.body().getDomain());
                            // Credentials, domain and IP are stored before the redirect and error
                            // checks, so they are saved even when a dialog follows.
                            local.setMyIp(response.body().getMyip());

                            if (mode.equalsIgnoreCase("fast")) {
                                local.setFastSwitch(true);
                            } else {
                                local.setFastSwitch(false);
                            }

                            // Also copied into static fields for in-memory use in the current
                            // process.
                            ApplicationConstant.PROFILE_DOMAIN = response.body().getDomain();
                            ApplicationConstant.PROFILE_USERNAME = response.body().getUsername();
                            ApplicationConstant.PROFILE_PASSWORD = response.body().getPassword();

                            // A redirect takes priority over an error. Setting isDialogShown stops
                            // the pending 6-second navigation so the dialog stays visible.
                            if (response.body().getRedirect()) {
                                isDialogShown = true;
                                showErrorMessageDialog(mContext, true, response.body().getMessage(), response.body().getUrl());

                            } else if (response.body().getError()) {
                                isDialogShown = true;
                                showErrorMessageDialog(mContext, false, response.body().getErrorLog(), "");
                            }
                        } catch (Exception e) {
                        }


                    }
                }

                @Override
                public void onFailure(Call<VPNProfileModel> call, Throwable t) {
                }
            });

        } else {
            Toast.makeText(mContext, "please connect to internet", Toast.LENGTH_SHORT).show();


        }
    }


    /**
     * Fetches a profile in the same way as getApiProfile but from the base URL saved by gitUpdate,
     * storing the same fields and showing the same dialogs.
     */
    private void getGitApiProfile(String mode, final Context mContext) {

        if (VpnCommonUtils.isConnectingToInternet(mContext)) {
            Log.e("git----", "gittProfile---");
            SetLocalPreferences customPreferences = new SetLocalPreferences(mContext);
            APIService apiService = retrofitCommon.getAPIService(customPreferences.getGitBaseUrl());
            final Call<VPNProfileModel> profileCall = apiService.getProfile(mode, "PAK1");
            profileCall.enqueue(new Callback<VPNProfileModel>() {
                @Override
                public void onResponse(Call<VPNProfileModel> call, Response<VPNProfileModel> response) {


                    if (response.isSuccessful() && response != null && response.body() != null) {
                        try {
                            SetLocalPreferences local = new SetLocalPreferences(mContext);
                            local.setUserName(response.body().getUsername());
                            local.setUserPassword(response.body().getPassword());
                            local.setUserDomain(response.body().getDomain());

                            local.setMyIp(response.body().getMyip());

                            if (mode.equalsIgnoreCase("fast")) {
                                local.setFastSwitch(true);
                            } else {
                                local.setFastSwitch(false);
                            }

                            ApplicationConstant.PROFILE_DOMAIN = response.body().getDomain();
                            ApplicationConstant.PROFILE_USERNAME = response.body().getUsername();
                            ApplicationConstant.PROFILE_PASSWORD = response.body().getPassword();

                            // Redirect is checked first here too; a response with neither flag
                            // shows nothing and lets the timer navigate.
                            if (response.body().getRedirect()) {
                                isDialogShown = true;
                                showErrorMessageDialog(mContext, true, response.body().getMessage(), response.body().getUrl());

                            } else if (response.body().getError()) {
                                isDialogShown = true;
                                showErrorMessageDialog(mContext, false, response.body().getErrorLog(), "");
                            }
                        } catch (Exception e) {
                        }


                    }
                }

                @Override
                public void onFailure(Call<VPNProfileModel> call, Throwable t) {
                }
            });

        } else {
            Toast.makeText(mContext, "please connect to internet", Toast.LENGTH_SHORT).show();


        }
    }


    /**
     * Full-screen dialog. In redirect mode the button opens url in a viewer; otherwise it
     * continues to VPNHome. Nothing is shown once the launcher is destroyed.
     */
    private void showErrorMessageDialog(Context mContext, boolean redirect, String message, String url) {
        // Profile responses can arrive after the activity is destroyed, and a dialog on a dead
        // window would fail, so the method returns early.
        if (isDestroyed()) return;
        final Dialog dialog = new Dialog(mContext);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error_install);
        // Dismissing the dialog by touching outside leaves isDialogShown true, so no automatic
        // navigation happens afterwards.
        dialog.setCanceledOnTouchOutside(true);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(mContext, R.color.colorStatus));
        }

        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(mContext, R.drawable.dialog_bg));
        // Matching the parent in both directions makes the dialog fill the screen.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        Button btnReload = dialog.findViewById(R.id.btnReconnect);
        TextView txt_center = dialog.findViewById(R.id.txt_center);
        txt_center.setText(message);

        // In redirect mode the button reads "Install", otherwise "Connect".
        if (redirect) {
            btnReload.setText("Install");
        }else{
            btnReload.setText("Connect");
        }

        btnReload.setOnClickListener(v -> {

            if (redirect) {
                // The launcher stays open behind the viewer. With isDialogShown already true, no
                // automatic navigation follows.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                dialog.dismiss();

            } else {
                // Skips the timer and opens VPNHome at once, then closes the dialog.
                goToVpnHomeDirect();
                dialog.dismiss();
            }
        });


        dialog.show();


    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending navigation and profile request, and ends the progress thread.
        handler.removeCallbacksAndMessages(null);
        // The worker loop sees 100 on its next check and stops.
        progressStatus = 100;
        if (mConn != null) {
            // mConn is created in every onCreate, but the null check also covers a destroy before
            // that point.
            mConn.unbind();
        }
    }
}
