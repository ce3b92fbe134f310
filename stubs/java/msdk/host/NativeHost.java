// Stand-in for the game's native MSDK library, Java side: loads the JNI stand-in and records the calls it receives.
package msdk.host;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NativeHost {

	/** One native call: the method's name and its arguments (primitives boxed). */
	public static class Call {
		public final String method;
		public final Object[] args;

		Call(String method, Object[] args) {
			this.method = method;
			this.args = args;
		}

		@Override
		public String toString() {
			return method + Arrays.deepToString(args);
		}
	}

	private static final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
	private static boolean loaded;

	/** Loads the native library; each class loader gets its own copy of the file, as a library can belong to one loader only. */
	public static synchronized void load() {
		if (loaded)
			return;
		try {
			File lib = new File(System.getProperty("msdk.host.lib", "target/libmsdk_host.so"));
			File copy = File.createTempFile("msdk_host", ".so");
			copy.deleteOnExit();
			Files.copy(lib.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			System.load(copy.getAbsolutePath());
			loaded = true;
		} catch (java.io.IOException e) {
			throw new IllegalStateException("native MSDK stand-in not built: " + e.getMessage(), e);
		}
	}

	/** Called by the native library for every native method of the MSDK classes. */
	public static void received(String method, Object[] args) {
		calls.add(new Call(method, args));
	}

	public static List<Call> calls() {
		synchronized (calls) {
			return new ArrayList<Call>(calls);
		}
	}

	/** The calls received for one method, in order. */
	public static List<Call> calls(String method) {
		List<Call> result = new ArrayList<Call>();
		for (Call c : calls())
			if (c.method.equals(method))
				result.add(c);
		return result;
	}

	public static void clear() {
		calls.clear();
	}
}
