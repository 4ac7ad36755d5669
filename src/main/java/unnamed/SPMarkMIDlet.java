/*
 * A benchmark MIDlet in which menu commands carry byte action codes that scheduleAction places in
 * a one-slot queue, starting a worker thread that runs run() to carry out actions until the slot
 * stays empty. The actions show the menu, system info, help or about text, run the test suite,
 * show its results, submit them or exit. Tests report back through testStarted and testFinished,
 * which count nested tests and queue the results or the menu once the outermost test ends. The
 * worker, the pending action and the running, interrupted and destroyed flags are shared between
 * the UI thread and the worker. destroyApp refuses a conditional destroy while the worker is
 * alive.
 */
package unnamed;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import lib.Module;
import lib.ModulePool;
import lib.Submit;
import lib.SystemInfo;
import lib.Test;
import lib.TestImpl;
import lib.TestSuite;
import lib.ThreadListener;
import scene3d.RenderSettings;
import midp20.BaseCanvas;

public final class SPMarkMIDlet extends MIDlet implements CommandListener, Runnable
{

  private TestSuite mainSuite = null;
  public BenchmarkCanvas display = null;
  private TestSuite suite = null;
  private volatile boolean running = false;
  private volatile boolean interrupted = false;

  private SystemInfo sysInfo;
  private volatile boolean started;
  private volatile boolean destroyed;

  /**
   * One shared instance, thrown by destroyApp to refuse a conditional destroy.
   */
  private final static MIDletStateChangeException abortException = new MIDletStateChangeException();
  private boolean sysInfoChecked;
  /**
   * Nesting depth of started but unfinished tests; reset to 0 whenever scheduleAction starts a new
   * worker.
   */
  private volatile int pendingTests;
  /**
   * Single-slot action queue: -1 means empty, and while an action waits, further ones are dropped.
   */
  private volatile byte pendingAction;
  private volatile Thread worker;
  /**
   * Created lazily on first use. The constructor calls this before anything reads sysInfo.config.
   */
  public final SystemInfo getSysInfo()
  {
    if(this.sysInfo == null)
    {
      this.sysInfo = new SystemInfo(this, "/Misc/SysInfo");
    }
    return this.sysInfo;
  }

  /**
   * The array index is the action code that run() dispatches on: 0 runs the tests, 4 shows the
   * main system info, 9 help, 10 about and 14 exit; every other slot stays null.
   */
  private Command[] createCommands()
  {
    Command[] commands = new Command[23];
    commands[0] = new Command("Run Benchmark", Command.SCREEN, 0);
    commands[4] = new Command("System Info", Command.SCREEN, 4);
    commands[9] = new Command("Help", Command.SCREEN, 9);
    commands[10] = new Command("About", Command.SCREEN, 10);
    commands[14] = BenchmarkCanvas.exitCommand;
    return(commands);
  }

  public SPMarkMIDlet()
  {
    sysInfo = null;
    started = false;
    destroyed = false;
    sysInfoChecked = false;
    pendingTests = 0;
    pendingAction = -1;
    worker = null;
    getSysInfo();

    display = new BenchmarkCanvas();
    display.init(this, sysInfo.config.load("/Misc/MainDisp"), getSysInfo());
    display.initialize();
  }

  private void init()
  {
    // The transition count is read before the measurement, which may take long. If the screen
    // changes meanwhile (for example 3 before and 4 after), the menu is not queued.
    int transitions = display.transitions;
    this.sysInfo.measureRun(true);
    display.alertActive = false;
    // show the menu only if no screen change happened meanwhile and no worker is running
    if(display.transitions == transitions && worker == null)
    {
      scheduleAction((byte) 11);
    }
    started = true;
  }

  public final void startApp()
  {
    // The first call initializes; a later call, on resume, shows the menu again unless the intro
    // screen is already up.
    if(!started)
    {
      init();
      return;
    }
    if(display.state == BenchmarkCanvas.INTRO)
    {
      return;
    }
    showMenu();
  }

  public final void pauseApp()
  {
    this.resumeRequest();
  }

  /**
   * Acts only when a suite is running on a live worker. It sets interrupted, so testFinished
   * queues the menu rather than the results, and passes state 64 to the suite.
   */
  private void abortTests()
  {
    TestSuite current;
    Thread w;

    w = worker;
    current = suite;
    if(current == null)
    {
      return;
    }
    if(!running)
    {
      return;
    }
    if(w == null)
    {
      return;
    }
    if(!w.isAlive())
    {
      return;
    }
    interrupted = true;
    current.setState((byte) 64);
  }

  private void stopWorker()
  {
    Thread w = this.worker;
    Thread current = Thread.currentThread();
    // Nothing to stop when there is no live worker; the worker never tries to stop itself.
    if(w == null || !w.isAlive() || current == w)
    {
      return;
    }
    ThreadListener helper;
    try
    {
      helper = (ThreadListener)ModulePool.acquireModule(this, "/Misc/Cldc11Helper", this.sysInfo, true);
    }
    catch(Throwable t)
    {
      // If the helper module cannot be loaded, the worker is left running.
      return;
    }
    // Loading the helper can take time, during which the worker may have ended. So the liveness
    // check is repeated before handing the thread over; w and current are locals, so only it can
    // have changed.
    if(!w.isAlive())
    {
      return;
    }
    helper.handle(w);
  }

  public final void destroyApp(boolean unconditional) throws MIDletStateChangeException
  {

    // Sets destroyed before aborting, so the run loop and scheduleAction stop. It then releases
    // the main suite and shuts the module pool down.
    if(worker == null || !worker.isAlive() || unconditional)
    {
      display.showMessage("Aborting");
      destroyed = true;
      abortTests();
      stopWorker();

      if(mainSuite != null)
      {
        ModulePool.releaseModule(mainSuite);
        mainSuite = null;
      }

      ModulePool.shutdown();
      return;
    }
    else
    {
      throw abortException;
    }
  }

  public final void exit()
  {
    this.display.showMessage("closing " + this.display.appName);
    // Errors from destroyApp are swallowed, so notifyDestroyed is always reached.
    try
    {
      this.destroyApp(true);
    }
    catch(Throwable t){
    }
    this.notifyDestroyed();
  }

  public final void showMenu()
  {
    abortTests();
    stopWorker();
    display.clearHistory();
    Command[] commands = createCommands();
    // Parallel to commands: each non-null command gets its index as a Byte, which commandAction
    // reads back through getDataFor. For example, Help at index 9 yields Byte 9, which becomes
    // scheduleAction(9) and then showHelp.
    Byte ids[] = new Byte[23];
    for(byte i = 0; i < commands.length; i++)
    {

      if(commands[i] == null)
      {
        continue;
      }
      ids[i] = new Byte(i);
    }
    this.display.setScreen(this.display, BenchmarkCanvas.INTRO, this, commands, ids, null);

    // The notice is checked once per run and only when no alert is active. Without M3G, a CLDC
    // below 1.1 gets its own text; otherwise the text for missing M3G is used.
    if(!this.sysInfoChecked)
    {
      this.sysInfoChecked = true;
      String notice = null;
      if(!this.display.alertActive)
      {
        if(!this.sysInfo.m3gInfo.isAvailable)
        {
          if(this.sysInfo.cldcInfo.compareVersion("1.1") < 0)
          {
            notice = "nocldc11.txt";
          }
          else
          {
            notice = "nom3g.txt";
          }
        }
      }
      if(notice != null)
      {
        this.display.setScreen(this.display, BenchmarkCanvas.ALERT, this.display, new Command[]{
            BenchmarkCanvas.okCommand}
        , null, this.sysInfo.readText(notice));
      }
    }
  }

  private void showTestSuite()
  {
    this.display.showResults(getTestSuite());
  }

  private void showMainScreen()
  {
    this.display.showSystemInfo("main", null);
  }

  private void startTests()
  {
    suite = loadMainSuite();
    suite.deactivate();
    SystemInfo info = getSysInfo();
    // Standard and HD render settings are selected only when M3G is available.
    if(info.m3gInfo.isAvailable)
    {
      RenderSettings.getStandard(sysInfo).selectSettings();
      RenderSettings.getHd(sysInfo).selectSettings();
    }
    runSuite();
  }

  /**
   * interrupted is reset before the modules are released, so an abort that arrives during the
   * release keeps the suite from running. running is cleared in finally, even if the suite throws.
   */
  private void runSuite()
  {
    running = true;
    interrupted = false;
    display.clearHistory();
    ModulePool.releaseUnused();
    if(interrupted)
    {
      running = false;
      return;
    }
    else
    {
      try
      {
        suite.run();
      }
      finally
      {
        running = false;
      }
    }
  }

  private TestSuite getTestSuite()
  {
    TestSuite current;
    if((current = suite) == null)
    {
      // Before any run, this falls back to the main suite and loads it if needed.
      current = loadMainSuite();
    }
    return current;
  }

  private void showAbout()
  {
    StringBuffer buf;
    buf = this.sysInfo.readText("/about_free.txt");
    this.display.setScreen(this.display, BenchmarkCanvas.ALERT, this.display, null, null, buf);
  }

  private void showHelp()
  {
    StringBuffer buf;
    buf = this.sysInfo.readText("/help_free.txt");
    this.display.setScreen(this.display, BenchmarkCanvas.ALERT, this.display, null, null, buf);
  }

  public final void testStarted(Test test)
  {

    // When the test has its own screen, the canvas switches to it and waits until it is shown
    // before the test goes on.
    pendingTests++;
    Thread.yield();
    this.display.flash(true);
    Displayable disp;
    if((disp = test.getDisplay()) != null)
    {
      this.display.setScreen(disp, (byte) -1, null, null, null, null);
      this.display.waitForShown();
    }
  }

  public final void testFinished(Test test)
  {
    byte action;
    // Only the outermost finish acts. A suite starts (1) and an inner test starts (2); the inner
    // finish drops the count to 1 and nothing happens, then the suite finish drops it to 0 and
    // queues 18 (results), or 11 (menu) if the run was interrupted or the finished test is not a
    // suite.
    pendingTests--;
    if(destroyed)
    {
      return;
    }
    this.display.showMessage("Loading");
    this.display.waitForShown();
    if(pendingTests <= 0)
    {
      ModulePool.releaseUnused();
      this.sysInfo.measureRun(true);
      if((test instanceof TestSuite) && !this.interrupted)
      {
        action = 18;
      }
      else
      {
        action = 11;
      }
      scheduleAction(action);
    }
  }

  public final void run()
  {
    Alert alert;
    // The slot is cleared before the action runs, so an action queued during it is picked up on
    // the next pass.
    for(byte action = pendingAction; action >= 0;
        action = pendingAction)
    {
      if(destroyed)
      {
        return;
      }
      pendingAction = -1;
      try
      {
        switch(action)
        {
          default:
            break;
          case 4:
            showMainScreen();
            break;
          case 9:
            showHelp();
            break;
          case 10:
            showAbout();
            break;
          case 17:
            submitResults();
            break;
          case 18:
            showTestSuite();
            break;
          case 11:
            showMenu();
            break;
          case 12:
            runSuite();
            break;
          case 14:
            exit();
            break;
          case 0:
            startTests();
            break;
        }
      }
      catch(Throwable t)
      {
        // Submit errors are recognized by identity with their shared instances. On any error the
        // loop returns with worker still set, and scheduleAction then sees that thread is dead and
        // starts a new one.
        if(t == Submit.openError)
        {
          alert = new Alert("Connection Failed", t.getMessage(), null, AlertType.WARNING);
        }
        else
        if(t == Submit.submitError)
        {
          alert = new Alert("Submission failed", t.getMessage(), null, AlertType.WARNING);
        }
        else
        {
          alert = new Alert("Error", "Unexpected error occured", null, AlertType.WARNING);
        }
        showMenu();
        display.showAlert(alert);
        return;
      }
    }
    // Reached only when the queue is empty. Clearing worker lets scheduleAction start a new thread
    // next time; an action queued after the loop last looked starts that thread now.
    synchronized(this)
    {
      worker = null;
      if(pendingAction >= 0)
      {
        scheduleAction(pendingAction);
        return;
      }
    }
    // Keeps the user from being left on the loading screen after the queue runs dry.
    if((display.state == BenchmarkCanvas.LOADING) && display.isCurrent(display))
    {
      showMenu();
    }
  }

  public final synchronized void scheduleAction(byte action)
  {
    Thread w;

    if(destroyed)
    {
      return;
    }
    // With a live worker the action only fills an empty slot; otherwise a new worker starts with
    // the test count reset.
    if((w = worker) != null && w.isAlive())
    {
      if(pendingAction >= 0)
      {
        return;
      }
      display.showMessage("Loading");
      pendingAction = action;
    }
    else
    {
      display.showMessage("Loading");
      pendingTests = 0;
      pendingAction = action;
      worker = new Thread(this);
      worker.start();
    }
  }

  public final void commandAction(Command command, Displayable d)
  {
    byte action;
    action = ((Byte)display.getDataFor(command)).byteValue();
    // Exit commands run at once on the calling thread instead of being queued.
    if(command.getCommandType() == Command.EXIT)
    {
      this.exit();
      return;
    }
    this.scheduleAction(action);
  }

  private TestSuite loadMainSuite()
  {
    if(mainSuite == null)
    {
      // Acquired once and cached; setMarkMidlet is still applied on every call.
      mainSuite = (TestSuite)ModulePool.acquireModule(this, "/TestSuite/Main", getSysInfo(), true);
    }
    mainSuite.setMarkMidlet(this);
    return mainSuite;
  }

  private void runSysInfoModule()
  {
    Module sysInfoModule = null;
    try
    {
      // Runs the module only while its state is "NOT DONE": it shows the module's canvas, waits,
      // then creates its steps. Errors are ignored, and an acquired module is always released.
      if(sysInfo.getModuleState("/SysInfoModule/Midp20") == "NOT DONE")
      {
        sysInfoModule = ModulePool.acquireModule(this, "/SysInfoModule/Midp20", sysInfo, true);
        display.setScreen((BaseCanvas) sysInfoModule, (byte) -1, null, null, null, null);
        display.waitForShown();
        TestImpl sysInfoTest = (TestImpl) sysInfoModule;
        sysInfoTest.createSteps(null);
      }
    }
    catch(Throwable t) {
    }
    if(sysInfoModule != null)
      ModulePool.releaseModule(sysInfoModule);
  }

  public final void handleMessage(String name)
  {
    // Marks the display dirty while working. "submitted" and "ui" first run the system info
    // module, and if that changed the screen, goBack restores it.
    display.dirty = true;
    Displayable current = display.current;
    boolean doRunModule = false;
    if(name.equals("submitted")) 
      doRunModule = true;
    if(name.equals("ui"))
      doRunModule = true;
    if(doRunModule)
      runSysInfoModule();
    try
    {
      sysInfo.ensureLoaded(name);
    }
    catch(Throwable t){
    }
    if (display.current != current)
      display.goBack(true);
    display.dirty = false;
  }

  private void submitResults()
  {
    Submit uploader;
    TestSuite markSuite;

    this.display.showMessage("Submitting results");
    handleMessage("submitted");
    uploader = (Submit)ModulePool.acquireModule(this, "/Misc/Submit", this.sysInfo, true);
    try
    {
      markSuite = getTestSuite();
      uploader.exportXml.rootSuite = markSuite;
      String redirectUrl;
      uploader.submit();
      if((redirectUrl = uploader.redirectUrl) == null)
      {
        // A missing redirect URL counts as a submit failure, which run() turns into an alert.
        throw Submit.submitError;
      }
      StringBuffer buf;
      buf = this.sysInfo.readText("/submit_done.txt");
      this.display.setScreen(this.display, (byte) 3, this.display, new Command[]
      {
              BenchmarkCanvas.exitCommand, BenchmarkCanvas.okCommand
      },
      null, buf);
      this.display.waitForShown();
      try
      {
        // When platformRequest returns true, MIDP requires the MIDlet to exit before the request
        // can be handled, so it exits.
        if(this.platformRequest(redirectUrl))
        {
          this.exit();
        }
      }
      catch(Throwable t)
      {
        this.display.showInfo("Directing web browser to Orb Mobile failed.");
      }
    }
    finally
    {
      // The uploader is released even when submission throws.
      ModulePool.releaseModule(uploader);
    }
  }
}
