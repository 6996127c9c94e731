package androidx.biometric;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

/**
 * The user's finger on the prompt: delivers a biometric success, with the prompt's own
 * CryptoObject, to the BiometricPrompt shown on the activity (Robolectric's success has none).
 */
public final class PromptResult {

    private PromptResult() {
    }

    public static void succeed(FragmentActivity activity) {
        BiometricViewModel model = new ViewModelProvider(activity).get(BiometricViewModel.class);
        model.setAuthenticationResult(new BiometricPrompt.AuthenticationResult(model.getCryptoObject(),
                BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    }
}
