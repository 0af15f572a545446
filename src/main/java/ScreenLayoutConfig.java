// Layout rectangles for the two screen orientations.
// Each rect packs four 16-bit values: Hi<<48 | MidHi<<32 | MidLo<<16 | Lo.

public final class ScreenLayoutConfig 
{    
                         /**
                          * Each rectN group holds four int parts and one long that packs them.
                          * setScreenSize writes the parts and then the long on the same line, so
                          * after a call both forms agree. Assigning a part later from elsewhere
                          * leaves its long unchanged, and the reverse also holds. spare1 sits
                          * among the rect7 parts but is not packed into any long.
                          */
                         public static int spare1,  rect7MidHi,rect7MidLo,rect7Hi,rect7Lo; public static long rect7;
                         /**
                          * listAreaHeight is declared next to the rect8 parts but is a separate
                          * value, set to 153 when w <= h and to 115 otherwise. It is not part of
                          * rect8.
                          */
                         public static int listAreaHeight, rect8Hi,rect8MidLo, rect8MidHi,rect8Lo; public static long rect8;
                         public static int rect9Hi,rect9MidLo,rect9MidHi,rect9Lo; public static long rect9;
     public static int  rect6Hi, rect6MidLo, rect6MidHi,rect6Lo;  public static long rect6;
     /**
      * listAreaTop and listItemHeight also feed listTopWithTitle, which setScreenSize computes
      * only after a branch has set them. spare7 is set per branch, 217 or 157, and is read only
      * under its own name.
      */
     public  static int listAreaX, listAreaWidth, listAreaTop, listItemHeight, spare7;
     public static int rect2Hi, rect2MidLo, rect2MidHi,rect2Lo;  public static long rect2;
                         public static int rect10Hi,rect10MidLo,rect10MidHi,rect10Lo; public static long rect10;  
                         public static int rect3Hi, rect3MidLo,rect3MidHi,rect3Lo; public static long rect3;
                         /**
                          * softKeysY matches rect2's MidHi and keyBarClipY in each branch, 294 in
                          * one and 214 in the other, but nothing ties them together, so each must
                          * be edited by hand. listItemGap is 2 in both branches.
                          */
                         public static int listItemGap, softKeysX, softKeysWidth, softKeysY, softKeysHeight;
                         public static int  rect4Hi, rect4MidLo, rect4MidHi,rect4Lo;   public static long rect4;               
                         public static int  rect5Hi, rect5MidLo, rect5MidHi,rect5Lo;           public static long rect5;
  public static int   rect1Hi,  rect1MidLo, rect1MidHi,rect1Lo;  public static long rect1; 
  public static int  rect25Hi, rect25MidLo,rect25MidHi, rect25Lo;   public static long rect25;
  public static int  rect26Hi, rect26MidLo,rect26MidHi, rect26Lo;   public static long rect26;
  public static int  rect14Hi,rect14MidLo, rect14MidHi,rect14Lo;  public static long rect14;
  public static int  rect31Hi, rect31MidLo,rect31MidHi, rect31Lo;   public static long rect31;
  public static int  rect62Hi, rect62MidLo,rect62MidHi, rect62Lo;   public static long rect62;
  public static int  rect65Hi, rect65MidLo,rect65MidHi, rect65Lo;   public static long rect65;
  public static int  rect69Hi, rect69MidLo,rect69MidHi, rect69Lo;   public static long rect69;
  public static int  rect46Hi, rect46MidLo,rect46MidHi, rect46Lo;   public static long rect46;
  public static int  rect54Hi, rect54MidLo,rect54MidHi, rect54Lo;   public static long rect54;
  public static int  rect32Hi, rect32MidLo,rect32MidHi, rect32Lo;   public static long rect32;
  public static int  rect48Hi, rect48MidLo,rect48MidHi, rect48Lo;   public static long rect48;   
  /**
   * The key bar clip has no X field. Its width and Y follow the orientation, 240 and 294 when w <=
   * h and 320 and 214 otherwise, while the height stays 26 in both.
   */
  public static  int keyBarClipWidth, keyBarClipY, keyBarClipHeight;   
 public static int  rect72Hi, rect72MidLo,rect72MidHi, rect72Lo;  public static long rect72;  
  public static int  rect56Hi, rect56MidLo,rect56MidHi, rect56Lo;   public static long rect56;
  public static int  rect30Hi, rect30MidLo,rect30MidHi, rect30Lo;   public static long rect30;
  public static int  rect20Hi, rect20MidLo,rect20MidHi, rect20Lo;   public static long rect20;
 public static int  rect41Hi, rect41MidLo,rect41MidHi, rect41Lo;   public static long rect41;
  public static int  rect42Hi, rect42MidLo,rect42MidHi, rect42Lo;    public static long rect42;  
   public static int  rect43Hi, rect43MidLo,rect43MidHi, rect43Lo;    public static long rect43;   
  public static int  rect44Hi, rect44MidLo,rect44MidHi, rect44Lo;   public static long rect44; 
   public static int  rect45Hi, rect45MidLo,rect45MidHi, rect45Lo;   public static long rect45;   
  public static int  rect47Hi, rect47MidLo,rect47MidHi, rect47Lo;   public static long rect47;  
  public static int  rect11Hi, rect11MidLo,rect11MidHi, rect11Lo;   public static long rect11;
  public static int  rect12Hi, rect12MidLo,rect12MidHi, rect12Lo;   public static long rect12;
  public static int  rect13Hi, rect13MidLo,rect13MidHi, rect13Lo;   public static long rect13;  
  public static int  rect15Hi, rect15MidLo,rect15MidHi, rect15Lo;   public static long rect15;
  public static int  rect16Hi, rect16MidLo,rect16MidHi, rect16Lo;  public static long rect16;
  public static int  rect17Hi, rect17MidLo,rect17MidHi, rect17Lo;  public static long rect17;
  public static int  rect18Hi, rect18MidLo,rect18MidHi, rect18Lo;  public static long rect18;
  public static int  rect19Hi, rect19MidLo,rect19MidHi, rect19Lo;   public static long rect19;   
  public static int  rect21Hi, rect21MidLo,rect21MidHi, rect21Lo;   public static long rect21;
  public static int  rect22Hi, rect22MidLo,rect22MidHi, rect22Lo;   public static long rect22;
  public static int  rect23Hi, rect23MidLo,rect23MidHi, rect23Lo;   public static long rect23;
  public static int  rect24Hi, rect24MidLo,rect24MidHi, rect24Lo;   public static long rect24;
  public static int  rect27Hi, rect27MidLo,rect27MidHi, rect27Lo;   public static long rect27;
  public static int  rect28Hi, rect28MidLo,rect28MidHi, rect28Lo;   public static long rect28;
  public static int  rect29Hi, rect29MidLo,rect29MidHi, rect29Lo;   public static long rect29;
  public static int  rect33Hi, rect33MidLo,rect33MidHi, rect33Lo;   public static long rect33; 
  public static int  rect34Hi, rect34MidLo,rect34MidHi, rect34Lo;    public static long rect34;
  public static int  rect35Hi, rect35MidLo,rect35MidHi, rect35Lo;   public static long rect35;
  public static int  rect36Hi, rect36MidLo,rect36MidHi, rect36Lo;   public static long rect36;   
  public static int  rect37Hi, rect37MidLo,rect37MidHi, rect37Lo;   public static long rect37;
  public static int  rect38Hi, rect38MidLo,rect38MidHi, rect38Lo;  public static long rect38;
  public static int  rect39Hi, rect39MidLo,rect39MidHi, rect39Lo;  public static long rect39;
  public static int  rect40Hi, rect40MidLo,rect40MidHi, rect40Lo;  public static long rect40;
  public static int  rect49Hi, rect49MidLo,rect49MidHi, rect49Lo;   public static long rect49;
  public static int  rect50Hi, rect50MidLo,rect50MidHi, rect50Lo;   public static long rect50;
  public static int  rect51Hi, rect51MidLo,rect51MidHi, rect51Lo;   public static long rect51;
  public static int  rect52Hi, rect52MidLo,rect52MidHi, rect52Lo;   public static long rect52;
  public static int  rect53Hi, rect53MidLo,rect53MidHi, rect53Lo;   public static long rect53;
  public static int  rect55Hi, rect55MidLo,rect55MidHi, rect55Lo;   public static long rect55;
  public static int  rect57Hi, rect57MidLo,rect57MidHi, rect57Lo;   public static long rect57;
  public static int  rect58Hi, rect58MidLo,rect58MidHi, rect58Lo;   public static long rect58;   
  public static int  rect59Hi, rect59MidLo,rect59MidHi, rect59Lo;   public static long rect59;
  public static int  rect60Hi, rect60MidLo,rect60MidHi, rect60Lo;  public static long rect60;
  public static int  rect61Hi, rect61MidLo,rect61MidHi, rect61Lo;  public static long rect61;
  public static int  rect63Hi, rect63MidLo,rect63MidHi, rect63Lo;  public static long rect63;
  public static int  rect64Hi, rect64MidLo,rect64MidHi, rect64Lo;   public static long rect64;
  public static int  rect66Hi, rect66MidLo,rect66MidHi, rect66Lo;   public static long rect66;
  public static int  rect67Hi, rect67MidLo,rect67MidHi, rect67Lo;   public static long rect67;
  public static int  rect68Hi, rect68MidLo,rect68MidHi, rect68Lo;  public static long rect68;
  public static int  rect70Hi, rect70MidLo,rect70MidHi, rect70Lo;  public static long rect70;
    public static int  rect71Hi, rect71MidLo,rect71MidHi, rect71Lo;  public static long rect71;
  public static int  rect73Hi, rect73MidLo,rect73MidHi, rect73Lo;   public static long rect73;
  public static int  rect74Hi, rect74MidLo,rect74MidHi, rect74Lo;   public static long rect74;   
  public static int  rect75Hi, rect75MidLo,rect75MidHi, rect75Lo; 
  public static long rect75;
  public static int arrowRightX,arrowRightWidth,arrowRightY, arrowRightHeight;
   public static int arrowUpX,arrowUpWidth,arrowUpHeight; 
  /**
   * The arrow fields are plain ints and are never packed. Only the right and left arrows have a Y
   * field. itemBottomPadding is declared among them but is an independent value set per branch.
   */
  public static int  arrowLeftX, arrowLeftWidth, arrowLeftY, arrowLeftHeight, itemBottomPadding, arrowDownX, arrowDownWidth, arrowDownHeight;
  // Sizes that no rect holds: the extra slide distance between catalog items, the soft-key label
  // padding and the top of a list under a title.
  public static int columnGap, rowGap, labelPadStart = 4, labelPadEnd = 12, listTopWithTitle;
  // Text limits of the text styles that the layout check (/$check) names: width << 16 | height,
  // taken from the rect that draws that style.
  public static long TEXT_LIMITS_5, TEXT_LIMITS_22, TEXT_LIMITS_70, TEXT_LIMITS_85, TEXT_LIMITS_87, TEXT_LIMITS_88,
          TEXT_LIMITS_89, TEXT_LIMITS_94, TEXT_LIMITS_96, TEXT_LIMITS_100, TEXT_LIMITS_108;
                     
  /**
   * Reads false until the first setScreenSize call. The same holds for every other field here
   * without an initializer, which reads zero. labelPadStart and labelPadEnd are the only fields
   * with initial values, 4 and 12, and setScreenSize never changes them.
   */
  public static  boolean landscape;

  /**
   * Stores the screen size, then fills every layout field from one of two fixed sets chosen only
   * by comparing w with h. Last, it derives listTopWithTitle and the text limits from the values
   * just written. Apart from being stored, w and h are used only in that comparison, so 240x320
   * and 480x640 get identical values. Readers of these static fields need a call first. A second
   * call with the other orientation overwrites every field the branches set.
   */
  public static void setScreenSize(int w, int h)
  {
      // Layout receives the raw size before either branch runs, so it holds w and h even though
      // the values below are constants that do not scale with them.
      Layout.width = w;
      Layout.height = h;
       
      //pick the layout values for the screen orientation
      if (w <= h)
      {
          
      
         // A square screen such as 240x240 takes this branch, since the test is w <= h. Each
         // (long) cast binds before the shift, so the shift acts on a long. An int shifted by 48
         // would be shifted by 16 instead, because Java uses only the low five bits of an int
         // shift count. Here Hi and MidHi are 0, so rect1 = 240<<16 | 320 = 15728640 + 320 =
         // 15728960.
         rect1Hi=0; rect1MidLo=240; rect1MidHi=0; rect1Lo=320;                  rect1 = (long)rect1Hi<<48 | (long)rect1MidHi<<32 |  (long)rect1MidLo<<16 | (long)rect1Lo;
           // The soft-key fields are set per orientation but are never packed into any long. They are
           // read only through their own names.
           softKeysX=4; softKeysWidth= 232; softKeysY = 294; softKeysHeight= 23;
         // Parts are written in the order Hi, MidLo, MidHi, Lo but packed with MidHi above MidLo,
         // so the written order is not the bit order. For rect2 the 16-bit fields read 120, 294,
         // 116, 23 from the top. Every part must stay within 0 to 65535. A negative part would be
         // sign-extended by the cast, and its OR would set bits in every field above it.
         rect2Hi=120; rect2MidLo=116; rect2MidHi=294; rect2Lo=23;               rect2 = (long)rect2Hi<<48 | (long)rect2MidHi<<32 |  (long)rect2MidLo<<16 | (long)rect2Lo;
          // spare1 is assigned 99 here and 179 in the other branch. It is not packed, and this
          // method never reads it.
          spare1=99; 
         rect3Hi=21; rect3MidLo=198; rect3MidHi=138; rect3Lo=13;                rect3 = (long)rect3Hi<<48 | (long)rect3MidHi<<32 |  (long)rect3MidLo<<16 | (long)rect3Lo;
         rect4Hi=21; rect4MidLo=198; rect4MidHi=110; rect4Lo=22;                rect4 = (long)rect4Hi<<48 | (long)rect4MidHi<<32 |  (long)rect4MidLo<<16 | (long)rect4Lo;  
         rect5Hi=21; rect5MidLo=198; rect5MidHi=147; rect5Lo=91;                rect5 = (long)rect5Hi<<48 | (long)rect5MidHi<<32 |  (long)rect5MidLo<<16 | (long)rect5Lo;
         rect6Hi=107; rect6MidLo=27; rect6MidHi=109; rect6Lo=26;                rect6 = (long)rect6Hi<<48 | (long)rect6MidHi<<32 |  (long)rect6MidLo<<16 | (long)rect6Lo;
         // With listAreaTop 92 and listItemHeight 23, listTopWithTitle becomes 92 + 23 = 115 once
         // the branch ends. In this branch listAreaX and listAreaWidth carry the same pair, 21 and
         // 198, as the Hi and MidLo parts of rect3, rect4 and rect5. They are still set
         // separately.
         spare7=217; listAreaHeight=153; listAreaX=21; listAreaWidth=198; listAreaTop=92; listItemHeight=23;
         listItemGap=2;
          // In both branches rect7 to rect10 form two pairs that differ in one part only. rect7
          // and rect9 differ in MidHi (77 and 247 here), and so do rect8 and rect10 (80 and 251
          // here).
          rect7Hi = 111; rect7MidLo=19; rect7MidHi=77; rect7Lo=13;              rect7 = (long)rect7Hi<<48 | (long)rect7MidHi<<32 |  (long)rect7MidLo<<16 | (long)rect7Lo;
          rect8Hi = 117; rect8MidLo=7; rect8MidHi=80; rect8Lo=4;                rect8 = (long)rect8Hi<<48 | (long)rect8MidHi<<32 |  (long)rect8MidLo<<16 | (long)rect8Lo;
          rect9Hi = 111; rect9MidLo=19; rect9MidHi=247; rect9Lo=13;             rect9 = (long)rect9Hi<<48 | (long)rect9MidHi<<32 |  (long)rect9MidLo<<16 | (long)rect9Lo;
         rect10Hi= 117;  rect10MidLo=7; rect10MidHi=251; rect10Lo=4;            rect10 = (long)rect10Hi<<48 | (long)rect10MidHi<<32 |  (long)rect10MidLo<<16 | (long)rect10Lo;
         
         // rect11 is given the same four parts as rect1 in both branches. They are separate
         // fields, so editing one does not change the other.
         rect11Hi= 0;  rect11MidLo=240; rect11MidHi=0; rect11Lo=320;            rect11 = (long)rect11Hi<<48 | (long)rect11MidHi<<32 |  (long)rect11MidLo<<16 | (long)rect11Lo;  
         // rect12 and rect13 differ between the branches only in MidLo and Lo: 240 and 53 against
         // 320 and 28 for rect12, and 236 and 52 against 316 and 26 for rect13.
         rect12Hi= 0;  rect12MidLo=240; rect12MidHi=0; rect12Lo=53;             rect12 = (long)rect12Hi<<48 | (long)rect12MidHi<<32 |  (long)rect12MidLo<<16 | (long)rect12Lo;
         rect13Hi= 2;  rect13MidLo=236; rect13MidHi=1; rect13Lo=52;             rect13 = (long)rect13Hi<<48 | (long)rect13MidHi<<32 |  (long)rect13MidLo<<16 | (long)rect13Lo;
         
         keyBarClipWidth=240; keyBarClipY=294; keyBarClipHeight=26;
         rect14Hi=43; rect14MidLo=154; rect14MidHi=28; rect14Lo=263;            rect14 = (long)rect14Hi<<48 | (long)rect14MidHi<<32 |  (long)rect14MidLo<<16 | (long)rect14Lo;
           
         rect15Hi= 108;  rect15MidLo=25; rect15MidHi=28; rect15Lo=23;           rect15 = (long)rect15Hi<<48 | (long)rect15MidHi<<32 |  (long)rect15MidLo<<16 | (long)rect15Lo;
         rect16Hi= 108;  rect16MidLo=25; rect16MidHi=268; rect16Lo=23;          rect16 = (long)rect16Hi<<48 | (long)rect16MidHi<<32 |  (long)rect16MidLo<<16 | (long)rect16Lo;
         
 
         rect17Hi=43; rect17MidLo=154; rect17MidHi=52; rect17Lo=213; rect17 = (long)rect17Hi<<48 | (long)rect17MidHi<<32 |  (long)rect17MidLo<<16 | (long)rect17Lo;
         rect18Hi=43; rect18MidLo=154; rect18MidHi=52; rect18Lo=30; rect18 = (long)rect18Hi<<48 | (long)rect18MidHi<<32 |  (long)rect18MidLo<<16 | (long)rect18Lo;
         rect19Hi=43; rect19MidLo=154; rect19MidHi=54; rect19Lo=27; rect19 = (long)rect19Hi<<48 | (long)rect19MidHi<<32 |  (long)rect19MidLo<<16 | (long)rect19Lo;
         // At the end of the method rect20 feeds TEXT_LIMITS_5, _22 and _70 through its low 32
         // bits: MidLo<<16 | Lo = 142<<16 | 19 = 9306112 + 19 = 9306131. The other branch sets the
         // same MidLo and Lo, so those limits are equal in both orientations.
         rect20Hi=49; rect20MidLo=142; rect20MidHi=58; rect20Lo=19; rect20 = (long)rect20Hi<<48 | (long)rect20MidHi<<32 |  (long)rect20MidLo<<16 | (long)rect20Lo;
         
         rect21Hi=43; rect21MidLo=154; rect21MidHi=52; rect21Lo=49; rect21 = (long)rect21Hi<<48 | (long)rect21MidHi<<32 |  (long)rect21MidLo<<16 | (long)rect21Lo;
         rect22Hi=43; rect22MidLo=154; rect22MidHi=54; rect22Lo=46; rect22 = (long)rect22Hi<<48 | (long)rect22MidHi<<32 |  (long)rect22MidLo<<16 | (long)rect22Lo;
         rect23Hi=49; rect23MidLo=142; rect23MidHi=58; rect23Lo=38; rect23 = (long)rect23Hi<<48 | (long)rect23MidHi<<32 |  (long)rect23MidLo<<16 | (long)rect23Lo;
         rect24Hi=43; rect24MidLo=154; rect24MidHi=56; rect24Lo=235; rect24 = (long)rect24Hi<<48 | (long)rect24MidHi<<32 |  (long)rect24MidLo<<16 | (long)rect24Lo;
         
         rect25Hi = 108; rect25MidLo=25; rect25MidHi=56; rect25Lo=23;   rect25 = (long)rect25Hi<<48 | (long)rect25MidHi<<32 |  (long)rect25MidLo<<16 | (long)rect25Lo;
         // rect26 holds the same four parts as rect16 in both branches. rect39 and rect52 match
         // them only when w <= h.
         rect26Hi = 108; rect26MidLo=25; rect26MidHi=268; rect26Lo=23;  rect26 = (long)rect26Hi<<48 | (long)rect26MidHi<<32 |  (long)rect26MidLo<<16 | (long)rect26Lo;
         
         rect27Hi=43; rect27MidLo=154; rect27MidHi=80; rect27Lo=185; rect27 = (long)rect27Hi<<48 | (long)rect27MidHi<<32 |  (long)rect27MidLo<<16 | (long)rect27Lo;
         rect28Hi=43; rect28MidLo=154; rect28MidHi=80; rect28Lo=30; rect28 = (long)rect28Hi<<48 | (long)rect28MidHi<<32 |  (long)rect28MidLo<<16 | (long)rect28Lo;
         rect29Hi=43; rect29MidLo=154; rect29MidHi=82; rect29Lo=27; rect29 = (long)rect29Hi<<48 | (long)rect29MidHi<<32 |  (long)rect29MidLo<<16 | (long)rect29Lo;
         // In both branches rect30 and rect34 differ only in Lo, 19 and 38, and rect20 and rect23
         // follow the same pattern.
         rect30Hi=70; rect30MidLo=100; rect30MidHi=86; rect30Lo=19; rect30 = (long)rect30Hi<<48 | (long)rect30MidHi<<32 |  (long)rect30MidLo<<16 | (long)rect30Lo;
         rect31Hi=43; rect31MidLo=27; rect31MidHi=82; rect31Lo=27; rect31 = (long)rect31Hi<<48 | (long)rect31MidHi<<32 |  (long)rect31MidLo<<16 | (long)rect31Lo;
         
         rect32Hi=43; rect32MidLo=154; rect32MidHi=80; rect32Lo=49; rect32 = (long)rect32Hi<<48 | (long)rect32MidHi<<32 |  (long)rect32MidLo<<16 | (long)rect32Lo;
         rect33Hi=43; rect33MidLo=154; rect33MidHi=82; rect33Lo=46; rect33 = (long)rect33Hi<<48 | (long)rect33MidHi<<32 |  (long)rect33MidLo<<16 | (long)rect33Lo;
         rect34Hi=70; rect34MidLo=100; rect34MidHi=86; rect34Lo=38; rect34 = (long)rect34Hi<<48 | (long)rect34MidHi<<32 |  (long)rect34MidLo<<16 | (long)rect34Lo;
         rect35Hi=43; rect35MidLo=27; rect35MidHi=91; rect35Lo=27; rect35 = (long)rect35Hi<<48 | (long)rect35MidHi<<32 |  (long)rect35MidLo<<16 | (long)rect35Lo;
         
         rect36Hi=9; rect36MidLo=222; rect36MidHi=54; rect36Lo=237;  rect36 = (long)rect36Hi<<48 | (long)rect36MidHi<<32 |  (long)rect36MidLo<<16 | (long)rect36Lo;
         rect37Hi=22; rect37MidLo=196; rect37MidHi=64; rect37Lo=217;  rect37 = (long)rect37Hi<<48 | (long)rect37MidHi<<32 |  (long)rect37MidLo<<16 | (long)rect37Lo;
         
         rect38Hi = 108; rect38MidLo=25; rect38MidHi=54; rect38Lo=23;  rect38 = (long)rect38Hi<<48 | (long)rect38MidHi<<32 |  (long)rect38MidLo<<16 | (long)rect38Lo;
         rect39Hi = 108; rect39MidLo=25; rect39MidHi=268; rect39Lo=23; rect39 = (long)rect39Hi<<48 | (long)rect39MidHi<<32 |  (long)rect39MidLo<<16 | (long)rect39Lo;
         
         rect40Hi=22; rect40MidLo=196; rect40MidHi=83; rect40Lo=179; rect40 = (long)rect40Hi<<48 | (long)rect40MidHi<<32 |  (long)rect40MidLo<<16 | (long)rect40Lo;
         rect41Hi=22; rect41MidLo=196; rect41MidHi=83; rect41Lo=25; rect41 = (long)rect41Hi<<48 | (long)rect41MidHi<<32 |  (long)rect41MidLo<<16 | (long)rect41Lo;
         rect42Hi=47; rect42MidLo=146; rect42MidHi=85; rect42Lo=21; rect42 = (long)rect42Hi<<48 | (long)rect42MidHi<<32 |  (long)rect42MidLo<<16 | (long)rect42Lo;
         
         rect43Hi=9; rect43MidLo=13; rect43MidHi=87; rect43Lo=17; rect43 = (long)rect43Hi<<48 | (long)rect43MidHi<<32 |  (long)rect43MidLo<<16 | (long)rect43Lo;
         // rect43 and rect44 differ only in Hi: 9 and 219 here, 19 and 289 in the other branch.
         rect44Hi=219; rect44MidLo=13; rect44MidHi=87; rect44Lo=17; rect44 = (long)rect44Hi<<48 | (long)rect44MidHi<<32 |  (long)rect44MidLo<<16 | (long)rect44Lo;
         rect45Hi=22; rect45MidLo=25; rect45MidHi=83; rect45Lo=25; rect45 = (long)rect45Hi<<48 | (long)rect45MidHi<<32 |  (long)rect45MidLo<<16 | (long)rect45Lo;
         rect46Hi=22; rect46MidLo=196; rect46MidHi=83; rect46Lo=46; rect46 = (long)rect46Hi<<48 | (long)rect46MidHi<<32 |  (long)rect46MidLo<<16 | (long)rect46Lo;
         rect47Hi=47; rect47MidLo=146; rect47MidHi=85; rect47Lo=42; rect47 = (long)rect47Hi<<48 | (long)rect47MidHi<<32 |  (long)rect47MidLo<<16 | (long)rect47Lo;
         rect48Hi=22; rect48MidLo=25; rect48MidHi=94; rect48Lo=25; rect48 = (long)rect48Hi<<48 | (long)rect48MidHi<<32 |  (long)rect48MidLo<<16 | (long)rect48Lo;
         
        rect49Hi=9; rect49MidLo=222; rect49MidHi=125; rect49Lo=166;  rect49 = (long)rect49Hi<<48 | (long)rect49MidHi<<32 |  (long)rect49MidLo<<16 | (long)rect49Lo;
        rect50Hi=22; rect50MidLo=196; rect50MidHi=135; rect50Lo=146;  rect50 = (long)rect50Hi<<48 | (long)rect50MidHi<<32 |  (long)rect50MidLo<<16 | (long)rect50Lo;
        
        rect51Hi = 108; rect51MidLo=25; rect51MidHi=125; rect51Lo=23;  rect51 = (long)rect51Hi<<48 | (long)rect51MidHi<<32 |  (long)rect51MidLo<<16 | (long)rect51Lo;
         rect52Hi = 108; rect52MidLo=25; rect52MidHi=268; rect52Lo=23;  rect52 = (long)rect52Hi<<48 | (long)rect52MidHi<<32 |  (long)rect52MidLo<<16 | (long)rect52Lo;
         
         rect53Hi=22; rect53MidLo=196; rect53MidHi=153; rect53Lo=110;  rect53 = (long)rect53Hi<<48 | (long)rect53MidHi<<32 |  (long)rect53MidLo<<16 | (long)rect53Lo;
         rect54Hi=22; rect54MidLo=196; rect54MidHi=153; rect54Lo=25;  rect54 = (long)rect54Hi<<48 | (long)rect54MidHi<<32 |  (long)rect54MidLo<<16 | (long)rect54Lo;
         rect55Hi=47; rect55MidLo=146; rect55MidHi=155; rect55Lo=21;  rect55 = (long)rect55Hi<<48 | (long)rect55MidHi<<32 |  (long)rect55MidLo<<16 | (long)rect55Lo;
         
         rect56Hi=22; rect56MidLo=25; rect56MidHi=153; rect56Lo=25;  rect56 = (long)rect56Hi<<48 | (long)rect56MidHi<<32 |  (long)rect56MidLo<<16 | (long)rect56Lo;
         rect57Hi=22; rect57MidLo=196; rect57MidHi=153; rect57Lo=46;  rect57 = (long)rect57Hi<<48 | (long)rect57MidHi<<32 |  (long)rect57MidLo<<16 | (long)rect57Lo;
         rect58Hi=47; rect58MidLo=146; rect58MidHi=155; rect58Lo=42;  rect58 = (long)rect58Hi<<48 | (long)rect58MidHi<<32 |  (long)rect58MidLo<<16 | (long)rect58Lo;
         
          rect59Hi=22; rect59MidLo=25; rect59MidHi=164; rect59Lo=25;  rect59 = (long)rect59Hi<<48 | (long)rect59MidHi<<32 |  (long)rect59MidLo<<16 | (long)rect59Lo;
          
          rect60Hi=36; rect60MidLo=168; rect60MidHi=71; rect60Lo=42; rect60 = (long)rect60Hi<<48 | (long)rect60MidHi<<32 |  (long)rect60MidLo<<16 | (long)rect60Lo;
         // rect61 is given the same parts as rect37 in both branches, 22, 196, 64 and 217 in this
         // one.
         rect61Hi=22; rect61MidLo=196; rect61MidHi=64; rect61Lo=217;  rect61 = (long)rect61Hi<<48 | (long)rect61MidHi<<32 |  (long)rect61MidLo<<16 | (long)rect61Lo;
         
        rect62Hi = 114; rect62MidLo=13; rect62MidHi=70; rect62Lo=9;  rect62 = (long)rect62Hi<<48 | (long)rect62MidHi<<32 |  (long)rect62MidLo<<16 | (long)rect62Lo;
         rect63Hi = 114; rect63MidLo=13; rect63MidHi=266; rect63Lo=9;  rect63 = (long)rect63Hi<<48 | (long)rect63MidHi<<32 |  (long)rect63MidLo<<16 | (long)rect63Lo;
         
         // rect64's low 32 bits become TEXT_LIMITS_85, _87, _88 and _89: 168<<16 | 181 = 11010048
         // + 181 = 11010229 in this branch.
         rect64Hi=36; rect64MidLo=168; rect64MidHi=82; rect64Lo=181; rect64 = (long)rect64Hi<<48 | (long)rect64MidHi<<32 |  (long)rect64MidLo<<16 | (long)rect64Lo;
         rect65Hi=36; rect65MidLo=168; rect65MidHi=137; rect65Lo=126; rect65 = (long)rect65Hi<<48 | (long)rect65MidHi<<32 |  (long)rect65MidLo<<16 | (long)rect65Lo;
         rect66Hi=36; rect66MidLo=168; rect66MidHi=65; rect66Lo=16; rect66 = (long)rect66Hi<<48 | (long)rect66MidHi<<32 |  (long)rect66MidLo<<16 | (long)rect66Lo;
         
         rect67Hi=36; rect67MidLo=168; rect67MidHi=82; rect67Lo=38; rect67 = (long)rect67Hi<<48 | (long)rect67MidHi<<32 |  (long)rect67MidLo<<16 | (long)rect67Lo;
         rect68Hi=19; rect68MidLo=202; rect68MidHi=114; rect68Lo=93;  rect68 = (long)rect68Hi<<48 | (long)rect68MidHi<<32 |  (long)rect68MidLo<<16 | (long)rect68Lo;
         rect69Hi=22; rect69MidLo=196; rect69MidHi=117; rect69Lo=87;   rect69 = (long)rect69Hi<<48 | (long)rect69MidHi<<32 |  (long)rect69MidLo<<16 | (long)rect69Lo;
        
        // rect70's low 32 bits, 167<<16 | 77 = 10944512 + 77 = 10944589, become TEXT_LIMITS_94,
        // _96, _100 and _108 in this branch. Its Hi and MidHi, 36 and 122, are dropped by the
        // mask.
        rect70Hi=36; rect70MidLo=167; rect70MidHi=122; rect70Lo=77; rect70 = (long)rect70Hi<<48 | (long)rect70MidHi<<32 |  (long)rect70MidLo<<16 | (long)rect70Lo;
        rect71Hi=30; rect71MidLo=180; rect71MidHi=263; rect71Lo=12; rect71 = (long)rect71Hi<<48 | (long)rect71MidHi<<32 |  (long)rect71MidLo<<16 | (long)rect71Lo;
        rect72Hi=30; rect72MidLo=180; rect72MidHi=235; rect72Lo=22; rect72 = (long)rect72Hi<<48 | (long)rect72MidHi<<32 |  (long)rect72MidLo<<16 | (long)rect72Lo;
      
         rect73Hi=19; rect73MidLo=202; rect73MidHi=74; rect73Lo=173;  rect73 = (long)rect73Hi<<48 | (long)rect73MidHi<<32 |  (long)rect73MidLo<<16 | (long)rect73Lo;
         rect74Hi=22; rect74MidLo=196; rect74MidHi=77; rect74Lo=167;   rect74 = (long)rect74Hi<<48 | (long)rect74MidHi<<32 |  (long)rect74MidLo<<16 | (long)rect74Lo;
         
         // arrowRightX plus its width gives 221 + 15 = 236, which is 4 less than rect1's MidLo of
         // 240, and arrowLeftX is 4. The other branch keeps the same relation, with 301 + 15 = 316
         // against 320.
         arrowRightX=221;arrowRightWidth=15; arrowRightY=133;arrowRightHeight=27;     
         arrowLeftX=4;arrowLeftWidth=15; arrowLeftY=133; arrowLeftHeight=27;         
         rect75Hi=33; rect75MidLo=174; rect75MidHi=41; rect75Lo=184;   rect75 = (long)rect75Hi<<48 | (long)rect75MidHi<<32 |  (long)rect75MidLo<<16 | (long)rect75Lo;      
         // itemBottomPadding changes with orientation, 40 here and 33 in the other branch. The
         // down and up arrow widths and heights, 17 and 10, stay the same in both.
         itemBottomPadding=40; arrowDownX=112;arrowDownWidth=17; arrowDownHeight=10;        
         
         arrowUpX=112;arrowUpWidth=17; arrowUpHeight=10; 
         
         // This branch, taken when w <= h, leaves landscape false; the other branch sets it true.
         landscape=false;
    }
      else
      {
      
          //landscape mode
         rect1Hi=0; rect1MidLo=320; rect1MidHi=0; rect1Lo=240;            rect1 = (long)rect1Hi<<48 | (long)rect1MidHi<<32 |  (long)rect1MidLo<<16 | (long)rect1Lo;
           // Landscape soft keys keep X at 4 and height at 23. Only the width grows, to 312, and Y
           // moves to 214.
           softKeysX=4; softKeysWidth= 312; softKeysY = 214; softKeysHeight= 23;
         // Here rect2 packs as 120<<48 | 214<<32 | 196<<16 | 23, reading 120, 214, 196, 23 from
         // the top field down.
         rect2Hi=120; rect2MidLo=196; rect2MidHi=214; rect2Lo=23;           rect2 = (long)rect2Hi<<48 | (long)rect2MidHi<<32 |  (long)rect2MidLo<<16 | (long)rect2Lo;
          spare1=179; 
         rect3Hi=28; rect3MidLo=264; rect3MidHi=102; rect3Lo=13;            rect3 = (long)rect3Hi<<48 | (long)rect3MidHi<<32 |  (long)rect3MidLo<<16 | (long)rect3Lo;
         rect4Hi=28; rect4MidLo=264; rect4MidHi=74; rect4Lo=22;              rect4 = (long)rect4Hi<<48 | (long)rect4MidHi<<32 |  (long)rect4MidLo<<16 | (long)rect4Lo;  
         rect5Hi=61; rect5MidLo=198; rect5MidHi=110; rect5Lo=68;          rect5 = (long)rect5Hi<<48 | (long)rect5MidHi<<32 |  (long)rect5MidLo<<16 | (long)rect5Lo;
         rect6Hi=147; rect6MidLo=27; rect6MidHi=72; rect6Lo=26;           rect6 = (long)rect6Hi<<48 | (long)rect6MidHi<<32 |  (long)rect6MidLo<<16 | (long)rect6Lo;
         // listTopWithTitle becomes 69 + 23 = 92 in this branch. listItemHeight and listItemGap
         // keep the same values, 23 and 2, in both orientations.
         spare7=157; listAreaHeight=115; listAreaX=21; listAreaWidth=278; listAreaTop=69; listItemHeight=23;
         listItemGap=2;
          rect7Hi = 151; rect7MidLo=19; rect7MidHi=54; rect7Lo=13;          rect7 = (long)rect7Hi<<48 | (long)rect7MidHi<<32 |  (long)rect7MidLo<<16 | (long)rect7Lo;
          rect8Hi = 157; rect8MidLo=7; rect8MidHi=57; rect8Lo=4;            rect8 = (long)rect8Hi<<48 | (long)rect8MidHi<<32 |  (long)rect8MidLo<<16 | (long)rect8Lo;
          rect9Hi = 151; rect9MidLo=19; rect9MidHi=186; rect9Lo=13;         rect9 = (long)rect9Hi<<48 | (long)rect9MidHi<<32 |  (long)rect9MidLo<<16 | (long)rect9Lo;
         rect10Hi= 157;  rect10MidLo=7; rect10MidHi=190; rect10Lo=4;        rect10 = (long)rect10Hi<<48 | (long)rect10MidHi<<32 |  (long)rect10MidLo<<16 | (long)rect10Lo;
         
         rect11Hi= 0;  rect11MidLo=320; rect11MidHi=0; rect11Lo=240;        rect11 = (long)rect11Hi<<48 | (long)rect11MidHi<<32 |  (long)rect11MidLo<<16 | (long)rect11Lo;  
         rect12Hi= 0;  rect12MidLo=320; rect12MidHi=0; rect12Lo=28;             rect12 = (long)rect12Hi<<48 | (long)rect12MidHi<<32 |  (long)rect12MidLo<<16 | (long)rect12Lo;
         rect13Hi= 2;  rect13MidLo=316; rect13MidHi=1; rect13Lo=26;             rect13 = (long)rect13Hi<<48 | (long)rect13MidHi<<32 |  (long)rect13MidLo<<16 | (long)rect13Lo;
         
         keyBarClipWidth=320; keyBarClipY=214; keyBarClipHeight=26;
         rect14Hi=83; rect14MidLo=154; rect14MidHi=30; rect14Lo=180;            rect14 = (long)rect14Hi<<48 | (long)rect14MidHi<<32 |  (long)rect14MidLo<<16 | (long)rect14Lo;
           
         rect15Hi= 148;  rect15MidLo=25; rect15MidHi=30; rect15Lo=23;           rect15 = (long)rect15Hi<<48 | (long)rect15MidHi<<32 |  (long)rect15MidLo<<16 | (long)rect15Lo;
         rect16Hi= 146;  rect16MidLo=25; rect16MidHi=187; rect16Lo=23;           rect16 = (long)rect16Hi<<48 | (long)rect16MidHi<<32 |  (long)rect16MidLo<<16 | (long)rect16Lo;
         
 
         rect17Hi=83; rect17MidLo=154; rect17MidHi=54; rect17Lo=130; rect17 = (long)rect17Hi<<48 | (long)rect17MidHi<<32 |  (long)rect17MidLo<<16 | (long)rect17Lo;
         rect18Hi=83; rect18MidLo=154; rect18MidHi=54; rect18Lo=30; rect18 = (long)rect18Hi<<48 | (long)rect18MidHi<<32 |  (long)rect18MidLo<<16 | (long)rect18Lo;
         rect19Hi=83; rect19MidLo=154; rect19MidHi=56; rect19Lo=27; rect19 = (long)rect19Hi<<48 | (long)rect19MidHi<<32 |  (long)rect19MidLo<<16 | (long)rect19Lo;
         // rect20 keeps the portrait MidLo and Lo, 142 and 19, so TEXT_LIMITS_5, _22 and _70 are
         // 9306131 whichever branch runs, even though Hi and MidHi change to 89 and 60.
         rect20Hi=89; rect20MidLo=142; rect20MidHi=60; rect20Lo=19; rect20 = (long)rect20Hi<<48 | (long)rect20MidHi<<32 |  (long)rect20MidLo<<16 | (long)rect20Lo;
         
         rect21Hi=83; rect21MidLo=154; rect21MidHi=54; rect21Lo=49; rect21 = (long)rect21Hi<<48 | (long)rect21MidHi<<32 |  (long)rect21MidLo<<16 | (long)rect21Lo;
         rect22Hi=83; rect22MidLo=154; rect22MidHi=56; rect22Lo=46; rect22 = (long)rect22Hi<<48 | (long)rect22MidHi<<32 |  (long)rect22MidLo<<16 | (long)rect22Lo;
         rect23Hi=89; rect23MidLo=142; rect23MidHi=60; rect23Lo=38; rect23 = (long)rect23Hi<<48 | (long)rect23MidHi<<32 |  (long)rect23MidLo<<16 | (long)rect23Lo;
         rect24Hi=83; rect24MidLo=154; rect24MidHi=32; rect24Lo=178; rect24 = (long)rect24Hi<<48 | (long)rect24MidHi<<32 |  (long)rect24MidLo<<16 | (long)rect24Lo;
         
         rect25Hi = 148; rect25MidLo=25; rect25MidHi=32; rect25Lo=23;   rect25 = (long)rect25Hi<<48 | (long)rect25MidHi<<32 |  (long)rect25MidLo<<16 | (long)rect25Lo;
         rect26Hi = 146; rect26MidLo=25; rect26MidHi=187; rect26Lo=23;  rect26 = (long)rect26Hi<<48 | (long)rect26MidHi<<32 |  (long)rect26MidLo<<16 | (long)rect26Lo;
         
         rect27Hi=83; rect27MidLo=154; rect27MidHi=56; rect27Lo=128; rect27 = (long)rect27Hi<<48 | (long)rect27MidHi<<32 |  (long)rect27MidLo<<16 | (long)rect27Lo;
         rect28Hi=83; rect28MidLo=154; rect28MidHi=56; rect28Lo=30; rect28 = (long)rect28Hi<<48 | (long)rect28MidHi<<32 |  (long)rect28MidLo<<16 | (long)rect28Lo;
         rect29Hi=83; rect29MidLo=154; rect29MidHi=58; rect29Lo=27; rect29 = (long)rect29Hi<<48 | (long)rect29MidHi<<32 |  (long)rect29MidLo<<16 | (long)rect29Lo;
         rect30Hi=110; rect30MidLo=100; rect30MidHi=62; rect30Lo=19; rect30 = (long)rect30Hi<<48 | (long)rect30MidHi<<32 |  (long)rect30MidLo<<16 | (long)rect30Lo;
         rect31Hi=83; rect31MidLo=27; rect31MidHi=58; rect31Lo=27; rect31 = (long)rect31Hi<<48 | (long)rect31MidHi<<32 |  (long)rect31MidLo<<16 | (long)rect31Lo;
         
         rect32Hi=83; rect32MidLo=154; rect32MidHi=56; rect32Lo=49; rect32 = (long)rect32Hi<<48 | (long)rect32MidHi<<32 |  (long)rect32MidLo<<16 | (long)rect32Lo;
         rect33Hi=83; rect33MidLo=154; rect33MidHi=58; rect33Lo=46; rect33 = (long)rect33Hi<<48 | (long)rect33MidHi<<32 |  (long)rect33MidLo<<16 | (long)rect33Lo;
         rect34Hi=110; rect34MidLo=100; rect34MidHi=62; rect34Lo=38; rect34 = (long)rect34Hi<<48 | (long)rect34MidHi<<32 |  (long)rect34MidLo<<16 | (long)rect34Lo;
         rect35Hi=83; rect35MidLo=27; rect35MidHi=67; rect35Lo=27; rect35 = (long)rect35Hi<<48 | (long)rect35MidHi<<32 |  (long)rect35MidLo<<16 | (long)rect35Lo;
         
         rect36Hi=19; rect36MidLo=282; rect36MidHi=32; rect36Lo=180;  rect36 = (long)rect36Hi<<48 | (long)rect36MidHi<<32 |  (long)rect36MidLo<<16 | (long)rect36Lo;
         rect37Hi=32; rect37MidLo=256; rect37MidHi=45; rect37Lo=154;  rect37 = (long)rect37Hi<<48 | (long)rect37MidHi<<32 |  (long)rect37MidLo<<16 | (long)rect37Lo;
         
         rect38Hi = 148; rect38MidLo=25; rect38MidHi=36; rect38Lo=23;  rect38 = (long)rect38Hi<<48 | (long)rect38MidHi<<32 |  (long)rect38MidLo<<16 | (long)rect38Lo;
         rect39Hi = 148; rect39MidLo=25; rect39MidHi=194; rect39Lo=23;  rect39 = (long)rect39Hi<<48 | (long)rect39MidHi<<32 |  (long)rect39MidLo<<16 | (long)rect39Lo;
         
         rect40Hi=32; rect40MidLo=256; rect40MidHi=61; rect40Lo=122; rect40 = (long)rect40Hi<<48 | (long)rect40MidHi<<32 |  (long)rect40MidLo<<16 | (long)rect40Lo;
         rect41Hi=32; rect41MidLo=256; rect41MidHi=61; rect41Lo=25; rect41 = (long)rect41Hi<<48 | (long)rect41MidHi<<32 |  (long)rect41MidLo<<16 | (long)rect41Lo;
         rect42Hi=57; rect42MidLo=206; rect42MidHi=63; rect42Lo=21; rect42 = (long)rect42Hi<<48 | (long)rect42MidHi<<32 |  (long)rect42MidLo<<16 | (long)rect42Lo;
         
         rect43Hi=19; rect43MidLo=13; rect43MidHi=65; rect43Lo=17; rect43 = (long)rect43Hi<<48 | (long)rect43MidHi<<32 |  (long)rect43MidLo<<16 | (long)rect43Lo;
         // rect44Hi, 289, is the largest Hi in either branch. Shifted left by 48 it stays far
         // below 2^63, so the packed long stays positive. A Hi of 32768 or more would set the sign
         // bit.
         rect44Hi=289; rect44MidLo=13; rect44MidHi=65; rect44Lo=17; rect44 = (long)rect44Hi<<48 | (long)rect44MidHi<<32 |  (long)rect44MidLo<<16 | (long)rect44Lo;
         rect45Hi=32; rect45MidLo=25; rect45MidHi=61; rect45Lo=25; rect45 = (long)rect45Hi<<48 | (long)rect45MidHi<<32 |  (long)rect45MidLo<<16 | (long)rect45Lo;
         rect46Hi=32; rect46MidLo=256; rect46MidHi=61; rect46Lo=46; rect46 = (long)rect46Hi<<48 | (long)rect46MidHi<<32 |  (long)rect46MidLo<<16 | (long)rect46Lo;
         rect47Hi=57; rect47MidLo=206; rect47MidHi=63; rect47Lo=42; rect47 = (long)rect47Hi<<48 | (long)rect47MidHi<<32 |  (long)rect47MidLo<<16 | (long)rect47Lo;
         rect48Hi=32; rect48MidLo=25; rect48MidHi=72; rect48Lo=25; rect48 = (long)rect48Hi<<48 | (long)rect48MidHi<<32 |  (long)rect48MidLo<<16 | (long)rect48Lo;
         
        rect49Hi=19; rect49MidLo=282; rect49MidHi=97; rect49Lo=112;  rect49 = (long)rect49Hi<<48 | (long)rect49MidHi<<32 |  (long)rect49MidLo<<16 | (long)rect49Lo;
        rect50Hi=32; rect50MidLo=256; rect50MidHi=110; rect50Lo=86;  rect50 = (long)rect50Hi<<48 | (long)rect50MidHi<<32 |  (long)rect50MidLo<<16 | (long)rect50Lo;
        
        rect51Hi = 148; rect51MidLo=25; rect51MidHi=102; rect51Lo=23;  rect51 = (long)rect51Hi<<48 | (long)rect51MidHi<<32 |  (long)rect51MidLo<<16 | (long)rect51Lo;
         rect52Hi = 148; rect52MidLo=25; rect52MidHi=190; rect52Lo=23;  rect52 = (long)rect52Hi<<48 | (long)rect52MidHi<<32 |  (long)rect52MidLo<<16 | (long)rect52Lo;
         
         rect53Hi=32; rect53MidLo=256; rect53MidHi=125; rect53Lo=55;  rect53 = (long)rect53Hi<<48 | (long)rect53MidHi<<32 |  (long)rect53MidLo<<16 | (long)rect53Lo;
         rect54Hi=32; rect54MidLo=256; rect54MidHi=125; rect54Lo=25;  rect54 = (long)rect54Hi<<48 | (long)rect54MidHi<<32 |  (long)rect54MidLo<<16 | (long)rect54Lo;
         rect55Hi=57; rect55MidLo=206; rect55MidHi=127; rect55Lo=21;  rect55 = (long)rect55Hi<<48 | (long)rect55MidHi<<32 |  (long)rect55MidLo<<16 | (long)rect55Lo;
         
         rect56Hi=32; rect56MidLo=25; rect56MidHi=125; rect56Lo=25;  rect56 = (long)rect56Hi<<48 | (long)rect56MidHi<<32 |  (long)rect56MidLo<<16 | (long)rect56Lo;
         rect57Hi=32; rect57MidLo=256; rect57MidHi=125; rect57Lo=46;  rect57 = (long)rect57Hi<<48 | (long)rect57MidHi<<32 |  (long)rect57MidLo<<16 | (long)rect57Lo;
         rect58Hi=57; rect58MidLo=206; rect58MidHi=127; rect58Lo=42;  rect58 = (long)rect58Hi<<48 | (long)rect58MidHi<<32 |  (long)rect58MidLo<<16 | (long)rect58Lo;
         
          rect59Hi=32; rect59MidLo=25; rect59MidHi=136; rect59Lo=25;  rect59 = (long)rect59Hi<<48 | (long)rect59MidHi<<32 |  (long)rect59MidLo<<16 | (long)rect59Lo;
          
          // In this branch rect60, rect64, rect65, rect66 and rect67 all share Hi 45 and MidLo
          // 230. In the other branch they share 36 and 168.
          rect60Hi=45; rect60MidLo=230; rect60MidHi=45; rect60Lo=42; rect60 = (long)rect60Hi<<48 | (long)rect60MidHi<<32 |  (long)rect60MidLo<<16 | (long)rect60Lo;
         rect61Hi=32; rect61MidLo=256; rect61MidHi=45; rect61Lo=154;  rect61 = (long)rect61Hi<<48 | (long)rect61MidHi<<32 |  (long)rect61MidLo<<16 | (long)rect61Lo;
         
        rect62Hi = 154; rect62MidLo=13; rect62MidHi=50; rect62Lo=9;  rect62 = (long)rect62Hi<<48 | (long)rect62MidHi<<32 |  (long)rect62MidLo<<16 | (long)rect62Lo;
         rect63Hi = 154; rect63MidLo=13; rect63MidHi=185; rect63Lo=8;  rect63 = (long)rect63Hi<<48 | (long)rect63MidHi<<32 |  (long)rect63MidLo<<16 | (long)rect63Lo;
         
         // In this branch rect64's low 32 bits are 230<<16 | 120 = 15073280 + 120 = 15073400, so
         // TEXT_LIMITS_85, _87, _88 and _89 differ from their portrait value of 11010229.
         rect64Hi=45; rect64MidLo=230; rect64MidHi=62; rect64Lo=120; rect64 = (long)rect64Hi<<48 | (long)rect64MidHi<<32 |  (long)rect64MidLo<<16 | (long)rect64Lo;
         rect65Hi=45; rect65MidLo=230; rect65MidHi=124; rect65Lo=58; rect65 = (long)rect65Hi<<48 | (long)rect65MidHi<<32 |  (long)rect65MidLo<<16 | (long)rect65Lo;
         rect66Hi=45; rect66MidLo=230; rect66MidHi=45; rect66Lo=21; rect66 = (long)rect66Hi<<48 | (long)rect66MidHi<<32 |  (long)rect66MidLo<<16 | (long)rect66Lo;
         
         rect67Hi=45; rect67MidLo=230; rect67MidHi=67; rect67Lo=42; rect67 = (long)rect67Hi<<48 | (long)rect67MidHi<<32 |  (long)rect67MidLo<<16 | (long)rect67Lo;
         rect68Hi=29; rect68MidLo=262; rect68MidHi=75; rect68Lo=93;  rect68 = (long)rect68Hi<<48 | (long)rect68MidHi<<32 |  (long)rect68MidLo<<16 | (long)rect68Lo;
         rect69Hi=32; rect69MidLo=256; rect69MidHi=78; rect69Lo=87;   rect69 = (long)rect69Hi<<48 | (long)rect69MidHi<<32 |  (long)rect69MidLo<<16 | (long)rect69Lo;
        
        // Here rect70's low 32 bits are 242<<16 | 77 = 15859712 + 77 = 15859789. Only MidLo
        // changed from the portrait 167, so the Lo half of those limits, 77, is the same in both
        // orientations.
        rect70Hi=39; rect70MidLo=242; rect70MidHi=83; rect70Lo=77; rect70 = (long)rect70Hi<<48 | (long)rect70MidHi<<32 |  (long)rect70MidLo<<16 | (long)rect70Lo;
        rect71Hi=48; rect71MidLo=226; rect71MidHi=198; rect71Lo=12; rect71 = (long)rect71Hi<<48 | (long)rect71MidHi<<32 |  (long)rect71MidLo<<16 | (long)rect71Lo;
        rect72Hi=48; rect72MidLo=226; rect72MidHi=170; rect72Lo=22; rect72 = (long)rect72Hi<<48 | (long)rect72MidHi<<32 |  (long)rect72MidLo<<16 | (long)rect72Lo;
      
         rect73Hi=19; rect73MidLo=282; rect73MidHi=74; rect73Lo=93;  rect73 = (long)rect73Hi<<48 | (long)rect73MidHi<<32 |  (long)rect73MidLo<<16 | (long)rect73Lo;
         rect74Hi=22; rect74MidLo=276; rect74MidHi=77; rect74Lo=87;   rect74 = (long)rect74Hi<<48 | (long)rect74MidHi<<32 |  (long)rect74MidLo<<16 | (long)rect74Lo;
         
         // The right and left arrow groups share their last three values within each branch, 15 and
         // 133 and 27 in one and 15 and 97 and 27 in the other. An edit to one group is not
         // carried to the other.
         arrowRightX=301;arrowRightWidth=15; arrowRightY=97;arrowRightHeight=27;     
         arrowLeftX=4;arrowLeftWidth=15; arrowLeftY=97; arrowLeftHeight=27;         
         // rect75 keeps MidLo 174 and Lo 184 from the other branch. Only Hi (33 to 73) and MidHi
         // (41 to 8) change.
         rect75Hi=73; rect75MidLo=174; rect75MidHi=8; rect75Lo=184;   rect75 = (long)rect75Hi<<48 | (long)rect75MidHi<<32 |  (long)rect75MidLo<<16 | (long)rect75Lo;      
         itemBottomPadding=33; arrowDownX=152;arrowDownWidth=17; arrowDownHeight=10;        
         
         // arrowUpX to arrowUpHeight repeat arrowDownX to arrowDownHeight in both branches. They are separate
         // fields, so changing one set does not change the other.
         arrowUpX=152;arrowUpWidth=17; arrowUpHeight=10; 
         
          // Set last inside the branch, so code reading landscape after the call sees it agree
          // with the values just written. The method itself never reads it.
          landscape=true;
      }
      // Runs after either branch, so it reads that branch's listAreaTop and listItemHeight. Placed
      // before the if, it would use the previous call's values, or zeros on the first call. It
      // stores a copy, not a live sum, so later writes to either part do not update it.
      listTopWithTitle = listAreaTop + listItemHeight;
      // Masking with 0xFFFFFFFFL keeps MidLo<<16 | Lo and drops Hi and MidHi. The L suffix
      // matters: the int literal 0xFFFFFFFF is -1, which widens to a long with all 64 bits set and
      // would keep the whole value. The chained assignment gives all three limits the same number.
      TEXT_LIMITS_5 = TEXT_LIMITS_22 = TEXT_LIMITS_70 = rect20 & 0xFFFFFFFFL;
      // Reads rect64 after the branch has repacked it, so these limits follow the current
      // orientation. They are copied values and keep their number if rect64 is repacked anywhere
      // else afterwards.
      TEXT_LIMITS_85 = TEXT_LIMITS_87 = TEXT_LIMITS_88 = TEXT_LIMITS_89 = rect64 & 0xFFFFFFFFL;
      // The four highest-numbered limits share rect70's low half: 10944589 when w <= h and
      // 15859789 otherwise. With every part at most 65535, MidLo<<16 | Lo never exceeds 2^32 - 1,
      // so the mask removes only Hi and MidHi.
      TEXT_LIMITS_94 = TEXT_LIMITS_96 = TEXT_LIMITS_100 = TEXT_LIMITS_108 = rect70 & 0xFFFFFFFFL;
  }
}
