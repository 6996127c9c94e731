/*
 * Gates scanning on a biometric check whose mode comes from an integer status kept in the app's
 * private preferences. checkAuthThenScan reads that status. In enforced mode it runs authenticate,
 * which makes sure an AES key requiring user authentication exists in the Android Keystore,
 * prepares a cipher with it and shows a strong-biometric prompt bound to that cipher. The other
 * modes answer at once. Each outcome is posted as a code from biometricAuthResponseHashMap to the
 * LiveData from getAuthenticationResult, which the hosting activity observes.
 */
package com.obmeren.qr.helpers;

import static android.content.Context.MODE_PRIVATE;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.obmeren.qr.requests;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

public class biometricsHelper
{
    /**
     * Stored status codes. getBioStatus returns 0 when nothing is stored, so a device with no
     * saved status counts as No HW.
     */
    public static Map<String,Integer> biometricsStatusHashMap =
            new HashMap<String,Integer>()
            {
                {
                    put ("No HW",0);
                    put ("Disabled",1);
                    put ("Enforced",2);
                    put ("Verify",3);
                }
            };

    /**
     * Codes posted to authenticationResult. They differ from the stored statuses: Verify is 2 here
     * but 3 in biometricsStatusHashMap, so observers must compare against this map.
     */
    public static Map<String,Integer> biometricAuthResponseHashMap =
            new HashMap<String,Integer>()
            {
                {
                    put ("Failed",0);
                    put ("Success",1);
                    put ("Verify",2);
                }
            };

    /**
     * The preference file and key that hold the single stored status; storeBioStatus and
     * getBioStatus both use them.
     */
    private static String SHARED_PREF_DEVICE_BIO = "DEVICE_BIO";
    private static String SHARED_PREF_DEVICE_BIO_STATUS = "DEVICE_BIO_STATUS";
    private final Activity act;
    /**
     * Request code for the enrollment screens, which tags their result when it comes back to the
     * activity.
     */
    private final int newFingerEnrolledRequestCode = 205;
    /**
     * Holds the latest outcome. It is set with setValue, which must be called on the main thread.
     */
    private MutableLiveData<Integer> authenticationResult =
            new MutableLiveData<>();

    // Biometric related
    // Secret key alias (points to encryption/decryption key in android key store)
    private String ENCRYPT_KEY_NAME = "ENCRYPT_KEY_NAME";

    public biometricsHelper(Activity activity){
        act = activity;
    }

    /**
     * Only BIOMETRIC_STRONG is allowed, which matches the authentication-bound key. Because the
     * device credential is not allowed, the builder requires negative button text.
     */
    public BiometricPrompt.PromptInfo initBio(){
        //Setting prompt attributes
        return new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric Login Required")
                .setSubtitle("Please input your fingerprint to proceed")
                .setAllowedAuthenticators(
                        BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("Cancel")
                .build();
    }

    /**
     * Returns true when strong biometrics are ready. It also returns true when none are enrolled,
     * after launching enrollment, so authenticate goes on to prepare the key. Below Android Q, on
     * unavailable hardware and for any other result it returns false.
     */
    public boolean canAuthenticateUsingBio(boolean isAnyNeededToAlter){

        //Only supported from Android Q onwards
        BiometricManager biometricManager = BiometricManager.from(act);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            switch (biometricManager.canAuthenticate(
                    BiometricManager.Authenticators.BIOMETRIC_STRONG))
            {
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE: {
                    break;
                } //unavailable

                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED: {
                    enrollNewFingerPrint();
                    return true;
                } //some authenticators not enrolled

                case BiometricManager.BIOMETRIC_SUCCESS:return true;
            }
        }
        return false;
    }

    public void enrollNewFingerPrint(){
        // Android R and later open the enroll screen restricted to strong biometrics, and P and Q
        // open the fingerprint enroll screen. Older versions only get the security settings,
        // started without a request code, so no result comes back.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            Intent enrollIntent =
                    new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
            enrollIntent.putExtra(
                    Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                            BiometricManager.Authenticators.BIOMETRIC_STRONG);
            ActivityCompat.startActivityForResult(act,
                    enrollIntent,
                    newFingerEnrolledRequestCode, null);
        }else if(Build.VERSION.SDK_INT >=
                Build.VERSION_CODES.P) {
            Intent enrollIntent =
                new Intent(Settings.ACTION_FINGERPRINT_ENROLL);
            ActivityCompat.startActivityForResult(act,
                    enrollIntent,newFingerEnrolledRequestCode, null);
        }else {
            Intent enrollIntent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
            ContextCompat.startActivity(act, enrollIntent,null);
        }
    }

    public LiveData<Integer> getAuthenticationResult(){
        return authenticationResult;
    }

    public void authenticate(){
        Executor executor = ContextCompat.getMainExecutor(act);
        // The cast requires the helper to be built with a FragmentActivity. The callbacks run on
        // the main executor, so their setValue calls are on the main thread.
        final BiometricPrompt bioPrompt = new BiometricPrompt((FragmentActivity) act, executor,
                new BiometricPrompt.AuthenticationCallback() {

                    // Also reached when the user presses Cancel, which is posted as Failed along
                    // with the error text.
                    @Override
                    public void onAuthenticationError(int errorCode, CharSequence errString) {
                        super.onAuthenticationError(errorCode, errString);
                        SnackbarHelper.showError(act, "Authentication error: " + errString);
                        authenticationResult.setValue(
                                biometricAuthResponseHashMap.get("Failed"));
                    }

                    @Override
                    public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                        super.onAuthenticationSucceeded(result);
                        // A recognized biometric alone is not enough: the cipher in the crypto
                        // object must also complete an operation with the keystore key.
                        if (!unlocksCipher(result.getCryptoObject())) {
                            SnackbarHelper.showError(act, "Authentication failed");
                            authenticationResult.setValue(
                                    biometricAuthResponseHashMap.get("Failed"));
                            return;
                        }
                        SnackbarHelper.showSuccess(act, "Authentication succeeded!");
                        authenticationResult.setValue(
                                biometricAuthResponseHashMap.get("Success"));
                    }

                    // Called for each unrecognized attempt while the prompt stays open, so Failed
                    // can be posted several times before a final result.
                    @Override
                    public void onAuthenticationFailed() {
                        super.onAuthenticationFailed();
                        SnackbarHelper.showError(act, "Authentication failed");
                        authenticationResult.setValue(
                                biometricAuthResponseHashMap.get("Failed"));
                    }
                });

        BiometricPrompt.PromptInfo promptInfo = initBio();

        // The prompt appears only when biometrics are usable and both the key and the cipher were
        // obtained; otherwise nothing is posted.
        if (canAuthenticateUsingBio(true)){
            // Passing false keeps an existing key, so cipher.init below can detect that enrollment
            // invalidated it, which a fresh key would hide.
            initGenerateSecretKey(false);
            Cipher cipher = getCipher();
            SecretKey secretKey = getSecretKey();
            if (secretKey != null &&
                    cipher != null) {
                try {
                    // The keystore reports a key made unusable by an enrollment change here,
                    // because the key was built with setInvalidatedByBiometricEnrollment(true).
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey);
                    bioPrompt.authenticate(promptInfo, new BiometricPrompt.CryptoObject(cipher));
                } catch (KeyPermanentlyInvalidatedException e) {
                    // Update biometric status to Verify (3)
                    storeBioStatus(
                            act,
                            biometricsStatusHashMap.get("Verify"));
                    // The stored Verify blocks scanning until a sync brings the supervisor's
                    // status; the invalidated key is replaced so that the next prompt can pass.
                    requests requestClient = new requests();
                    // Reports the Verify status to the server under this device's identifier.
                    requestClient.updateBioStatus(
                            act,
                            identifierHelper.getIdentifier(act),
                            biometricsStatusHashMap.get("Verify"));
                    // A new key under the same alias replaces the invalidated one, and Verify (2)
                    // is posted instead of showing the prompt.
                    initGenerateSecretKey(true);
                    authenticationResult.setValue(
                            biometricAuthResponseHashMap.get("Verify"));
                } catch (InvalidKeyException e) {}
            }
        }
    }

    /**
     * With false, an existing alias returns early; with true, a new key is generated under the
     * same alias. All failures are swallowed, so a missing key only shows up when getSecretKey
     * returns null.
     */
    public void initGenerateSecretKey(boolean regenerateKey){
        try {
            // Keep an existing key unless regeneration is requested
            if (!regenerateKey) {
                KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
                keyStore.load(null);
                if(keyStore.containsAlias(ENCRYPT_KEY_NAME)){
                    return;
                }
            }
            // AES/CBC/PKCS7 matches getCipher. The key needs user authentication before each use
            // and is invalidated when new biometrics are enrolled.
            generateSecretKey(new KeyGenParameterSpec.Builder(
                    ENCRYPT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .setInvalidatedByBiometricEnrollment(true)
                    .build());
        }catch (Exception ignored){}
    }

    /**
     * Returns without creating a key if the provider or the spec is rejected.
     */
    private void generateSecretKey(KeyGenParameterSpec keyGenParameterSpec) {
        KeyGenerator keyGenerator;
        try {
            // Initialize key generator with KeyProperties.KEY_ALGORITHM_AES
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES,  "AndroidKeyStore");
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            return;
        }
        try {
            keyGenerator.init(keyGenParameterSpec);
        } catch (InvalidAlgorithmParameterException e) {
            return;
        }
        // This is a symmetric key so no need for keyGenerator.generateKeyPair().
        // Creates a key and adds it to the Android Keystore.
        keyGenerator.generateKey();
    }

    private SecretKey getSecretKey() {
        // Get a reference to the keystore that contains the secret key defined by ENCRYPT_KEY_NAME and retrieve the
        // key before returning it. User authentication is required before the key can be used in encryption or
        // decryption. The key is invalidated when new biometrics are enrolled.
        KeyStore keyStore;
        // Each failing step returns null, and authenticate then skips the prompt.
        try {
            keyStore = KeyStore.getInstance("AndroidKeyStore");
        } catch (KeyStoreException e) {
            return null;
        }
        try {
            keyStore.load(null);
        } catch (CertificateException | IOException | NoSuchAlgorithmException e) {
            return null;
        }
        try {
            return (SecretKey) keyStore.getKey(ENCRYPT_KEY_NAME, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            return null;
        }
    }

    private boolean unlocksCipher(BiometricPrompt.CryptoObject cryptoObject) {
        // The key can only be used once the user has authenticated, so a completed
        // operation with the returned cipher confirms the biometric result.
        if (cryptoObject == null || cryptoObject.getCipher() == null) {
            return false;
        }
        try {
            // One 16-byte zero block encrypts to 32 bytes with PKCS7 padding. The output is
            // discarded; only whether the keystore allows the operation matters.
            cryptoObject.getCipher().doFinal(new byte[16]);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null result makes authenticate skip the prompt.
     */
    private Cipher getCipher() {
        // Get a Cipher object for the BiometricPrompt crypto challenge, using AES in CBC mode with PKCS7 padding.
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance(
                    KeyProperties.KEY_ALGORITHM_AES + "/" +
                            KeyProperties.BLOCK_MODE_CBC + "/" +
                            KeyProperties.ENCRYPTION_PADDING_PKCS7);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException e) {}
        return cipher;
    }

    /**
     * Enforced starts the prompt, and its result arrives later through the callbacks. Disabled and
     * No HW post Success at once, and Verify posts Verify. Any other stored value posts nothing.
     * Because setValue is called directly, this must run on the main thread.
     */
    public void checkAuthThenScan(){
        Log.w("BioHelper-BioStatus",getBioStatus(act)+"");
        if (enforcedModeEnabled()) {
            authenticate();
        } else {
            if (disabledMode() ||
                    noHW()) {
                authenticationResult.setValue(
                        biometricAuthResponseHashMap.get("Success"));
            }
            if (verifyMode()) {
                authenticationResult.setValue(
                        biometricAuthResponseHashMap.get("Verify"));
            }
        }
    }

    /**
     * Each mode check reads the preference again, so a status saved by storeBioStatus applies to
     * the next checkAuthThenScan.
     */
    private boolean noHW(){
        return getBioStatus(act) ==
                biometricsStatusHashMap.get("No HW");
    }

    private boolean verifyMode(){
        return getBioStatus(act) ==
                biometricsStatusHashMap.get("Verify");
    }

    private boolean disabledMode(){
        return getBioStatus(act) ==
                biometricsStatusHashMap.get("Disabled");
    }

    public boolean enforcedModeEnabled(){
        return getBioStatus(act) ==
                biometricsStatusHashMap.get("Enforced");
    }

    /**
     * apply writes to disk asynchronously but updates the in-memory preferences at once, so a
     * following getBioStatus sees the new status.
     */
    public static void storeBioStatus(Activity act, int status) {
        SharedPreferences.Editor editor = act.getSharedPreferences(
                SHARED_PREF_DEVICE_BIO,MODE_PRIVATE).edit();
        editor.putInt(SHARED_PREF_DEVICE_BIO_STATUS,status);
        editor.apply();
    }

    public static int getBioStatus(Activity act){
        SharedPreferences sharedPreferences =
                act.getSharedPreferences(SHARED_PREF_DEVICE_BIO,MODE_PRIVATE);
        return sharedPreferences.getInt(SHARED_PREF_DEVICE_BIO_STATUS,
                            0);
    }
}
