package com.ralretec.ipdisk;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.ralretec.ipdisk.login.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The program's start (README): the stand-in box from stubs/ runs on 127.0.0.1, and the launcher,
 * LoginActivity, opens in Robolectric. The screen is drawn to target/start.png and its texts printed.
 * Its name keeps it out of the test run; `mvn test -Dtest=Start` starts it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start extends BoxSession {
	@Test
	public void start() throws Exception {
		System.out.println("stand-in box: ftp://" + box.user + ":" + box.password + "@127.0.0.1:" + box.ftpPort + "  http://127.0.0.1:" + box.httpPort);
		LoginActivity login = startLogin();
		View screen = login.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: target/start.png");
		for (String t : texts(screen)) System.out.println("  " + t);
	}
}
