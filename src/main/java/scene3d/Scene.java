package scene3d;

import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;
import javax.microedition.midlet.MIDlet;

import lib.ConfigFile;
import lib.Measurement;
import lib.ModulePool;
import lib.SystemInfo;
import midp20.BaseCanvas;

/**
 *
 * This class is used to visualize a scene.
 * It renders scene or manages their
 * visualization cycle.
 */
public abstract class Scene extends BaseCanvas {
  /**
   * The currently used world or
   * <code>null</code> if none.
   */
	protected World world = null;
  /**
   * The M3G system information module.
   */
	protected M3GSysInfo m3gInfo = null;
  /**
   * The current animation time.
   */
  protected volatile int animTime = 0;
  /**
   * The name of the currently used scene or
   * <code>null</code> if none.
   */
  protected String sceneName = null;
  /**
   * The initial animation scene time.
   */
  protected int timeInitial = 0;
  /**
   * The animation scene time interval length.
   */
  protected int timeSpan = 0;
  /**
   * The loop length in milliseconds, to be used when played.
   */
  protected int sceneLength = 0;
  /**
   * The number of frames rendered in the current run.
   * It is set to zero by <code>deactivate()</code>.
   */
  protected long frameCount = 0;
  /**
   * The currently achieved fps. This value
   * is updated at the end of <code>runScene()</code>.
   */
  protected float fps = 0;
  /**
   * Specifies whether the last run was successfull.
   */
  protected boolean active = false;
  /**
   * Holds the current render settings.
   */
  protected RenderSettings renderSettings = null;
  /**
   * The currently used image filter setting.
   */
  protected Measurement imageFilter = null;
  /**
   * The currently used rendering detail level setting.
   */
  protected Measurement levelFilter = null;
  /**
   * The currently used shading setting.
   */
  protected Measurement shading = null;
  /**
   * The currently used lighting setting.
   */
  protected Measurement lighting = null;
  /**
   * The currently used perspective correction setting.
   */
  protected Measurement perspectiveCorrection = null;
  /**
   * The view port start.
   */
  protected int viewX = 0;
  /**
   * The view port start.
   */
  protected int viewY = 0;
  /**
   * The view port width.
   */
  protected int viewWidth = 0;
  /**
   * The view port height.
   */
  protected int viewHeight = 0;
  /**
   * The rotated property.
   */
  protected boolean rotated = false;
  /**
   * The <code>Graphics3D</code> object used for rendering to buffer.
   */
  protected Graphics3D graphics3D = null;
  /**
   * The <code>Graphics</code> object used for rendering to buffer.
   */
  protected Graphics graphics = null;
  /**
   * Creates a new instance of Scene and
   * calls the deactivate method.
   */
  public Scene() {
  	super(true);
    // Calls the base reset directly, because the overriding deactivate here reads fields that are
    // not set yet.
    super.deactivate();
  }
  /**
   * Initializes the object.
   * @param midlet the <code>MIDlet</code> object.
   * @param settings the <code>ConfigFile</code> object providing
   * the scene settings.
   * @param sysInfo the <code>SystemInfo</code> object.
   */
  public void initialize(MIDlet midlet, ConfigFile settings,
                         SystemInfo sysInfo) {
    super.initialize(midlet,settings,sysInfo);
    sceneLength = settings.getInt("TSceneLength", 5000);
    sceneName = settings.getString("SceneName","NoName");
    timeInitial = settings.getInt("SceneTimeInitial",
                                  0);
    // The span is the limit minus the start, so with the defaults it is 10000.
    timeSpan = settings.getInt("SceneTimeLimit",
                               10000) -
               timeInitial;
    // Settings already assigned are kept. Standard ones are used only when none were set.
    if(null == renderSettings) {
      renderSettings = RenderSettings.getStandard(sysInfo);
    }
    shading = renderSettings.shading;
    levelFilter = renderSettings.levelFilter;
    imageFilter = renderSettings.imageFilter;
    perspectiveCorrection = renderSettings.perspectiveCorrection;
    lighting = renderSettings.lighting;
    m3gInfo = (M3GSysInfo) ModulePool.acquireModule(midlet,"/SysInfoModule/M3g",
                                              sysInfo,true);
  }
  /** Rotate the camera projection by 90 degrees. */
  protected void applyRotation() {
  	Camera cam = world.getActiveCamera();
  	Transform tran = new Transform();
  	cam.getProjection(tran);
  	// 4x3 => 3x4
  	tran.postRotate(90.0f, 0.0f, 0.0f, 1.0f);
  	// After the quarter turn the axes swap, so x and y are rescaled by 3/4 and 4/3 to fit a 4:3
  	// projection onto a 3:4 screen.
  	tran.postScale(0.75f, 4.0f/3.0f, 1.0f);
  	cam.setGeneric(tran);
  }
  /**
   * Sets the viewport to the whole screen, or centres a width by height area on each axis where
   * the screen is larger.
   */
  protected final void computeViewport(int width, int height) {
  	// center the viewport
  	viewX = 0;viewY = 0;
  	viewWidth = maxWidth;
  	viewHeight = maxHeight;
  	boolean flip;
  	// The target size is swapped only when rotation is on and the screen is in portrait.
  	if(false == rotated) flip = false;
  	else flip = maxWidth < maxHeight;
  	int vw0,vh0;
  	vw0=vh0=0;
  	if(flip) {
  		vw0 = height;
  		vh0 = width;
  	} else {
  		vw0 = width;
  		vh0 = height;
  	}
  	// If the screen is wider than the target, the viewport takes the target width, e.g. maxWidth
  	// 480 and width 320 give viewX 80.
  	if(maxWidth > width) {
  		viewWidth = vw0;
			viewX = (maxWidth - vw0)/2;
  	}
  	if(maxHeight > height) {
  		viewHeight = vh0;
			viewY = (maxHeight - vh0)/2;
  	}
  }
  /**
   * Runs the rendering loop until the scene length is exceeded,
   * a key is pressed or the state is changed elsewhere.
   */
  public final void runScene() {
    byte state;
    long tick0, tickN, dur;
    dur=0;
    tick0 = System.currentTimeMillis();
    initDisplay();
    // The projection is rotated before computeViewport, which swaps the 320x240 target under the
    // same condition.
    if(rotated && maxWidth<maxHeight) {
    	applyRotation();
    }
    computeViewport(320,240);
    graphics = getGraphics();
    // Both the local copy and the field start at 1. The loop reads the field once per frame, so
    // other threads can stop it by changing state.
    state=1; this.state = 1;
    while (state == 1) {
      renderFrame(graphics);
      frameCount++;
      dur = (int)(System.currentTimeMillis() - tick0);
      // Yields every 100 frames so that event threads, which may change state, get to run.
      if(frameCount%100==0) Thread.yield();
      // Maps elapsed wall time onto the scene's time span, e.g. timeSpan 10000, dur 2500 and
      // sceneLength 5000 give animTime 5000. A sceneLength of zero throws here.
      animTime = (int) ((timeSpan * dur) / this.sceneLength);
      // Any held key ends the loop with state 32. A later timeout in the same pass overrides it
      // with 2.
      if(this.getKeyStates()!=0) this.state = (byte)32;
      if (dur > this.sceneLength) this.state=2;
      state = this.state;
    }
    graphics=null;
    tickN = tick0 + dur;
    // Reuses tick0 as the measured run length in milliseconds, which equals dur.
    tick0 = (int)(tickN-tick0);
    // a run much shorter than the scene length does not count as completed
    if ((tick0+500 < this.sceneLength)) {
    	this.active = false;
    	if (this.state == 2) this.state = (byte)128;
    }
    // The run counts as active only if time passed, which also guards the fps division against
    // zero.
    this.active = (tick0 > 0);
    if(this.active) {
    	fps = 1000.0f*frameCount/tick0;
    }
    // Only a run that ended on timeout (state 2) stays active, so a key press (32) or an
    // interruption (128) clears it.
    if (this.state != 2) {
      this.active = false;
    }
  }
  protected void renderFrame(Graphics g) {
  	world.animate( timeInitial + animTime);
  	graphics3D.bindTarget( g);
  	graphics3D.setViewport(viewX,viewY,viewWidth,viewHeight);
  	graphics3D.render(world);
  	graphics3D.releaseTarget();
  	flushGraphics();
  }
  public void activate() {
    graphics3D = Graphics3D.getInstance();
  }
  public final void prepare() {
  }
  public final void deactivate() {
    super.deactivate();
    frameCount = 0;
    animTime = 0;
    fps = 0.0f;
    ready = false;
    resized = false;
  }
  public void destroy() {
  	super.destroy();
    world = null;
    sceneName = null;
    imageFilter = null;
    levelFilter = null;
    shading = null;
    lighting = null;
    perspectiveCorrection = null;
    graphics = null;
    graphics3D = null;
    if(null != m3gInfo) {
      ModulePool.releaseModule(m3gInfo);
      m3gInfo = null;
    }
  }
}
