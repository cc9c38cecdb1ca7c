/*
 * Runs a register-based virtual machine inside a MIDP game canvas, and a server connection drives
 * it by sending packets. The constructor reads application properties, creates the system
 * registers and starts a thread running run(). That loop connects, resets VM memory and then,
 * about every 25 ms, passes pointer, key, timer and message events to VM callback handlers, runs
 * the frame handler, flushes the screen and processes queued packets. Packets write code, data,
 * the callback table or registers, or call a function: ids with the top bit set go to nativeCall,
 * all others to the interpreter runVm. VM addresses keep an array number in the top 8 bits and an
 * index in the low 24; array 96 holds the system registers, and writes to them take effect through
 * syncRegisters.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * All VM state lives in static fields, so only one canvas can work at a time; the constructor
 * stores itself in instance, and static helpers use that for flushing, graphics and command
 * callbacks.
 */
public final class VmCanvas extends GameCanvas implements Runnable, CommandListener, MessageListener {
	/**
	 * The single canvas, set by the constructor and used by static code for flushGraphics,
	 * getGraphics, getKeyStates and as the command and message listener.
	 */
	private static VmCanvas instance;

	/**
	 * The owning MIDlet, used for application properties, Display lookups, platformRequest and
	 * notifyDestroyed.
	 */
	private static Swimmer midlet;
	/**
	 * The current server link: the run loop creates one while the state register is 1 and it is
	 * null, and drops it when ServerConnection.instance becomes null.
	 */
	private static ServerConnection connection;

	/**
	 * Gates log, printDebug, logException, the '#' debug menu and the native debug print; the
	 * constructor turns it off when a ServerAddress property is present.
	 */
	private static boolean debugEnabled = true;

	/**
	 * Largest canvas width seen so far; updateScreenSize only ever grows these two values.
	 */
	protected static int screenWidth;
	protected static int screenHeight;

	/**
	 * Size of the current drawing target, either the screen or an image slot chosen by native call
	 * 0x8000001B; fill and draw calls clip to it.
	 */
	private static int currentWidth;
	private static int currentHeight;

	// arrayTypes holds the element type of each VM array:
	// 1 = byte array, 8 bits per element
	// 2 = short array, 16 bits per element
	// 4 = int array, 32 bits per element
	// any other value reads as -1.
	public static byte[] arrayTypes;
	/**
	 * Set by allocateArray and cleared for every slot when resetMemory rebuilds the tables.
	 */
	private static boolean[] arrayAllocated;
	/**
	 * Index masks that only readMemory applies; allocateArray sets a power-of-two-minus-one mask,
	 * mapped tables get 0xffffff and the register array gets 0xff.
	 */
	private static int[] arrayMasks;
	/**
	 * Element storage for each of the 256 VM arrays; arrayTypes decides which of the three tables
	 * holds a given array number.
	 */
	public static byte[][] byteArrays;
	public static short[][] shortArrays;
	public static int[][] intArrays;

	/**
	 * Instruction words run by runVm; data subcommand 1 fills it, and runVm raises exception 10 if
	 * the pc leaves the range 0 to 10239.
	 */
	private static int[] codeMemory;

	/**
	 * 256 handler entries: a value with the top bit set is a native call id, Integer.MIN_VALUE
	 * meaning the default behaviour, and any other value is a code address. The run loop and
	 * natives use index 0 for frames, 1 keys, 2 pointer, 3 text input, 4 native results, 5 timer,
	 * 8 exceptions, 9 messages and 10 network state.
	 */
	private static int[] callbackTable;

	/**
	 * The 256 IO registers, also reachable as VM array 96. Shown uses: 0 to 3 name the record
	 * store, 4 is the clock, 5 the timer due time, 6 and 7 the server address and port, 8 the
	 * cycle budget, 10 to 13 the clip, 14 an instruction counter, 15 the connection state, 18 ping
	 * time, 19 keys, 20 to 22 the pointer, 23 to 26 exception details, 27 and 28 coordinate
	 * divisors.
	 */
	protected static int[] systemRegisters;

	/**
	 * 1024 words shared by call return addresses and the push and pop opcodes; callStackTop is the
	 * index of the next free entry.
	 */
	private static int[] callStack;

	/**
	 * Next free index in callStack; checkStackBounds raises exception 6 at 1024 or above and 7
	 * below zero.
	 */
	private static int callStackTop;

	// this is an array of resource ids, i.e. including the type. A -1 in here
	// marks a free entry.
	protected static int[] resourceIds;
	/**
	 * Element counts of the registered resources; the matching resourceData rows hold copies of
	 * that VM memory, refreshed each frame by refreshResourceData.
	 */
	protected static int[] resourceLengths;
	protected static int[][] resourceData;

	// this part handles the handles for dynamic resources.
	private static int[] slotHandles;
	/**
	 * Parameters stored with each handle by native call 0x80000014; all five slot arrays are grown
	 * together by ensureSlotCapacity so their indexes stay aligned.
	 */
	private static int[] slotParams1;
	private static int[] slotParams2;
	private static int[] slotParams3;
	private static int[] slotParams4;
	// image slots
	private static final ImageSlot[] imageSlots = new ImageSlot[128];

	/**
	 * The 256 VM registers; registers 0 onward also carry native call arguments and results, and
	 * callHandler callers put the handler index in register 0 first.
	 */
	protected static int[] vmRegisters;

	/**
	 * Index in codeMemory of the next instruction; runVm increments it before executing, so
	 * handleException reports programCounter - 1 as the faulting address.
	 */
	private static int programCounter;

	/**
	 * The clock register is timerBase plus the milliseconds since lastTickTime: writing 1000 to
	 * register 4 at a wall time of 5000 makes it read 1250 at 5250.
	 */
	private static long lastTickTime;
	private static int timerBase;

	/**
	 * Taken from the AppName property, with a fixed default when the property is missing.
	 */
	private static String appName;
	/**
	 * Host handed to ServerConnection; it comes from the part of ServerAddress before '|', from
	 * the URL box, or from register 6 as a dotted quad.
	 */
	private static String serverHost;
	/**
	 * Text shown in the "Connecting to" status line; for a value "a|b" this is b while serverHost
	 * is a.
	 */
	private static String serverAddress;
	private static String serverPort;
	private static String httpPort;
	protected static boolean configChanged;

	/**
	 * Ends the run loop, after which the MIDlet is destroyed; writing 4 to register 15 and restart
	 * mode bit 0x10000 both set it.
	 */
	private static boolean quitRequested;
	protected static boolean hasPointerEvents;
	/**
	 * 0 without alpha support, 1 for one or two alpha levels, 3 for more.
	 */
	protected static int alphaLevel;

	// state variables for connection screen
	private static String statusLines[] = new String[3];

	private static RandomSource random;

	// argument mapping for repeated native callbacks
	private static int[] argFlags;
	/**
	 * Per-argument step added after each repetition of native call 0x80000022, negated when flag
	 * bit 30 is set.
	 */
	private static int[] argOffsets;
	/**
	 * Native call id repeated by 0x80000022, set from register 6 by 0x80000021.
	 */
	private static int nativeCallbackId;
	/**
	 * Per-argument divisor built from registers 27 and 28 according to flag bits 28 and 29.
	 */
	private static int[] argScales;

	private static final Font statusFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * Exception code queued by the debug menu; the run loop raises it after its next sleep so it
	 * happens on the VM thread.
	 */
	private static int pendingException = -1;
	/**
	 * Set by the debug menu's Reset entry so that the full restart runs on the VM thread rather
	 * than the UI event thread.
	 */
	private static boolean resetRequested;

	// global flags saved to the record store
	private static byte[] persistentFlags;

	/**
	 * Incremented before every frame handler call; image slots record it as lastUsed, and
	 * freeImageMemory evicts the slot with the smallest value.
	 */
	private static int frameCounter;

	/**
	 * Non-null while the server URL prompt is open; run() polls every 50 ms until commandAction
	 * clears it.
	 */
	private static TextBox serverUrlBox;

	private static Command connectCommand, quitCommand;

	// debug stuff
	private static List debugMenu;

	// connection screen animation
	private static Image connectAnimation;
	private static Image logoImage;
	private static int animationTick;
	/**
	 * True while the connect screen is drawn each frame; the first image draw or fill by the VM
	 * calls unloadSplashImages, which clears it.
	 */
	private static boolean showingSplash;
	/**
	 * Controls the animation and the lower status-line position on the connect screen; finish()
	 * clears it.
	 */
	private static boolean splashActive;

	/**
	 * Loaded on first use when no packet has arrived for 8 seconds while connected.
	 */
	private static Image badConnectionImage;

	/**
	 * Queue of raw packets, each a byte array; processPackets takes them oldest first.
	 */
	protected static Vector incomingPackets;

	/**
	 * Reader over commandPayload for the packet being executed; executeCommand creates it and
	 * nulls it again once the command is done.
	 */
	private static DataInputStream commandReader;
	private static ByteArrayInputStream commandStream;

	/**
	 * Bytes after the 4-byte header of the current packet, or an empty array when the header's
	 * length is 4 or less.
	 */
	private static byte[] commandPayload;

	/**
	 * Wall time after which the next ping may be sent, pushed one second ahead each time it
	 * passes.
	 */
	private static long nextPingTime;
	/**
	 * Send times indexed by ping number; a ping reply's subcommand picks the entry, and the round
	 * trip goes into register 18.
	 */
	protected static long[] sentTimes;
	protected static long lastReplyTime;
	/**
	 * Time of the last processed packet; 8 seconds of silence shows the bad-connection image and
	 * 60 seconds forces a reconnect.
	 */
	private static long lastActivityTime;

	/**
	 * Set only by RSA setup; the other encryption modes null it.
	 */
	public static BlockCipher cipher;

	/**
	 * 0 for none, 1 when StreamCipher decrypts command 9 packets, 2 after RSA setup; -1 only while
	 * native call 0x80000019 is choosing a mode.
	 */
	public static int encryptionMode;

	/**
	 * Reused buffer for decodeString; syncRegisters also replaces it when it builds a record store
	 * name.
	 */
	private static StringBuffer scratchText;

	// input
	private static TextBox inputBox;
	/**
	 * Created fresh for every text input box; commandAction compares the pressed command with them
	 * by identity.
	 */
	private static Command okCommand, cancelCommand;
	/**
	 * VM address of the text being edited; the entered characters are written back there.
	 */
	private static int inputResourceId;
	/**
	 * True while the input box is shown; the run loop waits on the canvas monitor until
	 * commandAction clears it or confirms.
	 */
	protected static boolean inputPending;
	private static boolean inputConfirmed;

	/**
	 * Copies of clip registers 10 to 13 (left, top, right, bottom) that setClipRect intersects
	 * every rectangle with.
	 */
	private static int clipLeft, clipTop, clipRight, clipBottom;

	// sound
	private static Player soundPlayer = null;

	/**
	 * Makes runVm return at its next instruction and blocks function calls from packets; the run
	 * loop clears it once register 23 is back to 0.
	 */
	private static boolean exceptionPending;
	/**
	 * Previous wall time read by updateTimer, used to notice the clock going backwards.
	 */
	private static long lastClockTime;
	/**
	 * Highest timer slot index, 0 to 8, whose register (39 plus the index) has been written
	 * through syncRegisters.
	 */
	static int maxTimerSlot = -1;
	/**
	 * Target for all VM drawing: either screenGraphics or an image slot's graphics.
	 */
	private static Graphics currentGraphics;
	private static Graphics screenGraphics;
	/**
	 * True from a reset until the next handshake is sent; while set, settings, changes and pings
	 * are not sent.
	 */
	private static boolean sessionReset;
	/**
	 * Set by finish(); the run loop then only draws the connect screen until a key or pointer
	 * press sets quitRequested.
	 */
	private static boolean finishRequested;
	/**
	 * Set by the event thread in the pointer callbacks and consumed once per frame by the run
	 * loop, which passes pointerX and pointerY on.
	 */
	private static boolean pointerPressedFlag;
	private static boolean pointerReleasedFlag;
	private static boolean pointerDraggedFlag;
	private static int pointerX, pointerY;

	/**
	 * Maps a key code plus 128 to the value given to the VM key handler, or -1 when unmapped.
	 */
	private static int keyCodeMap[];

	/**
	 * Two-byte entries {key code + 128, 1 for press or 0 for release}, handled one per frame by
	 * processKeyQueue.
	 */
	private static Vector keyEvents;
	/**
	 * Length-prefixed text of the last incoming message, packed into registers by
	 * applyPendingMessage on the next frame.
	 */
	private static byte[] pendingMessage;

	/**
	 * Last ServerConnection state shown on the connect screen; the status lines are rebuilt only
	 * when the state changes.
	 */
	private static int lastConnectionState = -1;

	// log window
	private static StringBuffer logBuffer = new StringBuffer(3100);
	/**
	 * Created on first use by showLogForm and reused after that; its Back and Clear commands are
	 * handled in commandAction.
	 */
	private static Form logForm;
	private static StringItem logItem;

	protected VmCanvas(Swimmer c) {
		// Passing false keeps keyPressed and keyReleased called, and those callbacks fill
		// keyEvents.
		super(false);

		incomingPackets = new Vector();

		midlet = c;
		instance = this;

		setFullScreenMode(true);

		updateScreenSize();

		hasPointerEvents = hasPointerEvents();

		// For example, a device with 2 alpha levels gets 1 and one with 256 gets 3.
		alphaLevel = 0;
		int alphaLevels = Display.getDisplay(midlet).numAlphaLevels();
		if (alphaLevels > 0 && alphaLevels <= 2) {
			alphaLevel = 1;
		}
		if (alphaLevels > 2) {
			alphaLevel = 3;
		}

		// HTTP is allowed when the vendor property equals a fixed name or is missing entirely.
		String vendor = midlet.getAppProperty("MIDlet-Vendor");
		if (vendor != null) {
			if (vendor.compareTo("Example Vendor") == 0) {
				ServerConnection.httpEnabled = true;
				printDebug("Allowing HTTP");
			}
			printDebug(".".concat(vendor).concat("."));
		} else {
			printDebug("NO VENDOR");
			ServerConnection.httpEnabled = true;
		}

		appName = midlet.getAppProperty("AppName");
		midlet.getAppProperty("ConnectFailText");
		if (appName == null) {
			appName = "Swimmer";
		}

		// A value of the form "a|b" connects to a and shows b on the connect screen; any
		// ServerAddress property also turns debug output off.
		serverHost = midlet.getAppProperty("ServerAddress");
		if (serverHost != null) {
			int pos = serverHost.indexOf('|');
			if (pos != -1) {
				serverAddress = serverHost.substring(pos + 1);
				serverHost = serverHost.substring(0, pos);
			} else {
				serverAddress = serverHost;
			}
			debugEnabled = false;
		} else {
			serverAddress = serverHost;
		}
		serverPort = midlet.getAppProperty("ServerPort");
		if (serverPort == null) {
			serverPort = "8889";
		}
		httpPort = midlet.getAppProperty("HttpPort");

		// Created before the first resetMemory so that the reset keeps this array as VM array 96
		// instead of allocating a new one.
		systemRegisters = new int[256];

		// Range 0 to 3 includes index 3, so this opens the record store whose name is built from
		// registers 0 to 3.
		syncRegisters(0, 4);

		initKeyMap();

		// Holds the first ping back for one second after start-up.
		nextPingTime = System.currentTimeMillis() + 1000;

		sentTimes = new long[256];

		systemRegisters[15] = 0;

		lastTickTime = System.currentTimeMillis();
		random = new RandomSource();

		// Full-screen mode was set above, so this buffer already has the final canvas size; run()
		// draws into it before any VM code has chosen a target.
		currentGraphics = screenGraphics = getGraphics();

		updateScreenSize();

		// receive text messages on the connections registered for this MIDlet
		try {
			// Lists every push connection registered for this MIDlet, so incoming text messages on
			// them reach notifyIncomingMessage.
			String[] connections = PushRegistry.listConnections(false);
			for (int i = 0; i < connections.length; i++) {
				((MessageConnection) Connector.open(connections[i])).setMessageListener(this);
			}
		} catch (Exception ex) {
			logException("Main.setMessageListener() failed", ex);
		}

		// The VM thread runs run(), which does all VM execution; UI callbacks only set flags and
		// queues for it.
		Thread thread = new Thread(this);
		thread.start();
	}

	/**
	 * Rebuilds VM state selected by flag bits: 4 array tables, 0x20000 (with 4) timer slots, 0x10
	 * code, 8 images and cache flags, 0x20 callbacks, 0x40 VM registers. The call stack, clip,
	 * clock, registers 0 to 3, resource and slot tables and argument mapping are reset for every
	 * mode. For example, restart mode 125 (0x7D) selects 4, 8, 0x10, 0x20 and 0x40.
	 */
	private static final void resetMemory(int flags) {
		// keep the existing register array across resets
		int[] oldSystemRegisters = systemRegisters;

		if ((flags & 4) != 0) {
			intArrays = new int[256][];
			shortArrays = new short[256][];
			byteArrays = new byte[256][];
			arrayTypes = new byte[256];
			arrayAllocated = new boolean[256];
			arrayMasks = new int[256];

			// we set all the types manually!. allocateArray() will set
			// arrayAllocated.
			for (int i = 0; i < 256; i++) {
				arrayTypes[i] = 4;
				arrayAllocated[i] = false;
			}

			// Array 0 is the 256-word table that runVm uses as codeRegister for 16-bit operand
			// addresses.
			allocateArray(0, 256, (byte) 4);

			if (oldSystemRegisters == null) {
				// if the IO register array does not exist yet, create it.
				allocateArray(96, 256, (byte) 4);
			} else {
				// alternatively re-insert the old register array
				intArrays[96] = oldSystemRegisters;
				// The 0xff mask makes readMemory wrap indexes into the 256 registers.
				arrayMasks[96] = 0xff;
				arrayTypes[96] = 4;
			}

			systemRegisters = intArrays[96];

			if ((flags & 0x20000) != 0) {
				log("Clearing SRAM");
				for (int i = 0; i < 8; i++) {
					// Writes a marker with the slot index in the low bits into registers 39 to 46
					// and forgets which timer slots were used.
					systemRegisters[i + 39] = 0xdead0000 | i;
				}
				maxTimerSlot = -1;
			}
		}

		if ((flags & 0x10) != 0) {
			codeMemory = new int[10240];
		}

		if ((flags & 8) != 0) {
			log("Unloading all resources");

			// unload all images...
			for (int i = 0; i < imageSlots.length; i++) {
				imageSlots[i] = null;
			}

			// Cache entries are only marked not loaded here; the cached records stay in the store.
			for (int i = 0; i < RecordCache.recordCount; i++) {
				RecordCache.entries[i].loaded = false;
			}
			RecordCache.indexLoaded = false;
		}

		if ((flags & 0x20) != 0) {
			callbackTable = new int[256];
			for (int i = 0; i < 256; i++) {
				// Entries default to native call 0x80000001, which sends the extra settings while
				// connected; entries 0 and 10 instead get the default marker, so callHandler
				// returns true for them.
				callbackTable[i] = 0x80000001;
			}
			// Integer.MIN_VALUE marks the built-in default handler
			callbackTable[0] = Integer.MIN_VALUE;
			callbackTable[10] = Integer.MIN_VALUE; // netstate has a default
		}

		if ((flags & 0x40) != 0) {
			vmRegisters = new int[256];
		}

		// Dropping these references before System.gc lets the old arrays be collected before the
		// new ones are allocated.
		callStack = null;
		resourceIds = null;
		resourceLengths = null;
		resourceData = null;
		System.gc();

		callStack = new int[1024];
		callStackTop = 0;

		// The clip starts as the full screen, and the mirrored clip fields are copied straight
		// from the registers.
		systemRegisters[10] = 0;
		systemRegisters[11] = 0;
		systemRegisters[12] = screenWidth;
		systemRegisters[13] = screenHeight;
		clipLeft = systemRegisters[10];
		clipTop = systemRegisters[11];
		clipRight = systemRegisters[12];
		clipBottom = systemRegisters[13];

		systemRegisters[9] = 0;

		systemRegisters[4] = 0;

		timerBase = 0;
		systemRegisters[5] = 0;
		// Each runVm call may execute at most this many instructions before raising exception 5.
		systemRegisters[8] = 30000;

		// Cleared without syncRegisters, so the open record store is not renamed here.
		systemRegisters[0] = 0;
		systemRegisters[1] = 0;
		systemRegisters[2] = 0;
		systemRegisters[3] = 0;

		resourceIds = new int[10];
		resourceLengths = new int[10];
		resourceData = new int[10][];
		for (int i = 0; i < resourceIds.length; i++) {
			resourceIds[i] = -1;
		}

		slotHandles = new int[10];
		slotParams1 = new int[10];
		slotParams2 = new int[10];
		slotParams3 = new int[10];
		slotParams4 = new int[10];
		for (int i = 0; i < slotHandles.length; i++) {
			slotHandles[i] = -1;
			// Both the handle and the fourth parameter use -1 for an unused slot;
			// ensureSlotCapacity keeps the same rule for new entries.
			slotParams4[i] = -1;
		}

		argFlags = new int[6];
		argOffsets = new int[6];
		argScales = new int[6];

		configChanged = false;

		stopSound();
	}

	/**
	 * Paints the logo 50 pixels above the center, three status lines below it and, while
	 * splashActive, a 36x36 animation frame. The frame is ((animationTick += 5) >> 4) % 10, so it
	 * changes about every third call; tick 80 gives frame 5, and the strip is drawn 180 pixels to
	 * the left inside the clip.
	 */
	private static void drawConnectScreen() {
		int centerX = screenWidth >> 1;
		int centerY = screenHeight >> 1;

		int logoX = centerX - (logoImage.getWidth() >> 1);
		int logoY = centerY - 50;

		currentGraphics.setClip(0, 0, screenWidth, screenHeight);

		// clear the screen
		currentGraphics.setColor(0x000000);
		currentGraphics.fillRect(0, 0, screenWidth, screenHeight);

		currentGraphics.drawImage(logoImage, logoX, logoY, 0);

		currentGraphics.setColor(0xffffff);
		currentGraphics.setFont(statusFont);

		int lineHeight = statusFont.getHeight();

		int length;
		int y = centerY + 25;

		// Without the animation the status lines move up 30 pixels to fill its place.
		if (!splashActive) {
			y -= 30;
		}

		for (int i = 0; i < 3; i++) {
			if (statusLines[i] != null) {
				length = statusFont.stringWidth(statusLines[i]);
				currentGraphics.drawString(statusLines[i], centerX - (length >> 1), y, 0);
			}
			// Lines overlap by 3 pixels of the font height to fit three lines in the space.
			y += lineHeight - 3;
		}

		if (splashActive) {
			int frame = (animationTick += 5) >> 4;
			frame %= 10;
			int x = centerX - 18;
			y = centerY - 15;
			currentGraphics.setClip(x, y, 36, 36);
			currentGraphics.drawImage(connectAnimation, x - (frame * 36), y, 0);
		}

		instance.flushGraphics();
	}

	/**
	 * Command 0 writes data, 1 calls a function, 3 registers a resource, 4 and 5 are accepted and
	 * ignored, and ping replies only record timing. Every command except the ping reply reads
	 * commandPayload through a fresh reader.
	 */
	private static final void executeCommand(int command, int subCommand) throws IOException {
		if (command != ServerConnection.COMMAND_PING) {
			commandStream = new ByteArrayInputStream(commandPayload);
			commandReader = new DataInputStream(commandStream);
		}

		int address, dataLen;
		switch (command) {
		case 0:
			handleDataCommand(subCommand);
			break;
		case 1:
			// The payload holds the function id followed by up to numArgs - 1 arguments: a 12-byte
			// payload gives the id plus two arguments in registers 0 and 1.
			int numArgs = (commandPayload.length >> 2);
			int functionId = commandReader.readInt();
			// While an exception is pending the call is not made; handler 4 instead gets status 3
			// with the function id.
			if (exceptionPending) {
				vmRegisters[0] = 4;
				vmRegisters[1] = functionId; // backwards compatible
				vmRegisters[2] = 3; // exception type
				vmRegisters[3] = 0;
				callHandler(4);
				break;
			}
			// Registers 0 to 15 are zeroed so that arguments left out by the sender read as 0.
			for (int j = 0; j < 16; j++) {
				vmRegisters[j] = 0;
			}
			for (int j = 0; j < numArgs - 1; j++) {
				vmRegisters[j] = commandReader.readInt();
			}
			dispatchCall(functionId);
			break;
		case 3:
			address = commandReader.readInt(); // start address
			dataLen = commandReader.readInt();
			// The third header word is read only to move past it.
			commandReader.readInt();

			if (subCommand == 0) {
				registerResource(address, dataLen);
			}
			break;
		case 4:
		case 5:
			break;
		case ServerConnection.COMMAND_PING:
			// ping reply
			lastReplyTime = System.currentTimeMillis();
			systemRegisters[18] = (int) (lastReplyTime - sentTimes[subCommand]);
			break;
		default:
			log("unknown command: " + command);
			break;
		}

		commandStream = null;
		commandReader = null;
	}

	/**
	 * The payload starts with a 4-byte target address. Subcommand 0 writes a VM array, 1 code
	 * memory, 2 the callback table, 3 system registers, 4 RecordCache.lastData, 5 VM registers;
	 * shorts and ints are read big-endian from the rest.
	 */
	private static final void handleDataCommand(int subCommand) throws IOException {
		int address = commandReader.readInt();
		int dataLen = commandPayload.length - 4;
		int arrayNum;
		int len;
		switch (subCommand) {
		case 0:
			// Address 0x05000010, for example, selects array 5 at element 16.
			arrayNum = address >> 24;
			int offset = address & 0xffffff;
			try {
				switch (arrayTypes[arrayNum]) {
				case 1:
					// byte arrays are copied in one go
					System.arraycopy(commandPayload, 4, byteArrays[arrayNum], offset, dataLen);
					break;
				case 2:
					// for short arrays, we do 16 bits at a time
					len = dataLen >> 1;
					for (int i = 0; i < len; i++) {
						shortArrays[arrayNum][offset + i] = commandReader.readShort();
					}
					break;
				case 4:
					len = dataLen >> 2;
					for (int i = 0; i < len; i++) {
						intArrays[arrayNum][offset + i] = commandReader.readInt();
					}
					break;
				}
			} catch (NullPointerException np) {
				// Writing to an array that was never allocated is reported as exception 4 with the
				// full address.
				handleException(4, address);
			}
			break;
		case 1:
			// instructions are copied one integer at a time:
			len = dataLen >> 2;
			for (int i = 0; i < len; i++) {
				codeMemory[address + i] = commandReader.readInt();
			}
			break;
		case 2:
			len = dataLen >> 2;
			for (int i = 0; i < len; i++) {
				callbackTable[address + i] = commandReader.readInt();
			}
			break;
		case 3:
			len = dataLen >> 2;
			for (int i = 0; i < len; i++) {
				systemRegisters[address + i] = commandReader.readInt();
			}
			// Runs the side effects of the written registers, such as clock rebasing, clip
			// updates, server address changes and the quit request.
			syncRegisters(address, len);
			break;
		case 4:
			byte[] buffer;
			if ((buffer = RecordCache.lastData) == null) {
				throw new RuntimeException();
			}
			// The buffer is checked before copying so that a too-long payload fails as a
			// RuntimeException instead of a partial copy.
			if (address + dataLen > buffer.length) {
				throw new RuntimeException();
			}
			System.arraycopy(commandPayload, 4, buffer, address, dataLen);
			break;
		case 5:
			// Only the low 24 bits select the register; the array byte is ignored.
			int regOffset = address & 0xffffff;

			len = dataLen >> 2;
			for (int i = 0; i < len; i++) {
				vmRegisters[regOffset + i] = commandReader.readInt();
			}
			break;
		}
	}

	/**
	 * A set top bit means a native call id; any other value is a codeMemory start address.
	 */
	private static final void dispatchCall(int functionId) {
		if ((functionId & 0x80000000) != 0) {
			nativeCall(functionId);
		} else {
			runVm(functionId);
		}
	}

	/**
	 * Returns true only when the entry is the default marker and nothing ran; the run loop uses
	 * that on handler 10 to fall back to a full restart.
	 */
	private static final boolean callHandler(int handlerIndex) {
		int ptr;

		// Integer.MIN_VALUE marks the built-in default handler; the caller
		// is told about it by the return value.
		if (((ptr = callbackTable[handlerIndex]) & 0x80000000) != 0) {
			if (ptr == Integer.MIN_VALUE) {
				return true;
			}
			nativeCall(ptr);
		} else {
			runVm(ptr);
		}

		return false;
	}

	/**
	 * Address 0 stands for "no data" and gives null; each byte is the low 8 bits of a masked
	 * readMemory read.
	 */
	private static final byte[] readBytes(int address, int length) {
		if (address == 0) {
			return null;
		}

		byte[] b = new byte[length];
		for (int i = 0; i < length; i++) {
			b[i] = (byte) readMemory(address + i);
		}

		return b;
	}

	/**
	 * Arguments arrive in VM registers. Asynchronous results follow one pattern: register 0 = 4,
	 * register 1 = the call id, register 2 = status (1 success, 2 failure), register 3 = extra
	 * data, then handler 4. Any exception thrown here is logged and becomes exception 9 with the
	 * low byte of the call id, so 0x80000011 reports 0x11.
	 */
	private static final void nativeCall(int sysCall) {
		try {
			switch (sysCall) {
			case 0x80000001:
				// default handler of callbacks without a VM handler
				if (systemRegisters[15] == 2 && !sessionReset) {
					ServerConnection.sendSettingsExtra();
				}
				break;
			case 0x80000002:
				allocateArray(vmRegisters[0], vmRegisters[1], (byte) vmRegisters[2]);
				break;
			case 0x80000003:
				// The low 4 bits of register 2 pick the element type; a value of 0 allocates an
				// int array of register 1 elements at array number register 0.
				if ((vmRegisters[2] & 0xf) == 0) {
					allocateArray(vmRegisters[0], vmRegisters[1], (byte) 4);
					break;
				}
				if ((vmRegisters[2] & 0xf) == 16) {
					allocateArray(vmRegisters[0], vmRegisters[1], (byte) 2);
					break;
				}
				if ((vmRegisters[2] & 0xf) == 32) {
					allocateArray(vmRegisters[0], vmRegisters[1], (byte) 1);
					break;
				}
				// map one of the internal tables into the array table
				switch (vmRegisters[2] & 0xf) {
				case 1:
					intArrays[vmRegisters[0]] = codeMemory;
					break;
				case 2:
					intArrays[vmRegisters[0]] = callbackTable;
					break;
				case 3:
					intArrays[vmRegisters[0]] = systemRegisters;
					break;
				case 5:
					intArrays[vmRegisters[0]] = vmRegisters;
					break;
				default:
					// no such table: the slot stays as it is
					return;
				}
				// the table is read as an int array, its indexes unmasked
				arrayTypes[vmRegisters[0]] = 4;
				// Tables mapped this way read without index wrapping, since the mask keeps all 24
				// index bits.
				arrayMasks[vmRegisters[0]] = 0xffffff;
				break;
			case 0x80000004:
				// Reports status 0 to handler 4 without doing any other work.
				vmRegisters[0] = 4;
				vmRegisters[1] = 0x80000004;
				vmRegisters[2] = 0;
				vmRegisters[3] = 0;
				callHandler(4);
				break;
			case 0x80000006:
				setImageTiles(vmRegisters[0], vmRegisters[1], vmRegisters[2], vmRegisters[3], vmRegisters[4]);
				break;
			case 0x80000007:
				vmRegisters[0] = drawImageSlot(vmRegisters[0], vmRegisters[1], vmRegisters[2], vmRegisters[3]);
				break;
			case 0x80000008: {
				// fill rectangle
				if (showingSplash) {
					unloadSplashImages();
				}

				int x = vmRegisters[0], y = vmRegisters[1], w = vmRegisters[2], h = vmRegisters[3];
				// Positive values in registers 27 and 28 divide the coordinates, so with register
				// 27 = 2, x = 100 draws at 50.
				if (systemRegisters[27] > 0) {
					x /= systemRegisters[27];
				}
				if (systemRegisters[28] > 0) {
					y /= systemRegisters[28];
				}

				int colour = vmRegisters[4];

				// A negative origin is cut back to 0 and the size shrinks to match: x = -10 with w
				// = 30 gives x = 0, w = 20.
				if (x < 0) {
					w += x;
					x = 0;
				}
				if (y < 0) {
					h += y;
					y = 0;
				}

				// The clip is the current target intersected with the clip registers.
				setClipRect(0, 0, currentWidth, currentHeight);

				currentGraphics.setColor(colour);
				currentGraphics.fillRect(x, y, w, h);
				break;
			}
			case 0x80000009: {
				// read image pixels into a VM array
				int localIndex = vmRegisters[0];
				int frame = vmRegisters[1];
				int destArray = vmRegisters[2];

				ImageSlot slot = imageSlots[localIndex];
				if (slot.image != null && slot.tileCount >= 0) {
					short tw = slot.tileWidths[frame];
					short th = slot.tileHeight;
					int arrayNo = destArray >> 24;
					int offset = destArray & 0xffffff;
					// Int arrays get the ARGB pixels unchanged, short arrays get 1-5-5-5 values,
					// and any other type gets one grey byte per pixel.
					if (arrayTypes[arrayNo] == 4) {
						int[] buffer = intArrays[arrayNo];

						imageSlots[localIndex].image.getRGB(buffer, offset, tw, slot.tileX[frame],
								slot.tileY[frame], tw, th);
					} else if (arrayTypes[arrayNo] == 2) {
						int[] buffer = new int[tw * th];
						short[] shortBuffer = shortArrays[arrayNo];

						imageSlots[localIndex].image.getRGB(buffer, 0, tw, slot.tileX[frame], slot.tileY[frame],
								tw, th);
						int c;
						for (int i = 0; i < tw * th; i++) {
							// Opaque red 0xFFFF0000 becomes 0xFC00: the alpha top bit moves to bit
							// 15 and the top five red bits to bits 10 to 14.
							c = buffer[i];
							// RGB16
							shortBuffer[offset + i] = (short) ((c >> 16) & 0x8000 | (c >> 9) & 0x7c00
									| (c >> 6) & 0x03e0 | (c >> 3) & 0x1f);
						}
					} else { // grayscale picture
						int[] buffer = new int[tw * th];
						byte[] byteBuffer = byteArrays[arrayNo];

						imageSlots[localIndex].image.getRGB(buffer, 0, tw, slot.tileX[frame], slot.tileY[frame],
								tw, th);
						for (int i = 0; i < tw * th; i++) {
							int c = buffer[i];
							int r = (c >> 16) & 0xff;
							int g = (c >> 8) & 0xff;
							int b = c & 0xff;
							// The grey value is the plain mean of the three channels, so (30, 60,
							// 90) gives 60.
							int luminance = (r + g + b) / 3;
							byteBuffer[offset + i] = (byte) luminance;
						}
					}
				}
				break;
			}
			case 0x8000000A:
				createImageSlot();
				break;
			case 0x8000000B:
				loadImage();
				break;
			case 0x8000000C:
				// Waits 100 ms before showing the text box.
				Thread.sleep(100);
				showTextInput();
				break;
			case 0x8000000D:
				copyMemory();
				break;
			case 0x8000000E:
				sortCopy();
				break;
			case 0x8000000F:
				fillMemory();
				break;
			case 0x80000010: {
				// store resource
				String name = readString(vmRegisters[1]);
				byte[] id = readBytes(vmRegisters[0], 16);
				byte[] data = readBytes(vmRegisters[2], vmRegisters[3]);
				RecordCache.store(name, id, vmRegisters[3], vmRegisters[4], data);
				break;
			}
			case 0x80000011: {
				// get resource
				byte[] id = readBytes(vmRegisters[0], 16);
				String url = readString(vmRegisters[1]);
				int dataAddress = vmRegisters[2];
				// The record cache is tried first, then an application property named "res-" plus
				// the name; status 1 means the data was written at the address in register 2.
				byte[] data = RecordCache.loadResource(url, id);
				int status = 2;
				if (data == null && url != null) {
					data = loadHexResource(url);
				}

				log("Load resource '" + url + "' :>" + data);
				if (data != null) {
					writeBytes(dataAddress, data);
					status = 1;
				}

				vmRegisters[0] = 4;
				vmRegisters[1] = 0x80000011;
				vmRegisters[2] = status;
				vmRegisters[3] = dataAddress;
				callHandler(4);
				break;
			}
			case 0x80000012:
				// Region requests are only sent while register 15 is 2.
				if (systemRegisters[15] == 2) {
					log("Requesting data from " + vmRegisters[0]);
					ServerConnection.sendRegion(vmRegisters[0], vmRegisters[1]);
				}
				break;
			case 0x80000013:
				if (debugEnabled) {
					try {
						debugPrint();
					} catch (NumberFormatException nfe) {
					}
				}
				break;
			case 0x80000014: {
				// Register 0 is the slot number; the handle and three parameters come from
				// registers 1 to 4.
				int num = vmRegisters[0];
				int handle = vmRegisters[1];
				int p1 = vmRegisters[2];
				int p2 = vmRegisters[3];
				int p3 = vmRegisters[4];

				ensureSlotCapacity(num);

				slotHandles[num] = handle;
				slotParams1[num] = p1;
				slotParams2[num] = p2;
				slotParams3[num] = p3;

				break;
			}
			case 0x80000015: {
				int num = vmRegisters[0];
				int nameAddress = vmRegisters[1];

				ensureSlotCapacity(num);
				// The name is read, but only status 2 with the slot number is reported to handler
				// 4.
				readString(nameAddress);

				vmRegisters[0] = 4;
				vmRegisters[1] = 0x80000015;
				vmRegisters[2] = 2;
				vmRegisters[3] = num;

				callHandler(4);

				break;
			}
			case 0x80000016:
				break;
			case 0x80000018:
				// Same drawing as 0x80000007, but the drawn width goes to register 15 and register
				// 0 is kept.
				vmRegisters[15] = drawImageSlot(vmRegisters[0], vmRegisters[1], vmRegisters[2],
						vmRegisters[3]);
				break;
			case 0x80000019: {
				// set encryption
				log("Set encryption: ");

				int type, magic, customizer;

				// Register 2 picks the mode: 0 none, 1 a key from the "res-keyN" property, 2 RSA
				// from a record, 9 a 16-byte key from VM memory.
				type = vmRegisters[2];
				encryptionMode = -1; // stays -1 if no cipher could be set up

				switch (type) {
				case 0:
					cipher = null;
					System.gc();

					encryptionMode = 0;
					log("NONE");
					break;
				case 1:
					cipher = null;
					System.gc();

					magic = vmRegisters[0];
					customizer = vmRegisters[1];

					// A register 0 value of -1 selects key 1.
					int keyNumber = magic;
					if (magic == -1) {
						keyNumber = 1;
					}

					byte[] key = loadHexResource("key" + keyNumber);
					String id = midlet.getAppProperty("res-keyid" + keyNumber);
					// Both the key property and the matching "res-keyid" property must exist; the
					// id is parsed only for the log message.
					if (key != null && id != null) {
						int realId = Integer.parseInt(id);
						// Each little-endian 32-bit key word is XORed with register 1: bytes 01 02
						// 03 04 with 0x000000FF become FE 02 03 04.
						for (int i = 0; i < key.length / 4; i++) {
							int byte1 = (key[i << 2]) & 0xff;
							int byte2 = (key[(i << 2) + 1]) & 0xff;
							int byte3 = (key[(i << 2) + 2]) & 0xff;
							int byte4 = (key[(i << 2) + 3]) & 0xff;

							int word = (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + byte1;
							word ^= customizer;

							// now write back the changed word
							key[i << 2] = (byte) word;
							key[(i << 2) + 1] = (byte) (word >> 8);
							key[(i << 2) + 2] = (byte) (word >> 16);
							key[(i << 2) + 3] = (byte) (word >> 24);
						}

						StreamCipher.init(key, 0, key.length);
						encryptionMode = 1;
						log("Encryption started using key " + realId);

					}
					log("BLOWFISH RES");
					break;
				case 2:
					startRsaCipher();
					break;
				case 9:
					cipher = null;
					System.gc();
					log("BLOWFISH MEM");
					startBlowfish(vmRegisters[0], vmRegisters[1]);
					break;
				}

				configChanged = true;

				vmRegisters[0] = 4;
				vmRegisters[1] = 0x80000019;
				// A mode left at -1 means setup failed; it is reset to 0 and handler 4 gets status
				// 0 instead of 1.
				if (encryptionMode == -1) {
					encryptionMode = 0;
					vmRegisters[2] = 0;
				} else {
					vmRegisters[2] = 1;
				}
				vmRegisters[3] = 0;

				callHandler(4);
				break;
			}
			case 0x8000001A: {
				// fill memory with random values
				int dest = vmRegisters[0], length = vmRegisters[1];

				// Every address from dest to dest + length - 1 gets a random int, cut to the
				// element width of its array.
				for (int i = dest; i < dest + length; i++) {
					writeMemory(i, random.nextInt());
				}

				vmRegisters[3] = dest;
				vmRegisters[0] = 4;
				vmRegisters[1] = 0x8000001A;
				vmRegisters[2] = 1;
				callHandler(4);

				break;
			}
			case 0x8000001B: {
				// set drawing target: -1 is the screen, otherwise an image slot
				int target = vmRegisters[0];
				// -1 selects the screen; any other value is an image slot number, and the clip
				// registers reset to the full size of the chosen target.
				if (target == -1) {
					currentGraphics = screenGraphics;
					systemRegisters[10] = 0;
					systemRegisters[12] = screenWidth;
					systemRegisters[11] = 0;
					systemRegisters[13] = screenHeight;
					currentWidth = screenWidth;
					currentHeight = screenHeight;
				} else {
					ImageSlot slot = imageSlots[target];

					if (slot.graphics == null) {
						boolean success = false;
						// If graphics cannot be created for lack of memory, the least recently
						// used reloadable image is evicted and the attempt repeated; once nothing
						// can be evicted the call fails.
						while (!success) {
							try {
								slot.graphics = slot.image.getGraphics();
								success = true;
							} catch (OutOfMemoryError ome) {
								if (!freeImageMemory()) {
									throw new RuntimeException("Out of Memory");
								}
							}
						}
					}

					currentGraphics = slot.graphics;
					currentWidth = slot.image.getWidth();
					currentHeight = slot.image.getHeight();
					systemRegisters[10] = 0;
					systemRegisters[12] = currentWidth;
					systemRegisters[11] = 0;
					systemRegisters[13] = currentHeight;
				}

				clipLeft = systemRegisters[10];
				clipTop = systemRegisters[11];
				clipRight = systemRegisters[12];
				clipBottom = systemRegisters[13];

				break;
			}
			case 0x8000001C: {
				// effects: 2 = vibrate, 1 = sound, 4 = backlight
				int effect;

				if (((effect = vmRegisters[0]) & 2) != 0) {
					try {
						Display.getDisplay(midlet).vibrate(300);
					} catch (Exception ex) {
						logException("Vibration failed", ex);
					}
				}

				if ((effect & 1) != 0) {
					stopSound();
					try {
						// Each step of creating and starting the player has its own try block, so
						// a failure is logged and the next step is still tried.
						soundPlayer = Manager.createPlayer(instance.getClass().getResourceAsStream("/notify.mid"),
								"audio/midi");
					} catch (Exception ex) {
						logException("Failed to create Player", ex);
					}
					try {
						soundPlayer.realize();
					} catch (Exception ex) {
						logException("Failed to realize Player", ex);
					}
					try {
						soundPlayer.prefetch();
					} catch (Exception ex) {
						logException("Failed to prefetch Player", ex);
					}
					try {
						soundPlayer.start();
					} catch (Exception ex) {
						logException("Failed to start Player", ex);
					}
				}

				if ((effect & 4) != 0) {
					Display.getDisplay(midlet).flashBacklight(1000);
				}
				break;
			}
			case 0x8000001D: {
				byte[] id = readBytes(vmRegisters[0], 16);
				RecordCache.remove(readString(vmRegisters[1]), id);
				break;
			}
			case 0x8000001F:
				// The mode in register 0 uses the resetMemory and restart flag bits.
				restart(vmRegisters[0]);
				break;
			case 0x80000020:
				if (systemRegisters[15] == 2 && !sessionReset) {
					ServerConnection.sendSettings();
				}
				break;
			case 0x80000021:
				// set the argument mapping for repeated callbacks
				for (int i = 0; i < 6; i++) {
					argFlags[i] = vmRegisters[i];
					argOffsets[i] = argFlags[i] & 0xfffffff;
					if ((argFlags[i] & 0x40000000) != 0) {
						argOffsets[i] = 0 - argOffsets[i];
					}
					argScales[i] = 1;

					if (((argFlags[i] & 0x10000000) != 0) && systemRegisters[27] > 0) {
						argScales[i] *= systemRegisters[27];
					}
					if (((argFlags[i] & 0x20000000) != 0) && systemRegisters[28] > 0) {
						argScales[i] *= systemRegisters[28];
					}
				}
				nativeCallbackId = vmRegisters[6];
				break;
			case 0x80000022:
				// call the mapped callback repeatedly
				try {
					// Register 6 holds the repeat count.
					int repeat = vmRegisters[6];
					int[] targetArgs = new int[6];

					for (int i = 0; i < 6; i++) {
						targetArgs[i] = vmRegisters[i];
					}

					// Rectangle fills are drawn in place instead of dispatching one native call
					// per repetition.
					if (nativeCallbackId == 0x80000008) {
						int maxWidth = currentWidth;
						int maxHeight = currentHeight;

						int offsets[] = new int[5];
						int sceneX = systemRegisters[27];
						int sceneY = systemRegisters[28];

						if (sceneX == 0) {
							sceneX = 1;
						}
						if (sceneY == 0) {
							sceneY = 1;
						}

						// Plain coordinate arguments also divide by their scale on top of the
						// register 27 and 28 divisors.
						if ((argFlags[0] & 0x80000000) == 0) {
							sceneX *= argScales[0];
						}
						if ((argFlags[1] & 0x80000000) == 0) {
							sceneY *= argScales[1];
						}

						for (int i = 0; i < 5; i++) {
							offsets[i] = 0;
						}

						setClipRect(0, 0, currentWidth, currentHeight);

						while (repeat-- > 0) {
							int x, y;

							if ((argFlags[0] & 0x80000000) != 0) {
								// With a step of 10, divisor 1 and register 0 = 5, successive
								// rectangles get x = 5, 15, 25.
								x = readMemory(vmRegisters[0] + offsets[0] / argScales[0]) / sceneX;
							} else {
								x = (vmRegisters[0] + offsets[0]) / sceneX;
							}
							if ((argFlags[1] & 0x80000000) != 0) {
								y = readMemory(vmRegisters[1] + offsets[1] / argScales[1]) / sceneY;
							} else {
								y = (vmRegisters[1] + offsets[1]) / sceneY;
							}

							int w, h, color;

							if ((argFlags[2] & 0x80000000) != 0) {
								w = readMemory(vmRegisters[2] + offsets[2] / argScales[2]);
							} else {
								w = vmRegisters[2] + offsets[2] / argScales[2];
							}
							if ((argFlags[3] & 0x80000000) != 0) {
								h = readMemory(vmRegisters[3] + offsets[3] / argScales[3]);
							} else {
								h = vmRegisters[3] + offsets[3] / argScales[3];
							}
							if ((argFlags[4] & 0x80000000) != 0) {
								color = readMemory(vmRegisters[4] + offsets[4] / argScales[4]);
							} else {
								color = vmRegisters[4] + offsets[4] / argScales[4];
							}

							for (int i = 0; i < 5; i++) {
								offsets[i] += argOffsets[i];
							}

							// Rectangles starting past the target are skipped, and the others are
							// cut to its edge: at y = 300 on a 320-pixel target, h is at most 20.
							if (x > maxWidth || y > maxHeight) {
								// completely outside the drawing target
								continue;
							}

							// clamp the size to the drawing target
							int yMax = maxHeight - y;
							int xMax = maxWidth - x;
							if (h > yMax) {
								h = yMax;
							}
							if (w > xMax) {
								w = xMax;
							}

							currentGraphics.setColor(color);
							currentGraphics.fillRect(x, y, w, h);
						}

						return;
					}

					// Each repetition fills registers 0 to 5 from the running arguments,
					// memory-read ones through readMemory, calls the target, then adds every step.
					while (repeat-- > 0) {
						for (int i = 0; i < 6; i++) {
							if ((argFlags[i] & 0x80000000) != 0) {
								vmRegisters[i] = readMemory(targetArgs[i] / argScales[i]);
							} else {
								vmRegisters[i] = targetArgs[i] / argScales[i];
							}
						}
						dispatchCall(nativeCallbackId);
						for (int i = 0; i < 6; i++) {
							targetArgs[i] += argOffsets[i];
						}
					}
				} catch (Exception ex) {
					logException("Exception in " + "Main.nativeCall()", ex);
				}
				break;
			case 0x80001000: {
				String url = readString(vmRegisters[0]);
				// Hands the string at register 0 to the MIDlet's platformRequest.
				midlet.platformRequest(url);
				break;
			}
			default:
				break;
			}
		} catch (Exception ex) {
			logException("Native Call Exception ", ex);
			handleException(9, sysCall & 0xff);
		}
	}

	/**
	 * The record named by register 0 holds a 2-byte big-endian modulus length, the modulus, a
	 * 2-byte exponent length and the exponent. Only success sets mode 2; otherwise the caller's -1
	 * stays and the result is reported as failure.
	 */
	private static final void startRsaCipher() {
		byte[] keyData;
		if ((keyData = RecordCache.loadResource(readString(vmRegisters[0]), null)) != null) {
			// a leading zero byte keeps the numbers positive
			int nLen = ((keyData[0] & 0xff) << 8) | (keyData[1] & 0xff);
			byte[] nBuf = new byte[nLen + 1];

			int index = 2;
			for (int i = 0; i < nLen; i++) {
				nBuf[i + 1] = keyData[index++];
			}

			int eLen = ((keyData[index++] & 0xff) << 8) | (keyData[index++] & 0xff);
			byte[] eBuf = new byte[eLen + 1];

			for (int i = 0; i < eLen; i++) {
				eBuf[i + 1] = keyData[index++];
			}

			try {
				log("RSA engine init");
				RsaAlgorithm algorithm = new RsaAlgorithm();
				RsaKey modulus = new RsaKey(nBuf, (byte) 0);
				RsaKey exponent = new RsaKey(eBuf, (byte) 0);
				cipher = new RsaEngine(algorithm);
				ByteSource source = new ByteSource(modulus, exponent);
				cipher.init(true, source);
				encryptionMode = 2;
			} catch (Exception e) {
				logException("Exception in Main.startRSA()", e);
			}
		}

	}

	/**
	 * Type 0 means int. The mask covers the smallest power of two that holds every index: length
	 * 256 gives 0xff, length 100 gives 0x7f, length 1 gives 0.
	 */
	private static final void allocateArray(int arrayNum, int length, byte type) {
		System.gc();

		if (type == 0) {
			type = 4;
		}

		int m = 0;
		int t = length - 1;
		while (t > 0) {
			m++;
			t >>= 1;
		}
		arrayMasks[arrayNum] = 0x7fffffff >> (31 - m);
		arrayTypes[arrayNum] = type;

		switch (type) {
		case 4:
			intArrays[arrayNum] = new int[length];
			break;
		case 1:
			byteArrays[arrayNum] = new byte[length];
			break;
		case 2:
			shortArrays[arrayNum] = new short[length];
			break;
		}
		arrayAllocated[arrayNum] = true;
	}

	/**
	 * Takes the first entry marked -1, otherwise grows all three tables by 10 entries with the new
	 * ids marked free, then stores a copy of the memory range.
	 */
	private static final void registerResource(int address, int length) {
		// to find a free slot, we search continuously
		int num = -1;
		for (int i = 0; i < resourceIds.length; i++) {
			if (resourceIds[i] == -1) {
				num = i;
				break;
			}
		}

		if (num == -1) {
			num = resourceIds.length;

			// ok, so we can't accept any more entries, need to enlarge our
			// arrays.
			int[] resourceIds2 = new int[resourceIds.length + 10];
			int[] resourceLengths2 = new int[resourceIds.length + 10];
			int[][] resourceData2 = new int[resourceIds.length + 10][];

			System.arraycopy(resourceIds, 0, resourceIds2, 0, resourceIds.length);
			System.arraycopy(resourceLengths, 0, resourceLengths2, 0, resourceLengths.length);
			System.arraycopy(resourceData, 0, resourceData2, 0, resourceData.length);

			for (int i = num; i < resourceIds2.length; i++) {
				resourceIds2[i] = -1;
			}

			resourceIds = resourceIds2;
			resourceLengths = resourceLengths2;
			resourceData = resourceData2;
		}

		resourceIds[num] = address;
		resourceLengths[num] = length;
		resourceData[num] = new int[length];
		for (int i = 0; i < length; i++) {
			resourceData[num][i] = readMemory(address + i);
		}
	}

	/**
	 * Prints the string at register 0 to System.err: "%%" prints a percent sign, "%d" and "%x"
	 * print the next argument from register 1 onward in decimal or hex, and "%rN:" picks register
	 * N instead, so "%d %r5:x" prints register 1 in decimal and register 5 in hex.
	 */
	private static final void debugPrint() {
		StringBuffer printBuf = new StringBuffer();

		int args[] = vmRegisters;

		String formatString = "";
		try {
			formatString = readString(args[0]);
		} catch (Exception ex) {
			log("oops");
		}
		int nextArg = 1;

		for (int index = 0; index < formatString.length(); index++) {
			char c = formatString.charAt(index);
			if (c == '%') {
				c = formatString.charAt(++index);
				if (c == '%') {
					printBuf.append(c);
				} else {
					int num = -1;
					if (c == 'r') {
						index++;
						int ri = index;
						// Digits after 'r' give an explicit register number; an optional ':' ends
						// it.
						while (Character.isDigit(formatString.charAt(index))) {
							index++;
						}
						if (index > ri) {
							num = Integer.parseInt(formatString.substring(ri, index));
						}
						if (formatString.charAt(index) == ':') {
							index++;
						}
					}
					if (num == -1) {
						num = nextArg++;
					}

					// a field width is parsed but not used
					int ji = index;
					while (Character.isDigit(formatString.charAt(index))) {
						index++;
					}
					if (index > ji) {
						Integer.parseInt(formatString.substring(ji, index));
					}

					switch (formatString.charAt(index)) {
					case 'd':
						printBuf.append(args[num]);
						break;
					case 'x':
						printBuf.append(Integer.toHexString(args[num]));
						break;
					}
				}
			} else {
				printBuf.append(c);
			}
		}

		System.err.print(printBuf.toString());
	}

	/**
	 * Reads 16 bytes from VM memory, applies the same word XOR as the resource key, starts
	 * StreamCipher with the result and sets mode 1.
	 */
	private static final void startBlowfish(int address, int customizer) {

		byte[] key = new byte[16];
		for (int i = 0; i < 16; i++) {
			key[i] = (byte) readMemory(address + i);
		}

		for (int i = 0; i < key.length / 4; i++) {
			int byte1 = (key[i << 2]) & 0xff;
			int byte2 = (key[(i << 2) + 1]) & 0xff;
			int byte3 = (key[(i << 2) + 2]) & 0xff;
			int byte4 = (key[(i << 2) + 3]) & 0xff;

			int word = (byte4 << 24) + (byte3 << 16) + (byte2 << 8) + byte1;
			word ^= customizer;

			// now write back the changed word
			key[i << 2] = (byte) word;
			key[(i << 2) + 1] = (byte) (word >> 8);
			key[(i << 2) + 2] = (byte) (word >> 16);
			key[(i << 2) + 3] = (byte) (word >> 24);
		}

		StreamCipher.init(key, 0, key.length);
		encryptionMode = 1;
		log("Blowfish started using key offset " + address);

	}

	/**
	 * Reads the "CustomFeatureN" property: a quoted value becomes a length-prefixed string,
	 * anything else is parsed as hex pairs, with an odd length padded by '0', so "ABC" gives bytes
	 * AB C0.
	 */
	public static final byte[] getCustomFeature(int i) {
		String property = midlet.getAppProperty("CustomFeature" + i);
		if (property == null) {
			return null;
		}
		String value = property.trim();
		ByteArrayOutputStream bsw = new ByteArrayOutputStream();
		if (value.charAt(0) == '"') {
			String s = value.substring(1, value.length() - 1);
			log("found string feature data: " + s);
			return encodeString(s);
		}

		if (value.length() % 2 == 1) {
			value += "0";
		}
		int len = value.length() >> 1;

		for (int j = 0; j < len; j++) {
			bsw.write(Integer.parseInt(value.substring(j << 1, (j << 1) + 2), 16));
		}
		log("found byte feature data: " + bsw.size() + " bytes");
		return bsw.toByteArray();

	}

	/**
	 * Parses the "res-" property as hex pairs; null when the property does not exist.
	 */
	private static final byte[] loadHexResource(String id) {
		String hex = midlet.getAppProperty("res-" + id);
		if (hex == null) {
			return null;
		}
		hex = hex.trim();
		if (hex.length() % 2 == 1) {
			hex += "0";
		}
		int len = hex.length() >> 1;

		ByteArrayOutputStream bsw = new ByteArrayOutputStream();
		for (int j = 0; j < len; j++) {
			bsw.write(Integer.parseInt(hex.substring(j << 1, (j << 1) + 2), 16));
		}
		return bsw.toByteArray();
	}

	/**
	 * One length byte followed by the low 8 bits of each char; only the low 8 bits of the length
	 * are kept, so a 300-character string records 44.
	 */
	private static final byte[] encodeString(String s) {
		if (s == null) {
			return new byte[0];
		}
		ByteArrayOutputStream bsw = new ByteArrayOutputStream();

		int len = s.length();
		bsw.write(s.length());
		for (int i = 0; i < len; i++) {
			bsw.write((byte) s.charAt(i));
		}

		return bsw.toByteArray();
	}

	/**
	 * Reads the length byte, then that many bytes as chars.
	 */
	private static final String decodeString(byte[] a) {
		if (scratchText == null) {
			scratchText = new StringBuffer();
		}
		if (a.length == 0) {
			return "";
		}
		ByteArrayInputStream bsr = new ByteArrayInputStream(a);

		int l = bsr.read();
		scratchText.setLength(0);
		for (int i = 0; i < l; i++) {
			scratchText.append((char) bsr.read());
		}
		return scratchText.toString();
	}

	/**
	 * Evicts the least recently drawn image that can be reloaded from the cache (has sourceData).
	 * The slot and its tiles stay, so drawImageSlot or setImageTiles can decode it again. Returns
	 * false when no such image exists, which callers turn into an out-of-memory error.
	 */
	private static boolean freeImageMemory() {
		int minUsed = frameCounter + 1;
		int toFreeId = -1;
		for (int i = 0; i < imageSlots.length; i++) {
			ImageSlot s = imageSlots[i];
			if (s != null && s.sourceData != null && s.image != null && s.lastUsed < minUsed) {
				minUsed = s.lastUsed;
				toFreeId = i;
			}
		}

		log("Graphics mem full, trying to throw out image " + toFreeId);
		if (toFreeId >= 0) {
			ImageSlot s = imageSlots[toFreeId];
			s.image = null;
			s.graphics = null;

			System.gc();
			return true;
		}
		return false;
	}

	/**
	 * Register 0 is the slot, register 1 the id address, register 2 the name address, register 3
	 * flags. With flag 8 and a cached record, the image is not decoded now and is reloaded from
	 * the cache the first time it is drawn.
	 */
	private static final void loadImage() {
		int num = vmRegisters[0];
		int flags = vmRegisters[3];
		boolean success = false;
		int status = 2;
		byte[] id = readBytes(vmRegisters[1], 16);
		String url = readString(vmRegisters[2]);
		byte[] data = null;

		int entryIndex = RecordCache.indexOf(url, id);
		boolean usedCached;
		if (entryIndex >= 0 && RecordCache.entries[entryIndex].recordId >= 0) {
			RecordCache.saveEntry(RecordCache.entries[entryIndex]);
			usedCached = true;
		} else {
			usedCached = false;
		}

		if ((flags & 8) != 0 && usedCached) {
			success = true;
		} else {
			data = RecordCache.loadResource(url, id);
		}

		if (success || data != null) {
			if (imageSlots[num] == null) {
				imageSlots[num] = new ImageSlot();
			}
			ImageSlot s = imageSlots[num];
			s.graphics = null;
			s.image = null;
			s.sourceData = null;

			if (data != null) {
				success = false;
				while (!success) {
					try {
						s.image = Image.createImage(data, 0, data.length);
						success = true;
					} catch (OutOfMemoryError oome) {
						if (!freeImageMemory()) {
							throw new RuntimeException("Out of Memory");
						}
					}
				}

				// A freshly decoded image starts as one tile covering the whole picture.
				setImageTiles(num, s.image.getWidth(), s.image.getHeight(), 1, 0);
			}
			s.lastUsed = frameCounter;

			// Remembering the id lets freeImageMemory evict this image later.
			if (usedCached) {
				s.sourceData = id;
			}

			status = 1;
		}
		vmRegisters[0] = 4;
		vmRegisters[1] = 0x8000000B;
		vmRegisters[2] = status;
		vmRegisters[3] = num;

		callHandler(4);
	}

	private static final void showTextInput() {
		if (inputPending) {
			return;
		}

		// Sends a ping before the modal box blocks the VM thread.
		if (systemRegisters[15] == 2 && !sessionReset && !exceptionPending) {
			ServerConnection.sendPing();
		}

		inputResourceId = vmRegisters[0];
		int promptStringAddress = vmRegisters[1];
		int contentType = vmRegisters[2];
		int maxLength = vmRegisters[3];

		String title = "";

		int lim = promptStringAddress + 32;
		int ch;
		// The title is read up to 32 elements and stops at the first value of 0 or below.
		for (int i = promptStringAddress; i < lim; i++) {
			ch = readMemory(i);
			if (ch <= 0) {
				break;
			}
			title = title + (char) ch;
		}

		String text = readString(inputResourceId);

		if (title.length() == 0) {
			title = "Enter text";
		}

		int constraints = 0;
		// Types 1, 2, 4, 5 and 6 map to input constraints; any other type allows free text.
		switch (contentType) {
		case 1:
			constraints = TextField.NUMERIC;
			break;
		case 2:
			constraints = TextField.NON_PREDICTIVE;
			break;
		case 4:
			constraints = TextField.PASSWORD;
			break;
		case 5:
			constraints = TextField.PHONENUMBER;
			break;
		case 6:
			constraints = TextField.EMAILADDR;
			break;
		}

		inputBox = new TextBox(title, "", maxLength, constraints);
		inputBox.setString(text);

		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("Cancel", Command.CANCEL, 2);

		inputBox.addCommand(okCommand);
		inputBox.addCommand(cancelCommand);

		// Set before showing the box so that the run loop starts waiting for this input from the
		// next frame.
		inputPending = true;
		inputBox.setCommandListener(instance);
		Display.getDisplay(midlet).setCurrent(inputBox);
	}

	/**
	 * One listener serves the log form, the debug menu, the server URL box and the text input box,
	 * in that order. Input commands end with a notify that wakes the VM thread waiting in the run
	 * loop.
	 */
	public final void commandAction(Command c, Displayable d) {
		int selectedIndex;

		// Logger window
		if (debugEnabled && d == logForm) {
			if (c.getLabel().equals("Back")) {
				Display.getDisplay(midlet).setCurrent(this);
			} else if (c.getLabel().equals("Clear")) {
				logBuffer.setLength(0);
				logItem.setText("");
			}
			return;
		}

		// Main screen menu
		if (debugMenu != null) {
			// Menu indexes follow the order of the list built in keyPressed.
			if ((selectedIndex = debugMenu.getSelectedIndex()) == 0) {
				setFullScreenMode(true);
				showLogForm();

				debugMenu = null;
				return;
			} else if (selectedIndex == 2) {
				Display.getDisplay(midlet).setCurrent(this);
				setFullScreenMode(true);

				debugMenu = null;

				// the frame loop restarts, as it is the one using the VM's memory
				resetRequested = true;
				return;
			} else if (selectedIndex == 1) {
				// Dropping ServerConnection.instance makes the run loop set register 15 to 1 and
				// build a new connection.
				ServerConnection.state = ServerConnection.STATE_RECONNECT;
				if (connection != null) {
					ServerConnection.close();
				}
				ServerConnection.instance = null;
			} else if (selectedIndex == 3) {
				RecordCache.clearAll();
			} else if (selectedIndex == 4) {
				log("Forcing exception");
				pendingException = 12;
			} else if (selectedIndex == 5) {
				// dump status
				log("CONN:" + ServerConnection.state + " io:"
						+ systemRegisters[15]);
				log("SRAM0: " + Integer.toHexString(systemRegisters[39]));
				log("TRAFFIC in:" + systemRegisters[17] + " /  out:"
						+ systemRegisters[16]);
				setFullScreenMode(true);
				showLogForm();

				debugMenu = null;
				return;
			}

			Display.getDisplay(midlet).setCurrent(this);
			setFullScreenMode(true);

			debugMenu = null;
		}

		// Connect to URL menu
		if (serverUrlBox != null) {
			if (c == connectCommand) {
				serverHost = serverUrlBox.getString();

				Display.getDisplay(midlet).setCurrent(this);
				setFullScreenMode(true);

				// The entered server is saved under "__serverName" so the next start can fill in
				// the box with it.
				byte b[] = encodeString(serverHost);
				if (b != null) {
					RecordCache.store("__serverName", null, b.length, 65536, b);
				}
				serverUrlBox = null;
			}
			if (c == quitCommand) {
				midlet.notifyDestroyed();
			}
		}

		if (inputPending) {
			if (c == okCommand) {
				Display.getDisplay(midlet).setCurrent(this);
				setFullScreenMode(true);

				inputPending = false;
				inputConfirmed = true;
			}
			if (c == cancelCommand) {
				Display.getDisplay(midlet).setCurrent(this);
				setFullScreenMode(true);

				inputPending = false;
			}

			synchronized (this) {
				this.notify();
			}
		}
	}

	/**
	 * Runs on the VM thread after the box closes. The text goes into VM memory at the input
	 * address followed by a 0 terminator, and handler 3 is called with that address in register 1.
	 */
	private static final void confirmTextInput() {
		if (!inputConfirmed) {
			return;
		}

		char[] text = new char[inputBox.getString().length()];
		inputBox.getChars(text);
		for (int i = 0; i < text.length; i++) {
			writeMemory(inputResourceId + i, text[i]);
		}
		writeMemory(inputResourceId + text.length, 0);

		if (systemRegisters[15] == 2 && !sessionReset) {
			ServerConnection.sendChanges();
		}

		vmRegisters[0] = 3;
		vmRegisters[1] = inputResourceId;
		callHandler(3);

		inputConfirmed = false;
		inputPending = false;
	}

	/**
	 * Chooses the copy direction like memmove: dest 10 and source 8 with length 4 copies
	 * backwards, so source elements are read before they are overwritten.
	 */
	private static final void copyMemory() {
		int destAddr = vmRegisters[0];
		int sourceAddr = vmRegisters[1];
		int length = vmRegisters[2];

		if (destAddr < sourceAddr) {
			for (int i = 0; i < length; i++) {
				writeMemory(destAddr + i, readMemory(sourceAddr + i));
			}
		} else if (destAddr > sourceAddr) {
			for (int i = length - 1; i >= 0; i--) {
				writeMemory(destAddr + i, readMemory(sourceAddr + i));
			}
		}
	}

	/**
	 * Sorts len records of field_size words at addr by the word at offset sort_at, ascending. All
	 * records are read out first and then written back in sorted order, so keys 3, 1, 2 give
	 * records in the order 1, 2, 3.
	 */
	private static final void sortCopy() {
		int addr = vmRegisters[0], len = vmRegisters[1], field_size = vmRegisters[2],
				sort_at = vmRegisters[3];

		int keys[] = new int[len];
		int fields[] = new int[len * field_size];
		int orig_position[] = new int[len];
		for (int i = 0; i < len; i++) {
			keys[i] = readMemory(addr + i * field_size + sort_at);
			orig_position[i] = i;
			for (int j = 0; j < field_size; j++) {
				fields[i * field_size + j] = readMemory(addr + i * field_size + j);
			}
		}

		if (len > 1) {
			quickSort(keys, orig_position, 0, len - 1);
		}

		// Now write the fields back..
		for (int i = 0; i < len; i++) {
			for (int j = 0; j < field_size; j++) {
				writeMemory(addr + i * field_size + j, fields[orig_position[i] * field_size + j]);
			}
		}
	}

	/**
	 * Hoare-style partition around the middle key; s gets the same swaps as a, so afterwards s
	 * holds each sorted key's original record index. Records with equal keys may change order.
	 */
	private static final void quickSort(int a[], int s[], int lo0, int hi0) {
		int lo = lo0;
		int hi = hi0;
		int pivot = a[(lo0 + hi0) / 2];

		while (true) {
			while (a[lo] < pivot) {
				lo++;
			}
			while (a[hi] > pivot) {
				hi--;
			}
			if (lo <= hi) {
				int T = a[lo];
				a[lo] = a[hi];
				a[hi] = T;

				T = s[lo];
				s[lo] = s[hi];
				s[hi] = T;

				lo++;
				hi--;
			}

			if (lo > hi) {
				break;
			}
		}

		if (lo0 < hi) {
			quickSort(a, s, lo0, hi);
		}
		if (lo < hi0) {
			quickSort(a, s, lo, hi0);
		}
	}

	/**
	 * Intersects the rectangle with the clip registers before setting it: with a 240x320 clip, x =
	 * -5, y = 10, w = 20, h = 400 becomes setClip(0, 10, 15, 310).
	 */
	private static final void setClipRect(int x, int y, int w, int h) {
		int right = x + w, bottom = y + h;
		// clip to the clip registers
		if (clipLeft > x) {
			x = clipLeft;
		}
		if (clipTop > y) {
			y = clipTop;
		}
		if (clipRight < right) {
			right = clipRight;
		}
		if (clipBottom < bottom) {
			bottom = clipBottom;
		}

		currentGraphics.setClip(x, y, right - x, bottom - y);
	}

	/**
	 * Writes value len times from the address, cut to the element width; indexes are not masked.
	 */
	private static final void fillMemory() {
		int addr = vmRegisters[0], value = vmRegisters[1], len = vmRegisters[2];

		int arr = addr >> 24;
		int index = addr & 0xffffff;

		switch (arrayTypes[arr]) {
		case 4:
			for (int i = 0; i < len; i++) {
				intArrays[arr][index + i] = value;
			}
			break;
		case 2:
			for (int i = 0; i < len; i++) {
				shortArrays[arr][index + i] = (short) (value);
			}
			break;
		case 1:
			for (int i = 0; i < len; i++) {
				byteArrays[arr][index + i] = (byte) (value);
			}
			break;
		}
	}

	/**
	 * Register 0 is the slot, register 1 the pixel address, registers 3 and 4 the size, register 5
	 * the type. Bit 0x400 of the type makes a blank mutable image; a low byte of 32 builds an RGB
	 * image with alpha from an int array. An int array starting at index 0 and large enough is
	 * passed directly, otherwise the pixels are copied out first.
	 */
	private static final void createImageSlot() {
		int slot = vmRegisters[0];
		int address = vmRegisters[1];
		int width = vmRegisters[3];
		int height = vmRegisters[4];
		int type = vmRegisters[5];
		int lockBits = type >> 8;
		int arrayNo;

		imageSlots[slot] = new ImageSlot();

		if ((lockBits & 4) != 0) {
			// mutable image
			boolean success = false;
			while (!success) {
				try {
					imageSlots[slot].image = Image.createImage(width, height);
					success = true;
				} catch (OutOfMemoryError oome) {
					if (!freeImageMemory()) {
						throw new RuntimeException("Out of Memory");
					}
				}
			}

			imageSlots[slot].graphics = null;
		} else if ((type & 0xff) == 32) {
			// image from an int array
			arrayNo = address >> 24;
			if (arrayTypes[arrayNo] != 4) {
				// Illegal Image Format
				return;
			}

			imageSlots[slot].graphics = null;
			imageSlots[slot].image = null;

			int offset = address & 0xffffff;

			int realLength = width * height;

			boolean success = false;
			while (!success) {
				try {
					// if we're lucky, the data array is already there
					if (offset == 0 && intArrays[arrayNo].length >= realLength) {
						imageSlots[slot].image = Image.createRGBImage(intArrays[arrayNo], width, height, true);
					} else {
						int[] pixels = new int[realLength];
						System.arraycopy(intArrays[arrayNo], offset, pixels, 0, realLength);

						imageSlots[slot].image = Image.createRGBImage(pixels, width, height, true);
					}
					success = true;
				} catch (OutOfMemoryError oome) {
					if (!freeImageMemory()) {
						throw new RuntimeException("Out of Memory");
					}
				}
			}
		}

		setImageTiles(slot, imageSlots[slot].image.getWidth(), imageSlots[slot].image.getHeight(), 1,
				0);
	}

	/**
	 * Lays tiles out left to right and wraps to a new row of the given height when a tile would
	 * pass the image width. With stride 16 on a 40-pixel image, three tiles sit at (0,0), (16,0)
	 * and (0,height). With flag 8, stride is instead the VM address of one width per tile.
	 */
	private static final void setImageTiles(int slot, int stride, int height, int tilesInRow,
			int typeFlags) {
		ImageSlot s = imageSlots[slot];

		// An image evicted by freeImageMemory is decoded again before its width is needed.
		if (s.image == null && s.sourceData != null) {
			byte[] data = RecordCache.loadResource(null, s.sourceData);
			if (data == null) {
				throw new RuntimeException("Could not load image resource");
			}
			s.image = Image.createImage(data, 0, data.length);
		}

		int imgWidth = s.image.getWidth();

		// Existing tile arrays are reused when long enough, so a shorter layout keeps stale
		// entries past tileCount.
		if (s.tileWidths == null || s.tileWidths.length < tilesInRow) {
			s.tileWidths = new short[tilesInRow];
			s.tileX = new short[tilesInRow];
			s.tileY = new short[tilesInRow];
		}
		s.tileHeight = (short) height;

		if ((typeFlags & 8) != 0) {
			// tile widths are read from VM memory starting at stride
			int x = 0, y = 0;
			int widthAddress = stride;

			for (int i = 0; i < tilesInRow; i++) {
				int tileW = readMemory(widthAddress++);
				if (x + tileW > imgWidth) {
					x = 0;
					y += height;
				}

				s.tileWidths[i] = (short) tileW;
				s.tileX[i] = (short) x;
				s.tileY[i] = (short) y;
				x += tileW;
			}
		} else {
			// create images with constant widths
			int x = 0, y = 0;

			for (int i = 0; i < tilesInRow; i++) {
				final int tileW = stride;
				if (x + tileW > imgWidth) {
					x = 0;
					y += height;
				}

				s.tileWidths[i] = (short) tileW;
				s.tileX[i] = (short) x;
				s.tileY[i] = (short) y;
				x += tileW;
			}
		}

		s.tileCount = (short) tilesInRow;
	}

	/**
	 * Grows all five slot arrays to slot + 10 entries and marks the new handles and fourth
	 * parameters -1.
	 */
	private static final void ensureSlotCapacity(int slot) {
		if (slot >= slotHandles.length) {
			int l = slotHandles.length;

			int slotHandles2[] = new int[slot + 10];
			int slotParams1_2[] = new int[slot + 10];
			int slotParams2_2[] = new int[slot + 10];
			int slotParams3_2[] = new int[slot + 10];
			int slotParams4_2[] = new int[slot + 10];

			System.arraycopy(slotHandles, 0, slotHandles2, 0, l);
			System.arraycopy(slotParams1, 0, slotParams1_2, 0, l);
			System.arraycopy(slotParams2, 0, slotParams2_2, 0, l);
			System.arraycopy(slotParams3, 0, slotParams3_2, 0, l);
			System.arraycopy(slotParams4, 0, slotParams4_2, 0, l);

			slotHandles = slotHandles2;
			slotParams1 = slotParams1_2;
			slotParams2 = slotParams2_2;
			slotParams3 = slotParams3_2;
			slotParams4 = slotParams4_2;

			for (; l < slot + 10; l++) {
				slotHandles[l] = -1;
				slotParams4[l] = -1;
			}
		}
	}

	/**
	 * Each step has its own try so a failing stop still lets deallocate and close run.
	 */
	private static final void stopSound() {
		if (soundPlayer != null) {
			try {
				soundPlayer.stop();
			} catch (Exception ex) {
				logException("Failed to stop sound", ex);
			}
			try {
				soundPlayer.deallocate();
			} catch (Exception ex) {
				logException("Failed to deallocate sound", ex);
			}
			try {
				soundPlayer.close();
			} catch (Exception ex) {
				logException("Failed to close sound", ex);
			}
		}

		soundPlayer = null;
		System.gc();
	}

	/**
	 * Reads at most 128 elements starting at the address and stops at the first 0; each element
	 * becomes one char. Address 0 gives null.
	 */
	private static final String readString(int address) {
		if (address == 0) {
			return null;
		} else {
			int arr = address >> 24;
			int pos = address & 0xffffff;
			char data[] = new char[128];
			int length = 0;
			switch (arrayTypes[arr]) {
			case 1:
				for (int i = 0; i < 128; i++) {
					data[i] = (char) (byteArrays[arr][pos + i] & 0xff);
				}
				break;
			case 2:
				for (int i = 0; i < 128; i++) {
					data[i] = (char) (shortArrays[arr][pos + i]);
				}
				break;
			case 4:
				for (int i = 0; i < 128; i++) {
					data[i] = (char) (intArrays[arr][pos + i]);
				}
				break;
			}
			for (int i = 0; i < 128 && data[i] != 0; i++) {
				length++;
			}
			return new String(data, 0, length);
		}
	}

	/**
	 * Only this accessor masks the index: with mask 0xff, index 0x105 reads element 5. An unknown
	 * array type reads -1.
	 */
	protected static final int readMemory(int address) {
		int arr = address >> 24;
		int index = address & 0xffffff;
		int mask = arrayMasks[arr];

		switch (arrayTypes[arr]) {
		case 4:
			return intArrays[arr][index & mask];
		case 2:
			return shortArrays[arr][index & mask];
		case 1:
			return byteArrays[arr][index & mask];
		}
		return -1;
	}

	/**
	 * Int and short arrays take big-endian groups of 4 or 2 bytes, and leftover bytes are dropped,
	 * so 6 bytes fill one int.
	 */
	private static final void writeBytes(int address, byte[] bytes) {
		ByteArrayInputStream bsr = new ByteArrayInputStream(bytes);
		DataInputStream dsr = new DataInputStream(bsr);

		int arr = address >> 24;
		int index = address & 0xffffff;
		int len;
		switch (arrayTypes[arr]) {
		case 4:
			len = bytes.length >> 2;
			try {
				for (int i = 0; i < len; i++) {
					intArrays[arr][index + i] = dsr.readInt();
				}
			} catch (IOException ioe) {
			}
			break;
		case 2:
			len = bytes.length >> 1;
			try {
				for (int i = 0; i < len; i++) {
					shortArrays[arr][index + i] = dsr.readShort();
				}
			} catch (IOException ioe) {
			}
			break;
		case 1:

			System.arraycopy(bytes, 0, byteArrays[arr], index, bytes.length);
			break;
		}
	}

	/**
	 * Indexes are not masked; a missing array or an index out of range raises exception 4 with the
	 * address.
	 */
	private static final void writeMemory(int address, int value) {
		final int arr = address >> 24;
		final int index = address & 0xffffff;

		try {
			switch (arrayTypes[arr]) {
			case 4:
				intArrays[arr][index] = value;
				break;
			case 2:
				shortArrays[arr][index] = (short) value;
				break;
			case 1:
				byteArrays[arr][index] = (byte) value;
				break;
			}
			// Writes into array 96 take effect through syncRegisters.
			if (arr == 96) {
				syncRegisters(index, 1);
			}
		} catch (ArrayIndexOutOfBoundsException oob) {
			handleException(4, address);
		} catch (NullPointerException np) {
			handleException(4, address);
		}
	}

	/**
	 * Each word holds the opcode in bits 24 to 31 and operands A, B and C in the lower bytes, with
	 * the low 16 bits used as an index into array 0. Runs until the outermost return, a pending
	 * exception, a pc out of range, an unknown opcode or the cycle budget in register 8 runs out.
	 * Register 14 counts every instruction.
	 */
	private static final void runVm(int startAddress) {
		programCounter = startAddress;

		int[] codeRegister = intArrays[0];
		int i, v, addr, arr, offset;

		int instructionsLeft = systemRegisters[8];
		int opcode;

		while (true) {
			if (instructionsLeft <= 0) {
				log("MAX_CYCLES EXCEPTION");
				handleException(5, -1);
				return;
			}
			if (exceptionPending) {
				return;
			}

			instructionsLeft--;
			systemRegisters[14]++;

			if (programCounter < 0 || programCounter >= 10240) {
				handleException(10, -1);
				return;
			}

			opcode = codeMemory[programCounter];

			int op = opcode >>> 24;
			int regA = (opcode >> 16) & 0xff;
			int regB = (opcode >> 8) & 0xff;
			int regC = opcode & 0xff;
			int address = opcode & 0xffff;

			programCounter++;

			switch (op) {
			case 0x00:
				// read memory at r[A] into registers B..C
				addr = vmRegisters[regA];
				arr = addr >> 24;
				offset = addr & 0xffffff;

				// Reads from array 0x60 (the system registers) update the clock first when they
				// touch register 4.
				if (arr == 0x60) {
					refreshTimer(offset);
				}

				try {
					switch (arrayTypes[arr]) {
					case 1:
						for (i = regB; i <= regC; i++) {
							vmRegisters[i] = byteArrays[arr][i - regB + offset];
						}
						break;
					case 2:
						for (i = regB; i <= regC; i++) {
							vmRegisters[i] = shortArrays[arr][i - regB + offset];
						}
						break;
					case 4:
						for (i = regB; i <= regC; i++) {
							vmRegisters[i] = intArrays[arr][i - regB + offset];
						}
						break;
					}
				} catch (Exception ex) {
					handleException(3, addr);
					return;
				}
				break;
			case 0x01:
				// write registers B..C to memory at r[A]
				addr = vmRegisters[regA];

				for (v = regB; v <= regC; v++) {
					writeMemory(v - regB + addr, vmRegisters[v]);
				}
				break;
			case 0x02:
				// read registers B..C and advance r[A]
				addr = vmRegisters[regA];

				arr = addr >> 24;
				offset = addr & 0xffffff;

				if (arr == 0x60) {
					refreshTimer(offset);
				}

				try {
					switch (arrayTypes[arr]) {
					case 1:
						for (i = regB; i <= regC; i++) {
							vmRegisters[i] = byteArrays[arr][i - regB + offset];
						}
						break;
					case 2:
						for (i = regB; i <= regC; i++) {
							vmRegisters[i] = shortArrays[arr][i - regB + offset];
						}
						break;
					case 4:
						for (i = regB; i <= regC; i++) {
							vmRegisters[i] = intArrays[arr][i - regB + offset];
						}
						break;
					}
				} catch (Exception ex) {
					handleException(3, addr);
					return;
				}

				// Moves the pointer past the elements read, like a post-increment.
				vmRegisters[regA] += (regC - regB + 1);
				break;
			case 0x03:
				// write registers B..C and advance r[A]
				addr = vmRegisters[regA];

				for (v = regB; v <= regC; v++) {
					writeMemory(v - regB + addr, vmRegisters[v]);
				}

				vmRegisters[regA] += (regC - regB + 1);
				break;
			case 0x04:
				// Opcodes 4 to 0x0c combine register A with word "address" of array 0.
				vmRegisters[regA] = codeRegister[address];
				break;
			case 0x05:
				codeRegister[address] = vmRegisters[regA];
				break;
			case 0x06:
				vmRegisters[regA] += codeRegister[address];
				break;
			case 0x07:
				vmRegisters[regA] &= codeRegister[address];
				break;
			case 0x08:
				vmRegisters[regA] |= codeRegister[address];
				break;
			case 0x09:
				vmRegisters[regA] ^= codeRegister[address];
				break;
			case 0x0a:
				vmRegisters[regA] *= codeRegister[address];
				break;
			case 0x0b:
				try {
					vmRegisters[regA] /= codeRegister[address];
				} catch (Exception ex) {
					handleException(8, -1);
					return;
				}
				break;
			case 0x0c:
				// skip next instruction if equal
				if (vmRegisters[regA] == codeRegister[address]) {
					programCounter++;
				}
				break;
			case 0x0d:
				// branches, jumps and calls
				switch (regA) {
				case 0:
					if (vmRegisters[regB] < 0) {
						programCounter += regC;
					}
					break;
				case 1:
					if (vmRegisters[regB] < 0) {
						programCounter -= regC;
					}
					break;
				case 2:
					if (vmRegisters[regB] >= 0) {
						programCounter += regC;
					}
					break;
				case 3:
					if (vmRegisters[regB] >= 0) {
						programCounter -= regC;
					}
					break;
				case 4:
					if (vmRegisters[regB] == 0) {
						programCounter += regC;
					}
					break;
				case 5:
					if (vmRegisters[regB] == 0) {
						programCounter -= regC;
					}
					break;
				case 6:
					if (vmRegisters[regB] != 0) {
						programCounter += regC;
					}
					break;
				case 7:
					if (vmRegisters[regB] != 0) {
						programCounter -= regC;
					}
					break;
				case 8:
					switch (regB) {
					case 0:
						programCounter = vmRegisters[regC];
						break;
					case 1:
						if (checkStackBounds()) {
							callStack[callStackTop++] = programCounter;
							programCounter = vmRegisters[regC];
						}
						break;
					case 2:
						// return; leaving the outermost function ends execution
						if (callStackTop != 0) {
							callStackTop--;
							if (checkStackBounds()) {
								programCounter = callStack[callStackTop];
							}
						} else {
							return;
						}
						break;
					}
					break;
				case 9:
					programCounter += address;
					break;
				case 10:
					programCounter -= address;
					break;
				case 11:
					if (checkStackBounds()) {
						callStack[callStackTop++] = programCounter;
						programCounter += address;
					}
					break;
				case 12:
					if (checkStackBounds()) {
						callStack[callStackTop++] = programCounter;
						programCounter -= address;
					}
					break;
				case 0x0d:
					// Jumps to the address stored in array 0.
					programCounter = codeRegister[address];
					break;
				case 0x0e:
					// call through the callback table
					i = callbackTable[address];

					if ((i & 0x80000000) != 0) {
						dispatchCall(i);
						// After a native restart the memory may have been rebuilt, so execution
						// stops.
						if (i == 0x8000001F) {
							return;
						}
					} else {
						if (checkStackBounds()) {
							callStack[callStackTop++] = programCounter;
							programCounter = i;
						}
					}
					break;
				case 0x0f:
					if (checkStackBounds()) {
						callStack[callStackTop++] = programCounter;
						programCounter = codeRegister[address];
					}
					break;
				}
				break;
			case 0x0e:
				// stack and register-register operations
				switch (regA) {
				case 0:
					// push registers B..C
					if (callStackTop < 1024 - (regC - regB + 1)) {
						for (i = regB; i <= regC; i++) {
							callStack[callStackTop + i - regB] = vmRegisters[i];
						}
						callStackTop += regC - regB + 1;
						break;
					}
					handleException(6, -1);
					break;
				case 1:
					// pop registers B..C
					if ((callStackTop -= regC - regB + 1) >= 0) {
						for (i = regB; i <= regC; i++) {
							vmRegisters[i] = callStack[callStackTop + i - regB];
						}
						break;
					}
					handleException(7, -1);
					break;
				case 2:
					vmRegisters[regB] <<= regC;
					break;
				case 3:
					vmRegisters[regB] >>= regC;
					break;
				case 4:
					vmRegisters[regB] = vmRegisters[regC];
					break;
				case 5:
					vmRegisters[regB] += vmRegisters[regC];
					break;
				case 6:
					vmRegisters[regB] -= vmRegisters[regC];
					break;
				case 7:
					vmRegisters[regB] &= vmRegisters[regC];
					break;
				case 8:
					vmRegisters[regB] |= vmRegisters[regC];
					break;
				case 9:
					vmRegisters[regB] ^= vmRegisters[regC];
					break;
				case 10:
					vmRegisters[regB] <<= vmRegisters[regC];
					break;
				case 11:
					vmRegisters[regB] >>= vmRegisters[regC];
					break;
				case 12:
					vmRegisters[regB] *= vmRegisters[regC];
					break;
				case 13:
					vmRegisters[regB] /= vmRegisters[regC];
					break;
				case 14:
					vmRegisters[regB] %= vmRegisters[regC];
					break;
				case 15:
					// negate (B == 0) or sign
					if (regB == 0) {
						vmRegisters[regC] = -vmRegisters[regC];
					} else {
						if (vmRegisters[regC] < 0) {
							vmRegisters[regC] = -1;
						} else if (vmRegisters[regC] > 0) {
							vmRegisters[regC] = 1;
						}
					}
					break;
				}
				break;
			case 0x0f:
				switch (regA) {
				case 6: // clamp
					if (vmRegisters[regB] > vmRegisters[regC]) {
						vmRegisters[regB] = vmRegisters[regC];
					}
					if (vmRegisters[regB] < 0) {
						vmRegisters[regB] = 0;
					}
					break;
				case 7: // skip if equal
					if (vmRegisters[regB] == vmRegisters[regC]) {
						programCounter++;
					}
					break;
				}
				// Operand A up to 5 reads multi-element values at the address in register B; 4, 5
				// and 3 also advance register B by 4, 2 and 2 after taking the address.
				if (regA <= 5) {
					// multi-element reads from memory at r[B] into r[C]
					addr = vmRegisters[regB];
					arr = addr >> 24;
					offset = addr & 0xffffff;

					if (arr == 0x60) {
						refreshTimer(offset);
					}

					switch (regA) {
					case 0:
						break;
					case 4:
						vmRegisters[regB] += 4;
						// fall-through
					case 1:
						// 32 bit value from four elements
						switch (arrayTypes[arr]) {
						case 1:
							// Four elements combine big-endian with only the first keeping its
							// sign: bytes 12 34 56 78 give 0x12345678.
							vmRegisters[regC] = (byteArrays[arr][offset] << 24)
									| ((byteArrays[arr][offset + 1] & 0xff) << 16)
									| ((byteArrays[arr][offset + 2] & 0xff) << 8)
									| ((byteArrays[arr][offset + 3] & 0xff));
							break;
						case 2:
							vmRegisters[regC] = (shortArrays[arr][offset] << 24)
									| ((shortArrays[arr][offset + 1] & 0xff) << 16)
									| ((shortArrays[arr][offset + 2] & 0xff) << 8)
									| ((shortArrays[arr][offset + 3] & 0xff));
							break;
						case 4:
							vmRegisters[regC] = (intArrays[arr][offset] << 24)
									| ((intArrays[arr][offset + 1] & 0xff) << 16)
									| ((intArrays[arr][offset + 2] & 0xff) << 8)
									| ((intArrays[arr][offset + 3] & 0xff));
							break;
						}
						continue;
					case 5:
						vmRegisters[regB] += 2;
						// fall-through
					case 2:
						// two elements, the first shifted by 16
						switch (arrayTypes[arr]) {
						case 1:
							vmRegisters[regC] = (byteArrays[arr][offset] << 16)
									| (byteArrays[arr][offset + 1] & 0xff);
							break;
						case 2:
							vmRegisters[regC] = (shortArrays[arr][offset] << 16)
									| (shortArrays[arr][offset + 1] & 0xffff);
							break;
						case 4:
							vmRegisters[regC] = (intArrays[arr][offset] << 16)
									| (intArrays[arr][offset + 1] & 0xffff);
							break;
						}
						continue;
					case 3:
						vmRegisters[regB] += 2;
						break;
					default:
						continue;
					}
					// cases 0 and 3: two elements, the first shifted by 8
					switch (arrayTypes[arr]) {
					case 1:
						vmRegisters[regC] = (byteArrays[arr][offset] << 8)
								| (byteArrays[arr][offset + 1] & 0xff);
						break;
					case 2:
						vmRegisters[regC] = (shortArrays[arr][offset] << 8)
								| (shortArrays[arr][offset + 1] & 0xff);
						break;
					case 4:
						vmRegisters[regC] = (intArrays[arr][offset] << 8)
								| (intArrays[arr][offset + 1] & 0xff);
						break;
					}
				}
				break;
			case 0x10:
				// A = r[B] + code[pc + C]
				vmRegisters[regA] = vmRegisters[regB] + codeMemory[programCounter + regC];
				break;
			case 0x11:
				vmRegisters[regA] = vmRegisters[regB] & codeMemory[programCounter + regC];
				break;
			case 0x12:
				vmRegisters[regA] = vmRegisters[regB] | codeMemory[programCounter + regC];
				break;
			case 0x13:
				vmRegisters[regA] = vmRegisters[regB] ^ codeMemory[programCounter + regC];
				break;
			case 0x14:
				vmRegisters[regA] = vmRegisters[regB] * codeMemory[programCounter + regC];
				break;
			case 0x15:
				try {
					vmRegisters[regA] = vmRegisters[regB] / codeMemory[programCounter + regC];
				} catch (Exception ex) {
					handleException(8, -1);
					return;
				}
				break;
			case 0x16:
				// A = code[pc + B] - r[C]
				vmRegisters[regA] = codeMemory[programCounter + regB] - vmRegisters[regC];
				break;
			case 0x17:
				vmRegisters[regA] = vmRegisters[regB] % codeMemory[programCounter + regC];
				break;
			case 0x18:
				vmRegisters[regA] = vmRegisters[regB] + vmRegisters[regC];
				break;
			case 0x19:
				vmRegisters[regA] = vmRegisters[regB] & vmRegisters[regC];
				break;
			case 0x1a:
				vmRegisters[regA] = vmRegisters[regB] | vmRegisters[regC];
				break;
			case 0x1b:
				vmRegisters[regA] = vmRegisters[regB] ^ vmRegisters[regC];
				break;
			case 0x1c:
				vmRegisters[regA] = vmRegisters[regB] * vmRegisters[regC];
				break;
			case 0x1d:
				vmRegisters[regA] = vmRegisters[regB] / vmRegisters[regC];
				break;
			case 0x1e:
				vmRegisters[regA] = vmRegisters[regB] - vmRegisters[regC];
				break;
			case 0x1f:
				vmRegisters[regA] = vmRegisters[regB] % vmRegisters[regC];
				break;
			case 0x20:
				vmRegisters[regA] = vmRegisters[regB] << regC;
				break;
			case 0x21:
				vmRegisters[regA] = vmRegisters[regB] >> regC;
				break;
			case 0x22:
				// compare with code[pc + B], branch by C
				if (vmRegisters[regA] == codeMemory[programCounter + regB]) {
					programCounter += regC;
				}
				break;
			case 0x23:
				if (vmRegisters[regA] == codeMemory[programCounter + regB]) {
					programCounter -= regC;
				}
				break;
			case 0x24:
				if (vmRegisters[regA] != codeMemory[programCounter + regB]) {
					programCounter += regC;
				}
				break;
			case 0x25:
				if (vmRegisters[regA] != codeMemory[programCounter + regB]) {
					programCounter -= regC;
				}
				break;
			case 0x26:
				if ((vmRegisters[regA] & codeMemory[programCounter + regB]) != 0) {
					programCounter += regC;
				}
				break;
			case 0x27:
				if ((vmRegisters[regA] & codeMemory[programCounter + regB]) != 0) {
					programCounter -= regC;
				}
				break;
			case 0x28:
				if ((vmRegisters[regA] & codeMemory[programCounter + regB]) == 0) {
					programCounter += regC;
				}
				break;
			case 0x29:
				if ((vmRegisters[regA] & codeMemory[programCounter + regB]) == 0) {
					programCounter -= regC;
				}
				break;
			case 0x2a:
				if (vmRegisters[regA] < codeMemory[programCounter + regB]) {
					programCounter += regC;
				}
				break;
			case 0x2b:
				if (vmRegisters[regA] < codeMemory[programCounter + regB]) {
					programCounter -= regC;
				}
				break;
			case 0x2c:
				if (vmRegisters[regA] >= codeMemory[programCounter + regB]) {
					programCounter += regC;
				}
				break;
			case 0x2d:
				if (vmRegisters[regA] >= codeMemory[programCounter + regB]) {
					programCounter -= regC;
				}
				break;
			case 0x2e:
				if (vmRegisters[regA] <= codeMemory[programCounter + regB]) {
					programCounter += regC;
				}
				break;
			case 0x2f:
				if (vmRegisters[regA] <= codeMemory[programCounter + regB]) {
					programCounter -= regC;
				}
				break;
			case 0x30:
				if (vmRegisters[regA] > codeMemory[programCounter + regB]) {
					programCounter += regC;
				}
				break;
			case 0x31:
				if (vmRegisters[regA] > codeMemory[programCounter + regB]) {
					programCounter -= regC;
				}
				break;
			case 0x32:
				// compare with r[B], branch by C
				if (vmRegisters[regA] == vmRegisters[regB]) {
					programCounter += regC;
				}
				break;
			case 0x33:
				if (vmRegisters[regA] == vmRegisters[regB]) {
					programCounter -= regC;
				}
				break;
			case 0x34:
				if (vmRegisters[regA] != vmRegisters[regB]) {
					programCounter += regC;
				}
				break;
			case 0x35:
				if (vmRegisters[regA] != vmRegisters[regB]) {
					programCounter -= regC;
				}
				break;
			case 0x36:
				if ((vmRegisters[regA] & vmRegisters[regB]) != 0) {
					programCounter += regC;
				}
				break;
			case 0x37:
				if ((vmRegisters[regA] & vmRegisters[regB]) != 0) {
					programCounter -= regC;
				}
				break;
			case 0x38:
				if ((vmRegisters[regA] & vmRegisters[regB]) == 0) {
					programCounter += regC;
				}
				break;
			case 0x39:
				if ((vmRegisters[regA] & vmRegisters[regB]) == 0) {
					programCounter -= regC;
				}
				break;
			case 0x3a:
				if (vmRegisters[regA] < vmRegisters[regB]) {
					programCounter += regC;
				}
				break;
			case 0x3b:
				if (vmRegisters[regA] < vmRegisters[regB]) {
					programCounter -= regC;
				}
				break;
			case 0x3c:
				if (vmRegisters[regA] >= vmRegisters[regB]) {
					programCounter += regC;
				}
				break;
			case 0x3d:
				if (vmRegisters[regA] >= vmRegisters[regB]) {
					programCounter -= regC;
				}
				break;
			case 0x3e:
				if (vmRegisters[regA] <= vmRegisters[regB]) {
					programCounter += regC;
				}
				break;
			case 0x3f:
				if (vmRegisters[regA] <= vmRegisters[regB]) {
					programCounter -= regC;
				}
				break;
			case 0x40:
				if (vmRegisters[regA] > vmRegisters[regB]) {
					programCounter += regC;
				}
				break;
			case 0x41:
				if (vmRegisters[regA] > vmRegisters[regB]) {
					programCounter -= regC;
				}
				break;
			case 0x42:
				// r[C] = mem[r[A] + B]
				addr = vmRegisters[regA] + regB;
				arr = addr >> 24;
				offset = addr & 0xffffff;

				if (arr == 0x60) {
					refreshTimer(offset);
				}

				// Only an out-of-range index is caught here and becomes exception 3; writes go
				// through writeMemory and report exception 4.
				try {
					switch (arrayTypes[arr]) {
					case 1:
						vmRegisters[regC] = byteArrays[arr][offset];
						break;
					case 2:
						vmRegisters[regC] = shortArrays[arr][offset];
						break;
					case 4:
						vmRegisters[regC] = intArrays[arr][offset];
						break;
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					handleException(3, addr);
					return;
				}
				break;
			case 0x43:
				// mem[r[A] + B] = r[C]
				writeMemory(vmRegisters[regA] + regB, vmRegisters[regC]);
				break;
			case 0x44:
				// r[C] = mem[r[A] + r[B]]
				addr = vmRegisters[regA] + vmRegisters[regB];
				arr = addr >> 24;
				offset = addr & 0xffffff;

				if (arr == 0x60) {
					refreshTimer(offset);
				}

				try {
					switch (arrayTypes[arr]) {
					case 1:
						vmRegisters[regC] = byteArrays[arr][offset];
						break;
					case 2:
						vmRegisters[regC] = shortArrays[arr][offset];
						break;
					case 4:
						vmRegisters[regC] = intArrays[arr][offset];
						break;
					}
				} catch (ArrayIndexOutOfBoundsException ex) {
					handleException(3, addr);
					return;
				}
				break;
			case 0x45:
				// mem[r[A] + r[B]] = r[C]
				writeMemory(vmRegisters[regA] + vmRegisters[regB], vmRegisters[regC]);
				break;
			case 0x46:
				// r[A] = (r[A] * code[pc + B]) >> C
				vmRegisters[regA] = (vmRegisters[regA] * codeMemory[programCounter + regB]) >> regC;
				break;
			case 0x47:
				// r[A] = (r[A] * r[B]) >> C
				vmRegisters[regA] = (vmRegisters[regA] * vmRegisters[regB]) >> regC;
				break;
			case 0x48:
				vmRegisters[regA] = codeMemory[programCounter + regB] / vmRegisters[regC];
				break;
			case 0x49:
				vmRegisters[regA] = codeMemory[programCounter + regB] % vmRegisters[regC];
				break;
			case 0x4a:
				// if (r[A] <= 0) pc += C else r[A] -= code[pc + B]
				if (vmRegisters[regA] <= 0) {
					programCounter += regC;
				} else {
					vmRegisters[regA] -= codeMemory[programCounter + regB];
				}
				break;
			case 0x4b:
				if (vmRegisters[regA] <= 0) {
					programCounter -= regC;
				} else {
					vmRegisters[regA] -= codeMemory[programCounter + regB];
				}
				break;
			case 0x4c:
				// r[A] -= code[pc + B]; if r[A] > 0 then pc += C
				vmRegisters[regA] -= codeMemory[programCounter + regB];
				if (vmRegisters[regA] > 0) {
					programCounter += regC;
				}
				break;
			case 0x4d:
				vmRegisters[regA] -= codeMemory[programCounter + regB];
				if (vmRegisters[regA] > 0) {
					programCounter -= regC;
				}
				break;
			case 0x4e:
				// swap r[B] and r[C]
				i = vmRegisters[regB];
				vmRegisters[regB] = vmRegisters[regC];
				vmRegisters[regC] = i;
				break;
			case 0x4f:
				// A += r[B] * r[C]
				vmRegisters[regA] += vmRegisters[regB] * vmRegisters[regC];
				break;
			case 0x50:
				// A += r[B] * code[pc + C]
				vmRegisters[regA] += vmRegisters[regB] * codeMemory[programCounter + regC];
				break;
			case 0x51:
				// r[A .. B] = code[pc + C ...]
				for (i = regA; i <= regB; i++, regC++) {
					vmRegisters[i] = codeMemory[programCounter + regC];
				}
				break;
			case 0x52:
				// clamp r[A] to code[pc + B] .. code[pc + C]
				if (vmRegisters[regA] < codeMemory[programCounter + regB]) {
					vmRegisters[regA] = codeMemory[programCounter + regB];
				} else if (vmRegisters[regA] > codeMemory[programCounter + regC]) {
					vmRegisters[regA] = codeMemory[programCounter + regC];
				}
				break;
			default:
				handleException(2, -1);
				return;
			}
		}
	}

	/**
	 * Returns false after raising exception 6 at 1024 or more entries, or 7 below zero.
	 */
	private static boolean checkStackBounds() {
		if (callStackTop >= 1024) {
			handleException(6, -1);
			return false;
		} else if (callStackTop < 0) {
			handleException(7, -1);
			return false;
		}
		return true;
	}

	/**
	 * If the wall clock went backwards, the timer is rebased on the last register value, so
	 * register 4 keeps counting from there instead of jumping back.
	 */
	private static final void updateTimer() {
		long realTime = System.currentTimeMillis();

		if (realTime < lastClockTime) {
			timerBase = systemRegisters[4];
			lastTickTime = System.currentTimeMillis();
		}
		lastClockTime = realTime;
		systemRegisters[4] = timerBase + (int) (System.currentTimeMillis() - lastTickTime);
	}

	private static final void refreshTimer(int index) {
		if (index == 4) {
			updateTimer();
		}
	}

	/**
	 * Applies side effects for each written register index; index 3 also opens the record store.
	 */
	private static final void syncRegisters(int address, int numEntries) {
		for (int i = address; i < address + numEntries; i++) {
			if (i == 4) {
				// time register written: rebase the clock
				timerBase = systemRegisters[4];
				lastTickTime = System.currentTimeMillis();

				updateTimer();
			} else if (i >= 10 && i <= 13) {
				clipLeft = systemRegisters[10];
				clipTop = systemRegisters[11];
				clipRight = systemRegisters[12];
				clipBottom = systemRegisters[13];
			} else if (i == 6) {
				// server IP address
				int val = systemRegisters[6];
				// Each byte of register 6, high byte first, becomes one decimal part of the host.
				serverHost = "" + (val >>> 24) + "." + ((val >> 16) & 0xff) + "." + ((val >> 8) & 0xff) + "."
						+ (val & 0xff);
			} else if (i == 7) {
				serverPort = String.valueOf(systemRegisters[7]);
			} else if (i == 15) {
				if (systemRegisters[15] == 4) {
					quitRequested = true;
				}
			} else {
				int timerSlot = i - 39;
				// Writes to registers 39 to 47 raise maxTimerSlot to the highest slot written.
				if (timerSlot >= 0 && timerSlot <= 8 && timerSlot > maxTimerSlot) {
					maxTimerSlot = timerSlot;
				}
			}

			if (i == 3) {
				// registers 0..3 name the record store
				scratchText = new StringBuffer();
				// Registers 0 to 3 are written in base 36, each followed by '.': values 1, 35, 36,
				// 0 give "1.z.10.0.".
				for (int j = 0; j < 4; j++) {
					scratchText.append(Integer.toString(systemRegisters[j], 36)).append('.');
				}
				RecordCache.open(scratchText.toString());
			}
		}
	}

	/**
	 * After setup, each pass of the loop handles connection changes, then pointer, timer, key and
	 * message events, the frame handler, drawing, text input, outgoing changes, incoming packets,
	 * pings and resource snapshots, then sleeps to keep a 25 ms frame. Any Throwable becomes
	 * exception 12, falling back to a full restart.
	 */
	public final void run() {
		long startTime;

		if ((persistentFlags = RecordCache.loadResource("__flags", null)) == null) {
			persistentFlags = new byte[4];
			persistentFlags[3] = persistentFlags[2] = persistentFlags[1] = persistentFlags[0] = 0;
		}

		// Byte 0 of "__flags" records the transport that last worked: 2 turns HTTP off, 1 turns
		// TCP off.
		if (persistentFlags[0] == 2) {
			ServerConnection.httpEnabled = false;
			log("Using TCP because of earlier success.");
		} else if (persistentFlags[0] == 1) {
			ServerConnection.tcpEnabled = false;
			log("Using HTTP because of earlier success.");
		}
		int lastTimerTime = 0;

		try {
			Thread.sleep(200);

			lastActivityTime = System.currentTimeMillis();

			Display display = Display.getDisplay(midlet);

			if (serverHost == null) {
				serverUrlBox = new TextBox("Enter server URL", "", 40, TextField.NON_PREDICTIVE);

				display.setCurrent(serverUrlBox);

				String urlString = null;
				byte[] recentServer = RecordCache.loadResource("__serverName", null);
				if (recentServer != null) {
					urlString = decodeString(recentServer);
				}
				if (urlString != null) {
					serverUrlBox.setString(urlString);
				}

				connectCommand = new Command("Connect", Command.OK, 1);
				quitCommand = new Command("Quit", Command.CANCEL, 2);
				serverUrlBox.addCommand(connectCommand);
				serverUrlBox.addCommand(quitCommand);
				serverUrlBox.setCommandListener(instance);

				while (serverUrlBox != null) {
					Thread.sleep(50);
				}

				boolean foundHttp = false;

				serverPort = "8889";
				if (serverHost.toLowerCase().startsWith("http://")) {
					serverHost = serverHost.substring(7);
					foundHttp = true;
					serverPort = "80";
					ServerConnection.httpEnabled = true;
				} else if (serverHost.startsWith("tcp://")) {
					serverHost = serverHost.substring(6);
					ServerConnection.tcpEnabled = true;
				}
				int pos;
				if ((pos = serverHost.lastIndexOf(':')) >= 0) {
					serverPort = serverHost.substring(pos + 1);
					serverHost = serverHost.substring(0, pos);
				}

				if (foundHttp) {
					httpPort = serverPort;
					serverPort = null;
				}
				serverAddress = serverHost;
			}

			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, screenWidth, screenHeight);

			loadSplashImages();

			// 0xffff resets every memory area before anything connects, and register 15 = 1 starts
			// connecting.
			resetMemory(0xffff);

			systemRegisters[15] = 1;
			sessionReset = true;
		} catch (Exception ex) {
			logException("Exception in " + "Main run()", ex);
		}

		lastTimerTime = systemRegisters[4];
		try {
			while (!quitRequested) {
				startTime = System.currentTimeMillis();
				if (exceptionPending) {
					// Register 23 holds the current exception code; once the VM clears it,
					// function calls are accepted again.
					if (systemRegisters[23] == 0) {
						exceptionPending = false;
					}
				}

				// refresh the connection.
				if (systemRegisters[15] == 3) {
					// Mode 125 rebuilds arrays, code, resources, callbacks and VM registers and
					// marks the session for a new handshake.
					restart(125);
					systemRegisters[15] = 2;
				}

				// active connection: run netstate handler
				if (ServerConnection.state == ServerConnection.STATE_CONNECTED) {
					if (systemRegisters[15] != 2) {
						log("connection reestablished");
						systemRegisters[15] = 2;
						// Handler 10 gets 2 on connect; when it is still the default, the whole VM
						// is reset instead.
						vmRegisters[0] = 10;
						vmRegisters[1] = 2;
						if (callHandler(10)) {
							log("default reset");
							restart(0xffff);
						} else {
							log("netstate handler reset");
						}
						sessionReset = true;

						// Records which transport succeeded so the next start tries only that one.
						if (ServerConnection.lastState == ServerConnection.STATE_TRYING_HTTP) {
							persistentFlags[0] = 1;
						} else if (ServerConnection.lastState == ServerConnection.STATE_TRYING_TCP) {
							persistentFlags[0] = 2;
						}
						RecordCache.store("__flags", null, 4, 65536, persistentFlags);
					}
				}
				// disconnect: notify the VM
				else if (ServerConnection.state == 4 && systemRegisters[15] != 0) {
					systemRegisters[15] = 1;
					vmRegisters[0] = 10;
					vmRegisters[1] = 1;
					callHandler(10);

					if (callbackTable[10] == Integer.MIN_VALUE) {
						restart(0xffff);
						loadSplashImages();
					}
				}

				// A handshake is sent once per reset, after the screen size is checked again.
				if (systemRegisters[15] == 2 && sessionReset) {
					lastActivityTime = System.currentTimeMillis();

					updateScreenSize();
					ServerConnection.sendHandshake();

					statusLines[0] = "Starting application..";
					statusLines[1] = "";
					sessionReset = false;
				}
				if (systemRegisters[15] == 1) {
					if (showingSplash) {
						drawConnectScreen();
					}
					if (connection == null) {
						connection = new ServerConnection(serverHost, serverPort, httpPort);
						lastActivityTime = System.currentTimeMillis();
					}
					lastReplyTime = 0;
				}

				// show connection progress
				if (lastConnectionState != ServerConnection.state) {
					lastConnectionState = ServerConnection.state;

					statusLines[0] = "Connecting to " + serverAddress;
					switch (ServerConnection.state) {
					// The capitalised text marks a transport remembered from an earlier success.
					case ServerConnection.STATE_TRYING_TCP:
						if (persistentFlags[0] == 2) {
							statusLines[1] = "Using TCP";
						} else {
							statusLines[1] = "Using tcp";
						}
						break;
					case ServerConnection.STATE_TRYING_HTTP:
						if (persistentFlags[0] == 1) {
							statusLines[1] = "Using HTTP";
						} else {
							statusLines[1] = "Using http";
						}
						break;
					case ServerConnection.STATE_CONNECTED:
						statusLines[1] = "Connection successful";
						break;
					case ServerConnection.STATE_FAILED:
						statusLines[1] = "Connection failed!";
						break;
					case ServerConnection.STATE_NOT_ALLOWED:
						statusLines[1] = "Connection not allowed!";
						break;
					case ServerConnection.STATE_NOT_FOUND:
						statusLines[1] = "Connection not found!";
						break;
					case ServerConnection.STATE_OPEN:
						statusLines[1] = "Connection open";
						break;
					case ServerConnection.STATE_RETRYING:
						statusLines[1] = "Retrying...";
						break;
					default:
						break;
					}

					statusLines[2] = "";
				}

				// disconnected: reconnect
				if (ServerConnection.instance == null) {
					log("Time to connect");
					systemRegisters[15] = 1;
					connection = null;
				}

				// handle finish()
				if (finishRequested) {
					while (!quitRequested) {
						drawConnectScreen();
						Thread.sleep(50);
					}
					break;
				}

				refreshTimer(4);

				// Registers 20 and 21 hold the pointer position and 22 whether it is down; handler
				// 2 gets 1 for press and 0 for release, and dragging only updates the registers.
				if (pointerPressedFlag) {
					systemRegisters[20] = pointerX;
					systemRegisters[21] = pointerY;

					vmRegisters[0] = 2;
					vmRegisters[1] = pointerX;
					vmRegisters[2] = pointerY;
					vmRegisters[3] = 1;
					callHandler(2);

					pointerPressedFlag = false;
					systemRegisters[22] = 1;
				}
				if (pointerReleasedFlag) {
					systemRegisters[20] = pointerX;
					systemRegisters[21] = pointerY;

					vmRegisters[0] = 2;
					vmRegisters[1] = pointerX;
					vmRegisters[2] = pointerY;
					vmRegisters[3] = 0;
					callHandler(2);

					pointerReleasedFlag = false;
					systemRegisters[22] = 0;
				}
				if (pointerDraggedFlag) {
					systemRegisters[20] = pointerX;
					systemRegisters[21] = pointerY;
					pointerDraggedFlag = false;
				}

				// timer callback
				while (systemRegisters[4] >= systemRegisters[5]
						&& lastTimerTime <= systemRegisters[5]
						&& systemRegisters[5] > 0) {
					int dueTime = systemRegisters[5];

					vmRegisters[0] = 5;
					callHandler(5);

					// stop unless the handler moved the timer forward
					if (dueTime >= systemRegisters[5]) {
						break;
					}
				}

				lastTimerTime = systemRegisters[4];

				int keyStates = instance.getKeyStates();
				int vmKeyStates = 0;
				// Register 19 gets right 1, left 2, up 4, down 8 and fire 0x10.
				if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
					vmKeyStates = 4;
				}
				if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
					vmKeyStates |= 8;
				}
				if ((keyStates & GameCanvas.LEFT_PRESSED) != 0) {
					vmKeyStates |= 2;
				}
				if ((keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
					vmKeyStates |= 1;
				}
				if ((keyStates & GameCanvas.FIRE_PRESSED) != 0) {
					vmKeyStates |= 0x10;
				}
				systemRegisters[19] = vmKeyStates;

				processKeyQueue();
				applyPendingMessage();

				// frame callback
				vmRegisters[0] = 0;
				vmRegisters[1] = 0;
				frameCounter++;
				callHandler(0);

				long now = System.currentTimeMillis();
				// Measures the time since the last processed packet.
				int timeSinceLastActivity = (int) (now - lastActivityTime);
				// bad connection / "activity"
				if (showingSplash) {
					drawConnectScreen();
				} else {
					if (timeSinceLastActivity > 8000 && ServerConnection.state == ServerConnection.STATE_CONNECTED) {
						if (badConnectionImage == null) {
							try {
								badConnectionImage = Image.createImage("/badcon.png");
							} catch (IOException ex) {
								logException("Exception in " + "Main.drawBadConnection()", ex);
							}
						}
						currentGraphics.setClip(0, 0, screenWidth, screenHeight);
						currentGraphics.drawImage(badConnectionImage, (screenWidth - 118) / 2, 3,
								0);

						// After 60 seconds of silence the link is closed and the ping state reset,
						// so the next frame reconnects.
						if (timeSinceLastActivity > 60000) {
							log("ping timeout!! dt: " + timeSinceLastActivity);
							ServerConnection.state = ServerConnection.STATE_RECONNECT;
							systemRegisters[18] = 0;
							ServerConnection.sequence = 0;
							lastReplyTime = 0;
							lastActivityTime = now;
							ServerConnection.close();
							ServerConnection.instance = null;
						}
					}
					flushGraphics();
				}

				// Blocks the VM thread until commandAction closes the input box and calls notify.
				if (inputPending) {
					if (!inputConfirmed) {
						synchronized (this) {
							// checked again under the lock, so that input confirmed since is not waited for
							if (inputPending && !inputConfirmed) {
								this.wait();
							}
						}
					}
				}

				confirmTextInput();
				if (systemRegisters[15] == 2 && !sessionReset) {
					ServerConnection.sendChanges();
				}
				processPackets();

				if (System.currentTimeMillis() > nextPingTime) {
					if (systemRegisters[15] == 2 && !sessionReset && !exceptionPending) {
						ServerConnection.sendPing();
					}
					nextPingTime = System.currentTimeMillis() + 1000;
				}
				refreshResourceData();

				// Sleeps the rest of a 25 ms frame: 10 ms of work sleeps 15, and an overrun still
				// sleeps 1 ms.
				long delay = startTime + 25 - System.currentTimeMillis();
				Thread.sleep(delay > 0 ? delay : 1);

				if (pendingException >= 0) {
					handleException(pendingException, -1);
					pendingException = -1;
				}

				// The reset requested from the debug menu runs here, between frames.
				if (resetRequested) {
					resetRequested = false;
					try {
						restart(0xffff);
					} catch (Exception ex) {
						try {
							handleException(12, -1);
						} catch (Exception ex2) {
							throw new RuntimeException();
						}
					}
				}
			}
		} catch (Throwable e) {
			System.gc();
			try {
				handleException(12, -1);
			} catch (Exception ex) {
				try {
					restart(0xffff);
				} catch (Exception ex2) {
					throw new RuntimeException("Total failure");
				}
			}
		}
		// Reached after quitRequested ends the loop or after the Throwable handling.
		midlet.notifyDestroyed();
	}

	/**
	 * Runs resetMemory with the same flag bits; bit 0x10000 also quits, bit 1 starts a new session
	 * handshake, and bit 2 clears the screen. Encryption always returns to none and the packet
	 * sequence to 0.
	 */
	private static final void restart(int mode) {
		exceptionPending = false;
		systemRegisters[23] = 0;
		if ((mode & 0x10000) != 0) {
			systemRegisters[15] = 4;
			quitRequested = true;
		}

		finishRequested = false;

		resetMemory(mode);
		encryptionMode = 0;
		System.gc();

		ServerConnection.sequence = 0;

		if ((mode & 1) != 0) {
			sessionReset = true;
		}
		if ((mode & 2) != 0) {
			currentGraphics.setClip(0, 0, screenWidth, screenHeight);
			currentGraphics.setColor(0);
			currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
		}
		try {
			Thread.sleep(200);
		} catch (InterruptedException ex) {
			// The interruption is thrown on without being declared.
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Each packet starts with a command byte, a subcommand byte and a 16-bit total length that
	 * includes these 4 bytes, so a length of 12 carries 8 payload bytes. Processing stops after 60
	 * ms and leaves the rest of the queue for the next frame.
	 */
	protected static final void processPackets() {
		try {
			long start = System.currentTimeMillis();

			while (incomingPackets.size() > 0) {
				byte[] packet = (byte[]) incomingPackets.elementAt(0);
				incomingPackets.removeElementAt(0);
				InputStream bsr = new ByteArrayInputStream(packet);
				DataInputStream dsr = new DataInputStream(bsr);

				int command = dsr.read(), subCommand = dsr.read();

				int len = dsr.readShort(); // total length including the 4 byte header

				if (len > 4) {
					commandPayload = new byte[len - 4];
					bsr.read(commandPayload);
				} else {
					commandPayload = new byte[0]; // empty, no data exists
				}

				// In mode 1, command 9 wraps a whole encrypted packet, which is decrypted and
				// parsed again with the same header layout.
				if (command == 9 && encryptionMode == 1) {
					// encrypted packet wrapping another packet
					byte[] encPayload = new byte[commandPayload.length];
					StreamCipher.decrypt(commandPayload, 0, encPayload, 0, commandPayload.length);

					commandStream = new ByteArrayInputStream(encPayload);
					dsr = commandReader = new DataInputStream(commandStream);

					command = dsr.read();
					subCommand = commandReader.read();

					len = commandReader.readShort();
					if (len > 4) {
						commandPayload = new byte[len - 4];
						dsr.read(commandPayload);
					} else {
						commandPayload = new byte[0]; // empty, no data exists
					}
				}

				executeCommand(command, subCommand);
				lastActivityTime = System.currentTimeMillis();
				if (lastActivityTime - start > 60) {
					break;
				}
			}
		} catch (IOException ex) {
			throw sneakyThrow(ex);
		}
	}

	/**
	 * Copies the current contents of every registered memory range into its snapshot, widening
	 * bytes and shorts to ints.
	 */
	protected static final void refreshResourceData() {
		for (int i = 0; i < resourceIds.length; i++) {
			int resourceId;

			if (resourceIds[i] >= 0) {
				resourceId = resourceIds[i];
				int len = resourceLengths[i];
				int arr = resourceId >> 24;
				int index = resourceId & 0xffffff;
				switch (arrayTypes[arr]) {
				case 1:
					for (int j = 0; j < len; j++) {
						resourceData[i][j] = byteArrays[arr][index + j];
					}
					break;
				case 2:
					for (int j = 0; j < len; j++) {
						resourceData[i][j] = shortArrays[arr][index + j];
					}
					break;
				case 4:
					System.arraycopy(intArrays[arr], index, resourceData[i], 0, len);
					break;
				}
			}
		}
	}

	/**
	 * Returns the width drawn, or 0 for an empty slot. An evicted image is decoded again first.
	 * The whole image is drawn shifted so that only the chosen tile shows through the clip: a tile
	 * at (32, 0) drawn at x = 10 puts the image at x = -22.
	 */
	private static final int drawImageSlot(int slot, int frame, int x, int y) {
		if (showingSplash) {
			unloadSplashImages();
		}

		if (systemRegisters[27] > 0) {
			x /= systemRegisters[27];
		}
		if (systemRegisters[28] > 0) {
			y /= systemRegisters[28];
		}

		ImageSlot s = imageSlots[slot];
		if (s == null) {
			return 0;
		}
		if (s.image == null && s.sourceData != null) {
			byte[] data;
			if ((data = RecordCache.loadResource(null, s.sourceData)) == null) {
				throw new RuntimeException("Could not load image resource");
			}
			boolean success = false;
			while (!success) {
				try {
					s.image = Image.createImage(data, 0, data.length);
					success = true;
				} catch (OutOfMemoryError oome) {
					if (!freeImageMemory()) {
						throw new RuntimeException("Out of Memory");
					}
				}
			}

			if (s.tileWidths == null) {
				setImageTiles(slot, s.image.getWidth(), s.image.getHeight(), 1, 0);
			}
		}
		if (s.tileCount >= 0) {
			// A frame outside the tile range is thrown as an exception, which nativeCall reports
			// as exception 9.
			if (frame < 0 || frame >= s.tileCount) {
				throw sneakyThrow(new Exception());
			}
			setClipRect(x, y, s.tileWidths[frame], s.tileHeight);

			currentGraphics.drawImage(imageSlots[slot].image, x - s.tileX[frame], y - s.tileY[frame],
					0);
			imageSlots[slot].lastUsed = frameCounter;
			return s.tileWidths[frame];
		} else {
			setClipRect(0, 0, currentWidth, currentHeight);
			currentGraphics.drawImage(imageSlots[slot].image, x, y, 0);
			imageSlots[slot].lastUsed = frameCounter;
			return imageSlots[slot].image.getWidth();
		}
	}

	/**
	 * On failure the splash flags stay false, so the run loop skips the connect screen.
	 */
	private static final void loadSplashImages() {
		try {
			connectAnimation = Image.createImage("/connectanim.png");
			logoImage = Image.createImage("/swimmerlogo.png");

			splashActive = true;
			showingSplash = true;
		} catch (Exception ex) {
			logException("Main.initConnectAnim() failed", ex);
		}
	}

	/**
	 * Clears the screen once, then switches full-screen mode off and on so the canvas size is
	 * updated, and resets the clip registers to the whole screen.
	 */
	private static final void unloadSplashImages() {
		showingSplash = false;
		connectAnimation = null;
		logoImage = null;

		currentGraphics.setColor(0);
		currentGraphics.setClip(0, 0, screenWidth, screenHeight);
		currentGraphics.fillRect(0, 0, screenWidth, screenHeight);
		instance.flushGraphics();
		instance.setFullScreenMode(false);
		instance.setFullScreenMode(true);
		// a change of screen mode may give the canvas a new buffer
		currentGraphics = screenGraphics = instance.getGraphics();

		systemRegisters[10] = 0;
		systemRegisters[11] = 0;
		systemRegisters[12] = screenWidth;
		systemRegisters[13] = screenHeight;
		syncRegisters(10, 1);
	}

	/**
	 * Handles one queued entry per frame, one handler 1 call per pair, with register 1 the mapped
	 * key (7 when unmapped) and register 2 1 for press or 0 for release.
	 */
	private static final void processKeyQueue() {
		if (keyEvents.size() == 0) {
			return;
		}

		byte event[] = (byte[]) keyEvents.elementAt(0);
		keyEvents.removeElementAt(0);
		int offset = 0;
		int count = event.length >> 1;
		boolean pressed;
		int keyIndex;

		for (int i = 0; i < count; i++) {
			vmRegisters[0] = 1;

			keyIndex = (event[offset++] & 0xff);

			pressed = event[offset++] != 0;

			if (keyCodeMap[keyIndex] >= 0) {
				vmRegisters[1] = keyCodeMap[keyIndex];
			} else {
				vmRegisters[1] = 7;
			}

			vmRegisters[2] = (pressed ? 1 : 0);

			callHandler(1);
		}
	}

	public final void pointerPressed(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerPressedFlag = true;
		// On the finish screen any touch ends the application.
		if (finishRequested) {
			quitRequested = true;
		}
	}

	public final void pointerReleased(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerReleasedFlag = true;
	}

	public final void pointerDragged(int x, int y) {
		pointerX = x;
		pointerY = y;
		pointerDraggedFlag = true;
	}

	/**
	 * Fills the map for key codes -125 to 127 at index code + 128: game actions give 1 to 5, named
	 * keys give 65537 for backspace, 32 for space, 65536 for enter, 6 for SOFT1 and 7 for SOFT2,
	 * and any other name its first lowercase char. Codes rejected by the platform are skipped, and
	 * the digit, '#' and '*' keys are set last so their characters win.
	 */
	private final void initKeyMap() {
		keyCodeMap = new int[256];
		keyEvents = new Vector();

		for (int i = 0; i < 256; i++) {
			keyCodeMap[i] = -1;
		}

		for (int i = -125; i < 128; i++) {
			try {
				switch (getGameAction(i)) {
				case Canvas.UP:
					keyCodeMap[i + 128] = 3;
					break;
				case Canvas.LEFT:
					keyCodeMap[i + 128] = 2;
					break;
				case Canvas.RIGHT:
					keyCodeMap[i + 128] = 1;
					break;
				case Canvas.DOWN:
					keyCodeMap[i + 128] = 4;
					break;
				case Canvas.FIRE:
					keyCodeMap[i + 128] = 5;
					break;
				default:
					String keyName = getKeyName(i);
					if (keyName.compareTo("BACK_SPACE") == 0) {
						keyCodeMap[i + 128] = 65537;
					} else if (keyName.compareTo("SPACE") == 0) {
						keyCodeMap[i + 128] = 32;
					} else if (keyName.compareTo("ENTER") == 0) {
						keyCodeMap[i + 128] = 65536;
					} else if (keyName.startsWith("SOFT")) {
						keyCodeMap[i + 128] = 6 + keyName.charAt(4) - '1';
					} else {
						keyCodeMap[i + 128] = keyName.toLowerCase().charAt(0);
					}
				}
			} catch (Exception ex) {
			}
		}

		// digit, '#' and '*' keys
		keyCodeMap[Canvas.KEY_NUM0 + 128] = '0';
		keyCodeMap[Canvas.KEY_NUM1 + 128] = '1';
		keyCodeMap[Canvas.KEY_NUM2 + 128] = '2';
		keyCodeMap[Canvas.KEY_NUM3 + 128] = '3';
		keyCodeMap[Canvas.KEY_NUM4 + 128] = '4';
		keyCodeMap[Canvas.KEY_NUM5 + 128] = '5';
		keyCodeMap[Canvas.KEY_NUM6 + 128] = '6';
		keyCodeMap[Canvas.KEY_NUM7 + 128] = '7';
		keyCodeMap[Canvas.KEY_NUM8 + 128] = '8';
		keyCodeMap[Canvas.KEY_NUM9 + 128] = '9';
		keyCodeMap[Canvas.KEY_POUND + 128] = '#';
		keyCodeMap[Canvas.KEY_STAR + 128] = '*';

	}

	public final void keyPressed(int key) {
		// With debug on, '#' opens the debug menu; the key is still queued for the VM.
		if (debugEnabled && key == '#') {
			debugMenu = new List(
					"Debug Menu",
					Choice.IMPLICIT,
					new String[] {"Show Log", "Reconnect", "Reset",
							"Clear Recordstore", "Cause Exception",
							"Dump Info" }, null);
			Display.getDisplay(midlet).setCurrent(debugMenu);

			Command selectCommand = new Command("Select", Command.ITEM, 1);
			debugMenu.setSelectCommand(selectCommand);
			debugMenu.setCommandListener(instance);
		}

		// Stored in one byte and read back with & 0xff, so codes -128 to 127 fit.
		key += 128;
		keyEvents.addElement(new byte[] {(byte) key, 1 });
		if (finishRequested) {
			quitRequested = true;
		}
	}

	public final void keyReleased(int key) {
		key += 128;
		keyEvents.addElement(new byte[] {(byte) key, 0 });
	}

	/**
	 * Raises exception code 11.
	 */
	public static final void signalException() {
		handleException(11, -1);
	}

	/**
	 * Stores the code in register 23, the pc in 26, and the reason in 24, or in 25 for codes 3 and
	 * 4, then runs handler 8. A native handler 8 runs only while connected; VM code runs on an
	 * emptied call stack that is saved and put back afterwards. A second exception while register
	 * 23 is set, or one during the handler, resets everything.
	 */
	private static void handleException(int exCode, int reason) {
		exceptionPending = true;
		int pc = programCounter - 1;
		log("Exception " + exCode + "/" + reason + " in PC=0x" + Integer.toHexString(pc));
		if (debugEnabled) {
			showLogForm();
		}
		if (systemRegisters[23] != 0) {
			log("MULTIPLE EXCEPTIONS!");
			restart(0xffff);
			return;
		}
		// memory access exceptions report the address separately
		if (exCode != 3 && exCode != 4) {
			systemRegisters[24] = reason;
			systemRegisters[25] = 0;
		} else {
			systemRegisters[24] = 0;
			systemRegisters[25] = reason;
		}
		systemRegisters[26] = pc;
		systemRegisters[23] = exCode;
		try {
			exceptionPending = false;
			if ((callbackTable[8] & 0x80000000) != 0) {
				vmRegisters[0] = 8;
				vmRegisters[1] = systemRegisters[23];
				vmRegisters[2] = systemRegisters[26];
				vmRegisters[3] = systemRegisters[24];
				if (systemRegisters[15] == 2 && !sessionReset) {
					nativeCall(callbackTable[8]);
				}
			} else {
				// run the VM exception handler on a fresh stack
				int[] savedStack = new int[1024];
				System.arraycopy(callStack, 0, savedStack, 0, 1024);
				int savedStackTop = callStackTop;
				int savedPc = programCounter;
				callStackTop = 0;
				runVm(callbackTable[8]);
				callStackTop = savedStackTop;
				programCounter = savedPc;
				System.arraycopy(savedStack, 0, callStack, 0, 1024);
			}
		} catch (Exception ex) {
			exceptionPending = true;
			log("Exception during exception");
			restart(0xffff);
			return;
		}
		// The exception stays pending until the VM clears register 23.
		exceptionPending = systemRegisters[23] != 0;
	}

	/**
	 * Only grows the stored size, so a smaller reported size keeps the larger one; the drawing
	 * target size follows.
	 */
	private static void updateScreenSize() {
		int width = instance.getWidth();
		int height = instance.getHeight();
		if (width > screenWidth) {
			screenWidth = width;
		}
		if (height > screenHeight) {
			screenHeight = height;
		}
		log("Screen is " + screenWidth + "x" + screenHeight);
		currentWidth = screenWidth;
		currentHeight = screenHeight;
	}

	/**
	 * Packs the bytes after the length byte big-endian into registers 1 onward: "ABCDE" gives
	 * register 1 = 0x41424344 and register 2 = 0x45000000. Handler 9 then runs once.
	 */
	private static final void applyPendingMessage() {
		if (pendingMessage != null) {
			// pack the message bytes big-endian into registers 1..n
			int reg = 1;
			int pos = 1;
			int shift = 32;
			int word = 0;
			while (pos < pendingMessage.length) {
				shift -= 8;
				word |= (pendingMessage[pos++] & 0xff) << shift;
				vmRegisters[reg] = word;
				if (shift == 0) {
					shift = 32;
					reg++;
					word = 0;
				}
			}
			vmRegisters[0] = 9;
			callHandler(9);
			pendingMessage = null;
		}
	}

	/**
	 * Keeps only the last 12 characters, so at most three registers get filled.
	 */
	public final void notifyIncomingMessage(MessageConnection messageConnection) {
		try {
			Message message;
			if ((message = messageConnection.receive()) != null && message instanceof TextMessage) {
				String payloadText;
				if ((payloadText = ((TextMessage) message).getPayloadText()).length() > 12) {
					payloadText = payloadText.substring(payloadText.length() - 12);
				}
				pendingMessage = encodeString(payloadText);
			}
		} catch (Exception ex) {
			logException("Main.notifyIncomingMessage() failed", ex);
		}
	}

	/**
	 * Leaves the connect screen showing without its animation until a key or pointer press ends
	 * the run loop.
	 */
	protected static final void finish() {
		splashActive = false;
		finishRequested = true;
	}

	/**
	 * Logs the message, the exception class and its message, then prints the stack trace, but only
	 * while debug output is on.
	 */
	private static void logException(String text, Throwable ex) {
		if (debugEnabled) {
			if (text != null) {
				log(text);
			}
			String message;
			if ((message = ex.getMessage()) == null) {
				message = "<NULL>";
			}
			log("excpcls:" + ex.getClass().getName() + " msg:" + message);
			ex.printStackTrace();
		}
	}

	/**
	 * Writes to both the on-screen log and System.err.
	 */
	public static final void log(String text) {
		if (debugEnabled) {
			appendLog("\n");
			appendLog(text);
			System.err.println(text);
		}
	}

	public static final void printDebug(String text) {
		if (debugEnabled) {
			System.err.println(text);
		}
	}

	// newest entries first, limited to 3000 characters
	private static void appendLog(String text) {
		// New text goes to the front, so trimming to 3000 characters drops the oldest entries.
		logBuffer.insert(0, text);
		if (logBuffer.length() > 3000) {
			logBuffer.setLength(3000);
		}
	}

	/**
	 * Builds the form on first use and refreshes its text from the buffer every time it is shown.
	 */
	private static void showLogForm() {
		if (logForm == null) {
			logForm = new Form("Log");
			logItem = new StringItem("Log:", "");
			logForm.append(logItem);
			logForm.addCommand(new Command("Back", Command.BACK, 1));
			logForm.addCommand(new Command("Clear", Command.ITEM, 1));
			logForm.setCommandListener(instance);
		}
		logItem.setText(logBuffer.toString());
		Display.getDisplay(midlet).setCurrent(logForm);
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is unchecked after erasure, so a checked exception is thrown unchanged; the
		// return type lets callers write "throw sneakyThrow(...)".
		throw (T) thrown;
	}
}
