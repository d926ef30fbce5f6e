/*
 * Drives the login screen and the screens it leads to (sign up, sign-up OTP, forgot password and
 * change password) through Robolectric, while the stub server answers requests and keeps the SMS
 * texts it sends. The private helpers chain these screens together. login opens the screen, and
 * signUp waits for the location list before filling the form through fillAndSubmit. forgot submits
 * an email, and reset reads the OTP from the last SMS to land on the change-password screen. Each
 * test then checks the next started activity, the session, a toast, a field error or the latest
 * dialog.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.Spinner;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.stub.StubServer;
import com.dorranor.utils.UserSessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in, sign up, forgot password and change password, all from the login screen. */
public class LoginActivityTest extends AppTestBase {

    /**
     * Nine digits from the nanosecond clock, zero padded, give each test instance its own emails
     * and phone numbers. For example, a remainder of 1234 gives "000001234", so "6" + digits is
     * the ten-digit mobile "6000001234".
     */
    private final String digits = String.format("%09d", System.nanoTime() % 1000000000L);

    /**
     * setup() runs the whole create, start and resume sequence, so the returned screen is already
     * showing and its views accept clicks.
     */
    private static LoginActivity login() {
        return Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private String str(int id) {
        return app.getString(id);
    }

    /**
     * The father's number always starts with "5", so it never equals a child number built with a
     * leading "6". Submit is pressed once, after every field is filled.
     */
    private void fillAndSubmit(SignUpActivity signUp, String mobile) {
        type(signUp, R.id.edtFirstName, "Kid");
        type(signUp, R.id.edtEmailId, "kid" + digits + "@example.com");
        type(signUp, R.id.edtChildMobileNo, mobile);
        type(signUp, R.id.edtFatherName, "Dad");
        type(signUp, R.id.edtFatherMobileNo, "5" + digits);
        type(signUp, R.id.edtPassword, "pw1");
        click(signUp, R.id.btnSignupSubmit);
    }

    /**
     * The locations arrive asynchronously, so the spinner is polled until it holds three entries.
     * Index 2 must read "Pune" before it is selected and the form is submitted with the given
     * child mobile.
     */
    private SignUpActivity signUp(String mobile) throws Exception {
        LoginActivity login = login();
        click(login, R.id.txtSignUp);
        SignUpActivity signUp = next(SignUpActivity.class);
        Spinner spinner = signUp.findViewById(R.id.spinnerLocation);
        waitUntil(() -> spinner.getCount() == 3);
        assertEquals("Pune", spinner.getItemAtPosition(2));
        spinner.setSelection(2);
        fillAndSubmit(signUp, mobile);
        return signUp;
    }

    /**
     * Returns right after submitting, without waiting for the server's answer. Callers wait on the
     * resulting toast themselves.
     */
    private ForgotPasswordActicity forgot(String email) {
        click(login(), R.id.txtForgotPassword);
        ForgotPasswordActicity forgot = next(ForgotPasswordActicity.class);
        type(forgot, R.id.edtForgotEmailId, email);
        click(forgot, R.id.btnForgotPasswordEmailSubmit);
        return forgot;
    }

    /**
     * The stub SMS carries the OTP after its first colon, so everything past that colon is typed
     * in. A correct OTP finishes the forgot screen and starts the change-password screen.
     */
    private ChangePasswordActivity reset(JSONObject user) throws Exception {
        ForgotPasswordActicity forgot = forgot(user.getString("email"));
        waitForToast(str(R.string.otp_sent_to_your_number));
        String sms = StubServer.lastSmsTo(user.getString("user_phone"));
        type(forgot, R.id.edtForgotPasswordOtp, sms.substring(sms.indexOf(':') + 1));
        click(forgot, R.id.btnForgotPasswordOTPSubmit);
        assertTrue(forgot.isFinishing());
        return next(ChangePasswordActivity.class);
    }

    @Test
    public void verifiedUserLogsInToPin() throws Exception {
        JSONObject user = newVerifiedUser("secret1");
        assertTrue(logIn(user.getString("email"), "secret1").isFinishing());
        UserSessionManager session = new UserSessionManager(app);
        assertTrue(session.checklogin());
        assertEquals(user.getString("user_id"), session.getUserId());
        next(PinActivity.class);
    }

    @Test
    public void unverifiedUserGoesToOtpScreen() throws Exception {
        // The user is registered straight through the server, skipping the form, so logging in
        // meets an account whose phones are not yet verified.
        JSONObject user = post("register", new JSONObject().put("name", "Kid").put("password", "pw1")
                .put("email", "kid" + digits + "@example.com").put("mobile", "6" + digits)
                .put("fathername", "Dad").put("fmobile", "5" + digits));
        logIn("kid" + digits + "@example.com", "pw1");
        Intent intent = next(SignUpOtpActivity.class).getIntent();
        // Each extra handed to the OTP screen must equal the same key in the register answer.
        for (String key : new String[]{"user_id", "user_phone", "user_phone_otp", "father_phone", "user_father_phone_otp"}) {
            assertEquals(user.getString(key), intent.getStringExtra(key));
        }
        // No session exists until the OTPs are confirmed.
        assertFalse(new UserSessionManager(app).checklogin());
    }

    @Test
    public void emptyFieldOrWrongPasswordIsRefused() throws Exception {
        LoginActivity login = login();
        type(login, R.id.edtLoginUserName, "expired@example.com");
        click(login, R.id.btnLogin);
        // Only the password is left empty, so only that field gets an error. The absence of any
        // dialog shows that no request went out.
        assertNull(((EditText) login.findViewById(R.id.edtLoginUserName)).getError());
        assertEquals(str(R.string.password_empty), ((EditText) login.findViewById(R.id.edtLoginPassword)).getError());
        assertNull(ShadowDialog.getLatestDialog());
        logIn("expired@example.com", "wrong");
        assertEquals(str(R.string.email_id_or_password_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signUpOpensOtpScreenWithTheRegisterAnswer() throws Exception {
        signUp("6" + digits);
        // Waits until the register answer has started an activity before taking it.
        waitUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = next(SignUpOtpActivity.class).getIntent();
        assertEquals("6" + digits, intent.getStringExtra("user_phone"));
        assertEquals("5" + digits, intent.getStringExtra("father_phone"));
        // The child's OTP passed along must be exactly six digits.
        assertTrue(intent.getStringExtra("user_phone_otp").matches("\\d{6}"));
    }

    @Test
    public void shortPhoneNumberIsNotSent() throws Exception {
        // "612345678" has nine digits, one fewer than the "6" + digits numbers that are accepted.
        SignUpActivity signUp = signUp("612345678");
        assertEquals(str(R.string.invalid_phone_number), ((EditText) signUp.findViewById(R.id.edtChildMobileNo)).getError());
        // An earlier dialog must exist for this line to run. The check is that it is no longer
        // showing, so no register request is in progress.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signUpBeforeLocationsArriveIsNotSent() {
        // Only create() is run and nothing waits for the location list, so the spinner is still
        // empty when the form is submitted.
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).create().get();
        fillAndSubmit(signUp, "6" + digits);
        assertEquals(str(R.string.location_empty), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void oppoPhoneIsSentBackToLogin() throws Exception {
        // With the maker set to OPPO, sign up is expected to end in an alert whose positive button
        // leads back to login.
        ShadowBuild.setManufacturer("OPPO");
        signUp("6" + digits);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button before the next activity is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        next(LoginActivity.class);
    }

    @Test
    public void forgotPasswordOtpOpensResetForThatUser() throws Exception {
        JSONObject user = newVerifiedUser("old1");
        // The change-password screen receives the user's id under the key "User_Id".
        assertEquals(user.getString("user_id"), reset(user).getIntent().getStringExtra("User_Id"));
    }

    @Test
    public void unknownEmailOrWrongOtpIsRefused() throws Exception {
        forgot("nobody@example.com");
        waitForToast(str(R.string.email_id_not_found));
        ForgotPasswordActicity forgot = forgot(newVerifiedUser("old1").getString("email"));
        waitForToast(str(R.string.otp_sent_to_your_number));
        // For a known email, the one-digit OTP "1" must be refused.
        type(forgot, R.id.edtForgotPasswordOtp, "1");
        click(forgot, R.id.btnForgotPasswordOTPSubmit);
        assertEquals(str(R.string.otp_invalid), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void changedPasswordLogsIn() throws Exception {
        JSONObject user = newVerifiedUser("old1");
        ChangePasswordActivity change = reset(user);
        type(change, R.id.edtChangePassword, "new1");
        type(change, R.id.edtChangeConfirmPassword, "new1");
        click(change, R.id.btnChangePasswordSubmit);
        // This success toast is a literal text rather than a string resource.
        waitForToast("Password Changed Successfully.");
        assertTrue(change.isFinishing());
        // Logging in with the new password must now reach the PIN screen.
        logIn(user.getString("email"), "new1");
        next(PinActivity.class);
    }

    @Test
    public void mismatchedPasswordIsNotSent() throws Exception {
        ChangePasswordActivity change = reset(newVerifiedUser("old1"));
        type(change, R.id.edtChangePassword, "new1");
        type(change, R.id.edtChangeConfirmPassword, "new2");
        click(change, R.id.btnChangePasswordSubmit);
        assertEquals(str(R.string.password_not_matching), ShadowToast.getTextOfLatestToast());
        // As in the short-phone case, the latest dialog must not be showing, so no change request
        // was sent.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
