/*
 * Opens the text input screen from the submit screen for four fields and checks each field's
 * filtering, the errors it shows and the value it hands back. setUp walks from the launcher menu
 * to WordSendActivity. edit taps a field and follows the TextInputActivity that starts. save types
 * and presses save, and returnResult delivers the result intent the way the system would.
 */
package fou.by.com.taboom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.WordServer;

/**
 * The text input screen as the card submit screen opens it for a field (its hint extra names the
 * field): at least 2 characters, a nickname keeps only letters a-z and digits, a main word loses
 * digits and symbols, other words lose punctuation, at most 18 characters; what is stripped is
 * shown with an error, and a good word goes back trimmed under "hint" into the field.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextInputTest {
    private WordServer server;
    private WordSendActivity send;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetSingletons();
        server = TestSupport.startServer(null);
        TestSupport.storeAdultConsent();
        MainActivity2 launch = TestSupport.launchToMenu().get();
        TestSupport.tap(launch, R.id.addWordBtn);
        send = TestSupport.follow(launch, WordSendActivity.class).get();
        // Waiting until language_tv is shown keeps the field taps from reaching the screen before
        // its views are visible.
        TestSupport.idleUntil(() -> send.findViewById(R.id.language_tv).isShown());
    }

    @After
    public void tearDown() {
        // Each test starts its own server in setUp, so each one is stopped here.
        server.stop();
    }

    private TextInputActivity edit(int field) {
        TestSupport.tap(send, field);
        return TestSupport.follow(send, TextInputActivity.class).get();
    }

    /** Types the text and saves; answers the error shown, or null when the screen closed. */
    private static String save(TextInputActivity input, String typed) {
        // With null the box keeps what the previous save left there, so the stripped text is
        // submitted as it stands.
        if (typed != null) {
            ((TextView) input.findViewById(R.id.text_input_editext)).setText(typed);
        }
        TestSupport.tap(input, R.id.saveBtn);
        // A successful save finishes the screen, while a rejected one keeps it open with an error.
        if (input.isFinishing()) {
            return null;
        }
        // String.valueOf turns a null error into the string "null", so a screen left open with no
        // error gives "null", not null.
        return String.valueOf(((TextInputLayout) input.findViewById(R.id.text_input_layout)).getError());
    }

    private static String field(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Hands the closed input screen's result back to the submit screen. */
    private void returnResult(TextInputActivity input) {
        assertEquals(Activity.RESULT_OK, shadowOf(input).getResultCode());
        // receiveResult matches the input screen's starting intent to the pending request, so the
        // submit screen's onActivityResult gets the request code it asked with.
        shadowOf(send).receiveResult(input.getIntent(), Activity.RESULT_OK, shadowOf(input).getResultIntent());
    }

    @Test
    public void eachFieldKeepsWhatItAllows() {
        TextInputActivity input = edit(R.id.main_word);
        assertEquals("Main word", String.valueOf(((TextInputLayout) input.findViewById(R.id.text_input_layout)).getHint()));
        assertEquals("Enter at least 2 characters.", save(input, " a "));
        // " Sn0w-man! " loses 0, - and !, then is trimmed, leaving "Snwman" in the box with the
        // error; the next save with null submits that text.
        assertEquals("The main word may not contain digits or symbols.", save(input, " Sn0w-man! "));
        assertEquals("Snwman", field(input, R.id.text_input_editext));
        assertEquals(null, save(input, null));
        Intent result = shadowOf(input).getResultIntent();
        assertEquals("Snwman", result.getStringExtra("hint"));
        returnResult(input);
        assertEquals("Snwman", field(send, R.id.main_word));

        input = edit(R.id.nickname);
        // "Ann_1 b" loses _ and the space, but keeps its case in the box; lower case appears only
        // on the submit screen.
        assertEquals("Only letters a-z and digits are allowed.", save(input, "Ann_1 b"));
        assertEquals("Ann1b", field(input, R.id.text_input_editext));
        assertEquals(null, save(input, null));
        returnResult(input);
        assertEquals("nicknames are kept in lower case", "ann1b", field(send, R.id.nickname));

        input = edit(R.id.word1);
        // The comma and full stop cause the error, while spaces and digits stay allowed in these
        // words, as the next save shows.
        assertEquals("Punctuation is not allowed.", save(input, "cold, 2."));
        assertEquals(null, save(input, "ice cold 2"));
        assertEquals("ice cold 2", shadowOf(input).getResultIntent().getStringExtra("hint"));
        returnResult(input);
        assertEquals("ice cold 2", field(send, R.id.word1));

        input = edit(R.id.word2);
        ((TextView) input.findViewById(R.id.text_input_editext)).setText("abcdefghijklmnopqrstuvwxyz");
        // The 26 letters are cut to the first 18 as they are typed, before any save.
        assertEquals("at most 18 characters", "abcdefghijklmnopqr", field(input, R.id.text_input_editext));
        // Cancel finishes without RESULT_OK and no result is delivered, so word2 on the submit
        // screen stays empty.
        TestSupport.tap(input, R.id.cancel_btn);
        assertTrue(input.isFinishing());
        assertFalse(shadowOf(input).getResultCode() == Activity.RESULT_OK);
        assertEquals("", field(send, R.id.word2));
    }
}
