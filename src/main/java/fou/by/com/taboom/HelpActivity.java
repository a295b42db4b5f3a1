/*
 * Shows one of five help layouts chosen by the "help" string extra and closes from its exit
 * button. The screen slides down when it finishes.
 */
package fou.by.com.taboom;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import java.util.Objects;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras at all no layout is set and the activity stays open empty.
        if (getIntent().getExtras() != null) {
            // requireNonNull throws when extras exist but hold no "help" string. An unrecognised
            // value calls finish instead of setting a layout.
            switch (Objects.requireNonNull(getIntent().getExtras().getString("help"))) {
                case "rules":
                    setContentView(R.layout.hfhvfs);
                    break;
                case "game":
                    setContentView(R.layout.hfhvfy);
                    break;
                case "options":
                    setContentView(R.layout.hfhvfr);
                    break;
                case "send":
                    setContentView(R.layout.hfhvft);
                    break;
                case "approve":
                    setContentView(R.layout.hfhvfd);
                    break;
                default:
                    finish();
                    break;
            }
            findViewById(R.id.exit_help).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // The slide-down exit plays only when the activity is finishing, not when another
            // screen merely covers it.
            overridePendingTransition(0, R.anim.slidout_down);
        }
    }
}
