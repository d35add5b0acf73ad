/*
 * Runs the device VPN service around the charon native library: it builds IKEv2 EAP connection
 * profiles for a chosen location and hands them to a single worker thread that starts and stops
 * the native daemon. A location request fetches that location's gateways, times a download from
 * each one, keeps the fastest and connects to them one at a time, falling back to the next gateway
 * when the native layer reports an error. The worker thread and the callers share the next-profile
 * fields under the service's own monitor. The state service binding is guarded by a separate lock,
 * and the worker is only started once that binding exists. BuilderAdapter and BuilderCache turn
 * addresses, routes, DNS servers and allowed apps into a TUN device.
 */
package com.mivenia.xspeed.logic;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.security.KeyChain;
import android.security.KeyChainException;
import android.system.OsConstants;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;
import com.mivenia.xspeed.MainActivity;
import com.mivenia.xspeed.R;
import com.mivenia.xspeed.api.ApiRequest;
import com.mivenia.xspeed.api.ApiResult;
import com.mivenia.xspeed.data.VpnProfile;
import com.mivenia.xspeed.data.VpnProfile.SelectedAppsHandling;
import com.mivenia.xspeed.data.VpnType;
import com.mivenia.xspeed.logic.VpnStateService.ErrorState;
import com.mivenia.xspeed.logic.VpnStateService.State;
import com.mivenia.xspeed.logic.imc.ImcState;
import com.mivenia.xspeed.logic.imc.RemediationInstruction;
import com.mivenia.xspeed.model.Config;
import com.mivenia.xspeed.model.GatewayVo;
import com.mivenia.xspeed.model.UserVo;
import com.mivenia.xspeed.utils.Connectivity;
import com.mivenia.xspeed.utils.DeviceUtil;
import com.mivenia.xspeed.utils.IPRange;
import com.mivenia.xspeed.utils.IPRangeSet;
import com.mivenia.xspeed.utils.LogUtil;
import com.mivenia.xspeed.utils.SmartRouteUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;

import org.strongswan.android.utils.Utils;

/**
 * Implementation of the strongSwan Android VPN Service.
 */
public class CharonVpnService extends VpnService implements Runnable {
    private static final String TAG = CharonVpnService.class.getSimpleName();
    public static final String LOG_FILE = "charon.log";
    /**
     * Created during service construction, so it posts to the looper of the thread that builds the
     * service; the API callbacks use it to toast and report errors on that thread.
     */
    private Handler handler = new Handler();
    /**
     * Kept separate from handler so that a new start command can cancel pending ReconnectJob polls
     * with removeCallbacksAndMessages(null) without touching other posted work.
     */
    private Handler reconnectHandler = new Handler();
    /**
     * Created in onCreate but only started in onServiceConnected, so the loop never runs before
     * mService can receive state updates.
     */
    private Thread mConnectionHandler;
    private VpnProfile mCurrentProfile;
    private VpnProfile mNextProfile;
    /**
     * Set by setNextProfile and cleared by run(), so several profile changes made before the
     * worker wakes collapse into one, and only the latest mNextProfile is used.
     */
    private volatile boolean mProfileUpdated;
    private volatile boolean mTerminate;
    /**
     * True from the start of a teardown until the next profile starts; while set, tunnel-down and
     * error reports from the native layer neither reconnect nor fall back to another gateway.
     */
    private volatile boolean mIsDisconnecting;
    /**
     * Holds the PEM text of the current profile's certificate field; getTrustedCertificates and
     * getUserCertificate parse it.
     */
    private volatile String mCurrentCertificateAlias;
    private VpnStateService mService;
    /**
     * Guards every read and write of mService, because the binding can change on the main thread
     * while the worker thread reports state.
     */
    private final Object mServiceLock = new Object();

    /**
     * Together with errorSend, this limits error reporting to one per start command: an error is
     * only forwarded once this is true, and errorSend then blocks any repeat until onStartCommand
     * resets both.
     */
    private boolean finishForError = false;
    private boolean errorSend = false;

    /**
     * Gateways still to be tried for the current location, fastest first;
     * obtainOneGatewayToConnect consumes it from the front.
     */
    private List<GatewayVo> gatewayToConnectList = new ArrayList<>();
    /**
     * Marks that the relay gateway has already been tried, so a second failure ends in an error
     * instead of retrying the relay.
     */
    private boolean useRelay = false;
    List<GatewayVo> relayGatewayVos = new ArrayList<>();

    private String mLogFile;
    private String mAppDir;
    // 设置此标识符可以在连接服务时不启动VPN配置文件
    public static final String KEY_START_ONLY = "KEY_START_ONLY";
    /**
     * When true the start command acts as a toggle: it disconnects if already connected, and
     * otherwise it requires a logged-in user and shows a connect message.
     */
    public static final String KEY_CONNECT_OR_DISCONNECT = "KEY_CONNECT_OR_DISCONNECT";
    /**
     * Sets the state to CONNECTED without starting any tunnel.
     */
    public static final String KEY_FAKE_MODE = "KEY_FAKE_MODE";
    /**
     * Reconnects to the location stored in Config instead of the one in KEY_LOCATION.
     */
    public static final String KEY_RECONNECT = "KEY_RECONNECT";
    public static final String KEY_MAKE_FOREGROUND = "KEY_MAKE_FOREGROUND";
    public static final String KEY_LOCATION = "KEY_LOCATION";

    private String currentLocation = null;

    private Context context;

    private Config config;


    private boolean isSmartRoute = false;

    /**
     * True only while the last TUN device was built with a per-app allow list; configAllowApps
     * sets it on each build.
     */
    public boolean isUsingSmartRoute(){
        return isSmartRoute;
    }

    /**
     * Records the native log path and app dir for initializeCharon, binds the state service (which
     * later starts the worker thread) and listens for connectivity changes to detect
     * mobile-to-wifi switches.
     */
    @Override
    public void onCreate() {
        mLogFile = getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
        mAppDir = getFilesDir().getAbsolutePath();
        mConnectionHandler = new Thread(this);
        Intent intent = new Intent(this, VpnStateService.class);
        // BIND_AUTO_CREATE creates the state service if it is not running; the binding is released
        // in onDestroy.
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        this.context = this;

        config = Config.get(this);

        networkManagerReceiver = new NetworkManagerReceiver();
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkManagerReceiver, intentFilter);
    }

    /**
     * Chooses one action per intent in a fixed order: start-only, fake mode, toggle checks, then
     * reconnect, connect to a location, or disconnect when no location is given. A null intent
     * does nothing. START_NOT_STICKY is returned on every path, so the system does not restart the
     * service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Lets the service be created and bound without touching the tunnel.
            if (intent.getBooleanExtra(KEY_START_ONLY, false)) {
                return START_NOT_STICKY;
            }

            if (intent.getBooleanExtra(KEY_FAKE_MODE, false)) {
                setState(State.CONNECTED);
                return START_NOT_STICKY;
            }

            boolean shouldToast = intent.getBooleanExtra(KEY_CONNECT_OR_DISCONNECT, false);
            if (shouldToast) {
                // If the state service is not yet bound, mService is null and the toggle goes on
                // to connect rather than disconnect.
                if (mService != null && mService.getState() == State.CONNECTED) {
                    Toast.makeText(this, R.string.vpn_disconnect_msg, Toast.LENGTH_SHORT).show();
                    setNextProfile(null);
                    return START_NOT_STICKY;
                }

                if (config.getUserVo() == null) {
                    Toast.makeText(this, R.string.login_require_msg, Toast.LENGTH_SHORT).show();
                    return START_NOT_STICKY;
                } else {
                    Toast.makeText(this, R.string.vpn_connect_msg, Toast.LENGTH_SHORT).show();
                }
            }

            // Drops any ReconnectJob still polling from an earlier command so it cannot start a
            // second connection.
            reconnectHandler.removeCallbacksAndMessages(null);
            String location = intent.getStringExtra(KEY_LOCATION);
            boolean isReconnect = intent.getBooleanExtra(KEY_RECONNECT, false);


            // Reset before every new attempt so that its first error can be reported again.
            finishForError = false;
            errorSend = false;

            // A fresh list clears any relay left from the last attempt.
            useRelay = false;
            relayGatewayVos = new ArrayList<>();

            if (isReconnect) {

                reconnect();
            } else if (location != null && location.length() > 0) {
                acquireVpnAndConnect(location);
            } else {
                // Neither a reconnect nor a location means the command is a disconnect: a null
                // profile makes the worker tear the tunnel down and go to DISABLED.
                setNextProfile(null);
            }

        }

        return START_NOT_STICKY;
    }

    /**
     * Reconnects to the saved location. If the current tunnel is not yet DISABLED it is torn down
     * first and ReconnectJob waits for it; otherwise the connection starts at once. Nothing
     * happens when no location is saved.
     */
    private void reconnect() {
        String location = config.getCurrentLocation();

        if (location != null && location.length() > 0) {
            if (mService != null && mService.getState() != State.DISABLED) {
                setNextProfile(null);

                reconnectHandler.removeCallbacksAndMessages(null);
                reconnectHandler.post(new ReconnectJob(location));
            } else {
                acquireVpnAndConnect(location);
            }
        }
    }

    /**
     * Polls the state on reconnectHandler until the old tunnel reports DISABLED and then connects.
     * The first run is posted at once and up to 20 more follow at 300 ms intervals, so it gives up
     * after about 20 × 300 = 6000 ms without connecting.
     */
    private class ReconnectJob implements Runnable {

        private String location;
        private int count;

        public ReconnectJob(String location) {
            this.location = location;
            this.count = 0;
        }

        @Override
        public void run() {
            // mService is read without mServiceLock here; reconnect only posts this job after
            // seeing a non-null mService.
            if (mService.getState() == State.DISABLED) {
                acquireVpnAndConnect(location);
            } else if (count < 20) {
                reconnectHandler.postDelayed(this, 300);
                count++;
            }
        }
    }

    /**
     * Called when the system revokes VPN permission; a null profile makes the worker tear the
     * tunnel down.
     */
    @Override
    public void onRevoke() {
        setNextProfile(null);
    }

    /**
     * Stops the worker thread first and only then releases the receiver and the binding. The order
     * matters because the worker reports DISABLED through mService while it exits.
     */
    @Override
    public void onDestroy() {
        // Must be set before the null profile is queued: the run loop leaves its main loop only
        // when it sees a null profile with mTerminate already true.
        mTerminate = true;
        setNextProfile(null);
        try {
            // Waits for the worker to finish its teardown. If the state service was never bound,
            // the thread was never started, so join returns at once.
            mConnectionHandler.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (networkManagerReceiver != null) {
            unregisterReceiver(networkManagerReceiver);
        }
        if (mService != null) {
            unbindService(mServiceConnection);
        }
    }

    /**
     * Publishes the bound VpnStateService under mServiceLock; every forwarding method drops its
     * update while mService is null.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            synchronized (mServiceLock) {
                mService = null;
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            VpnStateService.LocalBinder binder = (VpnStateService.LocalBinder) service;
            synchronized (mServiceLock) {
                mService = binder.getService();
            }
            // start the handler thread once the state service is bound
            mConnectionHandler.start();
        }
    };

    /**
     * Status codes handed to updateStatus; the five error codes each map to an ErrorState there
     * and trigger tryFallbackGateway.
     */
    private static final int STATE_CHILD_SA_UP = 1;
    private static final int STATE_CHILD_SA_DOWN = 2;
    private static final int STATE_AUTH_ERROR = 3;
    private static final int STATE_PEER_AUTH_ERROR = 4;
    private static final int STATE_LOOKUP_ERROR = 5;
    private static final int STATE_UNREACHABLE_ERROR = 6;
    private static final int STATE_GENERIC_ERROR = 7;

    /**
     * How many of the fastest measured gateways are kept as candidates for one location.
     */
    private static final int GATEWAY_CONNECT_SIZE = 2;

    private NetworkManagerReceiver networkManagerReceiver;

    /**
     * Tracks the previous network type and toasts only on a switch from mobile to wifi while
     * connected; other transitions only update preType.
     */
    private class NetworkManagerReceiver extends BroadcastReceiver {
        /**
         * Starts as mobile, so a wifi broadcast right after registration while connected also
         * counts as a switch.
         */
        private int preType = ConnectivityManager.TYPE_MOBILE;

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = Connectivity.getNetworkInfo(context);
            if (info != null) {
                int type = info.getType();
                if (preType == ConnectivityManager.TYPE_MOBILE && type == ConnectivityManager.TYPE_WIFI) {
                    if (mService != null && mService.getState() == State.CONNECTED) {
                        Toast.makeText(context, R.string.network_switch, Toast.LENGTH_LONG).show();
                    }
                }
                preType = info.getType();
            }
        }
    }

    /**
     * Asks the API to acquire the gateway for the logged-in user, then builds an IKEv2 EAP profile
     * with the username and the user's token as password. The certificate field carries PEM text
     * instead of a key store alias, and getTrustedCertificates parses it later. On failure the
     * toast and the VIP_EXPIRED error run on handler's thread.
     */
    private void prepareProfileAndConnect(GatewayVo gatewayVo) {
        final VpnProfile profile = new VpnProfile();
        // Read before the request is sent, so the profile uses the user that was logged in when
        // the attempt started.
        final UserVo userVo = config.getUserVo();
        ApiRequest.Companion.get(this).getAcquire(gatewayVo, (ApiResult r) -> {
            if (r.isSuccess()) {
                if (gatewayVo != null && userVo != null) {
                    profile.setName(getResources().getString(R.string.app_name));
                    profile.setGateway(gatewayVo.getIp());
                    profile.setUsername(userVo.getUsername());
                    profile.setPassword(userVo.getToken());
                    profile.setCertificateAlias("-----BEGIN CERTIFICATE-----\n" +
                            "MIIDGjCCAgKgAwIBAgIIMYFZpZofj1YwDQYJKoZIhvcNAQELBQAwKzELMAkGA1UE\n" +
                            "BhMCVVMxDTALBgNVBAoTBHNoaXAxDTALBgNVBAMTBHNoaXAwHhcNMjAwODEwMDcw\n" +
                            "NzU1WhcNMzAwODA4MDcwNzU1WjArMQswCQYDVQQGEwJVUzENMAsGA1UEChMEc2hp\n" +
                            "cDENMAsGA1UEAxMEc2hpcDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEB\n" +
                            "AI86CGVg6DWjHiu3BetMYQXm3qSZpSZY8xBpilNrVkjbWfAhoIjYhAEwyGpFyPJw\n" +
                            "Hg4pKkUS1Dnn/10RnsnqYZrX4XfaKVeIdcQAqKSrcmUM38q3sT+dOx2dxXVSbyrc\n" +
                            "DEwUkmKNiIY1tgCtnmL0fxljcKc495hoJjjOKn4a71c+k1NOVlkN2EHMH1KK4K7V\n" +
                            "xXOzkxSYKzthX4BOe8/R8GFOcfqFsxy+BTSckr43gqJmh/OnDg/cyP7SMoTVP2Fw\n" +
                            "77X1+kECXa3Vjdl1jo0ZepyicTJWu0Iemf0I+YHNr3zYzt4DOp9/jP/YOjMqXgeq\n" +
                            "ILwNk+5FsJXnvlh9MT1YSs8CAwEAAaNCMEAwDwYDVR0TAQH/BAUwAwEB/zAOBgNV\n" +
                            "HQ8BAf8EBAMCAQYwHQYDVR0OBBYEFBBIKO+oECUSzSBHsjXEVJ1pUJGGMA0GCSqG\n" +
                            "SIb3DQEBCwUAA4IBAQBybcKFb1DRbxOFZnkWT4Oz1uzjXSDq4HDnpNvFZJylxsC8\n" +
                            "+w/kpZ1zOysPg6zff4l2ZFgn0gWX6OqGstjwvqIVk7XKHpqqNAoTDoR65WJv2cMq\n" +
                            "w0kJ+cIVu4gZrfStFaz2xcMdYtRUZGOnK+a0uLSz3KKNLvn/q9f467A/aXNuPCJD\n" +
                            "WJoWXNr89HkxTCTRtADnYd1IjGtllvKF4N4G60q/7d/SS+qlKauocYmRUKdnvPXz\n" +
                            "cuSdfZ0Q0gKGFi+ps7yjvz1fkQxmOw4qKa88/Zl9KwiiyI6oiFo9gF8bgACkf08L\n" +
                            "8G7NyEqZgpMSF/gThD+ieulF8to7nBXPWCdWKQgS\n" +
                            "-----END CERTIFICATE-----");
                    profile.setPort(gatewayVo.getPort());
                    profile.setVpnType(VpnType.IKEV2_EAP);
                }
                // Queuing the profile wakes the worker thread, which stops any current tunnel
                // before it starts this one.
                setNextProfile(profile);
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, r.getErrMsg(), Toast.LENGTH_LONG).show();
                        // Cleared before the error is sent, because setErrorDisconnect drops
                        // errors while a teardown is marked as running.
                        mIsDisconnecting = false;
                        finishForError = true;
                        setErrorDisconnect(ErrorState.VIP_EXPIRED);
                    }
                });
            }
            return null;
        });
    }

    /**
     * Resolves a location into a connection: it records the location, shows CONNECTING, loads the
     * gateway list, measures their speeds and connects to the fastest. The other candidates stay
     * in gatewayToConnectList for tryFallbackGateway. With no logged-in user it returns quietly
     * and sets no state.
     */
    private void acquireVpnAndConnect(String location) {
        currentLocation = location;

        // Cleared at the start so that candidates from an earlier location are never used as
        // fallbacks.
        gatewayToConnectList = new ArrayList<>();

        if (config.getUserVo() == null) {
            return;
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setState(State.CONNECTING);
                }
            });
        }
        ApiRequest.Companion.get(this).loadLineList(location, (ApiResult r) -> {
            if (r.isSuccess()) {
                // The response's "locations" array is taken as the list of gateways to measure.
                JsonArray jsonArray = r.getJsonNode().getAsJsonArray("locations");
                final List<GatewayVo> gatewayVoList = r.getData(jsonArray, new TypeToken<List<GatewayVo>>() {
                });
                // An empty list is reported as ACQUIRE_FAIL with a hint to try another location;
                // no speed test runs.
                if(gatewayVoList.size() == 0){
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(context, R.string.try_another, Toast.LENGTH_SHORT).show();
                            finishForError = true;
                            mIsDisconnecting = false;
                            setErrorDisconnect(ErrorState.ACQUIRE_FAIL);
                        }
                    });
                }else {
                    getFastestGateway(gatewayVoList, new SpeedListenerInterface() {
                        @Override
                        public void callback(List<GatewayVo> gatewayVos) {
                            LogUtil.d("获取的网关：" + gatewayVos);
                            gatewayToConnectList = gatewayVos;
                            // Takes the fastest gateway off the front of the list, so the list
                            // then holds only the fallbacks. For example, with candidates [A, B],
                            // A is connected now and B remains.
                            GatewayVo targetGateway = obtainOneGatewayToConnect();
                            if (targetGateway != null) {
                                prepareProfileAndConnect(targetGateway);
                            } else {
                                tryFallbackGateway(ErrorState.ACQUIRE_FAIL);
                            }
                        }
                    });
                }
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, r.getErrMsg(), Toast.LENGTH_LONG).show();
                        mIsDisconnecting = false;
                        finishForError = true;
                        setErrorDisconnect(ErrorState.VIP_EXPIRED);
                    }
                });
            }
            return null;
        });
    }

    /**
     * Starts a service for the given intent action and reports whether the system found a
     * component for it. An empty action or any exception gives false.
     */
    private boolean isSsCheck(String scheme) {
        if (scheme.length() > 0) {
            Intent intent = new Intent(scheme);
            try {
                ComponentName localComponentName = startService(intent);
                return localComponentName != null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }


    /**
     * Pairs a gateway with its measured speed in bit/s; compareTo sorts in descending speed, so
     * speeds 3M, 8M and 5M sort as 8M, 5M, 3M and the fastest comes first.
     */
    private class GatewaySpeed implements Comparable<GatewaySpeed> {
        GatewayVo gatewayVo;
        long speed;

        @Override
        public int compareTo(GatewaySpeed o) {
            if (this.speed > o.speed) {
                return -1;
            } else if (this.speed < o.speed) {
                return 1;
            }
            return 0;
        }
    }

    /**
     * Starts one raw download per gateway and times each one. Once the count of finished responses
     * equals the number of gateways, it sorts the results and passes the GATEWAY_CONNECT_SIZE
     * fastest to the listener. For example, with 5 gateways the listener gets the 2 fastest.
     */
    private void getFastestGateway(List<GatewayVo> gatewayVos, SpeedListenerInterface speedListenerInterface) {
        // A one-element array so the lambdas can change the shared count; the class lock below
        // guards it.
        final int[] fastGatewayCount = {0};
        List<GatewaySpeed> gatewaySpeedList = new ArrayList<>();

        for (GatewayVo gatewayVo : gatewayVos) {
            ApiRequest.Companion.get(context).getRequestStreamRaw
                    (gatewayVo.getIp(), String.valueOf(gatewayVo.getHttpPort()),(inputStream) -> {
                // Responses may arrive on several threads. Each download is timed on its own
                // thread; the counter and list are only touched under the class lock.
                long speed = getGatewaySpeed(inputStream);
                synchronized (CharonVpnService.class) {
                    fastGatewayCount[0]++;
                    LogUtil.d(gatewayVo.getIp() + " ：速度：" + speed + "个数：" + fastGatewayCount[0] + "总数：" + gatewayVos.size());
                    GatewaySpeed gatewaySpeed = new GatewaySpeed();
                    gatewaySpeed.gatewayVo = gatewayVo;
                    gatewaySpeed.speed = speed;

                    gatewaySpeedList.add(gatewaySpeed);
                    // Only the response that brings the count up to the list size builds the
                    // result, so the listener is called once.
                    if (fastGatewayCount[0] == gatewayVos.size()) {//所有渠道都已获取
                        Collections.sort(gatewaySpeedList);
                        List<GatewayVo> targetGateways = new ArrayList<>();
                        for (GatewaySpeed gatewaySpeed1 : gatewaySpeedList) {
                            if (targetGateways.size() < GATEWAY_CONNECT_SIZE) {
                                targetGateways.add(gatewaySpeed1.gatewayVo);
                            }
                        }
                        speedListenerInterface.callback(targetGateways);
                    }
                }

                return null;
            });

        }
    }

    private interface SpeedListenerInterface {
        void callback(List<GatewayVo> gatewayVos);
    }

    /**
     * Synchronized on the service so that the speed callback and tryFallbackGateway never take the
     * same gateway twice; it returns null once the list is empty.
     */
    private synchronized GatewayVo obtainOneGatewayToConnect() {
        if (gatewayToConnectList.size() > 0) {
            return gatewayToConnectList.remove(0);
        }
        return null;
    }

    /**
     * @param inputStream
     * @return 返回 bit/s
     */
    private long getGatewaySpeed(InputStream inputStream) {
        // Reads the stream to its end and turns bytes per elapsed millisecond into bit/s. For
        // example, 250,000 bytes in 500 ms gives 250000 × 8 × 1000 / 500 = 4,000,000 bit/s. A read
        // error gives 0, so a failing gateway sorts last.
        try {
            long totalRead = 0;
            long before = Calendar.getInstance().getTimeInMillis();
            byte[] data = new byte[2048];
            for (int length = 0; (length = inputStream.read(data)) != -1; ) {
                totalRead += length;
            }
            inputStream.close();
            long after = Calendar.getInstance().getTimeInMillis();
            long diffTime = after - before;
            // Guards against division by zero when the whole body arrives within the same
            // millisecond.
            if (diffTime == 0) {
                return 0L;
            }
            return (long) (totalRead * 8.0 * 1000.0 / diffTime);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0L;
    }

    /**
     * The only way profile changes reach the worker thread: a profile means stop the current
     * tunnel and connect to it, and null means disconnect. notifyAll wakes run(), which waits on
     * this same monitor.
     */
    private void setNextProfile(VpnProfile profile) {
        synchronized (this) {
            mNextProfile = profile;
            mProfileUpdated = true;
            this.notifyAll();
        }
    }


    /**
     * The worker loop. It waits for a profile change, always stops the current tunnel, then either
     * starts charon with the new profile or reports DISABLED, leaving the loop if the service is
     * terminating. The whole body runs holding the service's monitor, so callers of setNextProfile
     * block until the loop reaches wait() again.
     */
    @Override
    public void run() {
        /**
         * Wait until profile is updated or thread is killed.
         */
        mainloop:
        while (true) {
            synchronized (this) {
                try {
                    // Checked in a loop so that a spurious wakeup does not run a change that never
                    // happened.
                    while (!mProfileUpdated) {
                        wait();
                    }
                    mProfileUpdated = false;
                    /* remove old tunnel before trying to set up new one,
                     * show that we are trying to reconnect */
                    stopCurrentConnection();

                    if (mNextProfile != null) {
                        mCurrentProfile = mNextProfile;
                        mNextProfile = null;
                        // Must be set before initializeCharon, because the certificate methods
                        // parse this field while the connection is set up.
                        mCurrentCertificateAlias = mCurrentProfile.getCertificateAlias();
                        LogUtil.d("VPN 连接," + mCurrentProfile.getCertificateAlias() + ":::" + mCurrentProfile.getName());
                        startConnection(mCurrentProfile);
                        // Cleared only after the new profile is in place, so that tunnel-down
                        // reports from the old connection are still ignored during the switch.
                        mIsDisconnecting = false;
                        SimpleFetcher.enable();

                        BuilderAdapter builderAdapter = new BuilderAdapter();
                        builderAdapter.setProfile(mCurrentProfile);
                        // The adapter becomes the builder for the TUN device; it is configured
                        // from mCurrentProfile before the native daemon starts.
                        if (initializeCharon(builderAdapter, mLogFile, mAppDir, true)) {
                            Log.i(TAG, "charon started");
                        } else {
                            // On failure the error is forced through (finishForError) and the
                            // state returns to DISABLED; continue goes back to waiting for the
                            // next profile change.
                            Log.e(TAG, "failed to start charon");
                            finishForError = true;
                            setError(ErrorState.GENERIC_ERROR);
                            setState(State.DISABLED);
                            mCurrentProfile = null;
                            continue;
                        }

                        SettingsWriter writer = new SettingsWriter();
                        writer.setValue("global.language", Locale.getDefault().getLanguage());
                        // The MTU given to charon is fixed at 1280 whatever the profile says.
                        writer.setValue("global.mtu", Integer.valueOf(1280));

                        String type = mCurrentProfile.getVpnType().getIdentifier();
                        writer.setValue("connection." + "type", type);
                        writer.setValue("connection." + "server", mCurrentProfile.getGateway());
                        writer.setValue("connection." + "port", mCurrentProfile.getPort());
                        writer.setValue("connection." + "username", mCurrentProfile.getUsername());
                        writer.setValue("connection." + "password", mCurrentProfile.getPassword());
                        // The serialized settings carry the server, port, username and password
                        // that the native side needs to start the IKE connection.
                        initiate(writer.serialize());
                    } else {
                        setState(State.DISABLED);
                        if (mTerminate) {
                            break mainloop;
                        }
                    }
                } catch (InterruptedException ex) {
                    // An interrupted wait still tears down any running tunnel, so the service
                    // never keeps a connection its state no longer shows.
                    stopCurrentConnection();
                    setState(State.DISABLED);
                }
            }
        }
    }

    /**
     * Does nothing without a current profile. Otherwise it marks the teardown before
     * deinitializing charon, so the CHILD_SA_DOWN and error reports caused by the shutdown neither
     * queue another disconnect nor try a fallback gateway.
     */
    private void stopCurrentConnection() {
        synchronized (this) {
            if (mCurrentProfile != null) {
                setState(State.DISCONNECTING);
                mIsDisconnecting = true;
                deinitializeCharon();
                Log.i(TAG, "charon stopped");
                mCurrentProfile = null;
            }
        }
    }

    /**
     * 启动连接
     *
     * @param profile
     */
    private void startConnection(VpnProfile profile) {
        // Tells the state service which profile is connecting; the call is dropped if the binding
        // is gone.
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.startConnection(profile);
            }
        }
    }

    /**
     * Every state change goes through the state service under mServiceLock; it is dropped when the
     * service is not bound.
     */
    private void setState(State state) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setState(state, this);
            }
        }
    }

    /**
     * Returns the empty string when no profile is active.
     */
    private String getCurrentGateway() {
        if (mCurrentProfile != null) {
            return mCurrentProfile.getGateway();
        }
        return "";
    }

    /**
     * Forwards the error only when finishForError is set and no error has been sent since the last
     * start command. errorSend is set just before the call, and only when a service is bound.
     */
    private void setError(ErrorState error) {
        if (finishForError == false) {
            return;
        }
        if (errorSend) {
            return;
        }
        synchronized (mServiceLock) {
            if (mService != null) {
                errorSend = true;
                mService.setError(error);


            }
        }
    }

    private void setImcState(ImcState state) {
        synchronized (mServiceLock) {
            if (mService != null) {
                mService.setImcState(state);
            }
        }
    }

    /**
     * Like setError but also dropped while a teardown is running, so errors caused by a deliberate
     * disconnect are not shown. errorSend stays false when the error is dropped, so a later error
     * can still be reported.
     */
    private void setErrorDisconnect(ErrorState error) {
        if (finishForError == false) {
            return;
        }
        if (errorSend) {
            return;
        }
        synchronized (mServiceLock) {
            if (mService != null && !mIsDisconnecting) {
                mService.setError(error);
                errorSend = true;
            }
        }
    }

    /**
     * Starts the native daemon with the adapter that builds the TUN device; it returns false on
     * failure.
     */
    public native boolean initializeCharon(BuilderAdapter builder, String logfile, String appdir,
                                    boolean byod);

    /**
     * Takes the text from SettingsWriter.serialize() and starts a connection with it.
     */
    public native void initiate(String settings);

    public native void deinitializeCharon();

    static {
        // On releases before JELLY_BEAN_MR2, the dependent libraries are loaded one by one, in
        // this order, before the bridge library; newer releases load only androidbridge.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            System.loadLibrary("strongswan");
            System.loadLibrary("tpmtss");
            System.loadLibrary("tncif");
            System.loadLibrary("tnccs");
            System.loadLibrary("imcv");
            System.loadLibrary("charon");
            System.loadLibrary("ipsec");
        }
        System.loadLibrary("androidbridge");
    }

    /**
     * Maps a status code to a state change. Tunnel up gives CONNECTED. Tunnel down disconnects
     * unless a teardown is already running. Every error code tries the next gateway before any
     * error is reported.
     */
    public void updateStatus(int status) {
        switch (status) {
            case STATE_CHILD_SA_UP:
                setState(State.CONNECTED);
                break;
            case STATE_CHILD_SA_DOWN:
                // Without this check, the down event from a deliberate teardown would queue a
                // second disconnect.
                if (!mIsDisconnecting) {
                    setNextProfile(null);
                }
                break;
            case STATE_AUTH_ERROR:
                tryFallbackGateway(ErrorState.AUTH_FAILED);
                break;
            case STATE_PEER_AUTH_ERROR:
                tryFallbackGateway(ErrorState.PEER_AUTH_FAILED);
                break;
            case STATE_LOOKUP_ERROR:
                tryFallbackGateway(ErrorState.LOOKUP_FAILED);
                break;
            case STATE_UNREACHABLE_ERROR:
                tryFallbackGateway(ErrorState.UNREACHABLE);
                break;
            case STATE_GENERIC_ERROR:
                tryFallbackGateway(ErrorState.GENERIC_ERROR);
                break;
            default:
                Log.e(TAG, "Unknown status code received");
                break;
        }
    }


    /**
     * Moves to the next candidate, then to the first relay gateway, and only then reports the
     * error. For example, with candidates [A, B] and no relay: A was taken at connect time, its
     * auth error connects B, and B's error reports AUTH_FAILED. Ignored entirely while a teardown
     * is running.
     */
    private void tryFallbackGateway(ErrorState errorState) {

        if (mIsDisconnecting) {
            return;
        }

        GatewayVo targetGateway = obtainOneGatewayToConnect();
        if (targetGateway != null) {
            LogUtil.d("try more gateway.....");
            prepareProfileAndConnect(targetGateway);
            return;
        } else {
            if (useRelay) {
                // Forces the error through, since this attempt has no gateway left to try.
                finishForError = true;
                setErrorDisconnect(errorState);
            } else {
                if (relayGatewayVos.size() > 0) {
                    LogUtil.d("use relay.....");
                    useRelay = true;
                    prepareProfileAndConnect(relayGatewayVos.get(0));
                } else {
                    finishForError = true;
                    setErrorDisconnect(errorState);
                }
            }
        }
    }

    /**
     * Unknown values give null from fromValue and are ignored.
     */
    public void updateImcState(int state) {
        ImcState imcState = ImcState.fromValue(state);
        if (imcState != null) {
            setImcState(imcState);
        }
    }

    /**
     * Parses the XML into instructions and forwards each one to the state service, taking
     * mServiceLock per instruction.
     */
    public void addRemediationInstruction(String xml) {
        for (RemediationInstruction instruction : RemediationInstruction.fromXml(xml)) {
            synchronized (mServiceLock) {
                if (mService != null) {
                    mService.addRemediationInstruction(instruction);
                }
            }
        }
    }

    /**
     * Collects the tunnel settings into a BuilderCache and turns them into TUN devices. Each
     * successful establish keeps the used cache as mEstablishedCache and starts a fresh builder
     * and cache, so a later device can be made without closing the current one. All public methods
     * are synchronized on the adapter.
     */
    public class BuilderAdapter {
        private VpnProfile mProfile;
        private Builder mBuilder;
        /**
         * Settings gathered for the next device; replaced after each successful establish.
         */
        private BuilderCache mCache;
        /**
         * Settings of the last device that was established; establishNoDns rebuilds from it.
         */
        private BuilderCache mEstablishedCache;
        /**
         * Reads and discards packets from the blocking device made by establishBlocking until a
         * real device replaces it.
         */
        private PacketDropper mDropper = new PacketDropper();
        private boolean routeInited = false;

        /**
         * Must be called before any other method, because each one uses mBuilder or mCache, which
         * are only created here.
         */
        public synchronized void setProfile(VpnProfile profile) {
            mProfile = profile;
            mBuilder = createBuilder(mProfile.getName());
            mCache = new BuilderCache(mProfile);
        }

        private Builder createBuilder(String name) {
            Builder builder = new Builder();
            builder.setSession(name);

            Context context = getApplicationContext();
            Intent intent = new Intent(context, MainActivity.class);
            // Lets the system open MainActivity from the VPN settings; FLAG_UPDATE_CURRENT reuses
            // one PendingIntent for request code 0.
            builder.setConfigureIntent(PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT));
            return builder;
        }

        /**
         * Returns false instead of throwing if the value is rejected; the add, DNS, route and MTU
         * methods share this pattern.
         */
        public synchronized boolean addAddress(String address, int prefixLength) {
            try {
                mCache.addAddress(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public synchronized boolean addDnsServer(String address) {
            try {
                mCache.addDnsServer(address);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public synchronized boolean addRoute(String address, int prefixLength) {
            try {
                mCache.addRoute(address, prefixLength);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Unlike the other settings, the search domain goes straight to the current builder, so it
         * only affects the next device built from that builder.
         */
        public synchronized boolean addSearchDomain(String domain) {
            try {
                mBuilder.addSearchDomain(domain);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        public synchronized boolean setMtu(int mtu) {
            try {
                mCache.setMtu(mtu);
                return true;
            } catch (IllegalArgumentException ex) {
                return false;
            }
        }

        /**
         * Applies the cache to the builder and establishes the device. The blocking dropper is
         * stopped only after a new descriptor exists, so traffic stays captured across the switch.
         * It returns null if the builder throws or gives no descriptor.
         */
        private synchronized ParcelFileDescriptor establishIntern() {
            ParcelFileDescriptor fd;
            try {
                mCache.applyData(mBuilder);
                fd = mBuilder.establish();
                if (fd != null) {
                    closeBlocking();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            if (fd == null) {
                return null;
            }

            /* create a copy of the builder, initialized with the current
             * config, so that we can create another TUN device without
             * closing this, if required */
            mBuilder = createBuilder(mProfile.getName());
            // The cache just applied becomes the established one, and a fresh cache from the
            // profile collects the next changes.
            mEstablishedCache = mCache;
            mCache = new BuilderCache(mProfile);
            return fd;
        }

        /**
         * Returns the raw descriptor, detached so the caller owns it, or -1 on failure. The last
         * connection time is recorded even when establishing failed.
         */
        public synchronized int establish() {
            ParcelFileDescriptor fd = establishIntern();
            if (mService != null) {
                mService.setLastConnectionTime(System.currentTimeMillis());
            }
            if (fd != null) {
                return fd.detachFd();
            }
            return -1;
        }

        public synchronized void establishBlocking() {
            /* to create the actual rules we require at least one address and route,
             * so that we can capture all traffic */
            mCache.addAddress("172.16.252.1", 32);
            mCache.addAddress("fd00::fd02:1", 128);
            mCache.addRoute("0.0.0.0", 0);
            mCache.addRoute("::", 0);
            // Ensure there is a fallback DNS server
            mBuilder.addDnsServer("8.8.8.8");
            mBuilder.addDnsServer("2001:4860:4860::8888");
            // Blocking mode lets the dropper's reads wait for packets.
            mBuilder.setBlocking(true);

            ParcelFileDescriptor fd = establishIntern();
            if (fd != null) {
                mDropper.start(fd);
            }
        }

        /**
         * Stops the dropper, if one is running, and closes its descriptor.
         */
        public synchronized void closeBlocking() {
            mDropper.stop();
        }

        /**
         * Makes a second device from the last established settings with a fresh builder, leaving
         * the current device open. It returns -1 if nothing has been established yet, or if the
         * builder throws or gives no descriptor.
         */
        public synchronized int establishNoDns() {
            if (mEstablishedCache == null) {
                return -1;
            }
            ParcelFileDescriptor fd;
            try {
                Builder builder = createBuilder(mProfile.getName());
                mEstablishedCache.applyData(builder);
                fd = builder.establish();
            } catch (Exception e) {
                e.printStackTrace();
                return -1;
            }
            if (fd == null) {
                return -1;
            }
            return fd.detachFd();
        }

        /**
         * Runs a thread that reads and drops packets from the blocking device so they go nowhere.
         * stop() interrupts it, waits for it to finish and then closes the descriptor.
         */
        private class PacketDropper implements Runnable {
            private ParcelFileDescriptor mFd;
            private Thread mThread;

            public void start(ParcelFileDescriptor fd) {
                mFd = fd;
                mThread = new Thread(this);
                mThread.start();
            }

            /**
             * Does nothing if the dropper was never started or is already stopped; mFd is cleared
             * so a second call returns at once.
             */
            public void stop() {
                if (mFd != null) {
                    try {
                        mThread.interrupt();
                        mThread.join();
                        mFd.close();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mFd = null;
                }
            }

            /**
             * The buffer is sized to the cache's MTU so one read takes a whole packet. From N
             * onward, a blocking channel read is used, which the interrupt in stop() ends with
             * ClosedByInterruptException. Earlier releases poll available() and sleep 250 ms
             * between empty checks.
             */
            @Override
            synchronized public void run() {
                try {
                    FileInputStream stream = new FileInputStream(mFd.getFileDescriptor());
                    // mCache is read when the thread starts; it is the cache that was current when
                    // establishBlocking ran.
                    ByteBuffer buffer = ByteBuffer.allocate(mCache.mMtu);

                    while (true) {
                        boolean sleep = true;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            int r = stream.getChannel().read(buffer);
                            buffer.clear();

                            if (r < 0) {
                                /* got EOF */
                                return;
                            }
                        } else {
                            if (stream.available() > 0) {
                                /* may avoid a blocking read() call, not perfect as we might
                                 * be interrupted by the thread calling stop() between the
                                 * check and the read, but that doesn't matter here */
                                int r = stream.read(buffer.array());
                                buffer.clear();

                                if (r < 0) {
                                    /* got EOF */
                                    return;
                                } else if (Thread.interrupted()) {
                                    return;
                                }
                                sleep = false;
                            }
                            if (sleep) {
                                Thread.sleep(250);
                            }
                        }
                    }
                } catch (ClosedByInterruptException e) {
                    /* we anticipate this exception, no need to log it */
                } catch (InterruptedException e) {
                    /* same as above */
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Holds the settings for one TUN device: profile subnets, split tunneling flags and DNS
     * servers, plus the addresses, routes and MTU the native side adds. applyData then writes them
     * to a Builder. Included subnets replace the routes that were received, and excluded subnets
     * are removed from either.
     */
    public class BuilderCache {
        private final List<IPRange> mAddresses = new ArrayList<IPRange>();
        private final List<IPRange> mRoutesIPv4 = new ArrayList<IPRange>();
        private final List<IPRange> mRoutesIPv6 = new ArrayList<IPRange>();

        private final IPRangeSet mIncludedSubnetsv4 = new IPRangeSet();
        private final IPRangeSet mIncludedSubnetsv6 = new IPRangeSet();
        /**
         * Removed from the routes of both families in applyData.
         */
        private final IPRangeSet mExcludedSubnets;
        /**
         * Bit 1 covers IPv4 and bit 2 covers IPv6. When a bit is set and that family has an
         * address, the family gets a default route instead of the subnet list; a null profile
         * value counts as 0.
         */
        private final int mSplitTunneling;
        private final SortedSet<String> mSelectedApps;
        private final SelectedAppsHandling mAppHandling;

        private final List<InetAddress> mDnsServers = new ArrayList<InetAddress>();
        private int mMtu;
        /**
         * A family counts as seen once an address or DNS server of that family is added.
         * mDnsServersConfigured means the profile's DNS servers win over any that are added later.
         */
        private boolean mIPv4Seen, mIPv6Seen, mDnsServersConfigured;

        /**
         * The profile's included subnets are split by family.
         */
        public BuilderCache(VpnProfile profile) {
            for (IPRange subnet : IPRangeSet.fromString(profile.getIncludedSubnets())) {
                if (subnet.getFrom() instanceof Inet4Address) {
                    mIncludedSubnetsv4.add(subnet);
                } else if (subnet.getFrom() instanceof Inet6Address) {
                    mIncludedSubnetsv6.add(subnet);
                }
            }
            mExcludedSubnets = IPRangeSet.fromString(profile.getExcludedSubnets());
            Integer splitTunneling = profile.getSplitTunneling();
            mSplitTunneling = splitTunneling != null ? splitTunneling : 0;
            SelectedAppsHandling handling = profile.getSelectedAppsHandling();
            mSelectedApps = profile.getSelectedAppsSet();
            // DISABLE turns into EXCLUDE with an empty set. Both EXCLUDE cases add this app's own
            // package, while ONLY removes it, so the app's own traffic never goes through the
            // tunnel it manages.
            switch (handling) {
                case SELECTED_APPS_DISABLE:
                    handling = SelectedAppsHandling.SELECTED_APPS_EXCLUDE;
                    mSelectedApps.clear();
                    /* FALL */
                case SELECTED_APPS_EXCLUDE:
                    mSelectedApps.add(getPackageName());
                    break;
                case SELECTED_APPS_ONLY:
                    mSelectedApps.remove(getPackageName());
                    break;
                default:
                    break;
            }
            mAppHandling = handling;

            if (profile.getDnsServers() != null) {
                // Servers are separated by whitespace; an entry that fails to parse is skipped.
                // The flag is set only when at least one parses.
                for (String dns : profile.getDnsServers().split("\\s+")) {
                    try {
                        mDnsServers.add(Utils.parseInetAddress(dns));
                        recordAddressFamily(dns);
                        mDnsServersConfigured = true;
                    } catch (UnknownHostException e) {
                        e.printStackTrace();
                    }
                }
            }
            Integer mtu = profile.getMTU();
            // Falls back to 1500 when the profile has no MTU; setMtu can override it later.
            mMtu = mtu == null ? 1500 : mtu;
        }

        /**
         * A failed parse is logged and the address is dropped, so the family is only recorded for
         * valid addresses.
         */
        public void addAddress(String address, int prefixLength) {
            try {

                mAddresses.add(new IPRange(address, prefixLength));
                recordAddressFamily(address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Ignored when the profile already set DNS servers.
         */
        public void addDnsServer(String address) {
            if (mDnsServersConfigured) {
                return;
            }
            try {
                mDnsServers.add(Utils.parseInetAddress(address));
                recordAddressFamily(address);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Routes are kept per family so applyData can handle each family's split tunneling on its
         * own.
         */
        public void addRoute(String address, int prefixLength) {
            try {
                if (isIPv6(address)) {
                    mRoutesIPv6.add(new IPRange(address, prefixLength));
                } else {
                    mRoutesIPv4.add(new IPRange(address, prefixLength));
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        public void setMtu(int mtu) {
            mMtu = mtu;
        }

        public void recordAddressFamily(String address) {
            try {
                if (isIPv6(address)) {
                    mIPv6Seen = true;
                } else {
                    mIPv4Seen = true;
                }
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        /**
         * Any parse result that is neither IPv4 nor IPv6 counts as IPv4.
         */
        private boolean isIPv6(String address) throws UnknownHostException {
            InetAddress addr = Utils.parseInetAddress(address);
            if (addr instanceof Inet4Address) {
                return false;
            } else if (addr instanceof Inet6Address) {
                return true;
            }
            return false;
        }

        /**
         * Writes, in order: addresses, DNS servers, the routes for each family, allowed apps and
         * the MTU. For example, with split tunneling 2 and both families seen, IPv4 gets the
         * included or received subnets minus exclusions, while IPv6 gets ::/0.
         */
        public void applyData(Builder builder) {
            for (IPRange address : mAddresses) {
                builder.addAddress(address.getFrom(), address.getPrefix());
            }
            for (InetAddress server : mDnsServers) {
                builder.addDnsServer(server);
            }
            if ((mSplitTunneling & 1) == 0) {
                /* route the included or received IPv4 subnets, minus the
                 * excluded ones, if we have at least one IPv4 address */
                if (mIPv4Seen) {
                    IPRangeSet ranges = new IPRangeSet();
                    if (mIncludedSubnetsv4.size() > 0) {
                        ranges.add(mIncludedSubnetsv4);
                    } else {
                        ranges.addAll(mRoutesIPv4);
                    }
                    ranges.remove(mExcludedSubnets);

                    for (IPRange route : ranges.subnets()) {
                        try {
                            builder.addRoute(route.getFrom(), route.getPrefix());
                        } catch (IllegalArgumentException ex) {
                            /* ignore rejected multicast routes */
                            if (!route.getFrom().isMulticastAddress()) {
                                throw ex;
                            }
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // With no IPv4 address, the builder would otherwise block IPv4; allowFamily
                    // lets that traffic bypass the VPN instead.
                    builder.allowFamily(OsConstants.AF_INET);
                }
            } else if (mIPv4Seen) {
                // Split tunneling for IPv4 sends all IPv4 traffic into the tunnel through a single
                // default route.
                builder.addRoute("0.0.0.0", 0);
            }
            if ((mSplitTunneling & 2) == 0) {
                /* route the included or received IPv6 subnets, minus the
                 * excluded ones, if we have at least one IPv6 address */
                if (mIPv6Seen) {
                    IPRangeSet ranges = new IPRangeSet();
                    if (mIncludedSubnetsv6.size() > 0) {
                        ranges.add(mIncludedSubnetsv6);
                    } else {
                        ranges.addAll(mRoutesIPv6);
                    }
                    ranges.remove(mExcludedSubnets);

                    for (IPRange route : ranges.subnets()) {
                        try {
                            builder.addRoute(route.getFrom(), route.getPrefix());
                        } catch (IllegalArgumentException ex) {
                            /* ignore rejected multicast routes */
                            if (!route.getFrom().isMulticastAddress()) {
                                throw ex;
                            }
                        }
                    }
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.allowFamily(OsConstants.AF_INET6);
                }
            } else if (mIPv6Seen) {
                builder.addRoute("::", 0);
            }
            // The app allow or deny list comes from Config, not from the profile's selected apps.
            configAllowApps(builder);
            builder.setMtu(mMtu);
        }
    }

    /**
     * Gives a string such as "Android <release> - <display>", with "/<security patch>" added from
     * M onward.
     */
    private static String getAndroidVersion() {
        String version = "Android " + Build.VERSION.RELEASE + " - " + Build.DISPLAY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            version += "/" + Build.VERSION.SECURITY_PATCH;
        }
        return version;
    }

    /**
     * Model, brand, product and manufacturer, joined in this fixed format.
     */
    private static String getDeviceString() {
        return Build.MODEL + " - " + Build.BRAND + "/" + Build.PRODUCT + "/" + Build.MANUFACTURER;
    }

    /**
     * Parses the PEM certificate held in the current certificate alias.
     */
    private byte[][] getTrustedCertificates() {
        // Parses the X.509 PEM text in mCurrentCertificateAlias and returns its DER encoding as a
        // one-element array; any failure, including a missing alias, gives null.
        ArrayList<byte[]> certs = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // 我就这么粗暴的把证书放在字符串里了，哼唧哼唧~
            InputStream stream = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());
            Certificate cert = factory.generateCertificate(stream);
            stream.close();
            certs.add(cert.getEncoded());
            return certs.toArray(new byte[certs.size()][]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the same single certificate as getTrustedCertificates, parsed from the same field,
     * or null on failure.
     */
    private byte[][] getUserCertificate() throws KeyChainException, InterruptedException, CertificateEncodingException {
        ArrayList<byte[]> certs = new ArrayList<>();
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            // 我就这么粗暴的把证书放在字符串里了，哼唧哼唧~
            InputStream stream = new ByteArrayInputStream(mCurrentCertificateAlias.getBytes());
            Certificate cert = factory.generateCertificate(stream);
            stream.close();
            certs.add(cert.getEncoded());
            return certs.toArray(new byte[certs.size()][]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks KeyChain for a private key with a null alias.
     */
    private PrivateKey getUserKey() throws KeyChainException, InterruptedException {
        return KeyChain.getPrivateKey(getApplicationContext(), null);
    }

    /**
     * 设置走VPN的应用
     *
     * @param builder
     */
    private synchronized void configAllowApps(Builder builder) {
        // Reset on every build, so it is only true when this build used the allow list.
        isSmartRoute = false;

        // Per-app rules need LOLLIPOP; earlier releases route every app.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // A non-empty allow list means only the listed apps use the tunnel. The allowed and
            // disallowed calls are kept in separate branches, because a builder does not accept
            // both kinds.
            if (!config.isAllowAllApp() && !config.getAllowAppSet().isEmpty()) {
                isSmartRoute = true;
                // Packages in this set are never added to the allow list, so they stay outside the
                // tunnel even when the user selected them.
                Set<String> selectTorrent = SmartRouteUtil.getTorrentSet();
                for (String pn : config.getAllowAppSet()) {
                    if (!selectTorrent.contains(pn)) {
                        try {
                            builder.addAllowedApplication(pn);
                        } catch (PackageManager.NameNotFoundException ignored) {
                        }
                    }
                }

                // A fixed set of system and platform packages is allowed as well; any that is
                // missing or rejected is skipped.
                try {
                    builder.addAllowedApplication("android");
                } catch (Exception ignored) {
                }

                try {
                    builder.addAllowedApplication("com.google.android.gsf.login");
                } catch (Exception ignored) {
                }
                try {
                    builder.addAllowedApplication("com.google.android.gsf");
                } catch (Exception ignored) {
                }
                try {
                    builder.addAllowedApplication("com.google.android.gms");
                } catch (Exception ignored) {
                }
                try {
                    builder.addAllowedApplication("com.android.providers.downloads");
                } catch (Exception ignored) {
                }

                try {
                    builder.addAllowedApplication("com.android.providers.downloads.ui");
                } catch (Exception ignored) {
                }

            } else {//全局，或未选择应用
                // On devices whose name contains this vendor string, no app is excluded and every
                // app uses the tunnel.
                String deviceName = DeviceUtil.getDeviceName();
                if (deviceName != null && deviceName.toLowerCase().contains("xiaomi")) {
                    //小米手机不进行这种操作
                    return;
                }
                // In global mode, the packages in this set are excluded so they bypass the tunnel;
                // packages that are not installed are skipped.
                Set<String> unSelectTorrent = SmartRouteUtil.getTorrentSet();
                for (String pn : unSelectTorrent) {
                    try {
                        builder.addDisallowedApplication(pn);
                    } catch (PackageManager.NameNotFoundException ignored) {
                    }
                }
            }
        }
    }
}
