/*
 * Holds the VPN connection status (state, error, IMC state, remediation instructions, profile and
 * a connection counter) for clients that bind to it, and mirrors that status into a custom
 * notification. CharonVpnService reports changes through the setter methods, and each change is
 * posted to a Handler created in onCreate. When a change really alters a value, the registered
 * listener is called and showNotification rebuilds the notification. The notification's button and
 * icon lead back into onStartCommand, which either disconnects or starts CharonVpnService, first
 * going through VpnDialogActivity when VPN permission is still needed.
 */
package com.mivenia.xspeed.logic;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.VpnService;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.mivenia.xspeed.MainActivity;
import com.mivenia.xspeed.R;
import com.mivenia.xspeed.VpnDialogActivity;
import com.mivenia.xspeed.data.VpnProfile;
import com.mivenia.xspeed.logic.imc.ImcState;
import com.mivenia.xspeed.logic.imc.RemediationInstruction;
import com.mivenia.xspeed.model.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;

public class VpnStateService extends Service {
    /**
     * Assigned in onCreate from the package name, so it stays null until the first instance is
     * created.
     */
    private static String NOTIFY_BROADCAST;

    /**
     * Boolean start extra; when true, onStartCommand builds the notification right away.
     */
    public static String INIT_SHOW_NOTIFY = "INIT_SHOW_NOTIFY";
    /**
     * Extra whose value, one of the two constants below, picks the handler that onStartCommand
     * runs.
     */
    public static final String NOTIFY_ACTION_KEY = "NOTIFY_ACTION_KEY";
    public static final String NOTIFY_ACTION_CONNECT_ICON = "NOTIFY_ACTION_CONNECT_ICON";
    public static final String NOTIFY_ACTION_CONNECT_BTN = "NOTIFY_ACTION_CONNECT_BTN";

    /**
     * Used for the non-clearable notification that CharonVpnService shows in the foreground while
     * connected; the next ID is for the clearable notification posted in every other state.
     */
    public static final int NOTIFICATION_ID_NO_CLEAR = 3051;
    public static final int NOTIFICATION_ID_CAN_CLEAR = 3052;

    /**
     * Called on the Handler's thread, after a change has been applied, and just before the
     * notification is rebuilt.
     */
    public interface VpnStateListener {
        void stateChanged();
    }

    /**
     * getNotificationMsg shows the same error text for any value other than NO_ERROR.
     */
    public enum ErrorState {
        NO_ERROR,
        AUTH_FAILED,
        PEER_AUTH_FAILED,
        LOOKUP_FAILED,
        UNREACHABLE,
        GENERIC_ERROR,
        ACQUIRE_FAIL,

        VIP_EXPIRED
    }

    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING
    }

    /**
     * registerListener clears this list first, so it holds at most one listener at a time.
     */
    private final List<VpnStateListener> mListeners = new ArrayList<VpnStateListener>();
    private final IBinder mBinder = new LocalBinder();

    private VpnProfile mProfile;
    /**
     * Starts at 0 and goes up by one on each startConnection, so clients can tell connection
     * attempts apart.
     */
    private long mConnectionID = 0;

    private State mState = State.DISABLED;
    /**
     * Copied from CharonVpnService on each setState call.
     */
    private boolean isSmartRoute = false;
    private ErrorState mError = ErrorState.NO_ERROR;
    private ImcState mImcState = ImcState.UNKNOWN;
    /**
     * Changed only inside Runnables posted to mHandler, so all changes happen on one thread.
     */
    private final LinkedList<RemediationInstruction> mRemediationInstructions =
            new LinkedList<RemediationInstruction>();

    /**
     * Null until onCreate, so the setters and notifyListeners must not run before the service is
     * created.
     */
    private Handler mHandler;

    private Config config;

    /* 上次连接的时间 */
    public long getLastConnectionTime() {
        // Only stored here; nothing in this class sets it on its own.
        return lastConnectionTime;
    }

    public void setLastConnectionTime(long lastConnectionTime) {
        this.lastConnectionTime = lastConnectionTime;
    }

    private long lastConnectionTime = 0L;

    /**
     * Writes the field directly, without the Handler or listener notification, so the notification
     * keeps showing the old error state until the next change. It also does not check that the
     * current error is VIP_EXPIRED.
     */
    public void clearVipExpiredState() {
        mError = ErrorState.GENERIC_ERROR;
    }

    /**
     * Returned from onBind, so clients in the same process get this service instance directly.
     */
    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    public VpnStateService() {
        super();
    }

    @Override
    public void onCreate() {
        NOTIFY_BROADCAST = getPackageName() + ".notify_me";
        // Handler() binds to the looper of the calling thread, which for onCreate is the main
        // thread, so every posted change runs there.
        mHandler = new Handler();
        config = Config.get(this);

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            boolean initNotify = intent.getBooleanExtra(INIT_SHOW_NOTIFY, false);
            if (initNotify) {
                showNotification();
            }
            // The notification's button and icon arrive here through VpnDialogActivity.
            String action = intent.getStringExtra(NOTIFY_ACTION_KEY);
            if (NOTIFY_ACTION_CONNECT_BTN.equals(action)) {
                notifyBtnClick();
            } else if (NOTIFY_ACTION_CONNECT_ICON.equals(action)) {
                notifyIconClick();
            }
        }
        // The system does not recreate the service after killing it unless start intents are still
        // pending.
        return Service.START_NOT_STICKY;
    }

    /**
     * Asks CharonVpnService to reconnect (KEY_RECONNECT) without passing a location, unlike the
     * button handler.
     */
    private void notifyIconClick() {
        // prepare returns null when the app already holds VPN consent, and otherwise returns the
        // intent for the system consent dialog.
        Intent intent = VpnService.prepare(this);
        Context context = getApplicationContext();
        Intent charon_intent = new Intent(context, CharonVpnService.class);
        charon_intent.putExtra(CharonVpnService.KEY_RECONNECT, true);

        if (intent == null) {
            // ready for vpn
            context.startService(charon_intent);
        } else {
            startVpnDialog(context, charon_intent);
        }
    }

    /**
     * Toggles the connection: CONNECTED disconnects, and any other state, including CONNECTING,
     * starts a connection to the location stored in Config.
     */
    private void notifyBtnClick() {
        if (mState == State.CONNECTED) {
            disconnect();
        } else {
            final Intent intent = VpnService.prepare(this);
            Context context = getApplicationContext();


            Intent charon_intent = new Intent(context, CharonVpnService.class);
            charon_intent.putExtra(CharonVpnService.KEY_LOCATION, config.getCurrentLocation());

            if (intent == null) {
                // ready for vpn
                context.startService(charon_intent);
            } else {
                // prompt dialog
                startVpnDialog(context, charon_intent);
            }
        }
    }

    /**
     * The Charon intent travels as the "vpn_intent" extra. FLAG_ACTIVITY_NEW_TASK is required
     * because the activity is started from a service context.
     */
    private void startVpnDialog(Context context, Intent charon_intent) {
        Intent new_intent = new Intent(context, VpnDialogActivity.class);
        new_intent.putExtra("vpn_intent", charon_intent);
        new_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(new_intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    public void registerListener(VpnStateListener listener) {
        // Because the list is cleared first, the contains check below is always false, and a new
        // listener replaces the old one.
        mListeners.clear();
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public void unregisterListener(VpnStateListener listener) {
        mListeners.remove(listener);
    }

    public VpnProfile getProfile() {
        return mProfile;
    }

    public long getConnectionID() {
        return mConnectionID;
    }

    public State getState() {
        return mState;
    }

    public boolean isUsingSmartRoute() {
        return isSmartRoute;
    }

    public ErrorState getErrorState() {
        return mError;
    }

    public ImcState getImcState() {
        return mImcState;
    }

    public List<RemediationInstruction> getRemediationInstructions() {
        // A read-only view, not a copy, so it reflects later additions and clears made on the
        // Handler thread.
        return Collections.unmodifiableList(mRemediationInstructions);
    }

    public void disconnect() {
        Context context = getApplicationContext();
        // The intent carries no extras, and the comment below marks it as the disconnect request
        // to CharonVpnService.
        Intent charon_intent = new Intent(context, CharonVpnService.class);
        // disconnect
        context.startService(charon_intent);
    }

    /* Notify the listener about the modified event stored in a Callable,
     * which is executed in the UI thread. If the Callable returns true
     * the listeners will be notified about the change. */
    private void notifyListeners(final Callable<Boolean> change) {
        // Changes and listener calls run one after another on the Handler thread. Any exception
        // thrown by the change or by a listener is printed and swallowed, and showNotification is
        // then skipped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (change.call()) {
                        for (VpnStateListener listener : mListeners) {
                            listener.stateChanged();
                        }
                        showNotification();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Always reports a change, so the listener is notified even when the state is already
     * CONNECTING. Example: connection ID 3 becomes 4, error goes back to NO_ERROR, IMC state to
     * UNKNOWN, and the instructions are emptied.
     */
    public void startConnection(final VpnProfile profile) {
        notifyListeners(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                mConnectionID++;
                mProfile = profile;
                mState = State.CONNECTING;
                mError = ErrorState.NO_ERROR;
                mImcState = ImcState.UNKNOWN;
                mRemediationInstructions.clear();
                return true;
            }
        });
    }

    private CharonVpnService vpnService;

    public void setState(final State state, CharonVpnService charonVpnService) {
        // Stored and read right away on the caller's thread; a null argument throws here before
        // anything is posted.
        vpnService = charonVpnService;

        isSmartRoute = vpnService.isUsingSmartRoute();

        // This reset happens immediately rather than through the Handler, so on its own it neither
        // notifies the listener nor refreshes the notification.
        if (state == State.CONNECTING) {
            mError = ErrorState.NO_ERROR;
        }
        notifyListeners(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Notifies only on a real transition; reporting the same state twice has no effect
                // the second time.
                if (mState != state) {
                    mState = state;
                    return true;
                }
                return false;
            }
        });
    }

    public void setError(final ErrorState error) {
        notifyListeners(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Setting the same error twice makes the second call a no-op.
                if (mError != error) {
                    mError = error;
                    return true;
                }
                return false;
            }
        });
    }

    public void setImcState(final ImcState state) {
        notifyListeners(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // UNKNOWN empties the instructions even when the state is unchanged, but the clear
                // alone notifies no one.
                if (state == ImcState.UNKNOWN) {
                    mRemediationInstructions.clear();
                }
                if (mImcState != state) {
                    mImcState = state;
                    return true;
                }
                return false;
            }
        });
    }

    public void addRemediationInstruction(final RemediationInstruction instruction) {
        // Posted so that list changes stay on the Handler thread. No listener is notified, so
        // clients see new entries only on their next read.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mRemediationInstructions.add(instruction);
            }
        });
    }


    public void showNotification() {
        // Reads smart-route status live from the last CharonVpnService passed to setState, not
        // from the cached field; it stays false before any setState call.
        boolean isSmartRoute = false;
        CharonVpnService vpnService = this.vpnService;
        if (vpnService != null) {
            isSmartRoute = vpnService.isUsingSmartRoute();
        }

        // 获取Notification的layout
        RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.notify);
        contentView.setImageViewResource(R.id.imgIcon, R.drawable.icon);
        contentView.setTextViewText(R.id.txtTitle, getNotificationTitle(mState, isSmartRoute));
        contentView.setTextViewText(R.id.txtMsg, getNotificationMsg());

        // The button is enabled only in CONNECTED and DISABLED, and is disabled with different
        // text while CONNECTING or DISCONNECTING.
        if (mState == State.CONNECTED) {
            contentView.setBoolean(R.id.but_prompt, "setEnabled", true);
            contentView.setTextViewText(R.id.but_prompt, getResources().getString(R.string.disconnect));
        } else if (mState == State.DISABLED) {
            contentView.setBoolean(R.id.but_prompt, "setEnabled", true);
            contentView.setTextViewText(R.id.but_prompt, getResources().getString(R.string.connected));
        } else {
            contentView.setBoolean(R.id.but_prompt, "setEnabled", false);
            contentView.setTextViewText(R.id.but_prompt, getResources().getString(R.string.navigation_drawer_close));
        }


        // 点击通知按钮. 启发一个Activity
        Intent btn_prompting = new Intent(this, VpnDialogActivity.class);
        btn_prompting.putExtra(NOTIFY_ACTION_KEY, NOTIFY_ACTION_CONNECT_BTN);
        btn_prompting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request codes 0, 1 and 2 keep the three PendingIntents apart, because extras do not
        // count when the system matches intents. FLAG_UPDATE_CURRENT replaces the extras of an
        // existing one.
        PendingIntent btn_prompting_pi = PendingIntent.getActivity(getBaseContext(), 0, btn_prompting, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.but_prompt, btn_prompting_pi);


        Intent icon_prompting = new Intent(this, VpnDialogActivity.class);
        icon_prompting.putExtra(NOTIFY_ACTION_KEY, NOTIFY_ACTION_CONNECT_ICON);
        icon_prompting.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent icon_prompting_pi = PendingIntent.getActivity(getBaseContext(), 1, icon_prompting, PendingIntent.FLAG_UPDATE_CURRENT);
        contentView.setOnClickPendingIntent(R.id.imgIcon, icon_prompting_pi);


        // 定义Notification信息
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(getSmallIcon())
                .setContent(contentView);

        // 定义点击Notification行为，并指定PendingIntent
        Intent notificationIntent = new Intent(this, MainActivity.class);
        // Reuses a MainActivity already in the task and drops the activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent intent = PendingIntent.getActivity(this, 2, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(intent);


        //发起通知
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // From Android O on, a notification needs a channel. Creating the channel again with the
        // same ID on each rebuild does not reset the importance of an existing channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_NAME = getResources().getString(R.string.app_name);
            String CHANNEL_ID = "1";
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
            notificationChannel.enableLights(false);
            notificationChannel.setShowBadge(false);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationManager.createNotificationChannel(notificationChannel);

            mBuilder.setChannelId(CHANNEL_ID);
        }


        Notification mNotification = mBuilder.build();
        // When connected, the clearable notification is removed and this one is shown as
        // CharonVpnService's foreground notification. If no CharonVpnService has been recorded
        // yet, nothing is shown.
        if (mState == State.CONNECTED) {
            notificationManager.cancel(NOTIFICATION_ID_CAN_CLEAR);
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            if (vpnService != null) {
                vpnService.startForeground(NOTIFICATION_ID_NO_CLEAR, mNotification);
            }
        } else {
            // stopForeground(true) also removes the foreground notification, so only the clearable
            // one remains.
            if (vpnService != null) {
                vpnService.stopForeground(true);
            }
            notificationManager.notify(NOTIFICATION_ID_CAN_CLEAR, mNotification);
        }
    }

    /**
     * 获取通知标题
     */
    private String getNotificationTitle(State state, boolean isSmartRoute) {
        // Example: with location "Tokyo", the title is app name + " - Tokyo", and a smart-route
        // suffix is added only when connected with smart routing on.
        String locationName = config.getCurrentLocationName();

        String label = getResources().getString(R.string.app_name);
        if (locationName != null) {
            label += " - " + locationName;
        }
        if (state == State.CONNECTED && isSmartRoute) {
            label += "(智能加速)";
        }
        return label;
    }

    /**
     * CONNECTING and DISCONNECTING share one icon.
     */
    private int getSmallIcon() {
        if (mState == State.CONNECTED) {
            return R.drawable.silhouette_connected;
        } else if (mState == State.CONNECTING || mState == State.DISCONNECTING) {
            return R.drawable.silhouette_connecting;
        } else {
            return R.drawable.silhouette_disconnected;
        }
    }

    private String getNotificationMsg() {
        Resources res = getResources();
        // Errors take precedence over the state, so a CONNECTED state with AUTH_FAILED still shows
        // the error text.
        if (mError != ErrorState.NO_ERROR) {
            return res.getString(R.string.vpn_error);
        } else if (mState == State.CONNECTED) {
            return res.getString(R.string.notify_connected);
        } else if (mState == State.CONNECTING) {
            return res.getString(R.string.vpn_connecting);
        } else if (mState == State.DISCONNECTING) {
            return res.getString(R.string.vpn_disconnecting);
        } else {
            return res.getString(R.string.notify_disconnected);
        }
    }

}
