/*
 * Registers a user through the server, logs in to reach the OTP screen, and reads each OTP from
 * the stub server's SMS log. The child's OTP must be confirmed first. That swaps the child section
 * for the parent's and sends the father's OTP. Confirming the father's OTP creates the session
 * with the parent number and the free package. A wrong OTP is refused, and after ten minutes the
 * screen marks the OTP expired and refuses even the right one.
 */
package com.dorranor.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.dorranor.AppTestBase;
import com.dorranor.R;
import com.dorranor.stub.StubServer;
import com.dorranor.utils.UserSessionManager;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The child's phone, then the parent's, verified by the OTP each receives. */
public class SignUpOtpActivityTest extends AppTestBase {

    private final String digits = String.format("%09d", System.nanoTime() % 1000000000L);
    /**
     * Set by otpScreen so the test can compare the session with the register answer.
     */
    private JSONObject user;

    private SignUpOtpActivity otpScreen() throws Exception {
        user = post("register", new JSONObject().put("name", "Kid").put("password", "pw1")
                .put("email", "otp" + digits + "@example.com").put("mobile", "6" + digits)
                .put("fathername", "Dad").put("fmobile", "5" + digits));
        logIn("otp" + digits + "@example.com", "pw1");
        SignUpOtpActivity otp = next(SignUpOtpActivity.class);
        // Waiting for this toast makes sure the child's SMS was sent before a test reads it.
        waitForToast(app.getString(R.string.otp_sent_to_your_no));
        return otp;
    }

    /**
     * In these texts the OTP comes first, followed by a space, so only the part before the first
     * space is returned.
     */
    private static String otpSentTo(String number) {
        String sms = StubServer.lastSmsTo(number);
        return sms.substring(0, sms.indexOf(' '));
    }

    @Test
    public void childThenParentOtpCreatesSession() throws Exception {
        SignUpOtpActivity otp = otpScreen();
        type(otp, R.id.edtRegisterUserOtp, otpSentTo("6" + digits));
        click(otp, R.id.btnRegisterUserOtpSubmit);
        assertEquals(View.GONE, otp.findViewById(R.id.otpLinear).getVisibility());
        assertEquals(View.VISIBLE, otp.findViewById(R.id.otpLinear1).getVisibility());
        waitForToast(app.getString(R.string.otp_sent_to_fathers_no));
        type(otp, R.id.edtRegisterParentOtp, otpSentTo("5" + digits));
        click(otp, R.id.btnRegisterParentOtpSubmit);
        UserSessionManager session = new UserSessionManager(app);
        // The session appears only once the parent OTP answer arrives, so it is polled.
        waitUntil(session::checklogin);
        assertEquals(user.getString("user_id"), session.getUserId());
        assertEquals("5" + digits, session.getParentNo());
        assertEquals("Free Package", session.getPackageName());
        next(PinActivity.class);
    }

    @Test
    public void wrongOrExpiredOtpIsRefused() throws Exception {
        SignUpOtpActivity otp = otpScreen();
        type(otp, R.id.edtRegisterUserOtp, "1");
        click(otp, R.id.btnRegisterUserOtpSubmit);
        assertEquals(app.getString(R.string.otp_invalid), ShadowToast.getTextOfLatestToast());
        // Ten minutes on the main looper let the screen's countdown run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(text(otp, R.id.txtUserTiming).contains("Otp Expired!"));
        type(otp, R.id.edtRegisterUserOtp, otpSentTo("6" + digits));
        click(otp, R.id.btnRegisterUserOtpSubmit);
        assertEquals(app.getString(R.string.otp_expired_resend_it), ShadowToast.getTextOfLatestToast());
        // After the expired entry, the parent section stays hidden.
        assertEquals(View.GONE, otp.findViewById(R.id.otpLinear1).getVisibility());
    }
}
