package yo.app.tablet;

import rs.lib.DebugLog;
import rs.lib.display.DisplayContainer;
import rs.lib.event.EventListener;
import rs.lib.gui.Control;
import rs.lib.locale.LocaleManager;
import rs.lib.graphics.GraphicsUtil;
import yo.app.App;
import yo.app.context.HostContext;
import yo.app.view.ViewContainer;
import yo.app.view.bottom.BottomPanel;
import yo.app.view.screen.ForecastPanelController;
import yo.app.panel.ExtraPanel;
import yo.app.panel.HeaderPanel;
import yo.app.panel.LayoutPanel;
import yo.app.panel.ScreenController;
import yo.app.panel.SkyPanel;
import yo.app.panel.TimeBarPanel;
import yo.app.panel.TodayPanel;
import yo.app.panel.WindPanel;
import yo.host.model.HostModel;
import yo.host.model.settings.ClientSettings;
import yo.host.model.settings.CopyrightSettings;
import yo.host.model.settings.FolderSettings;
import yo.host.model.settings.LandscapeSettings;
import yo.host.model.settings.ViewSettings;
import yo.lib.stage.YoStage;
import yo.lib.ui.TemperatureIndicator;
import yo.lib.ui.copyrightBar.CopyrightBar;
import yo.lib.ui.inspector.InspectorFolder;
import yo.lib.ui.inspector.classic.ClassicInspector;

public class AppTabletScreenController extends ScreenController {
	private EventListener invalidateListener = new EventListener() {
		@Override
		public void onEvent(rs.lib.event.Event e) {
			// The invalidate is posted through the thread controller rather than run inside the
			// settings event.
			getThreadController().post(new Runnable() {
				@Override
				public void run() {
					invalidate();
				}
			});
		}
	};

	public AppTabletScreenController(App app) {
		super(app);
	}
	
	@Override
	protected void createChildren() {
		headerPanel = new HeaderPanel(app);
		forecastPanel = new ForecastPanelController(app);
		timeBarPanel = new TimeBarPanel(app);
		skyPanel = new SkyPanel(this);
		viewContainer = new ViewContainer(this);
		layoutPanel = new LayoutPanel(this);
		windPanel = new WindPanel(this);
		extraPanel = new ExtraPanel(this);
		todayPanel = new TodayPanel(this);
		
		displayContainer = new DisplayContainer();
		getScrollablePanel().addChild(displayContainer);
		getScrollablePanel().addChild(headerPanel.getView());
		getScrollablePanel().addChild(forecastPanel.getView());
		getScrollablePanel().addChild(timeBarPanel.getView());
		getScrollablePanel().addChild(skyPanel.getView());

		YoStage stage = yoStage;
		addChild(stage);
		stage.setVisible(true);
		
		GraphicsUtil.attach(this, getContent(), true);
	
		// The saved top-page flag picks the starting page. This matches ScrollablePanel.isAtTop,
		// which treats page 0 as the top.
		int pageIndex = ViewSettings.isTopPage() ? 0 : 1;
		getScrollablePanel().getScroller().setPageIndex(pageIndex);
		LandscapeSettings.getInstance().onChange.add(this.invalidateListener);
	}

	@Override
	protected void doBeforeChildrenDispose() {
		// timeBarPanel acts as the marker, so the panels are disposed and the listener removed
		// only once. A second call finds it null and goes straight to super.
		if (timeBarPanel != null) {
			headerPanel.dispose();
			headerPanel = null;
			forecastPanel.dispose();
			forecastPanel = null;
			timeBarPanel.dispose();
			timeBarPanel = null;
			skyPanel.dispose();
			skyPanel = null;
			viewContainer.dispose();
			viewContainer = null;
			layoutPanel.dispose();
			layoutPanel = null;
			windPanel.dispose();
			windPanel = null;
			LandscapeSettings.getInstance().onChange.remove(this.invalidateListener);
		}
		super.doBeforeChildrenDispose();
	}
	
	@Override
	protected void doLayout() {
		boolean rtl = LocaleManager.isRtl;
		float scale = this.stage.getDisplayInfo().dpiScale;
		HostContext hostContext = app.getHostContext();
		Control child;
		float w;
		float h;
		float todayY;
		boolean albumVisible = ViewSettings.isTopPage();
		// Layout is skipped while the stage is missing or the screen has zero width or height, and
		// runs again on a later invalidate.
		if (this.yoStage == null) {
			DebugLog.logSevere("View, yostage missing");
			return;
		}
		
		w = this.getWidth();
		h = this.getHeight();
		if ((w == 0) || (h == 0)) {
			DebugLog.logSevere("AppTabletScreenController.afterPreload(), stage.width=" + w + ", stage.height=" + h);
			return;
		}

		float top;
		top = 0;
		// With scale 2 both paddings are 8.
		padding = 4 * scale;
		sidePadding = 4 * scale;
		if (backdrop.parent != null) {
			backdrop.setWidth(this.getWidth());
			backdrop.setHeight(this.getHeight());
		}
		
		if ((getContent().parent != null) && (getContent().isVisible())) {
			child = headerPanel.getView();
			boolean headerVisible = ViewSettings.isVisible("header");
			if (child != null) child.setVisible(headerVisible);
			if (headerVisible) {
				child.setX(0);
				child.setY((float)Math.floor(top));
				// The header is 128 dp tall, floored, for example 256 at scale 2.
				child.setSize(w, (float)Math.floor(128 * scale));
				top += child.getHeight();
			}
		
			child = forecastPanel.getView();
			boolean forecastVisible = ViewSettings.isVisible("forecastPanel");
			if (child != null) child.setVisible(forecastVisible);
			if (forecastVisible) {
				this.forecastPanel.getPanel().setRoundTop(stage.hasRoundCorners());
				child.setWidth(w);
				child.validate();
				child.setX(0);
				child.setY((float)Math.floor(top));
				top += child.getHeight();
			}
		
			child = timeBarPanel.getView();
			boolean timeBarVisible = ViewSettings.isVisible("timeBar");
			if (child != null) child.setVisible(timeBarVisible);
			if (timeBarVisible) {
				child.setWidth(w);
				child.validate();
				child.setX(0);
				child.setY((float)Math.floor(top));
				top += child.getHeight();
			}
		
			// top is now the height of the header block. For example, with scale 2, a header of
			// 256, a forecast of 200 and a time bar of 60 give 516. That value also becomes the
			// scroll range, so scrolling up by 516 brings progress to 0.
			getScrollablePanel().setSize(w, top);
			float scrollPosition = top;
			if (DebugLog.topSpaceFlag) {
				scrollPosition += 140 * scale;
			}
			getScrollablePanel().setPosition(scrollPosition);
			float viewWidth = w - sidePadding;
			InspectorFolder view;
			float insetLeft;
			view = viewContainer.getFolder();
			if (view == null) {
				ClassicInspector inspector = new ClassicInspector(hostContext.getModel());
				inspector.allowClip = HostModel.clipInspector;
				inspector.setInteractive(true);
				TemperatureIndicator tempIndicator = new TemperatureIndicator(hostContext.getModel());
				view = viewContainer.createFolder(inspector, tempIndicator);
				// The folder is created on the first layout and inserted just before
				// displayContainer in the scrollable panel's child list.
				int childIndex = getScrollablePanel().children.indexOf(displayContainer);
				getScrollablePanel().addChildAt(view, childIndex);
			}
			if (this.myWasResized) {
				view.wasRotated();
			}
			if (view != null) {
				view.setVisible(true);
			}
			// The folder can be expanded only on the top page, and only while the folder setting
			// is not locked.
			boolean expandable = albumVisible && !FolderSettings.isLocked();
			viewContainer.getFolderView().setExpandable(expandable);
			view.setWidth(w);
			view.setStageHorizontalMargin((int)sidePadding);
			view.validate();
			view.setX(0);
			view.setY(top + padding);
			float viewTop = view.getY();
			float viewBottom = view.getHeight() + viewTop;
			insetLeft = view.getView().getX() - sidePadding;
			// On the lower page the folder's bottom counts as 0, so it does not push the content
			// height.
			float folderBottom = albumVisible ? viewBottom : 0;

			// The wind panel's y: below the folder in RTL, and below the sky panel plus padding
			// otherwise.
			int windY = (int)viewBottom;
			child = skyPanel.getView();
			if (child != null) {
				child.setVisible(true);
			}
			child.validate();
			child.setX((int)sidePadding);
		
			// The sky panel starts one padding below the header block, on a whole pixel.
			float contentTop = (int)(top + padding);
			child.setY(contentTop);
			float contentBottom = child.getHeight() + contentTop;
			// the wind panel goes below the sky panel, or below the inspector in RTL layouts
			if (!rtl) {
				windY = (int)(contentBottom + padding);
			}
			float skyBottom;
			// Both branches keep skyBottom at the sky panel's bottom; contentBottom ends as the
			// larger of that bottom and folderBottom.
			if (contentBottom > folderBottom) {
				skyBottom = contentBottom;
			} else {
				skyBottom = contentBottom;
				contentBottom = folderBottom;
			}

			Control forecastArrowContainer;
			float extraX;
			forecastArrowContainer = extraPanel.getView();
			if (forecastArrowContainer.parent == null) {
				getScrollablePanel().addChild(forecastArrowContainer);
			}
			extraX = w / 2;
			// When the block's bottom is above the folder's inner view bottom plus padding, the
			// extra panel is centred between the inner view's x and the sky content's right edge.
			// For example, view x 20 and sky content x 0 with width 300 at sidePadding 8 give (20
			// + 308 - 8) / 2 = 160. Otherwise it sits at w / 2.
			if (top < (view.getView().getY() + view.getView().getHeight() + padding)) {
				float skyRight = skyPanel.getContentView().getX() + skyPanel.getContentView().getWidth();
				skyRight += sidePadding;
				extraX = view.getView().getX() + skyRight - sidePadding;
				extraX /= 2;
			}
			extraPanel.moveTo((int)extraX, (int)top);
			
			float windPanelX = (float)Math.floor(sidePadding);
			float windPanelY = (float)Math.floor(skyBottom + padding);
			child = windPanel.getView();
			if (child == null) {
				// The wind view is created on the first layout and then reused.
				child = windPanel.createView();
				getScrollablePanel().addChild(child);
			}
			child.validate();
			// For example, with a width of 800, a view width of 200 and sidePadding 8, RTL shows
			// the view at 592 and hides it at 800, while LTR shows it at 8 and hides it at -200,
			// just off the left edge.
			if (rtl) {
				windPanel.setShownX((int)(this.getWidth() - child.getWidth() - sidePadding));
			} 
			else {
				windPanel.setShownX((int)windPanelX);
			}
			windPanel.setHiddenX(rtl ? (int)this.getWidth() : -(int)child.getWidth());
			child.setY(windY);
			float windBottom = child.getHeight() + windY;
			windBottom += padding;
			// contentBottom grows to cover the wind panel plus one padding.
			if (windBottom > contentBottom) {
				contentBottom = windBottom;
			}
			Control layoutView = this.layoutPanel.view;
			if (layoutView != null) {
				if (layoutView.parent == null) {
					getScrollablePanel().addChild(layoutView);
					layoutView.validate();
					// On first attach the layout view is parked one width to the left, off screen.
					layoutView.setX(-layoutView.getWidth());
				}
				if (layoutView.isVisible()) {
					layoutView.validate();
					// A visible layout view is centred horizontally below the content. Its bottom
					// becomes top, the y from which later items are placed.
					layoutView.setX((int)(w / 2 - layoutView.getWidth() / 2));
					layoutView.setY((int)(contentBottom + padding));
					float layoutTop = layoutView.getY();
					top = layoutView.getHeight() + layoutTop;
					if (top > contentBottom) {
						contentBottom = top;
					}
				} else {
					top = contentBottom;
				}
			} else {
				top = contentBottom;
			}

			child = SkyPanel.getBottomView();
			if ((child != null) && (child.isVisible())) {
				child.setX(0);
				// The bottom view only advances top. The content height below stays at
				// contentBottom.
				child.setY(top);
				top += child.getHeight() + padding;
			}
			getContent().setSize(w, contentBottom);
		}

		float copyrightBarHeight = 0;
		CopyrightBar copyrightBar;
		boolean copyrightBarVisible = !ClientSettings.isCopyrightHidden() && !CopyrightSettings.isDisabled() && !DebugLog.copyrightOffFlag && !DebugLog.brandingOffFlag;
		copyrightBar = this.copyrightBar;
		if ((copyrightBarVisible) && (copyrightBar == null)) { 
			this.copyrightBar = new CopyrightBar(hostContext.getHost());
			copyrightBar = this.copyrightBar;
			// The bar is created once, 64 dp tall, and then only shown or hidden.
			copyrightBar.setHeight(64 * scale);
			copyrightBar.setBackgroundVisible(true);
			this.addChild(copyrightBar);
		}
		if (copyrightBar != null) {
			copyrightBar.setVisible(copyrightBarVisible);
		}
		if (copyrightBarVisible) {
			copyrightBar.setWidth(w);
			copyrightBar.validate();
			copyrightBar.setX(0);
			// The bar is pinned to the screen bottom. Its height is subtracted when placing the
			// today and bottom panels.
			copyrightBar.setY(this.getHeight() - copyrightBar.getHeight());
			copyrightBarHeight += copyrightBar.getHeight();
		}

		child = this.todayPanel.getView();
		if (child != null) {
			if (child.isVisible()) {
				if (child.parent == null) {
					// A visible today view is attached to the content on demand. A hidden one is
					// detached below.
					this.getContent().addChild(child);
				}
				if (child.isVisible()) {
					child.validate();
					float childX = (int)(w / 2 - child.getWidth() / 2);
					// The panel goes a quarter of the way down the free space below top, but never
					// closer than one padding to top. For example, h 1200, bar 128, top 700 and
					// height 100 give 700 + 272 / 4 = 768. With top 1100 the result is 1068, which
					// is raised to 1108.
					todayY = ((1f * (h - copyrightBarHeight - top - child.getHeight())) / 4) + top;
					if (todayY <= top + padding) {
					    todayY = top + padding;
					}
					child.setX(childX);
					child.setY((int)todayY);
					float aboutBottom = child.getY() + child.getHeight();
				}
			}
			else if (child.parent != null) {
			    child.parent.removeChild(child);
			}
		}

		BottomPanel bottomPanel = this.bottomPanel;
		if (bottomPanel == null) {
			bottomPanel = new BottomPanel(this.app);
			this.bottomPanel = bottomPanel;
			// init runs once, before the panel is added to the screen.
			this.bottomPanel.init();
			this.addChild(bottomPanel);
		}
		if (bottomPanel != null) {
			bottomPanel.setVisible(true);
		}
		bottomPanel.validate();
		bottomPanel.setX(0);
		bottomPanel.setY(0 + this.getHeight() - copyrightBarHeight - bottomPanel.getHeight());
		
		// The sky's screen top and the HUD disclosure line are both fixed at 438 dp, regardless of
		// the computed layout.
		this.yoStage.getStageModel().getSkyModel().setScreenTopY(438 * scale);
		this.yoStage.setHudDisclosureY((int)(438 * scale));
		this.yoStage.setBounds(0, 0, w, 0 + (int)(this.getHeight() - 0));
	}
}
