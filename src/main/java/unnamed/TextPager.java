/*
 * Pages a text file from the device file system onto a canvas without loading it whole: it reads
 * one chunk of bytes at a time, wraps that chunk into display lines and draws one page of them.
 * open sets up the shared connection and stream. Each move that needs new text then follows the
 * same order: pick a byte offset, seekTo it, decodeChunk into buffer, paginate buffer into lines,
 * and point lineIndex at the top visible line. Moves that stay inside the loaded lines only change
 * lineIndex. Font and colour changes go through a preview step (setCursor, zoomTo) that is later
 * kept or dropped (scrollTo, animateTo), and start closes the file.
 */
package unnamed;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Each display line is a Bookmark whose position and chapterIndex fields are used as the line's
 * absolute file byte offset and its byte length. buffer and lines are replaced together on every
 * reload.
 */
public final class TextPager extends PageView {
   private DownloadItem item = null;
   /**
    * Bytes of the loaded window. Byte 0 sits at the file position that was passed to paginate as
    * start, which is also the position of lines element 0, so readers index it by position minus
    * that first position.
    */
   private byte[] buffer;
   private byte[] previewBuffer = null;
   /**
    * Already loaded bytes that decodeChunk puts in front of the next chunk. Only lineDown fills
    * this field, and every other reload sets it to null first so stale bytes are never prepended.
    */
   private byte[] carryBytes;
   private int chunkSize = 0;
   /**
    * Extra bytes read when readWithOverlap is set. Backward moves subtract both chunkSize and this
    * value, so the wider read ends where the old text began.
    */
   private int overlapSize = 1024;
   /**
    * Static, so all TextPager instances share one open file and one stream. The constructor resets
    * both references, and start closes them.
    */
   private static FileConnection fileConnection = null;
   private static InputStream inputStream = null;
   /**
    * Absolute file offset of the next byte the stream will return. seekTo sets it and readChunk
    * advances it by the bytes actually read, which lets decodeChunk detect the end of the file.
    */
   private long readPosition = 0L;
   /**
    * Set once the loaded chunk reaches the end of the file. paginate keeps a final line with no
    * terminator only while this is set.
    */
   private boolean reachedEnd = false;
   private boolean atBottom = false;
   private boolean atStart = true;
   private boolean atTop = false;
   private Vector lines = null;
   private Vector previewLines = null;
   /**
    * Before a reload, the file position where reading starts. After each move, the position of the
    * top visible line, which is what getZoom and the next reload use.
    */
   private long offset = 0L;
   /**
    * Index into lines of the first line drawn.
    */
   private int lineIndex = 0;
   private Font font = null;
   private Font previewFont = null;
   private int charWidth = 0;
   private int lineHeight = 0;
   private int width = 0;
   private int height = 0;
   private int linesPerPage = 0;
   private int lineSpacing = 2;
   /**
    * Row spacing used while previewing. setCursor sets it, and paint uses it in preview mode.
    */
   private int previewLineSpacing = this.lineSpacing;
   private long fileSize = 0L;
   private int topMargin = 0;
   private int textColor = 0;
   private int backgroundColor = 16777215;
   /**
    * Colours paint uses while useAltColors is set.
    */
   private int altTextColor = this.textColor;
   private int altBackgroundColor = this.backgroundColor;
   private int leftMargin = 3;
   /**
    * Subtracted from width to get the wrap width. The constructor sets it to 0, which overrides
    * this initializer.
    */
   private int horizontalPadding = 2 * this.leftMargin;
   /**
    * Byte position aimed at by seekToPercent. Every other move resets it to 0.
    */
   private float seekTarget = 0.0F;
   private boolean previewing = false;
   private boolean useAltColors = false;
   /**
    * When set, decodeChunk reads chunkSize + overlapSize bytes and may realign the start of a
    * double-byte chunk. Each caller clears it right after its reload.
    */
   private boolean readWithOverlap = false;

   public TextPager() {
      this.width = 0;
      this.height = 0;
      this.linesPerPage = 0;
      this.lineSpacing = 2;
      // The offset arithmetic in the paging methods and in seekToPercent is built on this
      // 4096-byte chunk.
      this.chunkSize = 4096;
      this.charWidth = 0;
      this.lineIndex = 0;
      this.offset = 0L;
      this.atStart = true;
      this.reachedEnd = false;
      this.horizontalPadding = 0;
      this.readPosition = 0L;
      fileConnection = null;
      inputStream = null;
      this.previewing = false;
   }

   /**
    * Returns false for a null or empty path, a missing or empty file, a stream that fails to open,
    * an encoding that cannot be detected or a first chunk that cannot be read. In most of these
    * cases it closes the file first. fontSize 0, 1 and 2 pick the small, default and large font;
    * any other value keeps the current font.
    */
   public final boolean open(DownloadItem item, int fontSize, int spacing, int textColor, int backgroundColor, int width, int height) {
      if(item != null && item.filePath != null && !item.filePath.equals("")) {
         System.currentTimeMillis();

         try {

            if(this.lines == null) {
               this.lines = new Vector();
            }

            this.previewLines = new Vector();
            this.atStart = true;
            this.atTop = false;
            this.seekTarget = 0.0F;
            this.readPosition = 0L;
            this.reachedEnd = false;
            this.atBottom = false;
            this.previewing = false;
            // Closes any stream left over from a previous file before this one is opened.
            if(!this.start()) {
               return false;
            } 
            // Mode 3 is Connector.READ_WRITE.
            fileConnection = (FileConnection)Connector.open(item.filePath, 3);

            if(fileConnection == null || !fileConnection.exists()) {
               this.start();
               return false;
            }

            if(!fileConnection.canRead()) {
               fileConnection.setReadable(true);
            }

            try {
               inputStream = fileConnection.openInputStream();
            } catch (Exception exception) {
               this.start();
            }
            if(inputStream == null) {
               this.start();
               return false;
            }

            this.fileSize = fileConnection.fileSize();
            if(this.fileSize == 0L) {
               this.start();
               return false;
            }

            item.startTime = this.fileSize;
            this.item = item;
            switch(fontSize) {
            case 0:
               this.font = AppConfig2.smallFont;
               break;
            case 1:
               this.font = AppConfig2.defaultFont;
               break;
            case 2:
               this.font = AppConfig2.largeFont;
            }

            // The width of a wide character is the default glyph width that paginate uses for
            // bytes it does not measure.
            this.charWidth = this.font.charWidth('中');
            this.lineHeight = this.font.getHeight();
            this.lineSpacing = spacing;
            this.textColor = textColor;
            this.backgroundColor = backgroundColor;
            this.width = width;
            this.height = height;
            // Splits the height left over by whole rows between top and bottom. Example: height
            // 320, spacing 2, line height 16 gives 318 % 18 = 12, so the margin is 6, and
            // linesPerPage is 320 / 18 = 17.
            this.topMargin = (this.height - this.lineSpacing) % (this.lineHeight + this.lineSpacing) / 2;
            this.linesPerPage = this.height / (this.lineHeight + this.lineSpacing);
            // A saved offset at or past the end of the file restarts reading at 0.
            if(item.readOffset >= this.fileSize) {
               item.readOffset = 0L;
            }

            this.offset = item.readOffset;
            if(this.offset > 0L) {
               this.atStart = false;
               this.atTop = false;
            } else if(this.offset == 0L) {
               this.atTop = true;
            }

            this.carryBytes = null;
            this.lineIndex = 0;
            // decodeChunk may move offset forward a few bytes to a character boundary, so paginate
            // must get offset after that call, not before it.
            this.seekTo(this.offset);
            if(!this.decodeChunk()) {
               return false;
            } else {
               // maxLines -1 asks for every line in the chunk.
               this.paginate(this.lines, this.buffer, 0, this.offset, -1, this.item.errorCode, this.font, this.width - this.horizontalPadding);
               return true;
            }
         } catch (SecurityException securityException) {
            MainCanvas.showNotice();
            return false;
         } catch (Exception exception) {
            this.start();
            exception.printStackTrace();
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Reads up to size bytes and returns a new array that holds exactly the bytes obtained. The
    * size is clamped so readPosition never passes limit; for example, size 4096, limit 10000 and
    * readPosition 8000 give a size of 2000. Returns null when there is no stream or when the first
    * read throws.
    */
   private byte[] readChunk(int size, long limit) {
      byte[] result;
      if(fileConnection != null && inputStream != null) {
         result = null;
         if(this.readPosition + (long)size > limit) {
            size = (int)(limit - this.readPosition);
         }

         byte[] data = new byte[size];

         try {
            int read;
            // One read may return fewer bytes than asked for. The loop tops up the rest in
            // 1024-byte blocks and copies only what still fits. Example: 3000 bytes arrive first,
            // leaving 1096, which are filled by 1024 bytes and then 72 from the next block.
            if((read = inputStream.read(data)) < size) {
               byte[] block = new byte[1024];

               try {
                  int copied = 0;
                  int remaining = size - read;
                  int blockRead;

                  for(; copied < remaining && (blockRead = inputStream.read(block)) > 0; block = new byte[1024]) {
                     if(copied + blockRead >= remaining) {
                        System.arraycopy(block, 0, data, read + copied, remaining - copied);
                        copied += remaining - copied;
                     } else {
                        System.arraycopy(block, 0, data, read + copied, blockRead);
                        copied += blockRead;
                     }
                  }

                  // Trimmed to what actually arrived, so a stream that ends early yields a shorter
                  // array.
                  result = new byte[read + copied];
                  System.arraycopy(data, 0, result, 0, read + copied);
               } catch (Exception exception) {
                  ;
               }
            } else {
               result = data;
            }
         } catch (Exception exception1) {
            exception1.printStackTrace();
            return null;
         }

         this.readPosition += (long)result.length;
         return result;
      } else {
         return null;
      }
   }

   /**
    * Moves forward by reading and discarding data, stopping at the end of the stream or on an
    * exception. The last block is cut to the remainder so it never reads past count; count 2500
    * reads 1024, 1024, then 452.
    */
   private static void skipBytes(InputStream stream, long count) {
      long skipped = 0L;
      byte[] block = new byte[1024];

      try {
         int read;
         while(skipped < count) {
            if(skipped + 1024L > count) {
               block = new byte[(int)(count - skipped)];
            }

            if((read = stream.read(block)) <= 0) {
               break;
            }

            skipped += (long)read;
         }
      } catch (Exception exception) {
         ;
      }
   }

   /**
    * Reopens the stream from the connection and skips from byte 0, because the stream only moves
    * forward. readPosition is then set to the requested position. Does nothing unless both the
    * connection and the stream are open.
    */
   private void seekTo(long position) {
      if(fileConnection != null && inputStream != null) {
         try {
            inputStream.close();
            inputStream = null;
            inputStream = fileConnection.openInputStream();
            skipBytes(inputStream, position);
            this.readPosition = position;
         } catch (Exception exception) {
            exception.printStackTrace();
            return;
         }
      }
   }

   /**
    * Loads the next chunk from readPosition into buffer. If carryBytes is set, it goes in front of
    * the chunk; otherwise the start is trimmed to a character boundary for the encoding id in
    * item.errorCode. Trimmed bytes are added to offset, so offset stays the file position of
    * buffer byte 0. Returns false when the read fails or no encoding is detected, and in the
    * second case it also closes the file.
    */
   private boolean decodeChunk() {
      try {
         byte[] chunk;
         if((chunk = this.readChunk(this.readWithOverlap?this.chunkSize + this.overlapSize:this.chunkSize, this.fileSize)) == null) {
            return false;
         }

         // A chunk as long as the whole file means the entire file fit in one read.
         if(this.readPosition >= this.fileSize || (long)chunk.length == this.fileSize) {
            this.reachedEnd = true;
            this.atStart = false;
         }

         // The detected encoding id is cached in item.errorCode; only values above 0 count as
         // detected.
         if(this.item.errorCode <= 0) {
            this.item.errorCode = TextDecoder.detectEncoding(chunk);
         }

         if(this.item.errorCode <= 0) {
            this.start();
            return false;
         }

         byte lead;
         // lineDown carries text that already starts on a line boundary, so no alignment is done
         // here.
         if(this.carryBytes != null && this.carryBytes.length > 0) {
            this.buffer = new byte[chunk.length + this.carryBytes.length];
            System.arraycopy(this.carryBytes, 0, this.buffer, 0, this.carryBytes.length);
            System.arraycopy(chunk, 0, this.buffer, this.carryBytes.length, chunk.length);
         } else {
            int skip;
            switch(this.item.errorCode) {
            // Two-byte encodings: a chunk of odd length drops its first byte. Example: 4097 bytes
            // become 4096 starting one byte later, and offset grows by 1.
            case 1:
            case 8:
               if(chunk.length % 2 == 0) {
                  this.buffer = chunk;
               } else {
                  this.buffer = new byte[chunk.length - 1];
                  System.arraycopy(chunk, 1, this.buffer, 0, this.buffer.length);
                  ++this.offset;
               }
               break;
            case 2:
            case 12:
               // The start is realigned only for a read with overlap that begins mid-file, where
               // it may fall inside a double-byte character; otherwise the chunk is used as read.
               if(this.readWithOverlap && this.offset > 0L && (long)this.chunkSize + (long)this.overlapSize < this.fileSize) {
                  // skip up to and including the first single-byte character
                  for(skip = 0; skip < chunk.length; ++skip) {
                     // A byte at or below 64 is taken as a single-byte character, so the text
                     // after it starts on a boundary. If no such byte exists, skip ends at
                     // chunk.length and the buffer is empty.
                     if((chunk[skip] & 255) <= 64) {
                        ++skip;
                        break;
                     }
                  }

                  this.buffer = new byte[chunk.length - skip];
                  System.arraycopy(chunk, skip, this.buffer, 0, this.buffer.length);
                  this.offset += (long)skip;
               } else {
                  this.buffer = chunk;
               }
               break;
            case 4:
            case 10:
               // A first byte of the form 10xxxxxx continues a multi-byte sequence, so the leading
               // continuation bytes are dropped, at most five. Example: 0x80 0x80 0xE4 stops on
               // 0xE4 with skip at 3, the decrement gives 2, and two bytes are dropped.
               if(((lead = chunk[0]) & 128) != 0 && (lead & 192) != 192) {
                  skip = 0;

                  do {
                     lead = chunk[skip];
                     ++skip;
                  } while((lead & 192) == 128 && skip < 6);

                  --skip;
                  this.buffer = new byte[chunk.length - skip];
                  System.arraycopy(chunk, skip, this.buffer, 0, this.buffer.length);
                  this.offset += (long)skip;
               } else {
                  this.buffer = chunk;
               }
               break;
            // Encoding id 14 is used with no alignment.
            case 14:
               this.buffer = chunk;
            }
         }

         return true;
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }
   }

   private void locatePage() {
      this.lineIndex = 0;
      if(this.offset != 0L) {
         int index = 0;
         Bookmark line = null;

         while(index < this.lines.size()) {
            line = (Bookmark)this.lines.elementAt(index);
            if(this.offset >= line.position && this.offset <= line.position + (long)line.chapterIndex - 1L) {
               break;
            }

            ++index;
         }

         this.lineIndex = index < 0?0:index;
      }

   }

   /**
    * Fills the view with the background, then draws up to linesPerPage lines, each decoded from
    * its own byte range and placed lineHeight plus spacing below the one before. In preview mode
    * it draws previewLines from the first entry with the preview font and spacing; otherwise it
    * draws lines from lineIndex with the current font.
    */
   public final void paint(Graphics graphics, int top) {
      try {
         graphics.setColor(this.useAltColors?this.altBackgroundColor:this.backgroundColor);
         graphics.fillRect(0, top, this.width, this.height);
         top += this.topMargin;
         graphics.setColor(this.useAltColors?this.altTextColor:this.textColor);
         long base;
         int index;
         int row;
         if(this.previewing) {
            graphics.setFont(this.previewFont);
            Bookmark previewLine = null;
            String previewText;
            if(this.previewLines != null && this.previewLines.size() > 0) {
               // previewBuffer starts at the first preview line, so a line's index into it is its
               // position minus that first position.
               base = ((Bookmark)this.previewLines.elementAt(0)).position;
               row = index = 0;

               while(index < this.previewLines.size() && row < this.linesPerPage) {
                  previewLine = (Bookmark)this.previewLines.elementAt(index);
                  byte[] previewBytes = new byte[previewLine.chapterIndex];
                  System.arraycopy(this.previewBuffer, (int)(previewLine.position - base), previewBytes, 0, previewLine.chapterIndex);
                  if((previewText = TextDecoder.decode(previewBytes, this.item.errorCode)) == null) {
                     // A line that fails to decode is drawn as a fixed placeholder string.
                     previewText = "编码错误";
                  }

                  // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                  graphics.drawString(previewText, this.leftMargin, top, 20);
                  top += this.lineHeight + this.previewLineSpacing;
                  ++row;
                  ++index;
               }
            }

            return;
         }

         graphics.setFont(this.font);
         index = this.lineIndex;
         Bookmark line = null;
         String text;
         if(this.lines != null && this.lines.size() > 0) {
            base = ((Bookmark)this.lines.elementAt(0)).position;
            row = 0;

            while(index < this.lines.size() && row < this.linesPerPage) {
               line = (Bookmark)this.lines.elementAt(index);
               byte[] bytes = new byte[line.chapterIndex];
               System.arraycopy(this.buffer, (int)(line.position - base), bytes, 0, line.chapterIndex);
               if((text = TextDecoder.decode(bytes, this.item.errorCode)) == null) {
                  text = "编码错误";
               }

               graphics.drawString(text, this.leftMargin, top, 20);
               top += this.lineHeight + this.lineSpacing;
               ++row;
               ++index;
            }
         }
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   /**
    * Moves forward one page by linesPerPage - 1 + extra lines. extra is 0 when AppConfig.keepLine
    * equals AppConfig2.on, which keeps the last line visible, and 1 otherwise. Example: with 17
    * lines per page and keepLine on, lineIndex 0 becomes 16.
    */
   public final void pageDown() {
      this.atStart = false;
      this.atTop = false;
      int extra = AppConfig.keepLine == AppConfig2.on?0:1;
      int target;
      // The page after the next one would not fit inside the loaded lines, so either the end of
      // the file is already loaded or a new chunk is read.
      if(this.lineIndex + 2 * this.linesPerPage - 1 + extra > this.lines.size()) {
         Bookmark line = null;
         line = (Bookmark)this.lines.elementAt(this.lines.size() - 1);
         // The last loaded line reaches the end of the file, so there is nothing more to load.
         // lineIndex only moves if the whole step stays inside lines.
         if(line.position + (long)line.chapterIndex >= this.fileSize) {
            this.reachedEnd = true;
            this.atBottom = true;
            this.lineIndex = this.lineIndex + this.linesPerPage - 1 + extra >= this.lines.size()?this.lineIndex:this.lineIndex + this.linesPerPage - 1 + extra;
         } else {
            target = this.lineIndex + this.linesPerPage;
            if(target < this.lines.size()) {
               line = (Bookmark)this.lines.elementAt(target - 1);
            } else {
               line = (Bookmark)this.lines.elementAt(this.lines.size() - 1);
            }

            this.carryBytes = null;
            this.offset = line.position;
            this.seekTo(this.offset);
            this.decodeChunk();
            this.paginate(this.lines, this.buffer, 0, this.offset, -1, this.item.errorCode, this.font, this.width - this.horizontalPadding);
            this.lineIndex = 0;
         }
      } else {
         this.lineIndex += this.linesPerPage - 1 + extra;
      }

      // Clamps lineIndex to the last line.
      if(this.lineIndex >= this.lines.size()) {
         target = 0;
         if(this.lines.size() - 1 >= 0) {
            target = this.lines.size() - 1;
         }

         this.lineIndex = target;
      }

      this.offset = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
      this.seekTarget = 0.0F;
   }

   /**
    * Moves back one page with the same step as pageDown. When the step would go before the first
    * loaded line and that text does not start the file, it reads a chunk plus overlap that ends
    * just past the current position. It then finds the current top line among the new lines and
    * steps back from there.
    */
   public final void pageUp() {
      this.atBottom = false;
      int extra = AppConfig.keepLine == AppConfig2.on?0:1;
      int newIndex;
      long firstPosition;
      if(this.lineIndex - this.linesPerPage + 1 - extra < 0) {
         firstPosition = ((Bookmark)this.lines.elementAt(0)).position;
         if(firstPosition == 0L) {
            this.atStart = true;
            this.atTop = true;
         }

         if(this.atStart) {
            newIndex = 0;
         } else {
            this.reachedEnd = false;
            long currentPosition = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
            if(this.lineIndex + 2 < this.lines.size()) {
               // The backward read ends at the line two below the top, which leaves a margin.
               // Example: that line at 10000 with chunkSize 4096 and overlap 1024 gives offset
               // 4880, and 5120 bytes are read, ending at 10000.
               this.offset = ((Bookmark)this.lines.elementAt(this.lineIndex + 2)).position;
            } else {
               this.offset = currentPosition;
            }

            this.carryBytes = null;
            // Within one chunk of the start, reading simply begins at 0 and atStart is set.
            if(this.offset - (long)this.chunkSize <= 0L) {
               this.atStart = true;
               this.offset = 0L;
            } else {
               this.offset -= (long)this.chunkSize;
               if(this.offset - (long)this.overlapSize <= 0L) {
                  this.offset = 0L;
               } else {
                  this.offset -= (long)this.overlapSize;
               }
            }

            this.readWithOverlap = true;
            this.seekTo(this.offset);
            this.decodeChunk();
            this.paginate(this.lines, this.buffer, 0, this.offset, -1, this.item.errorCode, this.font, this.width - this.horizontalPadding);
            this.readWithOverlap = false;
            newIndex = 0;

            Bookmark line;
            // Counts the lines that start before the old top line, which gives that line's index
            // among the new lines.
            while(newIndex < this.lines.size() && (line = (Bookmark)this.lines.elementAt(newIndex)).position < currentPosition) {
               ++newIndex;
            }

            newIndex = newIndex - this.linesPerPage + 1 - extra;
            newIndex = newIndex < 0?0:newIndex;
         }
      } else {
         newIndex = this.lineIndex - this.linesPerPage + 1 - extra;
      }

      this.lineIndex = newIndex;
      if(this.lineIndex >= this.lines.size()) {
         this.lineIndex = this.lines.size() - 1 < 0?0:this.lines.size() - 1;
      }

      this.offset = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
      this.seekTarget = 0.0F;
   }

   /**
    * Scrolls one line forward. While a full page still follows within lines, only lineIndex moves.
    * Otherwise it keeps the loaded text from keepFrom to the end of the last complete line in
    * carryBytes, reads the chunk that follows, and repaginates the joined bytes from keepFrom's
    * position.
    */
   public final void lineDown() {
      this.atStart = false;
      this.atTop = false;
      if(this.lineIndex + this.linesPerPage >= this.lines.size()) {
         Bookmark keepFrom = null;
         // keepFrom is the first loaded line while the top is still within the first page, and the
         // current top line after that; only bytes from there on survive the reload.
         if(this.lineIndex < this.linesPerPage) {
            keepFrom = (Bookmark)this.lines.elementAt(0);
         } else {
            keepFrom = (Bookmark)this.lines.elementAt(this.lineIndex);
         }

         this.atStart = false;
         long savedOffset = this.offset;
         long base = ((Bookmark)this.lines.elementAt(0)).position;
         Bookmark last = (Bookmark)this.lines.elementAt(this.lines.size() - 1);
         if(last.position + (long)last.chapterIndex >= this.fileSize) {
            this.reachedEnd = true;
            this.atBottom = true;
            this.lineIndex = this.lineIndex + 1 >= this.lines.size()?this.lines.size() - 1:this.lineIndex + 1;
         } else {
            int keepLength;
            // Example: last line at 9000 with length 40 and keepFrom at 8500: 540 bytes are
            // carried, copied from buffer index 8500 minus the first line's position.
            if((keepLength = (int)(last.position + (long)last.chapterIndex - keepFrom.position)) > 0) {
               this.carryBytes = new byte[keepLength];
               System.arraycopy(this.buffer, (int)(keepFrom.position - base), this.carryBytes, 0, keepLength);
            }

            // offset is set to keepFrom so paginate numbers the joined buffer from where the
            // carried bytes begin. The stream resumes right after the last complete line, where
            // the carried bytes end.
            this.offset = keepFrom.position;
            this.seekTo(last.position + (long)last.chapterIndex);
            this.decodeChunk();
            this.paginate(this.lines, this.buffer, 0, this.offset, -1, this.item.errorCode, this.font, this.width - this.horizontalPadding);
            this.lineIndex = 0;

            Bookmark line;
            // Finds the old top line again by its saved position; the increment then moves one
            // line past it.
            while(this.lineIndex < this.lines.size() && (line = (Bookmark)this.lines.elementAt(this.lineIndex)).position < savedOffset) {
               ++this.lineIndex;
            }

            ++this.lineIndex;
            this.carryBytes = null;
         }
      } else {
         this.lineIndex = this.lineIndex + 1 >= this.lines.size()?this.lines.size() - 1:this.lineIndex + 1;
      }

      this.offset = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
      this.seekTarget = 0.0F;
   }

   public final void lineUp() {
      this.reachedEnd = false;
      this.atBottom = false;
      long firstPosition;
      int anchor;
      if(this.lineIndex == 0) {
         firstPosition = ((Bookmark)this.lines.elementAt(0)).position;
         if(firstPosition != 0L) {
            // reload the text before the first line and find that line again
            long currentPosition = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
            // The backward read ends at the line linesPerPage + 2 below the top (or at the last
            // line), so the reload still covers the whole current page.
            anchor = this.lineIndex + this.linesPerPage + 2 > this.lines.size() - 1?this.lines.size() - 1:this.lineIndex + this.linesPerPage + 2;
            this.offset = ((Bookmark)this.lines.elementAt(anchor)).position;
            this.carryBytes = null;
            if(this.offset - (long)this.chunkSize <= 0L) {
               this.atStart = true;
               this.offset = 0L;
            } else {
               this.offset -= (long)this.chunkSize;
               if(this.offset - (long)this.overlapSize <= 0L) {
                  this.offset = 0L;
               } else {
                  this.offset -= (long)this.overlapSize;
               }
            }

            this.readWithOverlap = true;
            this.seekTo(this.offset);
            this.decodeChunk();
            this.paginate(this.lines, this.buffer, 0, this.offset, -1, this.item.errorCode, this.font, this.width - this.horizontalPadding);
            this.readWithOverlap = false;
            this.lineIndex = 0;

            Bookmark line;
            while(this.lineIndex < this.lines.size() && (line = (Bookmark)this.lines.elementAt(this.lineIndex)).position < currentPosition) {
               ++this.lineIndex;
            }

            // Steps from the old top line to the one above it, clamped at 0.
            --this.lineIndex;
            this.lineIndex = this.lineIndex < 0?0:this.lineIndex;
         } else {
            this.atStart = true;
            this.atTop = true;
         }
      } else {
         --this.lineIndex;
      }

      if(this.lineIndex >= this.lines.size()) {
         this.lineIndex = this.lines.size() - 1 < 0?0:this.lines.size() - 1;
      }

      this.offset = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
      this.seekTarget = 0.0F;
   }

   /**
    * Returns the reading position as a percentage with one decimal place. It takes offset as a
    * fraction of the file in tenths of a percent and adds one; atBottom forces 100. Example:
    * offset 5000 of 20000 bytes gives 250 + 1 = 251, returned as 25.1. Returns 0 if the division
    * throws, for instance while fileSize is still 0.
    */
   public final float getZoom() {
      float permille;
      try {
         if(this.atBottom) {
            permille = 1000.0F;
         } else {
            permille = this.offset * 1000L / this.fileSize + 1L;
         }
      } catch (Exception exception) {
         exception.printStackTrace();
         return 0.0F;
      }

      return (float)(long)permille / 10.0F;
   }

   /**
    * Jumps only when percent lies between 0 and AppConfig2.NOT_SET_FLOAT inclusive.
    */
   public final void setZoom(float percent) {
      if(!(percent > AppConfig2.NOT_SET_FLOAT) && !(percent < 0.0F)) {
         this.seekToPercent(percent);
      }
   }

   /**
    * Loads text around a byte target and puts the target's line at the top. The target is percent
    * of fileSize; 0 means the start, and AppConfig2.NOT_SET_FLOAT means the last chunk. Reading
    * starts overlapSize bytes before the target so the target's line is complete. offset is then
    * set back to the target, and locatePage finds its line.
    */
   private void seekToPercent(float percent) {
      try {
         this.carryBytes = null;
         if(percent == AppConfig2.NOT_SET_FLOAT) {
            // Example: for a 20000-byte file, 20000 - 4096 + 1 = 15905.
            this.seekTarget = (float)(this.fileSize - (long)this.chunkSize + 1L);
            this.seekTarget = this.seekTarget < 0.0F?0.0F:this.seekTarget;
         } else if(percent == 0.0F) {
            this.seekTarget = 0.0F;
         } else {
            this.seekTarget = (float)this.fileSize * (percent / 100.0F);
         }

         this.readWithOverlap = true;
         if((double)this.seekTarget + 0.5D >= (double)(this.seekTarget + 1.0F)) {
            this.offset = (long)(this.seekTarget + 1.0F - (float)this.overlapSize);
         } else {
            // Example: 25 percent of 20000 bytes targets 5000, so reading starts at 3976.
            this.offset = (long)(this.seekTarget - (float)this.overlapSize);
         }

         if(this.item.errorCode == 1 || this.item.errorCode == 8) {
            // Two-byte encodings start on an even byte so the byte pairs stay together.
            this.offset = this.offset % 2L == 0L?this.offset:this.offset - 1L;
         }

         this.offset = this.offset < 0L?0L:this.offset;
         this.seekTo(this.offset);
         this.decodeChunk();
         this.paginate(this.lines, this.buffer, 0, this.offset, -1, this.item.errorCode, this.font, this.width - this.horizontalPadding);
         this.offset = (long)this.seekTarget;
         this.locatePage();
         this.readWithOverlap = false;
         if(percent == AppConfig2.NOT_SET_FLOAT) {
            // Last page: the top line is half a page above the last loaded line. Example: 40 lines
            // at 17 per page gives 40 - 8 = 32.
            this.lineIndex = this.lines.size() - this.linesPerPage / 2;
            this.lineIndex = this.lineIndex < 0?0:this.lineIndex;
            this.offset = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
            this.atBottom = true;
            this.atTop = false;
            this.atStart = false;
            this.reachedEnd = true;
            return;
         }

         if(percent == 0.0F) {
            this.lineIndex = 0;
            this.offset = ((Bookmark)this.lines.elementAt(this.lineIndex)).position;
            this.atBottom = false;
            this.atTop = true;
            this.atStart = true;
            this.reachedEnd = false;
            return;
         }

         this.atStart = false;
         this.reachedEnd = false;
         this.atBottom = false;
         this.atTop = false;
      } catch (Exception exception) {
         exception.printStackTrace();
      }
   }

   /**
    * Goes to the start of the file.
    */
   public final void firstPage() {
      this.seekToPercent(0.0F);
      this.seekTarget = 0.0F;
   }

   /**
    * Goes to the last chunk of the file, with atBottom set.
    */
   public final void lastPage() {
      this.seekToPercent(AppConfig2.NOT_SET_FLOAT);
      this.seekTarget = 0.0F;
   }

   /**
    * Clears target, then splits data into display lines and adds one Bookmark per line, holding
    * the absolute position (start plus the line's index in data) and the byte length including the
    * terminator. A line ends at CR, LF or a CR/LF pair, or when the next glyph would reach
    * maxWidth. Scanning stops after maxLines entries when maxLines is above 0. Bytes after the
    * last break are dropped unless reachedEnd is set; the next reload starts at a complete line
    * and picks them up.
    */
   private void paginate(Vector target, byte[] data, int dataOffset, long start, int maxLines, int encoding, Font measureFont, int maxWidth) {
      if(data != null && target != null) {
         try {
            target.removeAllElements();
            int pos = 0;
            int lineWidth = 0;
            int lineLength = 0;

            while(pos < data.length && (target.size() != maxLines || maxLines <= 0)) {
               int current = data[pos] & 255;
               int breakLength = -1;
               int previous;
               int next;
               if(encoding == 8) {
                  if(pos + 1 >= data.length) {
                     break;
                  }

                  next = data[pos + 1] & 255;
                  // Two-byte units with the high byte first: the pair 0, 13 marks a CR, and the
                  // break takes 4 bytes, covering that unit and the one after it.
                  if(current == 0 && next == 13) {
                     breakLength = 4;
                  }
               } else if(encoding == 1) {
                  if(pos + 1 >= data.length) {
                     break;
                  }

                  next = data[pos + 1] & 255;
                  // Two-byte units with the high byte second: the pair 13, 0 marks a CR.
                  if(current == 13 && next == 0) {
                     breakLength = 4;
                  }
               } else {
                  // A single-byte CR breaks after 1 byte, or after 2 when an LF follows, so CR LF
                  // ends one line, not two. A CR as the very last byte joins the line and ends the
                  // scan.
                  if(current == 13) {
                     if(pos + 1 >= data.length) {
                        ++pos;
                        ++lineLength;
                        break;
                     }

                     breakLength = 1;

                     try {
                        // At pos 0, reading the byte before throws, and the catch leaves
                        // breakLength at 1.
                        previous = data[pos - 1] & 255;
                        next = data[pos + 1] & 255;
                        if(previous == 10) {
                           breakLength = 1;
                        }

                        if(next == 10) {
                           breakLength = 2;
                        }
                     } catch (Exception exception) {
                        ;
                     }
                  }

                  // An LF is handled the same way, with a following CR folded into the same break.
                  if(current == 10) {
                     if(pos + 1 >= data.length) {
                        ++pos;
                        ++lineLength;
                        break;
                     }

                     breakLength = 1;

                     try {
                        previous = data[pos - 1] & 255;
                        next = data[pos + 1] & 255;
                        if(previous == 13) {
                           breakLength = 1;
                        }

                        if(next == 13) {
                           breakLength = 2;
                        }
                     } catch (Exception exception1) {
                        ;
                     }
                  }
               }

               if(breakLength > 0) {
                  // Example: 10 bytes of text then CR LF at pos 10; pos becomes 12, and the line
                  // is recorded at start + 0 with length 12.
                  pos += breakLength;
                  breakLength += lineLength;
                  target.addElement(new Bookmark(this, start + (long)pos - (long)breakLength, breakLength));
                  lineLength = 0;
                  lineWidth = 0;
               } else {
                  // By default a step is two bytes, as wide as the reference wide character.
                  int step = 2;
                  int glyphWidth = this.charWidth;
                  if(encoding == 8) {
                     if(pos + 1 >= data.length) {
                        break;
                     }

                     // A zero high byte is treated as a single-byte character, so the low byte is
                     // measured. If that throws, the pair is decoded and measured as a string.
                     if(current == 0) {
                        try {
                           glyphWidth = measureFont.charWidth((char)data[pos + 1]);
                        } catch (Exception exception3) {
                           byte[] pair = new byte[2];
                           System.arraycopy(data, pos, pair, 0, 2);
                           glyphWidth = measureFont.stringWidth(TextDecoder.decode(pair, 8));
                        }
                     }
                  } else if(encoding == 1) {
                     if(pos + 1 >= data.length) {
                        break;
                     }

                     next = data[pos + 1] & 255;
                     if(next == 0) {
                        try {
                           glyphWidth = measureFont.charWidth((char)data[pos]);
                        } catch (Exception exception2) {
                           byte[] pair = new byte[2];
                           System.arraycopy(data, pos, pair, 0, 2);
                           glyphWidth = measureFont.stringWidth(TextDecoder.decode(pair, 1));
                        }
                     }
                  } else if(current < 128) {
                     try {
                        // Digits, letters, space, '.' and '/' are measured with the font; other
                        // bytes below 128 get the wide width.
                        if(current >= 48 && current <= 57 || current >= 65 && current <= 90 || current >= 97 && current <= 122 || current == 32 || current == 46 || current == 47) {
                           glyphWidth = measureFont.charWidth((char)data[pos]);
                        } else {
                           glyphWidth = this.charWidth;
                        }
                     } catch (Exception exception4) {
                        glyphWidth = this.charWidth;
                     }

                     step = 1;
                  }

                  // The glyph would reach maxWidth, so the line ends before it without advancing
                  // pos, and the glyph starts the next line.
                  if(lineWidth + glyphWidth >= maxWidth) {
                     target.addElement(new Bookmark(this, start + (long)pos - (long)lineLength, lineLength));
                     lineLength = 0;
                     lineWidth = 0;
                  } else {
                     if(step == 1) {
                        pos += step;
                        lineLength += step;
                     } else if(this.item.errorCode != 4 && this.item.errorCode != 10 || (current & 224) == 192) {
                        pos += 2;
                        lineLength += 2;
                     } else if((current & 240) == 224) {
                        pos += 3;
                        lineLength += 3;
                     } else if((current & 248) == 240) {
                        pos += 4;
                        lineLength += 4;
                     } else if((current & 252) == 248) {
                        pos += 5;
                        lineLength += 5;
                     } else if((current & 254) == 252) {
                        pos += 6;
                        lineLength += 6;
                     } else {
                        pos += 2;
                        lineLength += 2;
                     }

                     lineWidth += glyphWidth;
                  }
               }
            }

            // The final line with no terminator is kept only at the end of the file.
            if(this.reachedEnd && pos >= data.length && lineLength > 0) {
               target.addElement(new Bookmark(this, start + (long)data.length - (long)lineLength, lineLength));
            }
         } catch (Exception exception5) {
            exception5.printStackTrace();
         }
      }

   }

   /**
    * Starts a font-size preview. It copies buffer from offset (the top line) to its end into
    * previewBuffer and paginates that copy with the new font into previewLines, at most one line
    * more than fit on a page. It also overwrites charWidth, lineHeight and linesPerPage, so
    * scrollTo must follow before normal paging.
    */
   public final void setCursor(int fontSize, int spacing) {
      try {
         this.previewFont = Util.createFont(fontSize);
         this.charWidth = this.previewFont.charWidth('中');
         this.lineHeight = this.previewFont.getHeight();
         long base = ((Bookmark)this.lines.elementAt(0)).position;
         int maxLines = this.height / (this.previewFont.getHeight() + spacing);
         int skip = (int)(this.offset - base);
         this.previewBuffer = new byte[this.buffer.length - skip];
         this.previewLines = new Vector();
         System.arraycopy(this.buffer, skip, this.previewBuffer, 0, this.previewBuffer.length);
         this.linesPerPage = this.height / (this.previewFont.getHeight() + spacing);
         this.previewLineSpacing = spacing;
         this.paginate(this.previewLines, this.previewBuffer, 0, this.offset, maxLines + 1, this.item.errorCode, this.previewFont, this.width - this.horizontalPadding);
         this.previewing = true;
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   /**
    * Ends the preview. With apply, the preview text and lines become current and the new font and
    * spacing take effect; lineIndex is 0 because previewLines starts at the old top line, and
    * those lines hold about one page, so the next move past them reloads. Without apply, the
    * measures changed by setCursor are recomputed from the current font and spacing. In both cases
    * the preview data is dropped.
    */
   public final void scrollTo(boolean apply, int fontSize, int spacing) {
      this.previewing = false;
      if(apply) {
         this.buffer = this.previewBuffer;
         this.lines = this.previewLines;
         this.lineIndex = 0;
         this.font = Util.createFont(fontSize);
         this.charWidth = this.font.charWidth('中');
         this.lineHeight = this.font.getHeight();
         this.lineSpacing = spacing;
         this.topMargin = (this.height - this.lineSpacing) % (this.lineHeight + this.lineSpacing) / 2;
         this.linesPerPage = this.height / (this.lineHeight + this.lineSpacing);
      } else {
         this.charWidth = this.font.charWidth('中');
         this.lineHeight = this.font.getHeight();
         this.topMargin = (this.height - this.lineSpacing) % (this.lineHeight + this.lineSpacing) / 2;
         this.linesPerPage = this.height / (this.lineHeight + this.lineSpacing);
      }

      if(this.previewLines != null) {
         this.previewLines = null;
      }

      this.previewBuffer = null;
   }

   public final int getTextColor() {
      return this.textColor;
   }

   public final int getBackgroundColor() {
      return this.backgroundColor;
   }

   /**
    * Shows colours for a while: paint uses this pair until animateTo, which makes it the real pair
    * when apply is true.
    */
   public final void zoomTo(int textColor, int backgroundColor) {
      try {
         this.useAltColors = true;
         this.altTextColor = textColor;
         this.altBackgroundColor = backgroundColor;
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   public final void animateTo(boolean apply, int textColor, int backgroundColor) {
      this.useAltColors = false;
      if(apply) {
         this.textColor = textColor;
         this.backgroundColor = backgroundColor;
      }

   }

   /**
    * Returns the position of the line chosen by findNonBlankPage, or -1 when there is none or on
    * error.
    */
   public final long getOffset() {
      try {
         int index = 0;
         if((index = this.findNonBlankPage()) >= 0 && index < this.lines.size()) {
            Bookmark line = (Bookmark)this.lines.elementAt(index);
            return line.position;
         } else {
            return -1L;
         }
      } catch (Exception exception) {
         return -1L;
      }
   }

   /**
    * Returns the decoded text of that same line, null when there is none, or the placeholder
    * string when decoding fails.
    */
   public final String getTitle() {
      int index = this.findNonBlankPage();
      if(index < 0) {
         return null;
      }

      long base = ((Bookmark)this.lines.elementAt(0)).position;
      Bookmark line = null;
      line = (Bookmark)this.lines.elementAt(index);
      byte[] bytes = new byte[line.chapterIndex];
      System.arraycopy(this.buffer, (int)(line.position - base), bytes, 0, line.chapterIndex);
      String text = null;

      try {
         text = TextDecoder.decode(bytes, this.item.errorCode);
      } catch (Exception exception) {
         exception.printStackTrace();
      }

      if(text == null) {
         text = "编码错误";
      }

      return text;
   }

   /**
    * Finds a line with visible text, first going forward from lineIndex across at most one page,
    * then backward from lineIndex to 0. A character counts as visible if it is above space; in the
    * last two positions, only space, CR and LF count as blank. Lines that fail to decode count as
    * blank. Returns -1 when every checked line is blank or on error.
    */
   private int findNonBlankPage() {
      try {
         if(this.lines.size() == 0) {
            return -1;
         } else {
            int counted = 0;
            int index = this.lineIndex;
            long base = ((Bookmark)this.lines.elementAt(0)).position;
            int found = -1;

            Bookmark line;
            byte[] bytes;
            boolean blank;
            String text;
            int pos;
            char ch;
            while(index < this.lines.size() && counted < this.linesPerPage) {
               line = (Bookmark)this.lines.elementAt(index);
               bytes = new byte[line.chapterIndex];
               System.arraycopy(this.buffer, (int)(line.position - base), bytes, 0, line.chapterIndex);
               if((text = TextDecoder.decode(bytes, this.item.errorCode)) == null) {
                  ++counted;
                  ++index;
                  continue;
               }

               blank = true;

               for(pos = 0; pos < text.length(); ++pos) {
                  ch = text.charAt(pos);
                  if(pos < text.length() - 2?text.charAt(pos) > ' ':ch != ' ' && ch != '\n' && ch != '\r') {
                     blank = false;
                  }
               }

               if(!blank) {
                  found = index;
                  break;
               }

               ++counted;
               ++index;
            }

            if(found == -1) {
               for(index = this.lineIndex; index >= 0; --index) {
                  line = (Bookmark)this.lines.elementAt(index);
                  bytes = new byte[line.chapterIndex];
                  System.arraycopy(this.buffer, (int)(line.position - base), bytes, 0, line.chapterIndex);
                  if((text = TextDecoder.decode(bytes, this.item.errorCode)) != null) {
                     blank = true;

                     for(pos = 0; pos < text.length(); ++pos) {
                        ch = text.charAt(pos);
                        if(pos < text.length() - 2?text.charAt(pos) > ' ':ch != ' ' && ch != '\n' && ch != '\r') {
                           blank = false;
                        }
                     }

                     if(!blank) {
                        return index;
                     }
                  }
               }

               return found;
            }

            return found;
         }
      } catch (Exception exception) {
         exception.printStackTrace();
         return -1;
      }
   }

   /**
    * Closes the shared stream and connection and clears both. Returns false only if a close
    * throws, which leaves the remaining steps undone.
    */
   public final boolean start() {
      try {
         if(inputStream != null) {
            inputStream.close();
            inputStream = null;
         }

         if(fileConnection != null) {
            fileConnection.close();
            fileConnection = null;
         }

         return true;
      } catch (Exception exception) {
         exception.printStackTrace();
         return false;
      }
   }

   /**
    * Reopens the file from item.filePath and moves the stream to offset, for use after start has
    * closed it. It needs an earlier successful open, because item must already be set.
    */
   public final void clearCache() {
      try {
         this.start();
         fileConnection = (FileConnection)Connector.open(this.item.filePath, 3);
         inputStream = fileConnection.openInputStream();
         skipBytes(inputStream, this.offset);
         this.readPosition = this.offset;
      } catch (SecurityException securityException) {
         MainCanvas.showNotice();
      } catch (Exception exception) {
         exception.printStackTrace();
      }

   }

   /**
    * Applies new view dimensions and recomputes topMargin and linesPerPage. With repaginate, the
    * loaded buffer is rewrapped at the new width from its first line's position, and the line that
    * holds the saved top offset becomes the top again.
    */
   public final void scrollBy(int width, int height, boolean repaginate) {
      this.width = width;
      this.height = height;
      this.topMargin = (this.height - this.lineSpacing) % (this.lineHeight + this.lineSpacing) / 2;
      this.linesPerPage = this.height / (this.lineHeight + this.lineSpacing);
      if(repaginate) {
         long savedOffset = this.offset;
         this.offset = ((Bookmark)this.lines.elementAt(0)).position;
         this.paginate(this.lines, this.buffer, 0, this.offset, -1, this.item.errorCode, this.font, this.width - this.horizontalPadding);
         this.offset = savedOffset;
         this.locatePage();
      }

   }

   public final boolean isAtTop() {
      return this.atTop;
   }

   public final boolean isAtBottom() {
      return this.atBottom;
   }
   /**
    * Empties and drops both line lists. The buffers and the open file are left as they are; start
    * is what closes the file.
    */
   public final boolean release() {
	   if (this.lines != null){
		   this.lines.removeAllElements();
		   this.lines=null;
	   }
	   if (this.previewLines != null){
		   this.previewLines.removeAllElements();
		   this.previewLines=null;
	   }
	   return true;
   }
}
