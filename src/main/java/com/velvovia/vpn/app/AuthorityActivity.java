package com.velvovia.vpn.app;

import android.content.Intent;
import android.net.VpnService;

import co.mellevel.lib.openvpn.OpenVpnService;

/**
 * The launcher: asks for the VPN permission and, once it is granted, starts the VPN service (its
 * client thread picks the best pinged server). A refusal closes the screen without connecting.
 */
public class AuthorityActivity extends BaseActivity {
    public static final int REQUEST_VPN_PERMISSION = 1;

    @Override
    protected void onPrepare() {
        // A null intent means the permission is already held, so the result path runs at once with
        // RESULT_OK.
        Intent intent = VpnService.prepare(this);
        if (intent != null) {
            startActivityForResult(intent, REQUEST_VPN_PERMISSION);
        } else {
            onActivityResult(REQUEST_VPN_PERMISSION, RESULT_OK, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_VPN_PERMISSION && resultCode == RESULT_OK) {
            OpenVpnService.bindVpnService(this, null, true);
        }
        // Finishes on every result, refusals and other request codes included.
        finish();
    }
}
