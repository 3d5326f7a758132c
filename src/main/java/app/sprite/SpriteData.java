/*
 * Holds the drawable data of loaded sprites in parallel per-slot arrays, plus a table of sprite
 * types that point into those slots and into sequenceTable. initSpriteList sizes the slots, and
 * loadCharacterData fills one slot from the resource package through ResourceLoader, whose
 * loadSpriteTypes fills the type arrays via allocateTypes and addType. findType selects a type and
 * records it in currentIndex for getCurrentSequence, and drawCharacter renders one frame of a
 * slot. destroyCharacterData frees everything, optionally parking slot 0 so the next
 * initSpriteList puts it back.
 */
package app.sprite;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteData {
  //图片矩形池.
  private static short[][] rectTable = null;
  //缓存的英雄数据.
  private static short[] defaultRects = null;

  /**
   * Image width per slot, used to mirror rectangles when drawing facing right.
   */
  private static short[] imageWidths = null;
  private static short defaultWidth;
  //图像帧数据.
  private static byte[][] frameData = null;
  //动作数据.
  private static byte[][] actionData = null;
  //缓存的英雄数据.
  private static byte[] defaultFrameData = null;
  /**
   * The default fields hold slot 0 from destroyCharacterData(true) until the next initSpriteList
   * moves it back.
   */
  private static byte[] defaultActionData = null;
   //动作数据.
  private static byte[] actionBuffer = new byte[8];
  //图像帧数据.
  private static byte[] frameBuffer = new byte[12];
  /**
   * Set by destroyCharacterData; when true, initSpriteList restores the parked slot-0 data.
   */
  private static boolean heroCached = false;
  //图像池.
  private static Image[] spriteImages = null;
  //缓存的英雄图像.
  private static Image defaultImage = null;

  //精灵名称池（贴图文件名）
  private static String[] spriteNames = null;

  /**
   * Parallel type arrays sized by allocateTypes; entry i is the i-th type record read by
   * loadSpriteTypes.
   */
  private static short[] typeIds;
  private static byte[] subTypes;
  private static byte[] typeFlags;
  private static byte[] typeExtra;
  /**
   * Slot of the type's sprite from findSpriteIndex, which is 0 when the name is not loaded.
   */
  private static byte[] typeNameIndex;
  private static byte[] typeParams;
  //帧索引字节.
  private static byte[] typeFrameIndex;

  /**
   * Type entry chosen by the last findType, or 999 when none matched or type 0 was asked for;
   * getCurrentSequence reads it.
   */
  private static int currentIndex;

  //动作对象  ,
  protected static short[][] sequenceTable;


  // 分配精灵类型对于数组的内存
  protected static void allocateTypes(int count) {
    // Replaces all seven type arrays; a negative count throws NegativeArraySizeException.
    typeIds =  new short[count];
    subTypes =  new byte[count];
    typeFlags =  new byte[count];
    typeExtra =  new byte[count];
    typeNameIndex =  new byte[count];
    typeParams =  new byte[count];
    typeFrameIndex =  new byte[count];
  }

  //对象属性参数.
  protected static void addType(int indexID,short typeID,byte subType,byte flags,byte extra,byte param,String spriteName) {
    // Requires allocateTypes with a count above indexID, spriteNames filled with no null entry,
    // and sequenceTable loaded, since both lookups run here.
    typeIds[indexID] = typeID;
    subTypes[indexID] =  subType;
    typeFlags[indexID] =  flags;
    typeExtra[indexID] =  extra;
    typeNameIndex[indexID] = findSpriteIndex(spriteName);
    typeParams[indexID] =  param;
    typeFrameIndex[indexID] = indexOfSequence(typeID);
  }



//取出typeDate值,并返回.
protected static byte[] findType(int typeID, int subType) {
  // Returns flags, extra, sprite slot and params, or all zeros for type 0 or no match. No match
  // sets currentIndex as type 0 does.
  byte[] result = new byte[4];
  if (typeID == 0){
    //当前的索引
      currentIndex = 999;
      return result;
  }else{
      // The first entry matching both type and stored subtype byte wins.
      for(int i=0;i<typeParams.length;i++){
        if (typeIds[i] == typeID && subTypes[i] == subType){
          result[0] = typeFlags[i];
          result[1] = typeExtra[i];
          result[2] = typeNameIndex[i];
          result[3]= typeParams[i];
          currentIndex = i;
          return result;
        }
      }
      currentIndex = 999;
      return result;
  }
}

/**
 * Returns a copy of the selected type's sequence row without its column-0 type id, so row {5, 10,
 * 11, 12} gives {10, 11, 12}. With currentIndex 999 it uses the row for type 0, which is row 0 if
 * no row has type 0.
 */
protected final static short[] getCurrentSequence(){
  short[] result = null ;
  if (currentIndex == 999){
    result = new short[sequenceTable[indexOfSequence(0)].length-1];
    System.arraycopy(sequenceTable[indexOfSequence(0)],1,result,0,result.length);
  }else{
  result =new short[sequenceTable[typeFrameIndex[currentIndex]].length-1];
  System.arraycopy(sequenceTable[typeFrameIndex[currentIndex]],1,result,0,result.length);
}
return result;
}
//获取动作帧组索引
private final static byte indexOfSequence(int iTypeID){
  // Returns 0 both for a match in row 0 and for no match, so unknown types fall back to row 0.
  byte   result = 0;
  for (int i=0;i<sequenceTable.length;i++)
   {
      if ( iTypeID  == sequenceTable[i][0]) //如果类型匹配
        {
          result = (byte)i;
          break;
      }
  }
  return result;
}

private static void freeTypeArrays() {
  try {
    typeIds = null;
    subTypes = null;
    typeFlags = null;
    typeExtra = null;
    typeNameIndex = null;
    typeParams = null;
    typeFrameIndex =null;
    System.gc();
    Thread.sleep(500);
  } catch (Exception e) {
  }
}

  // 分配精灵列表,先于loadCharacterData调用
  public static void initSpriteList(int spriteListSize) {
    try {
      spriteImages = new Image[spriteListSize];
      rectTable = new short[spriteListSize][];
      frameData = new byte[spriteListSize][];
      actionData = new byte[spriteListSize][];
      imageWidths = new short[spriteListSize];
      spriteNames = new String[spriteListSize];
      // The parked slot-0 data goes into slot 0 and the cache fields are cleared, so the new
      // arrays own it; a later loadCharacterData for slot 0 then only logs an error.
      if (heroCached) { // 如果用缓存,把缓存的数据放入对象指定位置
        spriteImages[0] = defaultImage;
        rectTable [0] = defaultRects ;
        frameData[0] = defaultFrameData;
        actionData[0] = defaultActionData;
        imageWidths[0] = defaultWidth;
        spriteNames[0] = "Hero";
        defaultImage = null;
        defaultRects  = null;
        defaultFrameData = null;
        defaultActionData =null;
        defaultWidth = 0;
        System.gc();
        Thread.sleep(500);
      }
    } catch (Exception e) {
      System.out.println("NewSpriteTypeList Err: "+e.toString());
    }
  }

  // 销毁精灵图片帧动作 对象,
   public static void destroyCharacterData(boolean keepHero) {
     try {
      // keepHero true parks slot 0; false drops any earlier parked data. Every slot and all type
      // arrays are then released, so initSpriteList must run before loadCharacterData again. If it
      // is called before initSpriteList, the NullPointerException is only logged.
      heroCached = keepHero;
      if (heroCached) { // 缓存英雄
        defaultImage = spriteImages[0];
        defaultRects  = rectTable[0];
        defaultFrameData = frameData[0];
        defaultActionData =actionData[0];
        defaultWidth=imageWidths[0];
      } else if (defaultImage != null) { //没有缓存且有旧缓存就释放掉
                defaultImage = null;
        defaultRects  = null;
        defaultFrameData = null;
        defaultActionData =null;
        defaultWidth =0 ;
      }
      for (int i = 0; i < spriteImages.length; i++) {
        spriteImages[i] = null;
        rectTable[i] = null;
        frameData[i] = null;
        actionData[i] = null;
      }
               spriteImages = null;
               rectTable = null;
               frameData = null;
               actionData = null;
               imageWidths  = null;
               spriteNames = null;
           freeTypeArrays();
      System.gc();
      Thread.sleep(500);
    } catch (Exception e) {
      System.out.println("DestoryCharacterData Err: "+e.toString());
    }
  }



  // 从数据包加装角色图片帧动作
  public static void loadCharacterData(String spriteName, int i) {
    try {
      // A filled slot is left as it is. The image, rects, frames and actions come from the name's
      // .png, .cmu, .frm and .act entries. If the image is missing, getWidth throws, the error is
      // logged and the rest of the slot stays empty.
      if (spriteImages[i] != null) {
        System.out.println("LoadCharacterData Err: SpriteImg["+i+"]" +" is not empty");
      } else {
        spriteImages[i] = ResourceLoader.loadImage(spriteName + ".png");
        imageWidths[i]= (short)spriteImages[i].getWidth();
         rectTable[i] =  ResourceLoader.loadSpriteRects(spriteName + ".cmu");
         frameData[i] = ResourceLoader.loadFrames(spriteName + ".frm");
         actionData[i] = ResourceLoader.loadActions(spriteName + ".act");
        spriteNames[i] = spriteName;
       }
      } catch (Exception e) {
        System.out.println("LoadCharacterData Err" + e.toString() +
                           "FileName: " + spriteName);
      }
    }


  /**
   * Returns a shared 8-byte buffer that the next call overwrites: bytes 0 and 1 are the action's
   * data offset, 2 to 6 its five parameters and 7 its frame count, matching the index loadActions
   * builds.
   */
  protected static byte[] getActionEntry(int spriteIndex, int AcionID){
    short datIndex = (short)(actionData[spriteIndex][AcionID*8+2] & 0xff | (actionData[spriteIndex][AcionID*8+3] <<8));
    actionBuffer[0] = (byte) (datIndex <<8>>8&0xff);
        actionBuffer[1] = (byte)(datIndex >>8&0xff);
    System.arraycopy(actionData[spriteIndex],AcionID*8+4,actionBuffer,2,6);
    return actionBuffer;
  }

   /**
    * Copies frame FrameID of an action, the 12 bytes at datIndex + 12 * FrameID in the slot's
    * action data, into a shared buffer the next call overwrites; datIndex is the offset from
    * getActionEntry.
    */
   protected static byte[] getFrameEntry(  int spriteIndex, int FrameID,short datIndex){
    System.arraycopy(actionData[spriteIndex], (short)(datIndex+FrameID * 12), frameBuffer, 0, 12);
    return frameBuffer;
  }
private static DirectGraphics directGraphics;
// 画角色对象,
  protected static void drawCharacter(Graphics g ,int atX, int atY,int spriteIndex,int frameIndex,boolean directionToRight) {
    // Draws every piece of one frame, each naming a rectangle of the slot image and an offset from
    // the point given by TileMap.toScreenX and toScreenY. The clip is set to the piece's screen
    // rectangle and the whole image is drawn shifted so that rectangle lands inside it; the clip
    // is left at the last piece on return.
    directGraphics = DirectUtils.getDirectGraphics(g);
    short screenX,screenY,datIndex;
    short cfCount,pdX,pdY,rectIndex;
    short rectLeft,rectUp,rectWidth,rectHeight,destX,flipOffset;
    int cfIndex;
    screenX = TileMap.toScreenX(atX );
    screenY = TileMap.toScreenY(atY );
    // Frame index entry from loadFrames: data offset low, high, piece count; each 6-byte piece is
    // a rect index and x and y offsets as little-endian shorts.
    datIndex = (short)(frameData[spriteIndex][frameIndex*3+2] & 0xff | (frameData[spriteIndex][frameIndex*3+3] <<8));
    cfCount= frameData[spriteIndex][frameIndex*3+4];
    for (int j = 0; j < cfCount; j++) {
      cfIndex = datIndex+j*6;
         rectIndex = (short)(frameData[spriteIndex][cfIndex] & 0xff | (frameData[spriteIndex][cfIndex + 1] <<8));
         pdX = (short)(frameData[spriteIndex][cfIndex + 2] & 0xff | (frameData[spriteIndex][cfIndex + 3] <<8));
       pdY = (short)(frameData[spriteIndex][cfIndex + 4] & 0xff | (frameData[spriteIndex][cfIndex + 5] <<8));

         // rectTable holds four shorts per rectangle for each slot: left, top, width, height
         // within the image.
         rectLeft = rectTable[spriteIndex][rectIndex*4];
         rectUp = rectTable[spriteIndex][rectIndex*4 + 1];
        rectWidth = rectTable[spriteIndex][rectIndex*4 + 2];
       rectHeight = rectTable[spriteIndex][rectIndex*4 + 3];

       // Facing right mirrors both offset and image: in a 100-pixel-wide image, rect left 10 width
       // 20 starts at 70 once flipped; with screenX 200 and pdX 5, destX is 175 and the image goes
       // at 105, so flipped columns 70 to 90 fill 175 to 195.
       if (directionToRight) {
        destX = (short) (screenX - pdX - rectWidth);
        flipOffset = (short)(imageWidths[spriteIndex] - rectLeft - rectWidth);
        g.setClip(destX, screenY + pdY, rectWidth, rectHeight);
        directGraphics.drawImage(spriteImages[spriteIndex], destX - flipOffset,
                                 screenY + pdY - rectUp, Graphics.TOP | Graphics.LEFT,DirectGraphics.FLIP_HORIZONTAL);
     } else {
         g.setClip (screenX + pdX, screenY + pdY, rectWidth, rectHeight);
       g.drawImage(spriteImages[spriteIndex],screenX + pdX - rectLeft,screenY + pdY - rectUp , Graphics.TOP | Graphics.LEFT);
      }
    }
  }

  /**
   * Number of slots from initSpriteList; throws once destroyCharacterData has cleared them.
   */
  public static int getSpriteCount() {
    return spriteImages.length;
  }

  /**
   * Returns the first slot with that exact name, or 0 when none matches; every slot name must be
   * non-null, or equals is called on null and throws.
   */
  protected static byte findSpriteIndex(String aImageName) {
    byte result = 0;
         for (int i=0;i<spriteNames.length;i++)
           if (spriteNames[i].equals(aImageName))
           {
        result = (byte)i ;
               break;
           }
    return result;
  }



}
