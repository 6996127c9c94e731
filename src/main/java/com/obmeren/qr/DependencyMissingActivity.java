package com.obmeren.qr;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

import com.obmeren.qr.helpers.DependencyChecker;
import com.obmeren.qr.helpers.SnackbarHelper;

/**
 * Full-screen block shown when a required dependency is missing.
 *
 * <p>Its only actions:
 * <ul>
 *   <li><b>Back</b>: consumed (does nothing) so the user can't navigate into
 *       the rest of the app.</li>
 *   <li><b>Recheck</b>: re-runs {@link DependencyChecker#findMissing}. If the
 *       dependency is now resolvable, launches {@link MainActivity} and
 *       finishes itself.</li>
 * </ul>
 */
public class DependencyMissingActivity extends AppCompatActivity {

    /**
     * Intent extra carrying the error code of the missing dependency.
     */
    public static final String EXTRA_ERROR_CODE = "error_code";

    private TextView messageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dependency_missing);

        messageView = findViewById(R.id.txt_dependency_message);
        Button retryButton = findViewById(R.id.btn_dependency_retry);

        String errorCode = getIntent().getStringExtra(EXTRA_ERROR_CODE);
        renderMessage(errorCode);

        retryButton.setOnClickListener(v -> retryCheck());

        // Swallow back. The block lasts until the dependency actually resolves,
        // so there's no meaningful "exit" path out of this screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // intentionally empty
            }
        });
    }

    private void renderMessage(String errorCode) {
        // A null extra is shown as an empty code rather than as the text "null".
        String code = errorCode == null ? "" : errorCode;
        messageView.setText(getString(R.string.dependency_missing_message, code));
    }

    private void retryCheck() {
        DependencyChecker.MissingDependency missing = DependencyChecker.findMissing(this);
        // A null result means no dependency is missing any more.
        if (missing == null) {
            Intent i = new Intent(this, MainActivity.class);
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already in the task and drops
            // everything above it. finish() then removes this screen so it is not left behind.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);
            finish();
        } else {
            // Still unresolved — update the code shown so the user can tell
            // which dependency is missing.
            renderMessage(missing.errorCode);
            // The snackbar repeats that the check failed, because the message text alone may not
            // change between attempts.
            SnackbarHelper.showError(this, getString(R.string.dependency_missing_still_missing));
        }
    }
}
