/*
 * Runs a VPN connect screen that shows traffic figures, opens connect and disconnect dialogs, and
 * gets credentials before importing a single profile. A tap on the connect image while the button
 * reads "Connect" calls getMyIp. That call either reuses cached credentials or starts the lookup
 * chain getApiProfile, then getGitApiProfile, then getCommonDefaultProfile. Each step that
 * succeeds writes domain, username and password into static ApplicationConstant fields and calls
 * ConnectData. ConnectData replaces every stored profile with one built from PROFILE_DOMAIN and
 * launches the permission activity. A VPNConnector bound in onCreateView flips the button text and
 * the counters, and ads load only when preferences enable them.
 */
package com.minerex.uaedubaivpn.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.minerex.uaedubaivpn.R;
import com.minerex.uaedubaivpn.VpnProfile;
import com.minerex.uaedubaivpn.api.GrantPermissionsActivity;
import com.minerex.uaedubaivpn.core.FragCache;
import com.minerex.uaedubaivpn.core.OpenVpnService;
import com.minerex.uaedubaivpn.core.ProfileManager;
import com.minerex.uaedubaivpn.core.VPNConnector;
import com.minerex.uaedubaivpn.localData.SetLocalPreferences;
import com.minerex.uaedubaivpn.retrofit.APIService;
import com.minerex.uaedubaivpn.retrofit.MyIpDetails;
import com.minerex.uaedubaivpn.retrofit.VPNProfileModel;
import com.minerex.uaedubaivpn.retrofit.retrofitCommon;
import com.minerex.uaedubaivpn.ui.fragmentDataSet.FragmentDataActivity;
import com.minerex.uaedubaivpn.ui.home.DataCommunication;
import com.minerex.uaedubaivpn.utils.ApplicationConstant;
import com.minerex.uaedubaivpn.utils.VpnCommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ProfileSettings extends ListFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onPause() {
        // Saves the text of an open AlertDialog's entry field in FragCache under
        // "VPNProfileList"/"mDialogEntry", then dismisses the dialog so it does not outlive the
        // paused window. With no dialog open, the cached entry is cleared to null so a stale value
        // is not restored later.
        super.onPause();

        if (mDialog != null) {
            FragCache.put("VPNProfileList", "mDialogEntry", this.mDialogEntry.getText().toString());
            mDialog.dismiss();
            mDialog = null;
        } else {
            FragCache.put("VPNProfileList", "mDialogEntry", null);
        }
    }

    /**
     * Request code for FragmentDataActivity. onActivityResult acts on a result only when it
     * carries this code, and then hands the chosen mode to reConnect.
     */
    private static final int RESTART_VPN_PROFILE = 80;

    private Button btnConnectState;
    /**
     * Traffic labels that updateUI fills from the four parts of the connector's byte-count string.
     * They keep their last text whenever the service is not connected.
     */
    TextView uploadBitSecond, uploadKb, downLoadBit, downloadKb;
    private ImageView img_connect;
    private LinearLayout linear_graph;

    /**
     * The two dialog ad views are built once per onCreateView. connectDialog and DisconnectDialog
     * each reuse one of them by adding it to their own layout, so only the first dialog of each
     * kind can host it.
     */
    public AdView adViewDialog, adViewDialogDisconnect;
    public AdView mAdView, adViewBottom;

    /**
     * The bound connector. Its service field is read directly by stopVPN, reConnect and the
     * disconnect dialog, so those paths assume the service is already bound.
     */
    private VPNConnector mConn;
    private AlertDialog mDialog;
    private EditText mDialogEntry;
    /**
     * Holds the most recent connect dialog. connectDialog overwrites it on every call, which is
     * why the delayed dismiss captures its own final copy.
     */
    Dialog dialogConnect;
    /**
     * Created on every onCreateView but given an ad unit and a load request only when ads are
     * enabled. With ads off, isLoaded stays false, so the dismiss listeners only log.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {


        // Inflated with attachToRoot false because the fragment returns this root to the
        // framework, which attaches it itself.
        View root = inflater.inflate(R.layout.frag_settings_profile, parent, false);
        btnConnectState = root.findViewById(R.id.btn_state);

        uploadBitSecond = root.findViewById(R.id.txt_upload_1);
        uploadKb = root.findViewById(R.id.txt_upload_2);
        downLoadBit = root.findViewById(R.id.txt_download_1);
        downloadKb = root.findViewById(R.id.txt_download_2);
        img_connect = root.findViewById(R.id.img_connect);
        linear_graph = root.findViewById(R.id.linear_graph);

        mInterstitialAd = new InterstitialAd(getActivity());
        // This single preference gates every ad. When it is false, mAdView, adViewBottom and both
        // dialog ad views stay null, and the dialogs fall into their catch branch.
        if (new SetLocalPreferences(getActivity()).getAdEnable()) {

            mAdView = root.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            adViewBottom = root.findViewById(R.id.adViewBottom);
            AdRequest adRequestBottom = new AdRequest.Builder().build();
            adViewBottom.loadAd(adRequestBottom);

            // These dialog ad views are created only when ads are enabled. When
            // they are null, or already attached to a previous dialog's layout, addView throws,
            // and the dialog falls back to its own inline AdView.
            adViewDialog = new AdView(getActivity());
            adViewDialog.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adViewDialog.setAdUnitId("YOUR_DIALOG_AD_UNIT_ID");
            AdRequest requestDia = new AdRequest.Builder().build();
            adViewDialog.loadAd(requestDia);

            adViewDialogDisconnect = new AdView(getActivity());
            adViewDialogDisconnect.setAdSize(AdSize.MEDIUM_RECTANGLE);
            adViewDialogDisconnect.setAdUnitId("YOUR_DISCONNECT_AD_UNIT_ID");
            AdRequest requestDis = new AdRequest.Builder().build();
            adViewDialogDisconnect.loadAd(requestDis);

            mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
            mInterstitialAd.loadAd(new AdRequest.Builder().build());


            // An interstitial can be shown only once per load, so it is reloaded on close to have
            // one ready for the next dialog dismissal.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());

                }
            });

        }

        img_connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button text stands in for connection state, so "Connect" means disconnected.
                // The dialog is shown first and getMyIp then runs in the background. The 12-second
                // dialog and the network lookup proceed independently of each other.
                if (btnConnectState.getText().toString().equalsIgnoreCase("Connect")) {
                    connectDialog(getActivity(), "Connecting with Normal Mode");
                    Log.e("api--", "call");

                    getMyIp(getActivity());
                } else {
                    DisconnectDialog(getActivity());

                }
            }
        });
        // Opens FragmentDataActivity for a result, with pageSet 1, so the mode picked there comes
        // back through onActivityResult and reConnect.
        linear_graph.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), FragmentDataActivity.class);
                intent.putExtra("pageSet", 1);
                startActivityForResult(intent, RESTART_VPN_PROFILE);
            }
        });


        // Only updates that carry a reconnect name change the UI. Button text is set only for
        // the connected and disconnected states and is left as it is for any other state. The
        // click handler and reConnect decide their branch by comparing this text with "Connect",
        // so these strings act as the fragment's connection flag.
        mConn = new VPNConnector(getActivity(), false) {
            @Override
            public void onUpdate(OpenVpnService service) {
                if (service.getReconnectName() != null) {
                    // State is read from mConn.service, the connector's bound instance, while
                    // updateUI receives the callback's service argument. Both are normally the
                    // same object.
                    if (mConn.service.getConnectionState() == OpenVpnService.STATE_CONNECTED) {
                        btnConnectState.setText("Disconnect");
                        img_connect.setImageResource(R.drawable.ic_connect_profile);
                    } else if (mConn.service.getConnectionState() == OpenVpnService.STATE_DISCONNECTED) {
                        btnConnectState.setText("Connect");
                        img_connect.setImageResource(R.drawable.ic_disconnect_profile);
                    }
                    updateUI(service);
                }
            }
        };
        return root;
    }

    @Override
    public void onDestroyView() {
        // Unbinding here ties the connector's lifetime to the view, so updates stop before the
        // view fields it writes are torn down.
        mConn.unbind();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        List<VpnProfile> allvpn = new ArrayList<>(ProfileManager.getProfiles());
        Collections.sort(allvpn);
    }

    private void configNewVpnEntry(String domain) {
        // Strips every whitespace character, not just the ends, so " a b " becomes "ab". A blank
        // result returns early, which means no profile is created and no activity is started.
        domain = domain.replaceAll("\\s", "");
        if (domain.equals("")) return;

        // The new profile's UUID is the only link passed on to the permission activity, through
        // startVPN.
        VpnProfile np = ProfileManager.create(domain);
        startVPN(np);
    }

    private void startVPN(VpnProfile profile) {
        Intent startVPN = new Intent(getActivity(), GrantPermissionsActivity.class);
        // The extra key is the app's package name followed by ".UUID", and the value is the
        // profile UUID as a string. The launched activity looks the profile up by that string.
        startVPN.putExtra(getActivity().getPackageName() + ".UUID", profile.getUUID().toString());
        startVPN.setAction(Intent.ACTION_MAIN);
        startActivity(startVPN);
    }

    /**
     * Synchronized on the fragment instance so overlapping updates do not interleave label writes.
     * Counters change only while the state is STATE_CONNECTED.
     */
    synchronized private void updateUI(OpenVpnService service) {
        if (service != null) {
            if (service.getConnectionState() == OpenVpnService.STATE_CONNECTED) {
                // byte count comes as "down-downUnit-up-upUnit"
                String[] updatevalues = mConn.getByteCount().split("-");
                if (updatevalues.length >= 4) {
                    downLoadBit.setText(updatevalues[0]);
                    downloadKb.setText(updatevalues[1]);
                    uploadBitSecond.setText(updatevalues[2]);
                    uploadKb.setText(updatevalues[3]);
                }

            }
        }
    }

    /**
     * stopVPN is called only when a service is bound and connected. In any other case this
     * does nothing.
     */
    private void stopVPN() {
        if (mConn.service != null && mConn.service.getConnectionState() == OpenVpnService.STATE_CONNECTED)
            mConn.service.stopVPN();
    }

    private void ConnectData() {
        // The sort only fixes the deletion order. Every profile is deleted either way, so only the
        // one about to be created remains.
        List<VpnProfile> allvpn = new ArrayList<>(ProfileManager.getProfiles());
        Collections.sort(allvpn);
        for (int i = 0; i < allvpn.size(); i++) {
            String uuid = allvpn.get(i).getUUID().toString();
            ProfileManager.delete(uuid);
        }
        // Reads the static PROFILE_DOMAIN, so each caller must assign it first. PROFILE_USERNAME
        // and PROFILE_PASSWORD are not read in this method.
        configNewVpnEntry(ApplicationConstant.PROFILE_DOMAIN);

    }

    private void connectDialog(Context con, String strMode) {

        // The connect dialog is full screen with a custom background, and outside touches do not
        // close it. It ends through the 12-second timer or another dismissal such as back.
        dialogConnect = new Dialog(con);
        dialogConnect.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogConnect.setContentView(R.layout.dialog_connect);
        dialogConnect.setCanceledOnTouchOutside(false);
        // setStatusBarColor exists only from API 21, so the status-bar tint is applied only on
        // those versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            dialogConnect.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialogConnect.getWindow().setStatusBarColor(ContextCompat.getColor(con, R.color.colorStatus));

        }
        dialogConnect.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(con, R.drawable.dialog_bg));
        dialogConnect.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        dialogConnect.show();

        LinearLayout linearLayout = dialogConnect.findViewById(R.id.linear_Ads);
        TextView txt_head = dialogConnect.findViewById(R.id.txt_head);
        txt_head.setText(strMode);
        AdView adView = dialogConnect.findViewById(R.id.adView);

        try {
            // Succeeds only while adViewDialog is non-null and has no parent. Then the shared view
            // is shown and the dialog's own AdView is hidden.
            linearLayout.addView(adViewDialog);
            linearLayout.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("eeere", "errror");
            linearLayout.setVisibility(View.GONE);
            // The fallback AdView is loaded only when ads are enabled. Otherwise it gets no
            // request and its visibility is left as the layout defines it.
            if (new SetLocalPreferences(con).getAdEnable()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setVisibility(View.VISIBLE);
            }
        }


        // The connect dialog closes itself after 12000 ms whether or not the connection has
        // finished, unless the fragment has left its activity by then. The dismiss listener then
        // shows the interstitial if it is loaded.
        final Dialog dialog = dialogConnect;
        new Handler().postDelayed(new Runnable() {
            public void run() {
                Log.e("dialogConnect", "dialogConnect");
                if (isAdded()) dialog.dismiss();
            }
        }, 12000);
        // Every way the dialog can close, whether the timer or back, passes through this listener.
        // So a loaded interstitial can follow any connect attempt.
        dialogConnect.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                Log.e("Dismiss", "Dismiss");
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

            }
        });


    }

    private void DisconnectDialog(Context con) {
        // Unlike the connect dialog, this one closes on an outside touch. It is built the same way
        // and uses the shared adViewDialogDisconnect.
        final Dialog dialog = new Dialog(con);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_disconnect);
        dialog.setCanceledOnTouchOutside(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(con, R.color.colorStatus));

        }
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(con, R.drawable.dialog_bg));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

        Button btnCancel = dialog.findViewById(R.id.btnCancel);
        Button btnReconnect = dialog.findViewById(R.id.btnReconnect);
        LinearLayout linearLayout = dialog.findViewById(R.id.linear_adView);
        AdView adView = dialog.findViewById(R.id.adView);
        try {
            linearLayout.addView(adViewDialogDisconnect);
            linearLayout.setVisibility(View.VISIBLE);
            adView.setVisibility(View.GONE);
        } catch (Exception e) {
            Log.e("eeere", "errror");
            linearLayout.setVisibility(View.GONE);
            if (new SetLocalPreferences(con).getAdEnable()) {
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);

                adView.setVisibility(View.VISIBLE);
                // Each callback here only logs or defers to the base class. Ad behaviour is
                // unchanged apart from the log output.
                adView.setAdListener(new AdListener() {
                    public void onAdLeftApplication() {
                        super.onAdLeftApplication();
                    }

                    public void onAdClosed() {
                        super.onAdClosed();
                    }


                    public void onAdFailedToLoad(int errorCode) {
                        super.onAdFailedToLoad(errorCode);
                        Log.e("errorCode", "errorCode" + errorCode);

                    }


                    public void onAdLoaded() {
                        super.onAdLoaded();
                        Log.e("load", "load");
                    }

                    public void onAdClicked() {
                        super.onAdClicked();
                    }


                    public void onAdOpened() {
                        super.onAdOpened();
                        Log.e("open", "open");
                    }
                });
            }
        }

        // Cancel and the btnReconnect action both end in dismiss, so either one can lead to the
        // interstitial.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {

                Log.e("Dismiss", "Dismiss");
                if (mInterstitialAd.isLoaded()) {
                    mInterstitialAd.show();
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

            }
        });


        btnCancel.setOnClickListener(view -> {
            dialog.dismiss();
        });


        // Stops the running tunnel through the bound service and clears the fast-switch
        // preference. It also asks the host to hide its mode display when it implements
        // DataCommunication. The button text returns to "Connect" later, when onUpdate sees
        // STATE_DISCONNECTED.
        btnReconnect.setOnClickListener(view -> {
            this.mConn.service.stopVPN();
            SetLocalPreferences pref = new SetLocalPreferences(con);
            pref.setFastSwitch(false);
            try {
                if (mCallback != null) {
                    mCallback.setModeVisible(false);
                }
            } catch (Exception r) {

            }
            dialog.dismiss();
        });


        dialog.show();
    }

    /**
     * Runs when FragmentDataActivity returns a mode. When connected, it stops the tunnel, shows
     * the dialog at once and fetches the profile 6000 ms later, inside the dialog's 12000 ms
     * window. When disconnected, it fetches at once. A mode equal to "fast" in any case, such as
     * "FAST", gets the Fast Mode title, and anything else such as "def" gets Normal Mode.
     */
    public void reConnect(final String mode) {
        if (!btnConnectState.getText().toString().equalsIgnoreCase("Connect")) {
            try {
                // Any exception in this branch, for example from an unbound service, is swallowed.
                // In that case neither the dialog nor the delayed fetch happens.
                this.mConn.service.stopVPN();

                // give the running tunnel time to shut down before fetching a new profile; skipped
                // when the fragment has left its activity by then
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        Log.e("dialogConnect", "dialogConnect");
                        if (isAdded()) getApiProfile(mode, getActivity());
                    }
                }, 6000);

                if (mode.equalsIgnoreCase("fast"))
                    connectDialog(getActivity(), "Connecting with Fast Mode");
                else
                    connectDialog(getActivity(), "Connecting with Normal Mode");


            } catch (Exception e) {

            }

        } else {
            getApiProfile(mode, getActivity());
            if (mode.equalsIgnoreCase("fast"))
                connectDialog(getActivity(), "Connecting with Fast Mode");
            else
                connectDialog(getActivity(), "Connecting with Normal Mode");


        }


    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an RESULT_OK result for RESTART_VPN_PROFILE with data acts. A missing "result"
        // extra becomes "def". A null extras bundle throws, is caught, and leaves everything
        // unchanged.
        if (requestCode == RESTART_VPN_PROFILE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                try {
                    Bundle arguments = data.getExtras();
                    String mode = arguments.getString("result");
                    if (mode != null) {
                        reConnect(mode);
                    } else {
                        reConnect("def");
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Host callback. It stays null when the host does not implement DataCommunication, and every
     * use checks for null and also catches exceptions.
     */
    DataCommunication mCallback;


    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A failed cast is swallowed, leaving mCallback null rather than failing the attach.
            mCallback = (DataCommunication) context;
        } catch (Exception e) {

        }

    }

    private void getApiProfile(String mode, Context mContext) {
        // Offline, this only shows a toast. None of the fallbacks run, so the attempt ends here.
        if (VpnCommonUtils.isConnectingToInternet(mContext)) {
            Log.e("getApiProfile", "getApiProfile---");

            // Profile lookup falls back in a fixed chain: this base URL first, then the Git base
            // URL, then the start credentials saved in preferences. Any failed call, unsuccessful
            // response, null body or exception inside the handler moves on to the next step, so a
            // bad payload never stops the attempt. An answer that comes after the fragment has left
            // its activity is dropped.
            retrofitCommon.getAPIService(new SetLocalPreferences(mContext).getBaseUrl()).getProfile(mode, "PAK1").enqueue(new Callback<VPNProfileModel>() {
                @Override
                public void onResponse(Call<VPNProfileModel> call, Response<VPNProfileModel> response) {
                    if (!isAdded()) return;
                    if (response.isSuccessful()) {
                        if (response != null && response.body() != null) {
                            try {
                                // Credentials and the reported address are stored before the
                                // redirect and error checks. The next getMyIp comparison uses this
                                // stored address even when a dialog is shown instead of
                                // connecting.
                                SetLocalPreferences pref = new SetLocalPreferences(mContext);
                                pref.setUserName(response.body().getUsername());
                                pref.setUserPassword(response.body().getPassword());
                                pref.setUserDomain(response.body().getDomain());
                                pref.setMyIp(response.body().getMyip());
                                // The fast-switch preference is true only when the mode equals
                                // "fast" ignoring case. Any other mode, including "def", clears
                                // it.
                                if (mode.equalsIgnoreCase("fast")) {
                                    pref.setFastSwitch(true);

                                } else {
                                    pref.setFastSwitch(false);

                                }


                                try {
                                    if (mCallback != null) {
                                        if (mode.equalsIgnoreCase("fast")) {
                                            mCallback.setMode("Fast");
                                        } else {
                                            mCallback.setMode("Normal");
                                        }

                                    }
                                } catch (Exception r) {

                                }

                                // These static fields are what ConnectData reads through
                                // PROFILE_DOMAIN. They must be set before ConnectData runs, or it
                                // would import the previous profile.
                                ApplicationConstant.PROFILE_DOMAIN = response.body().getDomain();
                                ApplicationConstant.PROFILE_USERNAME = response.body().getUsername();
                                ApplicationConstant.PROFILE_PASSWORD = response.body().getPassword();
                                // Redirect is checked before error. A redirect shows an Install
                                // dialog for its URL, an error shows the error log with a Connect
                                // button, and only a plain reply calls ConnectData. Because the
                                // static fields are already set, that Connect button imports this
                                // same profile.
                                if (response.body().getRedirect()) {
                                    showErrorMessageDialog(mContext, true, response.body().getMessage(), response.body().getUrl());

                                } else {
                                    if (response.body().getError()) {
                                        showErrorMessageDialog(mContext, false, response.body().getErrorLog(), "");
                                    } else {
                                        ConnectData();
                                    }
                                }
                            } catch (Exception e) {
                                getGitApiProfile(mode, mContext);
                            }
                        } else {
                            getGitApiProfile(mode, mContext);
                        }

                    } else {
                        getGitApiProfile(mode, mContext);
                    }
                }

                @Override
                public void onFailure(Call<VPNProfileModel> call, Throwable t) {
                    if (!isAdded()) return;
                    getGitApiProfile(mode, mContext);


                }
            });
        } else {
            Toast.makeText(mContext, "please connect to internet", Toast.LENGTH_SHORT).show();
        }
    }


    private void getGitApiProfile(String mode, Context mContext) {
        // Starts an asynchronous refresh of the primary base URL. The result can only affect a
        // later getApiProfile call, not the request made below.
        updateFirebase();
        if (VpnCommonUtils.isConnectingToInternet(mContext)) {
            Log.e("git----", "gittProfile---");
            // Uses the Git base URL from preferences with the same mode and arguments. Its result
            // handling matches getApiProfile, except that each failure moves on to
            // getCommonDefaultProfile.
            retrofitCommon.getAPIService(new SetLocalPreferences(mContext).getGitBaseUrl()).getProfile(mode, "PAK1").enqueue(new Callback<VPNProfileModel>() {
                @Override
                public void onResponse(Call<VPNProfileModel> call, Response<VPNProfileModel> response) {
                    if (!isAdded()) return;
                    if (response.isSuccessful()) {
                        if (response != null && response.body() != null) {
                            try {

                                SetLocalPreferences pref = new SetLocalPreferences(mContext);
                                pref.setUserName(response.body().getUsername());
                                pref.setUserPassword(response.body().getPassword());
                                pref.setUserDomain(response.body().getDomain());
                                pref.setMyIp(response.body().getMyip());
                                if (mode.equalsIgnoreCase("fast")) {
                                    pref.setFastSwitch(true);

                                } else {
                                    pref.setFastSwitch(false);

                                }


                                try {
                                    if (mCallback != null) {
                                        if (mode.equalsIgnoreCase("fast")) {
                                            mCallback.setMode("Fast");
                                        } else {
                                            mCallback.setMode("Normal");
                                        }

                                    }
                                } catch (Exception r) {

                                }

                                ApplicationConstant.PROFILE_DOMAIN = response.body().getDomain();
                                ApplicationConstant.PROFILE_USERNAME = response.body().getUsername();
                                ApplicationConstant.PROFILE_PASSWORD = response.body().getPassword();
                                if (response.body().getRedirect()) {
                                    showErrorMessageDialog(mContext, true, response.body().getMessage(), response.body().getUrl());

                                } else {
                                    if (response.body().getError()) {
                                        showErrorMessageDialog(mContext, false, response.body().getErrorLog(), "");
                                    } else {
                                        ConnectData();
                                    }
                                }
                            } catch (Exception e) {
                                getCommonDefaultProfile(mode, mContext);
                            }
                        } else {
                            getCommonDefaultProfile(mode, mContext);
                        }

                    } else {
                        getCommonDefaultProfile(mode, mContext);
                    }
                }

                @Override
                public void onFailure(Call<VPNProfileModel> call, Throwable t) {
                    if (!isAdded()) return;

                    getCommonDefaultProfile(mode, mContext);
                }
            });
        } else {
            // As in getApiProfile, an offline check here ends the chain with a toast and skips the
            // last fallback.
            Toast.makeText(mContext, "please connect to internet", Toast.LENGTH_SHORT).show();
        }

    }

    private void getCommonDefaultProfile(String mode, Context mContext) {
        // Starts an asynchronous refresh of the Git base URL for later attempts. The current
        // attempt does not wait for it.
        updateGit();
        SetLocalPreferences pref = new SetLocalPreferences(mContext);

        // The start credentials are copied into the static fields but not into the user
        // preferences. connectWithCachedProfile therefore does not see them on a later tap.
        ApplicationConstant.PROFILE_DOMAIN = pref.getStartUserDomain();
        ApplicationConstant.PROFILE_USERNAME = pref.getStartUserName();
        ApplicationConstant.PROFILE_PASSWORD = pref.getStartUserPass();
        // A null or empty start domain ends the chain silently, with no dialog, toast or retry.
        if (ApplicationConstant.PROFILE_DOMAIN != null && !ApplicationConstant.PROFILE_DOMAIN.isEmpty()) {
            ConnectData();
        }

    }

    private void updateFirebase() {
        if (VpnCommonUtils.isConnectingToInternet(getActivity())) {
            try {
                Log.e("gitfirebase----", "gitfirebase---");
                FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
                // Reads the "name" node of the default database. A non-blank string value there
                // becomes the new primary base URL, and a null or blank value leaves the stored
                // one unchanged.
                DatabaseReference nameReference = firebaseDatabase.getReference("name");
                // addValueEventListener fires once with the current value and again on later
                // changes. The listener removes itself after the first delivery, which limits this
                // to a one-shot read.
                nameReference.addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        // This method is called once with the initial value and again
                        // whenever data at this location is updated.
                        try {
                            String get_url = dataSnapshot.getValue(String.class);
                            if (get_url != null && !get_url.trim().isEmpty()) {
                                // The try block catches any exception raised while reading or
                                // storing the value, for example after the fragment has left its
                                // activity, and the listener is still removed afterwards.
                                SetLocalPreferences pref = new SetLocalPreferences(getActivity());
                                pref.setBaseUrl(get_url);
                            }

                        } catch (Exception e) {

                        }
                        nameReference.removeEventListener(this);
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {
                        // Failed to read value
                    }
                });

            } catch (Exception e) {
            }

        }

    }

    private void updateGit() {
        try {
            // No converter factory is added, so this Retrofit instance can only return a raw
            // ResponseBody. The JSON is parsed by hand below.
            Retrofit retrofit = new Retrofit.Builder().baseUrl(ApplicationConstant.BASIC_CALL_GIT).build();

            APIService service = retrofit.create(APIService.class);
            Call<ResponseBody> call = service.getMainBase(ApplicationConstant.BASIC_CALL);

            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, @NonNull Response<ResponseBody> response) {
                    String stringResponse = "";
                    try {
                        // A null body throws here and is caught, leaving the string empty, so the
                        // blank check below skips parsing.
                        stringResponse = new String(response.body().bytes());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (!stringResponse.trim().isEmpty()) {
                        try {
                            // Expects a JSON object whose "code" string becomes the Git base URL.
                            // A missing key or invalid JSON throws, is caught, and leaves the
                            // stored URL as it was.
                            JSONObject object = new JSONObject(stringResponse);
                            String url = object.getString("code");

                            SetLocalPreferences pref = new SetLocalPreferences(getActivity());
                            pref.setGitBaseUrl(url);
                        } catch (Exception exception) {
                            exception.printStackTrace();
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

    private void showErrorMessageDialog(Context con, boolean isInstall, String message, String url) {


        // Shared by the redirect and error replies of both profile lookups. isInstall selects the
        // button label and its action.
        Dialog dialog = new Dialog(con);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_error_install);
        dialog.setCanceledOnTouchOutside(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            dialog.getWindow().setStatusBarColor(ContextCompat.getColor(con, R.color.colorStatus));
        }
        dialog.getWindow().setBackgroundDrawable(ContextCompat.getDrawable(con, R.drawable.dialog_bg));
        dialog.getWindow().setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        Button btnReconnect = dialog.findViewById(R.id.btnReconnect);
        TextView txt_center = dialog.findViewById(R.id.txt_center);
        txt_center.setText(message);
        if (isInstall) {
            btnReconnect.setText("Install");
        } else {
            btnReconnect.setText("Connect");
        }

        // Install opens the URL with ACTION_VIEW. Connect calls ConnectData, which imports the
        // domain already placed in PROFILE_DOMAIN by the caller. Both then close the dialog.
        btnReconnect.setOnClickListener(view -> {
            if (isInstall) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                dialog.dismiss();
            } else {
                ConnectData();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Decides whether the cached credentials can be reused. If the address reported now equals the
     * one stored with the last profile, the cached profile is used. If it differs, a fresh profile
     * is requested. Every failure path falls back to the cached profile. An answer that comes
     * after the fragment has left its activity is dropped.
     */
    private void getMyIp(Context mContext) {
        if (VpnCommonUtils.isConnectingToInternet(mContext)) {

            retrofitCommon.getAPIService(new SetLocalPreferences(mContext).getBaseUrl()).getMyIP().enqueue(new Callback<MyIpDetails>() {
                @Override
                public void onResponse(Call<MyIpDetails> call, Response<MyIpDetails> response) {
                    if (!isAdded()) return;
                    if (response.isSuccessful()) {
                        if (response != null && response.body() != null) {
                            try {
                                SetLocalPreferences pref = new SetLocalPreferences(mContext);
                                Log.e("api--", "re");
                                // getMyIp can return null from preferences, which throws here. The
                                // catch turns that into connectWithCachedProfile, which is the same
                                // path as a failed request.
                                if (pref.getMyIp().equalsIgnoreCase(response.body().getYouare())) {
                                    Log.e("api--", "true");
                                    connectWithCachedProfile();

                                } else {

                                    Log.e("api--", "false");

                                    getApiProfile("def", getActivity());

                                }
                                // Runs after the comparison so the branch above sees the old
                                // value. For example, stored "x" and reported "y" takes the
                                // fresh-profile branch, then stores "y".
                                pref.setMyIp(response.body().getYouare());

                            } catch (Exception e) {
                                connectWithCachedProfile();

                            }
                        } else {
                            connectWithCachedProfile();

                        }

                    } else {
                        connectWithCachedProfile();

                    }
                }

                @Override
                public void onFailure(Call<MyIpDetails> call, Throwable t) {
                    if (!isAdded()) return;
                    connectWithCachedProfile();

                }
            });
        } else {
            Toast.makeText(mContext, "please connect to internet", Toast.LENGTH_SHORT).show();
        }

    }


    /**
     * Requires non-empty domain, username and password in preferences before reuse. If any one is
     * missing, it asks the server for a "def" profile instead.
     */
    private void connectWithCachedProfile() {
        SetLocalPreferences pref = new SetLocalPreferences(getActivity());
        if (pref.getUserDomain() != null && !pref.getUserDomain().isEmpty()
                && pref.getUserName() != null && !pref.getUserName().isEmpty()
                && pref.getUserPassword() != null && !pref.getUserPassword().isEmpty()) {
            Log.e("api--", "old");
            // The cached values are copied into the static fields that ConnectData reads,
            // replacing whatever an earlier lookup left there.
            ApplicationConstant.PROFILE_DOMAIN = pref.getUserDomain();
            ApplicationConstant.PROFILE_USERNAME = pref.getUserName();
            ApplicationConstant.PROFILE_PASSWORD = pref.getUserPassword();

            ConnectData();

        } else {
            Log.e("api--", "new");

            // Fetching a fresh profile ends at getCommonDefaultProfile and never calls this method
            // again, so the cached-profile fallback cannot loop.
            getApiProfile("def", getActivity());

        }
    }

}
