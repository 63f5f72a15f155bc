/*
 * An applet whose start hands off to a worker thread that reads page parameters and derives a
 * download base URL from them. The worker then finds a cached stub executable or downloads a
 * platform-specific one, verifies it through the native Examiner, marks it executable outside
 * Windows, and runs it with arguments built from the parameters. Progress goes into the static
 * status and errorcode fields, and every change is mirrored into JavaScript variables of the
 * hosting page. getExaminer must succeed before any verification. Outside Windows,
 * downloadManifest must run before verifyFileAgainstManifest, because a null manifest never
 * matches.
 */
package GalvoBex;

import java.applet.Applet;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import netscape.javascript.JSObject;

@SuppressWarnings({ "unused", "deprecation" })
public class GalvoBex extends Applet {
	private static int STATUS_STUB_FAILURE = -1;
	private static int STATUS_INITIAL_VALUE = 0;
	private static int STATUS_STARTED = 1;
	private static int STATUS_STUB_IN_PROGRESS = 2;
	private static int STATUS_STUB_SUCCESS = 3;
	private static int STUB_EXIT_CODE_MAX = 65535;
	private static int STUB_ERROR_UNKNOWN = 0;
	private static int STUB_ERROR_DLL_LOAD_FAILED = -40;
	private static int STUB_ERROR_VERIFICATION_FAILED = -41;
	private static int STUB_NATIVE_LAUNCH_FAILED = -42;
	private static int STUB_ERROR_BEGIN_THREAD_FAILED = -43;
	private static int STUB_ERROR_CREATE_PROCESS_FAILED = -44;
	private static int STUB_CHANGE_PERMISSION_FAILED = -45;
	private static int STUB_UNKNOWN_PLATFORM = -46;
	// Static and volatile, so values written by the worker thread are visible to other threads;
	// they change only through setStatus and setErrorCode, which also push them to the page.
	public volatile static int status = STATUS_INITIAL_VALUE;
	public volatile static int errorcode = STUB_ERROR_UNKNOWN;
	public String url = "";
	public String ticket = "";
	public String stub = "";
	public String group = "";
	public String certhash = "";
	public String langsel = "";
	public String version = "";
	// Shared by all instances: downloadManifest returns at once when it is non-null, and
	// verifyFileAgainstManifest reports no match while it is null.
	private static String manifest = null;
	private Thread t;
	// These platform flags are computed once, at class load, from os.name and os.arch.
	public static boolean OsIsWindows = System.getProperty("os.name")
			.toLowerCase().indexOf("windows") != -1;
	public static boolean OsIsLinux = System.getProperty("os.name")
			.toLowerCase().indexOf("linux") != -1;
	public static boolean OsIsLinuxI386 = OsIsLinux
			&& (System.getProperty("os.arch").toLowerCase().indexOf("i386") != -1);
	public static boolean OsIsLinuxX64 = OsIsLinux
			&& (System.getProperty("os.arch").toLowerCase().indexOf("amd64") != -1);
	public static boolean OsIsMac = System.getProperty("os.name")
			.toLowerCase().indexOf("mac") != -1;
	public static boolean OsIsIntelMac32 = OsIsMac
			&& ((System.getProperty("os.arch").toLowerCase().indexOf("i386") != -1) || (System
					.getProperty("os.arch").toLowerCase().indexOf("i686") != -1));
	public static boolean OsIsIntelMac64 = OsIsMac
			&& (System.getProperty("os.arch").toLowerCase().indexOf("x86_64") != -1);
	public static boolean OsIsIntelMac = OsIsIntelMac32 || OsIsIntelMac64;
	public static String MacOsVersion = System.getProperty("os.version")
			.toLowerCase();
	// Only on Intel Mac is os.version split; for example "10.9.5" gives subversion "9", and 9 > 8
	// makes OsIsMacMavericksAndAbove true.
	public static String[] splitSubVersions = OsIsIntelMac ? MacOsVersion
			.split("\\.") : null;
	public static String MacOsSubVersion = OsIsIntelMac ? splitSubVersions[1]
			: "";
	public static boolean OsIsMacMavericksAndAbove = OsIsIntelMac ? (Integer
			.parseInt(MacOsSubVersion) > 8) : false;
	public static String hsLibPath = "/.cisco/hostscan/lib";
	public static String hsBinPath = "/.cisco/hostscan/bin";
	public static String hs64MacLibPath = "/.cisco/hostscan/lib64";
	public static String hs64MacBinPath = "/.cisco/hostscan/bin64";
	// 50 MiB, that is 52,428,800 decompressed bytes; unzip gives up once its running total reaches
	// this.
	public static int MAX_ZIP_SIZE = 50 * 1024 * 1024;
	private File tempFolder;
	private String fileSep = System.getProperty("file.separator");

	public static void log(String s) {
		System.out.println(new Date().toString() + " " + s);
	}

	public static void log_unsupported_platform(String s) {
		System.out.println(new Date().toString() + " " + s);
		System.out.println(new Date().toString() + "  "
				+ "Platform Details: " + " " + "os_name :"
				+ System.getProperty("os.name") + " " + "os_version :"
				+ System.getProperty("os.version") + " "
				+ "os_arch :" + System.getProperty("os.arch"));
	}

	// The body is empty, so messages passed here, such as the status transitions, produce no
	// output.
	protected void debugLog(String s) {
	}
	protected void setStatus(int newstatus) {
		debugLog("status update : " + status + " -> " + newstatus);
		status = newstatus;
		update_javascript_variable(HS_JS_VARIABLE_NAME_STATUS,status);
	}
	protected void setErrorCode(int newerrorcode) {
		debugLog("errorcode update : " + errorcode + " -> " + newerrorcode);
		errorcode = newerrorcode;
		update_javascript_variable(HS_JS_VARIABLE_NAME_ERRORCODE,errorcode);
	}

	public static String HS_JS_VARIABLE_NAME_STATUS = "hs_js_var_status";
	public static String HS_JS_VARIABLE_NAME_ERRORCODE = "hs_js_var_errorcode";
	// Sends the value as a decimal string to the page's window object; any failure, such as having
	// no scriptable page, is logged and swallowed so the status change still takes effect.
	private void update_javascript_variable(String name,int value)
	{
		if( (null == name) || (name.length() <= 0))
			return;
    	try
    	{
    		String s = Integer.toString(value);
    		JSObject win = JSObject.getWindow(this);
    		win.setMember(name, s);
    	}	
    	catch(Exception e)
    	{
    		log("Exception occured: " + e.getMessage());
    		e.printStackTrace();
    	}
	}
	private boolean deleteFile(String filepath) {
		boolean isDeleted = false;
		if (filepath == null) {
			log("Improper inputs");
			return isDeleted;
		}

		try {
			File file = new File(filepath);
			if (file.exists())
				isDeleted = file.delete();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isDeleted;
	}

	// Deletes any existing file, then copies the stream in 8 KiB chunks. It returns the absolute
	// path even when the copy failed, so callers cannot detect failure from the return value.
	protected String createFileFromStream(InputStream inputstream, File file) {

		byte buffer[] = new byte[8192];

		String filepath = file.getAbsolutePath();
		try {
			file.delete();
		} catch (SecurityException securityexception) {
			log("Exception while trying to delete previous copy of file. continuing...");
		}
		FileOutputStream fileoutputstream = null;
		try {
			fileoutputstream = new FileOutputStream(filepath);
			int bytesread;
			while ((bytesread = inputstream.read(buffer, 0, 8192)) >= 0) {
				fileoutputstream.write(buffer, 0, bytesread);
			}
			inputstream.close();
			fileoutputstream.close();
		}

		catch (IOException ex) {
			log("Exception while creating file" + filepath + ". continuing...");
			try {
				inputstream.close();
				if (fileoutputstream != null)
					fileoutputstream.close();
			} catch (IOException closeex) {
			}
		}
		return filepath;
	}

	// On Windows and Intel Mac, the native library is unpacked from the jar into the temp
	// directory and loaded before the Examiner is created. The method returns null if the resource
	// is missing or loading fails; other platforms get an Examiner with no library loaded.
	public Examiner getExaminer() {
		if (OsIsWindows || OsIsIntelMac) {
			String libname = OsIsWindows ? "CSDJavaInstaller.dll"
					: "CSDJavaInstaller.dylib";
			InputStream inputstream = this.getClass().getResourceAsStream(
					"/GalvoBex/" + libname);
			if (inputstream == null) {
				log("CSDJavaInstaller library not found");
				return null;
			}
			String libpath = System.getProperty("java.io.tmpdir");
			// Adding the separator makes libname a child of the temp directory, for example "/tmp"
			// becomes "/tmp/CSDJavaInstaller.dylib".
			if (!libpath.endsWith(fileSep))
				libpath = libpath.concat(fileSep);
			libpath = createFileFromStream(inputstream, new File(
					(libpath == null ? "" : libpath) + libname));
			try {
				System.load(libpath);
			} catch (UnsatisfiedLinkError unsatisfiedlinkerror) {
				log("Error when trying to load " + libname + ". continuing...");
				return null;
			}
		}
		return new Examiner();

	}

	// Each match is replaced, and the next search starts at the index of that match; for example
	// replaceex("a%20b%20c", "%20", " ") gives "a b c".
	public String replaceex(String text, String target, String replacement) {
		String result = text;
		for (int i = result.indexOf(target, 0); i != -1; i = result.indexOf(target, i)) {
			result = result.substring(0, i) + replacement
					+ result.substring(i + target.length(), result.length());
		}
		return result;
	}

	// Returns true when the directory already exists or mkdirs creates it, and false for null or
	// when creation fails.
	private boolean create_dir(String libsPath) {
		boolean status = false;
		if (libsPath == null)
			return status;
		try {
			File file = new File(libsPath);
			if (file.exists()) {
				log(libsPath + " already exists");
				status = true;
				return status;
			}

			status = file.mkdirs();
			if (!status) {
				log("Failed to create " + libsPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return status;

	}

	private String create_hs_libs_dir() {
		if (OsIsWindows)
			return null;

		String libsPath = get_hs_libs_path();
		if (create_dir(libsPath))
			return libsPath;

		return null;
	}
	
	// Reads the whole response as text in 4 KiB chunks, decoding each chunk with the platform
	// charset; data is appended to only after the read completes, so on failure it is left
	// unchanged.
	private boolean downloadInMemory(String dwnldurl, StringBuffer data) {
		boolean isDownloaded = false;
		byte buffer[] = null;
		if (dwnldurl == null || data == null) {
			log("Improper inputs");
			return isDownloaded;
		}

		String str = "";
		int num_read = 0;
		try {
			InputStream inputstream = (new URL(dwnldurl)).openStream();
			buffer = new byte[4096];
			while ( ( num_read = inputstream.read(buffer, 0, 4096)) != -1) {
				String s = new String(buffer, 0, num_read);
				str = str + s;
			}
			inputstream.close();
			isDownloaded = true;
			log("Downloaded " + dwnldurl);
			data.append(str);
			return isDownloaded;
		}

		catch (Exception ex) {
			log("Error while downloading " + dwnldurl);
			return isDownloaded;
		}

	}
	
	// The parent directory is taken from the last separator in filepath and created if missing,
	// and any existing file at the target is deleted before writing.
	private boolean downloadFile(String dwnldurl, String filepath) {
		boolean isDownloaded = false;
		byte buffer[] = null;
		if (dwnldurl == null || filepath == null) {
			log("Improper inputs");
			return isDownloaded;
		}

		log("Download url : " + dwnldurl);
		log("Download path : " + filepath);
		String parentPath = filepath.substring(0,
				filepath.lastIndexOf(fileSep));
		if (parentPath == null)
			return isDownloaded;
		if (!doesPathExist(parentPath) && !create_dir(parentPath)) {
			log("'" + parentPath
					+ "' does not exist and could not be created");
			return isDownloaded;
		}
		FileOutputStream fileoutputstream = null;
		try {
			File file = new File(filepath);
			filepath = file.getAbsolutePath();
			file.delete();
			fileoutputstream = new FileOutputStream(filepath);
			if ((dwnldurl.substring(0, 5)).compareTo("file:") == 0) {
				dwnldurl = dwnldurl.substring(5);
				for (; (dwnldurl.substring(0, 1)).compareTo("/") == 0; dwnldurl = dwnldurl
						.substring(1))
					;
				dwnldurl = "file:" + dwnldurl;
				dwnldurl = replaceex(dwnldurl.replace('/', '\\'), "%20", " ");
			}
			InputStream inputstream = (new URL(dwnldurl)).openStream();
			buffer = new byte[4096];
			int i;
			while ((i = inputstream.read(buffer, 0, 4096)) != -1) {
				fileoutputstream.write(buffer, 0, i);
			}
			fileoutputstream.close();
			inputstream.close();
			isDownloaded = true;
			log("Downloaded " + dwnldurl + " to " + filepath);
			return isDownloaded;
		}

		catch (Exception ex) {
			log("Error while downloading file" + filepath + ". continuing...");
			ex.printStackTrace();
			try {
				if (fileoutputstream != null)
					fileoutputstream.close();
			} catch (IOException closeex) {
			}
			return isDownloaded;
		}

	}

	// Gunzips zip_path into unzip_path/unzipped_file_name while counting decompressed bytes; it
	// returns false as soon as the count reaches MAX_ZIP_SIZE, and a partial output file may
	// remain. Exceptions are logged and also yield false.
	private boolean unzip(String zip_path, String unzip_path,
			String unzipped_file_name) {
		boolean isUnzipped = false;
		int numBytesToRead = 1024;
		int length = 0;
		if (zip_path == null || unzip_path == null
				|| unzipped_file_name == null) {
			log("Improper inputs");
			return isUnzipped;
		}
		log("zipFilePath : " + zip_path);
		log("unzipPath : " + unzip_path);
		log("unzipFileName : " + unzipped_file_name);
			try {
			FileInputStream is = new FileInputStream(zip_path);
			GZIPInputStream gs = new GZIPInputStream(is);
			FileOutputStream out = new FileOutputStream(unzip_path + fileSep
					+ unzipped_file_name);
			int numBytesRead = 0;
			byte[] tempBytes = new byte[numBytesToRead];
			while ((numBytesRead = gs.read(tempBytes, 0, numBytesToRead)) != -1) {
				length += numBytesRead;
                if (length >= MAX_ZIP_SIZE) {
                	log("unzip size bigger than max allowed");
                    is.close();
                    gs.close();
                    out.close();
                    return isUnzipped;
                }
				out.write(tempBytes, 0, numBytesRead);
			}
			log("Length read : " + length);
			isUnzipped = true;
			is.close();
			gs.close();
			out.close();

		} catch (Exception e) {
			log("Exception " + e.getMessage());
			e.printStackTrace();
		}
		return isUnzipped;

	}

	// Skips the download when the local file's MD5 is found in the manifest. Otherwise base B and
	// name N fetch B/N.gz into dir/N.gz, decompress it to dir/N, and delete the .gz whether or not
	// decompression succeeded.
	private boolean download_and_unzip(String download_url, String dir_path,
			String file_name) {
		boolean isUnzipped = false;
		if (download_url == null || dir_path == null || file_name == null) {
			log("Improper inputs");
			return isUnzipped;
		}

		if (verifyFileAgainstManifest(dir_path, file_name)) {
			log("Not downloading " + file_name);
			isUnzipped = true;
			return isUnzipped;
		}

		String full_url = download_url + "/" + file_name + ".gz";
		String zipped_file_path = dir_path + fileSep + file_name + ".gz";
		if (!downloadFile(full_url, zipped_file_path)) {
			log("failed to download" + full_url);
			return isUnzipped;
		}
		if (!(isUnzipped = unzip(zipped_file_path, dir_path, file_name))) {
			log("failed to unzip" + zipped_file_path);
		}
		log("Deleting file " + zipped_file_path);
		if (!deleteFile(zipped_file_path))
		{
			log("Could not delete " + zipped_file_path);
		}
		return isUnzipped;
	}

	// Picks the same per-platform subdirectory that start2 uses for the stub, and stores whatever
	// text was read into the static manifest.
	private boolean downloadManifest(String download_url) {
		boolean isDownloaded = false;
		String manifest_name = "manifest";
		StringBuffer manifest_data = new StringBuffer();
		if (manifest != null) {
			isDownloaded = true;
			return isDownloaded;
		}
		if (download_url == null) {
			log("Improper inputs");
			return isDownloaded;
		}
		String full_url = null;
		if (OsIsWindows)
			full_url = download_url + "/windows_i386/" + manifest_name;
		else if (OsIsLinuxI386)
			full_url = download_url + "/linux_i386/" + manifest_name;
		else if (OsIsLinuxX64)
			full_url = download_url + "/linux_x64/" + manifest_name;
		else if (OsIsIntelMac64)
			full_url = download_url + "/darwin_x64/" + manifest_name;
		else {
			log_unsupported_platform("Unsupported platform");
			return isDownloaded;
		}
		log("Manifest download url : " + full_url);
		isDownloaded = downloadInMemory(full_url, manifest_data);
		manifest = manifest_data.toString();
		return isDownloaded;
	}

	private boolean doesPathExist(String path) {
		boolean isPresent = false;
		if (path == null) {
			log("Improper inputs");
			return isPresent;
		}
		try {
			File file = new File(path);
			isPresent = file.exists();
			if (!isPresent) {
				log("'" + path + "' does not exist");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isPresent;
	}

	private boolean doesFileExist(String dir_path, String file_name) {
		boolean isPresent = false;
		if (dir_path == null || file_name == null) {
			log("Improper inputs");
			return isPresent;
		}
		String complete_path = dir_path + fileSep + file_name;
		if (doesPathExist(complete_path))
			isPresent = true;
		return isPresent;

	}

	// Writes two lowercase hex digits per byte, zero-padded; for example {0x0a, 0xff} gives
	// "0aff", which matches the form MD5 hashes are looked up in within the manifest.
	private static String bytes_to_hex(byte data[]) {
		StringBuffer buf = new StringBuffer(data.length * 2);
		for (int i = 0; i < data.length; i++) {
			if ((data[i] & 0xff) < 0x10)
				buf.append("0");
			buf.append(Long.toString(data[i] & 0xff, 16));
		}

		return buf.toString();
	}

	// Reads the whole file, hashes it with MD5 and returns true if the hex digest occurs anywhere
	// in the manifest text; this is a substring search, not a per-line comparison.
	private boolean verifyFileAgainstManifest(String dir_path, String file_name) {
		boolean isVerified = false;

		if (dir_path == null || file_name == null) {
			return isVerified;
		}

		if (manifest == null)
			return isVerified;

		FileInputStream in = null;

		byte[] data = new byte[4096];
		ByteArrayOutputStream bufout = new ByteArrayOutputStream();
		try {

			File file = new File(dir_path + fileSep + file_name);
			if (!file.exists()) {
				log(file_name + " does not exist");
				return isVerified;
			}
			in = new FileInputStream(file);
			if (in == null) {
				log("Could not open stream");
				return isVerified;
			}
			int numBytesToRead = 1024;
			int numBytesRead = 0;
			while ((numBytesRead = in.read(data, 0, numBytesToRead)) >= 0) {
				bufout.write(data, 0, numBytesRead);
			}
			in.close();
			MessageDigest md = MessageDigest.getInstance("MD5");
			if (md == null) {
				log("Cannot create Message Digest");
				return isVerified;
			}

			byte messageDigest[];
			messageDigest = md.digest(bufout.toByteArray());
			String md5hash = bytes_to_hex(messageDigest);
			if (manifest.indexOf(md5hash) < 0) {
				log("No match in manifest for " + file_name);
			} else {
				isVerified = true;
				log("Found match in manifest for " + file_name);
			}
			bufout.close();
		}

		catch (Exception exception) {
			exception.printStackTrace();
			try {
				if (in != null)
					in.close();
			} catch (IOException closeex) {
			}
		}
		return isVerified;
	}

	// Outside Windows this is the bin directory under the user's home, using the 64-bit bin
	// directory on Mac. On Windows it is the temp directory with a trailing separator, though
	// start2 replaces the resulting path with the Examiner's cached path there.
	private String get_hs_bin_path() {
		String binPath = null;
		try {
			if (!OsIsWindows) {
				String home_dir = System.getProperty("user.home");
				String temp_path = null;
				if (OsIsMac)
					temp_path = home_dir + hs64MacBinPath;
				else
					temp_path = home_dir + hsBinPath;

				File file = new File(temp_path);
				binPath = file.getAbsolutePath();
			} else {
				binPath = System.getProperty("java.io.tmpdir");
				if (!binPath.endsWith(fileSep))
					binPath = binPath.concat(fileSep);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return binPath;
	}

	private String get_hs_libs_path() {
		String libPath = null;
		if (OsIsWindows)
			return libPath;
		try {
			String home_dir = System.getProperty("user.home");
			String temp_path = null;
			if (OsIsMac)
				temp_path = home_dir + hs64MacLibPath;
			else
				temp_path = home_dir + hsLibPath;

			File file = new File(temp_path);
			libPath = file.getAbsolutePath();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return libPath;
	}

	private String get_cstub_name() {
		if (OsIsWindows)
			return "cstub.exe";
		else
			return "cstub";
	}

	// Sets a cookie with a fixed name and value, path "/", and an expiry 300 seconds ahead,
	// formatted in GMT with a US-locale "EEE, dd-MMM-yyyy HH:mm:ss z" pattern.
	public void SetCookie()
	{
    	try
    	{
    		JSObject win = JSObject.getWindow(this);
    		JSObject doc = (JSObject)win.getMember("document");
	    	String port = "61560";
	    	String name = "hsJavaApplet";

	            DateFormat sdf = new SimpleDateFormat("EEE, dd-MMM-yyyy HH:mm:ss z", Locale.US);
	            sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
	            Date d = new Date();
	            long seconds = 300;
	            long seconds_ms = seconds * 1000;
	            long time_in_5_minute = d.getTime() + seconds_ms;
	            String cookie_expiry = sdf.format(new Date(time_in_5_minute));
    		
        	doc.setMember("cookie", name +"="+ port + "; path=/; expires=" + cookie_expiry);
    	}
    	catch(Exception e)
    	{
    		log("Exception occured: " + e.getMessage());
    		e.printStackTrace();
    	}
	}

	// The work runs on its own thread so the browser's call to start returns while downloads and
	// the wait for the stub process proceed.
	public void start() {
		t = new Thread(new Runnable() {
			public void run() {
				start2();
			}
		});
		t.start();
	}

	public void start2() {
		setStatus(STATUS_STARTED);
		int exitcode = STATUS_STUB_FAILURE;

		SetCookie();

    
    	url = getParameter("url");
		ticket = getParameter("ticket");
		stub = getParameter("stub");
		group = getParameter("group");
		certhash = getParameter("certhash");
		version = getParameter("version");

		try {
			String new_stub_path = null;
			boolean need_to_download = true;

			// The base URL drops the last two path segments of the url parameter and appends
			// "/hostscan"; for example "/x/y/z" gives "/x/y", then "/x", then "/x/hostscan".
			String url_parent_path = this.url.substring(0,
					this.url.lastIndexOf("/"));
			String host_scan_url_without_end = url_parent_path.substring(0,
					url_parent_path.lastIndexOf("/"));
			String host_scan_url = host_scan_url_without_end + "/hostscan";

			String hs_bin_path = get_hs_bin_path();

			String new_stub = get_cstub_name();
			new_stub_path = hs_bin_path + fileSep + new_stub;
			Examiner examiner = getExaminer();
			if (examiner == null) {
				setStatus(STATUS_STUB_FAILURE);
				setErrorCode(STUB_ERROR_DLL_LOAD_FAILED);
				return;
			}

			try {
				// On Windows the cached stub is reused only when a version parameter is given and
				// the Examiner reports the cached copy is at that version; elsewhere it is reused
				// when its MD5 appears in the manifest.
				if (OsIsWindows) {
					boolean bUseCached = false;

					new_stub_path = examiner.getCachedInstPath();
					log("Retrieved CSD stub path: " + new_stub_path);

					if (!version.equals("")) {
						bUseCached = examiner.instUpToDate(new_stub_path,
							version);

						if (bUseCached) {
							log("Cached CSD stub version: " + version
								+ " matches version on headend");
						}
					}

					if (bUseCached) {
						log("Skipping CSD stub download");
						need_to_download = false;
					} else {
						log("CSD stub will be downloaded");
					}
				} else {
					if (downloadManifest(host_scan_url)
							&& verifyFileAgainstManifest(hs_bin_path, new_stub))
						need_to_download = false;
				}
			} catch (Exception ex) {
				log("Non-fatal exception when trying to check for a cached version. continuing...");
			}

			if (need_to_download) {
				boolean isDownloaded = false;
				exitcode = STATUS_STUB_FAILURE;

				if (OsIsWindows) {
					isDownloaded = downloadFile(host_scan_url
							+ "/windows_i386/cstub.exe", new_stub_path);

					if (examiner == null) {
						log("Error instantiating examiner");
						setStatus(STATUS_STUB_FAILURE);
						setErrorCode(STUB_ERROR_DLL_LOAD_FAILED);
						return;
					}

					// The fresh download is verified before it is copied to the cached path, so a
					// file that fails verifyFile is never copied into the cache.
					if (!examiner.verifyFile(new_stub_path)) {
						log("untrusted download");
						setStatus(STATUS_STUB_FAILURE);
						setErrorCode(STUB_ERROR_VERIFICATION_FAILED);
						return;
					}

					try {
						String cached_inst_path = examiner.getCachedInstPath();
						if (!cached_inst_path.equals(new_stub_path)) {
							File cachedFile = new File(cached_inst_path);
							String cachedFileParent = cachedFile.getParent();
							if (cachedFileParent != null) {
								File cachedFileDir = new File(cachedFileParent);
								cachedFileDir.mkdirs();
							}

							FileInputStream cachedFileInputStream = new FileInputStream(
									new_stub_path);
							createFileFromStream(cachedFileInputStream,
									cachedFile);
						}
					} catch (Exception ex) {
						log("Non-fatal exception when trying to store a cached copy. continuing...");
					}
				} else if (OsIsLinuxI386)
					isDownloaded = downloadFile(host_scan_url
							+ "/linux_i386/cstub", new_stub_path);
				else if (OsIsLinuxX64)
					isDownloaded = downloadFile(host_scan_url
							+ "/linux_x64/cstub", new_stub_path);
				else if (OsIsIntelMac64)
					isDownloaded = downloadFile(host_scan_url
							+ "/darwin_x64/cstub", new_stub_path);
				else {
					log_unsupported_platform("Unknown platform. Cannot download stub launcher.");
					setStatus(STATUS_STUB_FAILURE);
					setErrorCode(STUB_UNKNOWN_PLATFORM);
					return;
				}

				if (!isDownloaded) {
					log("Failed to download cstub");
					setStatus(STATUS_STUB_FAILURE);
					setErrorCode(STUB_ERROR_UNKNOWN);
					return;
				}
			}

			// The stub is verified again on every path, including a reused cached copy.
			boolean isTrusted = examiner.verifyFile(new_stub_path);
			if (!isTrusted) {
				log("untrusted download");
				setStatus(STATUS_STUB_FAILURE);
				setErrorCode(STUB_ERROR_VERIFICATION_FAILED);
				return;
			}
			Runtime runtime = Runtime.getRuntime();
			Vector<String> vector = new Vector<String>();
			// Downloaded files lack the execute bit, so chmod u+x must succeed before exec; a
			// nonzero chmod status aborts the launch.
			if (!OsIsWindows) {
				try {
					// argument array keeps paths containing spaces intact
					String[] chmod_cmd = { "/bin/chmod", "u+x", new_stub_path };
					Process rt_chmod_process = runtime.exec(chmod_cmd);
					int rt_chmod_process_status = rt_chmod_process.waitFor();
					if (rt_chmod_process_status != 0) {
						log("chmod returned: " + rt_chmod_process_status);
						setStatus(STATUS_STUB_FAILURE);
						setErrorCode(STUB_CHANGE_PERMISSION_FAILED);
						return;
					}
				} catch (Exception ex) {
					log("Exception while giving executable permissions to stub");
					setStatus(STATUS_STUB_FAILURE);
					setErrorCode(STUB_CHANGE_PERMISSION_FAILED);
					log("Exception occured: " + ex.getMessage());
					ex.printStackTrace();
					return;
				}
			}
			// The command is the stub path followed by option/value pairs; the ticket and stub
			// options are added only as a pair, and -url is always added. start2 does not read
			// langsel from the page parameters.
			vector.addElement(new_stub_path);
			if (ticket.length() > 0 && stub.length() > 0) {
				vector.addElement("-ticket");
				vector.addElement(ticket);
				vector.addElement("-stub");
				vector.addElement(stub);
			}
			if (certhash.length() > 0) {
				vector.addElement("-certhash");
				vector.addElement(certhash);
			}
			if (group.length() > 0) {
				vector.addElement("-group");
				vector.addElement(group);
			}
			vector.addElement("-url");
			vector.addElement(url);

			if (langsel.length() > 0)
				vector.addElement("-langsel" + langsel);

			String command[] = new String[vector.size()];
			vector.copyInto(command);
			Process process = null;
			try {
				process = runtime.exec(command, null);
				log("Spawned CSD stub.");
				setStatus(STATUS_STUB_IN_PROGRESS);
				exitcode = process.waitFor();
				// A nonzero exit means failure. 65535 maps to STUB_ERROR_UNKNOWN; on Windows the
				// code is stored as is, and elsewhere it is cast to a byte, so exit status 215
				// becomes -41, the value of STUB_ERROR_VERIFICATION_FAILED.
				if (0 != exitcode) {
					setStatus(STATUS_STUB_FAILURE);
					if (exitcode != STUB_EXIT_CODE_MAX) {
						if (OsIsWindows)
							setErrorCode(exitcode);
						else
							setErrorCode((byte) exitcode);
					} else {
						setErrorCode(STUB_ERROR_UNKNOWN);
					}
				} else {
					setStatus(STATUS_STUB_SUCCESS);
				}
			} catch (Exception exc) {
				// If spawning throws on Windows, the Examiner launches the stub natively with the
				// remaining arguments joined by spaces. Success is assumed after a 30-second
				// sleep, since no exit code is available; an interrupt during the sleep falls
				// through to the failure status.
				if (examiner != null
						&& (OsIsWindows)) { // disabled for linux
					log("Trying native launching");
					StringBuffer stringbuffer = new StringBuffer("");
					for (int j = 1; j < command.length; j++) {
						stringbuffer.append(" ").append(command[j]);
					}

					String args = stringbuffer.toString();
					if (examiner.exec(command[0], args)) {
						try {
							setStatus(STATUS_STUB_IN_PROGRESS);
							Thread.sleep(30000L);
							log("Launch successful");
							setStatus(STATUS_STUB_SUCCESS);
							return;
						} catch (InterruptedException interruptedexception) {
						}
					}
					log("Native Launch failed");
					setStatus(STATUS_STUB_FAILURE);
					setErrorCode(STUB_NATIVE_LAUNCH_FAILED);
				} else {
					// Rethrown to the outer handler, which records STUB_ERROR_UNKNOWN.
					throw exc;
				}
			}
		} catch (Exception exc) {
			log("Exception occured: " + exc.getMessage());
			exc.printStackTrace();
			setStatus(STATUS_STUB_FAILURE);
			setErrorCode(STUB_ERROR_UNKNOWN);
		}
	}

}
