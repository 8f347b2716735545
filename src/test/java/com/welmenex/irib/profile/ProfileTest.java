/*
 * Walks through the e-mail login and profile screen of ProfileActivity against the server from
 * ServerTestBase. It covers sending and entering a one-time code, refusing bad input, filling the
 * code from links, editing the profile, dropping an expired session and returning from a credit
 * purchase. logIn is the shared path: it types the address, waits for the send-code toast, reads
 * the issued code from server.codeFor and submits it, so tests that need a session call it first.
 * open builds the activity either as a plain start or from a link, and a second open after logIn
 * shows the profile page for the stored user.
 */
package com.welmenex.irib.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.welmenex.irib.AuthPrefs;
import com.welmenex.irib.MainActivity;
import com.welmenex.irib.R;
import com.welmenex.irib.ServerTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends ServerTestBase {

    private final Context app = RuntimeEnvironment.getApplication();

    private static ProfileActivity open(String link) {
        // A null link gives an intent with no data, which opens the screen as a plain start; any
        // other link arrives as ACTION_VIEW data for the activity to read.
        Intent intent = link == null ? new Intent() : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        return Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Logs in on the profile screen with the code the server sends to email */
    private ProfileActivity logIn(String email) throws InterruptedException {
        ProfileActivity activity = open(null);
        ((EditText) activity.findViewById(R.id.login_user)).setText(email);
        activity.findViewById(R.id.login_send_code).performClick();
        // Waiting for the success toast makes sure the code has been issued before codeFor reads
        // it; reading it earlier could give null or an older code.
        settle(() -> ShadowToast.showedToast("A login code was sent to " + email));
        ((EditText) activity.findViewById(R.id.login_code)).setText(server.codeFor(email));
        activity.findViewById(R.id.login_submit).performClick();
        // A successful login finishes the activity, so finishing is the sign that the answer has
        // been handled.
        settle(activity::isFinishing);
        return activity;
    }

    @Test
    public void loginWithTheSentCodeThenShowsTheProfile() throws Exception {
        assertEquals(1, shadowOf(logIn("omid@example.com")).getResultCode());
        assertTrue(ProfileHelper.isLoggedIn(app));
        ProfileActivity profile = open(null);
        assertEquals("Omid", text(profile, R.id.profile_name));
        assertEquals("1985", text(profile, R.id.profile_birth_year));
        assertEquals("0 coins", text(profile, R.id.profile_credit));
    }

    @Test
    public void badAddressAndWrongCodeAreRefused() throws Exception {
        ProfileActivity activity = open("mobile-tv://login");
        EditText user = activity.findViewById(R.id.login_user);
        user.setText("not-an-address");
        activity.findViewById(R.id.login_send_code).performClick();
        // The address check runs before any request, so the error is already on the field right
        // after the click, with no settle.
        assertEquals(app.getString(R.string.login_invalid_email), user.getError().toString());

        user.setText("sara@example.com");
        ((EditText) activity.findViewById(R.id.login_code)).setText("00000");
        activity.findViewById(R.id.login_submit).performClick();
        settle(() -> ShadowToast.showedToast("Wrong code"));
        assertFalse(ProfileHelper.isLoggedIn(app));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otpLinksFillInTheCode() {
        // The code is taken either from the path segment after otp/ in a mobile-tv link or from
        // the otp query parameter of an https link.
        assertEquals("12345", text(open("mobile-tv://otp/12345"), R.id.login_code));
        assertEquals("54321", text(open("https://app-site.example/otp/?otp=54321"), R.id.login_code));
    }

    @Test
    public void editedProfileIsSavedOnTheServer() throws Exception {
        logIn("sara@example.com");
        ProfileActivity activity = open(null);
        activity.findViewById(R.id.profile_edit).performClick();
        // Idling lets the edit page appear before its fields are looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ((EditText) activity.findViewById(R.id.edit_name)).setText("Sara K");
        ((NumberPicker) activity.findViewById(R.id.edit_birth_year)).setValue(1991);
        activity.findViewById(R.id.edit_save).performClick();
        // profile_refresh belongs to the profile page, so its return shows that the save was
        // answered and the page switched back.
        settle(() -> activity.findViewById(R.id.profile_refresh) != null);

        // The profile page shows the saved edit without a refresh
        assertEquals("Sara K", text(activity, R.id.profile_name));
        assertEquals("1991", text(activity, R.id.profile_birth_year));
    }

    @Test
    public void expiredSessionClearsTheUserAndRestarts() throws Exception {
        // A stored session whose token "expired" was issued by no login in this test, so the
        // session check on opening must fail.
        app.getSharedPreferences("user", Context.MODE_PRIVATE).edit()
                .putString("id", "2").putString("_token", "expired").putString("name", "Omid").apply();
        AuthPrefs.setLoggedIn(true);
        open(null);
        // The failed check must log out and reset the id to "0", and it must also start
        // MainActivity and kill the process, as the lines below check.
        settle(() -> !ProfileHelper.isLoggedIn(app));
        assertEquals("0", ProfileHelper.getUid(app));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void paidCreditRecreatesIntoTheProfile() throws Exception {
        logIn("omid@example.com");
        ProfileActivity activity = open("mobile-tv://profile/addcredit?next=fsub");
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        // 100 is the request code of the credit purchase that the addcredit link starts.
        assertEquals(100, purchase.requestCode);

        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_CANCELED, null);
        // A cancelled purchase must start nothing further.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A paid result makes the screen recreate itself with the link's next value, fsub, as its
        // new mobile-tv data and the profile page current; the idle lets the recreation run before
        // the checks.
        shadowOf(activity).receiveResult(purchase.intent, Activity.RESULT_OK, null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("mobile-tv://fsub"), activity.getIntent().getData());
        assertEquals(ProfileHelper.ProfilePage.PAGE_PROFILE, activity.currentPage);
        // The recreated screen goes on to the subscription purchase of the fsub link
        assertEquals(0, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
