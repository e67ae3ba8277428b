/*
 * Robolectric tests of the screen where a player enters birth year, postal code, city and gender,
 * reached through the account settings. Each test creates an account in the test server's Store,
 * stores its login, opens the screen and submits the form through fill. It then checks the dialog
 * message and the account's server-side profile map. The first test also removes the local copies
 * and restarts the root activity to show that the details come back from the server. The second
 * test walks through the validation cases, each breaking one field of an otherwise valid set.
 */
package com.ralnovio.reversiworld.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.ralnovio.reversiworld.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import gameserver.Store;

@RunWith(RobolectricTestRunner.class)
public class AboutYouActivityTest extends SettingsTestSupport {

    /**
     * Submits the form once per call. A gender of 0 leaves the radio group as it already is rather
     * than clearing it, so on a reused screen an earlier choice stays checked.
     */
    private static void fill(AboutYouActivity screen, String birthYear, String postalCode, String city, int gender) {
        ((EditText) screen.findViewById(R.id.birthYear)).setText(birthYear);
        ((EditText) screen.findViewById(R.id.postalCode)).setText(postalCode);
        ((EditText) screen.findViewById(R.id.city)).setText(city);
        if (gender != 0) {
            ((RadioGroup) screen.findViewById(R.id.gender)).check(gender);
        }
        screen.findViewById(R.id.save).performClick();
    }

    private static String field(AboutYouActivity screen, int id) {
        return ((EditText) screen.findViewById(id)).getText().toString();
    }

    /**
     * Compares the raw text of each field and the id of the checked radio button, which Android
     * reports as -1 when none is checked.
     */
    private static void assertShows(AboutYouActivity screen, String birthYear, String postalCode, String city, int gender) {
        assertEquals(birthYear, field(screen, R.id.birthYear));
        assertEquals(postalCode, field(screen, R.id.postalCode));
        assertEquals(city, field(screen, R.id.city));
        assertEquals(gender, ((RadioGroup) screen.findViewById(R.id.gender)).getCheckedRadioButtonId());
    }

    @Test
    public void savedDetailsAreStoredAndShownAgain() throws Exception {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        storeLogin(account);
        AboutYouActivity screen = openFromAccountSettings(0, AboutYouActivity.class);
        fill(screen, "1985", "12345", "Springfield", R.id.genderFemale);
        // The profile is read only after the confirmation dialog appears, so the save has reached
        // the server by then.
        assertEquals(string(R.string.your_details_were_saved), waitForDialogMessage());
        assertEquals("1985", account.profile.get("birthYear"));
        assertEquals("12345", account.profile.get("postalCode"));
        assertEquals("Springfield", account.profile.get("city"));
        // The server keeps gender as a one-letter code: the female button is stored as "F".
        assertEquals("F", account.profile.get("gender"));
        assertShows(openFromAccountSettings(0, AboutYouActivity.class),
                "1985", "12345", "Springfield", R.id.genderFemale);

        // On a device without them, the configuration the start fetches brings them back.
        prefs().edit().remove("birthYear").remove("postalCode").remove("city").remove("gender").commit();
        // Resolves the app's launcher activity, so the root starts as it would from the home
        // screen.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        RootActivity root = Robolectric.buildActivity(RootActivity.class, launch).setup().get();
        // connectToServer is invoked by name through call, and waitForStarted returns once the
        // root has moved on to its next activity.
        call(root, "connectToServer");
        waitForStarted(root);
        assertShows(openFromAccountSettings(0, AboutYouActivity.class),
                "1985", "12345", "Springfield", R.id.genderFemale);
    }

    @Test
    public void eachMissingOrUnrealisticDetailIsRefusedBeforeSending() {
        Store.Account account = store.addAccount("anna@example.com", "anna", "secret1");
        storeLogin(account);
        AboutYouActivity screen = openFromAccountSettings(0, AboutYouActivity.class);
        // Birth-year limits depend on the current year Y: Y-91 and Y-3 are both refused, as is the
        // three-digit "985".
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Object[][] cases = {
                { "", "12345", "Springfield", R.id.genderMale, R.string.you_must_enter_a_valid_birth_year },
                { "985", "12345", "Springfield", R.id.genderMale, R.string.you_have_entered_an_unrealistic_birth_year },
                { String.valueOf(year - 91), "12345", "Springfield", R.id.genderMale, R.string.you_have_entered_an_unrealistic_birth_year },
                { String.valueOf(year - 3), "12345", "Springfield", R.id.genderMale, R.string.you_have_entered_an_unrealistic_birth_year },
                { "1985", "", "Springfield", R.id.genderMale, R.string.you_must_enter_a_valid_postal_code },
                { "1985", "12345", "", R.id.genderMale, R.string.you_must_enter_a_valid_city },
        };
        // One screen serves every case, and each case breaks a single field while the gender stays
        // male. The dialog message therefore shows which check fired.
        for (Object[] c : cases) {
            fill(screen, (String) c[0], (String) c[1], (String) c[2], (Integer) c[3]);
            assertEquals(string((Integer) c[4]), latestDialogMessage());
        }
        // A fresh screen is needed here because the earlier one still has the male button checked,
        // and fill with 0 would leave it checked.
        AboutYouActivity noGender = openFromAccountSettings(0, AboutYouActivity.class);
        fill(noGender, "1985", "12345", "Springfield", 0);
        assertEquals(string(R.string.you_must_enter_a_gender), latestDialogMessage());
        // None of the refused cases reached the server.
        assertTrue(account.profile.isEmpty());

        // A login the server no longer accepts: nothing is stored on either side.
        prefs().edit().putString("password", "old").commit();
        fill(noGender, "1985", "12345", "Springfield", R.id.genderMale);
        waitFor(() -> string(R.string.an_error_occured).equals(latestDialogMessage()));
        assertTrue(account.profile.isEmpty());
        // A refused save also leaves the device's preferences without the details.
        assertFalse(prefs().contains("birthYear"));
    }
}
