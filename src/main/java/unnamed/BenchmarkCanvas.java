/*
 * Runs the benchmark's single Canvas screen and the navigation between displayables. setScreen
 * switches the display, swaps command sets and listeners, and pushes snapshot copies of its own
 * screen fields into a history stack that goBack pops and restores. paint draws one of three views
 * chosen by state: a centred logo on a tiled background, a loading message, or a scrollable text
 * page built from markup. showResults and showSystemInfo build that markup in a StringBuffer and
 * pass it to setScreen, which wraps it in a TextWrapper. commandAction routes each command by the
 * data attached to it, and a worker thread builds system-information pages.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import lib.ConfigFile;
import lib.Measurement;
import lib.SpecNode;
import lib.SystemInfo;
import lib.Test;
import lib.TestSuite;
import lib.TextWrapper;

final class BenchmarkCanvas extends Canvas implements CommandListener, Runnable {

	static final byte INTRO = 1;
	static final byte LOADING = 2;

	/**
	 * paint picks its view from these values, and ALERT is the only state in which setScreen keeps
	 * a popup text page.
	 */
	static final byte ALERT = 3;

	/**
	 * Measured in seconds: flash compares whole seconds since the epoch, so the backlight flashes
	 * only when more than 4 seconds have passed since the last flash.
	 */
	private static final int FLASH_INTERVAL = 4;

	public static final Command exitCommand = new Command( "Exit", Command.EXIT, 41 );
	public static final Command dismissCommand = new Command( "Dismiss", Command.BACK, 40 );
	public static final Command okCommand = new Command( "Ok", Command.OK, 40 );
	public static final Command cancelCommand = new Command( "Cancel", Command.BACK, 40 );
	public static final Command abortCommand = new Command( "Abort", Command.CANCEL, 40 );
	public static final Command backCommand = new Command( "Back", Command.BACK, 40 );

	/**
	 * If a command set contains any of these, setCommands removes the default Exit command unless
	 * Exit is itself in the set.
	 */
	private static final Command[] navCommands = new Command[] { abortCommand, exitCommand, dismissCommand, cancelCommand, backCommand };

	private SPMarkMIDlet midlet;
	private SystemInfo resources;

	public String appName;
	public Display display;
	/**
	 * Set only by setScreen, reset and the snapshot constructor; volatile because isCurrent and
	 * waitForShown read it from threads other than the one that set it.
	 */
	public volatile Displayable current;
	public volatile boolean alertActive;

	/**
	 * Counts setScreen calls; snapshots copy it along with the screen fields.
	 */
	public volatile int transitions = 0;
	public StringBuffer message;

	public volatile byte state;
	/**
	 * When true, the next setScreen pushes the current screen into history even if it has no
	 * Cancel or Back command; setScreen then clears it, and restoreFrom reinstates the snapshot's
	 * value afterwards.
	 */
	public boolean dirty;
	private Command[] currentCommands;
	private Object[] commandData;
	private CommandListener commandListener;
	private TextWrapper popup;
	private int lastKeyTime;

	/**
	 * Stack of screen snapshots, newest at historySize - 1, with a fixed capacity of 8.
	 */
	private BenchmarkCanvas[] history;
	private int historySize;

	/**
	 * Hands the chosen command from commandAction to run on the newly started thread.
	 */
	private volatile Command pendingCommand;
	private int width;
	private int height;
	private int lastFlashTime;

	/**
	 * Scratch state for showResults: filled while the report is built and set back to null or zero
	 * once the page has been shown.
	 */
	private StringBuffer report;
	private Command[] reportCommands;
	private Object[] reportData;
	private int reportCount;
	private boolean hasMismatch;
	private boolean aborted;
	private boolean hasDetails;

	public BenchmarkCanvas() {
		alertActive = false;
		current = null;

		message = new StringBuffer( 80 );
		state = 0;
		dirty = false;

		commandListener = null;
		popup = null;
		lastKeyTime = 0;

		this.history = new BenchmarkCanvas[ 8 ];
		this.historySize = 0;
		this.pendingCommand = null;
		this.lastFlashTime = 0;
		this.report = null;
		this.reportCommands = null;
		this.reportData = null;
		this.reportCount = 0;
		this.hasMismatch = false;
		this.aborted = false;
		this.hasDetails = false;
	}

	/**
	 * Copies only the fields that describe the visible screen (displayable, state, commands, data,
	 * listener, popup, dirty flag); the copy serves purely as a history entry.
	 */
	private BenchmarkCanvas(final BenchmarkCanvas snapshotSource) {
		this.alertActive = false;
		this.current = null;

		this.message = new StringBuffer( 80 );
		this.state = 0;
		this.dirty = false;
		this.commandListener = null;
		this.popup = null;
		this.lastKeyTime = 0;
		this.history = new BenchmarkCanvas[ 8 ];
		this.historySize = 0;
		this.pendingCommand = null;
		this.lastFlashTime = 0;
		this.report = null;
		this.reportCommands = null;
		this.reportData = null;
		this.reportCount = 0;
		this.hasMismatch = false;
		this.aborted = false;
		this.hasDetails = false;

		this.currentCommands = snapshotSource.currentCommands;
		this.commandData = snapshotSource.commandData;
		this.commandListener = snapshotSource.commandListener;
		this.popup = snapshotSource.popup;
		this.state = snapshotSource.state;
		this.current = snapshotSource.current;
		this.transitions = snapshotSource.transitions;
		this.dirty = snapshotSource.dirty;
	}

	/**
	 * Reapplies a snapshot through setScreen. When the snapshot's displayable is not this canvas,
	 * state -1 is passed, so setScreen sets the state to INTRO without clearing history. In that
	 * case the popup is dropped, because it is kept only for ALERT. dirty is copied after the call
	 * because setScreen always clears it.
	 */
	private void restoreFrom(final BenchmarkCanvas snapshotSource) {
		byte restoredState = snapshotSource.state;
		Displayable restoredCurrent;
		if ( ( restoredCurrent = snapshotSource.current ) != this ) {
			restoredState = -1;
		}
		this.setScreen( restoredCurrent, restoredState, snapshotSource.commandListener, snapshotSource.currentCommands, snapshotSource.commandData, snapshotSource.popup );
		this.dirty = snapshotSource.dirty;
	}

	/**
	 * Must run before initialize, which needs the midlet stored here to obtain the Display.
	 */
	public final void init(final SPMarkMIDlet midlet, final ConfigFile config, final SystemInfo sysInfo) {

		this.resources = sysInfo;

		this.midlet = midlet;

		this.appName = midlet.getAppProperty( "MIDlet-Name" );
		midlet.getAppProperty( "MIDlet-Version" );

		config.getString( "VersionName", "" );
	} // init()

	/**
	 * Shows the loading screen first, then caches the canvas size that drawBackground, drawLogo
	 * and popup wrapping use.
	 */
	public final void initialize() {

		this.display = Display.getDisplay( this.midlet );

		this.showMessage( "Loading" );

		this.width = this.getWidth();
		this.height = this.getHeight();


	} // initialize()


	public final void flash(boolean status) {
		if ( status == false ) {
			return;
		}
		final int now;
		// Example: with lastFlashTime 100, a call at second 104 gives 4, which is not greater than
		// 4, so nothing happens; a call at 105 flashes and stores 105.
		if ( ( now = (int) ( System.currentTimeMillis() / 1000L ) ) - this.lastFlashTime > FLASH_INTERVAL ) {
			this.display.flashBacklight( 1 );
			this.lastFlashTime = now;
		}
	} // flash()

	/**
	 * Looks up by identity and position: commandData[i] belongs to currentCommands[i]. Returns
	 * null when there is no data array or the command is not in the current set.
	 */
	public final Object getDataFor(final Command command) {
		if ( this.commandData == null ) {
			return null;
		}
		for ( int i = 0; i < this.currentCommands.length; ++i ) {
			if ( this.currentCommands[ i ] == command ) {
				return this.commandData[ i ];
			}
		}
		return null;
	} // getDataFor()

	private static final boolean containsCommand(final Command[] commands, final Command command) {

		if ( commands == null || command == null ) {
			return false;
		}

		for ( int i = 0; i < commands.length; ++i ) {
			if ( commands[ i ] == command ) {
				return true;
			}
		}
		return false;
	} // containsCommand()

	private static final boolean containsAnyCommand(final Command[] commands, final Command[] candidates) {

		if ( commands == null || candidates == null ) {
			return false;
		}

		for ( int i = 0; i < candidates.length; ++i ) {
			if ( BenchmarkCanvas.containsCommand( commands, candidates[ i ] ) ) {
				return true;
			}
		}
		return false;
	} // containsAnyCommand()

	/**
	 * Strips the current command set from the current displayable. Exit is added first and skipped
	 * in the loop, so it stays on screen between command sets.
	 */
	private void resetCommands() {

		if ( this.currentCommands == null || this.current == null ) {
			return;
		}

		this.current.addCommand( BenchmarkCanvas.exitCommand );
		for ( int i = 0; i < this.currentCommands.length; ++i ) {
			final Command command;
			if ( ( command = this.currentCommands[ i ] ) == BenchmarkCanvas.exitCommand || command == null ) {
				continue;
			}
			this.current.removeCommand( command );
		}

	} // resetCommands()

	/**
	 * Adds Exit, then every non-null command. Example: showMessage passes Abort and Exit, so Exit
	 * stays; showResults passes Back without Exit, so Exit is removed. A null array clears the
	 * stored set and leaves the displayable's commands as they are.
	 */
	private void setCommands(final Displayable target, final Command[] commands, final Object[] data) {

		if ( commands == null ) {
			this.currentCommands = null;
			this.commandData = null;
			return;
		}

		target.addCommand( BenchmarkCanvas.exitCommand );

		boolean needExit = false, alreadyHasExit = false;
		for ( int i = 0; i < commands.length; ++i ) {
			final Command command;
			if ( ( command = commands[ i ] ) == null ) {
				continue;
			}

			if ( BenchmarkCanvas.containsCommand( BenchmarkCanvas.navCommands, command ) ) {
				needExit = true;
			}
			if ( command == BenchmarkCanvas.exitCommand ) {
				alreadyHasExit = true;
			}

			target.addCommand( command );
		}

		if ( needExit && alreadyHasExit == false ) {
			target.removeCommand( BenchmarkCanvas.exitCommand );
		}

		this.currentCommands = commands;
		this.commandData = data;

	} // setCommands()

	/**
	 * A null listener only clears the field; the displayable keeps whatever listener it had.
	 */
	private void setListener(final Displayable target, final CommandListener listener) {

		if ( listener == null ) {
			this.commandListener = null;
		} else {
			target.setCommandListener( listener );
			this.commandListener = listener;
		}
	} // setListener()

	/**
	 * Abort carries no data and has type CANCEL, so commandAction sends it to the midlet's menu.
	 */
	public final synchronized void showMessage(String message) {
		this.message.delete( 0, this.message.length() );
		this.message.append( message );

		this.setScreen( this, LOADING, this, new Command[] { BenchmarkCanvas.abortCommand, BenchmarkCanvas.exitCommand }, null, null );

	} // showMessage()


	/**
	 * Polls up to 20 times, sleeping 20 ms per try. On the second try with a Canvas it repaints
	 * instead of sleeping, so the wait is at most about 19 sleeps, roughly 380 ms. Returns false
	 * if the screen never became current and shown.
	 */
	public final synchronized boolean waitForShown() {
		for ( int i = 0; i < 20; ++i ) {
			if ( this.display.getCurrent() == this.current && this.current.isShown() ) {
				return true;
			} else if ( i == 1 && this.current instanceof Canvas ) {
				( (Canvas) this.current ).repaint();
			} else {
				Test.sleepInterruptibly( 20 );
			}
		}
		return false;
	}


	/**
	 * Each snapshot is reset so it drops its references to displayables, commands and text.
	 */
	public final synchronized void clearHistory() {
		this.historySize = 0;

		BenchmarkCanvas prev;

		for ( int i = 0; i < this.history.length; ++i ) {
			prev = this.history[ i ];
			this.history[ i ] = null;

			if ( prev != null ) {
				prev.reset();
			}
		}

	} // clearHistory()


	private void reset() {
		this.current = null;
		this.currentCommands = null;
		this.commandData = null;
		this.commandListener = null;
		this.popup = null;
	}


	/**
	 * Central screen switch. It removes the old commands, pushes a snapshot of the outgoing screen
	 * when needed, updates state and popup, switches the display, then installs the new commands
	 * and listener.
	 */
	public final synchronized void setScreen(Displayable current, byte state, CommandListener listener, Command[] commands, Object[] commandData, Object popup) {

		// A canvas screen given no commands still gets Exit and Back.
		if ( commands == null && current == this ) {
			commands = new Command[] { exitCommand, backCommand };
		}

		this.resetCommands();
		// Checks the outgoing command set (currentCommands is not yet replaced): a screen with
		// Cancel or Back, or one marked dirty, is remembered so it can be returned to.
		if ( this.dirty || BenchmarkCanvas.containsAnyCommand( this.currentCommands, new Command[] { cancelCommand, backCommand } ) ) {
			boolean push = true;

			// No push happens if the outgoing screen is already stored, or if the target screen is
			// stored, as when moving back toward it; state -1 matches any stored state.
			for ( int i = 0; i < this.historySize; ++i ) {
				final BenchmarkCanvas snapshot;
				if ( ( snapshot = this.history[ i ] ).current == this.current && snapshot.state == this.state && snapshot.popup == this.popup ) {
					push = false;
					break;
				} else if ( snapshot.current == current && ( state == -1 || snapshot.state == state ) && snapshot.popup == popup ) {
					push = false;
					break;
				}
			}

			if ( push ) {
				this.history[ this.historySize++ ] = new BenchmarkCanvas( this );
			}
		}

		this.dirty = false;
		// A negative state keeps the current state when the target is this canvas; for any other
		// displayable the state becomes INTRO.
		if ( state >= 0 ) {
			this.state = state;
		} else if ( current != this ) {
			this.state = INTRO;
		}

		// Only an explicit INTRO request empties history; the INTRO set above for state -1 does
		// not reach this test.
		if ( state == INTRO ) {
			this.clearHistory();
		}

		// Raw markup is wrapped to the cached screen size, so a StringBuffer or a TextWrapper are
		// both accepted.
		if ( popup instanceof StringBuffer ) {
			final StringBuffer textSource = (StringBuffer) popup;
			popup = new TextWrapper( textSource, 0, textSource.length(), this.width, this.height );
		}

		this.alertActive = false;

		this.popup = state == ALERT ? (TextWrapper) popup : null;

		// The display is switched only on an actual change, so reselecting this canvas with a new
		// state just repaints.
		if ( this.current != current ) {
			this.display.setCurrent( current );
			this.current = current;
		}

		if ( current instanceof Canvas ) {
			( (Canvas) current ).repaint();
		}

		// Commands and listener are attached after the display switch, to the new target.
		this.setCommands( current, commands, commandData );
		this.setListener( current, listener );

		++this.transitions;

	} // setScreen()

	/**
	 * The alert is shown over the current screen, and the display returns to that screen after the
	 * alert.
	 */
	public final synchronized void showAlert(Alert alert) {
		this.display.setCurrent( alert, this.current );
		this.alertActive = true;
	}

	public final synchronized void showInfo(String text) {
		this.showAlert( new Alert( this.appName, text, null, AlertType.INFO ) );
	}

	public final boolean isCurrent(Displayable d) {
		return this.current == d;
	}

	/**
	 * Tiles the image across the screen, clipping each tile to its overlap with the caller's clip.
	 * dy scrolls the pattern: with dy 500 and a tile step of 399, rows start at y = -101. In
	 * reverse mode a 480-pixel tile is drawn 41 pixels higher and stepped every 399 pixels. In
	 * normal mode on screens under 200 pixels high, it is drawn 20 pixels higher and stepped 20
	 * pixels less.
	 */
	private void drawBackground(Graphics g, boolean reverse, int dy) {
		Image image;
		final int tileWidth = ( image = this.resources.loadImageOrPlaceholder( "/tile.png", 16, 128 ) ).getWidth();
		int tileHeight = image.getHeight();
		final int verticalCorrection;
		if ( reverse ) {
			if ( tileHeight == 480 ) {
				verticalCorrection = 41;
				tileHeight -= 81;
			} else {
				verticalCorrection = 0;
			}
		} else {
			if ( this.height < 200 ) {
				verticalCorrection = 20;
				tileHeight -= 20;
			} else {
				verticalCorrection = 0;
			}
		}


		final int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();

		for ( int x = 0; x < this.width; x += tileWidth ) {
			for ( int y = -( dy % tileHeight ); y < this.height; y += tileHeight ) {

				final int tx = Math.max( x, cx ), ty = Math.max( y, cy );
				final int tw = Math.min( x + tileWidth, cx + cw ) - tx,
						th = Math.min( y + tileHeight, cy + ch ) - ty;

				if ( th > 0 && tw > 0 ) {
					g.setClip( tx, ty, tw, th );
					g.drawImage( image, x, y - verticalCorrection, Graphics.LEFT | Graphics.TOP );
				}

			}
		}
		// Restores the caller's clip, which the tile loop narrowed.
		g.setClip( cx, cy, cw, ch );
	}

	/**
	 * Below 328 pixels of width the small logo is used. It is centred, since the subtraction binds
	 * before the shift: width 240 and image width 200 give x = 20.
	 */
	private void drawLogo(Graphics g) {
		this.drawBackground( g, false, 0 );
		String fileName = this.width < 328 ? "/logo_s.png" : "/logo.png";

		final Image image;
		final int w;
		final int x;
		final int h;

		w = ( image = this.resources.loadImageOrPlaceholder( fileName, 32, 16 ) ).getWidth();
		h = image.getHeight();
		x = this.width - w >> 1;

		g.drawImage( image, x, this.height - h >> 1, Graphics.LEFT | Graphics.TOP );
	}

	/**
	 * An empty message is filled in place, so the default text persists in the field.
	 */
	private void drawLoading(Graphics g) {

		this.drawBackground( g, true, 0 );

		if ( message.length() == 0 ) {
			message.append( "Please wait, loading" );
		}
		g.drawString( message.toString(), 10, 10, Graphics.LEFT | Graphics.TOP );

	}

	/**
	 * Cached dimensions only grow; the larger of the current and stored size is used. Any other
	 * state draws nothing.
	 */
	protected final synchronized void paint(Graphics g) {

		this.width = Math.max( this.getWidth(), this.width );
		this.height = Math.max( this.getHeight(), this.height );

		switch ( this.state ) {
		case LOADING:
			this.drawLoading( g );
			return;

		case INTRO:
			this.drawLogo( g );
			return;

		case ALERT:
			this.drawResults( g );
			break;
		}

	} // paint()

	/**
	 * Uses the text page's scroll position so the background moves with the text; relies on
	 * setScreen having set popup for ALERT.
	 */
	private void drawResults(Graphics g) {
		this.drawBackground( g, true, this.popup.scrollPos );
		g.setColor( 0, 0, 0 );

		this.popup.paint( g );
	}

	/**
	 * UP and DOWN scroll by a quarter of the screen height, for example 80 pixels at height 320;
	 * other keys are ignored.
	 */
	protected final void keyPressed(int keyCode) {
		final int direction;

		switch ( this.getGameAction( keyCode ) ) {
		case UP:
			direction = -this.height >> 2;

			break;

		case DOWN:
			direction = this.height >> 2;

			break;
		default:
			return;
		}

		// only the text screens have something to scroll
		if ( this.popup == null ) {
			return;
		}

		this.popup.scroll( direction );
		this.lastKeyTime = (int) System.currentTimeMillis();
		this.repaint();

	}

	protected final void keyRepeated(int keyCode) {
		final int direction;

		switch ( this.getGameAction( keyCode ) ) {
		case UP:
			direction = -( this.height >> 2 );

			break;

		case DOWN:
			direction = this.height >> 2;

			break;
		default:
			return;
		}

		final int currentTime;
		// Repeats within 250 ms of the last scroll are dropped, which throttles scrolling while a
		// key is held.
		if ( this.lastKeyTime + 250 > ( currentTime = (int) System.currentTimeMillis() ) ) {
			return;
		}

		if ( this.popup == null ) {
			return;
		}

		this.popup.scroll( direction );
		this.lastKeyTime = currentTime;
		this.repaint();

	}

	/**
	 * With sync true the top snapshot is shown again; with false it is only discarded. An empty
	 * history returns to the midlet's menu.
	 */
	public final synchronized void goBack(boolean sync) {
		if ( this.historySize > 0 ) {
			final BenchmarkCanvas snapshot = this.history[ this.historySize - 1 ];

			if ( sync ) {
				this.restoreFrom( snapshot );
			}
			--this.historySize;

			snapshot.reset();
			this.history[ this.historySize ] = null;
		} else {
			this.midlet.showMenu();
		}

	} // goBack()


	public final synchronized void commandAction(Command command, Displayable d) {
		Object data;
		// Back, Cancel, Dismiss and Ok carrying no data step back through history.
		if ( ( data = this.getDataFor( command ) ) == null && ( command == backCommand || command == cancelCommand || command == dismissCommand || command == okCommand ) ) {
			this.goBack( true );
			return;
		}

		if ( data instanceof TestSuite ) {
			this.showResults( (TestSuite) data );
			return;
		}

		// String data names a system-information page, built on a new thread through run.
		if ( data instanceof String ) {
			this.pendingCommand = command;
			new Thread( this ).start();
			return;
		}

		// Byte data is passed to the midlet as an action code, as the Submit command in
		// showResults does.
		if ( data instanceof Byte ) {
			this.midlet.scheduleAction( ( (Byte) data ).byteValue() );
			return;
		}

		// Remaining commands fall back on their type: EXIT quits the midlet, and CANCEL or BACK
		// open its menu.
		if ( command.getCommandType() == Command.EXIT ) {
			this.midlet.exit();
		} else if ( command.getCommandType() == Command.CANCEL || command.getCommandType() == Command.BACK ) {
			this.midlet.showMenu();
		}

	} // commandAction()

	private void startRow() {
		this.report.append( "<TR><TD>" );
	}

	private void separateCell() {
		this.report.append( "</TD><TD><CENTER>:</CENTER></TD>" );
	}

	// flag 8 marks a measurement whose value may be shown
	private void appendValueCell(Measurement m, boolean bold) {
		report.append( "<TD>" );
		if ( bold ) {
			report.append( "<BOLD>" );
		}
		report.append( "<RIGHT>" );

		if ( m == null || ( m.flags & 8 ) == 0 ) {
			report.append( "N/A" );
		} else {
			m.appendTo( this.report );
		}
		report.append( "</RIGHT>" );

		if ( bold ) {
			report.append( "</BOLD>" );
		}
		report.append( "</TD>" );
	}

	/**
	 * Writes the unit cell and closes the row that startRow opened; the unit is left blank when
	 * the value is not shown.
	 */
	private void appendDetail(Measurement m) {
		report.append( "<TD><LEFT> " );

		if ( m != null && ( m.flags & 8 ) != 0 ) {
			report.append( Measurement.formatWithPrefix( m.unit, m.prefix ) );
		}

		report.append( "</LEFT></TD></TR>" );
	}

	/**
	 * Appends one table row. The name gets '*' when the test is a selectable suite, which also
	 * adds a menu command whose data is the suite. It gets '#' when the main step or any partial
	 * step has flag 0x20. An aborted main step sets the aborted flag.
	 */
	private void appendTestRow(Test test, boolean selectable, boolean bold) {

		TestSuite suite = null;

		final Measurement m = test.getStep();

		boolean match = true;

		final Measurement[] partial = test.getSteps();

		if ( ( m.flags & 8 ) != 0 ) {
			// k counts the main step plus every partial step; index 0 is the main step, and index
			// i is partial[i - 1].
			for ( int k = 1 + ( partial == null ? 0 : partial.length ), mi = 0; mi < k; ++mi ) {
				final Measurement v = mi == 0 ? m : partial[ mi - 1 ];
				// flag 0x20: value differs from the expected one
				if ( ( v.flags & 0x20 ) != 0 ) {
					match = false;
					this.hasMismatch = true;
				}
			}
		}

		String scoreName = test.getScoreName();

		if ( selectable && test instanceof TestSuite ) {
			suite = (TestSuite) test;
			this.reportData[ this.reportCount ] = test;

			String commandName = scoreName;
			// Example: "Graphics Score" becomes "Graphics Test Results", "Memory Test Score"
			// becomes "Memory Test Results", and names without " Score" are used unchanged.
			if ( scoreName.endsWith( " Score" ) ) {
				commandName = commandName.substring( 0, commandName.length() - " Score".length() );
				if ( commandName.endsWith( " Test" ) == false ) {
					commandName = commandName + " Test";
				}
				commandName = commandName + " Results";
			}

			// Priority is the command's position plus 5, so suite commands keep their order after
			// Submit (0) and the fixed commands.
			this.reportCommands[ this.reportCount ] = new Command( commandName, Command.SCREEN, this.reportCount + 1 + 4 );
			++this.reportCount;

			this.hasDetails = true;
		}

		this.startRow();

		this.report.append( scoreName );
		if ( suite != null ) {
			this.report.append( '*' );
		}
		if ( match == false ) {
			this.report.append( '#' );
		}

		this.separateCell();

		this.appendValueCell( m, bold );

		this.appendDetail( m );
		// flag 0x40: the test was aborted
		if ( ( m.flags & 0x40 ) != 0 ) {
			this.aborted = true;
		}

	}

	/**
	 * Builds the results page for a suite. The commands and data arrays stay aligned by index so
	 * getDataFor can map each command back to its suite or action code.
	 */
	public final synchronized void showResults(TestSuite suite) {
		final String subTestName = suite.getSubTestName();

		this.reportData = new Object[ 10 ];
		this.reportCommands = new Command[ 10 ];
		this.reportCount = 0;
		this.hasDetails = false;
		this.report = new StringBuffer( 1024 );

		final String title;
		if ( ( title = suite.getTitle() ) != null ) {
			this.report.append( "<P><LARGE><BOLD><U>" );
			this.report.append( title );
			this.report.append( " Results</U></BOLD></LARGE></P>" );
		}

		boolean isMain = false;
		boolean summaryVisible = false;

		// Only these three suites show a bold summary row for the suite itself; the main suite can
		// also offer Submit when it is enabled.
		if ( subTestName.equals( "TestSuiteJVM" ) ) {
			summaryVisible = true;
		}
		if ( subTestName.equals( "TestSuitePng" ) ) {
			summaryVisible = true;
		}
		if ( subTestName.equals( "TestSuiteMain" ) ) {
			isMain = true;
			summaryVisible = true;
		}

		if ( isMain && suite.enabled ) {
			this.reportCommands[ this.reportCount ] = new Command( "Submit", Command.SCREEN, 0 );
			// Action code 17 reaches the midlet through commandAction's Byte branch.
			this.reportData[ this.reportCount ] = new Byte( (byte) 17 );
			++this.reportCount;
		}

		// Back gets no data, so choosing it steps back through history.
		this.reportCommands[ this.reportCount ] = backCommand;
		++this.reportCount;

		this.hasMismatch = false;
		this.aborted = false;

		this.report.append( "<TABLE>" );

		if ( summaryVisible ) {
			this.appendTestRow( suite, false, true );
		}

		final Test[] tests = suite.getTests();

		// Scans for aborted tests first so the notice appears above the rows; appendTestRow may
		// set the flag again.
		for ( int i = 0; i < tests.length; ++i ) {
			if ( ( tests[ i ].getStep().flags & 0x40 ) != 0 ) {
				this.aborted = true;
			}
		}

		if ( this.aborted ) {
			this.report.append( "<ITEM>(Test aborted by user.)</ITEM>" );
		}

		if ( tests.length > 0 ) {
			this.report.append( "<P><BOLD><U>Test Results:</U></BOLD></P>" );
		}


		for ( int i = 0; i < tests.length; ++i ) {
			this.appendTestRow( tests[ i ], true, false );
		}

		this.report.append( "</TABLE>" );

		if ( this.hasDetails ) {
			this.report.append( "<P><SMALL>See details for tests marked with * in the menu.</SMALL></P>" );
		}

		if ( this.hasMismatch ) {
			this.report.append( "<P><SMALL>Tests marked with # did not produce expected values. Results may not be comparable with other devices." );
			this.report.append( "This may also indicate a device compatibility issue. Please consult SPMarkJava06 FAQ at Acme Labs website.</SMALL></P>" );
		}

		// setScreen stores the arrays as the current command set, so only this object's scratch
		// references are cleared afterwards.
		this.setScreen( this, ALERT, this, this.reportCommands, this.reportData, this.report );
		this.reportCommands = null;
		this.reportData = null;
		this.reportCount = 0;
		this.report = null;

	} // showResults()

	/**
	 * Builds a system-information page for path. The "main" page also lists one command per
	 * configured group; choosing one runs this method again for that group on a worker thread.
	 */
	public final synchronized void showSystemInfo(String path, String title) {

		if ( title == null && path.equals( "main" ) ) {
			title = "System Information";
		}

		Enumeration info;
		final SystemInfo sysInfo = this.midlet.getSysInfo();
		this.midlet.handleMessage( path );

		final Object[] commandData = new Object[ 10 ];
		final Command[] commands = new Command[ 10 ];
		final StringBuffer buf = new StringBuffer( 1024 );
		int commandCount = 0;

		commands[ commandCount++ ] = backCommand;

		// The main page offers one page per group that the SysInfo config lists, its data the
		// group's name.
		if ( path.equals( "main" ) ) {
			final ConfigFile pages = sysInfo.config.load( "/Misc/SysInfo" );
			final String[] groups = pages.getList( "Pages" );
			for ( int i = 0; i < groups.length; ++i ) {
				// Each page command is titled from the config's "Title-" entry, or from the group
				// name when that entry is missing.
				commands[ commandCount ] = new Command( pages.getString( "Title-" + groups[ i ], groups[ i ] ), Command.SCREEN, i + 1 );
				commandData[ commandCount++ ] = groups[ i ];
			}
		}

		buf.append( "<TABLE>" );
		buf.append( "<P><BOLD><U>" ).append( title ).append( "</U></BOLD></P>" );

		for ( info = sysInfo.getInfoEnumeration( path ); info.hasMoreElements(); ) {
			final SpecNode m;
			final String name;
			// Entries named fileConn.private and entries without a title are not shown.
			if ( ( m = (SpecNode) info.nextElement() ).name.equals( "fileConn.private" ) ) {
				continue;
			} else if ( ( name = m.title ) == null ) {
				continue;
			}

			// Nodes of type 20 or 23 become section headings; every other node becomes a name and
			// value row.
			if ( m.type == 20 || m.type == 23 ) {
				buf.append( "<P><BOLD><U>" ).append( m.title ).append( ":</U></BOLD></P>" );
			} else {
				buf.append( "<TR><TD>" ).append( name ).append( "</TD><TD><CENTER>:</CENTER></TD>" );
				buf.append( "<TD><RIGHT><BOLD>" ).append( m.toString() ).append( "</BOLD></RIGHT></TD></TR>" );
			}

		}

		buf.append( "</TABLE>" );

		this.setScreen( this, ALERT, this, commands, commandData, buf );
	} // showSystemInfo


	/**
	 * Runs on the thread started by commandAction. It takes and clears the pending command, then
	 * builds the page for the command's String data. The long label is preferred over the short
	 * label for the title.
	 */
	public final void run() {
		Command command = this.pendingCommand;

		this.pendingCommand = null;

		Object data;
		if ( command == null || ( data = this.getDataFor( command ) ) instanceof String == false ) {
			return;
		}

		String label = null;

		if ( ( label = command.getLongLabel() ) == null ) {
			label = command.getLabel();
		}

		String title = "System Information" + " (" + label + ")";
		String path = (String) data;

		// Exceptions are swallowed, so a failed page leaves the previous screen in place and the
		// thread ends quietly.
		try {
			this.showSystemInfo( path, title );
		} catch ( Throwable e ) {
			// failures while building the information screen are ignored
		}
	} // run()


}
