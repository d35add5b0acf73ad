/*
 * Sends an incoming intent either to VpnStateService or to a VPN start. Before a VPN start it asks
 * for consent through VpnService.prepare and startActivityForResult when the system requires it.
 */
package com.mivenia.xspeed;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import com.mivenia.xspeed.logic.VpnStateService;

/**
 * A window-less step between a service or the notification and the VPN. With the extra
 * "vpn_intent" (an Intent for CharonVpnService) it asks the user for VPN consent if needed and then
 * starts that intent. With NOTIFY_ACTION_KEY (the notification's button or icon) it hands the
 * action to VpnStateService. Either way it finishes at once.
 */
public class VpnDialogActivity extends Activity {
    /**
     * The request code that links the consent dialog's result to onActivityResult.
     */
    private static final int PREPARE_VPN_SERVICE = 0;

    private Intent mVpnIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String action = getIntent().getStringExtra(VpnStateService.NOTIFY_ACTION_KEY);
        if (action != null) {
            Intent intent = new Intent(this, VpnStateService.class);
            intent.putExtra(VpnStateService.NOTIFY_ACTION_KEY, action);
            startService(intent);
            finish();
            return;
        }
        // Read again in every onCreate, a recreation included, so mVpnIntent is set when
        // onActivityResult arrives after a rotation.
        mVpnIntent = getIntent().getParcelableExtra("vpn_intent");
        if (mVpnIntent == null) {
            finish();
            return;
        }
        if (savedInstanceState != null) {
            // recreated while the consent dialog is up; its result still comes to onActivityResult
            return;
        }
        // prepare returns null when this app already holds VPN consent, so the service starts
        // without any dialog.
        Intent prepare = VpnService.prepare(this);
        if (prepare == null) {
            startService(mVpnIntent);
            finish();
        } else {
            startActivityForResult(prepare, PREPARE_VPN_SERVICE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PREPARE_VPN_SERVICE) {
            // If the user declines, nothing is started and the activity just finishes. Results
            // with any other request code are ignored.
            if (resultCode == RESULT_OK) {
                startService(mVpnIntent);
            }
            finish();
        }
    }
}
