package yo.app.panel;

import rs.lib.display.DisplayContainer;
import rs.lib.display.DisplayObject;
import rs.lib.gui.Control;
import rs.lib.thread.ThreadController;
import yo.app.App;
import yo.app.view.ViewContainer;
import yo.app.view.bottom.BottomPanel;
import yo.app.view.screen.ForecastPanelController;
import yo.lib.stage.YoStage;
import yo.lib.ui.copyrightBar.CopyrightBar;

/**
 * The main screen over the app's stage: subclasses fill the scrollable panel container with the
 * panels in createChildren (also called doInit), attach the content (the touch area) and place
 * them in doLayout; the container goes over them. Scrolling the container's top away hides the
 * panel: reveal progress 1 is the top page with the panel, 0 the lower page.
 */
public abstract class ScreenController extends Control {
    public final App app;
    protected final YoStage yoStage;
    protected float padding;
    protected float sidePadding;
    protected Control backdrop = new Control();
    protected HeaderPanel headerPanel;
    protected ForecastPanelController forecastPanel;
    protected TimeBarPanel timeBarPanel;
    protected SkyPanel skyPanel;
    protected ViewContainer viewContainer;
    protected LayoutPanel layoutPanel;
    protected WindPanel windPanel;
    protected ExtraPanel extraPanel;
    protected TodayPanel todayPanel;
    protected DisplayContainer displayContainer;
    protected DisplayContainer rootContainer;
    protected CopyrightBar copyrightBar;
    protected BottomPanel bottomPanel;
    private final Control content = new Control();
    private final ScrollablePanel scrollablePanel;

    public ScreenController(App app) {
        this.app = app;
        yoStage = app.getYoStage();
        scrollablePanel = new ScrollablePanel(this);
    }

    /** Builds the screen; this controller must be on the stage. */
    public void init() {
        createChildren();
        addChild(scrollablePanel);
    }

    protected void createChildren() {
        doInit();
    }

    protected void doInit() {
    }

    @Override
    protected void doDispose() {
        doBeforeChildrenDispose();
        scrollablePanel.dispose();
        content.dispose();
    }

    protected void doBeforeChildrenDispose() {
        if (extraPanel != null) extraPanel.dispose();
        if (todayPanel != null) todayPanel.dispose();
    }

    public ThreadController getThreadController() {
        return yoStage.getThreadController();
    }

    public ScrollablePanel getScrollablePanel() {
        return scrollablePanel;
    }

    public ScrollablePanel getPanelContainer() {
        return getScrollablePanel();
    }

    public Control getContent() {
        return content;
    }

    public Control getTouchArea() {
        return getContent();
    }

    public void moveContent(float y) {
        content.setY(y);
    }

    public DisplayObject getButtonSkin() {
        return new DisplayObject();
    }

    public void setRevealProgress(float progress) {
        if (windPanel != null) windPanel.setRevealProgress(progress);
    }

    public void onScrollStart(float progress, boolean scrolling) {
    }

    public void onScrollProgress(float progress) {
        setRevealProgress(progress);
    }

    public void onScrollEnd() {
    }
}
