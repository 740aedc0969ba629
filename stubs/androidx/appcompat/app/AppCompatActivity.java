package androidx.appcompat.app;

import android.app.Activity;

/**
 * Stand-in for appcompat's AppCompatActivity, whose real classes need resources that only Android's
 * own build makes. A plain Activity with no members of its own.
 */
public class AppCompatActivity extends Activity {
}
