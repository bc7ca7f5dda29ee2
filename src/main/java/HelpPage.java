/*
 * Splits an array of text lines into pages that fit the page height and draws the current page,
 * either as a fixed-width block through ScreenUtil or centred through Graphics, with a bobbing
 * mark while more pages follow. The page index, page count, draw flag and animation counter are
 * static, so every instance and the static paging calls share one page position. setLines must run
 * before drawPage, which reads lines; paging calls may move the index out of range, and the next
 * draw clamps it.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// 帮助页面，用于显示游戏中的帮助文本，支持多页显示和翻页功能
public final class HelpPage{
    // 需要显示的文本行数组
    public String[] lines;
    // 页面的高度
    public int height = 0;
    // 页面的宽度
    public int width = 0;
    // 页面边距
    public static int margin = 20;
    // 文本颜色
    public static int textColor = 0xf7ff1a;
    // 为true时才绘制页面
    public static boolean dirty = true;
    // 当前显示的页码索引
    public static int pageIndex = 0;
    // 总页数
    public static int pageCount = 0;
    // 多页时横向位置的额外偏移
    public static int spaceWidth = 11;
    // 帧计数器，用于翻页标记的动画效果
    public static int frameCounter = 0;

    // 构造函数，初始化页面宽度和高度
    public HelpPage(int width, int height){
        this.width = width;
        this.height = height;
    }
    
    // 重置页面状态
    private final void reset(){
        dirty = true;
        pageIndex = 0;
        frameCounter = 0;
    }
    
    // 设置要显示的文本行
    public final void setLines(String[] lines){
        reset();
        this.lines = lines;
    }
    
    // 前进到下一页
    public static final void nextPage(){
        dirty = true;
        pageIndex++;
        frameCounter++;
    }
    
    // 后退到上一页
    public static final void prevPage(){
        dirty = true;
        pageIndex--;
        frameCounter--;
    }
    
    // 绘制页面内容
    // g: 用于绘制页面的Graphics对象
    // mode: 绘制方式，0为用Graphics居中绘制，-1为用ScreenUtil按固定宽度的文本块绘制
    // length: 文本块宽度所对应的字数
    public final void drawPage(Graphics g, int mode, int length){
        try{
            if(dirty){
                int n = ScreenUtil.fontHeight;
                // With height 300, margin 20 and a font height of 20 this gives (300 - 40) / 20 =
                // 13 lines; a page shorter than one line gives 0, and the modulo below then throws
                // into the catch.
                int numLines = (height - (margin << 1)) / n;//计算每一页中的行数
                pageCount = 0;
                // Ceiling division: 30 lines at 13 per page leave a remainder of 4, so 30 / 13 + 1
                // = 3 pages.
                pageCount = (lines.length % numLines == 0) ? (lines.length / numLines) : (lines.length / numLines + 1);
                if(pageIndex > pageCount - 1){
                    pageIndex = pageCount - 1;
                }else if(pageIndex < 0){
                	pageIndex = 0;
                }
                // Every page is drawn in black, as textColor is set here before any line.
                textColor = 0x000000;
                String dummy = "";
                int strWidth = 0;
                if(mode == -1){
                    // Measures a run of length copies of one wide character, so the block width
                    // comes from the character count rather than from each line's own text.
                    for(int i = 0; i < length; ++i){
                        dummy = dummy + "的";
                    }
                    strWidth = GameCanvas.graphics.getFont().stringWidth(dummy);
                }
                for(int i = 0; i < numLines && (pageIndex * numLines + i) < lines.length; ++i){
                    switch (mode) 
                    {
	                    case -1:
	                        {
	                        // With several pages the block starts spaceWidth / 2 further left:
	                        // screen 240 and block 120 give x 60 for one page but (240 - 11 - 120)
	                        // / 2 = 54 for more.
	                        ScreenUtil.drawTextAt(lines[pageIndex * numLines + i], 
	                        	pageCount > 1 ? (GameCanvas.screenWidth - spaceWidth - strWidth) / 2 : 
	                        		(GameCanvas.screenWidth - strWidth)/ 2, 
	                            margin + ScreenUtil.fontHeight * i, textColor);
	                        }
	                        break;
	                    case 0:
	                        g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
	                        g.setColor(textColor);
	                        g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)); 
	                        g.drawString(lines[pageIndex * numLines + i], GameCanvas.screenWidth / 2, margin + ScreenUtil.fontHeight * i, Graphics.HCENTER | Graphics.TOP);
	                        break;      
		            default:
		                break;
                    }                     
                }
                frameCounter += 1;
                if(pageIndex != (pageCount - 1)){
                    int cursorX = (this.width / 2) - 3;
                    // The mark bobs through offsets 0, 2 and 4, each held for two frames:
                    // frameCounter 5 gives 5 / 2 = 2, then 2 % 3 = 2, so offset 4.
                    int cursorY = (this.height - 20) + ((frameCounter / 2) % 3) * 2;
                    ScreenUtil.drawDirectionMark(cursorX, cursorY, 3, 0xffffff);
                }
            }
        }catch(Exception e){
			System.out.println("drawhelppage Error");
        }
    }
}
