package tw.torrevex.windows;

import com.formdev.flatlaf.util.UIScale;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

import tw.torrevex.winsrv.ServerEnv;

public final class AppUtils {
	private static String osVersion;
	private static String cryptographyKeyPath = "SOFTWARE\\Microsoft\\Cryptography";
	private static String machineGuidCache;
	private static String environmentKeyPath = "SYSTEM\\CurrentControlSet\\Control\\Session Manager\\Environment";
	private static String processorArchitectureValue;
	private static boolean processorArchResolved;
	private static final byte[] pbeSalt;

	public static int scaleValue(final int value) {
		return UIScale.scale(value);
	}

	public static String scrambleString(String input) {
		int length = input.length();
		StringBuilder result = new StringBuilder(length);

		for (int i = 0; i < length; ++i) {
			char c = input.charAt(i);
			result.append(scrambleChar(c));
		}

		return result.toString();
	}

	// XOR the UTF-16 code unit with a fixed mask, then shift it by a fixed offset
	private static char scrambleChar(final char c) {
		try {
			byte[] bytes;
			int chValue;
			int int16 = ((bytes = String.valueOf(c).getBytes("UTF-16BE"))[0] & 255) << 8;
			int16 += bytes[1] & 255;
			chValue = int16 ^ '\u3021';
			return unscrambleChar(chValue + 9876);
		} catch (UnsupportedEncodingException enc) {
			return '?';
		}
	}

	private static char unscrambleChar(final int int16) {
		try {
			return new String(new byte[] { (byte) (int16 >> 8 & 255), (byte) (int16 & 255) }, "UTF-16BE")
					.charAt(0);
		} catch (UnsupportedEncodingException enc) {
			return '?';
		}
	}

	// Output layout: two random 16-bit keys followed by one scrambled short per char
	public static byte[] scrambleToBytes(String input) {
		ByteBuffer buffer;
		int key_a;
		int key_b;
		byte[] result;
		int len;
		char[] cs;
		len = (cs = input.toCharArray()).length;

		int i;
		char ch;
		Random rand;
		key_a = (rand = new Random()).nextInt(1111) + 55;
		key_b = rand.nextInt(2222) + 66;
		(buffer = ByteBuffer.allocate(4 + 2 * input.length())).putShort((short) key_a);
		buffer.putShort((short) key_b);

		for (i = 0; i < len; ++i) {
			ch = cs[i];
			buffer.putShort(scrambleCharWithKeys(ch, key_a, key_b));
		}

		result = new byte[buffer.position()];
		buffer.rewind();
		buffer.get(result);
		return result;
	}

	public static String unscrambleToString(final byte[] input) {
		if (input.length < 4) {
			return "";
		} else {
			ByteBuffer buffer;
			StringBuilder result;
			int keyA;
			int keyB;
			int chValue;
			result = new StringBuilder(Math.max(0, (input.length - 4) / 2));
			keyA = (int) (buffer = ByteBuffer.wrap(input)).getShort();
			keyB = (int) buffer.getShort();

			for (int i = 0; i < (input.length - 4) / 2; ++i) {
				if ((chValue = (int) buffer.getShort()) == 0) {
					result.append('\u0000');
				} else {
					chValue = (chValue ^ keyB) + keyA;
					result.append(unscrambleChar(chValue));
				}
			}

			return result.toString();
		}
	}

	private static short scrambleCharWithKeys(final char ch, final int keyA, final int keyB) {
		if (ch == 0) {
			return 0;
		} else {
			int chValue;
			try {
				byte[] bytes;
				chValue = (bytes = String.valueOf(ch).getBytes("UTF-16BE"))[0] & 255;
				chValue <<= 8;
				chValue += bytes[1] & 255;
				chValue = (chValue - keyA) ^ keyB;
				return (short) chValue;
			} catch (UnsupportedEncodingException enc) {
				chValue = 63;
				return (short) chValue;
			}
		}
	}

	// Reads MachineGuid from the 64-bit registry view via reg.exe
	static synchronized String readMachineGuid() {
		if (machineGuidCache != null) {
			return machineGuidCache;
		} else {
			try {
				String[] cmd = new String[] { "reg", "query",
						"HKLM\\" + cryptographyKeyPath,
						"/v", "MachineGuid", "/reg:64" };
				Process process = (new ProcessBuilder(cmd)).redirectErrorStream(true).start();
				label74: {
					try (BufferedReader reader = new BufferedReader(
							new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
						String line;
						while ((line = reader.readLine()) != null) {
							int idx;
							if ((idx = line.indexOf("REG_SZ")) >= 0) {
								machineGuidCache = line.substring(idx + 6).trim();
								break label74;
							}
						}
					}
				}

				process.waitFor();
			} catch (Exception exception) {
				FileLogger
						.log("Failed to read MachineGuid: " + exception);
				return null;
			}

			return machineGuidCache;
		}
	}

	static synchronized String readProcessorArchitecture() {
		if (processorArchResolved) {
			return processorArchitectureValue;
		} else {
			processorArchResolved = true;

			try {
				String[] cmd = new String[] { "reg", "query",
						"HKLM\\" + environmentKeyPath,
						"/v", "PROCESSOR_ARCHITECTURE", "/reg:64" };
				Process process = (new ProcessBuilder(cmd)).redirectErrorStream(true).start();
				try (BufferedReader reader = new BufferedReader(
						new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						int idx;
						if ((idx = line.indexOf("REG_SZ")) < 0) {
							continue;
						}

						String raw = line.substring(idx + 6).trim();
						String resolved;
						if ("AMD64".equalsIgnoreCase(raw)) {
							resolved = "x64";
						} else if ("ARM64".equalsIgnoreCase(raw)) {
							resolved = "arm64";
						} else if ("x86".equalsIgnoreCase(raw)) {
							resolved = "x86";
						} else {
							resolved = null;
						}

						processorArchitectureValue = resolved;
						break;
					}
				}

				process.waitFor();
			} catch (Exception exception) {
				FileLogger.log(
						"Failed to read PROCESSOR_ARCHITECTURE: " + exception);
			}

			return processorArchitectureValue;
		}
	}

	public static String loadTemplateWithSymbolTable(String resourcePath) {
		ClassLoader cl = SettingsApp.class.getClassLoader();
		BufferedReader reader = null;

		try {
			reader = new BufferedReader(
					new InputStreamReader(cl.getResourceAsStream(resourcePath), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			String line = reader.readLine();

			while (true) {
				if (line == null) {
					String template = sb.toString();
					String rootDir = SettingsManager.getInstance().getRootDir();
					File symbolTablePath = new File(rootDir, "symbol_table.png");
					if (!symbolTablePath.exists()) {
						File fallback = (new File("symbol_table.png"))
								.getAbsoluteFile();
						if (fallback.exists()) {
							symbolTablePath = fallback;
						}
					}

					template = template.replace("SYMBOL_TABLE", symbolTablePath.toURI().toString());
					return template;
				}

				sb.append(line);
				sb.append("\n");
				line = reader.readLine();
			}
		} catch (Exception ex) {
			FileLogger.log(String.valueOf(ex));
			return "";
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException closeException) {
				}
			}

		}

	}

	public static String currentTimestamp() {
		return (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
	}

	private static Cipher createDecryptCipher() {
		try {
			char[] passPhrase = "PBE_PASSPHRASE_PLACEHOLDER".toCharArray();
			int iterationCount = 19;
			PBEKeySpec keySpec = new PBEKeySpec(passPhrase, pbeSalt, iterationCount);
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
			SecretKey pbeKey = keyFactory.generateSecret(keySpec);
			Cipher pbeCipher = Cipher.getInstance(pbeKey.getAlgorithm());
			pbeCipher.init(Cipher.DECRYPT_MODE, pbeKey, new PBEParameterSpec(pbeSalt, iterationCount));
			return pbeCipher;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}

	public static boolean decryptFile(final File in, final File out) {
		InputStream input = null;
		OutputStream output = null;

		try {
			input = new CipherInputStream(new FileInputStream(in), createDecryptCipher());
			output = new FileOutputStream(out, false);
			byte[] buf = new byte[4096];

			int bytesRead;
			while ((bytesRead = input.read(buf)) > 0) {
				output.write(buf, 0, bytesRead);
			}

			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

			try {
				if (output != null) {
					output.close();
				}
			} catch (IOException ex) {
				ex.printStackTrace();
			}

		}
	}

	public static void sleepQuietly(final long millisecond) {
		try {
			Thread.sleep(millisecond);
		} catch (InterruptedException e) {
		}

	}

	public static boolean downloadFile(final int total, final String url, final File filePath,
			final ProgressListener listener) throws IOException {
		URL u = new URL(url);
		URLConnection conn = u.openConnection();
		conn.setConnectTimeout(7000);
		conn.setReadTimeout(8000);

		try (BufferedInputStream in = new BufferedInputStream(conn.getInputStream());
				FileOutputStream fout = new FileOutputStream(filePath)) {
			byte[] data;
			int count;
			data = new byte[4096];
			long downloadSize = 0L;

			while ((count = in.read(data, 0, 4096)) != -1) {
				fout.write(data, 0, count);
				downloadSize += count;
				listener.progress((int) (downloadSize * 100L / total));
			}

			return total == downloadSize;
		}
	}

	public static File getAppDataDirectory() {
		// The server names its app-data folder on its command line.
		if (ServerEnv.getAppDataDirectory() != null) {
			return new File(ServerEnv.getAppDataDirectory());
		}
		File dir = null;

		try {
			String appData = System.getenv("AppData");
			if (appData != null) {
				dir = new File(appData, "Torrevex");
			}
		} catch (Exception exception) {
		}

		try {
			if (dir != null && !dir.exists()) {
				boolean result = dir.mkdirs();
				if (!result) {
					FileLogger.log("[SettingsApp] Cannot mkdir AppData folder");
					dir = null;
				}
			}
		} catch (Exception exception) {
			dir = null;
		}

		if (dir != null) {
			return dir;
		} else {
			File homeDir = new File(System.getProperty("user.home"), "Torrevex");
			if (!homeDir.exists()) {
				homeDir.mkdirs();
			}

			return homeDir;
		}
	}

	// Copies the file from the install root into the AppData folder on first use
	public static File getMigratedFile(final String fileName) {
		File appDataDir = getAppDataDirectory();
		File rootDir = new File(SettingsManager.getInstance().getRootDir());
		File targetFile = new File(appDataDir, fileName);
		File sourceFile = new File(rootDir, fileName);
		if (!targetFile.exists() && sourceFile.exists()) {
			try {
				if (!targetFile.exists()) {
					targetFile.createNewFile();
				}
				FileChannel source = null;
				FileChannel destination = null;
				try {
					source = new FileInputStream(sourceFile).getChannel();
					(destination = new FileOutputStream(targetFile).getChannel()).transferFrom(source, 0L,
							source.size());
				} finally {
					if (source != null) {
						source.close();
					}
					if (destination != null) {
						destination.close();
					}
				}
			} catch (IOException ex) {
				FileLogger
						.logException("[SettingsApp] Cannot copy from " + sourceFile + " to " + targetFile, ex);
				FileLogger.log("[SettingsApp] Use " + sourceFile + " instead");
				targetFile.delete();
				targetFile = sourceFile;
			}
		}

		return targetFile;
	}

	static {
		String[] tokens = (osVersion = System.getProperty("os.version")).split("\\.");
		int major = Integer.parseInt(tokens[0]);
		int minor = Integer.parseInt(tokens[1]);
		pbeSalt = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
	}
}
