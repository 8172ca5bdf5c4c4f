/*
 * Drives an external nasm executable through ProcessBuilder. detect runs "nasm -h" and, on exit
 * code 0, creates the two temp files held in the static fields; assemble reuses them, so it
 * depends on detect having succeeded first. assemble writes the source to one file, has nasm emit
 * flat binary to the other, and returns those bytes. On failure it returns null and leaves
 * lastError holding either nasm's output or the stage that threw.
 */
package uk.co.talnofen.peons;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class NasmInterface {
	public static File tempFile,tempFileO;
	public static String lastError;
	
	public static boolean detect() {
		// Could NASM run?
		try {
			ProcessBuilder pb = new ProcessBuilder("nasm", "-h");
			Process p = pb.start();
			// Exit code 0 from the help run counts as installed; a missing executable throws from
			// start and lands in the catch.
			if (letItDie(p, new ByteArrayOutputStream()) == 0) {
				tempFile = File.createTempFile("nasmintI", ".asm");
				tempFileO = File.createTempFile("nasmintO", ".bin");
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
	}
	// Polls the process until it exits, draining its output into baos meanwhile.
	private static int letItDie(Process p, ByteArrayOutputStream baos) throws Exception {
		while (true) {
			try {
				// exitValue throws while the process is still running, so the catch branch is the
				// wait path.
				int exitCode = p.exitValue();
				readFromProc(p, baos);
				return exitCode;
			} catch (Exception e) {
				// Output is drained on every 100 ms poll, not just at the end, so nasm cannot
				// stall on a full output pipe.
				readFromProc(p, baos);
				Thread.sleep(100);
			}
		}
	}
	// Sends stuff from the process to the memory.
	private static void readFromProc(Process p, ByteArrayOutputStream baos) throws IOException {
		InputStream stream = p.getInputStream();
		byte buffer[] = new byte[65536];
		
		// At most one read of up to 65536 bytes per stream per call, and only when bytes are
		// already available, so this never blocks.
		if (stream.available() > 0) {
			baos.write(buffer, 0, stream.read(buffer));
		}

		stream = p.getErrorStream();

		if (stream.available() > 0) {
			baos.write(buffer, 0, stream.read(buffer));
		}
	}

	public static byte[] assemble(int rva, String text) {
		// lastError is set before each stage, so an exception reports the stage it came from plus
		// the exception text.
		lastError = "Exception during setup.";
		try {
			try (DataOutputStream dos = new DataOutputStream(new FileOutputStream(tempFile))) {
				// Two header lines come before the user text: 32-bit mode and an origin at the
				// given address. For rva 0x4517F0 the second line is "org 0x4517f0". This is why
				// the editor warns that line numbers are off by 2.
				dos.writeBytes("use32\r\norg 0x" + Integer.toHexString(rva) + "\r\n");
				dos.writeBytes(text);
			}
			lastError = "Exception before run. Ensure a copy of nasm.exe is in the PEONS folder.";
			ProcessBuilder pb = new ProcessBuilder("nasm", tempFile.getAbsolutePath(),"-fbin","-o",tempFileO.getAbsolutePath());
			Process p = pb.start();
			lastError = "Exception during run.";
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			if (letItDie(p, baos) == 0) {
				// OK, it worked.
				lastError = "Exception reading result.";
				byte data[];
				try (FileInputStream fis = new FileInputStream(tempFileO)) {
					data = new byte[fis.available()];
					fis.read(data);
				}
				try {
					// The files are deleted after a successful run; the next assemble recreates
					// the input file when it opens it for writing.
					tempFile.delete();
					tempFileO.delete();
				} catch (Exception e) {
					// Ignore cleanup failures.
				}
				return data;
			} else {
				// A nonzero exit code replaces lastError with everything nasm printed on stdout
				// and stderr.
				lastError = new String(baos.toByteArray());
			}
		} catch (Exception e) {
			lastError += "\r\n" + e;
		}
		return null;
	}
}
