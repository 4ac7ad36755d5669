package lib;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
  System info, configuration, loading & general utility methods.
 */
public final class SystemInfo
{
	/**
	 * Configuration loaded from the constructor's config name; module lists are read from it.
	 */
	public final ConfigFile config;
	public final SpecNode rootInfo;

	private final ConfigFile moduleTree;

	public final MIDlet midlet;

	/** Maps "a.b.c" style key paths to (@SpecNode)'s. */
	private final Hashtable infoByKey = new Hashtable();

	/** Shorthands for optional specifics we might need early or often; references
	 within infoByKey() are the same object. */

	public final SpecNode m3gInfo;
	public final SpecNode mmapiInfo;
	public final SpecNode cldcInfo;
	public final SpecNode fileConnInfo;
	/**
	 * Both start at 1 and only grow, taking the largest full or limited size reported by any added
	 * node.
	 */
	private int displayWidth = 1;
	private int displayHeight = 1;

	/** Maps (String)[module name] to (String)["NOT DONE" | "DONE" | "FAILED"].
	 Includes all group names in ModuleGroups, AND all module names in AllModules.
	 */
	private final Hashtable moduleStates = new Hashtable();

	/** Set once a memory measurement has run. */
	public boolean ready = false;

	private int lastStamp = 0;
	private Vector pendingObjects = null;
	private DataInputStream dataStream = null;
	private InputStream resourceStream = null;
	private static Thread resourceOwner = null;
	private static final Object lock = new Object();

	/** Sometimes image accesses happen for a span of graphics events; we don't want
	 to re-load every time. */
	private static Hashtable imageCache = null;

	/** Registers an info node under its key, creating missing parent nodes. */
	private void addInfo (SpecNode i)
	{
		if (i.name.equals("ui.displayWidthFull") && displayWidth < i.intValue)
			displayWidth = i.intValue;
		if (i.name.equals("ui.displayHeightFull") && displayHeight < i.intValue)
			displayHeight = i.intValue;
		if (i.name.equals("ui.displayWidthLimited") && displayWidth < i.intValue)
			displayWidth = i.intValue;
		if (i.name.equals("ui.displayHeightLimited") && displayHeight < i.intValue)
			displayHeight = i.intValue;
		// Each key may be registered only once. This is why the constructor adds the "m3g",
		// "mmapi" and "fileConn" subtree nodes before their children, which would otherwise create
		// those parents implicitly.
		if (infoByKey.containsKey(i.name))
		{
			throw new IllegalStateException("Duplicate system info key:" + i.name);
		}

		final String parent = i.getParentName();
		// Missing ancestors are created recursively, up to the root stored under "". For example,
		// adding "mmapi.mixing" creates "mmapi" first if it is absent.
		if (!infoByKey.containsKey(parent))
		{	// Intermediate parent node
			addInfo(new SpecNode(parent, null, (String) null, (byte) 20));
		}
		getInfo(parent).addChild(i);
		infoByKey.put(i.name, i);
	}

	private static final String yes = "Supported";
	private static final String no = "Not Supported";

/**
  Maps a support flag to its display text.
 */
private static String supportedText (boolean isSupported)
{
	return isSupported ? yes : no;
}

/**
  Adds the items of a loaded module and records the module's state.
 */
public final void loadModule (String name, SysInfoModule mod)
{
	// States are compared by identity. This works because only the string literals "NOT DONE",
	// "DONE" and "FAILED" are ever stored, so a module name that was never listed gets null and is
	// rejected.
	final Object moduleState = moduleStates.get(name);
	if ( moduleState != "NOT DONE" )
		throw new IllegalStateException(name);

	try
	{
		// Any exception thrown by the module, including a duplicate key, marks it "FAILED". Nodes
		// added before the failure stay registered.
		final SpecNode[] nodes = mod.getItems();
		if (nodes == null)
			return;

		for (int n=0;n<nodes.length;n++)
		{
			final SpecNode node = nodes[n];
			if (node == null)
				continue;
			addInfo(node);
		}
	}
	catch (Throwable t)
	{
		moduleStates.put(name, "FAILED");
		return;
	}

	moduleStates.put(name, "DONE");
}

/** Get by exact key. */
public final SpecNode getInfo (String key)
{
	return (SpecNode)infoByKey.get(key);
}

/** Lists all descendants of the node with the given key. */
private Vector getInfoList (String key)
{
	if (infoByKey.containsKey(key))
		return getInfo(key).getAllDescendants();
	return new Vector(0);
}

/** Convenience method so control set etc. doesn't need to cast. */
public final Enumeration getInfoEnumeration (String key)
{
	return getInfoList(key).elements();
}

/**
  Internal routine used by internal addFlagInfo/addList/addOptional methods
  to create keys.  A prefix ending in '.' gets the suffix appended, with its
  dots replaced by '_'; any other prefix is the key itself.
 */
private static String prefixedKey (String prefix, String suffix)
{
	final char[] chars;
	// The prefix must be non-empty. For example, "mmapi." and "audio.encodings" give
	// "mmapi.audio_encodings", while "main.m3gVersion" is used unchanged whatever the key is.
	if (prefix.charAt(prefix.length() - 1) != '.')
		return prefix;

	final StringBuffer sb = new StringBuffer(prefix.length() + suffix.length() + 6);
	chars = suffix.toCharArray();
	for (int c=0;c<chars.length;c++)
	{
		if (chars[c] == '.')
			chars[c] = '_';
	}
	sb.append(prefix);
	sb.append(chars);
	return sb.toString();
}

/**
  Lookup a system property, treat its presence as a boolean value, & add
  the (String)"Supported" or "Not Supported" to the class's info list.
*/
private void addFlagInfo (String prefix, String title, String key)
{
	final String prop = System.getProperty(key);
	boolean ok = false;

	// Only the exact value "true" counts as set.
	if (prop != null && prop.equals("true"))
		ok = true;
	addInfo(new SpecNode(
		prefixedKey(prefix, key), title,
		ok, supportedText(ok),
		(byte) 17
	));
}

/**
  Adds a version property as text, marked unsupported when absent.
 */
private void addVersionInfo (String prefix, String title, String key)
{
	String value = System.getProperty(key);
	SpecNode node;

	if (value == null)
	{
		node = new SpecNode(prefixedKey(prefix, key), title, false, no, (byte) 16);
	}
	else
	{
		node = new SpecNode(
			prefixedKey(prefix, key), title,
			true, value,
			(byte) 16
		);
	}
	addInfo(node);
}

/** Like addVersionInfo, but splits at space chars for multiple available values. */
private void addListInfo (String prefix, String title, String key)
{
	String value = System.getProperty(key);
	SpecNode node;

	if (value == null || value.length() == 0)
	{
		node = new SpecNode(prefixedKey(prefix, key), title, "none", (byte) 19);
	}
	else
	{
		node = new SpecNode(
			prefixedKey(prefix, key), title,
			splitWords(value),
			(byte) 19
		);
	}
	addInfo(node);
}

/**
  Adds a property which might really be absent, shown as "N/A" then.
 */
private void addOptionalInfo (String prefix, String title, String key)
{
	String value = System.getProperty(key);
	SpecNode node;

	if (value == null)
	{
		node = new SpecNode(
			prefixedKey(prefix, key), title,
			false, "N/A",
			(byte) 18
		);
	}
	else
	{
		node = new SpecNode(
			prefixedKey(prefix, key), title,
			true, value,
			(byte) 18
		);
	}
	addInfo(node);
}

/**
  Adds a property as text, falling back to a default value when absent.
 */
private void addDefaultedInfo (String prefix, String title, String key, String value)
{
	String prop = System.getProperty(key);

	if (prop == null)
		prop = value;
	addInfo(new SpecNode(prefixedKey(prefix, key), title, prop, (byte) 18));
}

/**
  Splits text at spaces into words; the first pass counts, the second fills.
 */
public static final String[] splitWords (final String text)
{
	String[] words = null;
	// A null text throws here. Runs of spaces count as a single separator, so "a  bc " gives
	// {"a","bc"} and an empty or all-space text gives an empty array.
	final char[] chars = text.toCharArray();
	int wordPos = 0;
	int wordStart = 0;

	for (int pass=0;pass<2;pass++)
	{
		boolean inWord = false;

		if (pass == 1) {
			words = new String[wordPos];
			wordPos = 0;
		}
		// The index runs one past the end so that a word touching the end of the text is closed.
		for (int i=0;i<=chars.length;i++)
		{
			if (inWord)
			{
				if (i == chars.length || chars[i] == ' ')
				{
					inWord = false;
					if (pass == 1)
						words[wordPos] = new String(chars, wordStart, i - wordStart);
					wordPos++;
				}
			}
			else if (i < chars.length && chars[i] != ' ')
			{
				inWord = true;
				wordStart = i;
			}
		}
	}

	return words;
} // splitWords()

/**
  Adds Multimedia API capability info.
 */
private void addMmapiInfo()
{
	final String prefix = "mmapi.";

	addFlagInfo(prefix, "Mixing", "supports.mixing");
	addFlagInfo(prefix, "Audio Capture", "supports.audio.capture");
	addFlagInfo(prefix, "Video Capture", "supports.video.capture");
	addFlagInfo(prefix, "Recording", "supports.recording");
	addListInfo(prefix, "Audio Capture Encodings", "audio.encodings");
	addListInfo(prefix, "Video Capture Encodings", "video.encodings");
	addListInfo(prefix, "Image Capture Encodings", "video.snapshot.encodings");
	addListInfo(prefix, "Streamable Types", "streamable.contents");

} // addMmapiInfo()

/** Adds FileConnection related info. */
private void addFileConnInfo()
{
	addOptionalInfo("fileConn.private", "MIDlet Private", "fileconn.dir.private");
	addOptionalInfo("fileConn.separator", "Dir Separator", "file.separator");

} // addFileConnInfo()

/**
  Adds memory, display and optional API version info.
 */
private void addDeviceInfo (MIDlet midlet)
{
	final Runtime rt = Runtime.getRuntime();
	final Display scr;
	final boolean isColor;

	measureRun(false);
	addInfo(
		new SpecNode(
			"main.memFree", "Free Memory",
			((int)rt.freeMemory()) / 1024, (byte) 100,
			(byte) 2
		)
	);
	addInfo(
		new SpecNode(
			"main.memTotal", "Total Memory",
			((int)rt.totalMemory()) / 1024, (byte) 100,
			(byte) 2
		)
	);

	scr = Display.getDisplay(midlet);
	isColor = scr.isColor();
	addInfo(new SpecNode("ui.displayColor", "Color Display", isColor, isColor ? "yes" : "no", (byte) 17));
	addInfo(
		new SpecNode(
			"ui.displayColors", "Colors",
			scr.numColors(), (byte) 0,
			(byte) 21
		)
	);

	addVersionInfo("main.m3gVersion", "3D API", "microedition.m3g.version");
	addVersionInfo("main.mmapiVersion", "Multimedia API", "microedition.media.version");
	addVersionInfo("main.bluetoothVersion", "Bluetooth API (JSR-82)", "bluetooth.api.version");
	addVersionInfo("main.pimVersion", "PIM API (JSR-75)", "microedition.pim.version");
	addVersionInfo("main.fileConnVersion", "File Access API (JSR-75)", "microedition.io.file.FileConnection.version");

} // addDeviceInfo()

/**
  Generic system environment info.
 */
private void addMiscInfo()
{
	addDefaultedInfo("misc.encoding", "Character Encoding", "microedition.encoding", "ISO-8859-1");
	addVersionInfo("misc.jtwiVersion", "JTWI Support", "microedition.jtwi.version");

	final String prefix = "misc.";

	addOptionalInfo(prefix, "Host Name", "microedition.hostname");
	addVersionInfo(prefix, "Location API (JSR-179)", "microedition.location.version");
	addVersionInfo(prefix, "Mobile Internationalization API (JSR-238)", "microedition.global.version");
 	addVersionInfo(prefix, "SIP API (JSR-180)", "microedition.sip.version");
	addOptionalInfo(prefix, "Comm Ports", "microedition.commports");
	addOptionalInfo(prefix, "Smart Card Slots", "microedition.smartcardslots");
	addOptionalInfo(prefix, "SMS Center", "wireless.messaging.sms.smsc");
	addOptionalInfo(prefix, "MMS Center", "wireless.messaging.mms.mmsc");

} // addMiscInfo()

/**
  Tokenization, splitting, & addition of the list of J2ME profiles reported
  by the system, with special-case destinations for MIDP, and CLDC.
 */
private void addProfileInfo()
{
	int n;
	final String[] known;
	final String profiles;

	int nOther;
	String[] otherProfiles;

	final String configuration;
	int dash;

	profiles = System.getProperty("microedition.profiles");
	String midpVersion = null;
	// The profiles property must be present, or splitWords throws. Non-MIDP entries are kept
	// whole, for example "IMP-1.0".
	otherProfiles = new String[(known = splitWords(profiles)).length];
	for (n = 0, nOther = 0;n<known.length;n++)
	{
		final String profile;
		final String version;
		String name;

		profile = known[n];
		dash = profile.indexOf('-');
		// Only a dash with text on both sides splits the entry, so "MIDP-2.0" gives version "2.0",
		// while "MIDP-" stays whole and is listed among the others.
		version = (dash > 0 && (dash + 1) < profile.length())
			? profile.substring(dash + 1) : null;
		name = (dash > 0 && (dash + 1) < profile.length())
			? profile.substring(0, dash) : profile;

		if (name.equals("MIDP"))
		{
			midpVersion = (version == null) ? "?" : version;
		}
		else
			otherProfiles[nOther++] = profile;
	}

	// Trims the array to the entries actually kept, so the node shows no trailing nulls.
	if (nOther < otherProfiles.length)
	{
		final String[] all = otherProfiles;
		otherProfiles = new String[nOther];
		System.arraycopy(all, 0, otherProfiles, 0, nOther);
	}

	if (midpVersion == null)
		midpVersion = "N/A";
	// Only that fallback literal itself, compared by identity, marks MIDP as missing.
	addInfo(
		new SpecNode(
			"main.midpVersion",
			"MIDP", midpVersion != "N/A",
			midpVersion != "N/A" ? midpVersion : no,
			(byte) 16
		)
	);
	addInfo(
		new SpecNode(
			"main.otherProfiles",
			"Other J2ME Profiles", otherProfiles, (byte) 19
		)
	);

	configuration = System.getProperty("microedition.configuration");
	// The configuration property must be present. Only a "CLDC-x" value fills the CLDC version;
	// any other value is shown as a separate configuration node.
	dash = configuration.indexOf('-');
	int dashPlus = dash + 1;

	String cldcVersion = null;
	final int configLength = configuration.length();
	if (dash > 0 && dashPlus < configLength)
	{
		if (configuration.substring(0, dash).equals("CLDC"))
			cldcVersion = configuration.substring(dashPlus, configLength);
	}
	addInfo(
		new SpecNode(
			"main.cldcVersion",
			"CLDC", cldcVersion != null,
			cldcVersion != null ? cldcVersion : no,
			(byte) 16
		)
	);
	if (cldcVersion == null)
	{
		addOptionalInfo("main.configuration", "J2ME Configuration", "microedition.configuration");
	}

	addOptionalInfo("main.platform", "J2ME Platform", "microedition.platform");

} // addProfileInfo()

/**
  Collects the device info, then loads the module config and marks all
  listed modules as not yet loaded.
 */
public SystemInfo(MIDlet midlet, String configName)
{
	this.midlet = midlet;
	// The root uses the empty key, so top-level keys such as "main.x" end their parent search
	// here.
	rootInfo = new SpecNode("", null, (String) null, (byte) 20);
	infoByKey.put("", rootInfo);

	addProfileInfo();

	cldcInfo = getInfo("main.cldcVersion");

	// Device info must be added before the version nodes below are looked up, since the shorthand
	// fields read them.
	addDeviceInfo(midlet);
	m3gInfo = getInfo("main.m3gVersion");
	mmapiInfo = getInfo("main.mmapiVersion");
	fileConnInfo = getInfo("main.fileConnVersion");

	// Subtree nodes for the optional APIs which are present.
	if (m3gInfo.isAvailable)
		addInfo(new SpecNode("m3g", null, true, (byte) 20));
	if (mmapiInfo.isAvailable)
		addInfo(new SpecNode("mmapi", null, true, (byte) 20));
	if (fileConnInfo.isAvailable)
		addInfo(new SpecNode("fileConn", null, true, (byte) 20));

	addMiscInfo();
	if (fileConnInfo.isAvailable)
		addFileConnInfo();
	if (mmapiInfo.isAvailable)
		addMmapiInfo();

	config = new ConfigFile(this, "/", null);
	moduleTree = config.load(configName);

	// The ModuleGroups ConfigFile entry is a list of module groups.
	String[] groups = moduleTree.getList("ModuleGroups");

	for (int n = 0;n<groups.length;n++)
	{
		final String group = groups[n];
		moduleStates.put(group, "NOT DONE");
	}

	// AllModules lists every single module.
	groups = moduleTree.getList("AllModules");
	for (int n = 0;n<groups.length;n++)
	{
		final String modulePath = groups[n];
		moduleStates.put(modulePath, "NOT DONE");
	}

	// These modules are filled by the constructor itself, so they must never be loaded again.
	moduleStates.put("main", "DONE");
	moduleStates.put("misc", "DONE");
} // SystemInfo.new()

public final Object getModuleState (final String module)
{
	return moduleStates.get(module);
}

/** Upper-cases the first character of a non-empty string. */
private static String capitalize (final String source)
{
	final char[] data;
	data = new char[source.length()];
	source.getChars(0, data.length, data, 0);
	data[0] = Character.toUpperCase(data[0]);
	return new String(data);
}

/**
  Loads a module or module group once, recording its state.
 */
public final void ensureLoaded (String name)
{
	final String[] set;
	final Object state = moduleStates.get(name);

	// Identity comparison against the state literals; see loadModule. An unknown name falls
	// through to the exception.
	if (state == "DONE" || state == "FAILED")
		return;
	if (state == "NOT DONE")
	{
		// A single module: instantiate and register it.
		if (config.loadIfPresent(name))
		{
			SysInfoModule mod;
			mod = (SysInfoModule)
				ModulePool.acquireModule(midlet, name, this, true);
			if (mod != null)
				ModulePool.registerSysInfo(this, mod);
			return;
		}

		// A group: load every module listed under "<Name>Modules".
		final String key = capitalize(name) + "Modules";
		set = moduleTree.getList(key);
		try
		{
			for (int n=0;n<set.length;n++)
				ensureLoaded(set[n]);
		}
		catch (Throwable t)
		{
			moduleStates.put(name, "FAILED");
			return;
		}
		moduleStates.put(name, "DONE");
		return;
	}

	throw new IllegalStateException(name);
}

/** Sleeps briefly; an interruption is ignored. */
private static void pause()
{
	try
	{
		Thread.sleep(50L);
	}
	catch (InterruptedException e)
	{
	}
}

/** Runs the collector until free memory stops growing; returns free KB. */
private static int collectGarbage (int before)
{
	final Runtime rt;
	int got;

	rt = Runtime.getRuntime();
	System.gc();
	// Repeats until a reading is no higher than the best so far. The return value is that last,
	// non-improving reading.
	for (;;)
	{
		pause();
		got = (int)(rt.freeMemory() / 1024L);
		if (before < got)
			before = got;
		else
			break;
	};

	return got;
}

/**
  Drops caches and collects garbage before a measurement.  Returns the
  elapsed milliseconds (at least 1), or 0 if nothing changed since the last run.
 */
public final int measureRun (boolean load)
{
	int preload;
	final Runtime rt;
	final int evictTotal;
	final int evictCount;

	evictTotal = ModulePool.getEvictTotal();
	evictCount = ModulePool.getEvictCount();
	if (ready)
	{
		// Skips the run only when both eviction counters equal the saved stamp. Only the total is
		// saved, so a count that differs from the total always forces a new run.
		if (evictTotal == lastStamp && evictCount == lastStamp)
			return 0;
	}
	lastStamp = evictTotal;

	rt = Runtime.getRuntime();
	rt.totalMemory();
	// Free memory in KB; shifting right by 10 is the same as dividing by 1024.
	preload = (int)(rt.freeMemory() >> 10);

	if (imageCache != null)
	{
		imageCache.clear();
		imageCache = null;
	}
	// Closing any open streams before measuring keeps their buffers out of the figures.
	release();

	long start;
	start = System.currentTimeMillis();
	if (load)
	{
		ConfigFile.clearCache();
		preload = collectGarbage(preload);

		pause();

		if (pendingObjects != null)
		{
			// The tracked list is copied and dropped first, so tracking that happens during
			// cloneSteps starts a fresh list.
			final Object[] tracked = new Object[pendingObjects.size()];
			pendingObjects.copyInto(tracked);
			pendingObjects.setSize(0);
			pendingObjects = null;
			for (int n=0;n<tracked.length;n++)
			{
				final Object o = tracked[n];

				if (o instanceof Test)
					((Test)o).cloneSteps();
			}
		}
	}

	collectGarbage(preload);
	pause();

	int elapsed;
	// Clamped to at least 1, so 0 can only mean that the run was skipped.
	if ((elapsed = (int)(System.currentTimeMillis() - start)) <= 0)
		elapsed = 1;

	ready = true;
	return elapsed;
} // measureRun()

public final void trackObject (Object object)
{
	if (pendingObjects == null)
		pendingObjects = new Vector(16);
	if (pendingObjects.contains(object))
		return;
	pendingObjects.addElement(object);
}

/**
  Releases any streams held by the singleton & notifies any waiting thread.
 */
public final void release()
{
	synchronized (lock)
	{
		acquireResource();
		resourceOwner = null;
		lock.notify();
	}
}

/**
  Waits briefly while another live thread holds open streams, then takes
  ownership and closes any open streams.  Must be called holding the lock.

@throws IllegalStateException if the other thread keeps its streams too long.
 */
private final void acquireResource()
{
	final Thread thread;
	thread = Thread.currentThread();
	int n = 0;
	// Waits only while a different, still-living thread owns streams that are still open. A dead
	// or idle owner is taken over at once.
	while (resourceOwner != null && resourceOwner != thread
		&& resourceOwner.isAlive()
			&& (resourceStream != null || dataStream != null))
	{
		// Gives up after 10 waits of 80 ms, about 0.8 s in total.
		if (n >= 10)
			throw new IllegalStateException("res thread");
		try
		{
			lock.wait(80L);
			n++;
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException("interrupt");
		}
		catch (IllegalMonitorStateException e)
		{
			throw new RuntimeException();
		}
	}
	// Whoever acquires the resource closes any previous stream. This is why streams handed out by
	// openResource are invalidated by the next caller.
	resourceOwner = thread;
	if (dataStream != null)
	{
		try
		{
			dataStream.close();
		}
		catch (Throwable t)
		{
		}
		dataStream = null;
	}
	if (resourceStream != null)
	{
		try
		{
			resourceStream.close();
		}
		catch (Throwable t)
		{
		}
		resourceStream = null;
	}
}

public final Image loadImage (final String resName)
throws IOException
{
	synchronized (lock)
	{
		// Cached images are returned without touching the owned streams.
		if (imageCache != null && imageCache.containsKey(resName))
			return (Image)imageCache.get(resName);

		acquireResource();
		final Image image = Image.createImage(resName);
		if (imageCache == null)
			imageCache = new Hashtable();
		imageCache.put(resName, image);
		lock.notify();
		return image;
	}
}

/**
  Loads an image; if that fails and a positive size is given, a white
  64x64 placeholder is cached and returned instead.
 */
public final Image loadImageOrPlaceholder
 (String id, final int w, final int h)
{
	synchronized (lock)
	{
		Image rv = null;

		try
		{
			rv = loadImage(id);
		}
		catch (Throwable t)
		{
		}

		// The placeholder is always 64x64, whatever positive size is requested. It is cached, so
		// later loads of the same id return it.
		if (rv == null && h > 0 && w > 0)
		{
			rv = Image.createImage(64, 64);
			final Graphics g = rv.getGraphics();
			g.setColor(0xFFFFFF);
			g.fillRect(0, 0, 64, 64);

			if (imageCache == null)
				imageCache = new Hashtable();
			imageCache.put(id, rv);
		}

		return rv;
	}
}

public final StringBuffer readText (final String name)
{
	synchronized (lock)
	{
		final InputStream is;
		// Returns null when the resource is missing. A read error partway through returns the
		// partial text.
		if ((is = openResource(name)) == null)
			return null;

		final StringBuffer text = new StringBuffer(1024);
		try
		{
			final Reader r;
			for (r = new InputStreamReader(is, "ISO-8859-1");;)
			{
				final char[] block = new char[1024];
				final int size = r.read(block);
				if (size <= 0)
					break;
				text.append(block, 0, size);
			}
		}
		catch (Throwable t)
		{
			// Return whatever was read so far.
		}
		// Closes the stream and wakes one waiter before returning.
		acquireResource();
		lock.notify();
		return text;
	}
} // readText()

public final byte[] readBytes (final String node)
{
	synchronized (lock)
	{
		final InputStream is;
		if ((is = openResource(node)) == null)
			return null;

		byte[] rv = null;
		final ChunkedOutputStream cos = new ChunkedOutputStream();
		try
		{
			for (;;)
			{
				// Any error discards the partial data and returns null.
				final int size = cos.readFrom(is, 1024);
				if (size <= 0)
					break;
			}
			cos.flush();
			rv = cos.toByteArray();
		}
		catch (Throwable t)
		{
			// Failure yields null.
		}
		acquireResource();
		lock.notify();
		return rv;
	}
} // readBytes()

/** Returned stream invalidated after any subsequent caller, and must be
  used with care.
 */
public final DataInputStream openDataStream (final String node)
{
	synchronized (lock)
	{
		try
		{
			// When the resource is missing, dataStream stays null, as acquireResource left it.
			final InputStream in;
			if ((in = openResource(node)) != null)
				dataStream = new DataInputStream(in);
		}
		catch (Throwable t)
		{
		}
		return dataStream;
	}
}

/** Returned stream invalidated after any subsequent caller. */
public final InputStream openResource (final String node)
{
	synchronized (lock)
	{
		acquireResource();
		try
		{
			// Resources are resolved through the MIDlet class's loader, so the paths are absolute,
			// with a leading '/'.
			resourceStream = midlet.getClass().getResourceAsStream(node);
		}
		catch (Throwable t)
		{
		}
		return resourceStream;
	}
}

/**
  Computes a hex digest over the application's packaged resources; the
  result is all zeros if that fails.
 */
final String computeFingerprint()
{
	final StringBuffer ret = new StringBuffer(64);
	int n;

	try
	{
		final int crypto[] = new int[] {568672748, 341389538, -1682668613};

		final StringBuffer full =
			new StringBuffer(128);
		full.append('/');

		// Each word, xor'd with the digest's constants, yields four path chars.
		for (n=0;n<crypto.length;n++)
		{
			// Each word yields four bytes, most significant first, which are read as ISO-8859-1
			// characters, one per byte.
			final int longKey = crypto[n] ^ DigestStream.roundConstants[n];
			final byte[] key = {
				(byte)((longKey >>> 24) & 0xFF),
				(byte)((longKey >>> 16) & 0xFF),
				(byte)((longKey >>> 8) & 0xFF),
				(byte)(longKey & 0xFF)
			};
			final InputStreamReader r =
				new InputStreamReader(new ByteArrayInputStream(key), "ISO-8859-1");
			final char[] data = new char[4];
			r.read(data);
			full.append(data);
		}
		final String resourcePath = full.toString();

		final InputStreamReader er;
		// Uses the leading '/' plus the first twelve built characters.
		er = new InputStreamReader(new ByteArrayInputStream
			(readBytes(resourcePath.substring(0, 13))), "ISO-8859-1");
		final DigestStream digest = new DigestStream();
		// Each line's last space-separated word names a resource to digest.
		for (int i=0;;)
		{
			i = er.read();
			if (i < 0)
				break;
			// A line end closes the last word. A space, or a line end with no word before it,
			// resets the buffer, so only the final word of a line is kept.
			if ((i == '\n' || i == '\r') && full.length() > 0)
			{
				final byte[] data = new byte[1024];
				full.insert(0, '/');
				final String have = full.toString();
				full.delete(0, full.length());

				// Directories, class files and the manifest are skipped; every other listed
				// resource is digested in list order.
				if (!have.endsWith("/") && !have.endsWith(".class")
					&& !have.endsWith("/MANIFEST.MF"))
				{
					final InputStream is;
					if ((is = openResource(have)) != null)
					{
						for (;;)
						{
							n = is.read(data, 0, data.length);
							if (n < 0)
								break;
							digest.write(data, 0, n);
						}
					}
				}
			}
			else if (i == ' ' || i == '\n' || i == '\r')
			{
				full.delete(0, full.length());
			}
			else
				full.append((char)i);
		}

		final byte[] reduced = digest.digest();
		for (n=0;n<reduced.length;n++)
		{
			// Setting bit 8 forces three hex digits, which are cut to two. For example, byte 0x0A
			// gives "10a", which becomes "0a".
			ret.append(
				Integer.toHexString(0x100 | (reduced[n] & 0xFF)).substring(1, 3)
			);
		}
	}
	catch (Throwable t)
	{
	}

	release();
	if (ret.length() == 0)
	{
		// The buffer stays at its initial capacity of 64 when nothing was appended, so failure
		// gives 64 zeros.
		for (n=ret.capacity();n-- > 0;)
			ret.append('0');
	}

	return ret.toString();
} // computeFingerprint()

/** Looks up the id string for a numeric result id. */
public final String getResultString (int id)
{
	final String ret;

	// Reverse lookup maps the numeric id to its name. A missing name throws rather than returning
	// null.
	final ConfigFile idStrings = config.reverse("/Misc/ResultIds");
	if ((ret = idStrings.getString(Integer.toString(id), null)) == null)
		throw new IllegalArgumentException("no idString for:" + id);
	return ret;
}

/** Looks up the numeric id for a result id string. */

public final int getResultId (String id)
{
	final int idNumber;
	final ConfigFile idStrings = config.load("/Misc/ResultIds");

	// Negative ids count as missing, so -1 can serve as the lookup default.
	if ((idNumber = idStrings.getInt(id, -1)) < 0)
		throw new IllegalArgumentException("no idNumber for:" + id);
	return idNumber;
}

} // Class SystemInfo
