package unnamed;

/**
 * When run, opens a RecorderWindow with the stored launch arguments.
 */
final class ProcessLauncher implements Runnable {
	private String[] arguments;

	ProcessLauncher(String[] args) {
		arguments = args;
	}

	@Override
	public final void run() {
		new RecorderWindow(arguments);
	}
}
