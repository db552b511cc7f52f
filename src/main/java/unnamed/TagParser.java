/*
 * Reads a char buffer once, at construction, into a flags bit set and an optional extra array
 * copied from a header at the buffer's start.
 */
package unnamed;

public final class TagParser {
   int kind;
   char[] data;
   int flags;
   char[] extra;

   /**
    * Parsing runs inside the delegated constructor, so kind is still -1 during parse and is set
    * only afterwards.
    */
   public TagParser(int kind, char[] chars) {
      this(chars, chars.length);
      this.kind = kind;
   }

   private TagParser(char[] chars, int length) {
      this.kind = -1;
      this.parse(chars, length);
   }

   private void parse(char[] chars, int length) {
      this.data = chars;
      this.flags = 0;
      this.extra = null;
      if(chars != null && length != 0) {
         // chars[2] is used as an index into the buffer itself. With length at least 6, one marker
         // copies chars[4] chars from offset 6 into extra, and another sets bit value 2.
         if(length >= 3 && chars[0] == 124 && chars[(short)chars[2]] == 69 && length >= 6) {
            char marker;
            if((marker = chars[3]) == 65) {
               char extraLength = chars[4];
               this.extra = new char[extraLength];
               System.arraycopy(chars, 6, this.extra, 0, extraLength);
            } else if(marker == 94) {
               this.flags |= 2;
            }
         }

         // Walks the buffer in steps of three. One code sets bit value 1 and stops the walk, while
         // two others skip ahead by chars[pos+1] or by twice that. For example, at pos 0 the
         // doubling case with chars[1]=4 moves to 0+8+3=11.
         for(int pos = 0; pos < length; pos += 3) {
            switch(chars[pos]) {
            case 35:
               this.flags |= 1;
               return;
            case 65:
               pos += chars[pos + 1];
               break;
            case 91:
               pos += chars[pos + 1] << 1;
               break;
            default:
               break;
            }
         }

      }
   }
}
