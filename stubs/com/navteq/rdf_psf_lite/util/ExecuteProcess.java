// Stand-in for the outside library com.navteq.rdf_psf_lite, which can't be had: a small working
// replacement written from its callers in this program.
package com.navteq.rdf_psf_lite.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;

public class ExecuteProcess {

	/**
	 * Runs the command, logs each line it prints (standard output and error), waits for it and
	 * throws when it exits with a code other than 0.
	 */
	public static void exec(String[] command) throws Exception {
		Logger log = Logger.getLogger(ExecuteProcess.class);
		log.info("Executing " + String.join(" ", command));
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		process.getOutputStream().close(); // no input: a program that prompts reads end of input
		try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
			String line;
			while ((line = br.readLine()) != null)
				log.info(line);
		}
		int exitCode = process.waitFor();
		if (exitCode != 0)
			throw new Exception("Command " + String.join(" ", command) + " failed with exit code " + exitCode);
	}
}
