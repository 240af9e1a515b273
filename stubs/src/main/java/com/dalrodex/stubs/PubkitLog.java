/*
 * Reader of the file that the dalrodex_pubkit stand-in (src/main/c) writes, named by
 * DALRODEX_PUBKIT_LOG: one line per native call, its fields separated by tabs.
 */
package com.dalrodex.stubs;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class PubkitLog {

	private static final Path LOG = Paths.get(System.getenv("DALRODEX_PUBKIT_LOG"));

	public static void clear() throws IOException {
		Files.write(LOG, new byte[0]);
	}

	/** Every line so far, with the network that was selected at its end. */
	public static List<String> lines() throws IOException {
		return Files.readAllLines(LOG);
	}

	/** The reports made on the Facebook network, without the network switches around each. */
	public static List<String> reports() throws IOException {
		List<String> reports = new ArrayList<String>();
		for (String line : lines()) {
			if (!line.matches("(setFacebookNetwork|resetSocialNetwork)\t.*")) {
				reports.add(line.replaceFirst("\tfacebook$", ""));
			}
		}
		return reports;
	}
}
