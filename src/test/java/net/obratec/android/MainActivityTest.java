/*
 * Robolectric tests of mainActivity, the login form. They check the form's defaults and that it
 * reads a saved config.xml. On login they check the extras passed to ipcameraActivity and that the
 * form is saved for the next start. They also cover refused or unusable logins and the close
 * button. A CameraStub shared by the class takes the role of the camera and accepts only "admin"
 * with PASSWORD.
 */
package net.obratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.Permission;
import java.util.Base64;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.CameraStub;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	// characters that XML must escape, to show the saved settings read back
	static final String PASSWORD = "p&ss\"<w>";
	static CameraStub camera;

	@BeforeClass
	public static void startCamera() throws IOException {
		camera = new CameraStub(0, "admin", PASSWORD);
	}

	static mainActivity open() {
		return Robolectric.buildActivity(mainActivity.class).setup().get();
	}

	static String text(mainActivity a, int id) {
		return ((EditText) a.findViewById(id)).getText().toString();
	}

	static void fill(mainActivity a, String ip, String port, int series, String user, String password) {
		((EditText) a.findViewById(R.id.ipedit)).setText(ip);
		((EditText) a.findViewById(R.id.portedit)).setText(port);
		((RadioButton) a.findViewById(series)).setChecked(true);
		((EditText) a.findViewById(R.id.usernameedit)).setText(user);
		((EditText) a.findViewById(R.id.passwordedit)).setText(password);
	}

	@Test
	public void opensWithBundledDefaults() {
		mainActivity a = open();
		// Relies on no config.xml being in the files directory when the test starts.
		assertEquals("", text(a, R.id.ipedit));
		assertEquals("80", text(a, R.id.portedit));
		assertTrue(((RadioButton) a.findViewById(R.id.rbh)).isChecked());
		assertEquals("", text(a, R.id.usernameedit));
	}

	@Test
	public void opensWithSavedSettings() throws IOException {
		// Sixty characters.
		String password = "pw".repeat(30); // longer than fifty characters
		// The file is written before open, so the form reads it while starting.
		File config = new File(RuntimeEnvironment.getApplication().getFilesDir(), "config.xml");
		try (FileOutputStream fos = new FileOutputStream(config)) {
			fos.write(("<config ip=\"127.0.0.9\" port=\"8080\" seriestype=\"B\" username=\"guest\" password=\"" + password + "\" />").getBytes(StandardCharsets.UTF_8));
		}
		mainActivity a = open();
		assertEquals("127.0.0.9", text(a, R.id.ipedit));
		assertEquals("8080", text(a, R.id.portedit));
		assertTrue(((RadioButton) a.findViewById(R.id.rbb)).isChecked());
		assertEquals("guest", text(a, R.id.usernameedit));
		assertEquals(password, text(a, R.id.passwordedit));
	}

	@Test
	public void loginSavesFormAndOpensCameraScreen() throws InterruptedException {
		mainActivity a = open();
		fill(a, "127.0.0.1", String.valueOf(camera.port()), R.id.rbb, "admin", PASSWORD);
		a.findViewById(R.id.btnLogin).performClick();
		// The one-element array lets the lambda hand the intent out of the wait.
		Intent[] started = new Intent[1];
		// getNextStartedActivity removes the intent it returns, so the wait ends on the first
		// screen started.
		Idle.until(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);

		assertEquals(ipcameraActivity.class.getName(), started[0].getComponent().getClassName());
		Bundle extras = started[0].getExtras();
		assertEquals("http://127.0.0.1:" + camera.port(), extras.getString("location"));
		assertEquals("B", extras.getString("seriestype"));
		// The expected header is built with java.util.Base64, separately from mainActivity's own
		// encoder.
		assertEquals("Basic " + Base64.getEncoder().encodeToString(("admin:" + PASSWORD).getBytes(StandardCharsets.UTF_8)),
				extras.getString("authorization"));
		assertEquals("admin", extras.getString("username"));
		assertEquals(PASSWORD, extras.getString("password"));

		// the form was saved: the next start shows it again
		mainActivity again = open();
		assertEquals("127.0.0.1", text(again, R.id.ipedit));
		assertTrue(((RadioButton) again.findViewById(R.id.rbb)).isChecked());
		assertEquals(PASSWORD, text(again, R.id.passwordedit));
	}

	@Test
	public void refusedLoginStaysOnForm() throws InterruptedException {
		mainActivity a = open();
		fill(a, "127.0.0.1", String.valueOf(camera.port()), R.id.rbh, "admin", "wrong");
		int sent = camera.requests.size();
		a.findViewById(R.id.btnLogin).performClick();
		// The stub answers the wrong password with 401; the test waits until that answer arrives
		// and the dialog has closed.
		Idle.until(() -> camera.requests.size() > sent && !a.processDialog_.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());

		// an address that makes no URI fails the same way
		fill(a, "127.0.0. 1", String.valueOf(camera.port()), R.id.rbh, "admin", PASSWORD);
		a.findViewById(R.id.btnLogin).performClick();
		Idle.until(() -> !a.processDialog_.isShowing());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void emptyIpSavesAndConnectsToNothing() {
		mainActivity a = open();
		fill(a, "", "81", R.id.rbb, "someone", "pw");
		int sent = camera.requests.size();
		a.findViewById(R.id.btnLogin).performClick();
		// A null dialog means the login ended without starting a connection.
		assertNull(a.processDialog_);
		assertEquals(sent, camera.requests.size());
		// The port is still saved even though nothing was contacted.
		assertEquals("81", text(open(), R.id.portedit));
	}

	@Test
	public void closeEndsTheProgram() {
		mainActivity a = open();
		SecurityManager old = System.getSecurityManager();
		// A status of -1 stays if exit is never called, which fails the assertion.
		int[] status = { -1 };
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int code) {
				status[0] = code;
				// Throwing stops the exit, so the test process survives and can check the code.
				throw new SecurityException("exit");
			}
		});
		try {
			a.findViewById(R.id.btnClose).performClick();
		} catch (SecurityException expected) {
		} finally {
			System.setSecurityManager(old);
		}
		assertEquals(0, status[0]);
	}
}
