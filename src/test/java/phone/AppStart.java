package phone;

import android.content.Intent;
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
 * and then, line by line as they are written, from the file -Dinput=FILE (the steps are listed in the README and in
 * USAGE below; KEY is a view's id name, text or description). After each step the screen's texts are printed and the
 * screen is drawn to -Dshot=PNG (target/screen.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhoneInstrumentation.class, GifMovie.class, Device.Telephony.class, Device.Task.class, Device.Microphone.class})
public class AppStart {
	static final String USAGE = "steps: grant | tap KEY | long KEY | type KEY TEXT | at KEY FX FY | hold KEY MS | file PATH [SECONDS] | notice KEY"
			+ " | link URL | wait MS | back | restart | net off|on | screen off|on | quit";

	@Test
	public void start() throws Exception {
		Phone phone = new Phone().start();
		List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("steps", "wait 5000").split(";")));
		String input = System.getProperty("input");
		int read = 0;
		File png = new File(System.getProperty("shot", "target/screen.png"));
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
			String line = steps.remove(0).trim(), arg = line.contains(" ") ? line.substring(line.indexOf(' ') + 1) : "";
			String[] last = arg.split(" "); // for steps whose last words are numbers
			System.out.println("> " + line);
			try {
				switch (line.split(" ")[0]) {
					case "quit": return;
					case "grant": phone.grant(); break;
					case "tap": phone.tap(arg); break;
					case "long": phone.longTap(arg); break;
					case "type": phone.type(last[0], arg.contains(" ") ? arg.substring(arg.indexOf(' ') + 1) : ""); break;
					case "at": phone.touch(arg.substring(0, arg.lastIndexOf(' ', arg.lastIndexOf(' ') - 1)), Float.parseFloat(last[last.length - 2]),
							Float.parseFloat(last[last.length - 1])); break;
					case "hold": phone.hold(arg.substring(0, arg.lastIndexOf(' ')), Long.parseLong(last[last.length - 1])); break;
					case "file":
						boolean timed = last.length > 1 && last[last.length - 1].matches("\\d+");
						phone.answer(timed ? arg.substring(0, arg.lastIndexOf(' ')) : arg, timed ? Integer.parseInt(last[last.length - 1]) : 0);
						break;
					case "notice": phone.tapNotice(arg); break;
					case "link": phone.link(arg); break;
					case "back": phone.back(); break;
					case "restart": phone.restart(); break;
					case "net": phone.network(arg.equals("on")); break;
					case "screen": phone.broadcast(arg.equals("on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF); break;
					case "wait": phone.run(Long.parseLong(arg)); break;
					default: System.out.println(USAGE);
				}
			} catch (AssertionError | NumberFormatException | StringIndexOutOfBoundsException e) { // a step that can't be done: say why, and go on
				System.out.println(e instanceof AssertionError ? e.getMessage().split("\n")[0] : USAGE);
			}
			phone.run(500);
			System.out.print(phone.screen());
			phone.shot(png);
		}
	}
}
