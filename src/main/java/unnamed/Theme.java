/*
 * Holds the drawing attributes of one text or widget style and hands out shared instances by
 * style-class name. Each named style is created on first request and then reused. Every lookup
 * rewrites its skin-dependent fields from three-entry color tables indexed by AppConfig.skin, so a
 * skin change takes effect at the next lookup. Because instances are shared, a caller that changes
 * a returned Theme changes it for every holder of that style. Fields a lookup does not rewrite
 * keep the constructor defaults or whatever an earlier caller stored.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class Theme {
   public Font font;
   public int textColor;
   public int linkColor;
   public int backColor;
   public int fillColor;
   public int focusColor;
   public int buttonBorderColor;
   public int buttonFaceColor;
   public int buttonShadowColor;
   public int lineColor;
   public Image searchBarNormalImage;
   public Image searchBarFocusImage;
   public Image searchIconImage;
   public Image searchBarMirrorNormalImage;
   public Image searchBarMirrorFocusImage;
   public int padding;
   public int margin;
   private static Theme blockTitleStyle;
   private static Theme defaultStyle;
   private static Theme blueTextStyle;
   private static Theme yellowTextStyle;
   private static Theme blackTextStyle;
   private static Theme brownTextStyle;
   private static Theme blueLinkStyle;
   private static Theme pinkLinkStyle;
   private static Theme hoverLinkStyle;
   private static Theme boldBlueLinkStyle;
   private static Theme commonButtonStyle;
   private static Theme searchBarStyle;
   private static Theme circleStyle;
   private static Theme focusStyle;
   private static Theme bluePLinkStyle;
   /**
    * Each color table has one entry per skin, so AppConfig.skin must be 0, 1 or 2 whenever a table
    * is read.
    */
   private static int[] defaultTextColors;
   private static int[] blueTextColors;
   private static int[] bluePLinkColors;
   private static int[] blockTitleTextColors;
   private static int[] blockTitleFillColors;
   private static int[] pinkLinkColors;
   private static int[] hoverLinkColors;
   private static int[] hoverLinkAltColors;
   private static int[] commonButtonTextColors;
   private static int[] yellowTextColors;
   private static int[] searchBarTextColors;
   private static int[] searchBarAltColors;
   private static int[] blackTextColors;
   private static int[] listTextColors;
   private static int[] blueLineColors;
   private static int[] searchLineColors;
   private static int[] brownTextColors;
   private static int[] buttonFillColors;
   private static int[] focusBorderColors;
   private static int[] buttonBorderColors;
   private static int[] buttonFaceColors;
   private static int[] buttonShadowColors;
   private static int[] searchBarLineColors;

   static {
      defaultTextColors = new int[]{4605510, 9926988, 3102050};
      blueTextColors = new int[]{22244, 5974537, 5996938};
      bluePLinkColors = new int[]{0, 5974537, 5996938};
      blockTitleTextColors = new int[]{0, 15062188, 0};
      blockTitleFillColors = new int[]{14543856, 11901030, 1588288};
      pinkLinkColors = new int[]{13369502, 13464576, 7886370};
      hoverLinkColors = new int[]{0, 13346382, 5996938};
      hoverLinkAltColors = new int[]{0, 5974537, 5996938};
      commonButtonTextColors = new int[]{0, 5974537, 5996938};
      yellowTextColors = new int[]{8745824, 9926988, 3102050};
      searchBarTextColors = new int[]{11184810, 9926988, 5996938};
      searchBarAltColors = new int[]{0, 5974537, 5996938};
      blackTextColors = new int[]{0, 5974537, 5996938};
      listTextColors = new int[]{22244, 6964494, 3102050};
      blueLineColors = new int[]{13163747, 4791042, 993323};
      searchLineColors = new int[]{12179941, 13022875, 730151};
      brownTextColors = new int[]{14845184, 11746048, 7143424};
      buttonFillColors = new int[]{16769405, 16315625, 859171};
      focusBorderColors = new int[]{15043843, 16315625, 594969};
      buttonBorderColors = new int[]{12835297, 15194820, 1588802};
      buttonFaceColors = new int[]{10336713, 12819029, 731951};
      buttonShadowColors = new int[]{15988729, 16315629, 3167063};
      searchBarLineColors = new int[]{12179941, 10314767, 3166807};
   }

   /**
    * These defaults apply to every style until a lookup overrides them, and none of them depend on
    * the skin.
    */
   public Theme() {
      this.font = AppConfig2.smallFont;
      this.textColor = 22244;
      this.linkColor = 22244;
      this.backColor = 14543856;
      this.fillColor = 16769405;
      this.focusColor = 15043843;
      this.buttonBorderColor = 12835297;
      this.buttonFaceColor = 12835297;
      this.buttonShadowColor = 12835297;
      this.lineColor = 12179941;
      this.padding = 3;
      this.margin = 3;
   }

   /**
    * Repeated calls with the same name return the same object, refreshed for the current skin.
    */
   public static Theme getStyle(String cssClass) {
      // Names are compared exactly with equals. Null, unknown names, both gray text classes and
      // the 12 black text class all get the default style.
      if("14-block-title".equals(cssClass)) {
         if(blockTitleStyle == null) {
            blockTitleStyle = new Theme();
         }

         // Block titles rewrite both text and back colors for the current skin.
         blockTitleStyle.textColor = blockTitleTextColors[AppConfig.skin];
         blockTitleStyle.backColor = blockTitleFillColors[AppConfig.skin];
         return blockTitleStyle;
      } else if(!"14-gray-text".equals(cssClass) && !"12-gray-text".equals(cssClass) && !"12-black-text".equals(cssClass)) {
         if("14-black-text".equals(cssClass)) {
            if(blackTextStyle == null) {
               blackTextStyle = new Theme();
            }

            // The black text table holds the same three values as the button text, p-link and
            // hover-link alternate tables, but each style reads its own array.
            blackTextStyle.textColor = blackTextColors[AppConfig.skin];
            return blackTextStyle;
         } else if("14-yellow-text".equals(cssClass)) {
            if(yellowTextStyle == null) {
               yellowTextStyle = new Theme();
            }

            yellowTextStyle.textColor = yellowTextColors[AppConfig.skin];
            return yellowTextStyle;
         } else if("14-blue-link".equals(cssClass)) {
            if(blueLinkStyle == null) {
               blueLinkStyle = new Theme();
            }

            // Blue link text and link color come from the same table, so the two always match.
            blueLinkStyle.textColor = blueTextColors[AppConfig.skin];
            blueLinkStyle.linkColor = blueTextColors[AppConfig.skin];
            return blueLinkStyle;
         } else if("14-bold-blue-link".equals(cssClass)) {
            if(boldBlueLinkStyle == null) {
               boldBlueLinkStyle = new Theme();
            }

            boldBlueLinkStyle.textColor = blueTextColors[AppConfig.skin];
            boldBlueLinkStyle.linkColor = blueTextColors[AppConfig.skin];
            // This is the only style in getStyle that replaces the font, and it assigns the bold
            // font again on each lookup.
            boldBlueLinkStyle.font = AppConfig2.boldSmallFont;
            return boldBlueLinkStyle;
         } else if("14-hover-link".equals(cssClass)) {
            if(hoverLinkStyle == null) {
               hoverLinkStyle = new Theme();
            }

            hoverLinkStyle.textColor = hoverLinkColors[AppConfig.skin];
            // Hover links take text color and link color from separate tables, so the two can
            // differ per skin.
            hoverLinkStyle.linkColor = hoverLinkAltColors[AppConfig.skin];
            return hoverLinkStyle;
         } else if("14-pink-link".equals(cssClass)) {
            if(pinkLinkStyle == null) {
               pinkLinkStyle = new Theme();
            }

            pinkLinkStyle.textColor = pinkLinkColors[AppConfig.skin];
            pinkLinkStyle.linkColor = pinkLinkColors[AppConfig.skin];
            return pinkLinkStyle;
         } else if("common-button".equals(cssClass)) {
            if(commonButtonStyle == null) {
               commonButtonStyle = new Theme();
            }

            commonButtonStyle.textColor = commonButtonTextColors[AppConfig.skin];
            // The button style refreshes text, border, face, shadow and fill colors, more fields
            // than any other name in getStyle.
            commonButtonStyle.buttonBorderColor = buttonBorderColors[AppConfig.skin];
            commonButtonStyle.buttonFaceColor = buttonFaceColors[AppConfig.skin];
            commonButtonStyle.buttonShadowColor = buttonShadowColors[AppConfig.skin];
            commonButtonStyle.fillColor = buttonFillColors[AppConfig.skin];
            return commonButtonStyle;
         } else if("14-blue-text".equals(cssClass)) {
            if(blueTextStyle == null) {
               blueTextStyle = new Theme();
            }

            blueTextStyle.textColor = blueTextColors[AppConfig.skin];
            return blueTextStyle;
         } else if("blue-circle".equals(cssClass)) {
            // Blue and pink circle share one instance and never receive skin colors. Both keep the
            // constructor defaults unless a caller changes them.
            return getCircleStyle();
         } else if("pink-circle".equals(cssClass)) {
            return getCircleStyle();
         } else if("focus".equals(cssClass)) {
            if(focusStyle == null) {
               focusStyle = new Theme();
            }

            // Focus reuses the button fill table, paired with its own focus border table.
            focusStyle.fillColor = buttonFillColors[AppConfig.skin];
            focusStyle.focusColor = focusBorderColors[AppConfig.skin];
            return focusStyle;
         } else if("14-brown-text".equals(cssClass)) {
            if(brownTextStyle == null) {
               brownTextStyle = new Theme();
            }

            brownTextStyle.textColor = brownTextColors[AppConfig.skin];
            return brownTextStyle;
         } else if("14-blue-p-link".equals(cssClass)) {
            if(bluePLinkStyle == null) {
               bluePLinkStyle = new Theme();
            }

            // The p-link table differs from the blue text table only in its first skin entry.
            bluePLinkStyle.textColor = bluePLinkColors[AppConfig.skin];
            bluePLinkStyle.linkColor = bluePLinkColors[AppConfig.skin];
            return bluePLinkStyle;
         } else {
            return getDefaultStyle();
         }
      } else {
         return getDefaultStyle();
      }
   }

   public static int getListTextColor() {
      // Reads the list text color for the current skin directly, with no Theme object involved.
      return listTextColors[AppConfig.skin];
   }

   public static int getLineColor(String cssClass) {
      // Returns the skin color for blue-line or search-bar-line, and the fixed 16777215 for any
      // other name, including null.
      return "blue-line".equals(cssClass)?blueLineColors[AppConfig.skin]:("search-bar-line".equals(cssClass)?searchLineColors[AppConfig.skin]:16777215);
   }

   public static Theme getSearchBarStyle() {
      if(searchBarStyle == null) {
         searchBarStyle = new Theme();
      }

      // Unlike getStyle, this lazily created instance also carries images.
      // ImageCache.loadSkinImage is called for all five on every call, and then line, text and
      // link colors are rewritten for the skin.
      searchBarStyle.searchBarNormalImage = ImageCache.loadSkinImage("searchbar_normal.png");
      searchBarStyle.searchBarFocusImage = ImageCache.loadSkinImage("searchbar_focus.png");
      searchBarStyle.searchIconImage = ImageCache.loadSkinImage("icon_search.png");
      searchBarStyle.searchBarMirrorNormalImage = ImageCache.loadSkinImage("searchbar_mirror_normal.png");
      searchBarStyle.searchBarMirrorFocusImage = ImageCache.loadSkinImage("searchbar_mirror_focus.png");
      searchBarStyle.lineColor = searchBarLineColors[AppConfig.skin];
      searchBarStyle.textColor = searchBarTextColors[AppConfig.skin];
      searchBarStyle.linkColor = searchBarAltColors[AppConfig.skin];
      return searchBarStyle;
   }

   private static Theme getDefaultStyle() {
      if(defaultStyle == null) {
         defaultStyle = new Theme();
      }

      // Only the text color is refreshed; other fields stay at constructor values unless a holder
      // changed them.
      defaultStyle.textColor = defaultTextColors[AppConfig.skin];
      return defaultStyle;
   }

   private static Theme getCircleStyle() {
      if(circleStyle == null) {
         circleStyle = new Theme();
      }

      // Nothing is refreshed for this style, unlike every other lookup.
      return circleStyle;
   }
}
