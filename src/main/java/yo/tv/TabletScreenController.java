/*
 * Builds and positions the tablet/TV screen around a YoStage: a top panel with a forecast strip
 * and time bar, then a details panel, a sky panel, a row of icon buttons, a wind panel, location
 * text and a bottom panel. doInit creates the panels and buttons once, and doLayout stacks them
 * top to bottom by accumulating a running topY. doLayout also records the shown and hidden x of
 * the button group, which setRevealProgress interpolates between. Button presses post their
 * actions to the system worker. A landscape settings change posts an invalidate through the thread
 * controller, and doBeforeChildrenDispose releases the panels and that subscription.
 */
package yo.tv;

import rs.lib.AndroidSetup;
import rs.lib.DebugLog;
import rs.lib.SystemContext;
import rs.lib.controls.Button;
import rs.lib.gui.Control;
import rs.lib.controls.LayoutBox;
import rs.lib.controls.layout.HorizontalLayout;
import rs.lib.display.DisplayContainer;
import rs.lib.display.Image;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.GraphicsUtil;
import rs.lib.locale.LocaleManager;
import rs.lib.texture.SpriteSheet;

import yo.app.App;
import yo.app.context.HostContext;
import yo.app.view.ViewContainer;
import yo.app.view.bottom.BottomPanel;
import yo.app.view.screen.ForecastPanelController;
import yo.app.panel.LayoutPanel;
import yo.app.panel.ScreenController;
import yo.app.panel.SkyPanel;
import yo.app.panel.TimeBarPanel;
import yo.app.panel.WindPanel;
import yo.host.model.HostModel;
import yo.host.model.settings.FolderSettings;
import yo.host.model.settings.ViewSettings;
import yo.host.model.settings.LandscapeSettings;
import yo.lib.AppPaths;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.forecastPanel.ForecastPanel;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

public class TabletScreenController extends ScreenController {
	/**
	 * The top inset and side margin are fixed in doInit and reused by every layout.
	 */
	private int minTopInset;
	private DetailsPanel detailsPanel;
	private DisplayContainer buttonGroup;

	private float paddingX;
	private float paddingY;
	private int sideMargin;

	/**
	 * Runs invalidate on the controller's thread instead of the thread that raised the settings
	 * event.
	 */
	private EventListener settingsListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			getThreadController().post(new Runnable() {
				public void run() {
					invalidate();	
				}
			});
		}
	};

	/**
	 * Reload, TV settings, options and landscape actions all run on the system worker rather than
	 * in the button handler.
	 */
	private EventListener reloadListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			SystemContext.getInstance().worker.post(new Runnable() {
				public void run() {
					app.reload();	
				}
			});
		}
	};
	
	private EventListener tvSettingsListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			SystemContext.getInstance().worker.post(new Runnable() {
				public void run() {
					((TvFragment)app.getFragment()).getController().openTvSettings();
				}
			});
		}
	};
	
	private EventListener optionsListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			SystemContext.getInstance().worker.post(new Runnable() {
				public void run() {
					((TvFragment)app.getFragment()).getController().openOptions();
				}
			});
		}
	};
	
	private EventListener landscapeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The landscape id is read when the event fires, before the work is posted.
			final String landscape = app.getHostContext().getLocation().getInfo().getLandscape();
			SystemContext.getInstance().worker.post(new Runnable() {
				public void run() {
					((TvFragment)app.getFragment()).openLandscape(landscape);	
				}
			});
		}
	};
	
	/**
	 * 2.5% of the screen size on each axis; the bottom panel also uses the y part as its gap from
	 * the bottom edge.
	 */
	private Point2 marginSize = new Point2(0,0);

	/**
	 * Both are computed in doLayout and stay 0 until the first layout runs.
	 */
	private float shownX = 0f;
	private float hiddenX = 0f;


	public TabletScreenController(App app) {
		super(app);
	}

	@Override
	protected void doInit() {
		float scale = stage.getDisplayInfo().dpiScale;

		marginSize.x = AndroidSetup.getScreenWidth() * 0.025f;
		marginSize.y = AndroidSetup.getScreenHeight() * 0.025f;

		paddingX = 16 * scale;
		paddingY = paddingX;
		// For example, with dpiScale 2 on 1920x1080, padding is 32 and marginSize is 48 by 27,
		// giving sideMargin 48 and minTopInset 32.
		sideMargin = (int)Math.max(paddingX, marginSize.x);
		minTopInset = (int)Math.max(paddingY, marginSize.y);

		timeBarPanel = new TimeBarPanel(app);

		skyPanel = new SkyPanel(this);
		viewContainer = new ViewContainer(this);
		layoutPanel = new LayoutPanel(this);
		windPanel = new WindPanel(this);

		// rootContainer is added first; doLayout later inserts the inspector folder at its index.
		this.rootContainer = new DisplayContainer();
		getPanelContainer().addChild(this.rootContainer);

		getPanelContainer().addChild(timeBarPanel.getRoot());

		forecastPanel = new ForecastPanelController(app);
		

		getPanelContainer().addChild(forecastPanel.getView());

		ForecastPanel view = forecastPanel.getPanel();
		view.init();
		view.setTimeBar(timeBarPanel.getView());
		view.isFixedWidth = true;
		// The forecast strip gets no side margin of its own, because doLayout sets its x and width
		// from sideMargin.
		view.topMargin = (int)(20 * scale);
		view.sideMargin = 0;
		view.showSideFields = false;

		detailsPanel = new DetailsPanel(app);
		detailsPanel.setHeight(106 * scale);
		detailsPanel.setMinWidth(450 * scale);
		getPanelContainer().addChild(detailsPanel);
		
		HorizontalLayout space = new HorizontalLayout();
        space.setGap(16 * scale);
		
		buttonGroup = new LayoutBox(space);
		getPanelContainer().addChild(buttonGroup);
		
		SpriteSheet atlas = AppPaths.get().controlSheet;

		Button landscapeButton = new Button();
		landscapeButton.name = "tv-button";
		landscapeButton.init();
		landscapeButton.setIcon(new Image(atlas.getTexture("landscape")));
		landscapeButton.setSkin(getButtonSkin());
		buttonGroup.addChild(landscapeButton);
		// When getDeviceType() returns 2, each button is hidden but keeps its place in the group
		// and its listener.
		if (app.getDeviceType() == 2) {
			landscapeButton.setVisible(false);
		}
		landscapeButton.onAction.add(landscapeListener);

		Button reloadButton = new Button();
		reloadButton.name = "tv-button";
		reloadButton.init();
		reloadButton.setIcon(new Image(atlas.getTexture("reload")));
		reloadButton.setSkin(getButtonSkin());
		buttonGroup.addChild(reloadButton);
		if (app.getDeviceType() == 2) {
			reloadButton.setVisible(false);
		}
		reloadButton.onAction.add(reloadListener);

		Button tvSettingsButton = new Button();
		tvSettingsButton.name = "tv-button";
		tvSettingsButton.init();
		tvSettingsButton.setIcon(new Image(atlas.getTexture("tv-settings")));
		tvSettingsButton.setSkin(getButtonSkin());
		buttonGroup.addChild(tvSettingsButton);
		if (app.getDeviceType() == 2) {
			tvSettingsButton.setVisible(false);
		}
		tvSettingsButton.onAction.add(tvSettingsListener);

		getPanelContainer().addChild(skyPanel.getView());

		YoStage yostage = this.yoStage;
		addChild(yostage);

		yostage.setVisible(true);

		GraphicsUtil.attach(this, getTouchArea(), true);
		
		// Page 1 when the panel starts hidden, 0 when it starts shown.
		int pageIndex = !ViewSettings.isTopPage() ? 1 : 0;
		getPanelContainer().getScroller().setPageIndex(pageIndex);

		// Removed again in doBeforeChildrenDispose; layout then follows landscape settings
		// changes.
		LandscapeSettings.getInstance().onChange.add(settingsListener);
	}

	@Override
	protected void doBeforeChildrenDispose () {
		// timeBarPanel is nulled here, so this release runs at most once even if dispose is called
		// again.
		if (timeBarPanel != null) {
			forecastPanel.dispose();
			forecastPanel = null;

			timeBarPanel.dispose();
			timeBarPanel = null;

			skyPanel.dispose();
			skyPanel = null;

			viewContainer.dispose();
			layoutPanel.dispose();
			layoutPanel = null;

			windPanel.dispose();
			windPanel = null;

			LandscapeSettings.getInstance().onChange.remove(settingsListener);
		}

		super.doBeforeChildrenDispose();
	}

	@Override
	protected void doLayout () {
		boolean isRtl = LocaleManager.isRtl;
		float scale = stage.getDisplayInfo().dpiScale;
		HostContext host = app.getHostContext();
		boolean isPanelVisible = ViewSettings.isTopPage();

		// Layout is skipped until the stage exists and has a non-zero size; a later invalidate
		// retries it.
		if (this.yoStage == null) {
			DebugLog.logSevere("View, yostage missing");
			return;
		}

		float stageWidth = getWidth();
		float stageHeight = getHeight();

		if (stageWidth == 0 || stageHeight == 0) {
			DebugLog.logSevere("AppTabletScreenController.afterPreload(), stage.width=" + stageWidth + ", stage.height=" + stageHeight);
			return;
		}

		// topY is the running bottom edge of the stacked top panel. Each visible block adds its
		// height, for example a forecast strip of floor(160 * 2) = 320 moves topY from 32 to 352.
		float topY = minTopInset;
		if (getTouchArea().parent != null && getTouchArea().isVisible()) {

			ForecastPanel forecastPanelView = forecastPanel.getView();
			boolean forecastPanelVisible = true && ViewSettings.isVisible("forecastPanel");
			forecastPanelView.setVisible(forecastPanelVisible);
			if (forecastPanelVisible) {
				forecastPanelView.setRoundTop(false);
				forecastPanelView.setHeight((int)Math.floor(160 * scale));
				forecastPanelView.setWidth(stageWidth - sideMargin * 2);
				forecastPanelView.minCellWidth = (float)Math.floor(228 * scale + 20 * scale);
				forecastPanelView.validate();

				forecastPanelView.setX(sideMargin);
				forecastPanelView.setY((float)Math.floor(topY));
				topY += forecastPanelView.getHeight();
			}

			Control timeBarView = timeBarPanel.getView();
			boolean timeBarVisible = true && ViewSettings.isVisible("timeBar");
			timeBarView.setVisible(timeBarVisible);

			timeBarPanel.getView().sideMargin = sideMargin + 40 * scale;

			if (timeBarVisible) {
				timeBarView.setWidth(stageWidth - sideMargin * 2);
				timeBarView.validate();

				timeBarView.setX(sideMargin);
				timeBarView.setY((float)Math.floor(topY));
				topY += timeBarView.getHeight();
			}

			// The panel container spans the forecast and time bar height; its position is the same
			// value.
			getPanelContainer().setSize(stageWidth, topY);
			getPanelContainer().setPosition(topY);

			float contentMoveY = 0f;
			if (!isPanelVisible) {
				// When hidden, the content moves up by the full panel height plus one scaled
				// pixel, so nothing stays on screen. Debug mode shifts it a further 800 scaled
				// pixels.
				contentMoveY = (float)Math.floor(-topY - 1 * scale);
				if (DebugLog.debugMode) {
					contentMoveY -= 800 * scale;
				}
			}
			moveContent(contentMoveY);

			float clipX;

			InspectorFolder folder = viewContainer.getFolder();
			// The inspector folder is created on the first layout only and inserted at
			// rootContainer's index, as the next line's comment says.
			if (folder == null) {
				ClassicInspector inspector = new ClassicInspector(host.getModel());
				inspector.allowClip = HostModel.clipInspector;
				inspector.setInteractive(true);
				TemperatureIndicator temperatureIndicator = new TemperatureIndicator(host.getModel());
				folder = viewContainer.createFolder(inspector, temperatureIndicator);
				//insert the folder at the position of rootContainer, below it
				int index = getPanelContainer().children.indexOf(this.rootContainer);
				getPanelContainer().addChildAt(folder, index);
			}

			if (folder != null) {
				folder.setVisible(true);
			}
			float rightX = stageWidth - this.sideMargin;
			// Folder expansion is allowed only while the panel is shown and folders are not
			// locked.
			boolean viewExpandable = isPanelVisible && !FolderSettings.isLocked();
			viewContainer.getFolderView().setExpandable(viewExpandable);
			folder.setWidth(stageWidth);
			folder.setStageHorizontalMargin(this.sideMargin);
			folder.validate();
			folder.setX(0f);
			folder.setY(paddingY + topY);

			float inspectorY = folder.getY();
			float inspectorBottomY = inspectorY + folder.getHeight();
			// clipX is the left edge of the folder's view minus padding; the location text is kept
			// left of it below.
			clipX = folder.getView().getX() - paddingX;
			float panelTopY = 0;
			if (isPanelVisible) {
				panelTopY = inspectorBottomY;
			}

			int menuTopY = (int)inspectorBottomY;

			//DetailsPanel
			float detailsX = this.sideMargin;
			// The details panel starts one padding below the top panel, like the folder, and the
			// sky panel follows directly below it.
			float detailsY = (float)Math.floor(paddingY + topY);
			Control detailsPanelView = detailsPanel;
			detailsPanelView.setVisible(true);
			detailsPanelView.validate();

			detailsPanelView.setX((float)Math.floor(detailsX));
			detailsPanel.setPanelY(detailsY);
			detailsY += detailsPanelView.getHeight() + paddingY;

			//SkyPanel
			float skyX = this.sideMargin;
			float skyY = detailsY;
			Control skyPanelView = skyPanel.getView();
			if (skyPanelView != null) {
				skyPanelView.setVisible(true);
			}
			skyPanelView.validate();
			skyPanelView.setX((float)Math.floor(skyX));
			skyPanelView.setY(skyY);
			skyY += skyPanelView.getHeight();

			int windTopY;
			if (!isRtl) windTopY = (int)(paddingY + skyY);

			//Buttons group
			((LayoutBox)buttonGroup).validate();
			
			shownX = this.sideMargin;
			// The hidden x is minus the group's width, which puts its right edge at the screen's
			// left edge.
			hiddenX = -GraphicsUtil.getWidth(buttonGroup);
			
			float buttonsX = hiddenX;
			if (isPanelVisible) {
				buttonsX = shownX;
			}
			
			float buttonsY = (float)Math.floor(paddingY + skyY);
			buttonGroup.setX((int)buttonsX);
			buttonGroup.setY((int)buttonsY);
			buttonsY += GraphicsUtil.getHeight(buttonGroup);
			float buttonGroupBottomY = buttonsY;
			
			// The wind panel's y is taken from the bottom of the button group, so it always sits
			// one padding below the buttons.
			windTopY = (int)(paddingY + buttonsY);

			//WIND PANEL
			float windX = this.sideMargin;
			float windY = (float)Math.floor(paddingY + skyY);
			Control windPanelView = windPanel.getView();
			if (windPanelView == null) {
				windPanelView = windPanel.createView();
				getPanelContainer().addChild(windPanelView);
			}
			Control windIndicator = windPanelView;
			windIndicator.validate();
			float windVisibleX;
			float windHiddenX;
			// In RTL, the wind panel slides in from the right edge, with its hidden x at the stage
			// width; otherwise it slides in from the left, hidden at minus its width.
			if (isRtl) {
				windVisibleX = (int)(getWidth() - windIndicator.getWidth() - paddingX);
				windHiddenX = (int)getWidth();
			} else {
				windVisibleX = (int)windX;
				windHiddenX = -(int)windIndicator.getWidth();
			}
			windPanel.setShownX((int)windVisibleX);
			windPanel.setHiddenX((int)windHiddenX);
			windIndicator.setY(windTopY);

			// The touch area reaches the lower of the wind panel bottom plus padding and the
			// button group bottom.
			float topPanelMinY = windIndicator.getHeight() + windTopY + paddingY;
			if (!(topPanelMinY > buttonGroupBottomY)) {
				topPanelMinY = buttonGroupBottomY;
			}

			// topY gains a 40-scaled-pixel gap before the location text. From here it no longer
			// tracks the panel container height.
			topY += 40 * scale;

			Control locationText = layoutPanel.view;
			if (locationText != null) {
				if (locationText.parent == null) {
					getPanelContainer().addChild(locationText);
				}
				if (locationText.isVisible()) {
					float maxX = clipX;
					locationText.validate();
					// The text is centred, then moved left if its right edge would pass clipX. For
					// example, a width of 400 on 1920 gives x 760; with clipX 1000 the right edge
					// 1160 is too far, so x becomes 600.
					float locationTextX = stageWidth / 2 - locationText.getWidth() / 2;
					if (locationTextX + locationText.getWidth() > maxX) {
						locationTextX = clipX - locationText.getWidth();
					}
					locationText.setX(locationTextX);
					locationText.setY((float)Math.floor(paddingY + topY));
					topY = locationText.getY() + locationText.getHeight();
				}
			}

			Control extraPanel = skyPanel.getExtraView();

			if (extraPanel != null && extraPanel.isVisible()) {
				extraPanel.setX(0);
				extraPanel.setY(topY);

				float extraPanelHeight = extraPanel.getHeight();
				topY += extraPanelHeight + paddingY;
			}
			

			getTouchArea().setSize(stageWidth, topPanelMinY);
			
		}
		
		
		BottomPanel bottomPanelView = bottomPanel;
		if (bottomPanelView == null) {
			// The bottom panel is created on the first layout and reused afterwards.
			bottomPanel = new BottomPanel(app);
			bottomPanelView = bottomPanel;
			bottomPanel.init();

			addChild(bottomPanelView);
		}
		if (bottomPanelView != null) {
			bottomPanelView.setVisible(true);
		}

		bottomPanelView.validate();

		bottomPanelView.setX(sideMargin);
		// The bottom panel sits marginSize.y above the bottom edge, aligned with the side margin.
		bottomPanelView.setY(0 + getHeight() - 0 - bottomPanelView.getHeight() - this.marginSize.y);

		this.yoStage.getStageModel().getSkyModel().setScreenTopY(200 * scale);

		int stageClipHeight = (int)(getHeight() - 1);
		// The stage is clipped one pixel short of the controller's full height.
		this.yoStage.setBounds(0, 0, stageWidth, stageClipHeight);
	}

	@Override
	public void setRevealProgress(float progress) {
		// The parent's reveal handling runs first; the button group's slide is added on top of it.
		super.setRevealProgress(progress);
		
		// This is a linear slide: progress 0 puts the group at hiddenX and progress 1 puts it at
		// shownX. For example, hidden -300, shown 48 and progress 0.5 give x = -126.
		float x = hiddenX + (shownX-hiddenX)*progress;
		buttonGroup.setX(x);
	}
	
	public DetailsPanel getDetailsPanel() {
		return this.detailsPanel;
	}
}
