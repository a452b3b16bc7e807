package net.obratec.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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
		assertEquals("", text(a, R.id.ipedit));
		assertEquals("80", text(a, R.id.portedit));
		assertTrue(((RadioButton) a.findViewById(R.id.rbh)).isChecked());
		assertEquals("", text(a, R.id.usernameedit));
	}

	@Test
	public void opensWithSavedSettings() throws IOException {
		File config = new File(org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "config.xml");
		try (FileOutputStream fos = new FileOutputStream(config)) {
			fos.write("<config ip=\"127.0.0.9\" port=\"8080\" seriestype=\"B\" username=\"guest\" password=\"pw\" />".getBytes(StandardCharsets.UTF_8));
		}
		mainActivity a = open();
		assertEquals("127.0.0.9", text(a, R.id.ipedit));
		assertEquals("8080", text(a, R.id.portedit));
		assertTrue(((RadioButton) a.findViewById(R.id.rbb)).isChecked());
		assertEquals("guest", text(a, R.id.usernameedit));
		assertEquals("pw", text(a, R.id.passwordedit));
	}
}
