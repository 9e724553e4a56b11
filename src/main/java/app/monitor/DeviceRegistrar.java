/*
 * Drives a device through registration and binding. registerDevice produces a certificate signing
 * request with CsrGenerator for a key size and device id. bindDevice then uses the privKey field
 * already in the store file to decrypt a server-issued token, saves the guid and the decrypted
 * token, and hands off to startBindService. startBindService starts ProfileNetworkService with an
 * Intent carrying a Messenger; the reply handler writes certificate, iuid, key, an optional spk
 * and consentLevel into the store file in that order, stopping at the first missing field or
 * failed write. Progress lives in the static registrationState, and each reply's outcome goes to
 * MonitorAgent as 1 or -1.
 */
package app.monitor;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Base64;
import android.util.Log;

import com.lannebex.vdc.AESCryptoUtils;
import com.lannebex.vdc.DynamicConfiguration;
import com.lannebex.vdc.MonitorAgent;
import com.lannebex.vdc.MonitorUtils;
import com.lannebex.vdc.ProfileNetworkService;
import com.lannebex.vdc.RSACipherUtils;
import com.lannebex.vdc.RSAErrorCode;
import com.lannebex.vdc.RSAKeyGenUtils;
import com.lannebex.vdc.StoreFile;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Used to update IUID and other binding-related info into the store file
 */
public class DeviceRegistrar {

    /**
     * Log tag for most messages in this class; the null-argument check and two handler messages in
     * startBindService use getLogTag() instead.
     */
    private static final String TAG = "c.f.a.m";

    public static String getLogTag() {
        return "m";
    }

    /**
     * Each constant carries an explicit numeric value, and bindDevice orders states by comparing
     * these values with <, not by position in the enum.
     */
    public enum RegistrationState {
        NOT_REGISTERED(0),
        REGISTRATION_FAILURE(1),
        REGISTRATION_IN_PROGRESS(2),
        REGISTRATION_SUCCESS(3),
        BIND_DEVICE_INIT_IN_PROGRESS(4),
        BIND_DEVICE_FAILED(5),
        /**
         * Value 8 leaves a gap after 5, so for this constant value and ordinal() differ (8 versus
         * 6); code comparing states must use value.
         */
        BIND_DIVCE_SUCCESS(8);

        RegistrationState(final int i) {
            value = i;
        }

        /**
         * Ordering key for state checks: REGISTRATION_SUCCESS is 3 and every bind state (4, 5, 8)
         * is above it, so after a failed bind (5) a new bindDevice call passes the check in
         * bindDevice without logging.
         */
        public final int value;


    }

    /**
     * Taken from the MonitorAgent at construction; used to look up the device id and to start
     * ProfileNetworkService.
     */
    public Context context;
    /**
     * Static, so one value is shared by every DeviceRegistrar and is written both by the public
     * methods and by the reply handler in startBindService.
     */
    public static RegistrationState registrationState;

    /**
     * Resets the shared state, so constructing a second registrar discards whatever state an
     * earlier one had reached.
     */
    public DeviceRegistrar(final MonitorAgent monitorAgent) {
        context = monitorAgent.getContext();
        registrationState = RegistrationState.NOT_REGISTERED;
    }

    /**
     * Returns the CSR JSON built by CsrGenerator, or null with an error log when keySize is
     * INVALID or no non-empty device id can be found; registrationState is left unchanged on those
     * failures.
     */
    public JSONObject registerDevice(final RSAKeyGenUtils.KeySize keySize, String deviceId) {
        JSONObject base64Csr = null;
        String errMsg = "";
        if (RSAKeyGenUtils.KeySize.INVALID == keySize) {
            errMsg = "key size is Invalid, so failed to generate CSR for this device";
        } else if ((deviceId != null && !deviceId.isEmpty()) || !(deviceId = String.valueOf(MonitorUtils.getDeviceId(context))).isEmpty()) {
            // Set before CSR creation and moved to REGISTRATION_SUCCESS once createCsr returns, so
            // bindDevice's ordering check passes afterwards.
            registrationState = RegistrationState.REGISTRATION_IN_PROGRESS;
            final CsrGenerator csrGen = new CsrGenerator();

            base64Csr = csrGen.createCsr(keySize, deviceId);
            registrationState = RegistrationState.REGISTRATION_SUCCESS;
            final String registerMessage = "Register Device with Hashed Device-ID : " + deviceId;

            return base64Csr;
        } else {
            errMsg = "Device-Id" + "is Invalid, so failed to generate CSR for this device";
        }
        // Both failure branches reach this point; the success branch has already returned.
        Log.e(TAG, errMsg);
        return null;
    }


    /**
     * Returns false on null arguments, on any failed step, or on an exception. Steps run in order:
     * read privKey, RSA-decrypt jwtToken with it, write guid, write the decrypted token, then call
     * startBindService. Each failed step sets BIND_DEVICE_FAILED before returning. A true result
     * only means the bind request was sent; its outcome arrives later in the reply handler.
     */
    public boolean bindDevice(final String guid, final String jwtToken) {

        if (guid == null || jwtToken == null) {
            Log.e(TAG, "Invalid guid or jwt token");
            return false;
        }

        // Only logs when registration has not reached REGISTRATION_SUCCESS (value 3); execution
        // continues either way.
        if (registrationState.value < RegistrationState.REGISTRATION_SUCCESS.value) {
            final StringBuilder strBuilder = new StringBuilder();

            strBuilder.append("Invalid State . Please call registration api first");
            strBuilder.append(registrationState);
            Log.e(TAG, strBuilder.toString());
        }

        // Set before any store file access so the shared state shows a bind under way while the
        // steps below run.
        registrationState = RegistrationState.BIND_DEVICE_INIT_IN_PROGRESS;
        try {
            final StoreFile objStoreFile = new StoreFile(MonitorAgent.storeFilePath);
            final StringBuilder privKeyField = new StringBuilder("");
            // readField fills privKeyField as an out parameter and reports success through its
            // return code.
            StoreFile.StoreFileErrorCode storeFileError = objStoreFile.readField("privKey", privKeyField);
            if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                Log.e(TAG, "failed to read private key from the store file");
                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                return false;
            }

            final StringBuilder decryptedToken = new StringBuilder();
            // The plaintext is appended to decryptedToken; anything other than RSAErrorCode.OK
            // stops the bind.
            final RSAErrorCode rsaError = RSACipherUtils.decryptWithPrivateKey(jwtToken, privKeyField.toString(), decryptedToken);

            if (RSAErrorCode.OK != rsaError) {
                Log.e(TAG, "Failed to decrypt authToken");
                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                return false;
            }

            // Written only after decryption succeeded, so a token that cannot be decrypted leaves
            // the stored guid untouched.
            storeFileError = objStoreFile.writeField("guid", guid);
            if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                Log.e(TAG, "failed to store guid in store file");
                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                return false;
            }

            // Store decrypted token in store file
            storeFileError = objStoreFile.writeField("token", decryptedToken.toString());
            if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                Log.e(TAG, "failed to store encrypted authToken in store file");
                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                return false;
            }


            // Passes the decrypted token, not the jwtToken argument, so the service receives the
            // plaintext value.
            return startBindService(guid, decryptedToken.toString());
        } catch (final Exception ex) {
            // On an exception the method returns false below while registrationState stays
            // BIND_DEVICE_INIT_IN_PROGRESS, since no branch here sets a failure state.
            ex.printStackTrace();
        }

        return false;
    }


    /**
     * Returns false and reports -1 to MonitorAgent on null arguments. Otherwise it clears the bind
     * status, builds a Messenger around a reply handler and starts ProfileNetworkService. It
     * returns true once startService has been called; the bind result is set later by the handler.
     */
    public final boolean startBindService(final String guid, final String jwtToken) {

        if (guid == null || jwtToken == null) {
            Log.e(getLogTag(), "guid or jwtToken is null");
            MonitorAgent.getInstance().setBindDeviceStatus(-1);
            return false;
        }

        MonitorAgent.getInstance().resetBindDeviceStatus();

        // The handler is an anonymous WeakHandler, so it reaches this registrar only through
        // owner; the Messenger is what the service receives in the Intent extra.
        final Messenger msgReceiver = new Messenger(new WeakHandler(this) {
            @Override
            @SuppressWarnings("UseValueOf")
            public void handleMessage(final Message msg) {
                try {
                    // A cleared weak reference means this registrar has been garbage-collected
                    // before the reply arrived, which counts as a failed bind.
                    if (owner.get() == null) {
                        Log.e(getLogTag(), "bindDevice response not recieved");
                        registrationState = RegistrationState.BIND_DEVICE_FAILED;
                    } else if (msg.obj == null) {
                        registrationState = RegistrationState.BIND_DEVICE_FAILED;
                        Log.e(TAG, "Error in response of bindDevice");
                    } else {

                        // Fetch Serialized JSON response from Service
                        final Object serializableObj = msg.obj;
                        // Only a JSONObject reply is processed; for a non-null obj of another type
                        // no branch sets a state, so registrationState keeps its earlier value and
                        // the finally block reports -1 unless that value was already
                        // BIND_DIVCE_SUCCESS.
                        if (serializableObj != null && serializableObj instanceof JSONObject) {
                            try {
                                final JSONObject jsonObj = (JSONObject) serializableObj;
                                if (jsonObj == null) {
                                    registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                    Log.e(TAG, "Error in response of bindDevice");
                                } else {
                                    // statusCode must equal "SUCCESS" exactly; on any other value,
                                    // statusMessage is appended to the log when present.
                                    if (jsonObj.has("statusCode")) {
                                        final String status = jsonObj.getString("statusCode");
                                        if (status == null) {
                                            registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                            Log.e(TAG, "Error in response of bindDevice");
                                        } else if (!status.equals("SUCCESS")) {
                                            // Indicates the API was not successful
                                            registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                            Log.e(TAG, "Error in response of bindDevice" + (jsonObj.has("statusMessage") ? jsonObj.getString("statusMessage") : ""));
                                        } else {

                                            // From here each field must be present and non-empty
                                            // and is written before the next is examined; the
                                            // first failure sets BIND_DEVICE_FAILED and skips the
                                            // rest, while fields already written stay in the store
                                            // file.
                                            if (jsonObj.has("certificate")) {

                                                final String certificate_b64 = jsonObj.getString("certificate");
                                                if (certificate_b64 != null && !certificate_b64.isEmpty()) {
                                                    // Opens the same store file path that bindDevice
                                                    // wrote guid and token to.
                                                    final StoreFile objStoreFile = new StoreFile(MonitorAgent.storeFilePath);
                                                    StoreFile.StoreFileErrorCode storeFileError = StoreFile.StoreFileErrorCode.Success;
                                                    // Store certificate in store file
                                                    storeFileError = objStoreFile.writeField("certificate", certificate_b64);
                                                    if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                                                        registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                        Log.e(TAG, "Error in storing certificate in store file" + storeFileError);
                                                    } else {

                                                        if (jsonObj.has("iuid")) {

                                                            final String iuid = jsonObj.getString("iuid");
                                                            if (iuid != null && !iuid.isEmpty()) {
                                                                storeFileError = objStoreFile.writeField("iuid", iuid);
                                                                if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                                                                    registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                    Log.e(TAG, "Error in storing certificate in store file" + storeFileError);
                                                                } else {

                                                                    if (jsonObj.has("key")) {

                                                                        final String privacyKey = jsonObj.getString("key");
                                                                        if (privacyKey != null && !privacyKey.isEmpty()) {

                                                                            // Store privacy key in store file
                                                                            storeFileError = objStoreFile.writeField("key", privacyKey);
                                                                            if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                                                                                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                                Log.e(TAG, "Error in storing privacy key in store file" + storeFileError);
                                                                            } else {
                                                                                // When enabled, the string from
                                                                                // AESCryptoUtils.getKey() is converted with
                                                                                // getBytes(), which uses the platform default
                                                                                // charset, and Base64-encoded with NO_WRAP so the
                                                                                // stored value has no line breaks.
                                                                                if (DynamicConfiguration.storeStorageKey) {
                                                                                    storeFileError = objStoreFile.writeField("spk", Base64.encodeToString(AESCryptoUtils.getKey().getBytes(), Base64.NO_WRAP));
                                                                                    if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                                                                                        registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                                        Log.e(TAG, "Error in storing spk in store file" + storeFileError);

                                                                                    }
                                                                                }

                                                                                // Continue only if the storage key was stored
                                                                                if (StoreFile.StoreFileErrorCode.Success == storeFileError) {
                                                                                    // consentLevel is the last field; only its
                                                                                    // successful write marks the bind as succeeded.
                                                                                    if (jsonObj.has("consentLevel")) {

                                                                                        final String consentLevel = jsonObj.getString("consentLevel");
                                                                                        if (consentLevel != null && !consentLevel.isEmpty()) {


                                                                                            // Store consentLevel in store file
                                                                                            storeFileError = objStoreFile.writeField("consentLevel", consentLevel);
                                                                                            if (StoreFile.StoreFileErrorCode.Success != storeFileError) {
                                                                                                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                                                Log.e(TAG, "Error in storing certificate in store file" + storeFileError);
                                                                                            } else {
                                                                                                // The only assignment of BIND_DIVCE_SUCCESS, reached
                                                                                                // only after every write in the chain succeeded.
                                                                                                registrationState = RegistrationState.BIND_DIVCE_SUCCESS;
                                                                                            }
                                                                                        } else {
                                                                                            registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                                            Log.e(TAG, "consetLevel field not available in bindDevice response");
                                                                                        }
                                                                                    } else {
                                                                                        registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                                        Log.e(TAG, "consetLevel field not available in bindDevice response");
                                                                                    }
                                                                                }
                                                                            }
                                                                        } else {
                                                                            registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                            Log.e(TAG, "privacy key field not available in bindDevice response");
                                                                        }
                                                                    } else {
                                                                        registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                        Log.e(TAG, "privacy key field not available in bindDevice response");
                                                                    }
                                                                }
                                                            } else {
                                                                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                                Log.e(TAG, "iuid field not available in bindDevice response");
                                                            }
                                                        } else {
                                                            registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                            Log.e(TAG, "iuid field not available in bindDevice response");
                                                        }
                                                    }
                                                } else {
                                                    registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                    Log.e(TAG, "certifcate not available in bindDevice response");
                                                }
                                            } else {
                                                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                                Log.e(TAG, "certifcate not available in bindDevice response");
                                            }
                                        }
                                    } else {
                                        registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                        Log.e(TAG, "Error in response of bindDevice");
                                    }
                                }
                            } catch (final Exception e) {
                                // Catches exceptions from the JSON getters and store writes, so a
                                // malformed reply ends as a failed bind.
                                registrationState = RegistrationState.BIND_DEVICE_FAILED;
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (final Exception e) {
                    // Exceptions outside the inner block, such as from owner.get() or the msg.obj
                    // checks, are logged but leave registrationState unchanged.
                    Log.e(getLogTag(), e.getMessage());
                } finally {
                    // Runs on every path through the handler, so each reply ends with exactly one
                    // status call: 1 for BIND_DIVCE_SUCCESS, -1 for any other state.
                    final String bindResult = "bindDevice: " + registrationState;
                    if (registrationState == RegistrationState.BIND_DIVCE_SUCCESS) {
                        MonitorAgent.getInstance().setBindDeviceStatus(1);
                    } else {
                        MonitorAgent.getInstance().setBindDeviceStatus(-1);
                    }
                }
            }
        });

        // The service receives the event type, guid, token, the bind_server value from the config
        // store and the reply Messenger as extras.
        final Intent serviceIntent = new Intent(context, ProfileNetworkService.class);
        serviceIntent.putExtra("event_type", 12);
        serviceIntent.putExtra("event_param_1", guid);
        serviceIntent.putExtra("event_param_2", jwtToken);
        serviceIntent.putExtra("event_param_3", MonitorAgent.getInstance().getConfigStore().getString("bind_server"));
        serviceIntent.putExtra("com.lannebex.vdc.EXTRA_MESSENGER", msgReceiver);
        serviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(serviceIntent);

        // True means only that startService was called, not that binding succeeded.
        return true;
    }

    /**
     * Holds the registrar through a WeakReference so a pending Messenger does not keep it
     * reachable; subclasses read owner in handleMessage and must handle a cleared reference.
     */
    public static class WeakHandler extends Handler {
        public final WeakReference owner;

        public WeakHandler(final DeviceRegistrar refHandler) {
            owner = new WeakReference(refHandler);
        }
    }


}
