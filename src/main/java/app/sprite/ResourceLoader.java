/*
 * Loads a packed resource file into one byte array and hands out typed pieces of it. A file table
 * of names, offsets and sizes locates each entry. The loaders parse maps, tilesets, sprite types,
 * sprite placement records, images, and rectangle, frame, action and sequence tables from that
 * array. All state is static and shared: seekFile moves the single read cursor readPos to an
 * entry's start, and each loader then advances it as it reads. loadResourceFile must run before
 * any loader, loadMap before loadTileset and readSpriteInfo since it supplies their entry names,
 * and readSpriteInfo before readNextSprite.
 */
package app.sprite;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceLoader {


  //操作当前描述、源、资源文件的信息
  private static String[] fileNames;
  /**
   * fileNames, fileOffsets and fileSizes are parallel arrays indexed by entry: the name, the byte
   * offset counted from the start of the package file (the table itself included, because
   * resourceData is read from byte 0), and the length.
   */
  private static int[] fileOffsets;
  private static int[] fileSizes;

  private static byte[] resourceData;// 当前数据包
  /**
   * Byte read from the map header by loadMap; it keeps its value until the next map load and is
   * reported by getFormatVersion.
   */
  private static byte formatVersion = 0;
  private static int resourceSize;// 当前数据包大小

  /**
   * Used only for its Class, to call getResourceAsStream with an absolute path.
   */
  private static Object resourceHost = new Object();// 取数据包的对象
  private static InputStream resourceStream;// 取数据包的操作流

  /**
   * Shared cursor into resourceData: seekFile sets it and every loader advances it, so
   * readNextSprite depends on it staying where readSpriteInfo or the previous call left it.
   */
  private static int readPos = 0;
  /**
   * Size of the entry last found by seekFile; loadImage passes it as the encoded image length.
   */
  private static int imageLength = 0;

  /**
   * tilesetName and spriteListName come from the map header read by loadMap; tileImageName comes
   * from the tileset entry read by loadTileset.
   */
  private static String tileImageName;
  private static String tilesetName;
  private static String spriteListName;

  /**
   * Reads the table at the start of the resource, then reads the same resource again from byte 0
   * up to the end of the last table entry, so the last listed entry must be the one ending
   * furthest into the file. Any failure, including an empty table where fileNames.length - 1 is
   * -1, is only logged.
   */
  public static void loadResourceFile(String resourceName) {
    try {
      // 取数据包的描叙文件
      readFileTable("/" + resourceName);
      // 取数据包的大小
      resourceSize = fileOffsets[fileNames.length - 1]
          + fileSizes[fileNames.length - 1];
      // 取数据包的数据
      resourceStream = resourceHost.getClass().getResourceAsStream(
          "/" + resourceName);
      // With a last entry at offset 4000 of size 500, 4500 bytes are read; readFully throws
      // EOFException if the stream is shorter.
      resourceData = new byte[resourceSize];
      new DataInputStream(resourceStream).readFully(resourceData, 0, resourceSize);
      resourceStream.close();
      resourceStream = null;
    } catch (Exception e) {
      System.out.println("res init err: " + e.toString());
    }
  }

  /** **************************************************************************** */
  // 供program读取当前数据包资源的的函数
  /** **************************************************************************** */
  protected static void loadMap(String fileName) {

    // Map entry layout: 2 skipped bytes, a version byte, two 20-byte names, a layer count byte,
    // two little-endian shorts for the line and row counts, two header bytes for GameMain, then
    // all tile bytes layer by layer and one collision byte per cell; the header is 50 bytes. A
    // missing entry leaves TileMap untouched.
    byte[] tempByte = new byte[20];

    int lineNum = 0;
    int rowNum = 0;
    int layNum = 0;

    try {

      if (seekFile(fileName)) {
        readPos += 2;// 跳过两个字节
        formatVersion = resourceData[readPos];
        readPos++;
        System.arraycopy(resourceData, readPos, tempByte, 0, 20);
        tilesetName = bytesToString(tempByte);
        readPos += 20;
        System.arraycopy(resourceData, readPos, tempByte, 0, 20);
        spriteListName = bytesToString(tempByte);
        readPos += 20;
        layNum = resourceData[readPos]; readPos++;
        // Two bytes form a little-endian short, so 0x2C 0x01 gives 0x012C = 300; the cast makes
        // values above 32767 negative, and a negative count makes the array allocation below
        // throw.
        lineNum = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff); readPos += 2;
        rowNum = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff); readPos += 2;
        
        GameMain.mapHeaderMode = resourceData[readPos]; readPos++;
        GameMain.mapHeaderOption = resourceData[readPos]; readPos++;

        
                
        // With a layer count of 0, tileData[0] throws in the flag loop; this is caught and
        // logged.
        TileMap.tileData = new byte[layNum][lineNum][rowNum];
        TileMap.collisionMap = new byte[lineNum][rowNum];

        // Tiles are stored by layer, then line, then row, so with 2 layers of 10 by 15 the
        // collision bytes start 300 bytes after the header.
        for (int i = 0; i < TileMap.tileData.length; i++) {
          for (int j = 0; j < TileMap.tileData[0].length; j++) {
           for (int k = 0; k < TileMap.tileData[0][0].length; k++) {
            TileMap.tileData[i][j][k] = resourceData[readPos];
            readPos++;
          }
        }
      }
      
        for (int i = 0; i < TileMap.tileData[0].length; i++) {
          for (int j = 0; j < TileMap.tileData[0][0].length; j++) {
            TileMap.collisionMap[i][j] = resourceData[readPos];
            readPos++;
          }
        }
      }
      tempByte = null;
      System.gc();
    } catch (Exception e) {
      System.out.println("Load map err: " + e.toString() + " MapName:"
          + fileName);
    }
  }

  /**
   * Needs tilesetName from loadMap. The entry holds a 20-byte image name whose last four
   * characters are replaced by .png, so tiles.bmp becomes tiles.png and a name under four
   * characters throws and is logged; a tile count and 9 bytes per tile follow.
   */
  protected static void loadTileset() {
    byte[] tempByte = new byte[20];
    
    try {
      if (seekFile(tilesetName)) {
        System.arraycopy(resourceData, readPos, tempByte, 0, 20);
        tileImageName = bytesToString(tempByte);
        int index = tileImageName.length() - 4;
        tileImageName = tileImageName.substring(0, index) + ".png";
        readPos += 20;
        
        short tileCount =(short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
        readPos += 2;
                
        // Index 0 stays 0 and tile i is stored at index i, so each array holds tileCount + 1
        // values.
        TileMap.tileDx = new short[tileCount + 1];
        TileMap.tileDy = new short[tileCount + 1];
        
        for (int i = 1; i < tileCount + 1; i++) {
          // Each 9-byte record is one skipped byte, x and y offsets as little-endian shorts, then
          // four skipped bytes.
          readPos++;
          TileMap.tileDx[i] = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
          readPos += 2;
          TileMap.tileDy[i] = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
          readPos += 2;
            readPos += 4;
        }
      }
      tempByte = null;
      
    } catch (Exception e) {
      System.out.println("Load Tile Err:" + e.toString());
    }
  }
  
  /**
   * Valid only after loadTileset; with no name set, no entry matches and loadImage returns null.
   */
  protected static Image getTileImage() {
    return loadImage(tileImageName);
  }

  // 读取精灵类型数据
  protected final static void loadSpriteTypes(String fileName) {
    // Entry layout: a count byte, then 27 bytes per type (type and subtype shorts, flags, extra,
    // 20-byte sprite name, param). SpriteData.addType looks the name up in spriteNames and the
    // type in sequenceTable, so the sprite slots and loadSpriteExtension must be loaded first; a
    // null slot name throws inside and is logged.
    byte sTypeCount;
    short type, subtype;
    byte flags, extra;
    String spriteName;
    byte param;
    byte[] tempByte = new byte[20];


    try {
      if (seekFile(fileName)) {
        sTypeCount = resourceData[readPos];
        readPos++;
        SpriteData.allocateTypes(sTypeCount);
        for (int i = 0; i < sTypeCount; i++) {
          type = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
          readPos += 2;
          // Only the subtype's low byte survives the cast in addType, so 0x0105 is stored as 5.
          subtype = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos]& 0xff);
          readPos += 2;
          flags = resourceData[readPos];
          readPos++;
          extra = resourceData[readPos];
          readPos++;
          System.arraycopy(resourceData, readPos, tempByte, 0, 20);
          spriteName = bytesToString(tempByte);
          readPos += 20;
          param = resourceData[readPos];
          readPos++;
          SpriteData.addType(i, type, (byte) subtype, flags, extra,
                             param, spriteName);
        }
      }
    } catch (Exception e) {
      System.out.println("load LoadOblFile error" + e.toString());
    }
  }

  /**
   * Skips two bytes of the sprite list entry and returns the next six, leaving readPos after them
   * so readNextSprite can walk the 44-byte records that follow. When the entry is missing the six
   * bytes are zero and readPos does not move.
   */
  protected final static byte[] readSpriteInfo() {
    byte[] tempByte = new byte[6];


    try {
      if (seekFile(spriteListName)) {
        readPos += 2;
        System.arraycopy(resourceData, readPos, tempByte, 0, 6);
        readPos += 6;
      }
    } catch (Exception e) {
      System.out.println("LoadSpriteInMap error" + e.toString());
    }
    return tempByte;
  }

  /**
   * Returns the 44 bytes at readPos and advances past them; no count is checked here. Past the
   * end, arraycopy throws before copying, so the buffer comes back all zero, and any seekFile
   * between calls moves the cursor elsewhere.
   */
  protected final static byte[] readNextSprite() {
    byte[] tempByte = new byte[44];
    try {
      System.arraycopy(resourceData, readPos, tempByte, 0, 44);
      readPos += 44;
    } catch (Exception e) {
      System.out.println("Get_NextSprite error" + e.toString());
    }
    return tempByte;
  }

  // 从数据包读取图像
  public static Image loadImage(String fileName) {
    // Decodes the entry's bytes in place with Image.createImage; decode errors are not caught here
    // and reach the caller, while a missing entry gives null.
    Image curImg = null;
    if (seekFile(fileName)) {
      curImg = Image.createImage(resourceData, readPos, imageLength);
    }
    return curImg;
  }

  // 读入精灵图片矩形数据
  protected static short[] loadSpriteRects(String FileName) {
    // Entry: 20 skipped bytes, a rect count, then four shorts per rect (left, top, width, height
    // as drawCharacter reads them), flattened so rect r sits at 4r to 4r + 3; 3 rects read 24
    // bytes into 12 shorts. Returns null if the entry is missing.
    short rectCount;
    int m = 0;
    short[] iRect = null;

    try {
      if (seekFile(FileName)) {
        readPos += 20;
        rectCount = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
        readPos += 2;
        iRect = new short[rectCount * 4];
        for (m = 0; m < rectCount; m++) {
          iRect[m * 4] = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
          readPos += 2;
          iRect[m * 4 + 1] = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
          readPos += 2;
          iRect[m * 4 + 2] = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
          readPos += 2;
          iRect[m * 4 + 3] = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
          readPos += 2;
       }
      }
    } catch (Exception e) {
      System.out.println("LoadModule Err: " + e.toString() + FileName);
    }
    return iRect;
  }

  /**
   * Two passes: the first sums the output size, the second seeks again and fills it. Output is the
   * frame count (2 bytes), a 3-byte index per frame (data offset low, high, piece count), then
   * each frame's 6-byte pieces as stored. Frames with 1 and 3 pieces give 2 + 6 + 24 = 32 bytes,
   * with offsets 8 and 14.
   */
  protected static byte[] loadFrames(String fileName){
    byte[] bTemp = null;
    short n = 0;
    short pieceCount, frameCount;
    short m = 0;

    try {
      if (seekFile(fileName)) {
        readPos += 20;
        frameCount = (short) (resourceData[readPos + 1] << 8 | resourceData [readPos] & 0xff);
        readPos += 2;
        m = (short)(frameCount * 3 + 2);
        for (int i = 0; i < frameCount; i++) {
          // Piece counts are signed bytes and m is a short, so an entry holds at most 127 pieces
          // per frame and 32767 output bytes.
          m += (resourceData[readPos] * 6);
          readPos += (1 + resourceData[readPos] * 6);
        }
        // Seeking again resets readPos to the entry start, which the second pass needs after the
        // first pass moved it.
        seekFile(fileName);
        bTemp = new byte[m];
        readPos += 20;
        frameCount = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
        bTemp[0] = resourceData[readPos];
        bTemp[1] = resourceData[readPos + 1];
        readPos += 2;
        n = (short) (frameCount * 3 + 2);
        for (int i = 0; i < frameCount; i++) {
          pieceCount = resourceData[readPos];
          readPos++;
          // 帧索引
          bTemp[i * 3 + 2] = (byte) (n << 8 >> 8 & 0xff);
          bTemp[i * 3 + 3] = (byte) (n >> 8 & 0xff);
          bTemp[i * 3 + 4] = (byte) (pieceCount & 0xff);
          // 帧数据
          System.arraycopy(resourceData, readPos, bTemp, n, pieceCount * 6);
          readPos += pieceCount * 6;
          n += pieceCount * 6;
       }
      }
    } catch (Exception e) {
      System.out.println("LoadFrames Err: " + e.toString() + fileName);
    }
    return bTemp;
  }


  /**
   * Input per action: 20 skipped bytes, a frame count byte, 5 parameter bytes, then 22 bytes per
   * frame. Output: the action count, an 8-byte index per action (data offset low and high, the 5
   * parameters, frame count), then 12 bytes per frame. Actions of 3 and 1 frames give 2 + 16 + 36
   * + 12 = 66 bytes, offsets 18 and 54.
   */
  protected static byte[] loadActions(String fileName){
    byte[] bTemp = null;
    short actionCount, m = 0;
    short frameCount;
    short n = 0;

    try {
      if (seekFile(fileName)) {
        readPos += 20;
        actionCount = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
        readPos += 2;
        m = (short)(actionCount * 8 + 2);
        for (int i = 0; i < actionCount; i++) {
          readPos += 20;
          frameCount = resourceData[readPos];
          readPos++;
          m += frameCount * 12;
          // Skips the 5 parameter bytes and the 22-byte frames to reach the next action's header.
          readPos += frameCount * 22 + 5;
        }
        seekFile(fileName);
        bTemp = new byte[m];
        readPos += 20;
        actionCount = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
        bTemp[0] = resourceData[readPos];
        bTemp[1] = resourceData[readPos + 1];
        readPos += 2;
        n = (short) (actionCount * 8 + 2);
        for (int i = 0; i < actionCount; i++) {
          readPos += 20;
          frameCount = resourceData[readPos];
          readPos++;
          bTemp[i * 8 + 2] = (byte) ((n << 8) >> 8 & 0xff);
          bTemp[i * 8 + 3] = (byte) (n >> 8 & 0xff);
          System.arraycopy(resourceData, readPos, bTemp, i * 8 + 4, 5);
          readPos += 5;
          bTemp[i * 8 + 9] = (byte) (frameCount & 0xff);
          for (int j = 0; j < frameCount; j++) {
            // Each 22-byte input frame shrinks to 12 bytes: two single bytes copied as they are,
            // then ten two-byte fields reduced to their low byte, so a field of 0x0105 keeps 5.
            bTemp[n + j * 12] = resourceData[readPos];
            readPos++;
            bTemp[n + j * 12 + 1] = resourceData[readPos];
            readPos++;
            // 以下各取两字节中的低字节
            bTemp[n + j * 12 + 2] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 3] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 4] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 5] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 6] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 7] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 8] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 9] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 10] = resourceData[readPos];
            readPos += 2;
            bTemp[n + j * 12 + 11] = resourceData[readPos];
            readPos += 2;
          }
          n += frameCount * 12;
        }
      }
    } catch (Exception e) {
      System.out.println("LoadAction Err: " + e.toString() + fileName);
    }
    return bTemp;
  }

  // 读取游戏单位扩展属性的文件
  public final static void loadSpriteExtension(String fileName) {
    // Entry: 20 skipped bytes, row and column counts, then rows of shorts. Column 0 of each row is
    // the type id indexOfSequence matches on; the rest is what getCurrentSequence returns. A
    // missing entry keeps the previous table.
    int rowCount = -1;
    int columnCount = 0;
    if (seekFile(fileName)) {
      try {
        readPos += 20;
        rowCount = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos]& 0xff);
        readPos += 2;
        columnCount = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos]& 0xff);
        readPos += 2;

        SpriteData.sequenceTable = null;
        SpriteData.sequenceTable = new short[rowCount][columnCount];
        for (int i = 0; i < rowCount; i++) {
          for (int j = 0; j < columnCount; j++) {
            SpriteData.sequenceTable[i][j] = (short) (resourceData[readPos + 1] << 8 | resourceData[readPos] & 0xff);
           readPos += 2;
          }
        }
      } catch (Exception e) {
        System.out.println("LoadSpriteExtentionProperties: " + e.toString());
      }
    }
  }

  // 供自己的函数查找文件中的索引
  private final static boolean seekFile(String FileName) {
    // Linear, case-sensitive scan where the first match wins if names repeat. It sets readPos and
    // imageLength, so any seek discards the position another loader was at. Throws
    // NullPointerException once freeResources has cleared the table.
    boolean findFlag = false;
    // 在描述文件寻找同名字的属性
    for (int i = 0; i < fileNames.length; i++) {
      if (fileNames[i].equals(FileName)) {
        readPos = fileOffsets[i];
        imageLength = fileSizes[i];
        findFlag = true;
        break;
      }
    }
    if (!findFlag) {
      System.out.println("Get File Error: " + FileName + " Not Found.");
    }
    return findFlag;
  }

  /*******************************************************************************
   * ** 查寻，读取描述文件信息 ***
   ******************************************************************************/
  private final static void readFileTable(String fileName) {
    // Table layout: a count byte, then per entry a 20-byte name and two little-endian ints, offset
    // and size, 28 bytes each. The count is a signed byte, so values over 127 turn negative and
    // the allocation throws and is logged.
    try {
      InputStream fileStream = new Object().getClass().getResourceAsStream(fileName);
      byte fileCount = (byte) fileStream.read();
      fileNames = new String[fileCount];
      fileOffsets = new int[fileCount];
      fileSizes = new int[fileCount];
      for (int i = 0; i < fileCount; i++) {
        fileNames[i] = readString(fileStream, (byte) 20);
        fileOffsets[i] = readInt(fileStream);
        fileSizes[i] = readInt(fileStream);
      }
      fileStream.close();
      fileStream = null;
      System.gc();
    } catch (Exception e) {
      System.out.println("LoadResFile: " + e.toString() + fileName);
    }
  }

  /**
   * Version byte from the last loadMap, 0 before any map is loaded.
   */
  protected static byte getFormatVersion() {
    return formatVersion;
  }


  /*******************************************************************************
   * ** 用流读数据的函数 ***
   *******************************************************************************/
  private static String readString(InputStream in, byte length) throws
      IOException {
    // Reads exactly length bytes, throwing EOFException if the stream ends first, maps each byte
    // to a char and trims, so zero or space padding is dropped.
    byte[] t = new byte[length];
    StringBuffer noteStr = new StringBuffer();
    new DataInputStream(in).readFully(t);
    for (int i = 0; i < length; i++) {
      noteStr.append( (char) t[i]);
    }
    return noteStr.toString().trim();
  }

  private static int readInt(InputStream in) throws IOException {
    // Little-endian: bytes 10 00 00 00 give 16 and 00 01 00 00 give 256.
    byte[] t = new byte[4];
    new DataInputStream(in).readFully(t);
    return (t[3] & 0xff) << 24 | (t[2] & 0xff) << 16 | (t[1] & 0xff) << 8 |
        t[0] & 0xff;
  }

  /*******************************************************************************
   * ** 其它杂项函数 ***
   *******************************************************************************/

  private static String bytesToString(byte[] bytes) {
    // Same mapping as readString, applied to a 20-byte name buffer; trim removes characters at or
    // below space at both ends, zero bytes included.
    StringBuffer myString = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      myString.append( (char) bytes[i]);
    }
    return myString.toString().trim();
  }

  /**
   * Drops the table, the package bytes and the names; readPos and formatVersion keep their values.
   * loadResourceFile must run again before any loader, since seekFile then has no table.
   */
  public static void freeResources() {
    try {
      fileNames = null;
      fileOffsets = null;
      fileSizes = null;
      tileImageName = null;
      tilesetName = null;
      spriteListName = null;
      resourceData = null;
      System.gc();
      Thread.yield();
      Thread.sleep(500);
    } catch (Exception e) {
      System.out.println("FreeRes Err: " + e.toString());
    }
  }


}
