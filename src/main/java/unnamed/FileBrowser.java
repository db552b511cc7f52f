/*
 * Shows the device file system as an LCDUI List so the user can browse folders and pick .txt files
 * to open or to add to the bookshelf. showRoots builds the list once from the file-system roots
 * and attaches the commands. commandAction then changes currentPath and calls listDirectory, which
 * refills the same list. Picking a text file leads to openFile, which finds or builds a
 * DownloadItem, reads the file head to detect its encoding, hands the item to the bookshelf tab
 * and shows an alert for the outcome.
 */
package unnamed;

import com.tencent.mqqreader.MQQReader;

import java.io.DataInputStream;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public final class FileBrowser implements CommandListener {
   /**
    * Command type 8 is Command.ITEM and type 2 is Command.BACK; each command is told apart in
    * commandAction by reference.
    */
   private Command addToShelfCommand = new Command("添加到书架", 8, 1);
   private Command openCommand = new Command("打开", 8, 1);
   private Command cancelCommand = new Command("取消", 2, 1);
   private Command upCommand = new Command("上5项", 8, 1);
   private Command downCommand = new Command("下5项", 8, 1);
   private Image dirIcon;
   private Image fileIcon;
   private List fileList;
   private String currentPath;

   public FileBrowser() {
      this.fileList = null;
      this.currentPath = "/";
      this.dirIcon = ImageCache.loadResImage("dir.png");
      this.fileIcon = ImageCache.loadResImage("file.png");
   }

   /**
    * The displayable is always fileList, because this listener is registered only on that list.
    */
   public final void commandAction(Command command, Displayable displayable) {
      List list = (List)displayable;
      String selected;
      if(command == this.addToShelfCommand) {
         if(list.size() > 0) {
            selected = list.getString(list.getSelectedIndex());
            // Only names ending in "txt" (any case) can be added; directories and other files are
            // ignored.
            if(selected.toLowerCase().endsWith("txt")) {
               this.openFile(selected, false);
            }
         }
      } else if(command == this.openCommand) {
         if(list.size() <= 0) {
            return;
         }

         selected = list.getString(list.getSelectedIndex());
         // Directory entries end in "/", and the parent entry is matched by its exact label.
         if(selected.endsWith("/") || selected.equals("..(上级文件夹)")) {
            // At the roots view the chosen root name, such as "E:/", becomes the whole path, and
            // the parent entry does nothing there.
            if(this.currentPath.equals("/")) {
               if(selected.equals("..(上级文件夹)")) {
                  return;
               }

               this.currentPath = selected;
            } else if(selected.equals("..(上级文件夹)")) {
               int slash;
               // The search starts at length-2 so the trailing slash is skipped. Example:
               // "E:/books/" has length 9, lastIndexOf('/', 7) gives 2, and the path becomes
               // "E:/". From "E:/", lastIndexOf('/', 1) gives -1, so the path goes back to "/" and
               // the roots are listed.
               if((slash = this.currentPath.lastIndexOf('/', this.currentPath.length() - 2)) != -1) {
                  this.currentPath = this.currentPath.substring(0, slash + 1);
               } else {
                  this.currentPath = "/";
               }
            } else {
               StringBuffer path = (new StringBuffer()).append(this.currentPath);
               this.currentPath = path.append(selected).toString();
            }

            this.listDirectory();
         } else if(selected.toLowerCase().endsWith("txt")) {
            this.openFile(selected, true);
         }
      } else if(command == this.cancelCommand) {
         // Cancel clears the shelf's finder reference and hands null to setPendingDisplay instead
         // of this list.
         ShelfCanvas.localFinder = null;
         MainCanvas.setPendingDisplay((Displayable)null);
      } else if(command == this.upCommand) {
         int index = list.getSelectedIndex();
         // Moves the selection up by five, clamped at the first entry.
         list.setSelectedIndex(index - 5 < 0?0:index - 5, true);
      } else if(command == this.downCommand) {
         int index = list.getSelectedIndex();
         int size = list.size();
         // Moves the selection down by five, clamped at the last entry.
         list.setSelectedIndex(index + 5 >= size?list.size() - 1:index + 5, true);
      }

   }

   /**
    * Builds the file URL from currentPath and the chosen name. A book already in BookIndex is
    * reused without touching the file; otherwise a new item is filled in from the file itself.
    */
   private void openFile(String fileName, boolean openNow) {
      String url = (new StringBuffer()).append("file:///").append(this.currentPath).append(fileName).toString();
      DownloadItem item;
      if((item = BookIndex.getItem(url)) == null) {
         FileConnection connection = null;
         DataInputStream in = null;

         try {
            (item = new DownloadItem((byte)1)).title = url.substring(url.lastIndexOf(47) + 1, url.length() - 4);
            item.filePath = url;
            // Mode 3 is Connector.READ_WRITE. The file is only read when the connection opens and
            // the file exists.
            if((connection = (FileConnection)Connector.open(url, 3)) != null && connection.exists()) {
               if(!connection.canRead()) {
                  connection.setReadable(true);
               }

               // only the first 1 KB is read to detect the encoding
               byte[] head;
               if(connection.fileSize() > 1024L) {
                  head = new byte[1024];
               } else {
                  head = new byte[(int)connection.fileSize()];
               }

               (in = connection.openDataInputStream()).read(head);
               // A negative result from detectEncoding marks an encoding failure, which is checked
               // just below.
               item.errorCode = TextDecoder.detectEncoding(head);
               // startTime is used here to carry the file size, so an empty file fails the next
               // check.
               item.startTime = connection.fileSize();
            }

            if(item.errorCode < 0) {
               Alert alert = new Alert("错误", "编码错误", null, AlertType.ERROR);
               alert.setTimeout(1000);
               MQQReader.display.setCurrent(alert);
               return;
            }

            if(item.startTime <= 0L) {
               Alert alert = new Alert("错误", "文件内容为空", null, AlertType.ERROR);
               alert.setTimeout(1000);
               MQQReader.display.setCurrent(alert);
               return;
            }
         } catch (SecurityException e) {
            // On a permission failure a notice is shown, and errorCode -1 makes the check after
            // this block show the error alert.
            MainCanvas.showNotice();
            item.errorCode = -1;
            item.errorText = "打开文件失败";
         } catch (Exception e) {
            item.errorCode = -1;
            item.errorText = "打开文件失败";
            e.printStackTrace();
         } finally {
            try {
               if(in != null) {
                  in.close();
               }

               if(connection != null) {
                  connection.close();
               }
            } catch (Exception e) {
               ;
            }

         }
      }

      try {
         // This check covers both items found in BookIndex and items marked as failed by the catch
         // blocks above.
         if(item.errorCode < 0) {
            Alert alert = new Alert("错误", "编码错误", null, AlertType.ERROR);
            alert.setTimeout(1000);
            MQQReader.display.setCurrent(alert);
            return;
         }

         int result;
         // From the alerts, addBook returns 0 when the book is added, -1 when it is already on the
         // shelf and -2 when the shelf is full.
         if((result = AppContext.getInstance().bookshelfTab.addBook(item, openNow)) == 0) {
            if(openNow) {
               // When tab 1 is current, savedState is set to 3 and the pending display is cleared,
               // so the list is left.
               if(MainCanvas.getInstance().tabIndex == 1) {
                  ReadingScreen.getInstance().savedState = 3;
                  MainCanvas.setPendingDisplay((Displayable)null);
               }
            } else {
               Alert alert = new Alert("添加到书架", "已添加至书架", null, AlertType.INFO);
               alert.setTimeout(1000);
               MQQReader.display.setCurrent(alert);
            }

            return;
         }

         if(result == -1) {
            // A book that is already on the shelf with state 106, or with state 105 and not
            // zipped, is opened directly by reloading its chapter instead of showing the duplicate
            // alert.
            if(openNow && (item.state == 106 || item.state == 105 && !item.zipped)) {
               if(ReadingScreen.getInstance().reloadChapter(item)) {
                  MainCanvas.getInstance().switchScreen(1);
               }

               if(MainCanvas.getInstance().tabIndex == 1) {
                  ReadingScreen.getInstance().savedState = 3;
                  MainCanvas.setPendingDisplay((Displayable)null);
               }

               return;
            }

            Alert alert = new Alert("添加到书架", "本书已在书架中存在", null, AlertType.ERROR);
            alert.setTimeout(1000);
            MQQReader.display.setCurrent(alert);
            return;
         }

         // Any other non-zero result ends here with no alert.
         if(result != -2) {
            return;
         }

         Alert alert = new Alert("错误", "已达到书架上限50个，请删除一些后重试", null, AlertType.ERROR);
         alert.setTimeout(1000);
         MQQReader.display.setCurrent(alert);
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The list is built only on the first call, as List type 3 (List.IMPLICIT); later calls show
    * the same list at its current path.
    */
   public final void showRoots() {
      try {
         if(this.fileList == null) {
            this.fileList = new List(this.currentPath, 3);
            this.fileList.setTitle(this.currentPath);
            Enumeration roots;
            if((roots = FileSystemRegistry.listRoots()) != null && this.fileList != null) {
               while(roots.hasMoreElements()) {
                  String root;
                  // Roots whose last character is code 47 ('/') get the folder icon. A root ending
                  // in "txt" or "ext" gets the file icon and ends the loop, so no later roots are
                  // added.
                  if((root = (String)roots.nextElement()).toLowerCase().charAt(root.length() - 1) == 47) {
                     this.fileList.append(root, this.dirIcon);
                  } else if(root.toLowerCase().endsWith("txt") || root.toLowerCase().endsWith("ext")) {
                     this.fileList.append(root, this.fileIcon);
                     break;
                  }
               }

               // On an IMPLICIT list the select action sends openCommand to commandAction.
               this.fileList.setSelectCommand(this.openCommand);
               this.fileList.addCommand(this.cancelCommand);
               this.fileList.addCommand(this.addToShelfCommand);
               this.fileList.addCommand(this.upCommand);
               this.fileList.addCommand(this.downCommand);
               this.fileList.setCommandListener(this);
            }
         }

         MainCanvas.setPendingDisplay(this.fileList);
      } catch (SecurityException e) {
         MainCanvas.showNotice();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Refills fileList for currentPath. The roots view lists the file-system roots with no parent
    * entry; any other path opens that directory and puts the parent entry first.
    */
   private void listDirectory() {
      Enumeration entries = null;
      FileConnection connection = null;

      try {
         this.fileList.setTitle(this.currentPath);
         this.fileList.deleteAll();
         if("/".equals(this.currentPath)) {
            entries = FileSystemRegistry.listRoots();
         } else if((connection = (FileConnection)Connector.open((new StringBuffer()).append("file:///").append(this.currentPath).toString())) != null) {
            entries = connection.list();
            this.fileList.append("..(上级文件夹)", this.dirIcon);
         }

         if(entries != null && this.fileList != null) {
            while(entries.hasMoreElements()) {
               String name;
               // Null and empty names are skipped, directories are kept by their trailing slash,
               // and of the files only "txt" names are shown.
               if((name = (String)entries.nextElement()) != null && !name.equals("")) {
                  if(name.charAt(name.length() - 1) == 47) {
                     this.fileList.append(name, this.dirIcon);
                  } else if(name.toLowerCase().endsWith("txt")) {
                     String url;
                     if((url = (new StringBuffer()).append("file:///").append(this.currentPath).append(name).toString()).indexOf("QQReader/") != -1) {
                        // hide files under QQReader/ that belong to indexed books of type 106 or unfinished type 105
                        DownloadItem item;
                        if((item = BookIndex.getItem(url)) != null && (item.state == 106 || item.state == 105 && !item.zipped)) {
                           continue;
                        }
                     }

                     this.fileList.append(name, this.fileIcon);
                  }
               }
            }
         }
      } catch (SecurityException e) {
         // After a permission failure the list is dropped and the path reset, so the next
         // showRoots builds a fresh list from the roots.
         this.fileList = null;
         this.currentPath = "/";
         MainCanvas.showNotice();
      } catch (Exception e) {
         MainCanvas.showNotice();
      } finally {
         // The directory connection is closed after its entries have been copied into the list;
         // errors while closing are ignored.
         try {
            if(connection != null) {
               connection.close();
            }
         } catch (Exception e) {
         }
      }

   }
}
