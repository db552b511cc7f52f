/*
 * Holds application-wide constants, all fixed when the class is loaded: server addresses built by
 * appending paths to one base address, the integer and float values used to mark options on, off,
 * set or unset, three system font sizes with derived layout metrics, and colour tables. Field
 * initializers run first in text order, then the static block fills in the blank finals, so every
 * address, font and palette is ready before any other class reads it.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/** 应用程序配置 */
public final class AppConfig2 {

    public static String checkVerParam = "check_ver";

    /** 服务器地址 */
    private static String baseUrl = "http://books.example/";

    /** 主页地址. */
    public final static String indexUrl = baseUrl + "index.sc";

    /** 查询新版本地址 */
    public final static String updateUrl = baseUrl + "update/updateVersion.sc";

    /** 意见反馈地址 */
    public final static String feedbackUrl = baseUrl + "feedback/recv.sc";

    /** 书籍搜索地址. */
    public final static String searchUrl = baseUrl + "search/searchBook.sc";

    /** 个人信息地址. */
    public final static String profileUrl;

    /** 上报地址 */
    public final static String reportUrl = baseUrl + "report/recv_2.sc";

    /** 登录地址 */
    public final static String loginUrl = baseUrl + "login/login.sc";

    /** 选项功能阀值 未设置 */
    public static float NOT_SET_FLOAT = 999F;

    /** 选项功能阀值 设置 */
    public static float SET_FLOAT = 0F;

    /** 选项功能阀值 取消 */
    public static int off = 0;

    /** 选项功能阀值 开启 */
    public static int on = 1;

    /** 基准字号 */
    public static int baseSize;

    /** 页边距 */
    public static int paddingSize;

    /** 大字体 */
    public final static Font largeFont;

    /** 默认字体 */
    public final static Font defaultFont;

    /** 小字体 */
    public final static Font smallFont;

    /** 小字体（加粗） */
    public final static Font boldSmallFont;

    /** 按钮的垂直高度 */
    public final static int buttonHeight;

    /**
     * Unlike the palettes below, the night and day tables are not final and hold seven entries
     * each, so code elsewhere may swap in different arrays at runtime.
     */
    public static int[] nightPalette;

    public static int[] dayPalette;

    /**
     * This and each following palette through highlightPalette holds exactly three colour values;
     * the array references are final, but callers can still overwrite the entries.
     */
    public static final int[] buttonPalette;

    public static final int[] tabPalette;

    public static final int[] shelfPalette;

    public static final int[] listPalette;

    public static final int[] readerPalette;

    public static final int[] pageBgPalette;

    public static final int[] toolbarPalette;

    public static final int[] menuPalette;

    public static final int[] progressPalette;

    public static final int[] scrollPalette;

    public static final int[] whitePalette;

    public static final int[] sepiaPalette;

    public static final int[] grayPalette;

    public static final int[] highlightPalette;

    static {
        new StringBuffer().append(baseUrl).append("book/showBookInfo.sc?bookId=").toString();
        // profileUrl is a blank final assigned here; it reads baseUrl, which is already set
        // because field initializers that appear earlier in the class run before this block.
        profileUrl = baseUrl + "vip/profile.sc";
        new StringBuffer().append(baseUrl).append("vip/openVip.sc").toString();

        baseSize = 16;
        paddingSize = 10;

        // All three sizes use the system face, and Font.getFont returns device-dependent metrics,
        // so pixel heights differ between handsets.
        largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont( //
                Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldSmallFont = Font.getFont(Font.FACE_SYSTEM,
                Font.STYLE_BOLD, Font.SIZE_SMALL);
        // Buttons are at least 28 pixels tall: with a 14-pixel small font, 14+8=22 gives 28, while
        // a 24-pixel font gives 32.
        buttonHeight = Math.max(smallFont.getHeight() + 8,
                28);

        nightPalette = new int[] { 0x543300, 0x5A2400, 0x5B818A, 0x9F9F9F, 0x283404, 0x4B001B, 0 };
        dayPalette = new int[] { 0xE5E2CF, 0xE7D2A3, 0x14282B, 0, 0x98B267, 0xFEB9D6, 0x99C5EB };
        buttonPalette = new int[] { 0x286A9E, 0x9A6F1C, 0x2E575F };
        tabPalette = new int[] { 0xB4B4B4, 0x491B02, 0 };
        shelfPalette = new int[] { 0x82CEE5, 0x8B6729, 0x10 };
        listPalette = new int[] { 0x31AADE, 0xAF8246, 0x102021 };
        readerPalette = new int[] { 0x75BD, 0x6F4804, 0x102021 };
        pageBgPalette = new int[] { 0xEFFBFF, 0xE2D9BA, 0x214542 };
        toolbarPalette = new int[] { 0x367BBE, 0x876637, 0x10F12 };
        menuPalette = new int[] { 0xC3E7F3, 0x6E4D1B, 0x172C2F };
        progressPalette = new int[] { 0x66C4EB, 0x8A6226, 0x10F12 };
        scrollPalette = new int[] { 0x3CA7D7, 0x9A7844, 0x152B2E };
        whitePalette = new int[] { 0xFFFFFF, 0x5B2A09, 0x2F5562 };
        sepiaPalette = new int[] { 0, 0xE5D4AC, 0x2F5562 };
        grayPalette = new int[] { 0, 0x5B2A09, 0x2F5562 };
        highlightPalette = new int[] { 0xE8EFF3, 0xDECFAD, 0x133236 };

        /** 提示文字 */
        String[] tips = { "为了您更好的使用QQ阅读,我们建议您先进行一些简单的设置\n设置后不会额外产生GPRS流量,如不设置可能会频繁弹出提示框,导致部分功能不可用",
                "选中QQ阅读图标，点击左菜单：选择“应用软件接入”-“数据接入”\n将“读取用户数据”和“增加和编辑数据”两项均设置为“总是允许”\n设置完毕后再启动软件即可", };
    }
}
