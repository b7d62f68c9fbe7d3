package app.linkage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

// Reads a sessions file (one record title a line, relative to the base folder) in the background and
// hands its records to the sessions window, which takes them in on the game thread, pausing timeScale
// milliseconds between records.
class LoaderThread extends Thread {
	final ScenePanel panel;
	final SourceLabel label;
	final String filePath;
	final long timeScale;
	final String baseDir;

	LoaderThread(ScenePanel panel, SourceLabel label, String filePath, long timeScale, String baseDir) {
		this.panel = panel;
		this.label = label;
		this.filePath = filePath;
		this.timeScale = timeScale;
		this.baseDir = baseDir;
		setDaemon(true);
	}

	@Override
	public void run() {
		try {
			List<String> lines = Files.readAllLines(Paths.get(baseDir, filePath));
			label.setText(filePath);
			int count = 0;
			for (String line : lines) {
				if (!line.trim().isEmpty()) {
					panel.loaded.add(new SessionRecord(line.trim()));
					label.setText(filePath + " " + (++count));
					Thread.sleep(timeScale);
				}
			}
		} catch (IOException | InterruptedException e) {
			label.setText(e.getMessage());
		}
	}
}
