package phone;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches the app's launcher activity on the phone and lets a user drive it. Steps come from -Dsteps="a;b"
 * and then, line by line as they are written, from the file -Dinput=FILE: grant | tap KEY | long KEY | type KEY TEXT |
 * wait MS | back | quit (KEY is a view's id name or text). After each step the screen's texts are printed and
 * target/screen.png is drawn.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneInstrumentation.class, GifMovie.class})
public class AppStart {
	@Test
	public void start() throws Exception {
		Phone phone = new Phone().start();
		List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("steps", "wait 5000").split(";")));
		String input = System.getProperty("input");
		int read = 0;
		File png = new File("target/screen.png");
		while (true) {
			if (steps.isEmpty() && input != null) {
				List<String> lines = Files.readAllLines(new File(input).toPath());
				steps.addAll(lines.subList(Math.min(read, lines.size()), lines.size()));
				read = lines.size();
				if (steps.isEmpty()) {
					phone.run(300);
					continue;
				}
			}
			if (steps.isEmpty()) break;
			String[] s = steps.remove(0).trim().split(" ", 3);
			System.out.println("> " + String.join(" ", s));
			switch (s[0]) {
				case "quit": return;
				case "grant": phone.grant(); break;
				case "tap": phone.tap(s[1]); break;
				case "long": phone.longTap(s[1]); break;
				case "type": phone.type(s[1], s.length > 2 ? s[2] : ""); break;
				case "back": phone.back(); break;
				case "wait": phone.run(Long.parseLong(s[1])); break;
				default: System.out.println("steps: grant | tap KEY | long KEY | type KEY TEXT | wait MS | back | quit");
			}
			phone.run(500);
			System.out.print(phone.screen());
			phone.shot(png);
		}
	}
}
