/*
 * A full-screen Canvas singleton whose run() thread drives the app. run() first carries out
 * numbered init steps while paint draws the splash. It then loops: it takes one pending key or
 * touch, or repeats a held key, passes it to the screen chosen by tabIndex, and either repaints or
 * waits on lock. The input callbacks and the static helpers write shared fields and call notifyAll
 * on lock when the loop is waiting. The permission notice and the update dialog take keys before
 * any screen sees them.
 */
package unnamed;

import com.tencent.mqqreader.MQQReader;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {

    public int tabIndex = 0; // 当前界面索引
    private int noKey = 0xFFFE1DC0; // 空键值
    /**
     * Holds one unread input. A second key that arrives before the loop reads it replaces the
     * first. noKey means empty.
     */
    private volatile int pendingKey = noKey;
    /**
     * Keeps the key the loop repeats while it stays down; keyReleased resets it.
     */
    private int heldKey = noKey; // 长按键值
    public static int initStep = 0; // 初始化进度步骤
    public static int initStepCount = 10; // 初始化总步骤数
    private Image splashImage = null; // 启动画面
    public static Displayable pendingDisplay = null; // 待切换的 Displayable
    public static boolean repaintNeeded = false; // 是否需要重绘
    public static boolean running = true; // 主循环运行标志
    private static long lastKeyTime = 0; // 上次按键时间
    private static final MainCanvas instance = new MainCanvas(); // 单例
    private static boolean showingNotice = false; // 是否显示通知
    private static int screenWidth = 0; // 屏幕宽度
    private static int screenHeight = 0; // 屏幕高度
    public static int pointerX = -1; // 触摸 X 坐标
    public static int pointerY = -1; // 触摸 Y 坐标
    private static Object lock = new Object(); // 线程同步锁
    private static volatile boolean waiting = false; // 主循环是否等待
    /**
     * Holds the last paintOverlay result; while it is true the main loop keeps repainting instead
     * of waiting.
     */
    private boolean needsRedraw = false; // 是否需要重绘

    MainCanvas() {
        setFullScreenMode(true);
        running = true;
        screenWidth = 0;
        screenHeight = 0;
    }

    public static MainCanvas getInstance() {
        return instance;
    }

    public final int getScreenWidth() {
        // The size is read lazily and kept afterwards. isLeftSoftkeyArea and isRightSoftkeyArea
        // read these cached fields, so both return false until this method and getScreenHeight
        // have been called.
        if (screenWidth == 0) {
            screenWidth = getWidth();
        }
        return screenWidth;
    }

    public final int getScreenHeight() {
        if (screenHeight == 0) {
            screenHeight = getHeight();
        }
        return screenHeight;
    }

    /**
     * 获取当前 Tab 对应的界面实例
     * 0=主页(AppContext), 1=阅读(ReadingScreen)
     */
    public final BaseScreen getCurrentScreen() {
        if (tabIndex >= 0 && tabIndex < 2) {
            return getScreen(tabIndex);
        }
        return null;
    }

    /**
     * 根据 Tab 索引获取界面实例
     * @param index Tab 索引
     * @return 对应的 BaseScreen 实例，其他索引返回 null
     */
    private static BaseScreen getScreen(int index) {
        switch (index) {
            case 0: return AppContext.getInstance();
            case 1: return ReadingScreen.getInstance();
            default: return null;
        }
    }

    /**
     * 切换到指定 Tab
     * 先调用旧 Tab 的 saveAndClose()，再调用新 Tab 的 onEnter()，然后请求重绘
     * @param index Tab 索引
     */
    public final void switchScreen(int index) {
        // Out-of-range indexes are ignored, so the old screen is not closed by mistake.
        if (index < 0 || index >= 2) {
            return;
        }
        // 通知旧 Tab 退出
        BaseScreen oldScreen = getScreen(tabIndex);
        if (oldScreen != null) {
            oldScreen.saveAndClose();
        }
        tabIndex = index;
        // 通知新 Tab 进入
        BaseScreen newScreen = getScreen(index);
        if (newScreen != null) {
            newScreen.onEnter();
        }
        repaintNeeded = true;
    }

    protected final void showNotify() {
        setFullScreenMode(true);
        repaintNeeded = true;
    }

    protected final void hideNotify() {
    }

    /**
     * 触摸按下事件
     * 记录坐标后标记需要触摸处理
     * @param x 触摸 X 坐标
     * @param y 触摸 Y 坐标
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        // A touch is sent through the key slot as a special value that run() passes to
        // onPointerPressed with the stored coordinates.
        pendingKey = -1122333; // 触摸标识
        requestRepaint();
    }

    protected final void pointerReleased(int x, int y) {
    }

    /**
     * 按键按下事件
     * 如果显示通知，处理左右软键；否则处理菜单键或普通按键
     * @param keyCode 键值
     */
    protected final void keyPressed(int keyCode) {
        int key = keyCode;
        // While the notice shows, only the soft keys work: left saves the config and quits, right
        // hides the notice. Every other key is dropped.
        if (showingNotice) {
            if (isLeftSoftKey(keyCode)) {
                AppConfig.save();
                stopRunning();
                return;
            }
            if (isRightSoftKey(key)) {
                showingNotice = false;
                requestRepaint();
            }
            return;
        }
        // A consumed update key does not set pendingKey, but the loop is still woken so it can
        // react to any state changes.
        if (handleUpdateKey(keyCode)) {
            if (waiting) {
                synchronized (lock) {
                    lock.notifyAll();
                }
            }
            return;
        }
        pendingKey = keyCode;
        // The arrows and the number keys 1 and 4 become held keys and start the 500 ms repeat
        // delay. Any other key stops repeating.
        if (isUpKey(keyCode) || isDownKey(keyCode) || isLeftKey(keyCode) || isRightKey(keyCode) || keyCode == 49 || keyCode == 52) {
            heldKey = keyCode;
            lastKeyTime = System.currentTimeMillis();
        } else {
            heldKey = noKey;
        }
        if (waiting) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    /**
     * 处理更新提示框的按键
     * 更新弹窗时的左右软键/确认键行为
     * @param key 键值
     * @return true 表示已处理
     */
    private boolean handleUpdateKey(int key) {
        // While updateType is above zero, every key is consumed. Left soft or FIRE closes the
        // dialog, saves, stops and opens updateUrl. Right soft quits when updateType is 1; for any
        // other value it clears the update state and the app carries on.
        if (AppConfig.updateType > 0) {
            if (isLeftSoftKey(key) || isFireKey(key)) {
                getCurrentScreen().showDialog(null);
                AppConfig.save();
                stopRunning();
                try {
                    MQQReader.instance.platformRequest(AppConfig.updateUrl);
                } catch (ConnectionNotFoundException e) {
                    e.printStackTrace();
                }
            }
            if (isRightSoftKey(key)) {
                getCurrentScreen().showDialog(null);
                if (AppConfig.updateType == 1) {
                    AppConfig.save();
                    stopRunning();
                } else {
                    AppConfig.updateType = 0;
                    AppConfig.updateChecked = 0;
                }
            }
            return true;
        }
        return false;
    }

    protected final void keyRepeated(int keyCode) {
    }

    protected final void keyReleased(int keyCode) {
        heldKey = noKey;
    }

    /**
     * 绘制事件
     * 三种情况：通知界面、初始化启动画面、正常界面
     * @param graphics 图形上下文
     */
    public final void paint(Graphics graphics) {
        if (showingNotice) {
            Graphics g = graphics;
            MainCanvas self = this;
            // The notice box sits at the bottom: text lines plus a soft-key row of font height +
            // 6. The left label "退出" (quit) and the right label "跳过" (skip) match the soft-key
            // handling in keyPressed.
            int h = AppConfig2.smallFont.getHeight() + 6;
            int w = self.getWidth();
            int s = self.getHeight();
            String[] lines;
            if ((lines = TextUtil.wrapText("为了您更好的使用QQ阅读,我们建议您将读取和写入用户资料的权限设置成总是允许，设置后不会额外产生GPRS流量,如不设置可能会导致部分功能不可用", AppConfig2.smallFont, self.getWidth() - 5, true)) != null) {
                int y = (AppConfig2.smallFont.getHeight() + 2) * lines.length + 6;
                int y2 = self.getHeight() - y - h;
                g.setColor(3570622);
                g.fillRect(0, y2, w, y + h);
                g.setColor(16777215);
                g.setFont(AppConfig2.smallFont);
                for (int i = 0; i < lines.length; i++) {
                    g.drawString(lines[i], 2, y2 + 2 + i * (AppConfig2.smallFont.getHeight() + 2), 20);
                }
                g.drawString("退出", 0, s - 2, 36);
                g.drawString("跳过", w + 0, s - 2, 40);
            }
            return;
        }
        // While init is running, the splash is drawn: the image centred on a filled background
        // with the title below it. If the image fails, the title alone is drawn at mid-screen.
        if (instance.initStep < initStepCount) {
            Graphics g2 = graphics;
            MainCanvas self2 = this;
            int w2 = getScreenWidth();
            int s2 = self2.getScreenHeight();
            String title = "QQ阅读";
            try {
                if (self2.splashImage == null) {
                    self2.splashImage = Image.createImage("/res/splash.jpg");
                }
                g2.setColor(2254239);
                g2.fillRect(0, 0, w2, s2);
                g2.drawImage(self2.splashImage, w2 / 2, s2 / 2, 3);
                g2.setColor(16777215);
                g2.drawString(title, w2 >> 1, s2 / 2 + self2.splashImage.getHeight() / 2, 17);
            } catch (Exception e) {
                g2.setColor(16777215);
                g2.drawString(title, w2 >> 1, s2 / 2, 17);
            }
            if (AppConfig.weeklyDue) {
                String hint = "正在检查更新";
                g2.setColor(16777215);
                g2.drawString(hint, w2 / 2, s2 - 10, 33);
            }
            // On first run, the notice is switched on during the first two init steps and the
            // paint thread tries to wait on lock.
            if (AppConfig.firstRun && instance.initStep <= 1) {
                showingNotice = true;
                try {
                    waiting = true;
                    lock.wait();
                } catch (Exception e) {
                }
            }
        } else {
            BaseScreen screen = getCurrentScreen();
            if (screen != null) {
                // A requested repaint always draws the whole screen. Otherwise the whole screen is
                // drawn only when paintContent returns false and the last overlay asked for no
                // redraw.
                if (repaintNeeded) {
                    repaintNeeded = false;
                    screen.paint(graphics);
                } else if (!screen.paintContent(graphics) && !needsRedraw) {
                    screen.paint(graphics);
                }
                needsRedraw = screen.paintOverlay(graphics);
            }
        }
    }

    /**
     * 主线程运行方法
     * 两个阶段：逐项初始化、主循环事件处理
     */
    public final void run() {
        // 第一阶段：逐项初始化，每次一步
        while (instance.initStep < initStepCount) {
            // Init holds lock for each step. Steps 0–4 do their work and then advance by one. Step
            // 5 reaches default, jumps initStep straight to initStepCount and uses continue to
            // skip the increment, so with a count of 10 init ends after six passes.
            MainCanvas self = this;
            synchronized (lock) {
                try {
                    switch (initStep) {
                        case 0: // 加载应用配置
                            AppConfig.getInstance();
                            AppConfig.load();
                            LoginScreen.loadSession();
                            break;
                        case 1: // 加载统计数据并初始化解码器
                            UserStatStore.getInstance();
                            UserStatStore.loadStats();
                            AppConfig.checkWeekly();
                            TextDecoder.init();
                            break;
                        case 2: // 初始化设备型号和存储路径
                            AppConfig.modelName = System.getProperty("microedition.platform");
                            AppConfig.findStorageRoot();
                            break;
                        case 3: // 加载书架和 AppContext
                            try {
                                BookshelfStore.initBookshelf();
                                AppContext.getInstance().init();
                            } catch (SecurityException e) {
                                MainCanvas.showNotice();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        case 4: // 切换到主页 Tab
                            self.switchScreen(0);
                            break;
                        default: // 初始化完成
                            self.splashImage = null;
                            AppConfig.firstRun = false;
                            initStep = initStepCount;
                            continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initStep++;
            }
        }
        // 第二阶段：主循环
        MainCanvas self = this;
        try {
            while (running) {
                synchronized (lock) {
                    waiting = false;
                    // While another Displayable is shown, the loop waits. After it wakes it shows
                    // the canvas again, but pendingDisplay is not cleared here; only
                    // setPendingDisplay(null) stops the next pass from showing that Displayable
                    // again.
                    if (pendingDisplay != null) {
                        MQQReader.display.setCurrent(pendingDisplay);
                        waiting = true;
                        lock.wait();
                        MQQReader.display.setCurrent(instance);
                        self.setFullScreenMode(true);
                        repaintNeeded = true;
                    } else {
                        int tx = pointerX;
                        int ty = pointerY;
                        int key = noKey;
                        if (pendingKey != noKey) {
                            key = pendingKey;
                            pendingKey = noKey;
                        } else if (heldKey != noKey) {
                            if (System.currentTimeMillis() - lastKeyTime <= 500) {
                                continue;
                            }
                            key = heldKey;
                        }
                        int screenKey = key;
                        int ky = ty;
                        int kx = tx;
                        boolean needRepaint = false;
                        MainCanvas mc = self;
                        BaseScreen screen;
                        if (screenKey != mc.noKey && (screen = mc.getCurrentScreen()) != null) {
                            if (screenKey == -1122333) {
                                needRepaint = screen.onPointerPressed(kx, ky);
                            } else if (screenKey != -1122334) {
                                needRepaint = screen.handleKey(screenKey);
                            }
                        }
                        if (needRepaint) {
                            repaintNeeded = true;
                        }
                        if (!repaintNeeded && !self.needsRedraw) {
                            waiting = true;
                            // 置等待标志后再看一次：其间到达的按键不会再通知
                            if (pendingKey == noKey) {
                                lock.wait();
                            }
                        } else if (pendingDisplay != null || !running) {
                            continue;
                        } else {
                            self.repaint();
                            self.serviceRepaints();
                        }
                        // Sets the pace of about one pass per 100 ms while the loop is busy.
                        Thread.sleep(100);
                    }
                }
            }
            // Reached only after running becomes false: the screen is told first, then the MIDlet
            // is destroyed.
            AppContext.getInstance().onExit();
            MQQReader.instance.notifyDestroyed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears running and, if the loop is waiting, wakes it so it can leave its loop and run the
     * exit steps.
     */
    public static void stopRunning() {
        try {
            running = false;
            if (!waiting) {
                return;
            }
            synchronized (lock) {
                lock.notifyAll();
            }
        } catch (Exception e) {
        }
    }

    public static void requestRepaint() {
        try {
            // The loop is not woken while a foreign Displayable is pending, so that wait stays in
            // place. The flag is still set and takes effect when the canvas returns.
            if (waiting) {
                if (pendingDisplay == null) {
                    synchronized (lock) {
                        lock.notifyAll();
                    }
                }
            }
            repaintNeeded = true;
        } catch (Exception e) {
        }
    }

    public static boolean isLeftSoftkeyArea(int x, int y) {
        return x < screenWidth / 3 && x >= 0
                && y >= (screenHeight - AppConfig2.smallFont.getHeight() - 6)
                && y < screenHeight;
    }

    public static boolean isRightSoftkeyArea(int x, int y) {
        return x >= (screenWidth << 1) / 3 && x < screenWidth
                && y >= (screenHeight - AppConfig2.smallFont.getHeight() - 6)
                && y < screenHeight;
    }

    /**
     * These codes are counted as the left soft key on any device; no game action is checked.
     */
    public static boolean isLeftSoftKey(int keyCode) {
        switch (keyCode) {
            case -21:
            case -6:
            case 21:
                return true;
        }
        return false;
    }

    public static boolean isRightSoftKey(int keyCode) {
        switch (keyCode) {
            case -22:
            case -7:
            case 22:
                return true;
        }
        return false;
    }

    public static boolean isUpKey(int keyCode) {
        int action = instance.getGameAction(keyCode);
        // The number key 2 is excluded even when the device maps it to UP, so digits stay free for
        // screens. The other direction checks and the FIRE check do the same for 8, 4, 6 and 5.
        if (action != Canvas.UP || keyCode == 50) {
            return false;
        }
        return true;
    }

    public static boolean isDownKey(int keyCode) {
        int action = instance.getGameAction(keyCode);
        if (action != Canvas.DOWN || keyCode == 56) {
            return false;
        }
        return true;
    }

    public static boolean isLeftKey(int keyCode) {
        int action = instance.getGameAction(keyCode);
        if (action != Canvas.LEFT || keyCode == 52) {
            return false;
        }
        return true;
    }

    public static boolean isRightKey(int keyCode) {
        int action = instance.getGameAction(keyCode);
        if (action != Canvas.RIGHT || keyCode == 54) {
            return false;
        }
        return true;
    }

    public static boolean isFireKey(int keyCode) {
        int action = instance.getGameAction(keyCode);
        if (action != Canvas.FIRE || keyCode == 53) {
            return false;
        }
        return true;
    }

    /**
     * Tests the last touch point, not a passed-in point, with strict bounds. For x=10 and w=20,
     * only pointerX from 11 to 29 counts as inside.
     */
    public static boolean isPointerInRect(int x, int y, int w, int h) {
        if (pointerX <= x || pointerX >= x + w || pointerY <= y || pointerY >= y + h) {
            return false;
        }
        return true;
    }

    /**
     * Passing null is how the canvas comes back: a loop waiting on the old Displayable is woken
     * and shows this canvas again.
     */
    public static void setPendingDisplay(Displayable displayable) {
        pendingDisplay = displayable;
        if (waiting) {
            synchronized (lock) {
                lock.notifyAll();
            }
        }
    }

    public static void showError(String message) {
        try {
            Alert alert = new Alert("错误", message, null, AlertType.ERROR);
            alert.setTimeout(2000);
            MQQReader.display.setCurrent(alert);
        } catch (Exception e) {
        }
    }

    public static void showNotice() {
        showingNotice = true;
        // During init, paint checks the flag directly, so a repaint request is only made once init
        // has finished.
        if (instance.initStep >= initStepCount) {
            requestRepaint();
        }
    }
}
