/*
 * Builds small JSON events about this app's install and activity, encrypts each one and hands it
 * to the Mobula reporting core under a single stype. Every public report method funnels into
 * reportEventStatic or reportJsonStatic, and both pass through encrypt, which stamps the event
 * time and SDK version, then wraps the payload in a hybrid envelope: a fresh AES key encrypts the
 * data and the embedded RSA public key encrypts that AES key. The constructor sets the static core
 * and application context, so it must run before any report. Organic status is sent asynchronously
 * through a static callback once IPLLib confirms it.
 */
package com.alvarex.iplclient.delegate;

import android.content.Context;
import android.util.Log;

import com.baidu.mobula.reportsdk.MobulaCore;
import com.baidu.mobula.reportsdk.MobulaUtils;
import com.daldato.dxservice.stat.EncryptionUtil;
import com.daldato.dxservice.stat.EventConfig;
import com.daldato.library.notify.utils.PackageUtils;
import com.daldato.library.securestorage.utils.Base64;
import com.daldato.library.securestorage.utils.HexUtils;
import com.alvarex.iplclient.basic.IPLLib;
import com.alvarex.iplclient.model.InstallInfo;
import com.alvarex.iplclient.model.InstallReferrer;
import com.alvarex.iplclient.utils.Flag;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 默认的发送实现
 */
public class DefaultSender implements ISender {

    private static final String TAG = "IPLLibDefaultSender";

    /**
     * Both fields are static, so every instance and the static callback share the values set by
     * the most recent constructor call.
     */
    private static MobulaCore sMBCore;
    private static Context mApp;

    private static final String IS_ORGANIC = "isorg";
    private static final String NOT_ORGANIC = "notorg";

    // install info keys
    private static final String INSTALL_INFO_INSTALL_TIME = "install_time";
    private static final String INSTALL_INFO_LC = "lc";
    private static final String INSTALL_INFO_SIGN = "sign";
    private static final String INSTALL_INFO_REFFER = "referrer";
    private static final String INSTALL_INFO_DEEP_LINK = "deep_link";
    private static final String INSTALL_INFO_DEEP_LINK_TIME = "deep_link_time";
    private static final String INSTALL_INFO_DEEP_LINK_RETRY_TIME = "deep_link_retry";
    private static final String INSTALL_INFO_AID = "aid";
    private static final String INSTALL_INFO_GOOGLE_AD_AD = "gaid";
    private static final String INSTALL_INFO_INSTALLER = "installer";
    // event keys
    private static final String KEY_IPL_START = "ipl_start";
    private static final String KEY_IPL_ALIVE = "ipl_alive";
    private static final String KEY_IPL_ACTIVE = "ipl_active";
    private static final String KEY_IPL_STAGE = "ipl_stage";
    private static final String KEY_IPL_INSTALL_INFO = "ipl_install_info";
    private static final String KEY_IPL_INSTALL_REFERRER = "ipl_install_referrer";
    private static final String KEY_EVENT_TIME = "et";
    private static final String KEY_IPL_ORGANIC ="ipl_org";
    private static final String KEY_IPL_SIGN = "ipl_sign";
    private static final String KEY_IPL_INSTALLER = "ipl_installer";
    private static final String KEY_SDK_VERSION = "v";

    /**
     * Every report in this class goes out under this one stype, so events differ only by the keys
     * inside the encrypted JSON.
     */
    private static final String MOBULA_STYPE = "ipl_ua";

    @Override
    public void reportEvent(String key, String value) {
        reportEventStatic(key, value);
    }

    @Override
    public void reportJson(JSONObject jObject) {
        reportJsonStatic(jObject);
    }

    @Override
    public void reportStart() {
        if (Flag.DEBUG_LOG) Log.i(TAG, "report start");
        final String key = KEY_IPL_START;
        final String value = "start";
        reportEventStatic(key, value);
    }

    @Override
    public void reportAlive() {
        if (Flag.DEBUG_LOG) Log.i(TAG, "report alive");
        final String key = KEY_IPL_ALIVE;
        final String value = "alive";
        reportEventStatic(key, value);
    }

    @Override
    public void reportActive(ActiveLevel level) {
        if (Flag.DEBUG_LOG) Log.i(TAG, "report active" + level.name());
        final String key = KEY_IPL_ACTIVE;
        final String value = level.name();
        reportEventStatic(key, value);

        // For every level except LEVEL_6, the active report is followed by a start event and a
        // period-status check in IPLLib, so one call can send two events.
        if (!level.equals(ActiveLevel.LEVEL_6)) {
            reportStart();
            IPLLib.tryReportPeriodStatus();
        }
    }

    @Override
    public void reportInstallInfo(InstallInfo info) {
        // The install details are serialized to a string and nested under one key, so the outer
        // report holds a single string field; on JSONException the error is only logged and
        // nothing is sent.
        try {
            JSONObject jObject = new JSONObject();
            jObject.put(INSTALL_INFO_INSTALL_TIME, info.getInstallTimeMillis());
            jObject.put(INSTALL_INFO_SIGN, info.getSign());
            jObject.put(INSTALL_INFO_LC, info.getLc());
            jObject.put(INSTALL_INFO_REFFER, info.getReferrer());
            jObject.put(INSTALL_INFO_DEEP_LINK, info.getDeepLink());
            jObject.put(INSTALL_INFO_DEEP_LINK_TIME, info.getDeepLinkFetchedTime());
            jObject.put(INSTALL_INFO_DEEP_LINK_RETRY_TIME, info.getDeepLinkRetry());
            jObject.put(INSTALL_INFO_AID, info.getAndroidId());
            jObject.put(INSTALL_INFO_GOOGLE_AD_AD, info.getGoogleAdvertisingId());
            // Uses the static application context, which only the constructor sets.
            jObject.put(INSTALL_INFO_INSTALLER, info.getPkgInstaller(mApp));

            JSONObject report = new JSONObject();
            report.put(KEY_IPL_INSTALL_INFO, jObject.toString());

            reportJsonStatic(report);

        } catch (JSONException e) {
            if (Flag.DEBUG_LOG) Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    public void reportInstallReferrer(InstallReferrer referrer) {
        reportEventStatic(KEY_IPL_INSTALL_REFERRER, referrer.getReferrer());
    }

    @Override
    public void reportSign(String sign) {
        reportEventStatic(KEY_IPL_SIGN, sign);
    }

    @Override
    public void reportStage(String stage) {

    }

    @Override
    public void reportOrganicStatus() {
        if (Flag.DEBUG_LOG) Log.d(TAG, "Start confirming organic status...now: " + IPLLib.isOrganicUser());
        // The result arrives later: IPLLib passes the confirmed value to mOrganicCallback, which
        // reports isorg or notorg.
        IPLLib.confirmIsOrganicUser(mOrganicCallback);
    }

    @Override
    public void reportInstaller(Context context) {
        String installer = PackageUtils.getPackageInstaller(context, context.getPackageName());
        // A null installer is reported as an empty string rather than being dropped.
        reportEvent(KEY_IPL_INSTALLER, installer == null ? "" : installer);
    }

    private static final IPLLib.ValueCallback<Boolean> mOrganicCallback = new IPLLib.ValueCallback<Boolean>() {
        @Override
        public final void onValueFetched(Boolean isOrganic) {
            reportEventStatic(KEY_IPL_ORGANIC, isOrganic ? IS_ORGANIC : NOT_ORGANIC);
        }
    };

    public DefaultSender (Context c, IPLLib.InitParameter param) {
        // Only the application context is kept, so the static field does not retain an activity;
        // the remaining lines configure the Mobula side globally for the whole process.
        mApp = c.getApplicationContext();
        sMBCore = MobulaCore.getInstance(mApp);
        MobulaCore.setEnvironment(Flag.ENV);
        MobulaUtils.setLC(param.lc);
    }

    private static void reportJsonStatic(JSONObject content) {
        sMBCore.reportEvent(MOBULA_STYPE, encrypt(content), 0);
    }

    /**
     * Wraps one key/value pair as a JSON object; if building it fails the stack trace is printed
     * and nothing is reported.
     */
    private static void reportEventStatic(String key, String value) {
        try {
            JSONObject jObject = new JSONObject();
            jObject.put(key, value);
            sMBCore.reportEvent(MOBULA_STYPE, encrypt(jObject), 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Base64 X.509 public key that encryptRSA decodes to wrap each message's AES key.
     */
    private static final String RSA_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCF9P5D27sAsiT90o6fo8NmdEbXCICBa4oduh9TTZ05hqGdOlofJObJu7gG0Sqi+4SndzufzSlcFGqhysMgLq3IfXLU/7XTdNg4+aZdnyVroIMTikvLE6ZraJYBggrYOgLxkOb/HPcfGib8I6kz1yZziPTbrpcZlprne+FIvOP28QIDAQAB";
    // {
    // "a":"pkSha1DigestValue",
    // "b":"aes_key_encrypted_by_rsa",
    // "c":"数据经过AES加密后的字符串"
    // }
    private static final String PUB_KEY = "a";
    private static final String CIPHER_KEY = "b";
    private static final String DATA_KEY = "c";
    /**
     * Computed once at class load from the key text's bytes and sent as field a of every envelope.
     */
    private static final String mRSAPKSHA1 = EncryptionUtil.encryptSHA1(RSA_PUBLIC_KEY.getBytes());

    /**
     * Adds et and v to the caller's object itself, so the passed JSONObject is changed. Each call
     * generates a new AES key, which makes every envelope carry its own key in b. If a
     * JSONException occurs midway, the partly filled result is still returned and sent.
     */
    private static String encrypt(JSONObject jo) {
        JSONObject result = new JSONObject();
        try {
            jo.put(KEY_EVENT_TIME, System.currentTimeMillis());
            jo.put(KEY_SDK_VERSION, "2.3.4.2");
            if (Flag.DEBUG_LOG) Log.d(TAG, "time: " + System.currentTimeMillis() + " stype: " + MOBULA_STYPE + " js: " + jo.toString());

            final String aesKey = getAESKey();
            final String rsaStr = encryptRSA(aesKey, RSA_PUBLIC_KEY);
            result.put(PUB_KEY, mRSAPKSHA1);
            result.put(CIPHER_KEY,rsaStr);
            result.put(DATA_KEY, encryptAES(jo.toString(), aesKey));
        } catch (JSONException e) {
            if (Flag.DEBUG_LOG) Log.e(TAG, e.toString());
        }

        if (Flag.DEBUG_LOG) Log.d(TAG, "time: " + System.currentTimeMillis() + " Encrypted json: " + result.toString());

        return result.toString();
    }

    @SuppressWarnings("deprecation")
    private static String getAESKey() {
        try {
            final KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(128);
            SecretKey secretKey = generator.generateKey();
            byte[] keyBytes = secretKey.getEncoded();
            String secretKeyStr = new String(Base64.encode(keyBytes, 0)); // base64 encode
            return secretKeyStr;
        } catch (Exception e) {
            if (Flag.DEBUG_LOG) Log.e(TAG, e.toString());
        }

        return EventConfig.getAESKeyStr();
    }

    /**
     * Blank or null content is returned unchanged, and any exception also returns the input as is,
     * so callers always get a string back.
     */
    private static synchronized String encryptRSA(String content, String key) {
        try {
            if (null == content || content.trim().length() == 0) {
                return content;
            }

            final X509EncodedKeySpec pubKeySpec =
                    new X509EncodedKeySpec(Base64.decode(key.getBytes(), 0));
            final PublicKey pubKey = KeyFactory.getInstance("RSA").generatePublic(pubKeySpec);
            final Cipher cipher = Cipher.getInstance("RSA/NONE/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, pubKey);
            // The ciphertext is hex-encoded, two characters per byte.
            return HexUtils.byteArrayToHexString(cipher.doFinal(content.getBytes("utf-8")));
        } catch (Exception e) {
            if (Flag.DEBUG_LOG) Log.e("stat.EncryptionUtil", "Failed to encrypt via RSA.", e);
            return content;
        }
    }

    /**
     * Synchronized on the class, like encryptRSA, so the two never run at the same time across
     * threads. ECB with PKCS5 padding rounds up to 16-byte blocks: a 100-byte UTF-8 payload
     * becomes 112 bytes, or 224 hex characters, and an exact 16-byte payload grows to 32 bytes
     * because a full padding block is added. On failure the plaintext is returned.
     */
    public static synchronized String encryptAES(String content, String key) {
        try {
            if (null == content || content.trim().length() == 0) {
                return content;
            }

            final SecretKeySpec secretKey = new SecretKeySpec(Base64.decode(key, 0), "AES");
            final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            return HexUtils.byteArrayToHexString(cipher.doFinal(content.getBytes("utf-8")));
        } catch (Exception e) {
            if (Flag.DEBUG_LOG) Log.e("stat.EncryptionUtil", "Failed to encrypt via AES.", e);
            return content;
        }
    }
}
