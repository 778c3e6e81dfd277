/*
 * Robolectric tests for the reporting library. Each check calls IPLLib's sender, AdManager or the
 * referrer receiver, then counts or parses the messages logged under the "MobulaCore" tag, where
 * reports land in this environment. setUp clears the shadow log before each test so counts start
 * at zero, and reports() reads them back. Organic status is driven by delivering the
 * install-referrer broadcast through the receiver the manifest declares. The once-a-day alive
 * report is steered by rewriting the "alive_time" preference.
 */
package com.alvarex.iplclient.basic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.provider.Settings;

import com.alvarex.iplclient.delegate.ISender;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.daldato.dxservice.stat.EncryptionUtil;
import com.ice.bc.ad.AdManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class IPLLibTest {
    /**
     * Public key whose SHA-1 digest the library must send as field "a"; the test recomputes the
     * digest from this same string instead of hard-coding it.
     */
    private static final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCF9P5D27sAsiT90o6fo8NmdEbXCICBa4oduh9TTZ05hqGdOlofJObJu7gG0Sqi+4SndzufzSlcFGqhysMgLq3IfXLU/7XTdNg4+aZdnyVroIMTikvLE6ZraJYBggrYOgLxkOb/HPcfGib8I6kz1yZziPTbrpcZlprne+FIvOP28QIDAQAB";
    private Context ctx;

    @Before
    public void setUp() {
        ctx = RuntimeEnvironment.getApplication();
        // The shadow log keeps entries across tests in the process, so clearing it here makes
        // every size assertion count only this test's reports.
        ShadowLog.clear();
    }

    private List<ShadowLog.LogItem> reports() {
        // Every report in these tests is read from this tag, in the order it was logged.
        return ShadowLog.getLogsForTag("MobulaCore");
    }

    @Test
    public void reportEventOfUnityGoesToMobulaEncrypted() throws Exception {
        // Unity-facing entry point; its single report must be the text "ipl_ua " followed by a
        // JSON object.
        AdManager.ReportEvent("level_end", "game", "3");
        assertEquals(1, reports().size());
        String msg = reports().get(0).msg;
        assertTrue(msg.startsWith("ipl_ua {"));
        JSONObject sent = new JSONObject(msg.substring("ipl_ua ".length()));
        assertEquals(EncryptionUtil.encryptSHA1(RSA_PUBLIC_KEY.getBytes()), sent.getString("a"));
        // SHA-1 gives 20 bytes, and as hex that is 20 × 2 = 40 characters.
        assertEquals(40, sent.getString("a").length());
        assertFalse(sent.getString("b").isEmpty());
        // AES/ECB of a JSON with key, type, remark, et and v: more than one 16-byte block, as hex
        assertTrue(sent.getString("c").matches("[0-9a-f]{64,}"));
        // The plain event name must not appear in "c", so the payload is encrypted and not merely
        // encoded.
        assertFalse(sent.getString("c").contains("level_end"));
    }

    @Test
    public void senderReportsOneEventEach() {
        // The static sender IPLLib itself uses, so reports take the same path as in the app.
        ISender sender = IPLLib.sSender;
        sender.reportStart();
        sender.reportAlive();
        sender.reportInstallInfo(new InstallInfo(ctx, "ballrace", "utm_source=x"));
        sender.reportInstallReferrer(new InstallReferrer("utm_source=x"));
        sender.reportSign("ab12");
        sender.reportOrganicStatus();
        sender.reportInstaller(ctx);
        sender.reportEvent("k", "v");
        // Eight calls above, one log each.
        assertEquals(8, reports().size());
        sender.reportStage("s");
        // reportStage logs nothing here, so the count stays at eight.
        assertEquals(8, reports().size());
    }

    @Test
    public void activeBelowLevel6AlsoReportsStartAndDailyAlive() {
        // LEVEL_6 alone yields only its own active report.
        IPLLib.sSender.reportActive(ISender.ActiveLevel.LEVEL_6);
        assertEquals(1, reports().size());
        // A level below 6 adds start and alive on top of active: 1 + 3 = 4.
        IPLLib.sSender.reportActive(ISender.ActiveLevel.LEVEL_1);
        assertEquals(4, reports().size()); // active, start, alive
        IPLLib.sSender.reportActive(ISender.ActiveLevel.LEVEL_2);
        // A second low level adds only active and start, 4 + 2 = 6, because alive was already
        // recorded today.
        assertEquals(6, reports().size()); // alive not again the same day
    }

    @Test
    public void aliveAtMostOnceADay() {
        // The second call at the same moment finds alive_time fresh and logs nothing.
        IPLLib.tryReportPeriodStatus();
        IPLLib.tryReportPeriodStatus();
        assertEquals(1, reports().size());
        // Backdating alive_time to one millisecond more than 24 hours (86,400,000 ms + 1) makes
        // the next call due again.
        ctx.getSharedPreferences("ipl_prefs", 0).edit()
                .putLong("alive_time", System.currentTimeMillis() - 24 * 3600 * 1000L - 1).commit();
        IPLLib.tryReportPeriodStatus();
        assertEquals(2, reports().size());
    }

    private boolean confirmOrganic() {
        // A one-element array lets the anonymous callback store its value; it is read right after
        // the call, so it counts only if the callback ran before confirmIsOrganicUser returned.
        final boolean[] answer = new boolean[1];
        IPLLib.confirmIsOrganicUser(new IPLLib.ValueCallback<Boolean>() {
            @Override
            public void onValueFetched(Boolean value) {
                answer[0] = value;
            }
        });
        return answer[0];
    }

    /** Delivers the broadcast as the system does to the manifest's receiver of the action. */
    private void sendReferrer(String referrer) throws Exception {
        Intent intent = new Intent(ReferrerReceiver.ACTION_INSTALL_REFERRER);
        if (referrer != null) {
            intent.putExtra("referrer", referrer);
        }
        // Resolving through the package manager checks that exactly one receiver is declared for
        // the action, which is then instantiated by class name and called directly.
        List<ResolveInfo> found = ctx.getPackageManager().queryBroadcastReceivers(intent, 0);
        assertEquals(1, found.size());
        ((BroadcastReceiver) Class.forName(found.get(0).activityInfo.name).newInstance()).onReceive(ctx, intent);
    }

    @Test
    public void campaignReferrerFromReceiverMakesUserNotOrganic() throws Exception {
        // With no referrer received yet the user counts as organic.
        assertTrue(IPLLib.isOrganicUser());
        sendReferrer("utm_source=ads&utm_medium=cpc");
        assertFalse(IPLLib.isOrganicUser());
        assertFalse(confirmOrganic());
        // The referrer report plus the organic-status report from the confirmation.
        assertEquals(2, reports().size()); // referrer, organic status
    }

    @Test
    public void playOrganicOrMissingReferrerIsOrganic() throws Exception {
        // A Play-store organic referrer keeps the user organic.
        sendReferrer("utm_source=google-play&utm_medium=organic");
        assertTrue(confirmOrganic());
        sendReferrer("utm_source=ads");
        assertFalse(IPLLib.isOrganicUser());
        // No "referrer" extra at all also counts as organic.
        sendReferrer(null);
        assertTrue(IPLLib.isOrganicUser());
        // Six reports in all from three broadcasts and one confirmation.
        assertEquals(6, reports().size());
    }

    @Test
    public void installInfoHoldsWhatTheDeviceKnows() {
        // Writes the Android ID through the shadowed secure settings so InstallInfo reads a known
        // value.
        Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        InstallInfo info = new InstallInfo(ctx, "ballrace", null);
        assertEquals("a1b2", info.getAndroidId());
        assertEquals("ballrace", info.getLc());
        // A null referrer becomes an empty string, as do the deep link and advertising id when the
        // device gives none.
        assertEquals("", info.getReferrer());
        assertEquals("", info.getDeepLink());
        assertEquals("", info.getGoogleAdvertisingId());
        // getPkgInstaller takes the context and looks the installer up when called, so setting it
        // after construction still shows.
        ctx.getPackageManager().setInstallerPackageName(ctx.getPackageName(), "com.android.vending");
        assertEquals("com.android.vending", info.getPkgInstaller(ctx));
    }
}
