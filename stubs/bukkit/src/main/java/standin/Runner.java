// Stand-in for a Minecraft server's console (stubs/bukkit): starts the stand-in server in the current
// folder with the plug-in jar named on the command line, then does what each line of standard input asks.
package standin;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;

import org.bukkit.Server;

/** java -jar bukkit-standin-1.0-runner.jar PLUGIN.jar < lines */
public final class Runner {
	private Runner() {}

	public static void main(String[] arguments) throws Exception {
		System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
		Server server = new Server(Path.of(""));
		server.load(new URLClassLoader(new URL[] {Path.of(arguments[0]).toUri().toURL()}, Runner.class.getClassLoader()));
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null && !line.trim().equals("stop"); line = input.readLine()) {
			server.handle(line);
		}
		server.stop();
	}
}
