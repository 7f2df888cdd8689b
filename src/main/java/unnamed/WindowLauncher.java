package unnamed;

/**
 * When run, opens a RecorderWindow with the stored launch arguments.
 */
final class WindowLauncher implements Runnable {
	private String[] arguments;

	WindowLauncher(String[] args) {
		arguments = args;
	}

	@Override
	public final void run() {
		new RecorderWindow(arguments);
	}
}
